/*
 * Tests native views that JsSide creates from the preset and extras packages, run under
 * Robolectric on a plain activity. setUp must run first: it starts the JS side and resumes it with
 * the activity that later hosts each view. show lays a view out at 300x300 at once. focusFifthItem
 * fills a scroll view with ten items, focuses one and idles, so the scroll view has reacted before
 * a test reads its offset. The tests check scroll offsets, the text view's clip bounds and the
 * focus event JS receives.
 */
package com.bratator.react;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;


import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import extras.ExtrasReactPackage;
import preset.PresetReactPackage;

@RunWith(RobolectricTestRunner.class)
public class NitroxNativeViewsTest {
    private JsSide js;
    private Activity activity;

    @Before
    public void setUp() {
        js = JsSide.start(new PresetReactPackage(), new ExtrasReactPackage());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is handed to the JS side here, before any test creates a view.
        js.resume(activity);
    }

    /** Shows the view in a 300x300 window, as the UI manager lays it out. */
    private <T extends View> T show(T view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        // Measuring and laying out by hand sets the view's size now, instead of waiting for a
        // layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        return view;
    }

    /** Ten focusable 100 px items in a row or column; focuses the fifth (at 400 px). */
    private void focusFifthItem(ViewGroup scrollView, boolean horizontal) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < 10; i++) {
            View item = new View(activity);
            item.setFocusable(true);
            content.addView(item, new LinearLayout.LayoutParams(100, 100));
        }
        scrollView.addView(content);
        show(scrollView);
        // Ten 100 px items make 1000 px along the scroll axis; the other axis gets the window's
        // 300 px.
        content.measure(View.MeasureSpec.makeMeasureSpec(horizontal ? 1000 : 300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(horizontal ? 300 : 1000, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        // Index 4 is the fifth item, starting 4 x 100 = 400 px into the content.
        content.getChildAt(4).requestFocus();
        // Idling runs any work posted on focus, so the scroll has been applied before the
        // assertions.
        js.idle();
    }

    @Test
    public void scrollViewsScrollFocusedChildToFixedPosition() {
        ViewGroup vertical = js.createView("NitroxNativeVerticalScrollView", 11,
                map("fixedFocusBehaviour", true, "fixedFocusPosition", 50));
        focusFifthItem(vertical, false);
        // 350 is the item's start at 400 px minus the fixed position of 50.
        assertEquals(350, vertical.getScrollY());

        ViewGroup horizontal = js.createView("NitroxNativeHorizontalScrollView", 12,
                map("fixedFocusBehaviour", true, "fixedFocusPosition", 50));
        focusFifthItem(horizontal, true);
        assertEquals(350, horizontal.getScrollX());

        // Without the behaviour, the least scroll that shows the child.
        ViewGroup plain = js.createView("NitroxNativeVerticalScrollView", 13, map("fixedFocusPosition", 50));
        focusFifthItem(plain, false);
        // The item ends at 500 px and the viewport is 300 px high, so the least scroll is 500 -
        // 300 = 200.
        assertEquals(200, plain.getScrollY());
    }

    @Test
    public void textViewClipsUnlessJsPassesFalse() {
        View text = show(js.createView("NitroxNativeText", 21, map("text", "nitrox")));
        // With no clipRect prop, the clip equals the view's full laid-out bounds.
        assertEquals(new Rect(0, 0, 300, 300), text.getClipBounds());

        js.setProps(text, map("clipRect", false));
        assertNull(text.getClipBounds());
    }

    @Test
    public void viewSendsFocusEvent() {
        View view = show(js.createView("NitroxNativeView", 31, map("focusable", true)));
        view.requestFocus();
        js.idle();

        // The event is filed under tag 31, the tag the view was created with.
        assertEquals(List.of(map("hasFocus", true)), js.viewEvents(31, "onFocusChange"));
    }
}
