/*
 * Contract for sending a named event with a map payload to JS.
 */
package com.bratator.react.NativeEpgGrid;

import com.facebook.react.bridge.WritableMap;

public interface EpgEventEmitter {
    void emit(String eventName, WritableMap params);
}
