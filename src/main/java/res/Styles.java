package res;

import com.google.android.material.R;

/**
 * Default styles, from Material's R.
 */
public final class Styles {
    public static final int defaultCheckBox = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
}
