/*
 * Keeps license request headers in a map and hands out a fresh list of header names on each
 * getKeys call.
 */
package app.drm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of DRM request properties
 */
public class DrmRequestHeaders implements DrmRequestProperties {

    private Map headers = new HashMap();
    private byte[] emptyBytes = new byte[0];

    @Override
    public List getKeys() {
        return new ArrayList(headers.keySet());
    }

    @Override
    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    @Override
    public void putHeader(String name, String value) {
        // A null value deletes the header instead of storing null, so getHeader then returns null
        // for that name.
        if (null != value) {
            headers.put(name, value);
        } else {
            headers.remove(name);
        }
    }

}
