/*
 * Runs the membership checkout screen: it shows the primary subscription plan's monthly price,
 * lets the user enter a card in a Stripe widget or pay with Android Pay, and subscribes them
 * through a web service. onViewCreated builds the screen from AppManager.appContent, starts an
 * Android Pay readiness check and wires every handler, while refreshView recomputes the payment
 * label, PAY button and visible controls from the widget card, the card stored on AppManager, or
 * the fetched Stripe customer. The card path tokenizes with Stripe, and the Android Pay path goes
 * masked wallet, full wallet, then token in onActivityResult; both end in subscribeCustomer, whose
 * success runs processSuccessfulPayment to save the order, redeem validated codes, tag the user
 * and move on. onStart connects the Google API client, registers a receiver that refreshes on
 * customer data and asks the activity to reload the customer; onStop undoes the first two.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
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
 * Fragment hosting the checkout. It is its own GoogleApiClient connection listener, but those
 * callbacks only log. Wallet results reach it through onActivityResult, and customer updates reach
 * it through the inner receiver.
 */
public class CarWashMembershipPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code given to the wallet fragment for the masked wallet step. onActivityResult
     * matches on it to start the full wallet load.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Request code passed to loadFullWallet. onActivityResult matches on it to read the payment
     * token and subscribe.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    /**
     * Host context captured in onAttach and cleared in onDetach. Dialogs, the Stripe client, the
     * Google API client and the animations are built from it, so those calls need the fragment to
     * be attached.
     */
    Context context;

    FrameLayout frameLayout;
    
    /**
     * A new receiver is created and registered on every onStart and unregistered in onStop, so
     * each start/stop pair handles exactly one instance.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Built in onViewCreated, connected in onStart and disconnected in onStop. The readiness check
     * and loadFullWallet both run through it.
     */
    GoogleApiClient googleApiClient;
    FrameLayout androidPayButtonContainer;

    ImageView enterCouponCodeButton, enterReferralCodeButton, selectPaymentMethodButton;

    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Stays false until the readiness callback confirms Android Pay and no style override disables
     * it. While true, refreshView shows the wallet button instead of the card controls and the PAY
     * button.
     */
    boolean androidPayEnabled;

    TextView cardTitle, cardName, couponCode, referralCode, stripeCardInputCompleteButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    Button payButton;

    /**
     * Each value stays null until the server accepts it. While null, refreshView shows a
     * placeholder, and processSuccessfulPayment redeems only values that are non-null.
     */
    String referralCodeValue = null, couponCodeValue = null;

    /**
     * Assigned a fresh UUID only in processSuccessfulPayment. subscribeCustomer reads it before
     * that assignment, so it posts the value left by an earlier success in this fragment, empty at
     * first. saveSubscriptionOrderDetails and processCouponCode run after the assignment and post
     * the new id.
     */
    String sTransactionId = "";

    public CarWashMembershipPaymentStripeFragment() {
        // Required empty public constructor
    }

    
    /**
     * On platforms that call both onAttach overloads, both store the same host, so setting it
     * twice has no further effect.
     */
    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels deliver only this Activity overload, so it also routes to
     * onAttachToContext to make sure context is set.
     */
    @Override 
    public void onAttach (Activity activity) {
        super.onAttach(activity); 
        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context targetContext) { 
        context = targetContext; 
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onCreate...");
    }


    /**
     * Inflates with attachToRoot false because the fragment framework adds the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onCreateView...");

        // Inflate the layout for this fragment
        return (inflater.inflate(R.layout.fragment_car_wash_membership_payment_stripe, container, false));

    }




    /**
     * Builds the whole screen and wires every handler. Required appContent keys are read with
     * getJSONObject and getString, which throw on a missing key, and the catch at the end then
     * skips all remaining setup. A missing key therefore leaves later fields unassigned, so it
     * stays null. Ends with refreshView once every view it touches has been found.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onViewCreated...");

        try {

            // Create a GoogleAPIClient instance for Android pay

            googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                    .setEnvironment(1) // production
                    .setTheme(1)
                    .build()
                )
                .build();



            // Check if Android Payment gateway is available

            IsReadyToPayRequest readyToPayRequest = IsReadyToPayRequest.newBuilder()
                .addAllowedCardNetwork(4)
                .addAllowedCardNetwork(5)
                .addAllowedCardNetwork(1)
                .addAllowedCardNetwork(2)
                .addAllowedCardNetwork(3)
                .addAllowedCardNetwork(6)
                .build();

            // Asynchronous readiness result. Android Pay is turned on only when the status
            // succeeds, the value is true and the styles override is not Y; every other outcome
            // leaves the card path in place.
            Wallet.Payments.isReadyToPay(googleApiClient, readyToPayRequest).setResultCallback(new ResultCallback<BooleanResult>() {

                @Override
                public void onResult(BooleanResult booleanResult) {
        
                    Log.i("INFO", "Android Pay Check Complete...");

                    // Reset first, so a failed status or a false result leaves the card controls
                    // visible.
                    androidPayEnabled = false;

                    if (booleanResult.getStatus().isSuccess()) {
                        if (booleanResult.getValue()) {
                            boolean androidPayDisabledOverride = false;
                            // Android pay is requested - check style to see if we will disable Android Pay button
                            String sAndroidPayDisabledOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                            if (sAndroidPayDisabledOverride != null) {
                                if ("Y".equals(sAndroidPayDisabledOverride)) {
                                    // Android Pay Disabled Override
                                    androidPayDisabledOverride = true;
                                }
                            }
                            Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledOverride + "]");
                            if (! androidPayDisabledOverride) {
                                // if Android Pay is not disabled
                                androidPayEnabled = true;
                                // The wallet fragment is placed into its container before
                                // refreshView makes that container visible.
                                createAndroidPayButton();
                                refreshView();
                            }
                        } else {
                            Log.i("INFO", "Android Pay is NOT Enabled!");
                        }
                    }

                }
            });



            // Name of the custom app background image in group styles section
            String imageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Off-screen ImageView used only as the Picasso target. Its drawable is then set as
            // the background of the container layout.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_payment_container);
            Picasso.with(view.getContext()).load(imageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + imageUrl + "]");
                    String sBlurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring is the default: an empty value or Y blurs, and any other value,
                    // such as N, uses the image as loaded.
                    if (sBlurImage.isEmpty() || (! sBlurImage.isEmpty() && sBlurImage.equals("Y"))) {
                        try {
                            Bitmap originalBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurs a quarter-size copy and scales the result back up by 1/0.25 =
                            // 4. For example, 1080x1920 becomes 270x480, is blurred, then returns
                            // to 1080x1920, so the blur works on one sixteenth of the pixels.
                            double scaleFactor = 0.25;
                            Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth() * scaleFactor), (int)(originalBitmap.getHeight() * scaleFactor), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledDownBitmap);
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * (1 / scaleFactor)), (int)(blurredBitmap.getHeight() * (1 / scaleFactor)), false));
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError ex) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure, no background is set, so the layout keeps its own.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            

            // app logo image url located in group carwashmembership
            String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(appLogoImageUrl).into(appLogo);

            
            // Overview string located in group carwashmembership
            String paymentOverview = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashPaymentOverview");
            TextView overview = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_overview);
            overview.setText(paymentOverview);


            // Amount
            String sAmount = "";
            JSONArray allSubscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            for (int i = 0; i < allSubscriptions.length(); i++) {
                JSONObject subscription = allSubscriptions.getJSONObject(i);
                if ("Y".equals(subscription.optString("primaryPlan"))) {
                    sAmount = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }
            // Strips whole-dollar cents for display: 29.00 becomes 29, while 29.50 is unchanged.
            // Every occurrence of .00 is removed, not only a trailing one.
            sAmount = sAmount.replace(".00", "");
            TextView amount = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_amount);
            // The displayed amount is the getCurrencySymbol() prefix, the trimmed amount and a
            // fixed monthly suffix.
            amount.setText(AppManager.getInstance().getCurrencySymbol() + sAmount + " Per Month");


            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            // The code label and the pencil-style icon next to it both open the same coupon
            // dialog.
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            // Tints the icon white whatever its source colour.
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // Referral label and icon mirror the coupon pair and open the referral dialog.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });


            cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            // Tapping the payment method label or its icon shows or hides the Stripe card entry
            // panel.
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Display/hide Stripe credit card input widget
                    toggleStripeCardInputContainer();
                }
            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Display/hide Stripe credit card input widget
                    toggleStripeCardInputContainer();
                }
            });


            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry panel starts hidden and is shown only through
            // toggleStripeCardInputContainer.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every focus change and every completed field re-evaluates the Done button. Its label
            // then switches to Save Card as soon as the widget yields a card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override public void onFocusChange(String focusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                    updateStripeCardInputCompleteButton();
                }
                @Override public void onCardComplete() {
                    Log.i("INFO", "Stripe Card Number Complete");
                    updateStripeCardInputCompleteButton();
                }
                @Override public void onExpirationComplete() {
                    Log.i("INFO", "Stripe Expiration Date Complete");
                    updateStripeCardInputCompleteButton();
                }
                @Override public void onCvcComplete() {
                    Log.i("INFO", "Stripe CVC Complete");
                    updateStripeCardInputCompleteButton();
                }
            });

            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            // Hides the keyboard when a view has focus, then closes the panel. The widget card is
            // copied into AppManager.creditDebitCard only when no card is stored there yet, so an
            // earlier stored card is not replaced. refreshView still prefers the widget's own card
            // when one is present.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);
                    if (stripeCardInputWidget.getCard() != null) {
                        if (AppManager.getInstance().creditDebitCard == null) {
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                        }
                    }
                    refreshView();
                }
            });


            // Sets the initial Done label before any input, which is Cancel while the widget has
            // no complete card.
            updateStripeCardInputCompleteButton();


            // PAY button

            payButton = (Button) view.findViewById(R.id.button_car_wash_membership_pay);
            // The button is disabled and relabelled before any network work so repeated taps
            // cannot start a second payment. Every error path calls refreshView to restore the
            // caption and the enabled state.
            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed PAY");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    payButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                    payButton.setEnabled(false);


                    // Get relevant Stripe plan ID

                    String sStripeSubscriptionPlanID = "";
                    JSONArray allSubscriptions1 = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                    for (int j = 0; j < allSubscriptions1.length(); j++) {
                        JSONObject subscription1 = allSubscriptions1.optJSONObject(j);
                        if ("Y".equals(subscription1.optString("primaryPlan"))) {
                            sStripeSubscriptionPlanID = subscription1.optString("stripeSubscriptionPlanId");
                            break;
                        }
                    }


                    // Get credit debit card from widget or from stored card

                    Card creditDebitCard = stripeCardInputWidget.getCard();

                    if ((creditDebitCard != null) || (AppManager.getInstance().creditDebitCard != null)) {

                        try {
                            // Copied into a final local so the anonymous token callback can read
                            // it.
                            final String stripeSubscriptionPlanID = sStripeSubscriptionPlanID;
                            // Stripe client keyed with the publishable key. createToken turns the
                            // card into a single-use token and reports back asynchronously.
                            Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                            if (creditDebitCard == null) {
                                creditDebitCard = AppManager.getInstance().creditDebitCard;
                            }
                            stripe.createToken(creditDebitCard, new TokenCallback() {
                                public void onSuccess(Token token) {
                                    String sStripeTokenID = token.getId();
                                    Log.i("INFO", "Got Stripe Token (PAY Button)... Token ID [" + sStripeTokenID + "]");
                                    // The token id becomes the source in the subscribe request.
                                    subscribeCustomer(sStripeTokenID, stripeSubscriptionPlanID);
                                }
                                public void onError(Exception ex) {
                                    // The library's message is placed inside the user-facing text.
                                    // refreshView re-enables the button because a card is still
                                    // present.
                                    displayChargeProcessingError("The following error occurred when processing your payment: " + ex.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                    refreshView();
                                }
                            });
                        }
                        catch(Exception ex) {
                            displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                            refreshView();
                        }
                    } else {

                        // No Credit Debit Card Selected or Stored... Check if Stripe customer exists.

                        if (AppManager.getInstance().stripeCustomer != null) {
                            // Use the customer's default card, else the last stored card
                             String cardID = AppManager.getInstance().stripeCustomer.optString("default_source");
                            // With no default source, the loop leaves the id of the last card in
                            // sources.data. For example, cards c1, c2, c3 and an empty default
                            // give c3.
                            if (cardID.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                JSONArray creditDebitCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                for (int i = 0; i < creditDebitCards.length(); i++) {
                                    cardID = creditDebitCards.optJSONObject(i).optString("id");
                                }
                            }
                            subscribeCustomer(cardID, sStripeSubscriptionPlanID);
                        }

                    }

                }

            });



            // Android pay button container

            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);


            // Refresh view

            refreshView();


            // animations affect

            Animation slideInFromTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // Logo, overview and bottom container each slide in from a different edge.
            Animation slideInFromLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInFromBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout backButtonContainer = (RelativeLayout) view.findViewById(R.id.car_wash_membership_payment_bottom_container);

            appLogo.startAnimation(slideInFromTopFadeIn);
            overview.startAnimation(slideInFromLeftFadeIn);
            backButtonContainer.startAnimation(slideInFromBottomFadeIn);


        } catch(JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }

    }


    /**
     * The Google API client connects here so the wallet calls have a live connection while the
     * screen is visible. The receiver then waits for the customer-received broadcast, and
     * stripeGetCustomer asks the host activity for fresh customer data, which the receiver turns
     * into a refreshView.
     */
    @Override
    public void onStart() {
 
        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onStart...");
 
        super.onStart();

        googleApiClient.connect();

        // Customer data received
        IntentFilter receivedFilter = new IntentFilter();
        receivedFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMembershipPaymentStripeFragmentReceiver(this);
        // From platform level 33, a runtime receiver must declare whether it is exported.
        // NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, receivedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, receivedFilter);
        }

        // Force reload of customer

        BaseActivity myActivity = (BaseActivity) getActivity();
        // The cast requires the host activity to be a BaseActivity.
        myActivity.stripeGetCustomer();

    }

    
    /**
     * Reverses onStart: it disconnects the client and unregisters the receiver instance created
     * there.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onStop...");

        super.onStop();

        googleApiClient.disconnect();
        getActivity().unregisterReceiver(broadcastReceiver);

    }

    
    /**
     * Clearing context means dialogs and Stripe calls must not run after detach.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * Continues the Android Pay flow. A successful masked wallet result builds a one-item cart
     * from the primary plan and requests the full wallet. That result comes back here under the
     * full wallet code, where its Stripe token is parsed and passed to subscribeCustomer.
     * Cancellations only log, and unknown request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        switch (requestCode) {
            case LOAD_MASKED_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:


                        MaskedWallet maskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");

                        // Set buy request data
                        String sTotal = "";

                        // The same primary-plan lookup as elsewhere. The raw amount is kept here,
                        // without the .00 stripping used for display.
                        JSONArray allSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                        for (int i = 0; i < allSubscriptions.length(); i++) {
                            JSONObject subscription = allSubscriptions.optJSONObject(i);
                            if ("Y".equals(subscription.optString("primaryPlan"))) {
                                // Charge current month amount
                                sTotal = subscription.optString("monthlyAmountUSD");
                                break;
                            }
                        }

                        // Program name and currency code are optional reads, so missing keys give
                        // empty strings.
                        String sGroupName = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberProgramName");
                        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                        // Line Items

                        Cart.Builder cartBuilder = Cart.newBuilder();
                        LineItem lineItem = LineItem.newBuilder()
                            .setCurrencyCode(sCurrencyCode)
                            .setQuantity("1")
                            .setDescription(sGroupName)
                            .setTotalPrice(sTotal)
                            .setUnitPrice(sTotal)
                            .build();
                        cartBuilder.addLineItem(lineItem);
                        cartBuilder.setCurrencyCode(sCurrencyCode);
                        cartBuilder.setTotalPrice(sTotal);

                        FullWalletRequest request = FullWalletRequest.newBuilder()
                            .setCart(cartBuilder.build())
                            .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                            .build();
                         Log.i("INFO", "Load Full Wallet... [" + request.toString() + "]");

                        // The outcome arrives asynchronously in onActivityResult under the full
                        // wallet request code.
                        Wallet.Payments.loadFullWallet(googleApiClient, request, LOAD_FULL_WALLET_REQUEST_CODE);

                        return;

                    case Activity.RESULT_CANCELED:
                        Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
                        break;

                    case 1: // wallet error result
                        Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                        // Toast uses the application object from AppManager, so it does not depend
                        // on this fragment's context.
                        Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
                }
                break;
            case LOAD_FULL_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                        // For the Stripe gateway, the wallet token is Stripe token JSON, which
                        // TokenParser turns into a Token object.
                        String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                        Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");
                        try {
                            Token tk = TokenParser.parseToken(tokenJSON);
                            final String sStripeTokenID = tk.getId();
                            Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + sStripeTokenID + "]");
                            // Get relevant Stripe plan ID
                            String stripeSubscriptionPlanID = "";
                            JSONArray allSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                            for (int i = 0; i < allSubscriptions.length(); i++) {
                                JSONObject subscription = allSubscriptions.optJSONObject(i);
                                if ("Y".equals(subscription.optString("primaryPlan"))) {
                                    stripeSubscriptionPlanID = subscription.optString("stripeSubscriptionPlanId");
                                    break;
                                }
                            }
                            subscribeCustomer(sStripeTokenID, stripeSubscriptionPlanID);
                        } catch (JSONException ex) {
                            Log.e("ERROR","Exception Occurred... Message [" + ex.getMessage() + "]");
                        }

                        return;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }


    @Override
    public void onConnected(Bundle bundle) {
        Log.i("", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }



    /**
     * Non-static inner receiver that holds an explicit reference to the fragment. It reacts only
     * to the customer-received action by redrawing, and refreshView then reads
     * AppManager.stripeCustomer again.
     */
    public class CarWashMembershipPaymentStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMembershipPaymentStripeFragment fragment;

        public CarWashMembershipPaymentStripeFragmentReceiver(CarWashMembershipPaymentStripeFragment _fragment) {
            fragment = _fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMembershipPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Any other action delivered here is ignored, although only this action is registered.
            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
             
        }
    }


    /**
     * Recomputes the payment label, the PAY button and which controls are visible. The card source
     * is chosen in order: widget card, then the card stored on AppManager, then a card on the
     * Stripe customer. With none of them, the label asks the user to select a card and the
     * disabled drawable is kept. Codes show their validated value or a placeholder.
     */
    private void refreshView() {

        Log.i("", "Refresh View...");
        
        // Load from styles

        String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");


        boolean enabled = false;
        String paymentMethod = "Please select a card";

        GradientDrawable gradientDrawable;
        // Disabled drawable and yellow text are the defaults when no card source is found.
        Drawable drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        String buttonCaption = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PAY");
        int textColor = Color.rgb(255, 255, 0);


        // The label is built as brand plus masked last four, for example Visa (**** 4242), and the
        // caption becomes Pay with followed by that label.
        if ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
            if (stripeCardInputWidget.getCard() != null) {
                paymentMethod = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else {
                paymentMethod = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            enabled = true;
            buttonCaption = "Pay with " + paymentMethod;
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            if (! actionButtonColor.isEmpty()) {
                // Only values containing rgb are parsed by getColorWithRGB. The colour is drawn as
                // a rectangle with 8dp rounded corners, and any other value keeps the enabled
                // drawable resource.
                if (actionButtonColor.indexOf("rgb") >= 0) {
                    int colorInt = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                    gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(colorInt);
                    drawable = gradientDrawable;
                }
            }
            textColor = Color.rgb(255, 255, 255);
        } else if (AppManager.getInstance().stripeCustomer != null) {
            // Show the customer's default card, else the last stored card
            String cardID = AppManager.getInstance().stripeCustomer.optString("default_source");
            // Card list from the fetched Stripe customer, read from the sources data array.
            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray creditDebitCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                String sBrand = null, sLast4 = null;
                // Stops on the card whose id equals the default source. If no card matches, the
                // loop ends with the last card's brand and digits. An empty array leaves both
                // null, so the button stays disabled.
                for (int i = 0; i < creditDebitCards.length(); i++) {
                    JSONObject card = creditDebitCards.optJSONObject(i);
                    sBrand = card.optString("brand");
                    sLast4 = card.optString("last4");
                    if (card.optString("id") != null) {
                        if (card.optString("id").equals(cardID)) {
                            break;
                        }
                    }
                }
                if ((sBrand != null) && (sLast4 != null)) {
                    paymentMethod = sBrand + " (**** " + sLast4 + ")";
                    enabled = true;
                    buttonCaption = "Pay with " + paymentMethod;
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    if (! actionButtonColor.isEmpty()) {
                        if (actionButtonColor.indexOf("rgb") >= 0) {
                            int colorInt = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                            gradientDrawable = new GradientDrawable();
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            gradientDrawable.setColor(colorInt);
                            drawable = gradientDrawable;
                        }
                    }
                    textColor = Color.rgb(255, 255, 255);
                }
            }
        }


        cardName.setText(paymentMethod);
        cardName.setTextColor(textColor);


        // A yellow placeholder means nothing is saved yet, and white text shows a validated code.
        String txtCouponCode = "Enter to save";
        int cColor = Color.rgb(255, 255, 0);
        if (couponCodeValue != null) {
            txtCouponCode = couponCodeValue;
            cColor = Color.rgb(255, 255, 255);
        }
        couponCode.setText(txtCouponCode);
        couponCode.setTextColor(cColor);

        String txtReferralCode = "Enter to save";
        cColor = Color.rgb(255, 255, 0);
        if (referralCodeValue != null) {
            txtReferralCode = referralCodeValue;
            cColor = Color.rgb(255, 255, 255);
        }
        referralCode.setText(txtReferralCode);
        referralCode.setTextColor(cColor);

        // In Android Pay mode the card controls are hidden, and caption, enabled state and
        // background are not updated, since the PAY button is not shown.
        if (androidPayEnabled) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        } else {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);
            payButton.setText(buttonCaption);
            payButton.setEnabled(enabled);
            payButton.setBackground(drawable);
        }

    }


    /**
     * Any visibility other than GONE, including INVISIBLE, counts as shown and is hidden. The
     * refresh keeps the payment label in step.
     */
    private void toggleStripeCardInputContainer() {
        int visibility = View.VISIBLE;
        if (stripeCardInputWidgetContainer.getVisibility() != View.GONE) {
            visibility = View.GONE;
        }
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }


    /**
     * CardInputWidget.getCard returns null while the entry is incomplete or invalid. The button
     * therefore reads Cancel in grey until a usable card exists, then Save Card in red.
     */
    private void updateStripeCardInputCompleteButton() {
        String txtButton = "Cancel";
        int clrButton =  Color.rgb(150, 150, 150);
        if (stripeCardInputWidget.getCard() != null) {
            txtButton = "Save Card";
            clrButton = Color.rgb(170, 0, 0);
        }
        stripeCardInputCompleteButton.setText(txtButton);
        stripeCardInputCompleteButton.setTextColor(clrButton);
    }


    // Enter coupon code button pressed

    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);

        alertDialog.setView(dialogView);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String couponCode = ((EditText) dialogView.findViewById(R.id.input_coupon_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (couponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {
                    // Validate coupon code
                    validateCouponCode(couponCode);
                }
            }
        });

        alertDialog.show();

    }


    /**
     * Explains that an empty code cannot be saved; OK only dismisses.
     */
    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        alertDialog.show();

    }


    /**
     * Shows a server or network message about the coupon code; OK only dismisses.
     */
    private void displayCouponCodeErrorAlert(String message) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        alertDialog.show();

    }



    // Enter referral code button pressed

    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);

        alertDialog.setView(dialogView);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String referralCode = ((EditText) dialogView.findViewById(R.id.input_referral_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    // Validate referral code
                    validateReferralCode(referralCode);
                }
            }
        });

        alertDialog.show();

    }


    /**
     * Referral counterpart of the missing coupon alert.
     */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        alertDialog.show();

    }


    /**
     * Shows a server or network message about the referral code; OK only dismisses.
     */
    private void displayReferralCodeErrorAlert(String message) {

        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        alertDialog.show();

    }



    /**
     * Builds the wallet buy button at full container width and attaches a masked wallet request.
     * That request tokenizes through the Stripe gateway with the app's publishable key, with the
     * primary plan's monthly amount as the estimate. Tapping it starts the flow that returns to
     * onActivityResult under LOAD_MASKED_WALLET_REQUEST_CODE. replace with a fixed tag puts the
     * new fragment in place of any earlier one instead of stacking them.
     */
    private void createAndroidPayButton() {

        Log.i("", "Create Android Pay Button...");


        WalletFragmentStyle style = new WalletFragmentStyle()
            .setBuyButtonText(5)
            .setBuyButtonAppearance(5)
            .setBuyButtonWidth(-1); // match parent

        WalletFragment walletFragment = WalletFragment.newInstance(
            WalletFragmentOptions.newBuilder()
                .setEnvironment(1) // production
                .setFragmentStyle(style)
                .setTheme(1)
                .setMode(1) // buy button
                .build()
        );


        // Set buy request data

        String sTotal = "";

        // Estimated total from the first primaryPlan Y subscription. It stays empty if none
        // exists.
        JSONArray allSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        for (int i = 0; i < allSubscriptions.length(); i++) {
            JSONObject subscription = allSubscriptions.optJSONObject(i);
            if ("Y".equals(subscription.optString("primaryPlan"))) {
                // Display current month amount
                sTotal = subscription.optString("monthlyAmountUSD");
                break;
            }
        }


        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");


        // Shipping address and phone number are not requested, and the currency code comes from
        // the app section of the content.
        MaskedWalletRequest maskedWalletRequest =
            MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(
                    PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1) // payment gateway
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Sample Auto Spa")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(sTotal)
                .setCurrencyCode(sCurrencyCode)
                .build();


        // The request code set here is how the masked wallet result is recognised in
        // onActivityResult.
        WalletFragmentInitParams.Builder walletFragmentInitParamsBuilder =
            WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sample Auto Spa");


        walletFragment.initialize(walletFragmentInitParamsBuilder.build());


        getFragmentManager().beginTransaction()
            .replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG)
            .commit();


    }



    /**
     * The cast requires the host activity to be a TabsActivity. It opens the new-member screen by
     * its fragment name.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        TabsActivity myActivity = (TabsActivity) getActivity();
        myActivity.displayFragment("CarWashMembershipNewMember", "", false, null);

    }


    /**
     * Runs after the server confirms the subscription. It generates the transaction id, records
     * the order, redeems any validated codes, marks the user as subscribed in OneSignal and in
     * preferences, and then shows a confirmation whose OK opens the next view. The PAY button
     * keeps its disabled, successful-payment state.
     */
    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");


        // Generate unique transaction ID

        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");


        payButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PAYMENT_SUCCESSFUL"));


        // Create unique alphanumeric order reference id with 10 characters

        String orderReferenceID = UUID.randomUUID().toString();
        orderReferenceID = orderReferenceID.replaceFirst("-", "");
        orderReferenceID = orderReferenceID.substring(0, 10);
        orderReferenceID = orderReferenceID.toUpperCase();


        // Save subscription details

        // Get relevant Stripe plan ID
        String stripeSubscriptionPlanID = "";
        JSONArray allSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        for (int i = 0; i < allSubscriptions.length(); i++) {
            JSONObject subscription = allSubscriptions.optJSONObject(i);
            if ("Y".equals(subscription.optString("primaryPlan"))) {
                stripeSubscriptionPlanID = subscription.optString("stripeSubscriptionPlanId");
                break;
            }
        }

        // This request and the coupon and referral requests below are queued independently. None
        // waits for another, so their completion order is not fixed.
        saveSubscriptionOrderDetails(orderReferenceID, stripeSubscriptionPlanID);


        // Coupon code

        if (couponCodeValue != null) {
            // processed is Y or N, the second parameter is true Y or false N value
            processCouponCode(couponCodeValue, "N");
        }


        // Referral code

        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }


        // OneSignal user tag update

        try {

            // Tags the user with activeSubscription Y so OneSignal can target subscribers.
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            OneSignal.sendTags(tags);

        } catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }


        // Set shared preference app onesignal tag value

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        preferenceEditor.putString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        preferenceEditor.commit();



        // Display Order Confirmation

        String okay = "OK";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        // The reference id in the message is the same one sent to saveSubscriptionOrderDetails.
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceID + ".");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, okay,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    displayNextView();
                }
            });

        alertDialog.show();


    }


    /**
     * Generic error dialog for payment failures. Callers follow it with refreshView to restore the
     * PAY button.
     */
    private void displayChargeProcessingError(String message) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        alertDialog.show();

    }


    // Calls the PHP http service API to charge customer through Stripe

    private void subscribeCustomer(String stripeToken, String subscriptionPlan) {


        Log.i("INFO", "Subscribe Customer... Token ID [" + stripeToken + "], Subscription Plan ID [" + subscriptionPlan + "]");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String billingzipcode = sharedPreferences.getString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", "");


        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("source", stripeToken);
        postParams.put("planid", subscriptionPlan);
        postParams.put("locationid", locationID);
        postParams.put("transactionid", sTransactionId);
        postParams.put("billingzipcode", billingzipcode);


        Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {

                    // getBoolean throws when the error field is missing. That case falls to the
                    // catch below and shows the generic message.
                    boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        // Process error message
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);
                        refreshView();
                    } else {
                        // Customer has been successfully charged and subscribed to the plan
                        processSuccessfulPayment();
                    }

                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + ex.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }

            }

        };


        Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Status 0 stands for a failure with no HTTP response, such as no connection. The
                // raw body is decoded only when present.
                int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };


        String stripeCustomerServiceUrl = "https://www.mobile-services.example/ws/mobile/stripesubscribecustomer.php";
        // With a non-null JSON body, this JsonObjectRequest constructor sends a POST. The subclass
        // adds the app access token header.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(stripeCustomerServiceUrl, new JSONObject(postParams), httpResponseListener, httpErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };


        // Caching is off so each call reaches the service rather than reusing a stored response.
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + stripeCustomerServiceUrl + "], Post Parameters [" + postParams.toString() + "]");


    }



    /**
     * Posts the order record with plan, location, the new transaction id and the coupon code,
     * which is empty when none was validated. The discount flag sent is N. Any response makes the
     * host activity reload app content with the purchased source tag, and a failure is only
     * logged.
     */
    private void saveSubscriptionOrderDetails(final String orderID, final String subscriptionPlan) {


        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderID + "], Subscription Plan ID [" + subscriptionPlan + "]");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sCoupon = "";
        String sDiscount = "N";
        if (couponCodeValue != null) {
            sCoupon = couponCodeValue;
        }


        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("orderid", orderID);
        postParams.put("planid", subscriptionPlan);
        postParams.put("locationid", locationID);
        postParams.put("discount", sDiscount);
        postParams.put("couponcode", sCoupon);
        postParams.put("transactionid", sTransactionId);


        Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");


                // Update subscription status

                BaseActivity myActivity = (BaseActivity) getActivity();
                myActivity.getAppContent("com.brarivio.BrariVio.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");


            }

        };


        Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };


        String subscriptionOrderServiceUrl = "https://www.mobile-services.example/ws/mobile/savesubscriptiondetails.php";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(subscriptionOrderServiceUrl, new JSONObject(postParams), httpResponseListener, httpErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };


        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + subscriptionOrderServiceUrl + "], Post Parameters [" + postParams.toString() + "]");


    }



    /**
     * Validates a coupon with a GET request. Only email and code are URI-encoded, and the other
     * parameters are fixed or come from preferences. The total is formatted with Locale.US, so 0
     * becomes 0.00 with a dot whatever the device locale, and the plan and rfid parameters are
     * sent empty. Only a response whose error field is false stores the code and refreshes the
     * screen.
     */
    private void validateCouponCode(final String couponCode) {


        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");


        String sSource = "MEMBER", sSubscriptionPlanID = "", sRFID = "";
        double nTotalAmountUSD = 0;


        String verifyCouponServiceUrl = "https://www.mobile-services.example/ws/mobile/validatecouponcode.php" +
            "?appid=" + AppManager.getInstance().getAppId() +
            "&locationid=" + locationID +
            "&email=" + Uri.encode(userEmailAddress) +
            "&couponcode=" + Uri.encode(couponCode) +
            "&total=" + String.format(Locale.US, "%.02f", nTotalAmountUSD) +
            "&source=" + sSource +
            "&rfid=" + sRFID +
            "&planid=" + sSubscriptionPlanID;


        Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {

                    boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        // Process error message
                        String errorMessage = response.getString("errorMessage");
                        displayCouponCodeErrorAlert(errorMessage);
                    } else {
                        // Remember the validated coupon code
                        couponCodeValue = couponCode;
                        refreshView();
                    }

                } catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }

            }

        };


        Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(verifyCouponServiceUrl, null, httpResponseListener, httpErrorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + verifyCouponServiceUrl + "]");


    }


    /**
     * Sends the redemption call for a validated coupon after payment, with the primary plan id and
     * the transaction id just generated. The response and any error are only logged, so a failure
     * does not affect the completed order.
     */
    private void processCouponCode(final String couponCode, final String processed) {


        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processed + "]");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationID = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");


        String sSource = "MEMBER", sSubscriptionPlanID = "";

        // Get relevant Stripe plan ID
        JSONArray allSubscriptions = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        for (int i = 0; i < allSubscriptions.length(); i++) {
            JSONObject subscription = allSubscriptions.optJSONObject(i);
            if ("Y".equals(subscription.optString("primaryPlan"))) {
                sSubscriptionPlanID = subscription.optString("stripeSubscriptionPlanId");
                break;
            }
        }


        // Location, processed flag, source, plan id and transaction id are appended without
        // encoding. Only email and code pass through Uri.encode.
        String applyCouponServiceUrl = "https://www.mobile-services.example/ws/mobile/processcouponcode.php" +
            "?appid=" + AppManager.getInstance().getAppId() +
            "&locationid=" + locationID +
            "&email=" + Uri.encode(userEmailAddress) +
            "&couponcode=" + Uri.encode(couponCode) +
            "&processed=" + processed +
            "&source=" + sSource +
            "&planid=" + sSubscriptionPlanID +
            "&transactionid=" + sTransactionId;


        Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

            }

        };


        Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(applyCouponServiceUrl, null, httpResponseListener, httpErrorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + applyCouponServiceUrl + "]");


    }


    /**
     * Checks a referral code by sending only the app id, the encoded email and the encoded code. A
     * response whose error field is false saves the code for redemption after payment, and an
     * error, a missing field or a network failure shows the referral error alert.
     */
    private void validateReferralCode(final String referralCode) {


        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");


        String verifyCouponServiceUrl = "https://www.mobile-services.example/ws/mobile/validatereferralcode.php" +
            "?appid=" + AppManager.getInstance().getAppId() +
            "&email=" + Uri.encode(userEmailAddress) +
            "&referralcode=" + Uri.encode(referralCode);


        Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {

                    boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        // Process error message
                        String sErrorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(sErrorMessage);
                    } else {
                        // Remember the validated referral code
                        referralCodeValue = referralCode;
                        refreshView();
                    }

                } catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }

            }

        };


        Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(verifyCouponServiceUrl, null, httpResponseListener, httpErrorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + verifyCouponServiceUrl + "]");


    }


    /**
     * Redeems the saved referral code after a successful payment, with location and email from
     * preferences. The request runs in the background, and its outcome is only logged.
     */
    private void processReferralCode(final String referralCode) {


        Log.i("INFO", "Process Referral Code [" + referralCode + "]");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationID = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String applyCouponServiceUrl = "https://www.mobile-services.example/ws/mobile/processreferralcode.php" +
            "?appid=" + AppManager.getInstance().getAppId() +
            "&locationid=" + locationID +
            "&email=" + Uri.encode(userEmailAddress) +
            "&referralcode=" + Uri.encode(referralCode);


        Response.Listener<JSONObject> httpResponseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");

            }

        };


        Response.ErrorListener httpErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(applyCouponServiceUrl, null, httpResponseListener, httpErrorListener);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + applyCouponServiceUrl + "]");


    }



}
