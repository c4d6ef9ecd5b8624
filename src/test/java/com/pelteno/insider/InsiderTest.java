/*
 * Drives the app's bridge module end to end and reads what the SDK sends to a local HTTP server.
 * One server serves the whole class and answers every request with an empty 200, and
 * Config.customEndpoint points the SDK at it. session opens an activity, runs the bridge calls and
 * stops the activity, then take waits for the /session/stop body and skips requests to other
 * paths. The tests cover user attributes, events, cart and purchases, lead logs, and payloads held
 * back while the server is down and sent at the next start.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.pelteno.insider.models.InappLog;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tr.com.bralenor.InsiderManager;
import tr.com.bralenor.MainApplication;

/**
 * The app (MainApplication, created by Robolectric) and its JS bridge module InsiderManager drive
 * the SDK; a local server plays the Insider server.
 */
@RunWith(RobolectricTestRunner.class)
public class InsiderTest {
    /**
     * Shared by every test. Requests from all tests pile up in its queue, which is why take skips
     * paths it is not looking for.
     */
    private static MockWebServer server;

    /**
     * A Runnable that may throw checked exceptions, so session can take lambdas that call
     * setUserAttributes, which throws the checked ParseException.
     */
    interface Calls {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        // Answers every request at once (the default dispatcher waits for queued answers).
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        // Set before each test's MainApplication starts Insider, so its GDPR request comes here.
        Config.customEndpoint = endpoint(server);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Cleared before the server stops, so nothing run later in the process is pointed at it.
        Config.customEndpoint = "";
        server.shutdown();
    }

    private static String endpoint(MockWebServer mockServer) {
        // The root URL ends in "/". The last character is cut so that paths such as /session/stop
        // can be appended without a double slash.
        String url = mockServer.url("").toString();
        return url.substring(0, url.length() - 1);
    }

    /** The next request to the path; others (each app's GDPR request, say) are passed over. */
    private static JSONObject take(String path) throws Exception {
        // Loops until a request with this path arrives. Each wait lasts up to 10 seconds, and a
        // timeout returns null, which fails the test with the path in the message instead of
        // hanging.
        while (true) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("no request to " + path, request);
            if (request.getPath().equals(path)) {
                // The body is parsed as UTF-8 JSON, so a body on this path that is not JSON throws
                // here.
                return new JSONObject(request.getBody().readUtf8());
            }
        }
    }

    private static InsiderManager insiderManager() {
        ReactNativeHost host = MainApplication.getInstance().getReactNativeHost();
        // The returned context is unused. The call is here so that the host's modules exist before
        // the search.
        host.getReactContext();
        for (NativeModule module : host.getNativeModules()) {
            if (module instanceof InsiderManager) {
                return (InsiderManager) module;
            }
        }
        throw new AssertionError("the host made no InsiderManager");
    }

    /** An activity starts, the calls run, it stops: the session-stop payload that was sent. */
    private static JSONObject session(Calls calls) throws Exception {
        // setup takes the activity through start and resume, which opens an SDK session. stop ends
        // the session, and the session payload is then sent.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        calls.run();
        activity.stop();
        return take("/session/stop");
    }

    private static ReadableMap map(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        // Reads the arguments two at a time. An odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Converts the plain map into the ReadableMap that the bridge methods take.
        return Arguments.makeNativeMap(values);
    }

    /**
     * Uses the key names the bridge reads. There is no currency key here, so the currency checked
     * later is filled in by the code under test.
     */
    private static Object[] product(String id, String name) {
        return new Object[]{"category", "shoes", "productId", id, "productName", name,
                "imageUrl", "http://localhost/" + id + ".png", "price", 10.5, "quantity", 2};
    }

    @Test
    public void appStartSetsPartnerNameAndSendsGdprConsent() throws Exception {
        assertEquals("YOUR_INSIDER_PARTNER_NAME", Config.partnerName);
        // Nothing is called here: app start alone sends this request, with consent true.
        JSONObject gdpr = take("/gdpr/set");
        assertTrue(gdpr.getBoolean("gdpr_consent"));
        assertEquals("YOUR_INSIDER_PARTNER_NAME", gdpr.getString("partner_name"));
    }

    @Test
    public void userAttributesAndIdentifiersReachSessionStop() throws Exception {
        final InsiderManager manager = insiderManager();
        // Both calls fall in the same session, so the identifiers from setUserUnification end up
        // in the same attributes object, as phone_number and uuid.
        JSONObject attributes = session(() -> {
            manager.setUserAttributes(map("name", "Ada", "surname", "Lovelace", "email", "ada@example.com",
                    "age", 30, "birthday", "01-02-1990", "emailOptin", true, "custom", "x"));
            manager.setUserUnification(map("email", "ada@example.com", "phonenumber", "+905551112233", "uuid", "u-1"));
        }).getJSONObject("attributes");
        assertEquals("Ada", attributes.getString("name"));
        assertEquals("Lovelace", attributes.getString("surname"));
        assertEquals("ada@example.com", attributes.getString("email"));
        assertEquals(30, attributes.getInt("age"));
        // The bridge takes the birthday as day-month-year, 01-02-1990, and the payload carries it
        // as year-month-day, 1990-02-01.
        assertEquals("1990-02-01", attributes.getString("birthday"));
        // The bridge key emailOptin becomes email_optin in the payload.
        assertTrue(attributes.getBoolean("email_optin"));
        assertEquals("x", attributes.getString("custom"));
        assertEquals("+905551112233", attributes.getString("phone_number"));
        assertEquals("u-1", attributes.getString("uuid"));
        // platform is added by the SDK; none of the calls pass it in.
        assertEquals("android", attributes.getString("platform"));

        // An age of 30.5 is rejected with NumberFormatException instead of being rounded, and a
        // birthday written with slashes fails to parse.
        assertThrows(NumberFormatException.class, () -> manager.setUserAttributes(map("age", 30.5)));
        assertThrows(ParseException.class, () -> manager.setUserAttributes(map("birthday", "02/01/1990")));
    }

    @Test
    public void logoutRemovesUserAttributesAndPushTokenTravels() throws Exception {
        final InsiderManager manager = insiderManager();
        JSONObject attributes = session(() -> {
            manager.setUserAttributes(map("name", "Ada", "custom", "x"));
            // The logout key drops the attributes set earlier in the session, so name and custom
            // are gone while platform remains.
            manager.setUserAttributes(map("logout", true));
            // A push token set after logout still reaches the payload, as device_token.
            Insider.Instance.setHybridPushToken("hms-token");
        }).getJSONObject("attributes");
        assertFalse(attributes.has("name"));
        assertFalse(attributes.has("custom"));
        assertEquals("android", attributes.getString("platform"));
        assertEquals("hms-token", attributes.getString("device_token"));
    }

    @Test
    public void eventsReachPayloadWithCountsAndParameters() throws Exception {
        final InsiderManager manager = insiderManager();
        JSONObject payload = session(() -> {
            // Repeated tags add up: two app_open calls give a count of 2.
            manager.tagEvent("app_open");
            manager.tagEvent("app_open");
            // tagEventWithDouble sends its value as a cart_amount parameter.
            manager.tagEventWithDouble("checkout", 99.9);
            manager.tagEventWithData("search", map("query", "shoes", "page", 2));
        });
        JSONObject events = payload.getJSONObject("events");
        assertEquals(2, events.getInt("app_open"));
        assertEquals(1, events.getInt("checkout"));
        assertEquals(1, events.getInt("search"));
        JSONObject parameters = payload.getJSONObject("event_params");
        // An event with no parameters gets no key in event_params. An event with parameters gets
        // an array of parameter objects.
        assertFalse(parameters.has("app_open"));
        assertEquals(99.9, parameters.getJSONArray("checkout").getJSONObject(0).getDouble("cart_amount"), 0);
        JSONObject search = parameters.getJSONArray("search").getJSONObject(0);
        assertEquals("shoes", search.getString("query"));
        assertEquals("2", search.getString("page"));
    }

    @Test
    public void cartProductsAndPurchasesReachPayload() throws Exception {
        final InsiderManager manager = insiderManager();
        JSONObject payload = session(() -> {
            manager.itemAddedToCart(map(product("1", "Shoe")));
            manager.itemAddedToCart(map(product("2", "Hat")));
            Map<String, Object> cart = new HashMap<>();
            cart.put("items", List.of(productMap("1", "Shoe"), productMap("2", "Hat")));
            manager.visitCartPage(Arguments.makeNativeMap(cart).getArray("items"));
            manager.visitProductDetailPage(map(product("3", "Bag")));
            // Hat, which was added, is removed from the cart, leaving Shoe as the only abandoned
            // item. Removing 3 puts Bag, the product seen on the detail page, into removed_items,
            // and Hat does not appear there.
            manager.itemRemovedFromCart("2");
            manager.itemRemovedFromCart("3");
            // The last argument becomes product_id, and the first becomes order_id in
            // purchased_items.
            manager.trackPurchasedItem("order-1", "Shoe", "shoes", "http://localhost/1.png", 10.5, "1");
            manager.visitHomepage();
            final Map<String, Object> noId = productMap("4", "Sock");
            noId.remove("productId");
            // A product map without productId makes itemAddedToCart throw NullPointerException,
            // and the session still ends and is sent.
            assertThrows(NullPointerException.class, () -> manager.itemAddedToCart(Arguments.makeNativeMap(noId)));
        });
        JSONArray abandoned = payload.getJSONArray("abandoned_items");
        assertEquals(1, abandoned.length());
        assertEquals("Shoe", abandoned.getJSONObject(0).getString("title"));
        assertEquals(10.5, abandoned.getJSONObject(0).getDouble("price"), 0);
        // TRY is not in the product map; the code under test fills in the currency.
        assertEquals("TRY", abandoned.getJSONObject(0).getString("currency"));
        assertEquals("[\"Bag\"]", payload.getJSONArray("removed_items").toString());
        JSONObject sale = payload.getJSONArray("purchased_items").getJSONObject(0);
        assertEquals("order-1", sale.getString("order_id"));
        assertEquals("1", sale.getString("product_id"));
        assertEquals("Shoe", sale.getString("name"));
        JSONObject events = payload.getJSONObject("events");
        assertEquals(1, events.getInt("cart_page_view"));
        assertEquals(1, events.getInt("product_detail_page_view"));
        assertEquals(1, events.getInt("home_page_view"));

        JSONObject cleared = session(() -> {
            manager.itemAddedToCart(map(product("2", "Hat")));
            manager.cartCleared();
        });
        // After cartCleared the next session has no abandoned_items key. Its purchased_items array
        // is empty, so the earlier purchase is not sent again.
        assertFalse(cleared.has("abandoned_items"));
        assertEquals(0, cleared.getJSONArray("purchased_items").length());
    }

    @Test
    public void leadLogsGoOnlyWithTheSessionTheyWereLoggedIn() throws Exception {
        final InappLog log = new InappLog();
        log.getLeadLogArray().put(new JSONObject().put("inapp_id", 7));
        // setInAppLogData takes the log whose lead array was filled beforehand, and that array is
        // what the stop payload carries.
        JSONObject logged = session(() -> Insider.Instance.getInsiderModel().setInAppLogData(log));
        assertEquals(7, logged.getJSONArray("lead_logs").getJSONObject(0).getInt("inapp_id"));
        // An empty second session has no lead_logs key, so the logs were dropped once the first
        // session's payload was sent.
        assertFalse(session(() -> { }).has("lead_logs"));
    }

    /**
     * Holds the same pairs as product, as a plain map, so it can go into a list or have a key
     * removed before conversion.
     */
    private static Map<String, Object> productMap(String id, String name) {
        Object[] values = product(id, name);
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put((String) values[i], values[i + 1]);
        }
        return map;
    }

    @Test
    public void sessionStopAndGdprConsentWithNoServerAreSentAtNextStart() throws Exception {
        // Starting and then shutting down the server leaves an address where connections fail, so
        // requests sent there cannot be delivered.
        MockWebServer down = new MockWebServer();
        down.start();
        Config.customEndpoint = endpoint(down);
        down.shutdown();
        try {
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            insiderManager().tagEvent("offline");
            activity.stop();
            // The consent change made while the server is unreachable is also held back and sent
            // later.
            Insider.Instance.setGDPRConsent(false);
        } finally {
            // Restored in finally, so a failure inside the try does not leave the SDK pointed at
            // the dead server for the tests that follow.
            Config.customEndpoint = endpoint(server);
        }
        // A new activity start is what sends the held-back requests to the working server.
        Robolectric.buildActivity(Activity.class).setup();
        JSONObject resent = take("/session/stop");
        // The resent payload still has the event tagged while the server was down.
        assertEquals(1, resent.getJSONObject("events").getInt("offline"));
        assertTrue(resent.has("timestamp"));
        // The held-back GDPR request carries false, the value set while the server was down.
        assertFalse(take("/gdpr/set").getBoolean("gdpr_consent"));
    }
}
