/*
 * Exposes Adjust event tracking to React Native JavaScript as a native module named after the
 * class's simple name, AdjustManager.
 */
package tr.com.bralenor;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class AdjustManager extends ReactContextBaseJavaModule {
    private final String REACT_CLASS = getClass().getSimpleName();

    public AdjustManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void trackEvent(String eventToken) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        Adjust.trackEvent(adjustEvent);
    }

    @ReactMethod
    public void trackEventWithPartnerParameters(ReadableMap params, String eventToken) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        if (params != null) {
            HashMap<String, Object> paramsMap = ReactNativeUtils.convertReadableMapToHashMap(params);

            for (String key : paramsMap.keySet()) {
                // A key named revenue, in any letter case, is not sent as a partner parameter. Its
                // value must be a map with price and currency: {price: 9.99, currency: "TRY"}
                // gives setRevenue(9.99, "TRY"). Every other value, nested maps included, is sent
                // as its String.valueOf text.
                if (key.equalsIgnoreCase("revenue")) {
                    HashMap<String, Object> revenueData = (HashMap<String, Object>) paramsMap.get(key);
                    double revenue = Double.parseDouble(revenueData.get("price").toString());
                    String currency = String.valueOf(revenueData.get("currency"));

                    adjustEvent.setRevenue(revenue, currency);
                    continue;
                }

                String value = String.valueOf(paramsMap.get(key));

                adjustEvent.addPartnerParameter(key, value);
            }
        }

        Adjust.trackEvent(adjustEvent);
    }

}
