// Stand-in for a Google Analytics tracker: takes its settings; nothing is sent anywhere.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }
}
