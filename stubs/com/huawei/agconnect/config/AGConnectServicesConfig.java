// Stand-in for Huawei AppGallery Connect's services config: reads a value the app ships as a string resource.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    /** The string resource named like the key ("client/app_id" -> client_app_id), or null if the app has none. */
    public String getString(String key) {
        String name = key.replaceAll("[^A-Za-z0-9_]", "_");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
