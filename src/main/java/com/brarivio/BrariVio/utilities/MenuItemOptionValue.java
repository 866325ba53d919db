package com.brarivio.BrariVio.utilities;

/**
 * Menu item option value.
 *
 */
public class MenuItemOptionValue {

    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    private String price;


    /**
     * Constructor. Initialize a menu item option value.
     * @param categoryId Category id to which item option value belongs to.
     * @param itemId Id of the menu item to which option value belongs to.
     * @param optionId Id of the option to which option value belongs to.
     * @param valueId Id of the value associated with selected item and option.
     * @param title Title of the option value.
     * @param price Price of the option value.
     */
    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }


    public String getCategoryId() {
        return categoryId;
    }


    public String getItemId() {
        return itemId;
    }


    public String getOptionId() {
        return optionId;
    }


    public String getValueId() {
        return valueId;
    }


    public String getTitle() {
        return title;
    }


    public String getPrice() {
        return price;
    }


    /**
     * Two option values are equal when category, item, option and value ids all match.
     * @param another Object to compare with.
     * @return true if equal.
     */
    @Override
    public boolean equals(Object another) {
        boolean result = false;
        if((another != null) && (another instanceof MenuItemOptionValue)) {
            MenuItemOptionValue that = (MenuItemOptionValue)another;
            // Title and price are not compared. Two values with the same four ids but different
            // prices are equal. All four ids must be non-null, or this throws.
            if(this.categoryId.equals(that.getCategoryId()) && this.itemId.equals(that.getItemId())
                    && this.optionId.equals(that.getOptionId()) && this.valueId.equals(that.getValueId())) {
                result = true;
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        // This uses the same four ids as equals, so equal objects always share a hash. The sum
        // also gives the same hash when ids are swapped between fields.
        return this.categoryId.hashCode() + this.itemId.hashCode() + this.optionId.hashCode() + this.valueId.hashCode();
    }
}
