/*
 * Accumulates the data the SDK reports in one root map, main. The entries of main are the
 * per-topic maps themselves (attributes, sales counts, events, event parameters, push log,
 * session, location), so writes to those maps appear in main without re-registering.
 * getPostPayload adds experiment logs, purchased items and cart changes, then converts main to
 * JSON. clearData empties the per-topic maps while keeping them linked. Other builders produce
 * separate payloads for GDPR consent, device tokens and collected exceptions, and most methods
 * record their own failures through putErrorLog, which keeps up to ten stack traces.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pelteno.insider.experiments.ExperimentUtils;
import com.pelteno.insider.models.InappLog;
import com.pelteno.insider.models.Sales;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsiderModel {
    /**
     * Root of the post payload. Its entries are the same map objects as the fields below, so
     * clearing a field empties the matching entry too.
     */
    private Map<String, Object> main = new HashMap<>();
    private Map<String, Object> details = new HashMap<>();
    private Map<String, Object> deepLinkData = new HashMap<>();
    /**
     * Integer values under caller-chosen keys, sent as "sales". These are separate from
     * salesArray, which holds purchased items.
     */
    private Map<String, Integer> sales = new HashMap<>();
    /**
     * clearData replaces this array instead of clearing it, and getPostPayload puts it into main
     * again on each call so main points at the current array.
     */
    private JSONArray salesArray = new JSONArray();
    /**
     * Cart items added since the last clear, keyed by product name. removedItemMaps holds names
     * removed without a matching add in the same period.
     */
    private Map<String, Map<String, Object>> abandonedItemMaps = new HashMap<>();
    private Map<String, Boolean> removedItemMaps = new HashMap<>();
    private Map<String, Integer> events = new HashMap<>();
    /**
     * For each event name, one parameter map per putEventParameters call, in call order.
     */
    private Map<String, List<Map<String, Object>>> eventParameters = new HashMap<>();
    private Map<String, String> pushLog = new HashMap<>();
    private Map<String, String> userLocation = new HashMap<>();
    private Map<String, Long> session = new HashMap<>();
    /**
     * Never filled in this class. clearData puts this empty map into main as inapp_logs, replacing
     * any array from setInAppLogData.
     */
    private Map<Integer, Map<String, Integer>> inappLog = new HashMap<>();
    /**
     * Start time compared with SystemClock.elapsedRealtime in sessionStop, so setCreatedAt should
     * receive a value from that clock.
     */
    private long createdAt;
    private Utils mUtils;
    /**
     * Stack traces waiting for getExceptionPayload, capped at ten by putErrorLog.
     */
    private ArrayList<String> exceptions = new ArrayList<>();

    public InsiderModel(final Utils utils) {
        try {
            this.mUtils = utils;
            main.put("attributes", details);
            main.put("sales", sales);
            main.put("events", events);
            main.put("event_params", eventParameters);
            main.put("push_log", pushLog);
            main.put("session", session);
            main.put("user_location", userLocation);
            // The value is copied now, so Config.partnerName must be set before construction;
            // later reassignments are not seen in the payload.
            main.put("partner_name", Config.partnerName);

            // A null utils fails here at getContext and is recorded by the catch below.
            initDetails(utils.getContext());
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void initDetails(Context context) {
        // A single try block covers every key, so the first failing lookup leaves all later
        // attributes unset. The udid uses the context argument; platform and sdk_version use
        // mUtils' context.
        try {
            details.put("platform", StaticUtils.getStringById(mUtils.getContext(), "insider_platform"));
            details.put("udid", StaticUtils.getAndroidId(context));
            details.put("carrier", mUtils.getCarrier());
            details.put("model", StaticUtils.getDevice());
            details.put("app_version", mUtils.getAppVersion());
            details.put("os_version", StaticUtils.getOSVersion());
            details.put("screen_width", String.valueOf(mUtils.getDisplayMetrics().widthPixels));
            details.put("screen_height", String.valueOf(mUtils.getDisplayMetrics().heightPixels));
            details.put("device_language", Locale.getDefault() != null ? (Locale.getDefault().getLanguage() != null ? Locale.getDefault().getLanguage() : "") : "");
            details.put("timezone", TimeZone.getDefault() != null ? (TimeZone.getDefault().getID() != null ? TimeZone.getDefault().getID() : "") : "");
            details.put("sdk_version", StaticUtils.getStringById(mUtils.getContext(), "insider_sdk_version"));
            details.put("package_name", mUtils.getPackageName());
            // Stored as the text "1" or "0", like the other string-valued attributes.
            details.put("push_enabled", mUtils.isNotificationEnabled() ? "1" : "0");
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * Builds partner_name, a nested target holding the udid, and gdpr_consent, without touching
     * main. On failure it returns an empty JSONObject.
     */
    public JSONObject generateGDPRJSON(Context context, boolean gdprValue) {
        final JSONObject payload = new JSONObject();
        final Map<String, Object> gdpr = new HashMap<>();
        final Map<String, Object> target = new HashMap<>();
        try {
            gdpr.put("partner_name", Config.partnerName);
            target.put("udid", StaticUtils.getAndroidId(context));
            gdpr.put("target", StaticUtils.mapToJson(target));
            gdpr.put("gdpr_consent", gdprValue);
            return StaticUtils.mapToJson(gdpr);
        } catch (Exception e) {
            putErrorLog(e);
        }

        return payload;
    }

    /**
     * Resets the collected data but keeps userLocation, which is sent again with later payloads.
     * The other maps stay linked to main because they are cleared, not replaced.
     */
    public void clearData() {
        try {
            sales.clear();
            // A new array is assigned, and main still holds the old one until getPostPayload puts
            // this one.
            salesArray = new JSONArray();
            events.clear();
            eventParameters.clear();
            // Attributes from initDetails are gone too, until initDetails or putDetails refills
            // them.
            details.clear();
            session.clear();
            pushLog.clear();
            inappLog.clear();
            deepLinkData.clear();
            // Replaces any inapp_logs array set by setInAppLogData with the now-empty map.
            main.put("inapp_logs", inappLog);
            // These keys hold standalone objects rather than linked maps, so they are removed
            // instead of emptied.
            main.remove("lead_logs");
            main.remove("experiment_log");
            main.remove("interactive_log");

            cartCleared();
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public int getLocationSize() {
        try {
            return userLocation != null ? userLocation.size() : 0;
        } catch (Exception e) {
            putErrorLog(e);
        }
        return 0;
    }

    public Context getContext() {
        return mUtils.getContext();
    }

    /**
     * Keeps the first entry for a product name: a repeat add leaves price, currency and image
     * unchanged.
     */
    public void putAbandonedItem(final String productName, final float productPrice,
                                 final String productCurrency, final String productImageURL) {
        try {
            if (!abandonedItemMaps.containsKey(productName)) {
                Map<String, Object> abandonedItem = new HashMap<>();
                abandonedItem.put("title", productName);
                abandonedItem.put("price", productPrice);
                abandonedItem.put("currency", productCurrency);
                abandonedItem.put("image_url", productImageURL);
                abandonedItemMaps.put(productName, abandonedItem);
            }
            // Re-adding a name cancels any pending removal of it.
            removedItemMaps.remove(productName);
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * An item added since the last clear is simply forgotten. Otherwise the name is reported under
     * removed_items. For example, putting "A" then removing "A" leaves neither list holding "A",
     * while removing "B" alone reports "B".
     */
    public void removeAbandonedItem(final String productName) {
        try {
            if (abandonedItemMaps.containsKey(productName)) {
                abandonedItemMaps.remove(productName);
            } else {
                removedItemMaps.put(productName, true);
            }
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * Puts live views (values and keySet) of the cart maps into main, so later cart changes show
     * through. An empty map is skipped, but a key set earlier stays in main, now showing an empty
     * view, until cartCleared removes it.
     */
    private void setAbandonedItems() {
        try {
            if (!abandonedItemMaps.isEmpty()) {
                main.put("abandoned_items", abandonedItemMaps.values());
            }

            if (!removedItemMaps.isEmpty()) {
                main.put("removed_items", removedItemMaps.keySet());
            }
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void cartCleared() {
        try {
            abandonedItemMaps.clear();
            removedItemMaps.clear();
            main.remove("abandoned_items");
            main.remove("removed_items");
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * All four fields are overwritten together. clearData keeps this map, so the last location
     * goes out with every payload.
     */
    public void putLocation(String latitude, String longitude, String city, String country) {
        try {
            userLocation.put("latitude", latitude);
            userLocation.put("longitude", longitude);
            userLocation.put("city", city);
            userLocation.put("country", country);
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public String getLatitude() {
        try {
            // Empty when no location has been set.
            return userLocation != null ? (userLocation.containsKey("latitude") ? userLocation.get("latitude") : "") : "";
        } catch (Exception e) {
            putErrorLog(e);
        }
        return "";
    }

    public String getLongitude() {
        try {
            return userLocation != null ? (userLocation.containsKey("longitude") ? userLocation.get("longitude") : "") : "";
        } catch (Exception e) {
            putErrorLog(e);
        }
        return "";
    }

    /**
     * Read-once: the key is removed as it is read, so a second call for the same key returns null.
     * A missing key or an empty map also returns null.
     */
    public Object getDeepLink(final String deepLinkKey) {
        try {
            if (deepLinkData != null) {
                if (deepLinkData.size() > 0) {
                    final Object value = deepLinkData.get(deepLinkKey);
                    deepLinkData.remove(deepLinkKey);
                    return value;
                }
            }
        } catch (Exception e) {
            putErrorLog(e);
        }
        return null;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void putSales(String key, int value) {
        sales.put(key, value);
    }

    public void addSales(final Sales sales) {
        salesArray.put(sales.getSalesJsonObject());
    }

    public void putDetails(String key, Object value) {
        details.put(key, value);
    }

    public void removeDetails(String key) {
        details.remove(key);
    }

    /**
     * Counts tags per event name: the first call stores 1 and each later call adds 1, so three
     * calls give 3.
     */
    public void putEvent(String eventName) {
        try {
            if (events.get(eventName) == null) {
                events.put(eventName, 1);
            } else {
                events.put(eventName, events.get(eventName) + 1);
            }
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * Appends each map as passed, with no copy, so changes the caller makes later to that map
     * appear in the payload.
     */
    public void putEventParameters(String eventName, Map<String, Object> parameters) {
        if (!eventParameters.containsKey(eventName)) {
            eventParameters.put(eventName, new ArrayList<Map<String, Object>>());
        }
        eventParameters.get(eventName).add(parameters);
    }

    public int getEventCount(String eventName) {
        try {
            if (events.containsKey(eventName)) {
                // Zero for events never tagged, or not tagged since the last clearData.
                return events.get(eventName);
            }
        } catch (Exception e) {
            putErrorLog(e);
        }
        return 0;
    }

    public void putPushLog(String key, String value) {
        pushLog.put(key, value);
    }

    /**
     * Records one interactive push. Each named extra is parsed as an int under its own name, and
     * interactive_id comes from the first of the carousel, slider and discovery extras that is
     * present, checked in that order.
     */
    public void putInteractiveLog(final Intent pushIntent, final String... values) {
        try {
            String id_type = "";
            if (pushIntent.hasExtra("carousel")) {
                id_type = "carousel";
            } else if (pushIntent.hasExtra("slider")) {
                id_type = "slider";
            } else if (pushIntent.hasExtra("discovery")) {
                id_type = "discovery";
            }
            JSONObject interactiveJSON = new JSONObject();
            for (String value : values) {
                // A missing or non-numeric extra throws NumberFormatException, which aborts the
                // whole log and leaves any earlier interactive_log in main unchanged.
                interactiveJSON.put(value, Integer.parseInt(pushIntent.getStringExtra(value)));
            }

            interactiveJSON.put("interactive_id", Integer.parseInt(pushIntent.getStringExtra(id_type)));
            main.put("interactive_log", interactiveJSON);
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void putDeepLinkingData(String key, Object value) {
        deepLinkData.put(key, value);
    }

    public void sessionStop() {
        try {
            // Duration is computed by StaticUtils from createdAt and the current elapsed time, so
            // setCreatedAt must run first.
            final long sessionDuration = StaticUtils.getSessionDuration(createdAt, SystemClock.elapsedRealtime());
            session.put("session_duration", sessionDuration);
            // The device token is refreshed here so the next post payload carries the latest
            // value.
            details.put("device_token", mUtils.getToken());
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public JSONObject getPostPayload() {
        JSONObject payload = new JSONObject();
        try {
            // experiment_log, purchased_items and the cart entries are refreshed in main on every
            // call, before conversion.
            main.put("experiment_log", ExperimentUtils.getLogs());
            main.put("purchased_items", salesArray);
            setAbandonedItems();
            // On failure the empty object created above is returned, and the error is queued.
            payload = StaticUtils.mapToJson(main);
        } catch (Exception e) {
            putErrorLog(e);
        }

        return payload;
    }

    /**
     * Standalone payload: appName is sent under partner_name.
     */
    public JSONObject getDeviceTokenPayload(String deviceToken, String appName, String udid) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("device_token", deviceToken);
            payload.put("partner_name", appName);
            payload.put("udid", udid);
        } catch (Exception e) {
            putErrorLog(e);
        }
        return payload;
    }

    public void putApps(String apps) {
        try {
            // An empty string is ignored; a null one throws inside the try and is recorded.
            if (apps.length() != 0) {
                this.details.put("apps", apps);
            }
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public JSONObject getExceptionPayload(Context context) {
        JSONObject payload = new JSONObject();
        try {
            // Fields are added only when traces exist, but the list is cleared either way, so an
            // immediate second call returns an empty object.
            if (exceptions.size() > 0) {
                payload.put("udid", StaticUtils.getAndroidId(context));
                // ArrayList.toString joins every trace into one bracketed, comma-separated string,
                // such as "[trace1, trace2]".
                payload.put("error", exceptions.toString());
                payload.put("sdk_version", StaticUtils.getStringById(context, "insider_sdk_version"));
                payload.put("platform", "Android");
                payload.put("app_name", Config.partnerName);
            }
            exceptions.clear();
        } catch (Exception e) {
            putErrorLog(e);
        }
        return payload;
    }

    public void setInAppLogData(InappLog inappLog) {
        try {
            // Only non-empty arrays replace the current entries; an empty array leaves the earlier
            // logs in main.
            if (inappLog.getInappLogArray().length() > 0)
                main.put("inapp_logs", inappLog.getInappLogArray());
            if (inappLog.getLeadLogArray().length() > 0)
                main.put("lead_logs", inappLog.getLeadLogArray());
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * Keeps only the first ten traces, and later ones are dropped until getExceptionPayload clears
     * the list. Synchronized, so concurrent calls to this method cannot push the list past ten.
     */
    public synchronized void putErrorLog(final Exception e) {
        try {
            if (exceptions.size() < 10) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                exceptions.add(sw.toString()); // stack trace as a string
            }
        } catch (Exception e1) {
            putErrorLog(e1);
        }
    }
}
