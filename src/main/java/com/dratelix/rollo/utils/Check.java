/*
 * Returns its argument unchanged, throwing IllegalArgumentException when it is null.
 */
package com.dratelix.rollo.utils;

public class Check {
    public static <T> T NonNull(T obj) {
        if (obj == null)
            throw new IllegalArgumentException("Parameter must not be null !");
        else
            return obj;
    }
}
