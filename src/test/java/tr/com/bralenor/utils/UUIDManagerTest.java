/*
 * Sets a known ANDROID_ID in Robolectric's secure settings and checks that UUIDManager.UUIDString
 * returns exactly that value.
 */
package tr.com.bralenor.utils;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UUIDManagerTest {

    @Test
    public void uuidStringIsTheDevicesAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e3c0a9b7d21f468");

        assertEquals("5e3c0a9b7d21f468", UUIDManager.UUIDString());
    }
}
