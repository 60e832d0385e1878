package jsside;

import com.facebook.react.bridge.ReactMarker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for ReactMarker's native performance log: markers are dropped.
 */
@Implements(ReactMarker.class)
public class ShadowReactMarker {
    @Implementation
    protected static void nativeLogMarker(String markerName, long markerTime) {
    }
}
