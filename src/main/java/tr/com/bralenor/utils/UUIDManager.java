/*
 * Reads the device's Android ID from secure settings through the application's content resolver,
 * on each call.
 */
package tr.com.bralenor.utils;

import android.provider.Settings;

import tr.com.bralenor.MainApplication;

public class UUIDManager {

    public static String UUIDString() {
        return Settings.Secure.getString(MainApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
