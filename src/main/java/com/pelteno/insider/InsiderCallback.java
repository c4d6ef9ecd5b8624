/*
 * Receives the JSON payloads the SDK hands out, tagged by kind.
 */
package com.pelteno.insider;

import org.json.JSONObject;

public interface InsiderCallback {
    void doAction(JSONObject jsonObject, InsiderCallbackType callbackType);
}
