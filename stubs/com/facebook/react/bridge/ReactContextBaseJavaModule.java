// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to the host's ReactApplicationContext.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** The activity the host last resumed on the context, or null. */
    public final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    /** Constants handed to JS with the module; none unless a module overrides this. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
