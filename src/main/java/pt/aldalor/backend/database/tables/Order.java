/*
 * Holds one shop order as Gson reads it from the orders answer: the products, the total and
 * delivery fee as floats, notes, two timestamps kept as strings, and the delivery choice. The
 * fields are plain storage with no checks or derived values. createdAt and lastUpdateAt have no
 * setters, so they hold whatever the JSON gave.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An order of the shop. Java, because callers use both order.total and order.getTotal().
 */
public class Order {

    @SerializedName("products")
    private List<Product> products;

    @SerializedName("total")
    private float total;

    @SerializedName("deliveryFee")
    private float deliveryFee;

    @SerializedName("notes")
    private String notes;

    @SerializedName("createdAt")
    private String createdAt;

    @SerializedName("lastUpdateAt")
    private String lastUpdateAt;

    /**
     * 0 = home delivery; any other value = pick-up at the counter.
     */
    @SerializedName("deliveryMethod")
    private int deliveryMethod;

    /**
     * ISO "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    @SerializedName("deliveryDateTime")
    private String deliveryDateTime;

    /**
     * Returns the stored list itself, not a copy; null when the JSON had no products key.
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show in the order.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public float getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(float deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLastUpdateAt() {
        return lastUpdateAt;
    }

    public int getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(int deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public String getDeliveryDateTime() {
        return deliveryDateTime;
    }

    public void setDeliveryDateTime(String deliveryDateTime) {
        this.deliveryDateTime = deliveryDateTime;
    }
}
