package com.brarivio.BrariVio.utilities;

import java.util.ArrayList;

/**
 * Menu item added to the shopping cart.
 *
 */
public class ShoppingCartItem {

    private String imageUrl;
    private String title;
    private String description;
    /**
     * This is the item's own price. Option prices are kept separately in optionValues, and no
     * total is computed here.
     */
    private String price;
    private String comments;
    /**
     * The caller's list is stored as is, not copied. Later changes to that list show up in this
     * item.
     */
    private ArrayList<ShoppingCartItemOptionValue> optionValues;
    // Each tap on "add" creates a separate cart entry, so every entry holds a quantity of one.
    private int itemQuantity = 1;


    /**
     * Constructor. Initialize a shopping cart item.
     * @param imageUrl Image URL of the menu item.
     * @param title Title of the menu item.
     * @param description Description of the menu item.
     * @param price Price of the menu item, as a numeric string.
     * @param comments Comments added to the order ("" when none).
     * @param optionValues Option values selected for the menu item.
     */
    public ShoppingCartItem(String imageUrl, String title, String description, String price, String comments, ArrayList<ShoppingCartItemOptionValue> optionValues) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.price = price;
        this.comments = comments;
        this.optionValues = optionValues;
    }


    public String getImageUrl() {
        return imageUrl;
    }


    public String getTitle() {
        return title;
    }


    public String getDescription() {
        return description;
    }


    public String getPrice() {
        return price;
    }


    public String getComments() {
        return comments;
    }


    public ArrayList<ShoppingCartItemOptionValue> getOptionValues() {
        return optionValues;
    }


    /**
     * Always 1, because nothing in this class changes itemQuantity.
     */
    public int getItemQuantity() {
        return itemQuantity;
    }
}
