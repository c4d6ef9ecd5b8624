package com.pelteno.insider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The tap target of Insider pushes. It hands the push's extras to the registered callbacks as
 * NOTIFICATION_OPEN ({"data": {...extras}}), keeps a test in-app as deep link data, opens the
 * landing activity (else the app's launch intent) and finishes.
 */
public class InsiderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle extras = getIntent().getExtras();
            JSONObject data = new JSONObject();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    data.put(key, JSONObject.wrap(extras.get(key)));
                }
                if (extras.containsKey("inapp_test")) {
                    Insider.Instance.getInsiderModel().putDeepLinkingData("inapp_test", extras.getString("inapp_test"));
                }
            }
            JSONObject pushJson = new JSONObject();
            pushJson.put("data", data);
            Insider.Instance.callCallbacks(pushJson, InsiderCallbackType.NOTIFICATION_OPEN);

            Intent landingIntent = Config.landingActivity != null
                    ? new Intent(this, Config.landingActivity)
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (landingIntent != null) {
                startActivity(landingIntent);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        finish();
    }
}
