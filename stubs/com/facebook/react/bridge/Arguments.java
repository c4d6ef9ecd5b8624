// Stand-in for React Native's Arguments: builds the bridge maps that native code hands to JS.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new BridgeMap();
    }

    /** Copies a Java map; nested maps and lists become nested bridge maps and arrays. */
    public static WritableMap makeNativeMap(Map<String, Object> map) {
        BridgeMap result = new BridgeMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), toBridgeValue(entry.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object toBridgeValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        } else if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                items.add(toBridgeValue(item));
            }
            return new BridgeArray(items);
        }
        throw new IllegalArgumentException("JS cannot receive a " + value.getClass().getName());
    }
}
