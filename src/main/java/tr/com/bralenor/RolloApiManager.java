/*
 * Exposes a React Native native module that gives JavaScript fixed version constants and calls to
 * quit the process or open system settings screens from the current activity. Each constructor
 * call also stores the instance in a static field that getInstance reads.
 */
package tr.com.bralenor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import tr.com.bralenor.utils.IntentUtils;

public class RolloApiManager extends ReactContextBaseJavaModule {

    private static final String REACT_CLASS = "RolloApiManager";
    /**
     * Holds the most recently constructed module; getInstance returns null until the bridge has
     * created one.
     */
    private static RolloApiManager rolloApiManager;

    public static RolloApiManager getInstance() {
        return rolloApiManager;
    }

    public RolloApiManager(ReactApplicationContext reactContext) {
        super(reactContext);
        rolloApiManager = this;

    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("appVersion", String.valueOf(262));
        constants.put("buildNumber", String.valueOf(262));
        constants.put("versionName", "7.2.8");
        return constants;
    }

    @ReactMethod
    public void exit() {
        // Ends the whole process with status -1, not just the current activity.
        System.exit(-1);
    }

    @ReactMethod
    public void openAppSettings() {
        IntentUtils.openAppSettings(getCurrentActivity());
    }

    @ReactMethod
    public void openLocationSettings() {
        IntentUtils.openLocationSettings(getCurrentActivity());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public static HashMap<String, Object> WAITING_NOTIFICATION;

}
