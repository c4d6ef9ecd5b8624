// Stand-in for React Native's ReactContext: the bridge's context; the events emitted to JS are kept here, in order.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {

    /** One event as JS received it. */
    public static final class EmittedEvent {
        private final String name;
        private final Object params;

        EmittedEvent(String name, Object params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public Object getParams() {
            return params;
        }
    }

    private final List<EmittedEvent> emittedEvents = new ArrayList<>();
    private volatile Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    synchronized (emittedEvents) {
                        emittedEvents.add(new EmittedEvent(eventName, data));
                    }
                }
            };

    public ReactContext(Context base) {
        super(base);
    }

    /** The JS module of the given interface; RCTDeviceEventEmitter is the one JS side there is. */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(deviceEventEmitter);
    }

    /** Every event emitted through RCTDeviceEventEmitter so far, oldest first. */
    public List<EmittedEvent> getEmittedEvents() {
        synchronized (emittedEvents) {
            return new ArrayList<>(emittedEvents);
        }
    }

    /** Called by the host when an activity comes to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
