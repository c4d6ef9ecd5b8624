/*
 * Checks how ApiError.parse takes its message from the body of a 400 response. A map's "message"
 * entry is used as is; a map without that entry, or a body that is not a map, gives the
 * "Unexpected api respond" text.
 */
package com.dratelix.rollo.api.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratelix.rollo.api.HTTPResponse;

import java.util.HashMap;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class ApiErrorTest {

    /**
     * The request, protocol, code and message are set because OkHttp's Response.Builder will not
     * build without them.
     */
    private static HTTPResponse response(Object body) {
        Response raw = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(400).message("Bad Request").build();
        return new HTTPResponse(raw, body);
    }

    @Test
    public void messageComesFromAMapBodyElseTheUnexpectedText() {
        HashMap<String, Object> withMessage = new HashMap<>();
        withMessage.put("message", "Kart reddedildi");
        HashMap<String, Object> withoutMessage = new HashMap<>();
        withoutMessage.put("code", 7);

        assertEquals("Kart reddedildi", ApiError.parse(response(withMessage)).getMessage());
        assertTrue(ApiError.parse(response(withoutMessage)).getMessage().startsWith("Unexpected api respond ! Detail: "));
        // Even a JSON string holding a message key gets the fallback text, so parse reads the
        // message only from a body that is already a map, not from raw JSON text.
        assertTrue(ApiError.parse(response("{\"message\":\"x\"}")).getMessage().startsWith("Unexpected api respond ! Detail: "));
    }
}
