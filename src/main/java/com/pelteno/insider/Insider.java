/*
 * Public singleton front of the SDK. init builds an InsiderCore and an InsiderUser over the core's
 * InsiderModel. Event, cart, purchase, deep-link and token calls pass through to that core. Each
 * call catches its own exceptions and sends them to putErrorLog. Two pieces of state live here
 * rather than in the core: the ID→name map that lets removals by ID reach items kept by name, and
 * the callback list that callCallbacks walks. init clears both, so callbacks must be registered
 * after init. The GDPR request is the one call here that runs on the core's background thread.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.push.RemoteMessage;
import com.pelteno.insider.config.RequestType;
import com.pelteno.insider.models.Sales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry point. Until init runs there is no core: calls that need one then do nothing,
 * and error logs are dropped.
 */
public enum Insider {
    /**
     * The only instance; every SDK call goes through it.
     */
    Instance;

    /**
     * Replaced by each init and kept as null if building the core fails on the first init.
     */
    private InsiderCore insiderCore;
    private InsiderUser currentUser;
    /**
     * Called in registration order; a callback added twice is called twice.
     */
    private final List<InsiderCallback> insiderCallbacks = new ArrayList<>();
    /**
     * The cart keeps items by product name, while removals name the product ID.
     */
    private final Map<String, String> productNames = new HashMap<>();

    public void init(Application application, String partnerName) {
        try {
            // Set before anything that can throw, so the partner name holds even if the core
            // cannot be built.
            Config.partnerName = partnerName;
            // Clearing here drops callbacks and product names registered before this init.
            insiderCallbacks.clear();
            productNames.clear();
            insiderCore = new InsiderCore(application);
            currentUser = new InsiderUser(insiderCore.getModel());
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * Gives null before init, which is the model that tagEvent hands to new events.
     */
    InsiderModel getInsiderModel() {
        return insiderCore != null ? insiderCore.getModel() : null;
    }

    public void putErrorLog(Exception e) {
        if (insiderCore != null) {
            insiderCore.getModel().putErrorLog(e);
        }
    }

    public Object getDeepLinkData(String key) {
        try {
            return insiderCore.getModel().getDeepLink(key);
        } catch (Exception e) {
            putErrorLog(e);
        }
        // Reached before init or on any lookup error.
        return null;
    }

    public InsiderUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Nothing is recorded until the returned event's build() runs.
     */
    public InsiderEvent tagEvent(String eventName) {
        return new InsiderEvent(getInsiderModel(), eventName);
    }

    public void tagEvent(Activity activity, String eventName) {
        try {
            insiderCore.getModel().putEvent(eventName);
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public InsiderProduct createNewProduct(String productID, String name, String[] taxonomy, String imageURL, double price, String currency) {
        // Needs no core, so names are kept even before init; a later product with the same ID
        // overwrites the name.
        productNames.put(productID, name);
        return new InsiderProduct(productID, name, taxonomy, imageURL, price, currency);
    }

    public void itemAddedToCart(InsiderProduct product) {
        try {
            // The item is keyed by product name, and the double price is narrowed to float, so
            // 19.99 is stored as the nearest float value.
            insiderCore.getModel().putAbandonedItem(product.getName(), (float) product.getPrice(), product.getCurrency(), product.getImageURL());
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void itemRemovedFromCart(String productID) {
        try {
            // Example: after createNewProduct("p1", "Shoe", ...), itemRemovedFromCart("p1")
            // removes "Shoe", while an unknown ID "p9" is passed on as "p9".
            insiderCore.getModel().removeAbandonedItem(productNames.containsKey(productID) ? productNames.get(productID) : productID);
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void cartCleared() {
        try {
            insiderCore.getModel().cartCleared();
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void itemPurchased(String orderID, InsiderProduct product) {
        try {
            insiderCore.getModel().addSales(new Sales(orderID, product));
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    /**
     * The page-view helpers tag their events without parameters.
     */
    public void visitHomePage() {
        tagEvent("home_page_view").build();
    }

    public void visitProductDetailPage(InsiderProduct product) {
        tagEvent("product_detail_page_view").build();
    }

    public void visitCartPage(InsiderProduct[] products) {
        tagEvent("cart_page_view").build();
    }

    public void setGDPRConsent(final boolean consent) {
        try {
            // Context, consent JSON and URL are built on the caller's thread; only the request
            // runs on the background executor, after any work queued before it.
            final Context context = insiderCore.getContext();
            final JSONObject gdprJson = insiderCore.getModel().generateGDPRJSON(context, consent);
            final String url = insiderCore.getGDPRUrl();
            insiderCore.runInBackground(new Runnable() {
                @Override
                public void run() {
                    StaticUtils.startRequest(url, gdprJson, context, true, RequestType.GDPR_SET);
                }
            });
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void setHybridPushToken(String token) {
        try {
            // Written to the same preferences file and key that Utils.getToken reads; apply()
            // writes asynchronously.
            insiderCore.getContext().getSharedPreferences("deviceToken", Context.MODE_PRIVATE)
                    .edit().putString("device_token", token).apply();
        } catch (Exception e) {
            putErrorLog(e);
        }
    }

    public void registerInsiderCallback(InsiderCallback insiderCallback) {
        // Needs no core, but a later init clears the list.
        insiderCallbacks.add(insiderCallback);
    }

    void callCallbacks(JSONObject jsonObject, InsiderCallbackType callbackType) {
        // Runs on the caller's thread, and each callback has its own try, so one that throws does
        // not stop the rest.
        for (InsiderCallback insiderCallback : insiderCallbacks) {
            try {
                insiderCallback.doAction(jsonObject, callbackType);
            } catch (Exception e) {
                putErrorLog(e);
            }
        }
    }

    public void handleHMSNotification(Context context, RemoteMessage message) {
        try {
            // The HMS data map is copied into a Bundle so the Firebase RemoteMessage path in
            // StaticUtils.handleNotification can process it.
            Bundle data = new Bundle();
            for (Map.Entry<String, String> entry : message.getDataOfMap().entrySet()) {
                data.putString(entry.getKey(), entry.getValue());
            }
            StaticUtils.handleNotification(context, new com.google.firebase.messaging.RemoteMessage(data));
        } catch (Exception e) {
            putErrorLog(e);
        }
    }
}
