/*
 * Unchecked Error built from an HTTPResponse. The body's "message" entry becomes the text when the
 * body is a map holding one; otherwise a generic text carries the response's string form.
 */
package com.dratelix.rollo.api.errors;

import com.dratelix.rollo.api.HTTPResponse;

import java.util.HashMap;

public class ApiError extends Error
{
    public static ApiError parse(HTTPResponse response) {
        return (response.body() != null && response.body() instanceof HashMap && ((HashMap)response.body()).get("message") != null)
                ? new ApiError(((HashMap)response.body()).get("message").toString())
                : new ApiError("Unexpected api respond ! Detail: " + response.toString());
    }

    private ApiError (String message) {
        super(message);
    }
}
