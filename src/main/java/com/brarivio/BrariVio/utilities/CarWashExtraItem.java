package com.brarivio.BrariVio.utilities;

/**
 * Car wash extra added to a wash program.
 *
 */
public class CarWashExtraItem {

    /**
     * Every field is kept as the string it was given, with no parsing or validation. Null is
     * accepted.
     */
    private String extraId;
    private String extraName;
    private String extraDescription;
    /**
     * Price, downgrade, applySalesTax and salesTaxAmount stay strings here. Callers convert them
     * to numbers or flags.
     */
    private String price;
    private String textColor;
    private String gradientTopColor;
    private String gradientBottomColor;
    private String downgrade;
    private String tagIds;
    private String applySalesTax;
    private String salesTaxAmount;


    /**
     * Constructor. Initialize a car wash extra.
     * @param extraId Id of the extra.
     * @param extraName Name of the extra.
     * @param extraDescription Description of the extra.
     * @param price Price of the extra.
     * @param textColor Text color of the extra row.
     * @param gradientTopColor Top color of the extra row gradient.
     * @param gradientBottomColor Bottom color of the extra row gradient.
     * @param downgrade Downgrade flag of the extra.
     * @param tagIds Tag ids of the extra.
     * @param applySalesTax Whether sales tax applies to the extra.
     * @param salesTaxAmount Sales tax amount of the extra.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds, String applySalesTax, String salesTaxAmount) {
        // Fields are set once and never changed, since there are no setters.
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }


    public String getExtraId() {
        return extraId;
    }


    public String getExtraName() {
        return extraName;
    }


    public String getExtraDescription() {
        return extraDescription;
    }


    public String getPrice() {
        return price;
    }


    public String getTextColor() {
        return textColor;
    }


    public String getGradientTopColor() {
        return gradientTopColor;
    }


    public String getGradientBottomColor() {
        return gradientBottomColor;
    }


    public String getDowngrade() {
        return downgrade;
    }


    public String getTagIds() {
        return tagIds;
    }


    public String getApplySalesTax() {
        return applySalesTax;
    }


    public String getSalesTaxAmount() {
        return salesTaxAmount;
    }
}
