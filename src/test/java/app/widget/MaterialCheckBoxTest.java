package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {
    @Test
    public void tintsByStateWithMaterialThemeColors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context themed = new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light);
        MaterialCheckBox themedBox = new MaterialCheckBox(themed, null);
        MaterialCheckBox plainBox = new MaterialCheckBox(themed,
                Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "false").build());
        LinearLayout root = new LinearLayout(themed);
        root.addView(themedBox);
        root.addView(plainBox);
        activity.setContentView(root);

        TypedValue activated = new TypedValue();
        themed.getTheme().resolveAttribute(R.attr.colorControlActivated, activated, true);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(themedBox);
        int checked = tint.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int unchecked = tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        assertEquals(activated.data, checked);
        assertNotEquals(checked, unchecked);
        assertNull(CompoundButtonCompat.getButtonTintList(plainBox));
    }
}
