/*
 * Passes analytics, user-profile and commerce calls from JavaScript to the Insider SDK and sends
 * push-notification clicks back as JavaScript events. Most methods turn a ReadableMap into a
 * HashMap through ReactNativeUtils, stringify or parse the values, then call Insider.Instance. The
 * constructor stores the newest module in a static field so MainApplication can reach it. A click
 * that arrives before React is ready is parked in WAITING_NOTIFICATION until JavaScript calls
 * checkLaunchNotification.
 */
package tr.com.bralenor;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderEvent;
import com.pelteno.insider.InsiderIdentifiers;
import com.pelteno.insider.InsiderProduct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import tr.com.bralenor.utils.NotificationPermission;

public class InsiderManager extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "InsiderManager";
    /**
     * Currency code attached to every product this class builds.
     */
    private static final String DEFAULT_CURRENCY = "TRY";
    /**
     * A single slot for one pending click holding a pageName entry; a later store overwrites an
     * earlier one.
     */
    public static HashMap<String, Object> WAITING_NOTIFICATION;
    /**
     * Each constructor call sets this, so it points at the latest module and is null until the
     * React bridge creates one.
     */
    private static InsiderManager insiderManager = null;

    private final ReactContext context;

    public static InsiderManager getInstance() {
        return insiderManager;
    }

    public InsiderManager(ReactApplicationContext reactContext) {
        super(reactContext);

        this.context = reactContext;
        insiderManager = this;
    }

    @ReactMethod
    public void getRecommendedData(String widgetID) {

    }

    @ReactMethod
    public void init(boolean enableLocation) {

    }

    @ReactMethod
    public void registerRemoteNotification() {
        // getCurrentActivity can return null when no activity is attached. The result callback is
        // empty, so JavaScript gets no answer from this call.
        Activity activity = getCurrentActivity();
        NotificationPermission.request(activity, new NotificationPermission.NotificationPermissionCallback() {
            @Override
            public void onResult() {

            }
        });
    }

    @ReactMethod
    public void setUserAttributes(ReadableMap userAttributes) throws ParseException {
        // Numbers arrive as Integer when whole and as Double otherwise, and every value is then
        // turned into text. An age of 30 becomes "30" and parses, while 30.5 becomes "30.5" and
        // makes parseInt throw.
        HashMap<String, Object> values = ReactNativeUtils.convertReadableMapToHashMap(userAttributes);

        // HashMap order is unspecified, so when "logout" comes with other keys in one call, it may
        // run before or after their setters.
        for (String key : values.keySet()) {
            String value = String.valueOf(values.get(key));
            switch (key) {
                case "age":
                    Insider.Instance.getCurrentUser().setAge(Integer.parseInt(value));
                    break;
                case "birthday":
                    // Expects day-month-year with dashes, for example "05-11-1990"; other text
                    // throws ParseException out to the bridge caller.
                    Date birthday = new SimpleDateFormat("dd-MM-yyyy").parse(value);
                    Insider.Instance.getCurrentUser().setBirthday(birthday);
                    break;
                case "language":
                    Insider.Instance.getCurrentUser().setLanguage(value);
                    break;
                case "emailOptin":
                    // parseBoolean gives true only for "true" in any letter case; anything else,
                    // including "1", sets false.
                    Insider.Instance.getCurrentUser().setEmailOptin(Boolean.parseBoolean(value));
                    break;
                case "smsOptin":
                    Insider.Instance.getCurrentUser().setSMSOptin(Boolean.parseBoolean(value));
                    break;
                case "name":
                    Insider.Instance.getCurrentUser().setName(value);
                    break;
                case "surname":
                    Insider.Instance.getCurrentUser().setSurname(value);
                    break;
                case "email":
                    Insider.Instance.getCurrentUser().setEmail(value);
                    break;
                case "phonenumber":
                    Insider.Instance.getCurrentUser().setPhoneNumber(value);
                    break;
                case "logout":
                    // The value is ignored, and the key's presence alone logs the user out.
                    Insider.Instance.getCurrentUser().logout();
                    break;
                default:
                    // Any other key is sent as a custom attribute, with its value as text.
                    Insider.Instance.getCurrentUser().setCustomAttributeWithString(key, value);
                    break;
            }
        }
    }

    @ReactMethod
    public void tagEvent(String event) {
        Insider.Instance.tagEvent(event).build();
    }

    @ReactMethod
    public void tagEventWithDouble(String event, double price) {
        // The amount always goes under the parameter name cart_amount, whatever the event.
        Insider.Instance
                .tagEvent(event)
                .addParameterWithDouble("cart_amount", price)
                .build();
    }

    @ReactMethod
    public void tagEventWithData(String event, ReadableMap data) {
        HashMap<String, Object> values = ReactNativeUtils.convertReadableMapToHashMap(data);

        InsiderEvent insiderEvent = Insider.Instance
                .tagEvent(event);

        for (String key : values.keySet()) {
            // Every value becomes a string parameter. A null becomes "null", and a nested map
            // becomes its HashMap text, such as "{a=1}".
            String value = String.valueOf(values.get(key));
            insiderEvent.addParameterWithString(key, value);
        }
        insiderEvent.build();
    }

    @ReactMethod
    public void trackPurchasedItem(String order_ID, String product_name, String category, String image, double unit_price, String product_ID) {
        // The SDK takes an array of categories, so the single category fills a one-element array.
        String[] cats = new String[1];
        cats[0] = category;

        InsiderProduct insiderProduct = Insider.Instance.
                createNewProduct(product_ID, product_name, cats, image, unit_price, DEFAULT_CURRENCY);
        Insider.Instance.itemPurchased(order_ID, insiderProduct);
    }

    @ReactMethod
    public void itemAddedToCart(ReadableMap details) {
        HashMap<String, Object> values = ReactNativeUtils.convertReadableMapToHashMap(details);

        String[] category = new String[1];
        // Requires category, productId, productName, imageUrl, price and quantity; a missing key
        // makes toString throw NullPointerException.
        category[0] = values.get("category").toString();

        String productId = values.get("productId").toString();
        String productName = values.get("productName").toString();
        String imageUrl = values.get("imageUrl").toString();
        // A whole price arrives as Integer 20 and parses to 20.0. Quantity must be whole, since
        // 2.5 stays "2.5" and fails parseInt.
        double price = Double.parseDouble(values.get("price").toString());
        int quantity = Integer.parseInt(values.get("quantity").toString());

        InsiderProduct insiderProduct = Insider.Instance.
                createNewProduct(productId, productName, category, imageUrl, price, DEFAULT_CURRENCY);
        insiderProduct.setQuantity(quantity);

        Insider.Instance.itemAddedToCart(insiderProduct);
    }

    @ReactMethod
    public void visitHomepage() {
        Insider.Instance.visitHomePage();
    }

    @ReactMethod
    public void setUserUnification(ReadableMap details) {
        // The keys email, phonenumber and uuid must all be present; all three identifiers are
        // added before login sends them together.
        HashMap<String, Object> values = ReactNativeUtils.convertReadableMapToHashMap(details);

        String email = values.get("email").toString();
        String phoneNumber = values.get("phonenumber").toString();
        String uuid = values.get("uuid").toString();

        InsiderIdentifiers insiderIdentifiers = new InsiderIdentifiers();
        insiderIdentifiers.addEmail(email);
        insiderIdentifiers.addPhoneNumber(phoneNumber);
        insiderIdentifiers.addUserID(uuid);

        Insider.Instance.getCurrentUser().login(insiderIdentifiers);
    }

    @ReactMethod
    public void visitProductDetailPage(ReadableMap details) {
        // Reads the same keys as itemAddedToCart except quantity.
        HashMap<String, Object> values = ReactNativeUtils.convertReadableMapToHashMap(details);

        String[] category = new String[1];
        category[0] = values.get("category").toString();

        String productId = values.get("productId").toString();
        String productName = values.get("productName").toString();
        String imageUrl = values.get("imageUrl").toString();
        double price = Double.parseDouble(values.get("price").toString());

        InsiderProduct insiderProduct = Insider.Instance.
                createNewProduct(productId, productName, category, imageUrl, price, DEFAULT_CURRENCY);

        Insider.Instance.visitProductDetailPage(insiderProduct);
    }

    @ReactMethod
    public void visitCartPage(ReadableArray insiderProducts) {
        // Each array element must be a map with the same keys as itemAddedToCart; an empty array
        // sends an empty cart.
        InsiderProduct[] cartItems = new InsiderProduct[insiderProducts.size()];

        for (int i = 0; i < insiderProducts.size(); i++) {
            ReadableMap readableMap = insiderProducts.getMap(i);

            HashMap<String, Object> values = ReactNativeUtils.convertReadableMapToHashMap(readableMap);

            String[] category = new String[1];
            category[0] = values.get("category").toString();

            String productId = values.get("productId").toString();
            String productName = values.get("productName").toString();
            String imageUrl = values.get("imageUrl").toString();
            double price = Double.parseDouble(values.get("price").toString());
            int quantity = Integer.parseInt(values.get("quantity").toString());

            InsiderProduct insiderProduct = Insider.Instance.
                    createNewProduct(productId, productName, category, imageUrl, price, DEFAULT_CURRENCY);
            insiderProduct.setQuantity(quantity);

            cartItems[i] = insiderProduct;
        }

        Insider.Instance.visitCartPage(cartItems);
    }

    @ReactMethod
    public void itemRemovedFromCart(String productId) {
        Insider.Instance.itemRemovedFromCart(productId);
    }

    @ReactMethod
    public void cartCleared() {
        Insider.Instance.cartCleared();
    }

    @ReactMethod
    public void checkLaunchNotification() {
        // Replays the parked click once JavaScript asks for it, then clears the slot.
        if (WAITING_NOTIFICATION != null) {
            pushNotificationClicked(WAITING_NOTIFICATION);
            WAITING_NOTIFICATION = null;
        }
    }

    public void pushNotificationClicked(HashMap<String, Object> information) {
        // A click without pageName is dropped.
        if (information.containsKey("pageName")) {
            String pageName = String.valueOf(information.get("pageName"));

            // While the React host has no instance, JavaScript cannot receive the event, so the
            // click is parked for checkLaunchNotification.
            if (!MainApplication.getInstance().isInitialized()) {
                WAITING_NOTIFICATION = information;
            } else {
                WritableMap response = Arguments.createMap();
                response.putString("pageName", pageName);

                // JavaScript receives a map that holds only pageName.
                sendEvent("insider.PushNotificationClicked", response);
            }
        }
    }

    private void sendEvent(String eventName, Object params) {
        // The device event emitter delivers the event to JavaScript listeners registered under
        // this name.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
