/*
 * Checks that one key-down forwarded through NativeActionsModule reaches JS as exactly one
 * NativeActionEvent. Its payload carries the key code as both action and keyCode, keyState
 * "keyDown" and the repeat flag.
 */
package com.bratator.react.nativeActionEvent;

import static org.junit.Assert.assertEquals;

import app.input.NativeActionPackage;
import jsside.JsSide;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeActionsModuleTest {

    @Test
    public void keyDownReachesJsAsNativeActionEvent() {
        JsSide js = JsSide.start(new NativeActionPackage());
        NativeActionsModule module = js.context().getNativeModule(NativeActionsModule.class);

        module.forwardKeyDownEvent(10, true);

        List<Object> events = js.events("NativeActionEvent");
        assertEquals(1, events.size());
        Map<?, ?> payload = (Map<?, ?>) events.get(0);
        // Numbers arrive as JS numbers, so 10 is compared as 10.0.
        assertEquals(10.0, payload.get("action"));
        assertEquals(10.0, payload.get("keyCode"));
        assertEquals("keyDown", payload.get("keyState"));
        assertEquals(true, payload.get("repeat"));
    }
}
