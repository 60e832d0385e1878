package core;

import com.facebook.react.bridge.WritableArray;

/**
 * The applications installed on the device that can be launched.
 */
public interface NativeApplicationManager {

    /**
     * Each entry: {packageName, name}.
     */
    WritableArray getApplications();

    /**
     * Throws when the package has no launch intent.
     */
    void openApplication(String packageName);
}
