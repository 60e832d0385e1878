package jsside;

import com.facebook.react.devsupport.InspectorFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native JS inspector flags: the new debugger (Fusebox) is off.
 */
@Implements(InspectorFlags.class)
public class ShadowInspectorFlags {
    @Implementation
    protected static boolean getFuseboxEnabled() {
        return false;
    }
}
