/*
 * Product data fixed at creation plus a settable quantity. Instances come from
 * Insider.createNewProduct, which also records the ID→name pair that cart removals use.
 */
package com.pelteno.insider;

public class InsiderProduct {
    private final String productID;
    private final String name;
    private final String[] taxonomy;
    private final String imageURL;
    private final double price;
    private final String currency;
    /**
     * Defaults to 1 and is not checked, so zero or negative values are stored as given.
     */
    private int quantity = 1;

    InsiderProduct(String productID, String name, String[] taxonomy, String imageURL, double price, String currency) {
        this.productID = productID;
        this.name = name;
        this.taxonomy = taxonomy;
        this.imageURL = imageURL;
        this.price = price;
        this.currency = currency;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getProductID() {
        return productID;
    }

    public String getName() {
        return name;
    }

    public String[] getTaxonomy() {
        // Returns the caller's own array, so later changes to it show through here.
        return taxonomy;
    }

    public String getImageURL() {
        return imageURL;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public int getQuantity() {
        return quantity;
    }
}
