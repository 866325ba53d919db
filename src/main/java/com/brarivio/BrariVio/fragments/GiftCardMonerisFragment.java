/*
 * Runs a gift card purchase screen: the user picks an amount, confirms a recipient email, and
 * moves on to a payment screen. onViewCreated first reads a logged-in flag from shared
 * preferences. If the user is logged out, it hands off to an account fragment and stops; otherwise
 * it loads a background image, wires listeners and calls refreshView. Three fields hold the
 * recipient email, amount and bonus. The amount buttons and the email dialogs write them,
 * refreshView redraws the screen from them, and the payment button passes them to the next
 * fragment. onStart asks the host activity to fetch the customer record when none is cached.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android framework Fragment, not the support one, so its onAttach overloads and getActivity come
 * from android.app.
 */
public class GiftCardMonerisFragment extends Fragment {

    /**
     * Set while attached and cleared in onDetach; dialogs, animations and the views built in
     * refreshView all use it, so they must run between those two points.
     */
    Context context;

    /**
     * Root container that receives the background drawable from the image-loading callback; it is
     * assigned before the load starts, so the callback can use it.
     */
    FrameLayout frameLayout;

    HorizontalScrollView giftAmountButtonScrollview;
    LinearLayout giftAmountButtonContainer;
    TextView recipientEmail;
    ImageView selectRecipientButton;
    TextView paymentAmount;
    Button selectPaymentMethodButton;

    /**
     * Stays null until the user taps Yes in the confirmation dialog; refreshView treats null as no
     * recipient yet.
     */
    String verifiedRecipientEmail = null;
    /**
     * Null until an amount button is tapped; it holds the amount text as split from the config,
     * such as "50.00".
     */
    String selectedGiftAmount = null;
    /**
     * Empty string rather than null when there is no bonus, so refreshView and the payment
     * listener can call isEmpty without a null check.
     */
    String selectedBonusAmount = "";

    public GiftCardMonerisFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The Activity overload is also overridden so hosts that only dispatch it still set context;
     * both overloads store the same host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside GiftCardMonerisFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardMonerisFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_gift_card_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardMonerisFragment onViewCreated...");

        // Only JSONException is caught; a missing "styles" object or "viewBackgroundImageUrl"
        // throws below and skips all later setup, including listeners and refreshView.
        try {
            // Check for Logged In Status //
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing key defaults to false, so a fresh install counts as logged out.
            boolean loggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

            // Get Fragment Data //
            String menuItemId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean navigationBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Check for Logged In Status //
            if (!loggedIn) {
                // Display Account If Not Already Logged In //
                HashMap<String, String> bundleMap = new HashMap<>();
                // These carry this fragment's id, title and back-button flag into the account
                // flow; the flag is stored as "Y" or "N" because the map holds only strings.
                bundleMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", menuItemId);
                bundleMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                bundleMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", navigationBackButton ? "Y" : "N");
                bundleMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your eGift Account");
                bundleMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to send\nelectronic gift cards\nat your convenience.");
                bundleMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                bundleMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your gift receipts.");
                bundleMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto send a gift card now.");
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", navigationBackButton, bundleMap);
                // Returning here leaves the view fields unassigned, so refreshView must not be
                // reached on this path.
                return;
            }

            // Set View Background Image, Make it Blur if Desired //
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only serves as the load target so
            // its drawable can be copied onto frameLayout.
            final ImageView viewBackgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_gift_card_moneris_container);

            // The callback runs after the asynchronous load finishes, so the background is applied
            // later than the rest of the setup below.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(viewBackgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when the flag is absent (empty) or "Y"; any other value,
                    // such as "N", sets the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            Drawable image = viewBackgroundImage.getDrawable();
                            // The cast assumes the loader put a BitmapDrawable into the target.
                            Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
                            // Downscaling to a quarter before blurring cuts the work. For example,
                            // 1080x1920 becomes 270x480, is blurred, then scaled by 4 back to
                            // 1080x1920. A width of 1083 truncates to 270 and returns as 1080.
                            int scaledWidth = (int)(bitmap.getWidth() * 0.25);
                            int scaledHeight = (int)(bitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * 4.0), (int)(blurredBitmap.getHeight() * 4.0), false);
                            viewBackgroundImage.setImageBitmap(blurredBitmap);
                            frameLayout.setBackground(viewBackgroundImage.getDrawable());
                        } catch (OutOfMemoryError memoryError) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + memoryError.getMessage() + "]");
                            frameLayout.setBackground(viewBackgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(viewBackgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set App Title Label from App JSON //
            String appNameString = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
            TextView appNameTitle = view.findViewById(R.id.text_gift_card_app_name);
            appNameTitle.setText(appNameString);

            // Gift Card Buttons //
            giftAmountButtonScrollview = view.findViewById(R.id.gift_amount_buttons_scrollview);
            giftAmountButtonContainer = view.findViewById(R.id.gift_amount_buttons_container);

            // Recipient Label //
            recipientEmail = view.findViewById(R.id.text_gift_card_recipient);
            // Both the label and the icon below open the same recipient dialog.
            recipientEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewLayout) {
                    enterRecipientEmailButtonPressed();
                }
            });

            // Button to Select Recipient Email Dialog //
            selectRecipientButton = view.findViewById(R.id.img_select_recipient);
            // Tints the icon white.
            selectRecipientButton.setColorFilter(Color.rgb(255, 255, 255));
            selectRecipientButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View viewLayout) {
                    enterRecipientEmailButtonPressed();
                }
            });

            // Payment Amount with Bonus, if Applicable //
            paymentAmount = view.findViewById(R.id.text_gift_card_moneris_payment_amount);

            // Select Payment Method Button //
            selectPaymentMethodButton = view.findViewById(R.id.button_gift_card_moneris_select_payment_method);
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewLayout) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    viewLayout.playSoundEffect(SoundEffectConstants.CLICK);
                    // refreshView enables this button only once both email and amount are set; the
                    // "0" fallbacks keep the map values non-null otherwise.
                    String giftCardAmount = (selectedGiftAmount != null) ? selectedGiftAmount : "0";
                    String giftCardBonusAmount = (!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0";
                    HashMap<String, String> bundlePaymentDetailsMap = new HashMap<>();
                    bundlePaymentDetailsMap.put("com.brarivio.BrariVio.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS", verifiedRecipientEmail);
                    bundlePaymentDetailsMap.put("com.brarivio.BrariVio.KEY_GIFT_CARD_AMOUNT", giftCardAmount);
                    bundlePaymentDetailsMap.put("com.brarivio.BrariVio.KEY_GIFT_CARD_BONUS_AMOUNT", giftCardBonusAmount);
                    String giftCardPaymentDetailsTitle = "Payment Details";
                    ((TabsActivity)getActivity()).displayFragment("GiftCardMonerisPayment", giftCardPaymentDetailsTitle, true, bundlePaymentDetailsMap);
                }
            });

            // Refresh Gift Card Amounts Scrollview, etc. //
            refreshView();

            // Slide-in Animation //
            Animation slideInTopAlphaAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftAlphaAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomAlphaAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout giftCardBalanceBox = view.findViewById(R.id.gift_card_container);
            RelativeLayout giftCardhistoryBox = view.findViewById(R.id.gift_card_moneris_bottom_container);
            TextView giftCardWalletTitle = view.findViewById(R.id.text_gift_card_call_to_action);

            giftCardBalanceBox.startAnimation(slideInTopAlphaAnimation);
            giftCardWalletTitle.startAnimation(slideInLeftAlphaAnimation);
            // The scrollview shares the same Animation instance as the title, so both slide in
            // together.
            giftAmountButtonScrollview.startAnimation(slideInLeftAlphaAnimation);
            giftCardhistoryBox.startAnimation(slideInBottomAlphaAnimation);

        } catch (JSONException jsonException) {
            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside GiftCardMonerisFragment onStart...");
        super.onStart();

        // Check for Logged In Status //
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean loggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // Fetches the customer only when logged in and no customer is cached, so restarting the
        // fragment does not refetch.
        if ((AppManager.getInstance().monerisCustomer == null) && loggedIn) {
            ((BaseActivity)getActivity()).monerisGetCustomer();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside GiftCardMonerisFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardMonerisFragment onDetach...");
        super.onDetach();
        // Clearing context means any later dialog or refreshView call made from a stale listener
        // would receive null.
        context = null;
    }

    /* Main Overall Refresh View Method */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Set Recipient Label //
        String recipientEmailString = (verifiedRecipientEmail != null) ? verifiedRecipientEmail : "Enter gift recipient email";
        // Yellow marks a missing value; white marks one that is set. The payment label below
        // follows the same scheme.
        int recipientEmailColor = (verifiedRecipientEmail != null) ? Color.rgb(255,255,255) : Color.rgb(255,255,0);

        // Get Currency Symbol //
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Process Payment Button Configuration //
        boolean isProcessPaymentEnabled = (verifiedRecipientEmail != null) && (selectedGiftAmount != null);
        Drawable processPaymentDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        processPaymentDrawable = isProcessPaymentEnabled ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null) : processPaymentDrawable;

        // Set Recipient Label //
        recipientEmail.setText(recipientEmailString);
        recipientEmail.setTextColor(recipientEmailColor);

        // Build Gift Card Amounts Horizontal Scrollview //
        int currentScrollViewPosition = giftAmountButtonScrollview.getScrollX();
        giftAmountButtonContainer.removeAllViews();

        int padding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int margin = AppManager.getInstance().getPixelValueFromDpValue(5);

        JSONObject giftCardConfig = AppManager.getInstance().appContent.optJSONObject("giftcard");
        // Collapses doubled and tripled commas before splitting. For example, "25,,50,,,100"
        // becomes "25,,50,100" after the first replace, then "25,50,100".
        String giftCardString = giftCardConfig.optString("giftCardAmounts").replace(",,,", ",").replace(",,", ",");
        String[] giftCardAmountsList = giftCardString.split(",");

        for (String giftCardAmountRaw : giftCardAmountsList) {
            // Extract Bonus Amount, if Applicable //
            final String giftCardBonus = ((giftCardAmountRaw.lastIndexOf("+") >= 0) && ((giftCardAmountRaw.lastIndexOf("+")+1) < giftCardAmountRaw.length())) ? giftCardAmountRaw.substring((giftCardAmountRaw.lastIndexOf("+")+1)) : "";

            // Separate Gift Card Number from Bonus, if Applicable //
            final String giftCardAmount = (giftCardAmountRaw.indexOf("+") >= 0) ? giftCardAmountRaw.substring(0,giftCardAmountRaw.indexOf("+")) : giftCardAmountRaw;

            // Configure Each Gift Card Amount Button //
            LinearLayout giftAmountButton = new LinearLayout(context);
            giftAmountButton.setOrientation(LinearLayout.VERTICAL);
            Drawable disabledDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            // Strings are compared exactly, so "50" and "50.00" count as different amounts; every
            // button whose amount equals the selection gets the enabled drawable.
            disabledDrawable = ((selectedGiftAmount != null) && giftCardAmount.equals(selectedGiftAmount)) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null) : disabledDrawable;

            final float dummyWeight = 1;
            // Width is a raw 300 pixels, unlike padding and margin, which are converted from dp.
            LinearLayout.LayoutParams giftAmountButtonParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, dummyWeight);
            giftAmountButtonParams.setMargins(margin,0,margin,0);
            giftAmountButton.setLayoutParams(giftAmountButtonParams);

            giftAmountButton.setBackground(disabledDrawable);
            giftAmountButton.setPadding(padding,padding,padding,padding);
            giftAmountButton.setClickable(true);
            giftAmountButton.setGravity(Gravity.CENTER);

            // Each listener captures its own final amount and bonus; a tap stores them and
            // rebuilds the row so the highlight moves to that button.
            giftAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewLayout) {
                    Log.i("INFO", "Selected Gift Amount [" + giftCardAmount + "], Bonus Amount [" + giftCardBonus + "]");
                    selectedGiftAmount = giftCardAmount;
                    selectedBonusAmount = giftCardBonus;
                    refreshView();
                }
            });

            // Add Gift Amount Button Label //
            TextView amountText = new TextView(context);
            // Every ".00" is removed for display, so "50.00" shows as the symbol followed by "50",
            // while "12.50" keeps its cents.
            amountText.setText(currencySymbol + giftCardAmount.replace(".00", ""));
            amountText.setPadding(0,0,0,0);
            amountText.setAllCaps(false);
            amountText.setGravity(Gravity.CENTER);
            amountText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountText.setTextSize(18);
            amountText.setTextColor(Color.rgb(255,255,255));
            amountText.setBackgroundColor(0x00000000);
            amountText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, dummyWeight));
            giftAmountButton.addView(amountText);

            // Bonus Amount Label, if Applicable //
            if (!giftCardBonus.isEmpty()) {
                TextView bonusText = new TextView(context);
                // The bonus text is shown as configured, without stripping ".00"; with a "$"
                // symbol, "10" reads "+ $10 FREE".
                bonusText.setText("+ " + currencySymbol + giftCardBonus + " FREE");
                bonusText.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2),0,0);
                bonusText.setAllCaps(false);
                bonusText.setGravity(Gravity.CENTER);
                bonusText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusText.setTextSize(11);
                bonusText.setTextColor(Color.rgb(255,255,255));
                bonusText.setBackgroundColor(0x00000000);
                bonusText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, dummyWeight));
                giftAmountButton.addView(bonusText);
            }

            // Add Gift Card Amount Button //
            giftAmountButtonContainer.addView(giftAmountButton);
        }

        // Retain Prior Scrollview Position //
        giftAmountButtonScrollview.setScrollX(currentScrollViewPosition);

        // Payment Amount Label //
        int paymentAmountColor = (selectedGiftAmount != null) ? Color.rgb(255,255,255) : Color.rgb(255,255,0);
        // With a "$" symbol, amount "50.00" and bonus "10" give "$50 (+ $10 FREE for You!)"; with
        // no bonus, only "$50" is shown.
        String paymentAmountString = (selectedGiftAmount != null) ? (currencySymbol + selectedGiftAmount.replace(".00", "") + (selectedBonusAmount.isEmpty() ? "" : (" (+ " + currencySymbol + selectedBonusAmount + " FREE for You!)"))) : "Select gift amount above";
        paymentAmount.setText(paymentAmountString);
        paymentAmount.setTextColor(paymentAmountColor);

        // Select Payment Method Button //
        selectPaymentMethodButton.setEnabled(isProcessPaymentEnabled);
        selectPaymentMethodButton.setBackground(processPaymentDrawable);
    }

    /* Process when Add Recipient Button is Pressed */
    private void enterRecipientEmailButtonPressed() {
        Log.i("INFO", "Enter Recipient Email Button Pressed");
        // getView is non-null only while the fragment's view exists; this method is reached only
        // from listeners attached to that view.
        View viewLayout = getView();
        viewLayout.playSoundEffect(SoundEffectConstants.CLICK);

        // Construct and Display Enter Recipient Email Alert //
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // A null root is passed because setView on the dialog hosts the inflated layout.
        final View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(alertView);

        // Set Recipient Email Text Input //
        final EditText recipientEmailInput = alertView.findViewById(R.id.input_gift_card_recipient_email);
        if (verifiedRecipientEmail != null) {
            recipientEmailInput.setText(verifiedRecipientEmail);
        }

        // Recipient Email Cancel Button //
        final Button cancelButton = alertView.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewLayout) {
                Log.i("INFO", "Pressed Cancel");
                viewLayout.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        // Recipient Email Done Button //
        final Button doneButton = alertView.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewLayout) {
                // Surrounding whitespace is trimmed before the empty check, validation and
                // storage.
                final String sRecipientEmail = recipientEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]");
                viewLayout.playSoundEffect(SoundEffectConstants.CLICK);

                // Valid Email Address must be Entered //
                if (!sRecipientEmail.isEmpty() && ((BaseActivity)getActivity()).isValidEmail(sRecipientEmail)) {
                    // Confirm Email Address and Submit //
                    final AlertDialog confirmEmailDialog = new AlertDialog.Builder(context).create();
                    confirmEmailDialog.setTitle("Is This Email Correct?");
                    confirmEmailDialog.setMessage("Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");
                    // No closes only the confirmation, leaving the entry dialog open with the
                    // typed text.
                    confirmEmailDialog.setButton(confirmEmailDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            dialog.dismiss();
                        }
                    });
                    // Yes closes both dialogs, stores the email and redraws, which turns the label
                    // white and may enable payment.
                    confirmEmailDialog.setButton(confirmEmailDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            dialog.dismiss();
                            alertDialog.dismiss();
                            verifiedRecipientEmail = sRecipientEmail;
                            refreshView();
                        }
                    });
                    confirmEmailDialog.show();
                } else {
                    // Invalid Recipient Email Address Error Alert //
                    displayInvalidRecipientEmailAlert();
                }
            }
        });

        // Display Alert //
        alertDialog.show();
    }

    /* Display Invalid Recipient Email Address Error Alert */
    private void displayInvalidRecipientEmailAlert() {
        // Shows a single OK alert that only dismisses itself; it changes no state.
        Log.i("INFO", "Display Invalid Recipient Email Alert");
        AlertDialog invalidRecipientEmailAlert = new AlertDialog.Builder(context).create();
        invalidRecipientEmailAlert.setTitle("Oops!");
        invalidRecipientEmailAlert.setMessage("Please be sure to enter a valid email address for the app gift card recipient in order to save it.");
        invalidRecipientEmailAlert.setButton(invalidRecipientEmailAlert.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        invalidRecipientEmailAlert.show();
    }
}
