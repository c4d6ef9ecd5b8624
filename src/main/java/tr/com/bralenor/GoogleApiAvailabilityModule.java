/*
 * Reports to JavaScript, and to native callers, whether Google Play services is usable on the
 * device. The bridge method resolves its promise with a boolean, and the static overload runs the
 * same check for code that already holds a Context.
 */
package tr.com.bralenor;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import javax.annotation.Nonnull;

public class GoogleApiAvailabilityModule extends ReactContextBaseJavaModule {

    public GoogleApiAvailabilityModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript looks up this module under this name among the native modules.
        return "GoogleApiAvailability";
    }

    @ReactMethod
    public void isGooglePlayServicesAvailable(Promise promise) {
        // Stays false when no React context is available, so the promise still resolves rather
        // than rejecting.
        boolean available = false;
        ReactApplicationContext context = this.getReactApplicationContext();
        if (context != null) {
            int result = GoogleApiAvailability.getInstance().
                    isGooglePlayServicesAvailable(context);
            // Any status other than SUCCESS, such as a missing or outdated install, counts as
            // unavailable.
            available = result == ConnectionResult.SUCCESS;
        }
        Log.i("GMS Utils", "isGMSAvailable: " + available);
        promise.resolve(available);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        int result = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }
}
