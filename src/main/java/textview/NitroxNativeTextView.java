package textview;

import android.content.Context;
import android.graphics.Rect;

import com.facebook.react.views.text.ReactTextView;

/**
 * Text view that clips its drawing to its own bounds unless clipRect is turned off.
 */
public class NitroxNativeTextView extends ReactTextView {
    private boolean clipRect = true;

    public NitroxNativeTextView(Context context) {
        super(context);
    }

    public void setClipRect(boolean clipRect) {
        this.clipRect = clipRect;
        setClipBounds(clipRect ? new Rect(0, 0, getWidth(), getHeight()) : null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setClipRect(clipRect);
    }
}
