// Stand-in for react-native-navigation's NavigationApplication: the Application that holds the React Native host.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationApplication extends Application {

    /** The running application, set in onCreate. */
    public static NavigationApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public abstract ReactNativeHost getReactNativeHost();
}
