// Stand-in for react-native-navigation's NavigationActivity: the app's activity, which starts the application's React host.
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;

public class NavigationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As React Native's host does, the first call creates the context and the packages' modules.
        ((NavigationApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((NavigationApplication) getApplication()).getReactNativeHost().getReactContext().onHostResume(this);
    }
}
