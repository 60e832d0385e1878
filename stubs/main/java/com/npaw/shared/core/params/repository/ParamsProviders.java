// Stand-in for the NPAW analytics library: a list of objects whose @Param methods give the
// params of a request.
package com.npaw.shared.core.params.repository;

import com.npaw.shared.core.params.Param;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface ParamsProviders {

    List<Object> getProviders();

    /**
     * Collects every non-null @Param value of the providers; for a key given more than once the
     * highest priority wins, and on equal priority the earlier provider.
     */
    default Map<String, String> getParams() {
        Map<String, String> params = new TreeMap<>();
        Map<String, Integer> priorities = new HashMap<>();
        for (Object provider : getProviders()) {
            for (Method method : provider.getClass().getMethods()) {
                Param param = method.getAnnotation(Param.class);
                if (param == null || method.getParameterCount() != 0) {
                    continue;
                }
                Integer held = priorities.get(param.key());
                if (held != null && held >= param.priority()) {
                    continue;
                }
                Object value;
                try {
                    value = method.invoke(provider);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("param " + param.key(), e);
                }
                if (value != null) {
                    params.put(param.key(), value.toString());
                    priorities.put(param.key(), param.priority());
                }
            }
        }
        return params;
    }
}
