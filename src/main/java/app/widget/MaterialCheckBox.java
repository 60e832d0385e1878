package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.c_2;

import color.ThemeColors;

import com.google.android.material.internal.k_2;

import res.Attrs;
import res.Styleables;
import res.Styles;

import resources.ResourceUtils;

import theme.ThemeOverlay;

/**
 * Checkbox that can tint its button with colors taken from the theme. The constructor only records
 * the flag; the tint itself is applied later, by onAttachedToWindow or setUseMaterialThemeColors.
 */
public class MaterialCheckBox extends v_2 {
   // state_enabled / state_checked combinations: enabled+checked, enabled, disabled+checked, disabled
   private static final int[][] CHECKBOX_STATES = new int[][]{{16842910, 16842912}, {16842910, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   private static final int defStyleRes = Styles.defaultCheckBox;
   private ColorStateList materialTintList;
   private boolean useMaterialThemeColors;

   public MaterialCheckBox(Context context, AttributeSet attrs) {
      this(context, attrs, Attrs.checkBoxStyle);
   }

   /**
    * Built once and cached, so later theme changes are not picked up. The color order must match
    * CHECKBOX_STATES: checked at full alpha, enabled unchecked at 0.54, and both disabled states
    * at 0.38.
    */
   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.materialTintList == null) {
         int checkedColor = ThemeColors.resolve(this, Attrs.checkedColor);
         int uncheckedColor = ThemeColors.resolve(this, Attrs.uncheckedColor);
         int baseColor = ThemeColors.resolve(this, Attrs.baseColor);
         int[][] states = CHECKBOX_STATES;
         int[] colors = new int[states.length];
         colors[0] = ThemeColors.layer(baseColor, checkedColor, 1.0F);
         colors[1] = ThemeColors.layer(baseColor, uncheckedColor, 0.54F);
         colors[2] = ThemeColors.layer(baseColor, uncheckedColor, 0.38F);
         colors[3] = ThemeColors.layer(baseColor, uncheckedColor, 0.38F);
         this.materialTintList = new ColorStateList(states, colors);
      }

      return this.materialTintList;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Reapplies the material tint on attach only when the flag is set and c_2.b returns null for
      // this view.
      if (this.useMaterialThemeColors && c_2.b(this) == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   /**
    * Passing false sets the tint to null; it does not restore a tint given in XML.
    */
   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         c_2.d(this, this.getMaterialThemeColorsTintList());
      } else {
         c_2.d(this, (ColorStateList)null);
      }
   }

   public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
      // The context is wrapped before reaching super, so attributes resolve against the overlay.
      // getContext then returns that wrapped context for the reads below.
      super(ThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
      Context themedContext = this.getContext();
      TypedArray array = k_2.i(themedContext, attrs, Styleables.checkBox, defStyleAttr, defStyleRes);
      if (array.hasValue(Styleables.checkBoxButtonTint)) {
         c_2.d(this, ResourceUtils.getColorStateList(themedContext, array, Styleables.checkBoxButtonTint));
      }
      this.useMaterialThemeColors = array.getBoolean(Styleables.checkBoxUseMaterialThemeColors, false);
      // Recycled only after the last read from the array.
      array.recycle();
   }
}
