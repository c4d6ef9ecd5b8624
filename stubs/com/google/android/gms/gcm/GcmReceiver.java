// Stand-in for Google Cloud Messaging's GcmReceiver: starts the service a GCM intent is aimed at.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver {

    public static ComponentName startWakefulService(Context context, Intent intent) {
        return context.startService(intent);
    }
}
