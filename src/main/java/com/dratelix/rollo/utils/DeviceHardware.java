/*
 * Reads hardware facts from the Android system display and build constants. It tests whether the
 * physical screen diagonal reaches 6.5 inches, and it builds a display name from manufacturer and
 * model.
 */
package com.dratelix.rollo.utils;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Rollo Utilities For The User's Hardware Specifications
 */
public class DeviceHardware {

    /**
     *
     * @return Plus-Size Device ?
     */
    public static boolean isTablet() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        // Pixels divided by dots per inch gives physical inches. For example, 1080x1920 at 420 dpi
        // gives about 2.57 by 4.57 inches, a 5.24 inch diagonal, so this is not a tablet.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;

        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        return diagonalInches >= 6.5;
    }

    /**
     *
     * @return APP Device Model
     */
    public static String DeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed only when the model lacks it: manufacturer "M" with model
        // "M 5" stays "M 5", while model "Z9" becomes "M Z9".
        if (!model.startsWith(manufacturer)) {
            model = String.format("%s %s", manufacturer, model);
        }
        return model;
    }
}
