/*
 * Exercises the app's bridge modules the way JavaScript calls them, using modules fetched by name
 * from the host that MainApplication builds. The tests cover RolloApiManager's constants and
 * settings screens, and the Play Services check before and after the package is installed in
 * Robolectric's package manager. They also cover Adjust event tracking with revenue and partner
 * parameters, including a map without a price that makes the call throw. Results are read back
 * through Promise.getValue and Adjust.getTrackedEvents.
 */
package tr.com.bralenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JavaScript's side of the bridge jobs, played on the modules the app's own React host creates. */
@RunWith(RobolectricTestRunner.class)
public class BridgeModulesTest {

    private static ReactNativeHost host() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
    }

    /**
     * Returns the first module whose getName matches, cast to whatever type the caller assigns it
     * to; a wrong type fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T> T module(String name) {
        host().getReactContext();
        for (NativeModule module : host().getNativeModules()) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        // Fails the test at once when no module has the requested name.
        throw new AssertionError("no module " + name);
    }

    @Test
    public void rolloApiManagerGivesConstantsAndOpensSettingsFromTheCurrentActivity() {
        // The activity is launched first so the settings calls have a current activity to start
        // from.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RolloApiManager rollo = module("RolloApiManager");

        Map<String, Object> constants = rollo.getConstants();
        // appVersion and buildNumber are expected to carry the same value.
        assertEquals("262", constants.get("appVersion"));
        assertEquals("262", constants.get("buildNumber"));
        assertEquals("7.2.8", constants.get("versionName"));

        rollo.openAppSettings();
        Intent appSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:tr.com.bralenor", appSettings.getDataString());

        rollo.openLocationSettings();
        // Each getNextStartedActivity call pops the next started intent, so this reads the intent
        // started after the app settings one.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void playServicesAvailabilityFollowsTheInstalledPackage() {
        GoogleApiAvailabilityModule availability = module("GoogleApiAvailability");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        Promise missing = new Promise();
        availability.isGooglePlayServicesAvailable(missing);
        // With no Play Services package installed, both the promise and the static check report
        // false.
        assertEquals(false, missing.getValue());
        assertEquals(false, GoogleApiAvailabilityModule.isGooglePlayServicesAvailable(app));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a PackageInfo under that package name is enough to make both checks return
        // true.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        Promise installed = new Promise();
        availability.isGooglePlayServicesAvailable(installed);
        assertEquals(true, installed.getValue());
        assertEquals(true, GoogleApiAvailabilityModule.isGooglePlayServicesAvailable(app));
    }

    @Test
    public void adjustTracksEventsWithRevenueAndPartnerParameters() {
        AdjustManager adjust = module("AdjustManager");
        HashMap<String, Object> revenue = new HashMap<>();
        revenue.put("price", 12.5);
        revenue.put("currency", "TRY");
        HashMap<String, Object> params = new HashMap<>();
        // The nested "revenue" map carries price and currency; the other entries are expected as
        // partner parameters.
        params.put("revenue", revenue);
        params.put("campaign", "x");
        params.put("count", 3);

        adjust.trackEvent("plain1");
        adjust.trackEventWithPartnerParameters(Arguments.makeNativeMap(params), "paid22");

        List<AdjustEvent> events = Adjust.getTrackedEvents();
        // Only the last two tracked events are read, so events recorded earlier in the run do not
        // affect the checks.
        AdjustEvent plain = events.get(events.size() - 2);
        assertEquals("plain1", plain.getEventToken());
        // An event tracked by token alone has no revenue.
        assertNull(plain.getRevenue());
        AdjustEvent paid = events.get(events.size() - 1);
        assertEquals("paid22", paid.getEventToken());
        assertEquals(12.5, paid.getRevenue(), 0);
        assertEquals("TRY", paid.getCurrency());
        Map<String, String> partner = new HashMap<>();
        partner.put("campaign", "x");
        partner.put("count", "3");
        // "revenue" is not among the partner parameters, and the integer 3 comes back as the
        // string "3".
        assertEquals(partner, paid.getPartnerParameters());

        // Without "price" in the revenue map, the call is expected to throw NullPointerException.
        revenue.remove("price");
        try {
            adjust.trackEventWithPartnerParameters(Arguments.makeNativeMap(params), "noprice");
            fail();
        } catch (NullPointerException expected) {
            assertEquals(events.size(), Adjust.getTrackedEvents().size());
        }
    }
}
