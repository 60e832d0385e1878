package scrollview;

import android.content.Context;
import android.graphics.Rect;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;

/**
 * Scroll view that, with the fixed focus behaviour on, scrolls a child taking focus to the fixed
 * position (in dp from the start of the viewport) instead of the least scroll that shows it.
 */
public class NitroxNativeHorizontalScrollView extends ReactHorizontalScrollView {
    private boolean fixedFocusBehaviour;
    private float fixedFocusPosition;

    public NitroxNativeHorizontalScrollView(Context context) {
        super(context);
    }

    public void setFixedFocusBehaviour(boolean fixedFocusBehaviour) {
        this.fixedFocusBehaviour = fixedFocusBehaviour;
    }

    public void setFixedFocusPosition(float fixedFocusPosition) {
        this.fixedFocusPosition = fixedFocusPosition;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        if (!fixedFocusBehaviour) {
            return super.computeScrollDeltaToGetChildRectOnScreen(rect);
        }
        return rect.left - getScrollX() - Math.round(PixelUtil.toPixelFromDIP(fixedFocusPosition));
    }
}
