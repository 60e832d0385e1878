package app.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShadowRendererTest {
    @Test
    public void drawsCornerAndEdgeShadows() {
        List<RectF> rects = new ArrayList<>();
        List<Paint> paints = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                rects.add(new RectF(oval));
                paints.add(paint);
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                rects.add(new RectF(rect));
                paints.add(paint);
            }
        };
        ShadowRenderer renderer = new ShadowRenderer(Color.RED);
        assertEquals(Color.argb(68, 255, 0, 0), renderer.getFillPaint().getColor());

        renderer.drawArcShadow(canvas, new Matrix(), new RectF(0, 0, 80, 80), 10, 180, 90);
        renderer.drawRectShadow(canvas, new Matrix(), new RectF(0, 10, 100, 20), 4);

        assertEquals(new RectF(-10, -10, 90, 90), rects.get(0));
        assertTrue(paints.get(0).getShader() instanceof RadialGradient);
        assertEquals(new RectF(0, 6, 100, 20), rects.get(1));
        assertTrue(paints.get(1).getShader() instanceof LinearGradient);
    }
}
