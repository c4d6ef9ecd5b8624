/*
 * Application entry point that builds the React Native host, starts third-party SDKs and routes
 * Insider push-notification opens to JavaScript. onCreate stores the static instance first and
 * loads native libraries and fonts. It then starts Firebase, the activity-visibility detector,
 * Facebook app events and Insider, in that order. An opened notification's pageName goes to
 * InsiderManager when React is running, or is parked in InsiderManager.WAITING_NOTIFICATION for
 * later replay.
 */
package tr.com.bralenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderCallback;
import com.pelteno.insider.InsiderCallbackType;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.bralenor.masterpass.MasterPassPackage;

public class MainApplication extends NavigationApplication {
    private Tracker defaultTracker;
    private Context defaultContext;
    /**
     * Null until onCreate runs.
     */
    private static MainApplication mainApplication = null;

    public static MainApplication getInstance() {
        return mainApplication;
    }

    private final ReactNativeHost mReactNativeHost = new NavigationReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Turns off the development server and dev menu, so the bundled JavaScript is loaded.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // Packages that cannot be autolinked yet can be added manually here, for example:
            packages.add(new AppManagerPackage());
            packages.add(new RolloApiManagerPackage());
            packages.add(new MasterPassPackage());
            packages.add(new ReactNativeGooglePlayServicesPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the entry module in the JavaScript bundle.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public Tracker getDefaultTracker() {
        // Built on the first call and reused afterwards; hits are dispatched every 20 seconds, and
        // uncaught exceptions are reported.
        if (defaultTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.getApplicationContext());
            analytics.setLocalDispatchPeriod(20);

            defaultTracker = analytics.newTracker("UA-XXXXXXXX-X");
            defaultTracker.enableExceptionReporting(true);
        }
        return defaultTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here lets classes from secondary dex files load before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so the SDK callbacks started below can already call
        // getInstance.
        mainApplication = this;
        // Native libraries used by React Native must be loadable before the host is created.
        SoLoader.init(this, /* native exopackage */ false);

        FontManager.Construct(getAssets());

        initFirebase();
        initAppVisibilityDetector();
        AppEventsLogger.activateApp(this);
        initInsider();

        // setWebContentsDebuggingEnabled exists from API 19, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(false);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 14, apps targeting it must state whether a runtime-registered receiver is
        // exported, or registration throws a SecurityException. Receivers registered through this
        // two-argument method are therefore marked exported on those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    private void initInsider() {
        Insider.Instance.init(this, "YOUR_INSIDER_PARTNER_NAME");
        // GDPR consent is granted at startup for every user.
        Insider.Instance.setGDPRConsent(true);
        registerInsiderCallbacks();
    }

    private void registerInsiderCallbacks() {
        Insider.Instance.registerInsiderCallback(new InsiderCallback() {
            @Override
            public void doAction(JSONObject jsonObject, InsiderCallbackType callbackType) {
                switch (callbackType) {
                    case NOTIFICATION_OPEN:
                        Log.d("[INSIDER]", "[NOTIFICATION_OPEN]: " + jsonObject);
                        try {
                            // Expects the payload under data.pageName; if either level is missing,
                            // the JSONException is printed and the open is ignored.
                            processInsiderNotification(jsonObject.getJSONObject("data").getString("pageName"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // The remaining callback types are only logged.
                    case INAPP_BUTTON_CLICK:
                        Log.d("[INSIDER]", "[INAPP_BUTTON_CLICK]: " + jsonObject);
                        break;
                    case TEMP_STORE_PURCHASE:
                        Log.d("[INSIDER]", "[TEMP_STORE_PURCHASE]: " + jsonObject);
                        break;
                    case TEMP_STORE_ADDED_TO_CART:
                        Log.d("[INSIDER]", "[TEMP_STORE_ADDED_TO_CART]: " + jsonObject);
                        break;
                    case TEMP_STORE_CUSTOM_ACTION:
                        Log.d("[INSIDER]", "[TEMP_STORE_CUSTOM_ACTION]: " + jsonObject);
                        break;
                }
            }
        });
    }

    private void processInsiderNotification(String pageName) {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("pageName", pageName);

        // Both checks are needed: the host may have no React instance yet, and the module exists
        // only after the bridge constructs it.
        if (MainApplication.getInstance().isInitialized() &&
                InsiderManager.getInstance() != null) {

            InsiderManager.getInstance().pushNotificationClicked(parameters);
        } else {
            // Replaces any click already waiting, so only the latest one is replayed.
            InsiderManager.WAITING_NOTIFICATION = parameters;
        }
    }

    private void initFirebase() {
        FirebaseApp.initializeApp(getApplicationContext());
    }

    private void initAppVisibilityDetector() {
        registerActivityLifecycleCallbacks(AppVisibilityDetector.getInstance());
    }

    public boolean isInitialized() {
        // True once the host has created its React instance.
        return instance.getReactNativeHost().hasInstance();
    }
}
