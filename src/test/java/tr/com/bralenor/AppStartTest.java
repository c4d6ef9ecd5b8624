/*
 * Checks that launching MainActivity through Robolectric creates MainApplication as the registered
 * instance, sets the partner name, and builds a React host whose native modules come in a fixed
 * order. The final check depends on that order: index 2 is RolloApiManager, whose current activity
 * must be the activity just launched.
 */
package tr.com.bralenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.pelteno.insider.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start as a user opens it: Robolectric, the host, launches MainActivity over MainApplication. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchingMainActivityStartsInsiderAndReactWithTheManualModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) activity.getApplication();
        assertSame(app, MainApplication.getInstance());
        // Application start has written this partner name into the static Config.
        assertEquals("YOUR_INSIDER_PARTNER_NAME", Config.partnerName);

        ReactNativeHost host = app.getReactNativeHost();
        List<String> names = new ArrayList<>();
        for (NativeModule module : host.getNativeModules()) {
            names.add(module.getName());
        }
        // Exact names, count and order: adding or moving a module breaks this assertion and the
        // index used below.
        assertEquals(List.of("InsiderManager", "AdjustManager", "RolloApiManager", "GoogleApiAvailability"), names);
        assertTrue(app.isInitialized());
        // Index 2 is RolloApiManager in the list above; its current activity is the launched
        // MainActivity.
        assertSame(activity, ((ReactContextBaseJavaModule) host.getNativeModules().get(2)).getCurrentActivity());
    }
}
