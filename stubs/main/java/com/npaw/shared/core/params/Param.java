// Stand-in for the NPAW analytics library (not served by any registry here): marks a
// no-argument method whose value is sent under key; of two providers giving one key, the
// higher priority wins.
package com.npaw.shared.core.params;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Param {
    int priority();

    String key();
}
