/*
 * Check box that can tint its button with colours taken from the current Material theme instead of
 * a fixed tint. The constructor wraps the context in a theme overlay and applies an explicit
 * buttonTint attribute at once. It only records the useMaterialThemeColors attribute. The theme
 * tint is applied later, in onAttachedToWindow, and only while no button tint is set. The theme
 * tint list is built on first use and cached in materialTintList, so the cached list does not
 * follow later theme changes.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {
   // state_enabled / state_checked combinations: enabled+checked, enabled, disabled+checked, disabled
    private static final int[][] CHECKBOX_STATES = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
   /**
    * Built once by getMaterialThemeColorsTintList and reused on every later call.
    */
   private ColorStateList materialTintList;
   private boolean useMaterialThemeColors;

   public MaterialCheckBox(Context context, AttributeSet attrs) {
      this(context, attrs, R.attr.checkboxStyle);
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.materialTintList == null) {
         int checkedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
         int uncheckedColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
         int baseColor = MaterialColors.getColor(this, R.attr.colorSurface);
         int[][] states = CHECKBOX_STATES;
         int[] colors = new int[states.length];
         // Each colour is the state colour composited over colorSurface at an alpha: checked and
         // enabled at full strength, unchecked and enabled at 0.54, and both disabled states at
         // 0.38, so disabled checked and disabled unchecked boxes look alike.
         colors[0] = MaterialColors.layer(baseColor, checkedColor, 1.0F);
         colors[1] = MaterialColors.layer(baseColor, uncheckedColor, 0.54F);
         colors[2] = MaterialColors.layer(baseColor, uncheckedColor, 0.38F);
         colors[3] = MaterialColors.layer(baseColor, uncheckedColor, 0.38F);
         this.materialTintList = new ColorStateList(states, colors);
      }

      return this.materialTintList;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Reapplies the material tint on attach only when the flag is set and no button tint is set on
      // this view.
      if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   /**
    * Passing false clears the button tint entirely, which also removes a tint that came from the
    * buttonTint attribute.
    */
   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
      } else {
         CompoundButtonCompat.setButtonTintList(this, null);
      }
   }

   public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
      // The overlay is applied before the superclass sees the context, so getContext() below
      // returns the themed one that the attributes are read from.
      super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
      Context themedContext = this.getContext();
      TypedArray array = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
      if (array.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
         CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, array, R.styleable.MaterialCheckBox_buttonTint));
      }
      // Only stored here; the tint itself is applied in onAttachedToWindow.
      this.useMaterialThemeColors = array.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
      array.recycle();
   }
}
