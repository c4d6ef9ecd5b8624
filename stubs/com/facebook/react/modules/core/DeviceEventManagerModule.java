// Stand-in for React Native's DeviceEventManagerModule: holds the RCTDeviceEventEmitter JS interface.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    /** Sends a named event with its data to the JS side. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
