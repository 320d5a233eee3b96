// Stand-in for the Amazon IAP Product: one entry of the stand-in's store catalogue.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku, type, title, price;

    public Product(String sku, String type, String title, String price) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
    public boolean consumable() { return "consumable".equals(type); }
}
