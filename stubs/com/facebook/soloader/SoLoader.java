// Stand-in for SoLoader, React Native's native library loader: there is no native library to load here.
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {

    private SoLoader() {
    }

    public static void init(Context context, boolean nativeExopackage) {
    }
}
