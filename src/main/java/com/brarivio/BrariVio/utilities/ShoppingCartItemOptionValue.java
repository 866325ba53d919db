package com.brarivio.BrariVio.utilities;

/**
 * Option value selected for an item in the shopping cart.
 *
 */
public class ShoppingCartItemOptionValue {

    private String title;
    /**
     * The price is kept as the string given. Callers parse it when adding to a total.
     */
    private String price;


    /**
     * Constructor. Initialize a shopping cart item option value.
     * @param title Title of the option value.
     * @param price Price of the option value, as a numeric string.
     */
    public ShoppingCartItemOptionValue(String title, String price) {
        this.title = title;
        this.price = price;
    }


    public String getTitle() {
        return title;
    }


    public String getPrice() {
        return price;
    }
}
