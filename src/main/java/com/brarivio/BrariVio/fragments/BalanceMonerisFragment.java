/*
 * Shows the logged-in user's virtual card balance and a row of reload-amount buttons, or, when
 * nobody is logged in, hands off to the AccountOverview fragment through TabsActivity.
 * onViewCreated binds the views, loads the background image and starts the entrance animations.
 * onStart registers a receiver, clears the selection, asks the host activity for fresh content and
 * draws the screen. refreshView rebuilds the buttons from the shared app content each time it
 * runs, and each button click stores a selection and calls refreshView again. The select-payment
 * button passes the chosen amounts to the BalanceMonerisPayment fragment.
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

public class BalanceMonerisFragment extends Fragment {

    /**
     * Listens for app-content broadcasts and redraws the owning fragment only when the broadcast
     * came from the balance-refresh request that onStart sends.
     */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        /**
         * Explicit back-reference to the fragment whose view is redrawn; it is set once in the
         * constructor.
         */
        private BalanceMonerisFragment fragment;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("","BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // The source extra tells this screen's own refresh request apart from content
                // fetched for other callers, so only the matching source triggers a redraw.
                String source = intent.getExtras().getString("com.brarivio.BrariVio.SOURCE");

                SharedPreferences sharedPreferences =
                        AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

                if (source.equals("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {

                    // refreshView relies on views bound only for logged-in users, as in onStart.
                    if (userLoggedIn==true) {

                        fragment.refreshView();
                    }
                }
            }
        }
    }

    /**
     * Host context stored on attach and cleared on detach; refreshView uses it to build dialogs,
     * button layouts and text views.
     */
    Context context;

    FrameLayout frameLayout;

    /**
     * The view fields below are bound only in the logged-in branch of onViewCreated, so they stay
     * null for logged-out users.
     */
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button selectPaymentMethodButton;

    /**
     * A null value means no reload amount is chosen: the payment button stays disabled and the
     * prompt text shows.
     */
    String selectedReloadAmount = null;
    /**
     * An empty string means the chosen amount carries no bonus; it is kept non-null so isEmpty can
     * be called without a null check.
     */
    String selectedBonusAmount = "";

    /**
     * Each onStart creates a new receiver and registers it, and the matching onStop unregisters
     * it, so registration follows the visible lifecycle.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * The Context and Activity overloads both store the host in the same field, so the result does
     * not change whether one or both are called.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO","Inside BalanceMonerisFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO","Inside BalanceMonerisFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads use this one assignment to set the host context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO","Inside BalanceMonerisFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_balance_moneris, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        try {
            SharedPreferences sharedPreferences =
                    AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

            // Arguments are read before the login check, so this fragment expects a non-null
            // arguments bundle even when the user is logged in.
            String preLoginFragmentId = this.getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // When logged out, the fragment replaces itself with AccountOverview and binds none of
            // its own views.
            if (userLoggedIn == false) {

                HashMap<String, String> extras = new HashMap<>();

                extras.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                extras.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // The extras map holds only strings, so the back-button flag is sent as "Y" or
                // "N".
                extras.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton ? "Y" : "N"));

                extras.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");

                extras.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");

                extras.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                extras.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");

                extras.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, extras);

            } else {

                // getJSONObject and getString throw JSONException when "styles" or the URL is
                // missing; the catch below then logs the error and skips the rest of the view
                // setup.
                String viewBackgroundImageUrl =
                        AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                // This ImageView is never added to the layout; it only serves as Picasso's target
                // so the loaded drawable can be read back in onSuccess.
                final ImageView ivViewBackgroundImage = new ImageView(view.getContext());

                // Assigned before the image load starts because the asynchronous callback reads
                // this field.
                this.frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_moneris_container);

                Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(ivViewBackgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                        String viewBackgroundImageBlur =
                                AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // The whole condition reduces to "non-empty and not Y", which keeps the
                        // image unblurred; an empty flag or "Y" goes to the blur branch.
                        if ((viewBackgroundImageBlur.isEmpty()==false) &&
                                (viewBackgroundImageBlur.isEmpty()==true
                                        || viewBackgroundImageBlur.equals("Y")==false
                                )
                                ) {

                            BalanceMonerisFragment.this.frameLayout.setBackground(ivViewBackgroundImage.getDrawable());

                        } else {

                            try {

                                // The blur branch casts the drawable to BitmapDrawable. The image
                                // is shrunk to a quarter of its size, blurred, then scaled up four
                                // times. For example, 1080x1920 becomes 270x480 and then 1080x1920
                                // again, so the blur runs on one sixteenth of the pixels.
                                Bitmap originalImage = ((BitmapDrawable) ivViewBackgroundImage.getDrawable()).getBitmap();
                                Bitmap bitmap = originalImage;

                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                                bitmap = AppManager.getInstance().blurImage(bitmap);

                                // Integer truncation can make the result a few pixels smaller than
                                // the original. For example, a width of 1001 becomes 250, then
                                // 1000.
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                                ivViewBackgroundImage.setImageBitmap(bitmap);

                                BalanceMonerisFragment.this.frameLayout.setBackground(ivViewBackgroundImage.getDrawable());

                            } catch (OutOfMemoryError e) {

                                // On OutOfMemoryError the ImageView still holds the unblurred
                                // drawable unless setImageBitmap already ran, so that drawable is
                                // used as the background.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                BalanceMonerisFragment.this.frameLayout.setBackground(ivViewBackgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError() {

                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });


                // Like the styles lookup, a missing "balance" object or card name throws
                // JSONException and skips the remaining bindings.
                String virtualCardName =
                        AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");

                TextView textVirtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
                textVirtualCardName.setText(virtualCardName);

                this.virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);


                this.reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                this.reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                this.paymentAmount = (TextView) view.findViewById(R.id.text_balance_moneris_payment_amount);


                this.selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);
                // The button is enabled only when refreshView has found a selected amount, so the
                // "0" defaults below apply only if it is clicked some other way.
                this.selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // Amounts are passed as the raw strings parsed from the reload list, such
                        // as "25.00" and "5", not as numbers.
                        String reloadAmount = (BalanceMonerisFragment.this.selectedReloadAmount != null ? BalanceMonerisFragment.this.selectedReloadAmount : "0");
                        String bonusAmount = (BalanceMonerisFragment.this.selectedBonusAmount.isEmpty()==false ? BalanceMonerisFragment.this.selectedBonusAmount : "0");

                        HashMap<String,String> extras = new HashMap<>();

                        extras.put("com.brarivio.BrariVio.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        extras.put("com.brarivio.BrariVio.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                        ((TabsActivity)BalanceMonerisFragment.this.getActivity()).displayFragment("BalanceMonerisPayment","Payment Details", true, extras);
                    }
                });

                // Each entrance animation is loaded once, and the slide-in-left instance is shared
                // by the call-to-action text and the button scroll view.
                Animation slideInTopFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
                Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout balanceMonerisBottomContainer = (RelativeLayout) view.findViewById(R.id.balance_moneris_bottom_container);

                TextView textVirtualCardCallToAction = (TextView)view.findViewById(R.id.text_virtual_card_call_to_action);

                virtualCardContainer.startAnimation(slideInTopFadeIn);
                textVirtualCardCallToAction.startAnimation(slideInLeftFadeIn);
                this.reloadButtonScrollview.startAnimation(slideInLeftFadeIn);
                balanceMonerisBottomContainer.startAnimation(slideInBottomFadeIn);
            }

        } catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * The order matters: register the receiver first so a refresh broadcast cannot be missed, then
     * reset the selection, request the data, and draw.
     */
    @Override
    public void onStart() {
        Log.i("INFO","Inside BalanceMonerisFragment onStart...");

        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");

        this.broadcastReceiver = new BalanceMonerisFragmentReceiver(this);

        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps away from this receiver.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            this.getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        } else {

            this.getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        // Returning to the screen always starts with no reload amount selected.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // The customer is fetched only once per app session, when none is cached and a user is
        // logged in.
        if (AppManager.getInstance().monerisCustomer == null && userLoggedIn == true) {

            //**** Fetch Moneris Customer via Parent Activity ****
            ((BaseActivity) this.getActivity()).monerisGetCustomer();
        }

        ((BaseActivity) this.getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Draws right away from the cached app content; the receiver redraws again when the
        // refresh requested above is broadcast.
        if (userLoggedIn==true) {

            refreshView();
        }
    }

    /**
     * Unregisters the receiver registered in onStart, so no redraws reach the fragment while it is
     * stopped.
     */
    @Override
    public void onStop() {
        Log.i("INFO","Inside BalanceMonerisFragment onStop...");

        super.onStop();

        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * The context is dropped here, so refreshView must not run after detach because it builds
     * views and dialogs from this.context.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside BalanceMonerisFragment onDetach...");

        super.onDetach();

        this.context = null;
    }

    /**
     * Rebuilds the whole screen state from the shared app content and the two selection fields. It
     * is called from onStart, from the receiver, and from each reload button click, so it must be
     * safe to repeat; it clears and recreates every button on each call.
     */
    private void refreshView() {

        Log.i("INFO","Refresh View...");

        // Selecting a reload amount is what enables the payment button; the bonus value plays no
        // part in this.
        boolean paymentMethodSelected = false;

        if (this.selectedReloadAmount != null) {

            paymentMethodSelected = true;
        }

        // Starts with the disabled drawable and switches to the enabled one only when an amount is
        // selected.
        Drawable buttonSelectPaymentMethodDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (paymentMethodSelected == true) {

            buttonSelectPaymentMethodDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }


        String currencySymbol = AppManager.getInstance().getCurrencySymbol();


        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // This flag persists across launches, so the download-credit alert appears at most once
        // per stored preferences.
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        //**** Display Download App Credit Alert ****
        String downloadCredit =  AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // The alert shows only when the configured credit is above zero and has not yet been
        // shown. For example, "5.00" with the flag false shows it and then sets the flag.
        if (Double.valueOf(downloadCredit) > 0
                && downloadCreditAlertDisplayed==false) {

            String firstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");

            String alertTitle = "";

            // Without a stored first name, a localized generic title is used instead of addressing
            // the user by name.
            if (firstName.isEmpty())
                alertTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONGRATULATIONS");
            else
                alertTitle = "Congratulations, " + firstName + "!";

            String alertMessage =
                    "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " +
                            AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();

            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    dialogInterface.dismiss();
                }
            });

            alertDialog.show();


            // The flag is written after show, with commit, so it is saved synchronously before
            // refreshView returns; later refreshes in the same visit skip the alert.
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("com.brarivio.BrariVio.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            sharedPreferencesEditor.commit();
        }


        // optJSONObject and optString return an empty string for a missing amount, so the label
        // then shows just the currency symbol.
        String virtualCardBalanceAmount =
                AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        this.virtualCardBalance.setText(currencySymbol + virtualCardBalanceAmount);

        // The horizontal scroll offset is saved before the buttons are removed and restored after
        // they are rebuilt, so tapping a button does not jump the row back to the start.
        int scrollPosition = this.reloadButtonScrollview.getScrollX();


        this.reloadButtonContainer.removeAllViews();

        int padding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int margin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Runs of two or three commas collapse to one, so "10.00,,25.00+5" splits into two
        // entries. An empty list still splits into one empty entry, which produces one button.
        String reloadAmounts =
                AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",");

        for (String reloadAmount : reloadAmounts.split(",")) {

            String bonusAmount = "";

            // Entries use the form amount+bonus: "25.00+5" gives bonus "5". A trailing plus, as in
            // "25.00+", leaves the bonus empty because nothing follows it.
            if (reloadAmount.lastIndexOf("+") >= 0
                    && (reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length()) {

                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }

            // The amount is the text before the first plus, so "25.00+5" becomes "25.00"; entries
            // without a plus stay unchanged.
            if (reloadAmount.indexOf("+") >= 0) {

                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            LinearLayout linearLayout = new LinearLayout(this.context);

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackground(AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null));

            // The highlight is matched on the amount alone, so two entries with the same amount
            // but different bonuses would both appear selected.
            if (this.selectedReloadAmount != null
                    && reloadAmount.equals(this.selectedReloadAmount)) {

                linearLayout.setBackground(AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null));
            }

            // The button width is 300 raw pixels, while padding and margins are converted from dp
            // values above.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(margin, 0, margin, 0);

            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setPadding(padding, padding, padding, padding);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER);

            // Final copies let each click listener capture its own entry's values, not the loop
            // variable.
            final String clickedReloadAmount = reloadAmount;
            final String clickedBonusAmount = bonusAmount;

            // A click stores this entry's amount and bonus, then redraws, which updates the
            // highlight, the payment text and the button state in one pass.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO","Selected Reload Amount [" + clickedReloadAmount + "], Bonus Amount [" + clickedBonusAmount + "]");

                    BalanceMonerisFragment.this.selectedReloadAmount = clickedReloadAmount;
                    BalanceMonerisFragment.this.selectedBonusAmount = clickedBonusAmount;

                    refreshView();
                }
            });


            TextView textView = new TextView(this.context);

            // Removes every ".00" from the shown label, so "25.00" shows as "25"; the stored
            // amount keeps its decimals.
            textView.setText(currencySymbol + reloadAmount.replace(".00", ""));

            textView.setPadding(0, 0, 0, 0);
            textView.setAllCaps(false);

            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textView.setTextSize(18);
            textView.setTextColor(Color.rgb(255,255,255));
            textView.setBackgroundColor(Color.TRANSPARENT);

            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            linearLayout.addView(textView);


            // The bonus line is added only for entries that carry a bonus, which gives those
            // buttons two stacked lines.
            if (bonusAmount.isEmpty()==false) {

                TextView textBonusAmount = new TextView(this.context);

                textBonusAmount.setText("+ " + currencySymbol + bonusAmount + " FREE");

                textBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textBonusAmount.setAllCaps(false);

                textBonusAmount.setGravity(Gravity.CENTER);
                textBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textBonusAmount.setTextSize(11);
                textBonusAmount.setTextColor(Color.rgb(255,255,255));
                textBonusAmount.setBackgroundColor(Color.TRANSPARENT);

                textBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                linearLayout.addView(textBonusAmount);
            }

            this.reloadButtonContainer.addView(linearLayout);
        }

        this.reloadButtonScrollview.setScrollX(scrollPosition);


        // The yellow prompt color and text are the default, and are replaced only when an amount
        // is selected.
        int paymentAmountTextColor = Color.rgb(255,255,0);

        String paymentAmountText = "Select reload amount above";

        if (this.selectedReloadAmount != null) {

            paymentAmountTextColor = Color.rgb(255,255,255);

            // For example, a selection of "25.00" with bonus "5" and a "$" symbol reads "$25 (+ $5
            // FREE)".
            paymentAmountText = currencySymbol + this.selectedReloadAmount.replace(".00", "");

            if (this.selectedBonusAmount.isEmpty()==false) {

                paymentAmountText += " (+ " + currencySymbol + this.selectedBonusAmount + " FREE)";
            }
        }

        this.paymentAmount.setText(paymentAmountText);
        this.paymentAmount.setTextColor(paymentAmountTextColor);

        // The enabled state and the drawable come from the same flag, so the button looks enabled
        // exactly when it accepts clicks.
        this.selectPaymentMethodButton.setEnabled(paymentMethodSelected);
        this.selectPaymentMethodButton.setBackground(buttonSelectPaymentMethodDrawable);
    }

}
