// Stand-in for React Native's autolinked package list: no package is autolinked here, so it starts empty.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /** A new mutable list each call, for the app to append its own packages to. */
    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
