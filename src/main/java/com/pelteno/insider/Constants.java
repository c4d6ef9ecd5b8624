/*
 * String keys shared across the SDK: activity names, an in-app push type, and the broadcast action
 * and extra for test in-apps.
 */
package com.pelteno.insider;

public class Constants {
    public static final String INSIDER_ACTIVITY = "InsiderActivity";
    public static final String INSIDER_INAPP_ACTIVITY = "InsiderInappActivity";
    public static final String PUSH_INAPP = "push_inapp";
    public static final String TEST_INAPP = "insider_test_inapp";
}
