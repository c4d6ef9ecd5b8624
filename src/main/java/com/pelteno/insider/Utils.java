/*
 * Wraps the Application context InsiderCore passes in, and reads each device or app fact fresh on
 * every call, with nothing cached between calls.
 */
package com.pelteno.insider;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app facts that InsiderModel puts into the session payload.
 */
public class Utils {
    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getCarrier() {
        // Stays "" when there is no telephony service, no operator name, or an error.
        String carrier = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null) {
                carrier = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return carrier;
    }

    public String getAppVersion() {
        return StaticUtils.getAppVersion(context);
    }

    public DisplayMetrics getDisplayMetrics() {
        // Metrics of the app's resources, which reflect the current configuration.
        return context.getResources().getDisplayMetrics();
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public boolean isNotificationEnabled() {
        // The app-wide notification setting, read through the support library's compat class.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The token that StaticUtils.setDeviceToken or Insider.setHybridPushToken stored, else "".
     */
    public String getToken() {
        return context.getSharedPreferences("deviceToken", Context.MODE_PRIVATE).getString("device_token", "");
    }
}
