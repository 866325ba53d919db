/*
 * Lets a member move one vehicle's car wash subscription to a new plan and pay for it, either with
 * a card typed into the Stripe card widget or with a source already on the loaded Stripe customer.
 * Plan, vehicle and location values come from the argument map, and onStart asks the activity to
 * fetch the Stripe customer; a broadcast then triggers refreshView. refreshView decides which card
 * label to show, whether the register button is enabled, and whether sales tax must still be
 * resolved from a billing ZIP code. Pressing register sends a source id and plan id to the
 * subscribe service, and a success response starts the order-details call, the vehicle-plan call
 * and the success dialog. Card, customer, preferences and the request queue are shared through the
 * AppManager singleton, so state set here is also seen by other screens.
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
import android.view.SoundEffectConstants;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * Created in onStart and unregistered in onStop, so a new receiver is registered each time the
     * fragment becomes visible and is never left registered while it is stopped.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Set on attach and cleared on detach; every AlertDialog in this class and the soft keyboard
     * lookup are built from it.
     */
    Context context;
    FrameLayout frameLayout;
    TextView planMonthlyPrice;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button registerButton;
    /**
     * Becomes true only after the ZIP code service returns tax values; until then, when the plan
     * applies sales tax, refreshView keeps register disabled and asks for the tax again on every
     * refresh.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Both tax strings start empty and are filled from the ZIP code response; the amount is shown
     * after the price and both are posted with the saved order details.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Set by the DONE button after a card is entered, so the next refresh asks for the billing ZIP
     * again; refreshView clears it as soon as it opens that dialog, so the dialog is opened once
     * per DONE press.
     */
    boolean defaultSourceUpdated = false;
    /**
     * Filled from the subscribe response before processSuccessfulPayment runs, so the
     * order-details request that follows can post it.
     */
    String stripeSubscriptionId = "";

    /**
     * On newer platform levels this overload is called, and the base Fragment also forwards to
     * onAttach(Activity), so the shared helper may run twice with the same context; that is
     * harmless because it only assigns the field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload, so both routes funnel into onAttachToContext
     * to make sure the context field is set either way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");
        // The third argument false leaves attaching the inflated view to the container to the
        // fragment manager.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // The argument map must be present and must hold these keys; a missing license plate entry
        // would fail at the isEmpty check below, since the code calls methods on the values
        // directly.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleMake = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_MAKE");
        String sVehicleModel = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_MODEL");
        String sVehicleColor = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_COLOR");
        String sLicensePlateNumber = parametersMap.get("com.brarivio.BrariVio.KEY_LICENSE_PLATE_NUMBER");
        String sUpdatedPlanName = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_NAME");
        String sUpdatedPlanId = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_ID");

        // The image is loaded into an ImageView that is never added to the layout, and only its
        // drawable is copied onto the container background once Picasso reports success; on
        // failure the background is simply left as it was.
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = view.findViewById(R.id.fragment_car_wash_member_club_update_billing_stripe_container);
        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

        // A color is used only when the style value contains "rgb" and is parsed by AppManager;
        // any other format, or an empty value, leaves the default black constant in place.
        String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        int iBodyTextColor = Constants.COLOR_BLACK;
        if(!bodyTextColor.isEmpty()) {
            if(bodyTextColor.indexOf("rgb") >= 0) {
                iBodyTextColor = AppManager.getInstance().getColorWithRGB(bodyTextColor);
            }
        }

        ImageView backButton = view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Going back passes the same argument map to the plan screen so it can rebuild with the
        // vehicle and plan values it handed over.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        TextView description = view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // Joins make, model and color with spaces and appends the plate in parentheses when one is
        // present, for example "Honda Civic Blue (ABC123)"; with an empty plate it stays "Honda
        // Civic Blue".
        String sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        if(sLicensePlateNumber.isEmpty()) {
            description.setText(sVehicleDescription);
        } else {
            sVehicleDescription += " (" + sLicensePlateNumber + ")";
            description.setText(sVehicleDescription);
        }

        TextView planName = view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sUpdatedPlanName);

        planMonthlyPrice = view.findViewById(R.id.text_car_wash_membership_plan_amount);

        // Tapping the current card label and tapping the select icon do the same thing: both
        // toggle the card entry panel and refresh the view.
        cardName = view.findViewById(R.id.text_car_wash_membership_payment_method);
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
        // Tints the select-payment icon with a solid RGB filter so the icon color does not depend
        // on the drawable's own colors.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden and is only shown through
        // toggleStripeCardInputContainer.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = view.findViewById(R.id.card_input_widget);
        // Every focus move and each completed field re-checks whether the widget now yields a full
        // card, so the DONE label switches between cancel and save as the user types.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String focusField) {
                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCardComplete() {
                Log.i("INFO", "Stripe Card Number Complete");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete() {
                Log.i("INFO", "Stripe Expiration Date Complete");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete() {
                Log.i("INFO", "Stripe CVC Complete");
                updateStripeCardInputCompleteButton();
            }
        });

        stripeCardInputCompleteButton = view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // The keyboard is hidden using the focused view's window token, and only when
                // there is both a host activity and a focused view, since either can be null at
                // this point.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(getActivity() != null && getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // A card from the widget is copied into AppManager only when none is stored yet,
                // so a card stored earlier keeps its place there; the widget card still wins
                // wherever both are checked.
                if(stripeCardInputWidget.getCard() != null) {
                    if(AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }
                }

                // Marking the source as changed makes the next refresh reopen the ZIP code dialog
                // when the plan applies sales tax, so tax is worked out again for the newly
                // entered card.
                defaultSourceUpdated = true;

                refreshView();
            }
        });

        // Runs once at setup so the DONE label reflects the empty widget before any input event
        // fires.
        updateStripeCardInputCompleteButton();

        registerButton = view.findViewById(R.id.button_car_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REGISTER");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The button is disabled and relabeled before any network work starts, and every
                // failure path below calls refreshView, which restores the normal label and the
                // enabled state.
                registerButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                registerButton.setEnabled(false);

                // With no card in the widget and none stored, payment falls back to the Stripe
                // customer loaded from the server; if no customer is loaded either, no request is
                // sent.
                if(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                    // Use the stored Stripe Customer data to Start the Subscription
                    if (AppManager.getInstance().stripeCustomer != null) {
                        String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                        // When the customer has no default source, the loop keeps overwriting the
                        // id, so the id of the last entry in sources.data is used; with an empty
                        // array the id stays empty and is posted as is.
                        if (sDefaultSource.isEmpty()) {
                            if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                                if(AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                    JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                    String sTokenId = "";
                                    for(int i=0; i<sourceArray.length(); i++) {
                                        JSONObject tmpObject = sourceArray.optJSONObject(i);
                                        sTokenId = tmpObject.optString("id");
                                    }
                                    sDefaultSource = sTokenId;
                                }
                            }
                        }

                        // The chosen source id is sent as the token field of the subscribe
                        // request, along with the plan id taken from the arguments.
                        subscribeCustomerUpdate(sDefaultSource, sUpdatedPlanId);
                    }
                } else {
                    try {
                        // A fresh Stripe client is built with the publishable key from AppManager,
                        // and the card to tokenize is the widget card when it is complete,
                        // otherwise the card stored in AppManager.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        stripe.createToken(
                                stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                                    public void onSuccess(Token token) {
                                        String sTokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                        // Only the token id leaves the device for the subscription
                                        // call; the raw card details stay inside the Stripe
                                        // client.
                                        subscribeCustomerUpdate(sTokenId, sUpdatedPlanId);
                                    }

                                    // Token creation failures show the library's localized message
                                    // inside a fixed sentence, then refreshView re-enables the
                                    // register button.
                                    public void onError(Exception error) {
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                        refreshView();
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // Catches exceptions thrown while building the client or starting token
                        // creation, as opposed to errors reported later through the callback.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }
            }
        });

        TextView title = view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        TextView paymentOverview = view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView card = view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView vehicle = view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView plan = view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView total = view.findViewById(R.id.text_car_wash_membership_plan_total_title);

        // All screen titles come from AppManager's localized string table by key, so wording
        // changes belong in that table rather than here.
        title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        paymentOverview.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        card.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicle.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        plan.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        total.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));

        // Style
        paymentOverview.setTextColor(iBodyTextColor);

        // The first refresh runs before any customer has arrived, so it usually shows the prompt
        // label and a disabled button until a card is chosen or the customer broadcast arrives.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");
        super.onStart();

        // The receiver is registered before the customer request is made, so the broadcast sent
        // when the customer arrives cannot come before anyone is listening.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragment.CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);

        // From API 33, registerReceiver requires an explicit exported flag. The app sends this
        // broadcast itself, so this uses RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33){
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

        // The location used for the customer lookup comes from the argument map, while the ZIP tax
        // call reads a location id from shared preferences instead.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSelectedPlanLocationId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID");

        ((BaseActivity) getActivity()).stripeGetCustomer(sSelectedPlanLocationId);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");
        super.onStop();
        // Unregisters the receiver created in the matching onStart, keeping registrations paired
        // one to one.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();
        // Clearing the context drops the reference to the host activity once the fragment is
        // detached.
        this.context = null;
    }

    private void refreshView() {
        // Recomputes the price line, the card label and its color, the register button background
        // and enabled state, and may start the ZIP code or tax step; it is called after setup, on
        // toggles, after DONE, after payment errors, after tax arrives and on the customer
        // broadcast, so it must stay safe to run many times.
        Log.i("", "Refresh View...");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sApplySalesTax = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        String sStripeSubscriptionPlanId = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_ID");
        String sUpdatedPlanMonthlyPrice = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_MONTHLY_PRICE");
        String sUpdatedPlanBillingFrequency = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_BILLING_FREQUENCY");

        // Reads the style values used for the enabled button; the button always starts as the
        // disabled drawable and only changes once a card or customer source is found below.
        String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Set the Default "Disabled" Button
        Drawable drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // The card label color while no card is known; it is changed to white once a card or
        // source is found.
        int iColor = Color.rgb(255, 255, 0);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean useGradient = false, validTopLeftGradient = false, validBottomRightGradient = false;
        // optString turns a JSON null into the text "null", so that text is rejected along with
        // empty strings, and a color counts as valid only if it contains "rgb".
        if(buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) {
            if(buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) validTopLeftGradient = true;
        }
        if(buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) {
            if(buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) validBottomRightGradient = true;
        }
        // A gradient is used only when both ends are valid; if either one fails, the single action
        // button color is tried instead.
        if(validTopLeftGradient && validBottomRightGradient) useGradient = true;

        // Every ".00" is stripped from the price, so "25.00" with frequency "monthly" gives the
        // currency symbol plus "25 monthly", while "25.50" stays as is.
        String sPlanName = AppManager.getInstance().getCurrencySymbol() + sUpdatedPlanMonthlyPrice.replace(".00", "") + " " + sUpdatedPlanBillingFrequency;
        // The tax suffix is added only for a positive amount; with a tax amount of "1.75" the line
        // becomes the price followed by " (+ " plus the symbol plus "1.75 Sales Tax)".
        if(sSalesTaxAmount.isEmpty() || Double.valueOf(sSalesTaxAmount) <= 0) {
            // Do Nothing
        } else {
            sPlanName += " (+ " + AppManager.getInstance().getCurrencySymbol() + sSalesTaxAmount + " Sales Tax)";
        }
        planMonthlyPrice.setText(sPlanName);

        // Only a found card or customer source sets this to true; the sales-tax block further down
        // can set it back to false.
        boolean isSelectPaymentEnabled = false;
        String sCardName = "Please select a card";
        // The card label follows the same priority as the register handler: widget card first,
        // then the stored card, and only then the customer's saved sources.
        if(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            if(AppManager.getInstance().stripeCustomer != null) {
                String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) {
                    if(AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        // The loop stops at the entry whose id equals default_source, so brand and
                        // last4 describe the default card; if none match, they are left holding
                        // the last entry's values.
                        String sBrand = null, sLast4 = null;

                        for(int i=0; i<sourceArray.length(); i++) {
                            JSONObject tmpObject = sourceArray.optJSONObject(i);

                            sBrand = tmpObject.optString("brand");
                            sLast4 = tmpObject.optString("last4");

                            if(tmpObject.optString("id") != null) {
                                if(tmpObject.optString("id").equals(sDefaultSource)) {
                                    break;
                                }
                            }
                        }

                        // optString returns an empty string rather than null for a missing key, so
                        // this test only fails when the sources array was empty and the loop never
                        // ran.
                        if(sBrand != null && sLast4 != null) {
                            sCardName = sBrand + " (**** " + sLast4 + ")";
                            // The enabled drawable is the fallback; the gradient or the solid
                            // action color below replace it when the style values allow.
                            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                            // Draws the first style color at the top and the second at the bottom,
                            // in a rectangle with an 8 dp corner radius converted to pixels.
                            if(useGradient) {
                                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                drawable = gradientDrawable;
                            } else {
                                // Without a valid gradient, a solid rounded rectangle in the
                                // action button color is used when that style contains "rgb";
                                // otherwise the enabled drawable stays.
                                if (!actionButtonColor.isEmpty()) {
                                    if(actionButtonColor.indexOf("rgb") >= 0) {
                                        int iActionButtonColor = AppManager.getInstance().getColorWithRGB(actionButtonColor);

                                        GradientDrawable gradientDrawable = new GradientDrawable();
                                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                        gradientDrawable.setColor(iActionButtonColor);
                                        drawable = gradientDrawable;
                                    }
                                }
                            }
                            iColor = Color.rgb(255, 255, 255);
                            isSelectPaymentEnabled = true;
                        }
                    }
                }
            }
        } else {
            // Label format is the brand followed by the masked last four digits, for example "Visa
            // (**** 4242)", built from the widget card when present, else from the stored card.
            sCardName = stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            // Same styling rules as the saved-source branch above, so a typed card and a saved
            // card give identical register buttons.
            if(useGradient) {
                int[] colors = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            } else {
                if(!actionButtonColor.isEmpty()) {
                    if(actionButtonColor.indexOf("rgb") >= 0) {
                        int iActionButtonColor = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(iActionButtonColor);
                        drawable = gradientDrawable;
                    }
                }
            }
            iColor = Color.rgb(255, 255, 255);
            isSelectPaymentEnabled = true;
        }

        // The label is set even when no source is found, so "Please select a card" replaces any
        // earlier card text.
        cardName.setText(sCardName);
        cardName.setTextColor(iColor);

        // A payment source exists when there is a widget card, a stored card or a loaded customer;
        // the tax step below is skipped entirely until one of these exists.
        boolean hasPaymentSource = !(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null && AppManager.getInstance().stripeCustomer == null);

        // Registration NOT Complete: If "Apply Sales Tax" is "Y" and a ZIP Code has NOT been provided and Sales Tax processed yet, then keep the REGISTER button disabled
        if(sApplySalesTax.equals("Y") && hasPaymentSource) {
            // The billing ZIP is read from shared preferences, where processBillingZipCode writes
            // it after a successful tax lookup, so a ZIP saved on an earlier visit skips the
            // dialog.
            String sBillingZipCode = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", "");

            // With no saved ZIP, or just after a new card was saved, the dialog is shown and
            // register stays disabled until tax has been computed.
            if(sBillingZipCode.isEmpty() || defaultSourceUpdated) {
                // Cleared before the dialog opens, so later refreshes use the saved ZIP path
                // instead of reopening the dialog.
                if(defaultSourceUpdated) defaultSourceUpdated = false;
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                isSelectPaymentEnabled = false;
                // The order amount is passed as empty here and in the call below, so the tax
                // service receives only the plan id and ZIP.
                displayZipCodeEntryDialog(sStripeSubscriptionPlanId, "");
            } else if(!salesTaxCalculationComplete) {
                // A saved ZIP but no tax result yet: the lookup is sent again without asking the
                // user, and its success handler sets the flag and refreshes, which lets register
                // become enabled.
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                isSelectPaymentEnabled = false;
                processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, "");
            }
        }

        // Restores the normal register label, undoing the processing text the register handler
        // sets before it sends a request.
        registerButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
        registerButton.setEnabled(isSelectPaymentEnabled);
        registerButton.setBackground(drawable);
    }

    private void toggleStripeCardInputContainer() {
        // Flips the panel between gone and visible, then refreshes so the label and button match
        // the current card state.
        int iVisibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(iVisibility);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // The widget returns a card only when number, expiry and CVC are all valid, so the DONE
        // control reads "Save Card" in red then, and "Cancel" in gray otherwise.
        String buttonText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int buttonColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonColor);
    }

    private void displayChargeProcessingError(String sMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");
        // A single OK button only dismisses the dialog; refreshing the screen is left to the
        // callers.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void displayZipCodeEntryDialog(String sStripeSubscriptionPlanId, String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");

        // Plays a click through the fragment's root view, so this needs the view to exist, which
        // holds because it is only called from refreshView.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // The dialog uses its own layout; OK is handled by the layout's button rather than a
        // dialog button so the dialog can stay open on bad input.
        final View dialogView = (getActivity().getLayoutInflater()).inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button doneButton = dialogView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is trimmed before checking, so surrounding spaces do not count toward the
                // length.
                String sZipCode = ((EditText) dialogView.findViewById(R.id.input_zip_code)).getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the length is checked: "12345" is accepted and "1234" or "123456" are
                // rejected, while letters of the right length pass too.
                if(!sZipCode.isEmpty() && sZipCode.length() == 5) {
                    // The tax request is sent before the dialog is dismissed; its result later
                    // calls refreshView, which enables register once tax is known.
                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    alertDialog.dismiss();
                } else {
                    // The entry dialog stays open under the alert so the user can correct the
                    // code.
                    displayZipCodeAlert();
                }
            }
        });

        alertDialog.show();
    }

    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void processSuccessfulPayment() {
        // Runs only after the subscribe service reports success. It builds an order id from a
        // random UUID by dropping the first hyphen, keeping 10 characters and upper-casing them:
        // "1b4e28ba-2fa1-11d2-..." becomes "1B4E28BA2F", so the id holds only digits and the
        // letters A to F. It then sends two background requests, sets a push tag, saves a flag and
        // shows the confirmation.
        Log.i("INFO", "Process Successful Payment...");

        // Update REGISTER Button
        registerButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PAYMENT_SUCCESSFUL"));

        // Generate a 10 character random order id -- The id should contain only capital letters and numbers
        String sOrderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sStripeSubscriptionPlanId = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_ID");
        String sUpdatedPlanName = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_NAME");

        // Both requests are sent without waiting for a result, and their listeners only log, so
        // the success dialog appears whether or not they reach the server.
        saveSubscriptionOrderDetailsUpdate(sOrderId, sStripeSubscriptionPlanId);  // Save Order Details for the User
        updateVehiclePlan(); // Update Vehicle Plan on Back End

        // Update OneSignal Tag
        try {
            // Sets the OneSignal tag activeSubscription to "Y" for this device; a JSONException
            // from building the tag object is logged and the flow continues.
            JSONObject functionTags = new JSONObject();
            functionTags.put("activeSubscription", "Y");
            OneSignal.sendTags(functionTags);
        } catch(JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // The same flag is saved in shared preferences; commit writes it synchronously before the
        // dialog is built.
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        sharedPreferencesEditor.commit();

        // Display Success Alert
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Update Complete!");
        // The message repeats the new plan name from the arguments and the generated order id so
        // the user can quote it.
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sUpdatedPlanName + ". Your order ID is " + sOrderId + ".");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Navigation happens only when the user presses OK, so the confirmation
                        // stays on screen until it is acknowledged.
                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shared by the ZIP code flow for service and parse errors; unlike the charge error, title and
     * message are both supplied by the caller.
     */
    private void displayError(String sTitle, String sMessage) {
        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Opens the summary screen with a null parameter map, so that screen must not expect the
     * arguments used here.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    // Web Service: Subscribe Customer Update
    // Uses the given token, or the customer's default source when no new card was entered
    private void subscribeCustomerUpdate(String sTokenId, String sStripeSubscriptionPlanId) {
        // Posts the source id, plan id, location, vehicle plan id and the user's email to the
        // subscribe service; on success it records the returned subscription id and hands off to
        // processSuccessfulPayment.
        Log.i("INFO", "Subscribe Customer Update... Token ID [" + sTokenId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        // An email that was never saved is sent as an empty string.
        String sEmailAddress = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehiclePlanId = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID");
        String sSelectedPlanLocationId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID");

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("source", sTokenId);
        postParametersMap.put("planid", sStripeSubscriptionPlanId);
        postParametersMap.put("locationid", sSelectedPlanLocationId);
        postParametersMap.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw when a key is missing, so a response without
                    // "error", "errorMessage" or "stripeSubscriptionId" lands in the JSON catch
                    // block below.
                    boolean error = response.getBoolean("error");

                    if(error) {
                        String errorMessage = response.getString("errorMessage");
                        // The server's own message is shown, then refreshView re-enables the
                        // register button so the user can try again.
                        displayChargeProcessingError(errorMessage);
                        refreshView();
                    } else {
                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                        // The subscription id must be stored before processSuccessfulPayment runs,
                        // because the order-details request reads this field when it builds its
                        // post body.
                        stripeSubscriptionId = sStripeSubscriptionId;

                        // Payment successful
                        processSuccessfulPayment();
                    }
                } catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    // When the server answered, its status code and raw body are logged; a missing
                    // response, as with a connection failure, logs only the message.
                    Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]");
                } else {
                    Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "]");
                }
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // The map is sent as the JSON request body, and every call carries the access token from
        // AppManager in a custom header through getHeaders.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.washclub-backend.example/ws/mobile/stripesubscribecustomerupdate.php", new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Caching is off so a repeated charge attempt always reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // A retry count below zero means Volley's retry check fails on the first error, so the
        // charge request is sent once and never repeated automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.washclub-backend.example/ws/mobile/stripesubscribecustomerupdate.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Posts the generated order id together with plan, location, discount, tax rate, tax amount,
     * billing ZIP and subscription id; the listeners only log, so a failure here does not change
     * the screen.
     */
    private void saveSubscriptionOrderDetailsUpdate(String sOrderId, String sStripeSubscriptionPlanId) {
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sOrderId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // The billing ZIP comes from shared preferences, where processBillingZipCode stores it
        // once a tax lookup succeeds.
        String sBillingZipCode = sharedPreferences.getString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", "");

        Map<String, String> postParametersMap = new HashMap<>();
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscountedPlans = parametersMap.get("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS");
        String sSelectedPlanLocationId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID");

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("orderid", sOrderId);
        postParametersMap.put("planid", sStripeSubscriptionPlanId);
        postParametersMap.put("locationid", sSelectedPlanLocationId);
        postParametersMap.put("discount", sDiscountedPlans);
        // Both tax values hold whatever the last ZIP response returned, or empty strings when the
        // plan applies no sales tax.
        postParametersMap.put("salestaxrate", sSalesTaxRate);
        postParametersMap.put("salestaxamount", sSalesTaxAmount);
        postParametersMap.put("billingzipcode", sBillingZipCode);
        // Empty unless subscribeCustomerUpdate stored the id from a successful response before
        // this call.
        postParametersMap.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
                // Nothing to do...
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
                // Nothing to do...
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.washclub-backend.example/ws/mobile/savesubscriptiondetailsupdate.php", new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.washclub-backend.example/ws/mobile/savesubscriptiondetailsupdate.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    // Record the updated plan for the vehicle on the server
    private void updateVehiclePlan() {
        // Sends the new plan id and name for the vehicle identified in the arguments; like the
        // order-details call, it only logs its outcome.
        Log.i("INFO", "Update Vehicle Plan");

        String sEmailAddress = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParametersMap = new HashMap<>();

        // Vehicle id and vehicle plan id both come from the argument map handed in by the previous
        // screen.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehiclePlanId = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID");
        String sStripeSubscriptionPlanId = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_ID");
        String sUpdatedPlanName = parametersMap.get("com.brarivio.BrariVio.KEY_UPDATED_PLAN_NAME");
        String sVehicleId = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_ID");
        String sSelectedPlanLocationId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID");

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", sSelectedPlanLocationId);
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("vehicleid", sVehicleId);
        postParametersMap.put("planid", sStripeSubscriptionPlanId);
        postParametersMap.put("planname", sUpdatedPlanName);
        postParametersMap.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");
                // Nothing to do...
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");
                // Nothing to do...
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.washclub-backend.example/ws/mobile/updatevehicleplan.php", new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.washclub-backend.example/ws/mobile/updatevehicleplan.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    // Process Billing ZIP Code
    private void processBillingZipCode(String sZipCode, String sStripeSubscriptionPlanId, String sOrderAmount) {
        // Asks the tax service for sales tax on the plan at the given ZIP; on success it saves the
        // ZIP, keeps the tax values, marks tax as done and refreshes, which can enable the
        // register button.
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location id here is read from shared preferences, not from the argument map used by
        // the other requests.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("zipcode", sZipCode);
        postParametersMap.put("planid", sStripeSubscriptionPlanId);
        // Callers in this class always pass an empty amount.
        postParametersMap.put("amount", sOrderAmount);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    // A response flagged as an error shows the server message and leaves the tax
                    // flag false, so the next refresh sends the lookup again with the saved ZIP,
                    // if there is one.
                    boolean error = response.getBoolean("error");

                    if(error) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayError("Error", sErrorMessage);
                    } else {
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        // The tax plan id is read, so its absence fails parsing, but it is only
                        // logged and is not used elsewhere.
                        String sStripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        // Store the ZIP Code for future use
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        // The ZIP is saved only after a successful answer, so a rejected code is
                        // never stored and the dialog is offered again.
                        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", sZipCode);
                        sharedPreferencesEditor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");
                        // The qualified field names are needed because locals of the same names
                        // shadow the fragment fields inside this listener.
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;
                        // The flag is set before refreshView so that refresh takes neither tax
                        // branch and enables register when a source is known.
                        salesTaxCalculationComplete = true;
                        refreshView();
                    }
                } catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");
                    // Parse and network failures show the same generic message and leave the tax
                    // flag false, so the register button stays disabled.
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        // Same request set-up as the other calls: JSON body, access token header, no cache and no
        // automatic retry.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.washclub-backend.example/ws/mobile/processbillingzipcode.php", new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.washclub-backend.example/ws/mobile/processbillingzipcode.php], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Turns the customer-received broadcast into a call to refreshView, so the saved card and
     * register button update once the activity has fetched the Stripe customer.
     */
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment passed in at creation so the callback can reach refreshView.
         */
        private CarWashMemberClubUpdateBillingStripeFragment fragment;

        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The filter registers only this action, and the check repeats it so other actions are
            // ignored.
            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                // refreshView reads the customer from AppManager, so it must already be stored
                // there before the broadcast is sent.
                fragment.refreshView();
            }
        }
    }
}
