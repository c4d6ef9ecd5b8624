/*
 * Connects activity lifecycle events to InsiderCore: each start and stop is forwarded as tickStart
 * and tickStop, and each resume records the activity as current. On resume of any activity other
 * than the two SDK activities named in Constants, it tags the push in-app event, except on the
 * splash activity. It then reads the "inapp_test" deep-link value and, if that is non-empty, opens
 * it one second later through directInapp.
 */
package com.pelteno.insider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

@SuppressLint("NewApi")
public class InsiderApplicationCallback implements Application.ActivityLifecycleCallbacks {

    private InsiderCore insiderCore;

    public InsiderApplicationCallback(final InsiderCore insiderCore) {
        this.insiderCore = insiderCore;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        insiderCore.tickStop(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Recorded on every resume, including the SDK's own activities, before the branching
        // below.
        insiderCore.setCurrentActivity(activity);

        String activityName = activity.getClass().getSimpleName();
        if (activityName.equals(Constants.INSIDER_ACTIVITY) || activityName.equals(Constants.INSIDER_INAPP_ACTIVITY)) {
            //push açıldığında self tagleyip inapp göstermemek için
        }else {
            // push intent yakalandığında bir kere yakalansın diye
            if (!InsiderCore.isCurrentActivitySplash(activity)) {
                Insider.Instance.tagEvent(activity, Constants.PUSH_INAPP);
            }
            // Looked up on every resume of a non-SDK activity; a null or empty value means there
            // is nothing to open.
            final Object getDeepLinkData = Insider.Instance.getDeepLinkData("inapp_test");
            if (getDeepLinkData != null) {
                if (getDeepLinkData.toString().length() > 0) {
                    // new Handler() binds to the looper of the calling thread, so the delayed task
                    // runs on the same thread as this callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the activity captured at resume time, even if another activity
                            // has resumed during the one-second delay.
                            insiderCore.directInapp(getDeepLinkData.toString(), activity);
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        insiderCore.tickStart(activity);
    }

}
