/*
 * Declares a permission request entry point and a no-argument result callback interface.
 */
package tr.com.bralenor.utils;

import android.content.Context;

public class NotificationPermission {


    public static void request(Context context, final NotificationPermissionCallback callback) {
    }

    public interface  NotificationPermissionCallback {
        void  onResult();
    }
}
