/*
 * Captures an OkHttp response's status code and headers at construction, alongside a body the
 * caller passes in separately.
 */
package com.dratelix.rollo.api;

import okhttp3.Headers;
import okhttp3.Response;

public class HTTPResponse
{

    private Headers _headers;
    private int _statusCode;
    private Object _body;

    /**
     * Only the 2xx range counts, so 204 is a success and 304 is not.
     */
    public Boolean isSuccessful() {
        return _statusCode >= 200 && _statusCode < 300;
    }

    public int statusCode() {
        return _statusCode;
    }

    public Object body() {
        return _body;
    }

    public Headers headers () {
        return _headers;
    }

    public HTTPResponse (Response originalResponse, Object body) {
        _statusCode = originalResponse.code();
        _headers = originalResponse.headers();
        _body = body;
    }
}
