package jsside;

import com.facebook.react.internal.ChoreographerProvider;
import com.facebook.react.modules.core.ReactChoreographer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the display's frame timing behind React Native's frame scheduler. React Native
 * re-posts a frame callback every frame, so Robolectric's Choreographer is paused as React Native
 * starts: a frame runs each time the clock advances by 16 ms. Each test has a new Choreographer,
 * so each new React instance gets a new scheduler instead of the static one of an earlier test.
 */
@Implements(ReactChoreographer.class)
public class ShadowReactChoreographer {
    @Implementation
    protected static void initialize(ChoreographerProvider choreographerProvider) {
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(ReactChoreographer.class, "choreographer", null);
        ReactChoreographer.Companion.initialize(choreographerProvider);
    }
}
