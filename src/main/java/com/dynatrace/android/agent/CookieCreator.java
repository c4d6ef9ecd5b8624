package com.dynatrace.android.agent;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.util.Utility;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the last dtAdk and dtCookie values and the set of domains they are written to. All state
 * is static, so one set of cookies is shared across the process.
 */
public final class CookieCreator {
    public static final String COOKIE_DELIMTER = "; ";
    public static final String COOKIE_NAME_JSA = "dtAdk"; // dtadk cookie constants
    public static final String COOKIE_NAME_JSA_DTC = "dtCookie";
    private static String dtAdk;
    private static String dtCookie;
    private static final String LOGTAG = Global.LOG_PREFIX + CookieCreator.class.getSimpleName();

    /**
     * Every cookie write goes to each domain in this set. When it is empty, setCookie still
     * flushes or syncs but stores nothing.
     */
    public static Set<String> domains = new HashSet<String>();

    private CookieCreator() {
    }
    
    /**
     * Writes dtAdk first, then dtCookie. Each one is subject to its own gate: privacy for dtAdk,
     * agent mode for dtCookie.
     */
    static void setHybridCookiesForJsAgent(Context context, long topLevelAction, long visitorId,
                                           long dtdid, String dtPC) {
        setADKCookieForJsAgent(context, topLevelAction, dtdid, dtPC);
        setDTCookieForJsAgent(context, visitorId, dtdid);
    }
    
    private static String setADKCookieForJsAgent(Context context, String dtadk) {
        dtAdk = dtadk;

        String tmpdtadkCookie = makeCookie(COOKIE_NAME_JSA, dtAdk);
        setCookie(context, tmpdtadkCookie);
        return tmpdtadkCookie;
    }
    
    /**
     * When web requests may not be collected, this returns "dtAdk=" without storing it or setting
     * any cookie, and the previous dtAdk value is left as it was.
     */
    static String setADKCookieForJsAgent(Context context, long topLevelAction, long dtdid,
                                                String dtPC) {
        String tmpdtadkCookie;
        if (AdkSettings.getInstance().getPrivacyConfiguration()
                .shouldCollectEvent(EventType.WEB_REQUEST)) {
            // Builds the value as action_did_pc_m. For example, 12, 34 and "x" give "12_34_x_m".
            String dtAdk = String.format("%d_%d_%s_m", topLevelAction, dtdid, dtPC);
            tmpdtadkCookie = setADKCookieForJsAgent(context, dtAdk);
        } else {
            tmpdtadkCookie = makeCookie(COOKIE_NAME_JSA, "");
        }
        return tmpdtadkCookie;
    }

    /**
     * dtCookie is written only in APP_MON mode. In other modes the cached value is not changed.
     */
    private static void setDTCookieForJsAgent(Context context, long dtvisitorId, long dtdid) {
        if (AdkSettings.getInstance().getConfiguration().mode == AgentMode.APP_MON) {
            // Builds the value as visitor_did. For example, 5 and 7 give "5_7".
            dtCookie = String.format("%d_%d", dtvisitorId, dtdid);
            String tmpcookie = makeCookie(COOKIE_NAME_JSA_DTC, dtCookie);
            setCookie(context, tmpcookie);
        }
    }

    /**
     * This method returns a CookieManager.
     * Used to get or set cookies for web related content
     *
     * @param context Activity where cookies will be used
     * @return CookieManager
     */
    private static CookieManager getCookieMgr(Context context) {
        CookieManager mCookieManager = null;
        try {
            // the create call will automatically attach a new cookie jar to the
            // current WebView
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (context != null) {
                    CookieSyncManager.createInstance(context);
                }
                CookieSyncManager.getInstance();
            }

            // Check that cookies are acceptable, and turn on if they aren't
            if (!CookieManager.getInstance().acceptCookie()) {
                CookieManager.getInstance().setAcceptCookie(true);
            }
            mCookieManager = CookieManager.getInstance();

        } catch (Exception e) {
            if (Global.DEBUG) {
                Utility.zlogE(LOGTAG, e.toString());
            }
        }
        return mCookieManager;
    }

    /**
     * Sets a cookie into the CookieManager for the current Activity/WebView
     *
     * @param context
     * @param cookie  Cookie to set
     */
    private static void setCookie(Context context, String cookie) {
        setCookie(context, cookie, domains);
    }

    /**
     * Sets a cookie int the CookieManager for the current Activity/WebView
     *
     * @param context
     * @param cookie  Cookie to set
     * @param domains Location to place the cookie value
     */
    private static void setCookie(Context context, String cookie, Collection<String> domains) {
        final CookieManager cm = getCookieMgr(context);
        if (cm != null) {
            // A null cookie is dropped silently. makeCookie never returns null, so the callers
            // here always pass this check.
            if (cookie == null) return;
            for (String domain : domains) {
                if (Global.DEBUG) {
                    Utility.zlogI(LOGTAG, String.format("acceptCookie:%s cookie:%s domain: %s", cm.acceptCookie(), cookie, domain));
                }
                cm.setCookie(domain, cookie);
            }

            // Persists the cookies: flush on API 21 and later, CookieSyncManager.sync on older
            // versions. This is the same split used in getCookieMgr.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * Restores the cookie values into the CookieManager
     *
     * @param context
     */
    public static void restoreCookies(Context context) {
        // Restoring is skipped entirely when web requests may not be collected.
        if (AdkSettings.getInstance().getPrivacyConfiguration().shouldCollectEvent(EventType.WEB_REQUEST)) {
            restoreDtAdk(context);
            restoreDtCookie(context);
        }
    }

    private static void restoreDtAdk(Context context) {
        String tmpdtadkCookie;
        // A null dtAdk, for example after a reset, is restored as "dtAdk=", which empties the
        // cookie.
        tmpdtadkCookie = makeCookie(COOKIE_NAME_JSA, dtAdk);
        setCookie(context, tmpdtadkCookie);
        if (Global.DEBUG)
            Utility.zlogI(LOGTAG, "Restoring dtADK cookie: " + dtAdk);
    }

    private static void restoreDtCookie(Context context) {
        if (AdkSettings.getInstance().getConfiguration().mode == AgentMode.APP_MON) {
            String dtCookieStr = makeCookie(COOKIE_NAME_JSA_DTC, dtCookie);
            setCookie(context, dtCookieStr);
            if (Global.DEBUG)
                Utility.zlogI(LOGTAG, "Restoring dtCookie cookie: " + dtCookie);
        }
    }

    static String getDtAdk() {
        return dtAdk;
    }

    public static String getDtCookie() {
        return dtCookie;
    }

    /**
     * Returns the name and value of the cookie name value pair in a string format
     * For example dtAdk=[value]
     *
     * @param cookieName  name value for cookie
     * @param cookieValue value to be associated with the name
     * @return String cookieString has the name and value set
     */
    private static String makeCookie(String cookieName, String cookieValue) {
        final StringBuilder cookieString = new StringBuilder(cookieName);
        cookieString.append("=");
        if(cookieValue != null)
            cookieString.append(cookieValue);
        return cookieString.toString();
    }

    /**
     * Returns false if the domain was already present, because the HashSet ignores duplicates.
     */
    protected static boolean addDomainForCookies(String domain) {
        return CookieCreator.domains.add(domain);
    }

    /**
     * Reset the values of the session
     */
    public static void resetCookiesAndDomains(){
        CookieCreator.dtAdk = null;
        CookieCreator.dtCookie = null;
        // A new set replaces the old one rather than clearing it, so any caller still holding the
        // old set is not affected.
        CookieCreator.domains = new HashSet<>();
    }

    /**
     * This method removes both the dtcookie and the dtadk cookie from the application.
     * It does so by setting the cookie values to be null.
     *
     * @param context Activity where the cookies will be set
     */
    public static void deleteCookies(Context context) {
        // Each cookie is cleared only when a value is cached, by writing "name=". A cookie that
        // was never set by this process is left alone.
        if (dtAdk != null) {
            dtAdk = null;
            String tmpdtadkCookie = makeCookie(COOKIE_NAME_JSA, dtAdk);
            setCookie(context, tmpdtadkCookie);
        }
        if (dtCookie != null) {
            dtCookie = null;
            String tmpcookie = makeCookie(COOKIE_NAME_JSA_DTC, dtCookie);
            setCookie(context, tmpcookie);
        }
    }

    /**
     * This method allows cookie for file scheme.
     */
    public static void allowFileCookies() {
        CookieManager.setAcceptFileSchemeCookies(true);
    }
}
