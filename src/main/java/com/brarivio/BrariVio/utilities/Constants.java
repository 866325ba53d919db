package com.brarivio.BrariVio.utilities;

import android.graphics.Color;

/**
 * App wide constants.
 *
 */
public class Constants {

    /**
     * Payment processors the app can be built for.
     */
    public enum PaymentProcessor {
        /**
         * The build uses only the value picked in PAYMENT_PROCESSOR, which is a compile-time
         * constant.
         */
        STRIPE,
        REALEX,
        MONERIS,
        OPENEDGE
    }

    // Payment processor used by this build. Stripe is the default.
    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    // Fallback colors when styles are missing or invalid
    public static final int COLOR_BLACK = Color.BLACK;
    public static final int COLOR_WHITE = Color.WHITE;
    /**
     * Color.rgb always gives full alpha (255), so this background is opaque.
     */
    public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(21, 101, 192);

    // Default action button gradient, dark to light
    public static final int COLOR_DEFAULT_BUTTON_GRADIENT_DARK = Color.rgb(13, 71, 161);
    /**
     * This is the light end of the button gradient. COLOR_DEFAULT_BUTTON_GRADIENT_DARK is the
     * other end.
     */
    public static final int COLOR_DEFAULT_BUTTON_GRADIENT_LIGHT = Color.rgb(66, 165, 245);
}
