package com.pelteno.insider;

/**
 * Don't Forget to set variable config before start InsiderCore
 * to incorporate actual implementations in app
 */
public class Config {
    public static String customEndpoint = "";
    public static String partnerName = "";
    public static String senderID = "";
    public static int pollingGeofence = 0;
    public static boolean pushCollapse = false;
    public static boolean locationEnabled = false;
    public static int pushRegistration = 0;
    public static Class splashActivity;
    public static Class landingActivity;
}
