/*
 * Error subclass carrying only a fixed message, with no cause.
 */
package com.dratelix.rollo.api.errors;

public class NetworkError extends Error
{
    public NetworkError () {
        super("Network Error !");
    }
}
