/*
 * Builds the model and sets up optional location and geofencing. It also registers activity
 * lifecycle callbacks and a receiver that opens test in-apps on the current activity. tickStart
 * and tickStop share a counter of started activities. The first start stamps the session time,
 * then drains the request queue and resends any saved GDPR consent. The last stop sends the
 * session-stop request, resets the model and stops location updates. Each tickStart must be paired
 * with one tickStop. The single background executor is static, so every core's requests run one at
 * a time in submit order.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.pelteno.insider.config.RequestType;
import com.pelteno.insider.location.InsiderLocationProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs the SDK for one application: a session lasts from the first started activity to the last
 * stopped one, and network work runs in order on one background thread.
 */
public class InsiderCore {
    /**
     * One thread shared by all instances keeps queued requests, GDPR sends and stop requests in
     * the order they were submitted.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final InsiderModel model;
    private InsiderLocationProvider locationProvider;
    /**
     * Set only through setCurrentActivity and may be null; the test in-app receiver opens on it.
     */
    private Activity currentActivity;
    /**
     * Counts activities that have started but not stopped; a move from 0 to 1 opens a session and
     * a move from 1 to 0 closes it.
     */
    private int startedActivities = 0;

    InsiderCore(Application application) {
        context = application;
        // Outside the try, so a failure here reaches Insider.init instead of being logged.
        model = new InsiderModel(new Utils(application));
        try {
            if (Config.locationEnabled) {
                locationProvider = new InsiderLocationProvider(model);
                // Geofencing starts only with a positive polling value; otherwise only the
                // connection in tickStart is used.
                if (Config.pollingGeofence > 0) {
                    locationProvider.startGeofencing();
                }
            }
            application.registerActivityLifecycleCallbacks(new InsiderApplicationCallback(this));
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The test in-app text comes from an extra whose name is the same as the
                    // broadcast action.
                    directInapp(intent.getStringExtra(Constants.TEST_INAPP), currentActivity);
                }
            }, new IntentFilter(Constants.TEST_INAPP));
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    public static boolean isCurrentActivitySplash(Activity activity) {
        // An exact class match, so a subclass of the splash activity does not count; a null
        // Config.splashActivity gives false.
        return activity.getClass().equals(Config.splashActivity);
    }

    Context getContext() {
        return context;
    }

    InsiderModel getModel() {
        return model;
    }

    void runInBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void tickStart(Activity activity) {
        try {
            // Post-increment compares the old value: a first start goes 0→1 and opens the session,
            // and a second goes 1→2 and does nothing.
            if (startedActivities++ == 0) {
                // elapsedRealtime is monotonic milliseconds since boot, so wall-clock changes do
                // not affect it.
                model.setCreatedAt(SystemClock.elapsedRealtime());
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // popQueue runs before the saved consent on the same thread, so queued
                        // requests go out first.
                        StaticUtils.popQueue(context);
                        sendSavedGDPRConsent();
                    }
                });
                if (locationProvider != null) {
                    locationProvider.startConnection();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    public void tickStop(Activity activity) {
        try {
            // The guard keeps the count from going below zero on an unmatched stop; 2→1 does
            // nothing and 1→0 closes the session.
            if (startedActivities > 0 && --startedActivities == 0) {
                model.sessionStop();
                // Payload and URL are read on this thread before the model is cleared and
                // reinitialised below, while the request runs later on the background thread.
                final JSONObject payload = model.getPostPayload();
                final String url = StaticUtils.getSessionUrl(context, "insider_custom_endpoint", "insider_session_custom_stop", "insider_session_stop");
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        StaticUtils.startRequest(url, payload, context, true, RequestType.STOP);
                    }
                });
                // Resets the model and refills its details from the context, ready for the next
                // session.
                model.clearData();
                model.initDetails(context);
                if (locationProvider != null) {
                    locationProvider.stopConnection();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    String getGDPRUrl() {
        // Shared by Insider.setGDPRConsent and the resend below.
        return StaticUtils.getSessionUrl(context, "insider_custom_endpoint", "insider_gdpr_custom_set", "insider_gdpr_set");
    }

    /**
     * A GDPR consent that could not be sent was saved by StaticUtils.startRequest; it is sent again
     * at the next session start.
     */
    private void sendSavedGDPRConsent() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
            String savedConsent = preferences.getString("saved_gdpr_consent", null);
            if (savedConsent != null) {
                // Removed before sending, so each saved consent is tried once per session start.
                preferences.edit().remove("saved_gdpr_consent").apply();
                StaticUtils.startRequest(getGDPRUrl(), new JSONObject(savedConsent), context, true, RequestType.GDPR_SET);
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    public void directInapp(String inappText, Activity activity) {
        // The activity may be null if none was set; the text goes under the "inapp_test" extra,
        // which InsiderInappActivity reads.
        StaticUtils.startInappActivity(activity, "inapp_test", inappText, true);
    }
}
