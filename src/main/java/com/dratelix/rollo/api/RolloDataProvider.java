/*
 * Persistent key-value store configured through the DataProvider hooks. Its map lives under the
 * "RolloData" preference key, starts empty, is rewritten after every setValue and is kept as
 * unencrypted JSON. The constants are the map keys, and isNotificationSettingsChanged compares
 * fresh notification parameters against the stored values.
 */
package com.dratelix.rollo.api;

import com.dratelix.rollo.providers.DataProvider;

import java.util.HashMap;

public class RolloDataProvider extends DataProvider
{

    public final static String AccessToken = "RolloAccessToken";
    public final static String AppVersion = "RolloAppVersion";
    public final static String PackageVersion = "RolloPackageVersion";
    public final static String PackageIsBundle= "RolloPackageIsBundle";

    public final static String NotificationUserId = "RolloNotificationUserId";
    public final static String NotificationDeviceToken = "RolloNotificationDeviceToken";
    public final static String NotificationPersonal = "RolloNotificationPersonal";
    public final static String NotificationGeneral = "RolloNotificationGeneral";

    private static RolloDataProvider INSTANCE;

    /**
     * Lazily creates one shared instance; the first call reads storage through the DataProvider
     * constructor.
     */
    public static RolloDataProvider getInstance() {
        if(INSTANCE == null)
            INSTANCE = new RolloDataProvider();
        return INSTANCE;
    }

    @Override
    protected String configKey()
    {
        return "RolloData";
    }

    @Override
    protected HashMap<String, Object> defaultData()
    {
        return new HashMap<>();
    }

    @Override
    protected boolean autoSave()
    {
        return true;
    }

    @Override
    protected boolean isEncrypted()
    {
        return false;
    }



    /**
     * True when any of the five parameters differs from its stored value. A key never stored reads
     * as null, so a non-null parameter counts as changed. Example: identical ids and flags but a
     * new appVersion gives true.
     */
    public boolean isNotificationSettingsChanged(HashMap<String, Object> pnParams) {
        return !pnParams.get("userId").equals(getValue(RolloDataProvider.NotificationUserId))
                || !pnParams.get("deviceToken").equals(getValue(RolloDataProvider.NotificationDeviceToken))
                || !pnParams.get("enablePersonelNotification").equals(getValue(RolloDataProvider.NotificationPersonal))
                || !pnParams.get("enableGeneralNotification").equals(getValue(RolloDataProvider.NotificationGeneral))
                || !pnParams.get("appVersion").equals(getValue(RolloDataProvider.AppVersion));
    }

}
