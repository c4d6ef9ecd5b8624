/*
 * Looks up software identifiers for the running app: the Settings.Secure ANDROID_ID, the platform
 * API level, and the app's PackageInfo and version code. DeviceID and PackageInfo both read their
 * Context from the RolloApi singleton, so it must hold one first. AppVersionCode builds on
 * PackageInfo, which turns lookup failures into null, so callers get -1 instead of an exception.
 */
package com.dratelix.rollo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.dratelix.rollo.api.RolloApi;

/**
 * Rollo Utilities For The User's Software Specifications
 */
public class DeviceSoftware {

    /**
     * @return APP UDID
     */
    public static String DeviceID() {
        Context context = RolloApi.getInstance().getContext();

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return APP Device OS Version
     */
    public static int OSVersion() {

        return Build.VERSION.SDK_INT;
    }

    /**
     * @return APP Version
     */
    public static int AppVersionCode() {
        // -1 marks that package info could not be read.
        int versionCode = -1;

        PackageInfo packageInfo = PackageInfo();

        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }

        return versionCode;
    }

    /**
     * @return APPs PackageInfo
     */
    public static PackageInfo PackageInfo() {
        PackageInfo packageInfo = null;

        try {
            Context context = RolloApi.getInstance().getContext();
            // Flags 0 asks only for the basic package record, which already carries versionCode.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return packageInfo;
        } catch (Exception e) {
            // Any failure, including a missing context or an unknown package name, is printed, and
            // the method falls through to return null.
            e.printStackTrace();
        }

        return packageInfo;
    }
}
