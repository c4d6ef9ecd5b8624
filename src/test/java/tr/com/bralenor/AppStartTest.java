package tr.com.bralenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.pelteno.insider.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: Robolectric, the host, creates MainApplication from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void onCreateStartsInsiderAndTheReactHostCreatesTheManualModules() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        assertEquals("YOUR_INSIDER_PARTNER_NAME", Config.partnerName);

        ReactNativeHost host = app.getReactNativeHost();
        assertFalse(app.isInitialized());
        host.getReactContext();
        List<String> names = new ArrayList<>();
        for (NativeModule module : host.getNativeModules()) {
            names.add(module.getName());
        }
        assertEquals(List.of("InsiderManager", "AdjustManager", "RolloApiManager", "GoogleApiAvailability"), names);
        assertTrue(app.isInitialized());
    }
}
