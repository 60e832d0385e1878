package res;

import com.google.android.material.R;

/**
 * Styleables of MaterialCheckBox, from Material's R.
 */
public final class Styleables {
    public static final int[] checkBox = R.styleable.MaterialCheckBox;
    public static final int checkBoxButtonTint = R.styleable.MaterialCheckBox_buttonTint;
    public static final int checkBoxUseMaterialThemeColors = R.styleable.MaterialCheckBox_useMaterialThemeColors;
}
