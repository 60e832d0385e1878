package res;

import com.google.android.material.R;

/**
 * Theme attributes that MaterialCheckBox reads, from Material's R.
 */
public final class Attrs {
    public static final int checkBoxStyle = R.attr.checkboxStyle;
    public static final int checkedColor = R.attr.colorControlActivated;
    public static final int uncheckedColor = R.attr.colorOnSurface;
    public static final int baseColor = R.attr.colorSurface;
}
