/*
 * Shows the signed-in user's wallet balance, offers a row of reload amounts (each optionally with
 * a bonus), and charges the saved card for the chosen amount through a web service. onViewCreated
 * checks the login flag and binds the views. onStart registers a broadcast receiver and asks the
 * host activity to fetch the customer's saved card. refreshView redraws the buttons, labels and
 * pay button from the shared app content, the cached customer record and the two selection fields.
 * After a successful charge a second request records the order, the selection is cleared and app
 * content is re-requested with a source tag; the receiver redraws when that tagged content or the
 * customer record arrives, so the new balance and card appear.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to TabsActivity for navigation and to BaseActivity for data requests,
 * so this screen only works inside an activity that can be cast to both.
 */
public class BalanceOpenEdgeFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach. refreshView and both alert methods
     * return early while it is null, which turns callbacks arriving after detach into no-ops.
     */
    Context context;
    TextView virtualCardBalance;
    TextView disclaimerText;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so it listens only
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    /**
     * null means no reload amount is chosen, which keeps the pay button disabled; an empty bonus
     * means the chosen amount carries none. Both are set by a reload button's click listener, read
     * when the charge and order requests are built, and reset after a successful charge.
     */
    String selectedReloadAmount = null, selectedBonusAmount = "";
    TextView paymentAmount;
    TextView cardTitle;
    TextView cardName;
    Button payButton;
    ImageView selectPaymentMethodButton;
    FrameLayout frameLayout;

    public BalanceOpenEdgeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onAttach(Context)...");
        // Both overloads route to onAttachToContext, so the context is stored whichever one the
        // platform calls; if both run, the later call simply overwrites the field.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onCreateView...");
        // Only inflates the layout; binding waits for onViewCreated, because the login check there
        // may replace this screen before any view is used.
        return inflater.inflate(R.layout.fragment_balance_openedge, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // Check if user is logged in; if not, force login
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        // The fragment must be created with an arguments bundle holding these three keys; they are
        // only needed to return here after login.
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        // When signed out, this screen's id, title and back-button flag travel to the account
        // overview screen as pre-login data so the login flow can come back. The flag is flattened
        // to "Y"/"N" because the map holds only strings. The early return leaves every view field
        // unbound, which is why onStart checks the same flag before calling refreshView.
        if (!userLoggedIn) {
            HashMap<String, String> fragmentData = new HashMap<>();
            fragmentData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            fragmentData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            fragmentData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
            fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE"));
            fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION"));
            fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP"));
            fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE"));
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, fragmentData);
            return;
        }

        // This card container gets the gradient, may later receive the downloaded image, and runs
        // the top slide-in animation.
        final RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.virtual_card_container);

        // Create gradient background
        String virtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
        String virtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
        // Both colors must be non-empty and contain "rgb" before getColorWithRGB is used;
        // optString yields "" for a missing key, and in that case the container keeps its layout
        // background.
        if (!virtualCardGradientTopColor.isEmpty() && virtualCardGradientTopColor.indexOf("rgb") >= 0 &&
                !virtualCardGradientBottomColor.isEmpty() && virtualCardGradientBottomColor.indexOf("rgb") >= 0) {
            int[] colors = {AppManager.getInstance().getColorWithRGB(virtualCardGradientTopColor), AppManager.getInstance().getColorWithRGB(virtualCardGradientBottomColor)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            relativeLayout.setBackground(gradientDrawable);
        }

        // Set background image
        String walletBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletBackgroundImageUrl");
        // The image loads asynchronously, and the Target swaps it in over the gradient only when
        // the bitmap arrives. A failed load leaves the gradient, because onBitmapFailed does
        // nothing.
        if (!walletBackgroundImageUrl.isEmpty() && walletBackgroundImageUrl.indexOf("http") >= 0) {
            Log.i("INFO", "Got Wallet Background Image URL [" + walletBackgroundImageUrl + "]");
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(AppManager.getInstance().getPixelValueFromDpValue(8))
                    .oval(false)
                    .build();
            Picasso.with(view.getContext()).load(walletBackgroundImageUrl).transform(transformation).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    BitmapDrawable drawable = new BitmapDrawable(view.getContext().getResources(), bitmap);
                    Log.i("INFO", "Setting Wallet Background Image");
                    relativeLayout.setBackground(drawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
            });
        }

        // Set card name
        String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
        final TextView virtualCardName_TextView = (TextView) view.findViewById(R.id.text_virtual_card_name);
        virtualCardName_TextView.setText(virtualCardName);
        // The balance text is filled in refreshView rather than here, because it has to change
        // after every reload without rebuilding the view.
        virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

        // Set disclaimer text
        disclaimerText = (TextView) view.findViewById(R.id.balance_openedge_disclaimer_text);
        String walletDisclaimerText = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletDisclaimerText");
        String disclaimerText = "Swipe left and right to view additional amounts above. Please note that wallet dollars do NOT carry over to memberships.";
        // Text from the content overrides the built-in sentence only when it is non-empty.
        if (!walletDisclaimerText.isEmpty()) {
            disclaimerText = walletDisclaimerText;
        }
        this.disclaimerText.setText(disclaimerText);

        // Set call to action text
        String defaultCallToActionText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION");
        TextView callToAction_TextView = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);
        String walletCallToActionText = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletCallToActionText");
        // Same rule as the disclaimer: text from the content wins when present, otherwise the
        // localized default is used.
        String selectReloadAmountDescription = (!walletCallToActionText.isEmpty() ? walletCallToActionText : defaultCallToActionText);
        callToAction_TextView.setText(selectReloadAmountDescription);

        // Set reload amount buttons
        reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
        reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

        // Configure Payment Button and Card Name
        paymentAmount = (TextView) view.findViewById(R.id.text_balance_openedge_payment_amount);
        cardTitle = (TextView) view.findViewById(R.id.text_balance_openedge_card_title);
        cardName = (TextView) view.findViewById(R.id.text_balance_openedge_payment_method);
        // The card label and the chevron image share one action, so tapping either one opens the
        // screen for adding or replacing the saved card.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayOpenEdgePaymentView();
            }
        });

        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // The chevron is tinted white to match the card label once a card is saved.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayOpenEdgePaymentView();
            }
        });

        payButton = (Button) view.findViewById(R.id.button_balance_openedge_pay);
        // The button only becomes clickable once refreshView has enabled it, which takes both a
        // saved card and a chosen amount.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed PAY");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Shows processing and disables the button so it cannot send a second charge. A
                // later refreshView, called on failure or after the post-payment content refresh,
                // recomputes both the text and the enabled state.
                payButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                payButton.setEnabled(false);
                JSONObject appObject = AppManager.getInstance().appContent.optJSONObject("app");
                String currencyCode = appObject.optString("currencyCode");
                // The decimal string becomes cents, e.g. "12.50" gives 12.5 * 100 = 1250.
                // Math.round instead of truncation keeps a binary product that lands just below a
                // whole number from losing a cent. A null selection maps to 0, though the disabled
                // button keeps that case from being reached here.
                double paymentAmountDouble = Double.valueOf(selectedReloadAmount != null ? selectedReloadAmount : "0");
                int paymentAmountCents = (int) Math.round(paymentAmountDouble * 100);
                executeChargeAddBalance(paymentAmountCents, currencyCode);
            }
        });

        // Set animations
        Animation animationTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animationLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        RelativeLayout relativeLayout2 = (RelativeLayout) view.findViewById(R.id.balance_openedge_bottom_container);
        relativeLayout.startAnimation(animationTop);
        callToAction_TextView.startAnimation(animationLeft);
        reloadButtonScrollview.startAnimation(animationLeft);
        // The card slides from the top, the prompt and amount row from the left, and the payment
        // area from the bottom.
        relativeLayout2.startAnimation(animationBottom);

        // Configure Fonts
        AppManager.getInstance().configureActionButtonFont(context, payButton);
        AppManager.getInstance().configureHeaderFont(context, virtualCardName_TextView);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onStart...");
        super.onStart();

        // Define the receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
        broadcastReceiver = new BalanceOpenEdgeFragmentReceiver(this);
        // On API 33 and above the receiver is registered as not exported, so only broadcasts sent
        // from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        // Refresh the screen
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
        // Asks the activity to fetch the customer's saved card. The result arrives later through
        // the customer-received broadcast, which triggers another redraw.
        if (userLoggedIn) {
            ((BaseActivity) getActivity()).openEdgeGetCustomer();
        }
        // Redraws immediately from whatever customer record and content are already cached. A
        // signed-out user never reaches here with bound views, because onViewCreated returned
        // early.
        if (userLoggedIn) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onStop...");
        super.onStop();
        // Unregisters the receiver that onStart created. This must stay paired with onStart, since
        // a receiver that was never registered would make unregisterReceiver throw.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onDetach...");
        super.onDetach();
        // Clearing the context makes later network or broadcast callbacks skip UI work in
        // refreshView and the alert methods.
        context = null;
    }

    /**
     * Rebuilds the whole visible state from the app content, the cached customer record and the
     * two selection fields. It is called from onStart, from the receiver, from each reload button
     * click and after a failed charge, and each call removes and recreates every reload button.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        if (context == null) {
            return;
        }

        // Get actionLinkColor, use default if none found
        String actionLinkColor_String = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        int actionLinkColor;
        // The text must be non-empty, not the literal "null", and contain "rgb"; otherwise the
        // link color falls back to yellow, rgb(255, 255, 0).
        if (actionLinkColor_String != null && !"null".equals(actionLinkColor_String) && !actionLinkColor_String.isEmpty() && actionLinkColor_String.indexOf("rgb") >= 0) {
            actionLinkColor = AppManager.getInstance().getColorWithRGB(actionLinkColor_String);
        } else {
            actionLinkColor = Color.rgb(255, 255, 0);
        }

        // These start as the "nothing ready" state: the card label prompts for a card, the button
        // shows the plain pay text with the disabled drawable, and payment is off. Only the
        // saved-card branch below changes them.
        String paymentAmountLabel = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD");
        String paymentMethod = paymentAmountLabel;
        String displayButtonText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PAY");
        Drawable displayButtonColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String bonusAmountLabel = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_BONUS");
        boolean displayPaymentButton = false;

        AppManager.getInstance().checkDisplayDownloadCreditPrompt(this.context);

        // Set virtual card balance
        JSONObject balanceContent = AppManager.getInstance().appContent.optJSONObject("balance");
        String balanceAmount = balanceContent.optString("balanceAmount");
        // The balance string from the content is shown as it is, just prefixed with the currency
        // symbol.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Set reload amount buttons
        int scrollPosition = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();
        int padding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int verticalPadding = AppManager.getInstance().getPixelValueFromDpValue(25);
        int margin = AppManager.getInstance().getPixelValueFromDpValue(5);
        // Doubled or tripled commas are collapsed before the split, e.g. "10.00,,25.00+5" becomes
        // "10.00,25.00+5", which splits into "10.00" and "25.00+5".
        String reloadAmountsList = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        reloadAmountsList = reloadAmountsList.replace(",,,", ",");
        reloadAmountsList = reloadAmountsList.replace(",,", ",");
        String reloadAmounts[] = reloadAmountsList.split(",");
        for (String amountToLoad: reloadAmounts) {
            // Entries look like "amount" or "amount+bonus"
            String bonusAmount = "";
            // The bonus is the text after the last '+', and only if something follows it.
            // "25.00+5" gives "5", while "20+" leaves the bonus empty because lastIndexOf + 1
            // equals the length.
            if (amountToLoad.lastIndexOf("+") >= 0 && amountToLoad.lastIndexOf("+") + 1 < amountToLoad.length()) {
                bonusAmount = amountToLoad.substring(amountToLoad.lastIndexOf("+") + 1);
            }
            // The amount is cut at the first '+', so "25+5+2" gives amount "25" and, from the step
            // above, bonus "2".
            if (amountToLoad.indexOf("+") >= 0) {
                amountToLoad = amountToLoad.substring(0, amountToLoad.indexOf("+"));
            }
            // Final copies let the click listener capture this entry's amount and bonus.
            final String reloadAmount = amountToLoad;
            final String bonusAmountFinal = bonusAmount;

            LinearLayout button = new LinearLayout(context);
            button.setOrientation(LinearLayout.VERTICAL);

            // A button counts as selected only when its amount text exactly equals the stored
            // selection string.
            boolean selected = (selectedReloadAmount != null && amountToLoad.equals(selectedReloadAmount));

            // Set button background
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            // Grey is the fallback unless the content supplies an "rgb" wallet button color.
            int buttonColor = Color.rgb(150, 150, 150);
            String walletButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");
            if (!walletButtonColor.isEmpty() && walletButtonColor.indexOf("rgb") >= 0) {
                buttonColor = AppManager.getInstance().getColorWithRGB(walletButtonColor);
            }
            int buttonColorActive = Color.rgb(255, 255, 255);
            // A selected button inverts its colors: white fill, text in the button color, plus a 3
            // dp border in the button color.
            int backgroundColor = (selected ? buttonColorActive : buttonColor);
            int textColor = (selected ? buttonColor : buttonColorActive);
            gradientDrawable.setColor(backgroundColor);
            if (selected) {
                gradientDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(3), buttonColor);
            }

            // Width is 330 raw pixels, not dp, with weight 1 and horizontal margins of 5 dp on
            // each side.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(330, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(margin, 0, margin, 0);
            button.setLayoutParams(layoutParams);
            button.setBackground(gradientDrawable);
            button.setPadding(padding, verticalPadding, padding, verticalPadding);
            button.setClickable(true);
            button.setGravity(Gravity.CENTER);
            // A click stores this entry's amount and bonus, then redraws the whole screen. That
            // restyles every button, updates the payment label and may enable the pay button.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmount + "], Bonus Amount [" + bonusAmountFinal + "]");
                    selectedReloadAmount = reloadAmount;
                    selectedBonusAmount = bonusAmountFinal;
                    refreshView();
                }
            });

            TextView amount_TextView = new TextView(context);
            // Every ".00" is removed for display, so "25.00" shows as "$25", while "25.50" is
            // unchanged.
            amount_TextView.setText(currencySymbol + amountToLoad.replace(".00", ""));
            amount_TextView.setPadding(0, 0, 0, 0);
            amount_TextView.setAllCaps(false);
            amount_TextView.setGravity(Gravity.CENTER);
            amount_TextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amount_TextView.setTextSize(18);
            amount_TextView.setTextColor(textColor);
            amount_TextView.setBackgroundColor(Color.TRANSPARENT);
            amount_TextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            button.addView(amount_TextView);

            // The second line appears only when a bonus was parsed, e.g. "+ $5 " followed by the
            // localized bonus label.
            if (!bonusAmount.isEmpty()) {
                TextView amount_TextView2 = new TextView(context);
                amount_TextView2.setText("+ " + currencySymbol + bonusAmount + " " + bonusAmountLabel);
                amount_TextView2.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                amount_TextView2.setAllCaps(false);
                amount_TextView2.setGravity(Gravity.CENTER);
                amount_TextView2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                amount_TextView2.setTextSize(11);
                amount_TextView2.setTextColor(textColor);
                amount_TextView2.setBackgroundColor(Color.TRANSPARENT);
                amount_TextView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                button.addView(amount_TextView2);
            }

            reloadButtonContainer.addView(button);
        }

        // Restore scroll position
        reloadButtonScrollview.setScrollX(scrollPosition);

        // Set text for payment button
        int paymentAmountColor = (selectedReloadAmount != null ? Color.rgb(255, 255, 255) : actionLinkColor);
        paymentAmountLabel = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD");
        // Example: selection "25.00" with bonus "5" gives "$25 (+ $5 " plus the bonus label and
        // ")"; with no bonus it gives just "$25".
        if (selectedReloadAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                paymentAmountLabel = currencySymbol + selectedReloadAmount.replace(".00", "");
            } else {
                paymentAmountLabel = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " " + bonusAmountLabel + ")";
            }
        }
        paymentAmount.setText(paymentAmountLabel);
        paymentAmount.setTextColor(paymentAmountColor);

        // Get enabled button colors
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean enabledColorsExist = false;
        // The custom enabled gradient is used only if both corner colors pass the same non-empty,
        // not-"null", "rgb" test.
        if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) &&
                !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 &&
                buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) &&
                !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
            enabledColorsExist = true;
        }

        // Show the saved OpenEdge payment method, if any
        String cardBrand = "", lastFour = "";
        String payWithLabel = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH");
        // The customer record is cached in AppManager and refreshed by the fetch started in
        // onStart. It is read fresh on every redraw.
        if (AppManager.getInstance().openEdgeCustomer != null) {

            cardBrand = AppManager.getInstance().openEdgeCustomer.optString("cardBrand");
            String maskedNumber = AppManager.getInstance().openEdgeCustomer.optString("cardMaskedNumber");
            if (!maskedNumber.isEmpty()) {
                // Keeps the last four characters of the masked number, e.g. "************4242"
                // gives "4242".
                lastFour = maskedNumber.substring(maskedNumber.length() - 4);
            }

            // Both a brand and last four digits are needed. Otherwise the label stays on the
            // select-card prompt and the pay button stays disabled, whatever amount is chosen.
            if (!cardBrand.isEmpty() && !lastFour.isEmpty()) {
                // The label reads like "BRAND (**** 4242)", and the button text is the localized
                // pay-with prefix followed by that label.
                paymentMethod = cardBrand + " (**** " + lastFour + ")";
                displayButtonText = payWithLabel + paymentMethod;

                // Once a card is saved, the card label turns white, matching the tinted chevron.
                actionLinkColor = Color.rgb(255, 255, 255);

                // Payment is enabled only when a card is saved and an amount is chosen. The
                // enabled drawable is then replaced by the top-to-bottom gradient when content
                // colors exist.
                if (selectedReloadAmount != null) {
                    displayPaymentButton = true;
                    displayButtonColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    if (enabledColorsExist) {
                        int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        displayButtonColor = gradientDrawable;
                    }
                }
            }
        }
        cardName.setText(paymentMethod);
        cardName.setTextColor(actionLinkColor);
        // All four payment views are shown on every redraw, so any hidden state in the layout is
        // overridden here.
        payButton.setVisibility(View.VISIBLE);
        cardTitle.setVisibility(View.VISIBLE);
        cardName.setVisibility(View.VISIBLE);
        selectPaymentMethodButton.setVisibility(View.VISIBLE);
        payButton.setText(displayButtonText);
        // Applies the computed state, which also undoes the disabled "processing" state after a
        // failed charge if a card and amount are still present.
        payButton.setEnabled(displayPaymentButton);
        payButton.setBackground(displayButtonColor);
    }

    /**
     * Passes this screen's fragment id so the save-card screen can return here once a card is
     * stored; it opens without a back button.
     */
    private void displayOpenEdgePaymentView() {
        Log.i("INFO", "Display OpenEdge Payment View");

        String fragmentId = getArguments().getString("FRAGMENT_ID");

        // Display OpenEdge Payment View to add a new payment method
        HashMap<String, String> fragmentData = new HashMap<>();
        fragmentData.put("com.brarivio.BrariVio.KEY_PRE_OPENEDGE_TOKEN_FRAGMENT_ID", fragmentId);
        ((TabsActivity) getActivity()).displayFragment("OpenEdgeSavePaymentToken", "", false, fragmentData);
    }

    /**
     * Plays a click on the fragment's view and goes to the home dashboard, so getView() must be
     * non-null when this is called.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * The order of steps matters here: saveOrderDetails reads selectedReloadAmount and
     * selectedBonusAmount while building its request, so the selection may only be cleared after
     * that call.
     */
    private void processSuccessfulPayment(String chargeId, String balanceTransactionId) {
        Log.i("INFO", "Process Successful Payment...");
        payButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PAYMENT_SUCCESSFUL"));

        // Save order details
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "");
        orderReferenceId = orderReferenceId.substring(0, 10).toUpperCase();
        // Records one item described as "Reload Wallet", together with the charge and balance
        // transaction ids returned by the charge response.
        saveOrderDetails(orderReferenceId, 1, "Reload Wallet", chargeId, balanceTransactionId);

        selectedReloadAmount = null;
        selectedBonusAmount = "";

        // The source tag is what the receiver checks for, so the content that comes back triggers
        // the redraw that shows the new balance.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
        }
    }

    /**
     * Returns without showing anything once the fragment has detached. Each call builds a new
     * dialog with a single OK button that only dismisses it.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * The message is the localized success text followed directly by the reference id and a
     * period. Like the error alert, it is skipped after detach.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ORDER_COMPLETE"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE") + orderReferenceId + ".");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Posts one JSON body in which every value is a string. The amount is in cents, while the
     * bonus is sent as the raw text from the content entry, or "0" when there is none.
     */
    private void executeChargeAddBalance(int paymentAmountCents, String currencyCode) {
        Log.i("INFO", "Execute Charge Add Balance... Payment Amount Cents [" + paymentAmountCents + "]");

        // Get email and location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Email and location id default to empty strings if they were never saved.
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        final String webServiceUrl = "https://payments-portal.example/ws/mobile/openedgechargecustomerbalance.php";
        final Map<String, String> postParams = new HashMap<>();
        String bonusAmount = "0";
        if (!selectedBonusAmount.isEmpty()) {
            bonusAmount = selectedBonusAmount;
        }
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("amount", String.valueOf(paymentAmountCents));
        postParams.put("bonus", bonusAmount);
        postParams.put("currencycode", currencyCode);
        postParams.put("locationid", locationId);

        // Define response listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge Add Balance) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        refreshView();
                    } else {
                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");
                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge Add Balance)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        // Define error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response when the request never reached the server
                String statusCode = "";
                String rawData = "";
                if (error.networkResponse != null) {
                    statusCode = String.valueOf(error.networkResponse.statusCode);
                    rawData = error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                }
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // Define request object
        JSONObject jsonObject = new JSONObject(postParams);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, jsonObject, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // A retry count of -1 leaves no retry after the first attempt, so the queue never sends
        // the same charge twice. Caching is also turned off for this request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Builds the order record from the current selection, which must still be set: Double.valueOf
     * on a null selection would throw. It is called only from the success path, before the
     * selection is reset.
     */
    private void saveOrderDetails(String orderReferenceId, int itemCount, String orderDescription, String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // Get email and location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        final String webServiceUrl = "https://payments-portal.example/ws/mobile/saveorderdetails.php";
        final Map<String, String> postParams = new HashMap<>();
        String bonusAmount = "0";
        if (!selectedBonusAmount.isEmpty()) {
            bonusAmount = selectedBonusAmount;
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The new balance adds only the reload amount, not the bonus, e.g. "20.50" + "25.00" gives
        // 45.5, formatted with Locale.US as "45.50" so the decimal separator is always a period.
        double updatedBalanceDouble = Double.valueOf(balanceAmount) + Double.valueOf(selectedReloadAmount);
        String updatedBalanceAmount = String.format(Locale.US, "%.2f", updatedBalanceDouble);

        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", emailAddress);
        postParams.put("orderid", orderReferenceId);
        // Unlike the charge request, these two carry the decimal amount string as it was selected,
        // not cents.
        postParams.put("chargeamount", selectedReloadAmount);
        postParams.put("orderamount", selectedReloadAmount);
        postParams.put("bonus", bonusAmount);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", orderDescription);
        postParams.put("balanceamount", balanceAmount);
        postParams.put("balanceamountupdated", updatedBalanceAmount);
        postParams.put("couponamount", "0.00");
        postParams.put("couponcode", "");
        postParams.put("stripechargeid", stripeChargeId);
        postParams.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParams.put("lightshowid", "");

        // The item list is serialized to a string and stored as one field, so the body carries
        // text like [{"itemquantity":"1","itemtitle":"Reload Wallet"}] rather than a nested array.
        JSONArray orderItemsJson = new JSONArray();
        final Map<String, String> itemObject = new HashMap<>();
        itemObject.put("itemquantity", String.valueOf(itemCount));
        itemObject.put("itemtitle", orderDescription);
        orderItemsJson.put(new JSONObject(itemObject));
        postParams.put("orderitems", orderItemsJson.toString());

        // Define response listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@payments-portal.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };

        // Define error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@payments-portal.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };

        // Define request object
        JSONObject jsonObject = new JSONObject(postParams);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, jsonObject, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // Same single-attempt policy and no caching as the charge request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Inner class, so getActivity() below refers to the enclosing fragment's activity, while
     * refreshView is called on the stored fragment, which onStart sets to that same enclosing
     * instance.
     */
    public class BalanceOpenEdgeFragmentReceiver extends BroadcastReceiver {

        private BalanceOpenEdgeFragment fragment;

        public BalanceOpenEdgeFragmentReceiver(BalanceOpenEdgeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceOpenEdgeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // When the customer record arrives, the screen is redrawn on the UI thread to show the
            // saved card. Without an activity it calls refreshView directly, which still bails out
            // if the context is gone.
            if ("com.brarivio.BrariVio.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED".equals(intent.getAction())) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code to run on main(UI) thread
                            Log.i("INFO", "Execute on Main UI Thread");
                            fragment.refreshView();
                        }
                    });
                } else {
                    fragment.refreshView();
                }
            }
            // App content triggers a redraw only when its source extra is the tag sent after a
            // successful payment, so content refreshed for any other reason leaves this screen
            // untouched.
            if ("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction()) && "com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH".equals(intent.getStringExtra("com.brarivio.BrariVio.SOURCE"))) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code to run on main(UI) thread
                            Log.i("INFO", "Execute on Main UI Thread");
                            fragment.refreshView();
                        }
                    });
                } else {
                    fragment.refreshView();
                }
            }
        }
    }
}
