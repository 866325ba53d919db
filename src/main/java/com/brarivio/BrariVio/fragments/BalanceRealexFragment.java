/*
 * Shows a logged-in user's virtual card balance and lets them pick a reload amount before moving
 * on to a hosted payment page. onViewCreated sends logged-out users to an account overview screen;
 * otherwise it loads the background, wires the pay button and starts the entry animations. onStart
 * registers a receiver, clears the selection and asks the activity for fresh app content tagged
 * with a balance-refresh source. refreshView then redraws the balance and the reload buttons from
 * the shared AppManager content, both right away and when that response is broadcast. The two
 * selection fields are shared between the reload button clicks, refreshView and the pay button,
 * and onStop unregisters the receiver.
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
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRealexFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; used for the animations, the alert dialog and every
     * view that refreshView builds at runtime.
     */
    Context context;
    FrameLayout frameLayout;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView virtualCardBalance;
    TextView paymentAmount;
    Button payButton;

    BroadcastReceiver broadcastReceiver;

    /**
     * Null means no reload amount is chosen, which keeps the pay button disabled and shows the
     * yellow prompt; it is reset to null on every onStart.
     */
    java.lang.String selectedReloadAmount = null;
    /**
     * Empty means the chosen amount carries no bonus; the pay button then sends "0" instead.
     */
    java.lang.String selectedBonusAmount = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads store the context through the same helper, so the field is set whichever one
     * the platform calls, and a second call only assigns it again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
            // These arguments are forwarded when the user is not logged in, so the login flow can
            // come back to this same screen with the same title and back-button setting.
            java.lang.String fragmentId = getArguments().getString("FRAGMENT_ID");
            java.lang.String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // The early return leaves the view fields unassigned, which is why onStart and the
            // receiver check the login flag again before calling refreshView.
            if (userLoggedIn == false) {

                HashMap<java.lang.String, java.lang.String> extrasMap = new HashMap<>();
                extrasMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                extrasMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                extrasMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

                extrasMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                extrasMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                extrasMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                extrasMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                extrasMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extrasMap);
                return;
            }

            // getJSONObject and getString throw JSONException when a key is missing; the catch at
            // the end then skips the rest of the setup.
            JSONObject stylesJson = AppManager.getInstance().appContent.getJSONObject("styles");
            final java.lang.String backgroundImageUrl = stylesJson.getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout; it is only Picasso's target, and its
            // drawable is then copied to the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_realex_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    java.lang.String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The background is blurred when the setting is empty or "Y"
                    if (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y") == false) {
                        // Any other non-empty value uses the downloaded image as is, without
                        // blurring.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else {
                        try {
                            // The bitmap is shrunk by 0.25, blurred, then enlarged by 4, so the
                            // blur runs on a sixteenth of the pixels; a 1080x1920 image becomes
                            // 270x480 and comes back as 1080x1920.
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap originalBitmap = bitmapDrawable.getBitmap();
                            double scaleFactor = 0.25;
                            Bitmap smallBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * scaleFactor), (int) (originalBitmap.getHeight() * scaleFactor), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallBitmap);
                            Bitmap scaledBlurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * (1 / scaleFactor)), (int) (blurredBitmap.getHeight() * (1 / scaleFactor)), false);
                            backgroundImage.setImageBitmap(scaledBlurredBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError oome) {
                            // When memory runs out during scaling or blurring, the unblurred image
                            // is used instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }
                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            JSONObject balanceJson = AppManager.getInstance().appContent.getJSONObject("balance");

            java.lang.String virtualCardName = balanceJson.getString("virtualCardName");
            TextView textVirtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
            textVirtualCardName.setText(virtualCardName);

            // The balance text is filled in later by refreshView, not here.
            virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

            reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
            paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);
            payButton = (Button) view.findViewById(R.id.button_balance_realex_pay);

            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    // With nothing selected the button is disabled by refreshView, but the "0"
                    // fallbacks still make sure both extras are always present.
                    java.lang.String reloadAmount = ((selectedReloadAmount != null) ? selectedReloadAmount : "0");
                    java.lang.String bonusAmount = ((selectedBonusAmount.isEmpty() == false) ? selectedBonusAmount : "0");

                    // The payment page receives the amount and bonus as the same strings shown on
                    // the buttons, for example "20.00" and "5".
                    HashMap<java.lang.String, java.lang.String> extrasMap = new HashMap<>();
                    extrasMap.put("com.brarivio.BrariVio.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                    extrasMap.put("com.brarivio.BrariVio.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);
                    ((TabsActivity)getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, extrasMap);
                }
            });

            // ANIMATIONS

            Animation animSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The left-slide animation is shared by the call-to-action text and the button scroll
            // view, so both move together.
            Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
            RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);

            TextView textVirtualCardCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

            virtualCardContainer.startAnimation(animSlideInTopFadeIn);
            textVirtualCardCallToAction.startAnimation(animSlideInLeftFadeIn);
            reloadButtonScrollview.startAnimation(animSlideInLeftFadeIn);
            bottomContainer.startAnimation(animSlideInBottomFadeIn);
        }
        catch (JSONException e) {
            // Only JSON errors are caught; any view set up before the failing key stays as it is
            // and the later steps are skipped.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");
        super.onStart();

        // Register for web service notification
        IntentFilter intentFilter = new IntentFilter();
        // Only the app-content response is listened for; onReceive filters further by the request
        // source.
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceRealexFragmentReceiver(this);

        // From Android 13 an export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        // The selection is cleared on each start, so returning from the payment page shows no
        // chosen amount.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        ((BaseActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // The view is first drawn from the cached content, then drawn again when the refresh
        // requested above is broadcast back.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
        if (userLoggedIn == true) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");
        super.onStop();
        // Paired with the registration in onStart; a new receiver is created on every start, so
        // each register has exactly one matching unregister.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Redraws the balance, the one-time credit alert, the reload buttons and the pay area from
     * appContent "balance" and the two selection fields; it is called from onStart, the receiver
     * and every reload button click.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        java.lang.String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Handle the Download Credit Amount Logic
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        java.lang.String downloadCreditAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // The alert appears at most once per install: the flag is saved right after showing it, so
        // later refreshes skip this block even when the credit is still positive.
        if (Double.valueOf(downloadCreditAmount) > 0 && downloadCreditAlertDisplayed == false) {
            java.lang.String userFirstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
            // Falls back to the localized generic title when no first name is stored.
            java.lang.String downloadCreditAlertTitle = (userFirstName.isEmpty() ? AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONGRATULATIONS"): "Congratulations, " + userFirstName + "!");
            java.lang.String downloadCreditAlertMessage = "You just earned a FREE " + currencySymbol + downloadCreditAmount + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(downloadCreditAlertTitle);
            alertDialog.setMessage(downloadCreditAlertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("com.brarivio.BrariVio.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is already saved before the receiver can
            // trigger another refresh.
            sharedPreferencesEditor.commit();
        }

        java.lang.String myBalanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        java.lang.String virtualCardBalanceWithCurrency = currencySymbol + myBalanceAmount;
        virtualCardBalance.setText(virtualCardBalanceWithCurrency);

        // Remove and re-add the reload buttons, keeping the scroll position
        int scrollX = reloadButtonScrollview.getScrollX();

        // Every refresh rebuilds the buttons from scratch, so the old ones are removed first to
        // avoid duplicates.
        reloadButtonContainer.removeAllViews();

        int contentPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int buttonMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Runs of up to four commas collapse to one before splitting, so "10,,,20+5,,25" becomes
        // the entries "10", "20+5" and "25".
        java.lang.String[] reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",").split(",");
        for (java.lang.String reloadAmount : reloadAmounts) {

            java.lang.String bonusAmount = "";
            // The bonus is whatever follows the last "+", and only if something follows it:
            // "20.00+5" gives a bonus of "5", while "20+" gives none.
            if (reloadAmount.lastIndexOf("+") >= 0 && (reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length()) {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }
            // The amount is cut at the first "+", so "20+3+5" gives amount "20" and bonus "5".
            if (reloadAmount.indexOf("+") >= 0) {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            // Copies that stay fixed per loop pass, so each button's listener keeps its own amount
            // and bonus.
            java.lang.String finalReloadAmount = reloadAmount;
            java.lang.String finalBonusAmount = bonusAmount;

            LinearLayout reloadButtonLayout = new LinearLayout(context);
            reloadButtonLayout.setOrientation(LinearLayout.VERTICAL);

            Drawable buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            // The selection is matched by exact string, so the highlighted button is the one whose
            // parsed amount equals the stored one.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }

            // The width is 300 raw pixels, while the margins and padding are converted from dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    300, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(buttonMargin, 0, buttonMargin, 0);

            reloadButtonLayout.setLayoutParams(layoutParams);
            reloadButtonLayout.setBackground(buttonBackground);
            reloadButtonLayout.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
            reloadButtonLayout.setClickable(true);
            reloadButtonLayout.setGravity(Gravity.CENTER);

            reloadButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Reload Amount [" + finalReloadAmount + "], Bonus Amount [" + finalBonusAmount + "]");
                    // Storing the choice and calling refreshView redraws all buttons, so the
                    // highlight moves to this one while the saved scroll position keeps the row
                    // still.
                    selectedReloadAmount = finalReloadAmount;
                    selectedBonusAmount = finalBonusAmount;
                    refreshView();
                }
            });

            TextView reloadButtonAmount = new TextView(context);
            // ".00" is dropped for the label only, so "20.00" shows as "20" while the full string
            // is kept for selection and payment.
            reloadButtonAmount.setText(currencySymbol + reloadAmount.replace(".00", ""));
            reloadButtonAmount.setPadding(0, 0, 0, 0);
            reloadButtonAmount.setAllCaps(false);
            reloadButtonAmount.setGravity(Gravity.CENTER);
            reloadButtonAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            reloadButtonAmount.setTextSize(18.0f);
            reloadButtonAmount.setTextColor(Color.rgb(255, 255, 255));
            reloadButtonAmount.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams reloadButtonTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            reloadButtonAmount.setLayoutParams(reloadButtonTextLayoutParams);

            reloadButtonLayout.addView(reloadButtonAmount);

            if (bonusAmount.isEmpty() == false) {

                TextView reloadButtonBonus = new TextView(context);
                // For a bonus of "5" and a symbol of "$" the label reads "+ $5 BONUS".
                reloadButtonBonus.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                reloadButtonBonus.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                reloadButtonBonus.setAllCaps(false);
                reloadButtonBonus.setGravity(Gravity.CENTER);
                reloadButtonBonus.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                reloadButtonBonus.setTextSize(11.0f);
                reloadButtonBonus.setTextColor(Color.rgb(255, 255, 255));
                reloadButtonBonus.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams reloadButtonBonusTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                reloadButtonBonus.setLayoutParams(reloadButtonBonusTextLayoutParams);

                reloadButtonLayout.addView(reloadButtonBonus);
            }

            reloadButtonContainer.addView(reloadButtonLayout);
        }

        // Restores the horizontal position read before the buttons were removed.
        reloadButtonScrollview.setScrollX(scrollX);

        // White shows a chosen amount, yellow highlights the prompt to choose one.
        int displayPaymentAmountTextColor = ((selectedReloadAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0));
        // With "20.00" and bonus "5" selected and "$" as the symbol this gives "$20 (+ $5 BONUS)";
        // without a bonus it gives "$20".
        java.lang.String displayPaymentAmountText = ((selectedReloadAmount != null) ? (selectedBonusAmount.isEmpty() ? (currencySymbol + selectedReloadAmount.replace(".00", "")) : (currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)")) : "Select reload amount above");
        paymentAmount.setText(displayPaymentAmountText);
        paymentAmount.setTextColor(displayPaymentAmountTextColor);

        // The pay button is enabled only while a reload amount is selected, and its background
        // switches to match.
        boolean processPaymentButtonEnabled = ((selectedReloadAmount != null) ? true : false);
        Drawable disabledBackgroundImageResource = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        Drawable enabledBackgroundImageResource = ((processPaymentButtonEnabled == true) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null) : disabledBackgroundImageResource);
        payButton.setEnabled(processPaymentButtonEnabled);
        payButton.setBackground(enabledBackgroundImageResource);
    }

    /**
     * Holds the fragment so a matching broadcast can call its private refreshView; it reacts only
     * to the right action, the balance-refresh source and a logged-in user.
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

        private BalanceRealexFragment fragment;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED") == false) {
                return;
            }

            Bundle bundle = intent.getExtras();
            // The source tag tells this refresh apart from other app-content requests that send
            // the same action.
            java.lang.String activityId = bundle.getString("com.brarivio.BrariVio.SOURCE");

            if (activityId.equals("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH") == false) {
                return;
            }

            // Without a login the view fields were never assigned in onViewCreated, so refreshing
            // is skipped.
            if (AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false) == false) {
                return;
            }

            // Redraws the screen with the content that has just arrived, keeping the current
            // selection.
            fragment.refreshView();
        }
    }
}
