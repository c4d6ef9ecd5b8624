/*
 * Error subclass carrying only a fixed message, with no cause.
 */
package com.dratelix.rollo.api.errors;

public class SerializationError extends Error
{
    public SerializationError () {
        super("Serialization Error !");
    }
}
