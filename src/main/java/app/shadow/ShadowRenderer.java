/*
 * Draws soft shadows in one tint. setColor derives three fading alpha levels from a color, and
 * drawArcShadow and drawRectShadow paint radial or vertical gradients through them, applying the
 * given matrix between save and restore. Both draw methods change the RectF passed in. The color
 * and stop arrays are static, so all instances share them and each draw refills them before
 * building its shader.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {
    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = new float[]{0.0F, 0.5F, 1.0F};
    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
    private final Paint fillPaint;
    private final Paint radialPaint;
    private final Paint linearPaint;
    private final Path arcPath = new Path();
    private final Paint clipPaint = new Paint();
    private int startColor;
    private int midColor;
    private int endColor;

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF rectF, int elevation, float startAngle, float sweepAngle) {
        // A negative sweep draws the shadow inside the arc, so the gradient colors run the other way
        boolean isInnerShadow = sweepAngle < 0;
        Path arcPath = this.arcPath;
        if (isInnerShadow) {
            radialColors[0] = 0;
            radialColors[1] = endColor;
            radialColors[2] = midColor;
            radialColors[3] = startColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(rectF.centerX(), rectF.centerY());
            arcPath.arcTo(rectF, startAngle, sweepAngle);
            arcPath.close();

            // Grows the rect by elevation on every side, so the gradient ring lies outside the
            // shape.
            rectF.inset((float) (-elevation), (float) (-elevation));
            radialColors[0] = 0;
            radialColors[1] = startColor;
            radialColors[2] = midColor;
            radialColors[3] = endColor;
        }

        float radius = rectF.width() / 2.0F;
        if (!(radius <= 0.0F)) {
            // Fraction of the radius where the shadow starts. Example: an 80-wide rect with
            // elevation 10 grows to 100, so the radius is 50, the ratio is 0.8 and the stops are
            // 0, 0.8, 0.9, 1.
            float shadowRadiusRatio = 1.0F - (float) elevation / radius;
            radialStops[1] = shadowRadiusRatio;
            radialStops[2] = shadowRadiusRatio + (1.0F - shadowRadiusRatio) / 2.0F;
            RadialGradient radialGradient =
                new RadialGradient(rectF.centerX(), rectF.centerY(), radius, radialColors, radialStops, Shader.TileMode.CLAMP);
            radialPaint.setShader(radialGradient);
            canvas.save();
            canvas.concat(matrix);
            // Scales the vertical axis by height/width so the circular gradient fits an oval rect,
            // e.g. 0.5 for a 100 by 50 rect.
            canvas.scale(1.0F, rectF.height() / rectF.width());
            if (!isInnerShadow) {
                // Excludes the wedge of the shape itself, so the shadow shows only outside it.
                canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
                canvas.drawPath(arcPath, clipPaint);
            }

            // With useCenter true the arc is filled as a wedge from the center.
            canvas.drawArc(rectF, startAngle, sweepAngle, true, radialPaint);
            canvas.restore();
        }
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rectF, int elevation) {
        // Together with the offset, this moves the top up by elevation and keeps the bottom: top
        // 0, bottom 10 and elevation 4 become top -4, bottom 10.
        rectF.bottom += (float) elevation;
        rectF.offset(0.0F, -elevation);
        linearColors[0] = endColor;
        linearColors[1] = midColor;
        linearColors[2] = startColor;
        // Runs from transparent at the top to startColor at the bottom.
        LinearGradient linearGradient =
            new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);
        linearPaint.setShader(linearGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rectF, linearPaint);
        canvas.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setColor(int color) {
        // Alphas of 68, 20 and 0 out of 255 give the three shade levels, and the fill paint uses
        // the darkest.
        startColor = ColorUtils.setAlphaComponent(color, 68);
        midColor = ColorUtils.setAlphaComponent(color, 20);
        endColor = ColorUtils.setAlphaComponent(color, 0);
        fillPaint.setColor(startColor);
    }

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int color) {
        fillPaint = new Paint();
        // fillPaint must exist before this call, because setColor sets its color.
        setColor(color);
        clipPaint.setColor(0);
        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);
        // Copies the dither flag and the fill style from radialPaint.
        linearPaint = new Paint(radialPaint);
    }
}
