/*
 * Checks that MainApplication delivers broadcasts to a receiver registered through its
 * two-argument registerReceiver and records that receiver with the RECEIVER_EXPORTED flag. The app
 * under test targets API 34. The test registers an anonymous receiver, sends a matching broadcast,
 * drains the main looper, then reads the flags Robolectric stored for that receiver.
 */
package tr.com.bralenor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void registerReceiverOnAndroid14RegistersExportedAndReceives() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };

        // No flags are passed here, so any RECEIVER_EXPORTED bit seen later must be added by the
        // application's own registration.
        app.registerReceiver(receiver, new IntentFilter("tr.com.bralenor.TEST"));
        app.sendBroadcast(new Intent("tr.com.bralenor.TEST"));
        // Robolectric queues the broadcast on the main looper, and idling it runs onReceive;
        // without this, received would still be empty at the final check.
        shadowOf(Looper.getMainLooper()).idle();

        // Confirms the Android 14 premise that the flag check depends on.
        assertEquals(34, app.getApplicationInfo().targetSdkVersion);
        int flags = -1;
        // Looks up this receiver by identity among everything registered on the application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) {
                flags = wrapper.flags;
            }
        }
        // The mask ignores any other flag bits, so only the exported bit is compared.
        assertEquals(Context.RECEIVER_EXPORTED, flags & Context.RECEIVER_EXPORTED);
        assertEquals(1, received.size());
    }
}
