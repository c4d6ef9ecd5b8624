package com.pelteno.insider.experiments;

import org.json.JSONArray;

public class ExperimentUtils {

    /**
     * No experiments run in this app, so the log sent with each session is always empty.
     */
    public static JSONArray getLogs() {
        return new JSONArray();
    }
}
