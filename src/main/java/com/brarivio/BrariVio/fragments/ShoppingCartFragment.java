/*
 * Shows the signed-in user's shopping cart, which lives in the shared
 * AppManager.getInstance().shoppingCartItems list, and moves to other screens through
 * TabsActivity.displayFragment. onViewCreated first reads the logged-in flag from shared
 * preferences. If the user is not logged in, it hands off to the AccountOverview screen with
 * enough parameters to come back here and sets up nothing else. Otherwise it loads an optionally
 * blurred background, wires the back, pickup-location and continue buttons, and calls refreshView.
 * refreshView rebuilds the list, recomputes the order total in whole cents, splits it between
 * account balance and a card charge with a minimum per payment processor, and enables continue
 * only for a non-empty cart; the row +/- buttons change the shared list and call refreshView
 * again.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;
import com.brarivio.BrariVio.utilities.ShoppingCartItem;
import com.brarivio.BrariVio.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Arguments must hold FRAGMENT_ID, MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and a serializable
 * String-to-String map under BUNDLE_PARAMETERS_MAP, because onViewCreated and refreshView read
 * them without checks.
 */
public class ShoppingCartFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and cleared in onDetach; refreshView hands it to the
     * list adapter, so the adapter is only built while the fragment is attached.
     */
    Context context;

    FrameLayout frameLayout;
    TextView toolbarTitle;
    TextView pickupLocationText;
    TextView informationMessage;
    ListView listView;
    TextView totalAmount;
    Button continueButton;

    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;

    /**
     * Balance read from the app content's "balance" object, or 0 when that amount is empty.
     */
    double accountBalanceDollars;
    /**
     * Balance that would remain after this order; the "(Use ... Balance)" text shows the gap
     * between this and accountBalanceDollars.
     */
    double accountBalanceDollarsUpdated;
    double shoppingCartTotalAmountDollars;
    /**
     * Amount left for the card after the balance is applied, never below the processor minimum
     * unless it is 0.
     */
    double creditCardChargeAmountDollars;

    /**
     * Both overloads route into onAttachToContext, so the context field is set whichever one the
     * platform calls, and running both stores the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ShoppingCartFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside ShoppingCartFragment onCreateView...");
        return inflater.inflate(
                R.layout.fragment_shopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ShoppingCartFragment onViewCreated...");

        // The same map object is passed on to later screens and written to by the pickup-location
        // handler, so keys added here persist for whatever screen receives it next.
        final HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        AppManager appManager = AppManager.getInstance();

        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing flag defaults to false, so a fresh install is treated as logged out.
        boolean isLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Records this screen as the pre-login target and the screen before it as the previous
        // target, so the account flow can return to the right place; the early return leaves every
        // view field unset and refreshView never runs.
        if (!isLoggedIn) {
            HashMap<String, String> accountParametersMap = new HashMap<String, String>();
            accountParametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            accountParametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            // The map holds only strings, so booleans travel as "Y"/"N", and readers compare
            // against "Y".
            accountParametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

            accountParametersMap.put("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.brarivio.BrariVio.KEY_MENU_CATEGORY_ID"));
            accountParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID", bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID"));
            accountParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE"));
            accountParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

            // Texts the account screens show, so they read as part of checkout.
            accountParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
            accountParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "View your shopping cart and\npurchase items with one tap\nthrough your secure account.");

            accountParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Create Account");
            accountParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nsecurely purchase your items.");
            accountParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto securely purchase your items.");

            TabsActivity tabsActivity = (TabsActivity)getActivity();
            // The account screen gets this screen's own back-button flag.
            tabsActivity.displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, accountParametersMap);
            return;
        }

        String imageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // Off-screen ImageView used only as a Picasso target; its drawable ends up as the
        // container background in every onSuccess branch.
        final ImageView imageView = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_shopping_cart_container);

        Picasso.with(view.getContext())
                .load(imageUrl)
                .into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + imageUrl + "]");

                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // org.json optString returns "" for a missing key, so blur is on by default; only
                // "Y" or an empty value enables it, and any other value such as "N" skips it.
                boolean applyBlurToBackgroundImage = (viewBackgroundImageBlur == null || viewBackgroundImageBlur.isEmpty()) || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"));
                if (applyBlurToBackgroundImage) {
                    // Blurring a quarter-size copy is cheaper, and scaling it back up smooths it
                    // further; for example, 1080x1920 becomes 270x480 and then 1080x1920 again,
                    // while an odd width such as 1081 truncates to 270 and comes back as 1080.
                    try {
                        // Scale the image down to 1/4 size
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)imageView.getDrawable()).getBitmap(), (int)(((BitmapDrawable)imageView.getDrawable()).getBitmap().getWidth() * 0.25), (int)(((BitmapDrawable)imageView.getDrawable()).getBitmap().getHeight() * 0.25), false);

                        // Blur the scaled image
                        Bitmap blurredScaledBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                        // Enlarge the image back to original size for display
                        Bitmap enlargedBlurredScaledBitmap = Bitmap.createScaledBitmap(blurredScaledBitmap, (int)(blurredScaledBitmap.getWidth() * 4.0), (int)(blurredScaledBitmap.getHeight() * 4.0), false);

                        // The blurred bitmap replaces the view's drawable, so the next line reads
                        // it back as the background.
                        imageView.setImageBitmap(enlargedBlurredScaledBitmap);

                        frameLayout.setBackground(imageView.getDrawable());
                    } catch(OutOfMemoryError e) {
                        // If memory runs out while scaling or blurring, the image view still holds
                        // the unblurred original, and that drawable is used instead.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                        frameLayout.setBackground(imageView.getDrawable());
                    }
                } else {
                    frameLayout.setBackground(imageView.getDrawable());
                }
            }

            @Override
            public void onError() { Log.i("INFO", "Failed to Load Background Image with Picasso..."); }
        });

        toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_shopping_cart_title);

        ImageView imgBackButton = (ImageView)view.findViewById(R.id.img_shopping_cart_back_button);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                String previousFragmentId = bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID");
                String previousMenuItemTitle = bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE");
                // String.valueOf turns a missing value into "null", so an absent flag gives false
                // instead of throwing.
                boolean previousIncludeBackButton = String.valueOf(bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON")).equals("Y") ? true : false;

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // The whole map is passed back, including any confirm-location keys this screen
                // added.
                tabsActivity.displayFragment(previousFragmentId, previousMenuItemTitle, previousIncludeBackButton, bundleParametersMap);
            }
        });
        // Same argument as currentIncludeBackButton, which the login redirect also forwards.
        imgBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        RelativeLayout pickupLocationButton = (RelativeLayout)view.findViewById(R.id.button_pickup_location);
        pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);

        pickupLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed PICKUP LOCATION");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses separate CONFIRM_LOCATION keys so the PREVIOUS_* keys the back button reads
                // stay intact; the map is changed in place, so these entries stay for every later
                // screen that receives it.
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "ShoppingCart");
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                bundleParametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("ConfirmLocation", "Confirm Location", true, bundleParametersMap);
            }
        });

        informationMessage = (TextView)view.findViewById(R.id.text_shopping_cart_information_message);
        listView = (ListView)view.findViewById(R.id.listview_shopping_cart_items);

        totalAmount = (TextView)view.findViewById(R.id.text_shopping_cart_total_amount);
        continueButton = (Button)view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Setting "Y" skips pickup-time selection and goes straight to checkout; any other
                // value, including a missing one read as "", goes to PickupTime.
                String pickupTimeDisabledSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                boolean pickupTimeDisabled = (pickupTimeDisabledSetting != null && "Y".equals(pickupTimeDisabledSetting)) ? true : false;
                if (pickupTimeDisabled) {
                    // REALEX gives CheckoutRealex and MONERIS gives CheckoutMoneris through the
                    // override on the next line; every other processor gives CheckoutStripe.
                    String fragmentId = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? "CheckoutRealex" : "CheckoutStripe";
                    fragmentId = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS ? "CheckoutMoneris" : fragmentId;

                    TabsActivity tabsActivity = (TabsActivity)getActivity();
                    tabsActivity.displayFragment(fragmentId, "Confirm Order", true, bundleParametersMap);
                } else {
                    TabsActivity tabsActivity = (TabsActivity)getActivity();
                    tabsActivity.displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                }
            }
        });

        // Must run after every findViewById above, because refreshView writes to those fields.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside ShoppingCartFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside ShoppingCartFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ShoppingCartFragment onDetach...");
        super.onDetach();
        // Cleared so a detached fragment does not keep its host; an adapter built after this point
        // would receive null.
        context = null;
    }

    /**
     * Rebuilds all cart-dependent UI from the shared list; onViewCreated and both row buttons call
     * it, so it must be safe to repeat and keeps the scroll position across the rebuild.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String toolbarTitleString = getArguments().getString("MENU_ITEM_TITLE");
        // The count is the number of list entries; the + button adds a separate entry per extra
        // unit, so each unit added there counts once, e.g. "Cart (3)".
        toolbarTitle.setText(toolbarTitleString + " (" + AppManager.getInstance().shoppingCartItems.size() + ")");

        String pickupLocation = AppManager.getInstance().getFavoriteLocationName();
        // An empty favorite-location name is shown as the "[...]" placeholder.
        pickupLocation  = pickupLocation.equals("") ? "[...]" : pickupLocation;
        pickupLocationText.setText(pickupLocation);

        // The information message appears only when the cart is empty.
        int informationMessageVisibility = (AppManager.getInstance().shoppingCartItems.isEmpty()) ? View.VISIBLE : View.GONE;
        informationMessage.setVisibility(informationMessageVisibility);

        // Save position of the View's scrollable area
        int listViewPosition = listView.getFirstVisiblePosition();
        View listViewFirstItemView = listView.getChildAt(0);
        // Offset is the pixel distance from the list's top padding to the first visible row,
        // negative when that row is partly scrolled off; with no rows yet, on the first refresh,
        // it is 0.
        int listViewOffset = (listViewFirstItemView == null) ? 0 : (listViewFirstItemView.getTop() - listView.getPaddingTop());

        // A new adapter over the same shared list, not a copy, so row buttons that change the list
        // change what it shows; setting an adapter resets scrolling, hence the save and restore
        // around it.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Restore position of the View's scrollable area after refresh
        listView.setSelectionFromTop(listViewPosition, listViewOffset);

        // Get Account Balance
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty amount counts as 0; a non-numeric string would make Double.valueOf throw.
        accountBalanceDollars = balanceAmount.isEmpty() ? 0 : Double.valueOf(balanceAmount);

        // Get Order Total Amount
        int totalAmountCents = 0;
        // Each line is rounded to whole cents before it is added to an int total, which keeps
        // double rounding drift out of the sum; e.g. price "4.99" plus option "0.50" at quantity 2
        // gives 5.49 * 2 * 100 = 1098 cents, and 1098 / 100.0 = 10.98.
        for (ShoppingCartItem item : AppManager.getInstance().shoppingCartItems) {
            // Add cost of optional Value items...
            double amount = Double.parseDouble(item.getPrice());
            for (ShoppingCartItemOptionValue optionValueItem : item.getOptionValues()) {
                amount += Double.parseDouble(optionValueItem.getPrice());
            }

            // Multiply amount by the quantity of item...
            // Round to whole cents and add to the total...
            double quantity = item.getItemQuantity();
            int roundedCalculatedAmount = (int)Math.round(amount * quantity * 100);
            totalAmountCents += roundedCalculatedAmount;
        }
        // Normalize cents back to dollars...
        shoppingCartTotalAmountDollars = totalAmountCents / 100.0;

        // The part of the total the balance cannot cover goes to the card; if that part is
        // positive but below the processor minimum, the card is charged the minimum and the
        // balance covers the rest.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            // Minimum credit card charge for Realex is 0.10
            double minimumDollarChargeAmountRealex = 0.10;
            double amountDifference = shoppingCartTotalAmountDollars - accountBalanceDollars;
            // Cases: a difference of at least 0.10 is charged in full, a difference in (0, 0.10)
            // is raised to 0.10, and a difference of 0 or less means the balance covers everything
            // and the charge is 0.
            amountDifference = amountDifference >= minimumDollarChargeAmountRealex ? (shoppingCartTotalAmountDollars - accountBalanceDollars) : (amountDifference < minimumDollarChargeAmountRealex && amountDifference > 0.00 ? minimumDollarChargeAmountRealex : 0);
            // Example with 0.10: total 10.00 and balance 9.95 give a difference of 0.05, so the
            // card pays 0.10 and the remaining balance is 9.95 - 9.90 = 0.05; total 10.00 and
            // balance 3.00 charge 7.00 and leave 0.
            accountBalanceDollarsUpdated = amountDifference == 0 ? accountBalanceDollars - shoppingCartTotalAmountDollars : ((shoppingCartTotalAmountDollars - accountBalanceDollars) < minimumDollarChargeAmountRealex ? (accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumDollarChargeAmountRealex)) : 0);
            creditCardChargeAmountDollars = amountDifference;
        } else {
            // Minimum credit card charge for the other payment processors is 0.50
            double minimumDollarChargeAmountStripe = 0.50;
            double amountDifference = shoppingCartTotalAmountDollars - accountBalanceDollars;
            // Same three cases with a 0.50 floor: a difference at or above 0.50 is charged as is,
            // a positive difference below it becomes 0.50, and anything else is 0.
            amountDifference = amountDifference >= minimumDollarChargeAmountStripe ? (shoppingCartTotalAmountDollars - accountBalanceDollars) : (amountDifference < minimumDollarChargeAmountStripe && amountDifference > 0.00 ? minimumDollarChargeAmountStripe : 0);
            // Example: total 10.00 and balance 9.80 give 0.20, raised to 0.50, leaving 9.80 - 9.50
            // = 0.30; total 10.00 and balance 12.00 charge nothing and leave 2.00, showing "Use
            // 10.00 Balance".
            accountBalanceDollarsUpdated = amountDifference == 0 ? accountBalanceDollars - shoppingCartTotalAmountDollars : ((shoppingCartTotalAmountDollars - accountBalanceDollars) < minimumDollarChargeAmountStripe ? (accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumDollarChargeAmountStripe)) : 0);
            creditCardChargeAmountDollars = amountDifference;
        }

        // Exact double comparison: an empty cart with total 0 leaves the balance unchanged, so no
        // balance text is added.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            // Locale.US keeps "." as the decimal separator whatever the device locale is, matching
            // the stored price strings.
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", (accountBalanceDollars - accountBalanceDollarsUpdated)) + " Balance)");
        } else {
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        boolean enableContinueButton= false;
        // Continue is enabled only when at least one item is in the cart.
        if (AppManager.getInstance().shoppingCartItems.size() > 0) {
            enableContinueButton = true;
        }

        // Starts from the disabled resource and replaces it only when enabled; the two-argument
        // getDrawable with a null theme needs API 21 or later.
        Drawable continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (enableContinueButton) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            /* [START] Set Button Gradient Color */
            String buttonEnabledBackgroundColorTopLeftRgbColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRightRgbColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // org.json optString gives "" for a missing key and the text "null" for a JSON null,
            // so both are treated as not set.
            boolean isBackgroundColorValid = (buttonEnabledBackgroundColorTopLeftRgbColor != null && !"null".equals(buttonEnabledBackgroundColorTopLeftRgbColor) && !buttonEnabledBackgroundColorTopLeftRgbColor.isEmpty()) && (buttonEnabledBackgroundColorBottomRightRgbColor != null && !"null".equals(buttonEnabledBackgroundColorBottomRightRgbColor) && !buttonEnabledBackgroundColorBottomRightRgbColor.isEmpty());
            // Only values containing "rgb" are passed to getColorWithRGB; any other format keeps
            // the enabled drawable resource.
            boolean isBackgroundColorRgbFormat = (buttonEnabledBackgroundColorTopLeftRgbColor.indexOf("rgb") >= 0) && (buttonEnabledBackgroundColorBottomRightRgbColor.indexOf("rgb") >= 0);
            if (isBackgroundColorValid && isBackgroundColorRgbFormat) {
                int buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftRgbColor);
                int buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightRgbColor);
                int buttonEnabledBackgroundColors[] = new int[] { buttonEnabledBackgroundColorTopLeft, buttonEnabledBackgroundColorBottomRight };

                // The gradient runs top to bottom from the first color to the second, with 8dp
                // corners converted to pixels.
                GradientDrawable buttonEnabledBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledBackgroundColors);
                buttonEnabledBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonEnabledBackground.setShape(GradientDrawable.RECTANGLE);

                continueButtonBackground = buttonEnabledBackground;
            }
            /* [END] */
        }

        continueButton.setEnabled(enableContinueButton);
        continueButton.setBackground(continueButtonBackground);
    }

    /**
     * Builds one row per cart entry over the shared list; its +/- handlers change that list and
     * call the outer fragment's refreshView, which replaces this adapter.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;
        /**
         * The same list object as AppManager.getInstance().shoppingCartItems, as refreshView
         * passes it.
         */
        private final List<ShoppingCartItem> values;
        private final int resourceId;

        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so each row's
            // listeners always capture the entry at its current position.
            final View rowView = inflater.inflate(resourceId, parent, false);

            final ShoppingCartItem shoppingCartItem = values.get(position);

            TextView shoppingCartItemTitle = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_title);
            shoppingCartItemTitle.setText(shoppingCartItem.getTitle());

	        /* [START] Display Item Image... */
            final ImageView shoppingCartItemImage = (ImageView)rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Item images get 5dp rounded corners rather than an oval crop.
            Transformation roundedImageTransformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso
                    .with(context)
                    .load(shoppingCartItem.getImageUrl())
                    .transform(roundedImageTransformation)
                    .into(shoppingCartItemImage);
	        /* [END] */

	        /* [START] Display Item Price... */
            TextView shoppingCartItemPrice = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // With quantity above 1 the line shows the product and a breakdown, e.g. quantity 3 at
            // "2.50" shows "$7.50 (3 x $2.50)"; otherwise the stored price string is shown as is,
            // and option prices are not included in this figure.
            double price = Double.valueOf(shoppingCartItem.getPrice()) * (double)shoppingCartItem.getItemQuantity();
            shoppingCartItemPrice.setText(shoppingCartItem.getItemQuantity() > 1 ? (currencySymbol + String.format(Locale.US, "%.2f", price) + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")") : (currencySymbol + shoppingCartItem.getPrice()));
            // A base price of 0 or less hides the price line.
            shoppingCartItemPrice.setVisibility((Double.valueOf(shoppingCartItem.getPrice()) > 0) ? View.VISIBLE : View.GONE);
	        /* [END] */

	        /* [START] Display Item Options ... */
            TextView shoppingCartItemOptions = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_options);

            List<String> optionValues = new ArrayList<String>();
            for (ShoppingCartItemOptionValue itemOptionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + itemOptionValue.getTitle() + "]");
                // Each option becomes a bullet line such as "• Title - $price", joined with
                // newlines below.
                optionValues.add("\u2022 " + itemOptionValue.getTitle() + " - " + currencySymbol + itemOptionValue.getPrice());
            }
            if (optionValues.isEmpty()) {
                shoppingCartItemOptions.setVisibility(View.GONE);
            } else {
                shoppingCartItemOptions.setVisibility(View.VISIBLE);
                shoppingCartItemOptions.setText(TextUtils.join("\n", optionValues));
            }
            String shoppingCartItemComments = shoppingCartItem.getComments();

            TextView shoppingCartItemComment = (TextView)rowView.findViewById(R.id.text_shopping_cart_item_comments);
            shoppingCartItemComment.setText(shoppingCartItemComments);

            // getComments must not return null, because isEmpty is called on it directly.
            shoppingCartItemComment.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);
	        /* [END] */

            RelativeLayout incrementQuantityButton = (RelativeLayout)rowView.findViewById(R.id.button_increment_quantity);
            ImageView incrementQuantityImage = (ImageView)rowView.findViewById(R.id.img_increment_quantity);
            incrementQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            incrementQuantityButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Adding a unit appends a separate copy of this entry, with fresh String
                    // objects for every field and option, so the new list element is a different
                    // object from the tapped one.
                    ArrayList<ShoppingCartItemOptionValue> optionValues = new ArrayList<ShoppingCartItemOptionValue>();
                    for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                        ShoppingCartItemOptionValue item = new ShoppingCartItemOptionValue(new String(optionValue.getTitle()), new String(optionValue.getPrice()));
                        optionValues.add(item);
                    }
                    ShoppingCartItem shoppingCartItemCopy = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), optionValues);

                    AppManager.getInstance().shoppingCartItems.add(shoppingCartItemCopy);

                    // Rebuilds the adapter, title count, totals and continue button from the
                    // updated list.
                    refreshView();
                }
            });

            RelativeLayout decrementQuantityButton = (RelativeLayout)rowView.findViewById(R.id.button_decrement_quantity);
            ImageView decrementQuantityImage = (ImageView)rowView.findViewById(R.id.img_decrement_quantity);
            decrementQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            decrementQuantityButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // List.remove(Object) drops only the first element equal to this entry, so
                    // other copies added by + stay in the cart.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

                    refreshView();
                }
            });

            // Row width is known only after layout, so the image is sized in a global layout
            // callback as a square a quarter of the row width, e.g. a 1080 px row gives 270x270.
            ViewTreeObserver vto = rowView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (shoppingCartItemImage.getVisibility() == View.VISIBLE) {
                        int imageDimensions = (int)(rowView.getWidth() * 0.25);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageDimensions + "], Height [" + imageDimensions + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        shoppingCartItemImage.getLayoutParams().width = imageDimensions;
                        shoppingCartItemImage.getLayoutParams().height = imageDimensions;
                    }
                    // The listener removes itself after its first run, so the size is set once per
                    // row.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

}
