// Stand-in for React Native's host: creates one ReactApplicationContext and the packages' native modules (no JS runtime here).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {

    private final Application application;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSMainModuleName();

    /**
     * The host's one context. The first call creates it over the application, then asks every
     * package of getPackages() for its native modules over that context and keeps them.
     */
    public synchronized ReactApplicationContext getReactContext() {
        if (reactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                nativeModules.addAll(reactPackage.createNativeModules(context));
            }
            reactContext = context;
        }
        return reactContext;
    }

    /** True once getReactContext() has created the context and the modules. */
    public synchronized boolean hasInstance() {
        return reactContext != null;
    }

    /** The native modules created by getReactContext(), in package order. */
    public synchronized List<NativeModule> getNativeModules() {
        return new ArrayList<>(nativeModules);
    }
}
