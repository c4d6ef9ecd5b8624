// Stand-in for React Native's Promise: the JS promise a module method settles; here it keeps the value it was resolved with.
package com.facebook.react.bridge;

public class Promise {

    private Object value;

    public synchronized void resolve(Object value) {
        this.value = value;
    }

    /** What resolve was last called with, or null before that. */
    public synchronized Object getValue() {
        return value;
    }
}
