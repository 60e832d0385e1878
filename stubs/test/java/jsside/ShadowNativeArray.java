package jsside;

import com.facebook.react.bridge.NativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the C++ storage behind React Native's bridge arrays: the elements live in this
 * shadow. Numbers are Doubles as in JS (pushLong keeps a Long).
 */
@Implements(NativeArray.class)
public class ShadowNativeArray {
    final List<Object> values = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    public String toString() {
        return values.toString();
    }
}
