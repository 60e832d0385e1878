package scrollview;

import android.content.Context;
import android.graphics.Rect;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.views.scroll.ReactScrollView;

/**
 * Scroll view that, with the fixed focus behaviour on, scrolls a child taking focus to the fixed
 * position (in dp from the top of the viewport) instead of the least scroll that shows it.
 */
public class NitroxNativeVerticalScrollView extends ReactScrollView {
    private boolean fixedFocusBehaviour;
    private float fixedFocusPosition;

    public NitroxNativeVerticalScrollView(Context context) {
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
        return rect.top - getScrollY() - Math.round(PixelUtil.toPixelFromDIP(fixedFocusPosition));
    }
}
