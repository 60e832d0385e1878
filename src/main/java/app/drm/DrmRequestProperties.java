/*
 * Header store that interceptors fill and MediaDrmCallbackAdapter reads back.
 */
package app.drm;

import java.util.List;

public interface DrmRequestProperties {
    List getKeys();

    String getHeader(String key);

    void putHeader(String key, String value);
}
