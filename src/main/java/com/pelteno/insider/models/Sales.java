/*
 * Turns an order id and a purchased product into one JSON object with the sale's fields.
 */
package com.pelteno.insider.models;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderProduct;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sales {
    private final String orderId;
    private final InsiderProduct product;

    public Sales(String orderId, InsiderProduct product) {
        this.orderId = orderId;
        this.product = product;
    }

    /**
     * Keys are added one at a time inside one try, so a failure keeps the keys already put. With a
     * null product, only order_id is set, the NullPointerException goes to the error log, and that
     * one-key object is returned.
     */
    public JSONObject getSalesJsonObject() {
        JSONObject salesJson = new JSONObject();
        try {
            salesJson.put("order_id", orderId);
            salesJson.put("product_id", product.getProductID());
            salesJson.put("name", product.getName());
            salesJson.put("taxonomy", new JSONArray(product.getTaxonomy()));
            salesJson.put("image_url", product.getImageURL());
            salesJson.put("price", product.getPrice());
            salesJson.put("currency", product.getCurrency());
            salesJson.put("quantity", product.getQuantity());
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
        return salesJson;
    }
}
