/*
 * Shows the checkout screen for the shared shopping cart: it lists the cart entries, totals them,
 * splits the total between the stored account balance and a card charge, and then opens either the
 * card payment screen or completes a balance-only order. onViewCreated sets up the background
 * image, toolbar, pickup location, referral code and pay controls and then calls refreshView, the
 * one method that sets the four money fields and redraws the list, total and pay button. The inner
 * adapter's row buttons and an accepted referral code call refreshView again after changing state,
 * and the pay button reads the fields it left behind. A balance-only order ends in
 * processSuccessfulPayment, which posts the order, updates the balance, settles any referral code,
 * clears the cart and refreshes once more. The cart list, app content and request queue live in
 * the AppManager singleton, and the context field also serves as an attached flag that onDetach
 * clears and asynchronous handlers check.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.ShoppingCartItem;
import com.brarivio.BrariVio.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unchecked covers the HashMap casts of getSerializable results below; deprecation covers the
 * framework Fragment, onAttach(Activity) and the other older APIs used here.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class CheckoutMonerisFragment extends Fragment {

    // Set by both onAttach overloads and cleared in onDetach; dialogs are built from it, and the
    // referral code handlers treat null as "no longer attached" and stop.
    Context context;
    FrameLayout frameLayout;
    ImageView enterReferralCodeButton;
    TextView totalAmount;
    Button payButton;
    ListView listView;
    TextView informationMessage;
    // Rebuilt on every refreshView over the shared cart list, so row edits to that list appear
    // after the next refresh.
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    TextView pickupLocationText;
    TextView referralCode;
    // Balance read from the balanceAmount string of the "balance" content in refreshView; 0 when
    // that string is empty.
    double accountBalanceDollars;
    // Balance left after this order, as computed by refreshView; it differs from
    // accountBalanceDollars only when some balance is applied, and that difference drives the
    // balance dialogs, the total text and the balance update.
    double accountBalanceDollarsUpdated;
    // Amount left for card payment: 0 when the balance covers the order, otherwise at least the
    // minimum charge amount.
    double creditCardChargeAmountDollars;
    // Cart total rounded to whole cents per cart entry, then converted back to dollars.
    double shoppingCartTotalAmountDollars;
    // Stays null until the server accepts a code; once set, it is passed to the card payment
    // screen or settled after a balance-only order.
    String referralCodeValue = null;

    public CheckoutMonerisFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // On newer platforms the base onAttach(Context) may itself call onAttach(Activity), so
        // both overloads can run for one attach; each only stores the same host reference, so
        // running twice changes nothing.
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /*
     * Deprecated as of API 23, only used for older APIs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CheckoutMonerisFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    // Shared by both attach paths so the context field is set whichever callback the platform
    // version delivers.
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutMonerisFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_checkout_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutMonerisFragment onViewCreated...");

        // Only the styles lookup below can throw here; if it does, every later step in this block
        // is skipped, including the listeners and the first refreshView, and the exception is only
        // logged.
        try {
            // Load background image url from styles JSON-object...
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Load background image into image view using Picasso...
            final ImageView backgroundImage = new ImageView(view.getContext());
            // The ImageView created above is never added to the layout; it only serves as a
            // Picasso target whose drawable is copied onto this container's background.
            frameLayout = view.findViewById(R.id.fragment_checkout_moneris_container);

            // Loading is asynchronous, so the callback runs later on the main thread, after the
            // rest of onViewCreated has finished.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when the blur style is missing or empty, or exactly "Y"; any
                    // other value uses the loaded image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // The following code snippet reduces the original fullscreen image size by 75% in each dimension,
                            // applies our custom blur logic to the reduced size image, and then increases the blurred image
                            // size by 300% in each dimension in order to essentially fill the background screen space with the
                            // blurred image version.
                            Bitmap initialBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Integer truncation can drop a few pixels: a 1081x1921 image becomes
                            // 270x480 here and 1080x1920 after the times-4 step below.
                            int scaledWidth = (int) (initialBitmap.getWidth() * 0.25);
                            int scaledHeight = (int) (initialBitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(initialBitmap, scaledWidth, scaledHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            // The blurred bitmap's own size is multiplied by 4, so whatever size
                            // blurImage returns sets the final size.
                            int scaledWidth2 = blurredBitmap.getWidth() * 4;
                            int scaledHeight2 = blurredBitmap.getHeight() * 4;
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, scaledWidth2, scaledHeight2, false));
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // If scaling or blurring runs out of memory, the image view still
                            // holds the unblurred bitmap because setImageBitmap has not replaced
                            // it yet, so the plain image becomes the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set up top toolbar...
            TextView toolbarTitle = view.findViewById(R.id.top_toolbar_checkout_title);
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            // Held final so the back listener can pass this same map object to whichever screen it
            // opens.
            final HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            ImageView backButton = view.findViewById(R.id.img_checkout_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Log.i("INFO", "Pressed BACK");
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                    String disablePickupTime = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                    //noinspection ConstantConditions
                    boolean pickupTimeDisabled = (disablePickupTime != null && "Y".equals(disablePickupTime)) ? true : false;
                    // Only the exact style value "Y" counts as disabled; then back returns to the
                    // cart, otherwise to the pickup time screen.
                    if (pickupTimeDisabled) {
                        ((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
                    } else {
                        ((TabsActivity) getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                    }
                }
            });
            // The same argument flag is also captured below and forwarded to the pickup location
            // screen.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Set up pickup location selection...
            RelativeLayout pickupLocationButton = view.findViewById(R.id.button_pickup_location);
            pickupLocationText = view.findViewById(R.id.text_pickup_location);

            // Set up Confirm Location menu fragment window initiation callback...
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            pickupLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                    // Builds a fresh map instead of reusing the checkout map, carrying this
                    // screen's title and its back-button setting as "Y" or "N" under the
                    // previous-screen keys.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "CheckoutStripe");
                    map.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    map.put("com.brarivio.BrariVio.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
                    ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, map);
                }
            });

            // Set up information message...
            informationMessage = view.findViewById(R.id.text_checkout_information_message);

            // Set up referral code...
            referralCode = view.findViewById(R.id.text_referral_code_value);
            // Tapping the displayed code and tapping the enter button both open the same entry
            // dialog.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Set up enter referral code button...
            enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Set up list view...
            listView = view.findViewById(R.id.listview_shopping_cart_items);

            // Set up other user interface items...
            totalAmount = view.findViewById(R.id.text_checkout_total_amount);
            payButton = view.findViewById(R.id.button_pay);

            // Set up pay button callback...
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Log.i("INFO", "Pressed PAY");
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);

                    final String currencySymbol = AppManager.getInstance().getCurrencySymbol();

                    // Uses the amounts from the last refreshView; a positive charge means a card
                    // payment is still needed.
                    if (creditCardChargeAmountDollars > 0) {
                        // The two balances differ only when part of the balance is applied, so the
                        // split is explained first and the payment screen opens only after OK;
                        // with no balance used, the payment screen opens directly.
                        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                            // Example: balance 9.00, total 10.00 and minimum 2.00 leave an updated
                            // balance of 1.00, so 8.00 is reported as used and 2.00 as left to
                            // charge.
                            double accountBalanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage("We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceUsed) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    executeCreditCardPayment();
                                }
                            });
                            alertDialog.show();
                        } else {
                            executeCreditCardPayment();
                        }
                    } else {
                        // Reached when the charge is 0, meaning the balance covers the whole
                        // order; once OK is pressed the order completes through
                        // processSuccessfulPayment with no card step, and because refreshView
                        // disables the button for an empty cart, the cart has items here.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONGRATULATIONS"));
                        alertDialog.setMessage("Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                processSuccessfulPayment();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // Display first initialized fragment view...
            refreshView();
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onStart...");
        super.onStart();

        // Request the Moneris customer information if it is not yet available.
        if (AppManager.getInstance().monerisCustomer == null) {
            // Assumes the host activity extends BaseActivity; the fetch is requested only while
            // the customer record is still null.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.monerisGetCustomer();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutMonerisFragment onDetach...");
        super.onDetach();
        // Clearing the reference lets late network callbacks and alerts detect that the fragment
        // is gone.
        context = null;
    }

    // Recomputes every money field from the shared cart and the balance content, then redraws the
    // message, location, list, total and pay button; called at view creation, after cart edits,
    // after a referral code is accepted and after a completed order.
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Initialize internal variables...
        final String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Update information message visibility...
        int informationMessageVisibility = (AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE);
        // The empty-cart message shows only when the cart has no entries.
        informationMessage.setVisibility(informationMessageVisibility);

        // Update favorite location text...
        String currentFavoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        if (currentFavoriteLocationName.equals("")) {
            currentFavoriteLocationName = "[...]";
        }
        pickupLocationText.setText(currentFavoriteLocationName);

        // Initialize and update shopping cart items list view, taking care to maintain current scroll position...
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        // A new adapter is created on each refresh over the same shared list instead of the old
        // one being updated.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(index, top);

        // Initialize dollar-amount variables for use during processing...
        JSONObject balanceInfo = AppManager.getInstance().appContent.optJSONObject("balance");
        String balanceAmount = balanceInfo.optString("balanceAmount");
        // Only an empty string falls back to 0; a non-numeric balance string makes Double.valueOf
        // throw NumberFormatException, which nothing here catches.
        accountBalanceDollars = (balanceAmount.isEmpty() ? 0 : Double.valueOf(balanceAmount));

        // Calculate shopping cart total amount in dollars and cents (integer rounding)...
        int shoppingCartTotalAmountCents = 0;
        // Example: price "4.99" with one option at "0.50" and quantity 3 gives 5.49 times 3 =
        // 16.47, which adds 1647 cents; rounding each entry to whole cents keeps floating-point
        // noise out of the running sum.
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            double itemCost = Double.parseDouble(shoppingCartItem.getPrice());
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                itemCost += Double.parseDouble(shoppingCartItemOptionValue.getPrice());
            }
            shoppingCartTotalAmountCents += (int) Math.round((itemCost * shoppingCartItem.getItemQuantity()) * 100);
        }
        // Summing whole cents and dividing once leaves a dollar value with at most two meaningful
        // decimals.
        shoppingCartTotalAmountDollars = (double) shoppingCartTotalAmountCents / 100;

        // The credit card is charged the shopping cart total minus the account balance. When that difference
        // is positive but below the minimum charge amount, the minimum charge amount is charged and the rest
        // is taken from the account balance. Otherwise the account balance covers the full shopping cart total.
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
        // Example with a 2.00 minimum: total 20.00 and balance 5.00 give a 15.00 charge and leave
        // a balance of 0.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = (shoppingCartTotalAmountDollars - accountBalanceDollars);
            accountBalanceDollarsUpdated = 0;
        } else if ((creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0)) {
            // Example: total 10.00 and balance 9.00 differ by 1.00, below the 2.00 minimum, so
            // 2.00 is charged and 10.00 - 2.00 = 8.00 comes off the balance, leaving 1.00.
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmount);
        } else {
            // Reached when the difference is 0 or below, for example total 10.00 and balance
            // 15.00: nothing is charged and the balance drops to 5.00; with a positive minimum, an
            // empty cart also lands here and leaves the balance unchanged.
            creditCardChargeAmountDollars = 0;
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
        }

        // Update total amount text value...
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            // Example with the symbol "$": a 10.00 total with 8.00 of balance applied shows
            // "$10.00 (Use $8.00 Balance)"; when no balance is used, only the total is shown.
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", (accountBalanceDollars - accountBalanceDollarsUpdated)) + " Balance)");
        } else {
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Update pay button text and enabled state...
        String payButtonText;
        // With items in the cart and nothing to charge, the button offers a balance-only purchase;
        // every other state, including an empty cart, shows the payment-method label.
        if (!AppManager.getInstance().shoppingCartItems.isEmpty() && (creditCardChargeAmountDollars == 0)) {
            payButtonText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BUY_USING_BALANCE");
        } else {
            payButtonText = "Select Payment Method";
        }
        // The button is enabled only for a non-empty cart, and its background drawable is chosen
        // to match that state.
        boolean payButtonEnabled = (AppManager.getInstance().shoppingCartItems.isEmpty() ? false : true);
        // Passing a null theme resolves the drawable without theme attributes.
        Drawable payButtonBackgroundImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (payButtonEnabled) {
            payButtonBackgroundImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }
        payButton.setText(payButtonText);
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackgroundImage);
    }

    // Shows a dialog with a custom view whose own Cancel and Done buttons take the place of dialog
    // buttons, so each must dismiss the dialog itself.
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Initialize and prepare dialog screen to allow users to enter their referral code...
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // A null parent is used because the dialog supplies the container for this view through
        // setView.
        final View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dlgView);
        final Button cancelButton = dlgView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                Log.i("INFO", "Pressed Cancel");
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        final Button doneButton = dlgView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                EditText urlLinkEditText = dlgView.findViewById(R.id.input_referral_code);
                // Trimming makes input of only spaces count as empty, so it triggers the
                // missing-code alert instead of a server request.
                String urlLinkValue = urlLinkEditText.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + urlLinkValue + "]");
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                // The entry dialog closes before either follow-up, so retrying after a rejected
                // code means opening it again.
                alertDialog.dismiss();
                if (urlLinkValue.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(urlLinkValue);
                }
            }
        });
        alertDialog.show();
    }

    // Reached only when the charge is positive; every amount is passed as a two-decimal string
    // formatted with Locale.US, so the decimal separator is a dot on every device, and a missing
    // referral code is passed as an empty string.
    private void executeCreditCardPayment() {
        Log.i("INFO", "Execute Credit Card Payment");

        // Pass important data to the payment details screen and then display that fragment...
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Example: a charge held as 2.0 is passed as "2.00".
        bundleParametersMap.put("com.brarivio.BrariVio.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        bundleParametersMap.put("com.brarivio.BrariVio.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        bundleParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_BALANCE_DOLLARS", String.format(Locale.US, "%.2f", accountBalanceDollars));
        bundleParametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        bundleParametersMap.put("com.brarivio.BrariVio.KEY_REFERRAL_CODE_VALUE", (referralCodeValue == null ? "" : referralCodeValue));
        ((TabsActivity) getActivity()).displayFragment("CheckoutMonerisPayment", "Payment Details", true, bundleParametersMap);
    }

    // Completes an order paid entirely from the balance; saveOrderDetails and the order
    // description both read the cart, so they must run before the cart is cleared further down.
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // Generate the order's reference ID...
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Generate order description using shopping cart's items information...
        List<String> shoppingCartItemSelections = new ArrayList<String>();
        // Each entry yields its quantity, " x ", its title and its option titles in parentheses,
        // for example "2 x Latte (Large, Oat Milk)"; entries are joined with ", ".
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            List<String> encodedShoppingCartItemOptionIds = new ArrayList<String>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                encodedShoppingCartItemOptionIds.add(shoppingCartItemOptionValue.getTitle());
            }
            String orderItemOptions = (encodedShoppingCartItemOptionIds.isEmpty() ? "" : " (" + TextUtils.join(", ", encodedShoppingCartItemOptionIds) + ")");
            shoppingCartItemSelections.add(shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + orderItemOptions);
        }
        // Each "&" is then replaced by the literal "and" with no added spaces: "Fish & Chips"
        // becomes "Fish and Chips", but "A&B" becomes "AandB".
        String orderDescription = TextUtils.join(", ", shoppingCartItemSelections);

        // Replace "&" characters in the order description with "and"...
        orderDescription = orderDescription.replace("&", "and");

        // Save order details...
        saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        // Update account balance...
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // Confirm referral code purchase, if applicable...
        if (referralCodeValue != null) {
            // Only a code that the server accepted earlier in validateReferralCode reaches this
            // step.
            processReferralCodePurchase(referralCodeValue);
        }

        // Invoke updated loyalty points balance refresh function...
        ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear shopping cart items and refresh this view so that it represents the updated application state...
        AppManager.getInstance().shoppingCartItems.clear();
        // Refreshing after the clear shows the empty-cart message and disables the pay button.
        refreshView();

        // Display order successful dialog alert...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The menu opens only after OK is pressed, so the reference ID is shown before leaving
        // this screen.
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });
        alertDialog.show();
    }

    // Called by the validation response and error handlers, which can arrive after the fragment is
    // detached; the alert is then skipped instead of being built on a null context.
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayMissingReferralCodeAlert() {
        // Shown when Done is pressed with an empty code; no request is sent in that case.
        Log.i("INFO", "Display Missing Referral Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void saveOrderDetails(String orderReferenceId, int shoppingCartItemCount, String orderDescription) {
        // Posts the order as JSON in which every value is a string; it reads the cart, so it must
        // run before the cart is cleared.
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + shoppingCartItemCount + "], Order Description [" + orderDescription + "]");

        // Retrieve application user information...
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are sent as they are.
        String userEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String userLocationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Initialize http post parameters...
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", userEmailAddress);
        postParameters.put("orderid", orderReferenceId);
        // Both amounts come from the last refreshView and are formatted to two decimals with a
        // dot.
        postParameters.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParameters.put("orderamount", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        postParameters.put("itemcount", String.valueOf(shoppingCartItemCount));
        postParameters.put("description", orderDescription);
        postParameters.put("locationid", userLocationId);
        // These two keys are sent empty from this screen.
        postParameters.put("couponcode", "");
        postParameters.put("lightshowid", "");
        String pickupTimeUtc = "";
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The requested pickup time is optional; without it an empty string is sent.
        if (bundleParametersMap.get("com.brarivio.BrariVio.KEY_REQUESTED_PICKUP_TIME_UTC") != null) {
            pickupTimeUtc = (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_REQUESTED_PICKUP_TIME_UTC");
        }
        postParameters.put("pickuptimeutc", pickupTimeUtc);
        JSONArray orderItemsJSONArray = new JSONArray();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            Map<String, String> orderItem = new HashMap<String, String>();
            // Each cart entry becomes one object of image URL, quantity, title, comments and a
            // comma-joined list of option titles.
            orderItem.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItem.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            orderItem.put("itemtitle", shoppingCartItem.getTitle());
            orderItem.put("itemcomments", shoppingCartItem.getComments());
            List<String> encodedShoppingCartItemOptionIds = new ArrayList<String>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                encodedShoppingCartItemOptionIds.add(shoppingCartItemOptionValue.getTitle());
            }
            orderItem.put("itemoptions", TextUtils.join(", ", encodedShoppingCartItemOptionIds));
            // JSONObject(Map) turns the row into an object with only string fields, for example
            // {"itemquantity":"2","itemoptions":"Large, Oat Milk",...}.
            JSONObject jsonObject = new JSONObject(orderItem);
            orderItemsJSONArray.put(jsonObject);
        }
        // The array is stored as a string, so the server receives the item list as JSON text
        // inside the JSON body rather than as a nested array.
        postParameters.put("orderitems", orderItemsJSONArray.toString());

        // Prepare success and failure handlers for web service response...
        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            // Both listeners only log; the order flow neither waits for nor inspects this result.
            @Override
            public void onResponse(JSONObject response) {
                // Log JSON response data...
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };
        String apiUrl = "https://www.appvendor.example/ws/mobile/saveorderdetails.php";
        // Volley's JsonObjectRequest sends a POST when given a non-null body, as it is here.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(apiUrl, new JSONObject(postParameters), jsonListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Each order request carries the app's access token in this header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // Single attempt without a timeout limit...
        RetryPolicy policy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        // The request runs asynchronously on the shared queue, so this method returns right after
        // enqueueing it.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + apiUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    // Asks the server whether the code is valid for this user with a GET request (null body); a
    // reply whose error flag is false stores the code, and anything else shows an alert.
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        // Retrieve user information...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Prepare success and failure handlers for web service response...
        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Log JSON response data...
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw JSONException when their keys are missing,
                    // which leads to the generic alert in the catch block.
                    boolean isError = response.getBoolean("error");
                    if (isError) {
                        // Display error message alert...
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // Store referral code and refresh view...
                        referralCodeValue = referralCode;
                        if (context == null) {
                            return;
                        }
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        // The email and the code are URI-encoded so characters such as "&" or "+" in them cannot
        // break the query string.
        String apiUrl = "https://www.appvendor.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(apiUrl, null, jsonListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // Single attempt without a timeout limit...
        RetryPolicy policy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + apiUrl + "]");
    }

    // Sends the location, email and accepted code for a completed order as encoded query
    // parameters; the response is only logged and nothing waits for it.
    private void processReferralCodePurchase(final String referralCode) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        // Retrieve user information...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Prepare success and failure handlers for web service response...
        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Log JSON response data...
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };
        String apiUrl = "https://www.appvendor.example/ws/mobile/processreferralcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(userLocationId) + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(apiUrl, null, jsonListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // Single attempt without a timeout limit...
        RetryPolicy policy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + apiUrl + "]");
    }

    // Renders each cart entry as a row with an image, a price, options, comments and buttons that
    // add or remove an entry; as an inner class it calls the fragment's refreshView after each
    // change.
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the shared cart, so each row reads its entry straight from it.
         */
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resource, List<ShoppingCartItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resourceId = resource;
            this.values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is never used, so each row's
            // listeners are bound only to the entry at this position.
            final View rowView = inflater.inflate(resourceId, parent, false);
            final ShoppingCartItem shoppingCartItem = values.get(position);

            // Set and display shopping cart item title...
            TextView titleText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            titleText.setText(shoppingCartItem.getTitle());

            // Set and display shopping cart item image...
            final ImageView shoppingCartItemImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds the image corners by 5 dp without making the image oval.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso.with(context).load(shoppingCartItem.getImageUrl()).transform(transformation).into(shoppingCartItemImage);

            // Display shopping cart item price...
            TextView priceText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // Example with the symbol "$": quantity 2 and price "3.5" show "$7.00 (2 x $3.5)",
            // while quantity 1 shows the raw string "$3.5"; option prices are listed separately
            // and are not included in this figure.
            String formattedPrice = String.format(Locale.US, "%.2f", (shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice())));
            String priceTextData = (shoppingCartItem.getItemQuantity() > 1 ?
                    currencySymbol + formattedPrice + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")" :
                    currencySymbol + shoppingCartItem.getPrice());
            priceText.setText(priceTextData);
            // Entries priced at 0 or below hide the price line entirely.
            int priceTextVisibility = (Double.valueOf(shoppingCartItem.getPrice()) > 0 ? View.VISIBLE : View.GONE);
            priceText.setVisibility(priceTextVisibility);

            // Display shopping cart item options...
            TextView optionsText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);
            List<String> optionSelections = new ArrayList<String>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");
                // Each option becomes a bulleted line of its title, a dash and the currency symbol
                // followed by its unformatted price string.
                optionSelections.add("\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " + currencySymbol + shoppingCartItemOptionValue.getPrice());
            }
            if (optionSelections.isEmpty()) {
                optionsText.setVisibility(View.GONE);
            } else {
                optionsText.setVisibility(View.VISIBLE);
                optionsText.setText(TextUtils.join("\n", optionSelections));
            }

            // Set shopping cart item comments...
            TextView commentsText = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            commentsText.setText(shoppingCartItem.getComments());
            // An empty comment string hides the comments line.
            commentsText.setVisibility((shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE));

            // Set shopping cart item quantity buttons...
            RelativeLayout addQuantityButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            ImageView addQuantityImage = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            addQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            // Adding quantity appends a separate cart entry copied field by field, options
            // included, instead of changing this entry's quantity; the six-argument constructor
            // used here takes no quantity.
            addQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Log.i("INFO", "Pressed ADD Quantity!");
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);

                    // Generate shopping cart item option value objects for use with the new shopping cart item...
                    ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = new ArrayList<ShoppingCartItemOptionValue>();
                    for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                        // Options are rebuilt as new objects in a new list, so the added entry
                        // shares no option objects with the original.
                        shoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(shoppingCartItemOptionValue.getTitle()), new String(shoppingCartItemOptionValue.getPrice())));
                    }

                    // Add another quantity of the same menu item to the application's list of shopping cart items and refresh view...
                    ShoppingCartItem newShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), shoppingCartItemOptionValues);
                    AppManager.getInstance().shoppingCartItems.add(newShoppingCartItem);
                    refreshView();
                }
            });
            RelativeLayout removeQuantityButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            ImageView removeQuantityImage = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            removeQuantityImage.setColorFilter(Color.rgb(255, 255, 255));
            removeQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonView) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");
                    buttonView.playSoundEffect(SoundEffectConstants.CLICK);

                    // Remove a single instance of the current menu item from the application's list of shopping cart items...
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);
                    refreshView();
                }
            });

            // Add view tree observer...
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (shoppingCartItemImage.getVisibility() == View.VISIBLE) {
                        // Example: a row 400 px wide gives a 100 x 100 px image.
                        int itemImageDimensions = (int) (rowView.getWidth() * 0.25);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + itemImageDimensions + "], Height [" + itemImageDimensions + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        shoppingCartItemImage.getLayoutParams().width = itemImageDimensions;
                        shoppingCartItemImage.getLayoutParams().height = itemImageDimensions;
                    }
                    // The listener is removed after its first pass whether or not the image was
                    // resized, so later layouts do not resize it again.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Return row view...
            return rowView;
        }
    }
}
