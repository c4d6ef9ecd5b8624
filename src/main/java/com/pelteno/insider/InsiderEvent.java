/*
 * Builder for one named event: parameters collect in a map, and build() records the name, then the
 * parameters only if any were added.
 */
package com.pelteno.insider;

import java.util.HashMap;
import java.util.Map;

public class InsiderEvent {
    private final InsiderModel model;
    private final String name;
    /**
     * Keys are unique, so adding the same key twice keeps only the last value, whatever its type.
     */
    private final Map<String, Object> parameters = new HashMap<>();

    InsiderEvent(InsiderModel model, String name) {
        this.model = model;
        this.name = name;
    }

    public InsiderEvent addParameterWithString(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public InsiderEvent addParameterWithDouble(String key, double value) {
        parameters.put(key, value);
        return this;
    }

    public void build() {
        try {
            model.putEvent(name);
            if (!parameters.isEmpty()) {
                // Skipped for an event with no parameters, so only the name is recorded.
                model.putEventParameters(name, parameters);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
