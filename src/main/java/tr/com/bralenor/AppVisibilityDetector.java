/*
 * Decides visibility from one counter. onActivityStarted raises it, onActivityStopped lowers it,
 * isAppVisible tests that it is above zero, and the other callbacks do nothing.
 */
package tr.com.bralenor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so it knows whether one of them is visible. There is one
 * instance, registered by MainApplication.
 */
public class AppVisibilityDetector implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily; getInstance is synchronized so that two threads cannot each create one.
     */
    private static AppVisibilityDetector appVisibilityDetector;

    /**
     * Counts activities between onStart and onStop. Going from A to B, B starts before A stops, so
     * the count runs 1, 2, 1 and the app never reads as hidden during the switch.
     */
    private int startedActivities = 0;

    public static synchronized AppVisibilityDetector getInstance() {
        if (appVisibilityDetector == null) {
            appVisibilityDetector = new AppVisibilityDetector();
        }
        return appVisibilityDetector;
    }

    private AppVisibilityDetector() {
    }

    public boolean isAppVisible() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is kept at zero or above, so a stop with no matching start cannot push it
        // negative and make a later start read as not visible.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
