/*
 * Holds two JSON arrays, one for in-app logs and one for lead logs. The getters return the arrays
 * themselves, so callers fill them in place.
 */
package com.pelteno.insider.models;

import org.json.JSONArray;

public class InappLog {
    private JSONArray inappLogArray = new JSONArray();
    private JSONArray leadLogArray = new JSONArray();

    public JSONArray getInappLogArray() {
        return inappLogArray;
    }

    public JSONArray getLeadLogArray() {
        return leadLogArray;
    }
}
