/*
 * Runs the billing step of a plan sign-up. It shows the chosen plan and takes a card from the
 * Stripe widget, or else a source saved on the cached Stripe customer. Coupon and referral codes
 * are kept only after a web service accepts them. Register turns the card into a token (or picks
 * the saved source) and posts it to a subscribe service; a reply without an error flag leads to
 * processSuccessfulPayment, which queues follow-up requests and then opens the summary screen.
 * refreshView redraws the labels and the register button from the widget card, the AppManager
 * card, the cached customer JSON and the two code fields.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetWashMemberClubAddBillingStripeFragment extends Fragment
{
    /**
     * Host context stored by onAttachToContext and set to null in onDetach; every dialog builder
     * and the keyboard lookup read it, so those calls rely on the fragment being attached.
     */
    Context context;
    /**
     * Created anew in each onStart and unregistered in onStop, so the start and stop callbacks
     * keep registration paired.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Payment-method label; refreshView writes either a prompt or a brand plus last four digits
     * into it, and tapping it shows or hides the card panel.
     */
    TextView cardName;
    CardInputWidget stripeCardInputWidget;
    /**
     * Holds the card widget and its done button; hidden when the view is set up and afterwards
     * shown or hidden only by toggleStripeCardInputContainer or the done button.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Done button of the card panel; its text and colour come from
     * updateStripeCardInputCompleteButton.
     */
    TextView stripeCardInputCompleteButton;
    TextView couponCode;
    TextView referralCode;
    /**
     * Disabled while a payment is in progress; refreshView restores its text, enabled state and
     * background.
     */
    Button registerButton;
    ImageView enterCouponCodeButton;
    ImageView enterReferralCodeButton;
    ImageView selectPaymentMethodButton;
    /**
     * Set only after validateReferralCode gets a reply whose error flag is false; null means no
     * code, which refreshView shows as a yellow prompt and processSuccessfulPayment skips.
     */
    String referralCodeValue = null;
    /**
     * Set only after validateCouponCode gets a reply whose error flag is false; null means no
     * code, so no coupon is processed and the order details carry an empty coupon.
     */
    String couponCodeValue = null;
    FrameLayout frameLayout;
    /**
     * Starts empty and is replaced in processSuccessfulPayment by a lowercase random UUID, which
     * the order-details and coupon requests built afterwards read from this field.
     */
    String sTransactionId = "";

    /**
     * Only logs and hands the context to onAttachToContext.
     */
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Also stores the host as context, for platforms that call only the Activity overload.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Shared by both onAttach overloads so the context is stored in one place.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    /**
     * Does nothing beyond logging; all view setup waits for onViewCreated, when the inflated views
     * exist.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreate...");
    }

    /**
     * Inflates the layout without attaching it to container, since the framework adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreateView...");

        View view = null;

       view = inflater.inflate(R.layout.fragment_pet_wash_member_club_add_billing_stripe, container, false);

        return view;
    }

    /**
     * Wires every control once the layout exists, then calls refreshView so the first frame
     * already reflects any card or customer held in AppManager.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onViewCreated...");

        // Assumes the arguments hold a serializable map under this key with the plan name, monthly
        // price and id stored as strings.
        Bundle args = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)args.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sSelectedPlanName = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME");
        String sSelectedPlanMonthlyPrice = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sSelectedPlanId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");

        ImageView backButton = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_add_billing_back_button);

        // Going back hands the same parameter map to the plan screen, so the plan data travels
        // with it.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed BACK");

                // playSoundEffect(0) plays the standard click sound, as SoundEffectConstants.CLICK
                // is 0; the same call appears in the other listeners.
                v.playSoundEffect(0);

                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        TextView textPlanName = (TextView)view.findViewById(R.id.text_pet_wash_membership_plan_name);

        textPlanName.setText(sSelectedPlanName);

        TextView textPlanPrice = (TextView)view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Strips a whole-currency suffix: a price of "9.00" becomes "9", while "9.50" is left as
        // it is; replace acts on every occurrence, not only at the end.
        sSelectedPlanMonthlyPrice = sSelectedPlanMonthlyPrice.replace(".00", "");

        // With a symbol of "$", the example above is shown as "$9 Per Month".
        sSelectedPlanMonthlyPrice = currencySymbol + sSelectedPlanMonthlyPrice + " Per Month";

        textPlanPrice.setText(sSelectedPlanMonthlyPrice);

        referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);

        // The value label and its arrow icon open the same dialog, so both listeners call
        // enterReferralCodeButtonPressed.
        referralCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.playSoundEffect(0);

                enterReferralCodeButtonPressed();
            }
        });

        enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
        // setColorFilter tints the arrow icon white; the coupon and payment icons get the same
        // tint.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.playSoundEffect(0);

                enterReferralCodeButtonPressed();
            }
        });

        couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);

        // As with the referral code, both the label and its icon lead to
        // enterCouponCodeButtonPressed.
        couponCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.playSoundEffect(0);

                enterCouponCodeButtonPressed();
            }
        });

        enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.playSoundEffect(0);

                enterCouponCodeButtonPressed();
            }
        });

        cardName = (TextView) view.findViewById(R.id.text_pet_wash_membership_payment_method);

        // Tapping the card label shows or hides the card panel rather than opening a separate
        // picker.
        cardName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                v.playSoundEffect(0);

                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                v.playSoundEffect(0);

                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);

        // Starts hidden; only the toggle makes it visible.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Each widget event re-evaluates the done button, because whether getCard returns a card
        // can change after any of these events.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener()
        {
            @Override
            public void onFocusChange(String focusField)
            {
                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                updateStripeCardInputCompleteButton();

            }

            @Override
            public void onCardComplete()
            {
                Log.i("INFO", "Stripe Card Number Complete");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete()
            {
                Log.i("INFO", "Stripe Expiration Date Complete");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete()
            {
                Log.i("INFO", "Stripe CVC Complete");

                updateStripeCardInputCompleteButton();
            }
        });

        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hides the soft keyboard using the focused view's window token; with no focused
                // view there is no token, so the call is skipped.
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if(getActivity() != null && getActivity().getCurrentFocus() != null)
                    mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                // The panel closes whether or not a card was entered, so Cancel and Save Card
                // behave the same here.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Copies the widget card into AppManager only when nothing is stored there yet, so
                // a card stored earlier is kept; the widget card still takes priority in
                // refreshView and on register.
                if(stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null)
                {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Redraws so the label shows the card and the register button reflects whether a
                // card is now available.
                refreshView();
            }
        });

        // Sets the done button's initial text before the user touches the widget.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_register);

        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed REGISTER");

                v.playSoundEffect(0);

                // Shows the processing text and disables the button so a second tap cannot start
                // another payment; refreshView later resets both on failure.
                registerButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                registerButton.setEnabled(false);

                // A fresh widget card or a card kept in AppManager leads to tokenizing; otherwise
                // the customer's saved source id is sent without a new token.
                if(stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null)
                {
                    try
                    {
                        // The client is built on each tap with the publishable key from
                        // AppManager.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                        // The widget card wins over the stored card when both exist; the token is
                        // created asynchronously, and only its callbacks continue the flow.
                        stripe.createToken(stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard, new TokenCallback()
                        {
                            @Override
                            public void onSuccess(Token token)
                            {
                                String sStripeTokenId = token.getId();

                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sStripeTokenId + "]");

                                // The plan id captured from the arguments goes with the token id
                                // to the subscribe service.
                                subscribeCustomer(sStripeTokenId, sSelectedPlanId);
                            }

                            @Override
                            public void onError(Exception error)
                            {
                                // Wraps the library's localized message in the user-facing text
                                // before showing it.
                                String sErrorMessage = "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.";

                                displayChargeProcessingError(sErrorMessage);

                                // Resets the register button's text and enabled state after the
                                // failure.
                                refreshView();
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        // Catches exceptions thrown before any callback runs, such as from
                        // creating the client, and handles them like a token error.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        refreshView();
                    }
                }
                else
                {
                    // Uses the customer's default source id; it is sent in the same field that
                    // otherwise carries a token id.
                    String sCustomerSourceId = "";

                    // With no cached customer, this branch makes no request.
                    if(AppManager.getInstance().stripeCustomer != null)
                    {
                        sCustomerSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

                        // Without a default source, use the last card saved for the customer
                        if(sCustomerSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
                        {
                            JSONArray dataArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                            // Each pass overwrites the id, so the last entry's id is kept; for
                            // entries with ids a then b the value sent is b.
                            for(int i = 0; i < dataArray.length(); i++)
                            {
                                JSONObject jsonData = dataArray.optJSONObject(i);

                                sCustomerSourceId = jsonData.optString("id");
                            }
                        }

                        // Runs even when the id stays empty, for instance when the customer has
                        // neither a default source nor any entries.
                        subscribeCustomer(sCustomerSourceId, sSelectedPlanId);
                    }
                }
            }
        });

        // Draws the initial state, including a saved card from the cached customer if that record
        // is already present.
        refreshView();
    }

    /**
     * Listens for the customer-received broadcast while the fragment is started, then asks the
     * host to fetch the customer.
     */
    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // The receiver is registered before the customer request below, so a broadcast sent as
        // soon as the request completes is not missed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new PetWashMemberClubAddBillingStripeFragmentReceiver(this);

        // From Android 13 the receiver is registered as not exported, so other apps cannot send to
        // it; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    /**
     * Unregisters the receiver created in onStart; the two calls must stay paired, since
     * unregistering a receiver that is not registered throws.
     */
    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStop...");

        super.onStop();

        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Clears the stored context once the fragment leaves its host.
     */
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();

        context = null;
    }

    /**
     * Redraws the fragment when the customer-received action arrives, which lets refreshView pick
     * up the saved card from the fresh customer record.
     */
    public class PetWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver
    {
        /**
         * Reference to the fragment to refresh; it is the same instance that created the receiver
         * in onStart.
         */
        private PetWashMemberClubAddBillingStripeFragment fragment;

        public PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "PetWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter lists only this action, and the check keeps any other action from
            // triggering a redraw.
            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
            {
                this.fragment.refreshView();
            }
        }
    }

    /**
     * Picks the card label, text colour and register button state in order of priority: a card in
     * the widget, then a card stored in AppManager, then the saved sources of the cached customer.
     * With none of them, the button stays disabled under a yellow prompt.
     */
    private void refreshView()
    {
        Log.i("", "Refresh View...");

        // Optional style colour for the enabled button; only values containing "rgb" replace the
        // drawable resource.
        String sMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean enableRegisterButton = false;
        // These defaults, a disabled drawable, the prompt text and yellow text, stay in place when
        // no card source is found.
        Drawable processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        String cardDisplayName = "Please select a card";
        int colorText = Color.rgb(255, 255, 0);

        // The cached customer is consulted only when neither a widget card nor a stored card
        // exists.
        if(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null)
        {
            if (AppManager.getInstance().stripeCustomer != null)
            {
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
                {
                    JSONArray dataArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    String cardBrand = null;
                    String cardLast4 = null;

                    // Stops at the entry whose id equals the default source; if none matches, the
                    // last entry's brand and digits remain. Example: default "b" with entries a
                    // (BrandA, 1111) and b (BrandB, 4444) gives "BrandB (**** 4444)".
                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        JSONObject sourceObject = dataArray.optJSONObject(i);

                        cardBrand = sourceObject.optString("brand");
                        cardLast4 = sourceObject.optString("last4");

                        if (sourceObject.optString("id") != null && sourceObject.optString("id").equals(defaultSource))
                            break;
                    }

                    // optString yields an empty string rather than null, so this holds whenever
                    // the loop ran at least once; with an empty array both stay null and the
                    // button remains disabled.
                    if (cardBrand != null && cardLast4 != null)
                    {
                        cardDisplayName = cardBrand + " (**** " + cardLast4 + ")";
                        enableRegisterButton = true;
                        processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                        // A style value containing "rgb" is converted to a colour by AppManager
                        // and drawn as a rectangle with 8dp corners, converted to pixels, in place
                        // of the enabled drawable.
                        if(!sMembershipActionButtonColor.isEmpty() && sMembershipActionButtonColor.indexOf("rgb") >= 0)
                        {
                            int buttonColor = AppManager.getInstance().getColorWithRGB(sMembershipActionButtonColor);
                            GradientDrawable buttonDrawable = new GradientDrawable();

                            processPaymentButtonDrawable = buttonDrawable;

                            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                            buttonDrawable.setColor(buttonColor);
                        }

                       // White text marks a usable card, against yellow for the prompt.
                       colorText = Color.rgb(255, 255, 255);
                    }
                }
            }
        }
        else
        {
            // The widget card is shown in preference to the stored one, matching the order used
            // when registering.
            if(stripeCardInputWidget.getCard() != null)
                cardDisplayName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            else
                cardDisplayName = AppManager.getInstance().creditDebitCard.getBrand()  + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

            // Any card in hand enables the button with the enabled drawable, which the style
            // colour replaces when one is set.
            enableRegisterButton = true;
            processPaymentButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            if(!sMembershipActionButtonColor.isEmpty() && sMembershipActionButtonColor.indexOf("rgb") >= 0)
            {
                int buttonColor = AppManager.getInstance().getColorWithRGB(sMembershipActionButtonColor);
                GradientDrawable buttonDrawable = new GradientDrawable();

                processPaymentButtonDrawable = buttonDrawable;

                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable.setColor(buttonColor);
            }

            colorText = Color.rgb(255, 255, 255);
        }

        cardName.setText(cardDisplayName);
        cardName.setTextColor(colorText);

        // Coupon and referral labels show the validated code in white, or a yellow prompt while
        // the field is null.
        String couponCodeText = "Enter to save";
        int couponCodeColor = Color.rgb(255, 255, 0);
        if(couponCodeValue != null)
        {
            couponCodeText = couponCodeValue;
            couponCodeColor = Color.rgb(255, 255, 255);
        }

        couponCode.setText(couponCodeText);
        couponCode.setTextColor(couponCodeColor);

        String referralCodeText = "Enter to save";
        int referralCodeColor = Color.rgb(255, 255, 0);
        if(referralCodeValue != null)
        {
            referralCodeText = referralCodeValue;
            referralCodeColor = Color.rgb(255, 255, 255);
        }

        referralCode.setText(referralCodeText);
        referralCode.setTextColor(referralCodeColor);

        // Resetting the text here also undoes the processing text set by the register button,
        // which is why failure paths call refreshView.
        registerButton.setText("Register");
        registerButton.setEnabled(enableRegisterButton);
        registerButton.setBackground(processPaymentButtonDrawable);
    }

    /**
     * Opens a dialog with a custom layout. Done trims the input and either warns about an empty
     * value or sends it for validation, while Cancel only closes the dialog.
     */
    private void enterReferralCodeButtonPressed()
    {
        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(0);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // The layout is inflated with no parent because the dialog supplies its own container.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);

        alertDialog.setView(dialogView);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);

        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(0);

                alertDialog.dismiss();
            }
        });

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_referral_code_done);

        buttonDone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText referralCodeEntered = (EditText)dialogView.findViewById(R.id.input_referral_code);
                String sReferralCodeEnteredValue = referralCodeEntered.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCodeEnteredValue + "]");

                v.playSoundEffect(0);

                // The entry dialog closes before validation starts, so any alert that follows
                // appears on its own.
                alertDialog.dismiss();

                // Whitespace-only input is empty after the trim and gets the missing-code alert,
                // with no request sent.
                if(sReferralCodeEnteredValue.isEmpty())
                {
                    displayMissingReferralCodeAlert();
                }
                else
                {
                    validateReferralCode(sReferralCodeEnteredValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Single-button alert; OK only dismisses it, and the stored code is left unchanged.
     */
    private void displayMissingReferralCodeAlert()
    {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the server's error text or a fixed message; referralCodeValue is not changed, so a
     * previously accepted code stays.
     */
    private void displayReferralCodeErrorAlert(String sErrorText)
    {
        Log.i("INFO", "Display Referral Code Error Alert [" + sErrorText + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorText);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as the referral dialog, using the coupon layout and validateCouponCode.
     */
    private void enterCouponCodeButtonPressed()
    {
        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(0);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);

        alertDialog.setView(dialogView);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);

        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(0);

                alertDialog.dismiss();
            }
        });

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_coupon_code_done);

        buttonDone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText couponCodeEntered = (EditText)dialogView.findViewById(R.id.input_coupon_code);
                String sCouponCodeEnteredValue = couponCodeEntered.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCodeEnteredValue + "]");

                v.playSoundEffect(0);

                alertDialog.dismiss();

                if(sCouponCodeEnteredValue.isEmpty())
                {
                    displayMissingCouponCodeAlert();
                }
                else
                {
                    validateCouponCode(sCouponCodeEnteredValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Single-button alert for an empty coupon entry; no request is made and couponCodeValue keeps
     * its value.
     */
    private void displayMissingCouponCodeAlert()
    {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the server's error text or a fixed message; couponCodeValue is not changed, so a
     * previously accepted coupon stays.
     */
    private void displayCouponCodeErrorAlert(String sErrorText)
    {
        Log.i("INFO", "Display Coupon Code Error Alert [" + sErrorText + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorText);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * GONE becomes VISIBLE; any other state, VISIBLE or INVISIBLE, becomes GONE. The redraw
     * afterwards keeps the card label current.
     */
    private void toggleStripeCardInputContainer()
    {
        int criteria = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;

        stripeCardInputWidgetContainer.setVisibility(criteria);

        refreshView();
    }

    /**
     * A card from the widget turns the done button into a dark red Save Card; without one it reads
     * Cancel in grey.
     */
    private void updateStripeCardInputCompleteButton()
    {
        String sCompleteButtonText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int buttonTextColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(sCompleteButtonText);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }

    /**
     * Shared by token, subscribe and parse failures; it only shows the message, so callers call
     * refreshView themselves.
     */
    private void displayChargeProcessingError(String sMessage)
    {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs after the subscribe service confirms. The transaction id is created first because the
     * order-details and coupon requests read sTransactionId when they are built. The order, plan,
     * coupon and referral requests are queued without waiting on each other, and only the
     * order-details reply has a follow-up.
     */
    private void processSuccessfulPayment(String sStripeSubscriptionId)
    {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "]");

        sTransactionId = UUID.randomUUID().toString();

        sTransactionId = sTransactionId.toLowerCase();

        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // The button stays disabled with the success text; the screen is left through the dialog
        // below.
        registerButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PAYMENT_SUCCESSFUL"));

        // Builds a short order reference: a UUID such as 3f2a9c1e-7b4d-4e8a-9f01-23456789abcd
        // loses its first hyphen, giving 3f2a9c1e7b4d-4e8a-..., and the first 10 characters,
        // upper-cased, give 3F2A9C1E7B.
        String sOrderRefId = UUID.randomUUID().toString();

        sOrderRefId = sOrderRefId.replaceFirst("-",  "");
        sOrderRefId = sOrderRefId.substring(0, 10);
        sOrderRefId = sOrderRefId.toUpperCase();

        // Plan id and name are read again from the arguments, as they are not kept in fields.
        Bundle args = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String sSelectedPlanName = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME");

        saveSubscriptionOrderDetails(sOrderRefId, sSelectedPlanId, sStripeSubscriptionId);

        savePetPlan(sStripeSubscriptionId);

        // Codes are sent only if they were validated earlier; the coupon request passes N as its
        // processed value.
        if(couponCodeValue != null)
            processCouponCode(couponCodeValue,"N");

        if(referralCodeValue != null)
            processReferralCode(referralCodeValue);

        try
        {
            // Tags the push-notification user with an active subscription; a JSON error is only
            // logged and does not stop the flow.
            JSONObject jsonTags = new JSONObject();

            jsonTags.put("activeSubscription", "Y");

            OneSignal.sendTags(jsonTags);
        }
        catch (JSONException e)
        {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Records the sent tag in the app's private preferences; commit writes synchronously on
        // this thread.
        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Registration Complete!");
        // The order reference shown here is the same orderid sent by saveSubscriptionOrderDetails.
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sSelectedPlanName + ". Your order ID is " + sOrderRefId + ".");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Navigation happens only after the user acknowledges the dialog.
                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    /**
     * Switches the host to the summary screen with no parameter map.
     */
    public void displayNextView()
    {
        Log.i("INFO", "Display Next View...");

        HashMap<String, Object> nextParameters = null;

        ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false , nextParameters);
    }

    // URL-encodes a value placed in a query string
    private static String encodeQueryValue(String value)
    {
        // A null value is returned as null without trying to encode it.
        if(value == null)
            return null;

        try
        {
            // Form-encodes the value, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is supported on every Java platform, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
    }

    /**
     * Asks the validation service whether a referral code is usable for the stored user email.
     * Only a reply whose error flag is false stores the code and redraws; every other outcome
     * shows an alert.
     */
    private void validateReferralCode(final String referralCodeToValidate)
    {
        Log.i("INFO", "Validate Referral Code [" + referralCodeToValidate + "]");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String sFullUrl = "https://www.service-host.example/ws/mobile/validatereferralcode.php";

        // The app id is appended as returned, while email and code go through encodeQueryValue.
        sFullUrl += "?appid=" + AppManager.getInstance().getAppId();
        sFullUrl += "&email=" + encodeQueryValue(email);
        sFullUrl +="&referralcode=" + encodeQueryValue(referralCodeToValidate);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try
                {
                    // getBoolean throws when error is missing or cannot be read as a boolean,
                    // which the catch below turns into the generic alert.
                    if(response.getBoolean("error"))
                    {
                        String errorMessage = response.getString("errorMessage");

                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        // The code is stored only now, so a rejected code never reaches
                        // processSuccessfulPayment.
                        referralCodeValue = referralCodeToValidate;

                        refreshView();
                    }
                }
                catch (JSONException e)
                {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // With a null body, Volley's constructor without a method argument sends a GET.
        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, null, listener, responseError);
        // Caching is off so each check reaches the server; the retry count of -1 in the policy
        // below means Volley does not resend after a failure.
        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "]");
    }

    /**
     * Same pattern as validateReferralCode, adding the stored location id and fixed values: a
     * total of 0.00, source MEMBER and empty rfid and planid.
     */
    private void validateCouponCode(final String couponCodeToValidate)
    {
        Log.i("INFO", "Validate Coupon Code [" + couponCodeToValidate + "]");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = userPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String sFullUrl = "https://www.service-host.example/ws/mobile/validatecouponcode.php";

        sFullUrl += "?appid=" + AppManager.getInstance().getAppId();
        // The location id is appended as stored, without encoding.
        sFullUrl += "&locationid=" + locationId;
        sFullUrl += "&email=" + encodeQueryValue(email);
        sFullUrl +="&couponcode=" + encodeQueryValue(couponCodeToValidate);
        sFullUrl +="&total=0.00";
        sFullUrl += "&source=MEMBER";
        sFullUrl += "&rfid=";
        sFullUrl += "&planid=";

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try
                {
                    if(response.getBoolean("error"))
                    {
                        String errorMessage = response.getString("errorMessage");

                        displayCouponCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        // The coupon is stored only after acceptance, and
                        // saveSubscriptionOrderDetails and processCouponCode read it from this
                        // field.
                        couponCodeValue = couponCodeToValidate;

                        refreshView();
                    }
                }
                catch (JSONException e)
                {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, null, listener, responseError);
        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "]");
    }

    /**
     * Posts the user, plan, location, billing zip and the Stripe token or saved source id to the
     * subscribe service. The reply's stripeSubscriptionId is what moves the flow on, and every
     * failure shows an alert and calls refreshView to re-enable the register button.
     */
    private void subscribeCustomer(String sStripeTokenId, String sSelectedPlanId)
    {
        Log.i("INFO", "Subscribe Customer... Token ID [" + sStripeTokenId + "], Subscription Plan ID [" + sSelectedPlanId + "]");

        // User values come from the app's private preferences, with empty strings as defaults when
        // a key is absent.
        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = userPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String billingZipCode = userPreferences.getString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", "");

        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("source", sStripeTokenId);
        params.put("planid", sSelectedPlanId);
        params.put("locationid", locationId);
        params.put("transactionid", sTransactionId);
        params.put("billingzipcode", billingZipCode);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try
                {
                    if (response.getBoolean("error"))
                    {
                        String sError = response.getString("errorMessage");

                        // The server's message is shown as is, and the redraw brings back the
                        // Register button.
                        displayChargeProcessingError(sError);

                        refreshView();
                    }
                    else
                    {
                        // getString throws when the id is missing, sending the flow to the catch
                        // and its error alert instead of the success path.
                        String stripeSubscriptionId = response.getString("stripeSubscriptionId");

                        processSuccessfulPayment(stripeSubscriptionId);
                    }
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // No network response exists for timeouts and connection failures
                String sStatusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // Raw body bytes are decoded with the platform default charset, for the log only.
                String sRawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        String sFullUrl = "https://www.service-host.example/ws/mobile/stripesubscribecustomer.php";

        // A non-null body makes Volley send a POST with the parameter map as JSON.
        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, new JSONObject(params), listener, responseError)
        {
            // The access token from AppManager is read each time Volley asks for headers and is
            // the only header this override supplies.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> secureParams = new HashMap<>();

                secureParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return secureParams;
            }
        };

        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Tells the coupon service that a validated code was used for this plan and transaction; the
     * reply and any error are only logged, so their outcome never reaches the user.
     */
    private void processCouponCode(final String couponCodeToProcess, String alreadyProcessed)
    {
        Log.i("INFO", "Process Coupon Code [" + couponCodeToProcess + "], Already Processed [" + alreadyProcessed + "]");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = userPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        Bundle args = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");

        String sFullUrl = "https://www.service-host.example/ws/mobile/processcouponcode.php";

        sFullUrl += "?appid=" + AppManager.getInstance().getAppId();
        sFullUrl += "&locationid=" + locationId;
        sFullUrl += "&email=" + encodeQueryValue(email);
        sFullUrl += "&couponcode=" + encodeQueryValue(couponCodeToProcess);
        // alreadyProcessed is passed through as given; the only call in this class passes N.
        sFullUrl += "&processed=" + alreadyProcessed;
        sFullUrl += "&source=MEMBER";
        // planid and transactionid are appended without encoding; the transaction id is the one
        // set earlier in processSuccessfulPayment.
        sFullUrl += "&planid=" + sSelectedPlanId;
        sFullUrl += "&transactionid=" + sTransactionId;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, null, listener, responseError);
        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "]");
    }

    /**
     * Reports the used referral code with location and email; success and failure are both only
     * logged.
     */
    private void processReferralCode(final String referralCode)
    {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = userPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String sFullUrl = "https://www.service-host.example/ws/mobile/processreferralcode.php";

        sFullUrl += "?appid=" + AppManager.getInstance().getAppId();
        sFullUrl += "&locationid=" + locationId;
        sFullUrl += "&email=" + encodeQueryValue(email);
        sFullUrl += "&referralcode=" + encodeQueryValue(referralCode);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, null, listener, responseError);
        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "]");
    }

    /**
     * Posts the order reference, plan, Stripe subscription id, coupon and transaction id; discount
     * is always sent as N.
     */
    private void saveSubscriptionOrderDetails(String sOrderRefId, String sSelectedPlanId, String sStripeSubscriptionId)
    {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderRefId + "], Subscription Plan ID [" + sSelectedPlanId + "]");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = userPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // A missing coupon is sent as an empty string rather than left out of the body.
        String couponCodeToSave = couponCodeValue != null ? couponCodeValue : "";

        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("orderid", sOrderRefId);
        params.put("planid", sSelectedPlanId);
        params.put("locationid", locationId);
        params.put("discount", "N");
        params.put("stripesubscriptionid", sStripeSubscriptionId);
        params.put("couponcode", couponCodeToSave);
        params.put("transactionid", sTransactionId);

        // After a reply, the host activity is asked to reload app content with a purchase source
        // constant; errors are only logged.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                ((BaseActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_PET_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        String sFullUrl = "https://www.service-host.example/ws/mobile/savesubscriptiondetails.php";

        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, new JSONObject(params), listener, responseError)
        {
            // Same header override as in subscribeCustomer, attaching the access token.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> secureParams = new HashMap<>();

                secureParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return secureParams;
            }
        };

        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Posts the plan id, name, discount value from the arguments and the Stripe subscription id,
     * with an empty pet id; the reply and any error are only logged.
     */
    private void savePetPlan(String stripeSubscriptionId)
    {
        Log.i("INFO", "Save Pet Plan");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = userPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();

        Bundle args = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String sSelectedPlanName = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME");
        // The discount value is read as a string from the arguments map and sent unchanged.
        String sDiscountPlan = (String)parametersMap.get("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS");

        params.put("petid", "");
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("planid", sSelectedPlanId);
        params.put("planname", sSelectedPlanName);
        params.put("discount", sDiscountPlan);
        params.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Save Pet Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        String sFullUrl = "https://www.service-host.example/ws/mobile/savepetplan.php";

        JsonObjectRequest contentRequest = new JsonObjectRequest(sFullUrl, new JSONObject(params), listener, responseError)
        {
            // Same header override again, so this request also carries the access token.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> secureParams = new HashMap<>();

                secureParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return secureParams;
            }
        };

        contentRequest.setShouldCache(false);
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(contentRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sFullUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
