// Stand-in for the Stripe Android SDK (com.stripe.android.model.Card): a card entered by the user.
// The local checks are real: the brand comes from the number's prefix, the number must pass the
// Luhn check and have a length allowed for its brand, the expiry must not be in the past, and the
// CVC must have the length of its brand (4 for American Express, 3 otherwise).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String UNKNOWN = "Unknown";

    private final String number;   // digits only
    private final Integer expMonth;
    private final Integer expYear;  // four digits
    private final String cvc;
    private final String last4;
    private final String brand;

    /** A card as typed: number (spaces and dashes are ignored), month 1-12, four-digit year, CVC. */
    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = digitsOnly(number);
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
        this.last4 = this.number != null && this.number.length() >= 4
                ? this.number.substring(this.number.length() - 4) : null;
        this.brand = brandOf(this.number);
    }

    public Integer getExpMonth() { return expMonth; }
    public Integer getExpYear() { return expYear; }
    public String getLast4() { return last4; }
    public String getBrand() { return brand; }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("[0-9]+")) return false;
        // A 16-digit number of unknown brand that passes Luhn counts as valid here, while the
        // Stripe SDK rejects an unknown brand.
        return lengthAllowed(brand, number.length()) && luhn(number);
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpiryDate() {
        if (!validateExpMonth() || expYear == null) return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        if (expYear < year) return false;
        if (expYear == year) return expMonth >= month;
        return expYear <= year + 50;
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("[0-9]+")) return false;
        return cvc.length() == cvcLength(brand);
    }

    /** The brand named by the number's leading digits, or UNKNOWN. */
    public static String brandOf(String number) {
        String n = digitsOnly(number);
        if (n == null || !n.matches("[0-9]+")) return UNKNOWN;
        if (n.startsWith("34") || n.startsWith("37")) return AMERICAN_EXPRESS;
        if (n.startsWith("4")) return VISA;
        if (prefixIn(n, 2, 51, 55) || prefixIn(n, 4, 2221, 2720)) return MASTERCARD;
        if (n.startsWith("6011") || n.startsWith("65") || prefixIn(n, 3, 644, 649)) return DISCOVER;
        if (prefixIn(n, 4, 3528, 3589)) return JCB;
        if (prefixIn(n, 3, 300, 305) || n.startsWith("36") || n.startsWith("38") || n.startsWith("39")) return DINERS_CLUB;
        return UNKNOWN;
    }

    static int cvcLength(String brand) {
        return AMERICAN_EXPRESS.equals(brand) ? 4 : 3;
    }

    /** The full length a number of this brand has (the longest one where several are allowed). */
    static int fullLength(String brand) {
        if (AMERICAN_EXPRESS.equals(brand)) return 15;
        if (DINERS_CLUB.equals(brand)) return 14;
        return 16;
    }

    private static boolean lengthAllowed(String brand, int length) {
        if (VISA.equals(brand)) return length == 13 || length == 16 || length == 19;
        return length == fullLength(brand);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    private static boolean prefixIn(String n, int digits, int low, int high) {
        if (n.length() < digits) return false;
        int p = Integer.parseInt(n.substring(0, digits));
        return p >= low && p <= high;
    }

    private static String digitsOnly(String s) {
        if (s == null) return null;
        return s.replace(" ", "").replace("-", "");
    }
}
