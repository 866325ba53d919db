/*
 * Lets a logged-in user pick a machine from the app content, choose or enter a payment card, and
 * start a machine activation, then polls the server for the transaction's progress and shows it in
 * a dialog. onViewCreated either sends a signed-out user to the account overview or wires up the
 * views, and onStart registers a receiver and asks the hosting activity for the Stripe customer,
 * whose arrival triggers refreshView. refreshView rebuilds the machine list, the card label and
 * the activate button, and most user actions end by calling it. Pressing activate runs
 * notifyNayax, which opens the status dialog, posts the purchase request and, once it gets a
 * transaction id, starts a timer whose ticks call getTransactionStatus until
 * processTransactionStatusUpdate sees a finishing step.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.view.CardInputWidget;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NayaxMachinesStripeFragment extends Fragment {

    /**
     * Host context saved at attach time; the dialog builder, the list adapter and the keyboard
     * manager read it, and onDetach sets it back to null.
     */
    Context context;

    FrameLayout frameLayout;
    ImageView selectPaymentMethodButton;

    /**
     * Machines built from the app content's "nayaxmachines" array; refreshView clears and refills
     * it on every call, and the list adapter reads it by position.
     */
    ArrayList<NayaxMachine> nayaxMachines = new ArrayList<>();
    /**
     * Id of the machine the user tapped in the list. The empty string means no machine is chosen,
     * and refreshView keeps the activate button disabled while it is empty.
     */
    String selectedNayaxMachineId = "";

    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;

    ListView listView;

    Button activateMachineButton;
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Polling timer for the transaction status; null means no polling is running, which lets
     * setupStatusCheckTimer avoid starting a second timer.
     */
    Timer timer;
    /**
     * Transaction id from a successful notifyNayax response; each status poll posts it as the "id"
     * parameter.
     */
    String nayaxTransactionId = "";

    TextView cardName;

    /**
     * Receiver created in onStart and unregistered in onStop, so it only gets broadcasts while the
     * fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Newer platforms call this overload; it shares onAttachToContext with the Activity overload,
     * so whichever overload runs, context ends up set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms only call the Activity overload, so it is kept to make sure context is set
     * there as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_nayax_machines_stripe, container, false);
        return view;
    }

    /**
     * Reads the login flag and the navigation arguments first because both branches need them. A
     * signed-out user is redirected without any view being wired up, so the view fields stay null
     * in that case. A JSONException from reading the styles is logged and the rest of the setup is
     * skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onViewCreated...");

        try {

            // The same shared preferences file and login key are read again in onStart to decide
            // whether to fetch the customer and refresh.
            boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // the user has not logged in yet
            if (userLoggedIn == false) {

                // pass along the data needed to come back here once the user logs in
                HashMap<String, String> preLoginData = new HashMap<String, String>();
                // These entries let the account screens return here after login: the fragment id,
                // menu title and back-button flag ("Y" or "N") describe this screen, and the
                // remaining strings are the text shown on the account screens.
                preLoginData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                preLoginData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                preLoginData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                preLoginData.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "In-App Payments");
                preLoginData.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                preLoginData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                preLoginData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so\nyour account can be secured.");
                preLoginData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, preLoginData);
            }

            // show the view since the user has logged in
            else {

                // update the background image
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // The image is loaded into an ImageView that is never added to the layout; it only
                // serves as a target, and its drawable is then used as the container's background
                // inside the callback.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_nayax_machines_stripe_container);
                Picasso.with(view.getContext())
                        .load(backgroundImageUrl)
                        .into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {

                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                // Blur runs when the style value is empty or exactly "Y"; any
                                // other value, for example "N", shows the image unblurred.
                                if (viewBackgroundImageBlur.isEmpty() == true || (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y") == true)) {
                                    try {
                                        Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                        // The bitmap is shrunk to a quarter of each side before
                                        // blurring, so a 1000x800 image becomes 250x200, which
                                        // keeps the blur work and memory small.
                                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                                        // The blurred result is scaled up four times per side,
                                        // which brings a 250x200 bitmap back to 1000x800;
                                        // nearest-pixel scaling (filter false) is used in both
                                        // directions.
                                        scaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                                        backgroundImage.setImageBitmap(scaledBitmap);

                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    } catch (OutOfMemoryError ooe) {
                                        // If memory runs out while scaling or blurring, the
                                        // unblurred drawable still loaded in the ImageView is used
                                        // as the background instead.
                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ooe.getMessage() + "]");
                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }
                                } else {
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }

                            @Override
                            public void onError() {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                final ImageView backButton = (ImageView) view.findViewById(R.id.img_nayax_machines_back_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                    }
                });

                // The back button is only shown when the caller passed INCLUDE_BACK_BUTTON as
                // true; it always goes to the "More" fragment.
                backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true) ? View.VISIBLE : View.GONE);

                cardName = (TextView) view.findViewById(R.id.text_nayax_machines_stripe_payment_method);
                cardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Tapping the card label opens or closes the card entry panel, the same as
                        // the payment-method icon below.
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
                        toggleStripeCardInputContainer();
                    }
                });

                stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
                // The card entry panel starts hidden and is opened by the card label or the
                // payment-method icon.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
                // Every focus change or completed field re-checks the card so the done button
                // switches between "Cancel" and "Save Card" as the input becomes valid.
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

                stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DONE for Payment Method");

                        // Hides the soft keyboard if a focused view exists, because the panel
                        // holding the focused card fields is about to be hidden.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }

                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // The entered card is kept in AppManager only when no card is stored yet,
                        // so a card already stored there is not replaced by this one.
                        if (stripeCardInputWidget.getCard() != null) {
                            if (AppManager.getInstance().creditDebitCard == null) {
                                AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                            }
                        }

                        // The refresh shows the widget's card first if it has one, so a newly
                        // typed card appears in the label even when an older card is stored in
                        // AppManager.
                        refreshView();
                    }
                });
                // Sets the initial "Cancel" or "Save Card" state before any input event has fired.
                updateStripeCardInputCompleteButton();

                activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
                activateMachineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed PAY");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The button shows the processing text and is disabled to block a second
                        // activation; refreshView later re-enables it and sets its text back to
                        // "Activate Machine".
                        activateMachineButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                        activateMachineButton.setEnabled(false);

                        notifyNayax();
                    }
                });

                // refreshView sets this list's adapter, so it must be found before the first
                // refresh in onStart.
                listView = (ListView) view.findViewById(R.id.listview_nayax_machines);
            }
        } catch (JSONException e) {
            // A missing "styles" object or image URL ends setup here, leaving the remaining views
            // unwired.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStart...");
        super.onStart();

        // register the broadcast receiver for this fragment
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        // The receiver is registered before the customer request is started, so a broadcast sent
        // with the result has a listener.
        broadcastReceiver = new NayaxMachinesStripeFragmentReceiver(this);
        // The flag form of registerReceiver is used from API 33 (TIRAMISU) on;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }

        // Both the customer request and the refresh are skipped for a signed-out user, because
        // onViewCreated did not wire the views in that case.
        boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
        if (isLoggedIn == true) {
            ((BaseActivity) getActivity()).stripeGetCustomer();
        }

        if (isLoggedIn == true) {
            // This first refresh uses whatever card and customer data AppManager already holds;
            // the receiver refreshes again once the customer broadcast arrives.
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStop...");
        // Unregistering here balances the registration in onStart, so each start/stop cycle
        // registers a fresh receiver once.
        super.onStop();

        // unregister the broadcast receiver for this fragment
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onDetach...");
        super.onDetach();
        context = null;

        // Stops polling so timer ticks no longer start status requests after the fragment has left
        // its activity.
        stopStatusCheckTimer();
    }

    /**
     * Flips the panel between GONE and VISIBLE, then refreshes so the card label and button
     * reflect the current card.
     */
    private void toggleStripeCardInputContainer() {
        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }

    /**
     * The widget returns a card only for complete input; then the button reads "Save Card" in red,
     * otherwise "Cancel" in grey.
     */
    private void updateStripeCardInputCompleteButton() {
        String cancelText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        int cancelTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(cancelText);
        stripeCardInputCompleteButton.setTextColor(cancelTextColor);
    }

    /**
     * Builds the status dialog and stores its status text, spinner and close button in fields,
     * which the request and polling callbacks then update. It must run before those callbacks,
     * which is why notifyNayax calls it first.
     */
    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);
        // The dialog cannot be dismissed by back press or an outside touch, so the close button,
        // shown only when the transaction reaches an end or an error, is the way out.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView) dialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        // The close button stays hidden while the spinner runs.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View dialogView) {
                Log.i("INFO", "Pressed CLOSE");
                dialogView.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * Rebuilds the machine list, card label and activate button from the current state in
     * AppManager, the card widget and selectedNayaxMachineId. It is called after a card change, a
     * machine tap, a customer broadcast and each transaction outcome.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // The list is cleared before refilling so repeated refreshes do not duplicate machines.
        nayaxMachines.clear();
        JSONArray nayaxMachinesArray = AppManager.getInstance().appContent.optJSONArray("nayaxmachines");
        for (int index = 0; index < nayaxMachinesArray.length(); index++) {
            JSONObject nayaxMachineObject = nayaxMachinesArray.optJSONObject(index);
            String nayaxMachineId = nayaxMachineObject.optString("nayaxMachineId");
            String nayaxMachineName = nayaxMachineObject.optString("nayaxMachineName");
            NayaxMachine nayaxMachine = new NayaxMachine(nayaxMachineId, nayaxMachineName);
            nayaxMachines.add(nayaxMachine);
        }

        // A new adapter is set on each refresh, which redraws every row and moves the checkmark to
        // the currently selected machine.
        NayaxMachineArrayAdapter arrayAdapter = new NayaxMachineArrayAdapter(context, R.layout.list_row_nayax_machine, nayaxMachines);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        String cardNameText = "Please select a card";
        int cardNameTextColor = Color.rgb(255, 255, 0);
        boolean cardSelected = false;

        // Card label order: the widget's card first, then the card stored in AppManager, then the
        // Stripe customer's saved sources. A card "Visa" ending 4242 is shown as "Visa (****
        // 4242)".
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            cardNameText = ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() : AppManager.getInstance().creditDebitCard.getBrand()) + " (**** " + ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getLast4() : AppManager.getInstance().creditDebitCard.getLast4()) + ")";
            cardNameTextColor = Color.rgb(255, 255, 255);
            cardSelected = true;
        } else if (AppManager.getInstance().stripeCustomer != null) {
            // The customer's default_source id picks which saved source to show.
            String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
            String customerBrand = null;
            String customerLast4 = null;
            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                // Each pass overwrites brand and last4, and the loop stops at the source whose id
                // matches the default. If none matches, the last source in the array is shown.
                for (int index = 0; index < sources.length(); index++) {
                    JSONObject sourceObject = sources.optJSONObject(index);
                    customerBrand = sourceObject.optString("brand");
                    customerLast4 = sourceObject.optString("last4");
                    String sourceId = sourceObject.optString("id");
                    if (sourceId != null && sourceId.equals(defaultSourceId)) {
                        break;
                    }
                }
                // With an empty source array brand and last4 stay null, so the yellow "Please
                // select a card" label remains and no card counts as selected.
                if (customerBrand != null && customerLast4 != null) {
                    cardNameText = customerBrand + " (**** " + customerLast4 + ")";
                    cardNameTextColor = Color.rgb(255, 255, 255);
                    cardSelected = true;
                }
            }
        }
        cardName.setText(cardNameText);
        cardName.setTextColor(cardNameTextColor);

        boolean activateMachineButtonEnabled = false;
        Drawable activateMachineButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // The button is enabled only when a card is known and a machine is chosen; otherwise it
        // stays disabled with the disabled background.
        if (cardSelected == true && selectedNayaxMachineId.equals("") == false) {
            activateMachineButtonEnabled = true;
            activateMachineButtonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }
        activateMachineButton.setEnabled(activateMachineButtonEnabled);
        activateMachineButton.setBackground(activateMachineButtonBackgroundDrawable);
        // Resetting the text here undoes the processing text set when the button was pressed.
        activateMachineButton.setText("Activate Machine");

    }

    /**
     * The timer's task calls getTransactionStatus on the timer's own thread every 1.5 seconds,
     * starting 1.5 seconds after setup.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // The null check stops a second call from starting another timer while one is already
        // running.
        if (timer == null) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        // Cancelling and then clearing the field lets a later activation start a new timer,
        // because a cancelled Timer cannot be scheduled again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps the server's currentStep to the dialog text. NOTIFY_SENT and AUTHORIZATION_RECEIVED
     * only change the text and polling continues; the settlement, cancel, refund, sale and
     * sale-end steps also stop the spinner, show the close button, stop the timer and refresh. An
     * unrecognized step changes nothing and polling continues.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // The dialog views can only be touched on the UI thread, and the detached-fragment check
        // avoids using a missing activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String currentStep = jsonResponse.optString("currentStep");

                    if (currentStep.equals("NOTIFY_SENT")) {
                        transactionStatus.setText("Contacting Machine...");

                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        transactionStatus.setText("Please refer to the machine and select your item(s)...");

                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // All four amounts are read as strings and formatted by
                        // getPurchaseDescription.
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String accountBalance = jsonResponse.optString("accountBalance");
                        String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");

                        String purchaseDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated);
                        transactionStatus.setText(purchaseDescription);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                        refreshView();

                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                        refreshView();

                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                        refreshView();

                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String accountBalance = jsonResponse.optString("accountBalance");
                        String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");

                        String purchaseDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated);
                        transactionStatus.setText(purchaseDescription);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                        refreshView();

                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        transactionStatus.setText("Thank you for your purchase!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                        refreshView();
                    }

                }
            });
        }
    }

    /**
     * Chooses one of three messages from the amounts. Charge 3.00 with balance 5.00 and updated
     * balance 0.00 gives "apply 5.00 ... remaining 3.00 ... new balance 0.00". Charge 3.00 with
     * both balances 5.00 gives "Total amount charged is 3.00". Charge 0 with balance 10.00, total
     * 4.00 and updated balance 6.00 gives the fully-covered message. Every string must parse as a
     * number: optString returns an empty string for a missing field, and Double parsing throws
     * NumberFormatException on it.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated) {
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        String purchaseDescription;
        // A charge above zero means the card paid some or all of the order.
        if (Double.valueOf(chargeAmount) > 0) {
            // Balances that differ mean part of the balance was used before the card was charged.
            if (Double.parseDouble(accountBalance) != Double.parseDouble(accountBalanceUpdated)) {
                // The amount applied is the drop in balance, for example 5.00 minus 0.00 gives
                // 5.00.
                double balanceApplied = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                purchaseDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceApplied) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";

            } else {
                purchaseDescription = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
        } else {
            // A zero or negative charge means the account balance covered the whole order.
            purchaseDescription = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
        }

        return purchaseDescription;
    }

    /**
     * Opens the status dialog, then posts the app id, location id, email and selected machine id.
     * A successful response starts polling with the returned transaction id, and an error or
     * unparsable response shows a message, reveals the close button and refreshes the screen.
     */
    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");

        // display the dialog showing transaction status messages
        displayTransactionStatusDialog();

        // Endpoint for starting the purchase on the selected machine.
        String webServiceUrl = "https://api.carwash-services.example/ws/nayax/notifypurchase.php";

        // get the necessary fields to attach to the web service to notify Nayax
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location id and email default to empty strings when they are not in shared preferences.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        Map<String, String> postParmeters = new HashMap<String, String>();
        postParmeters.put("appid", AppManager.getInstance().getAppId());
        postParmeters.put("locationid", locationId);
        postParmeters.put("email", email);
        postParmeters.put("nayaxid", selectedNayaxMachineId);

        // listener for response of successful web service invocation
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");
                try {
                    // The "error" flag decides the path; getBoolean and getString throw
                    // JSONException when a field is missing, which falls into the generic error
                    // message below.
                    Boolean error = jsonResponse.getBoolean("error");
                    if (error == true) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        refreshView();

                    } else {
                        // The transaction id is stored before polling starts, because each status
                        // request posts it.
                        String transactionId = jsonResponse.getString("transactionId");
                        nayaxTransactionId = transactionId;
                        // Polling only starts while attached; after a detach no timer is created
                        // for this transaction.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }

                } catch (JSONException je) {
                    // Any missing or wrongly typed field in the response ends here with the same
                    // message used for network errors.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + je.getMessage() + "]");

                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    refreshView();
                }
            }
        };

        // listener for response of error from web service invocation
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // there is no network response when the request never reached the server
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                // The response body bytes are turned into a string with the platform default
                // charset for logging.
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
                refreshView();
            }
        };

        // Passing a JSON body without a method makes Volley send a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParmeters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Each request carries the current access token from AppManager in this header.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Responses are not cached, so each call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // The retry policy has a zero initial timeout and a negative retry count, so a failed
        // attempt is not retried and goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParmeters.toString() + "]");
    }

    /**
     * Runs on the timer's thread once per tick. Volley delivers the response on the main thread,
     * and processTransactionStatusUpdate posts the UI work onto it.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        String webServiceUrl = "https://api.carwash-services.example/ws/nayax/gettransactionstatus.php";

        // the transaction whose status is being checked
        Map<String, String> postParmeters = new HashMap<String, String>();
        // Before notifyNayax has stored a transaction id this is the empty string, but the timer
        // is only started after one is set.
        postParmeters.put("id", nayaxTransactionId);

        // listener for response of successful web service invocation
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                // Every response goes to the step handler, which also stops polling when a
                // finishing step arrives.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // listener for response of error from web service invocation
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // there is no network response when the request never reached the server
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                // A failed poll does not stop the timer, so polling continues on the next tick;
                // showing the close button lets the user leave the dialog meanwhile.
                if (getActivity() != null) {
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParmeters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParmeters.toString() + "]");
    }

    /**
     * Immutable id and name pair built from each entry of the "nayaxmachines" array.
     */
    public class NayaxMachine {
        private String nayaxMachineId;
        private String nayaxMachineName;
        public NayaxMachine(String nayaxMachineId, String nayaxMachineName) {
            this.nayaxMachineId = nayaxMachineId;
            this.nayaxMachineName = nayaxMachineName;
        }
        public String getNayaxMachineId() {
            return nayaxMachineId;
        }
        public String getNayaxMachineName() {
            return nayaxMachineName;
        }
    }

    /**
     * Inner, non-static adapter so rows can read and set the fragment's selectedNayaxMachineId and
     * call refreshView.
     */
    public class NayaxMachineArrayAdapter extends ArrayAdapter<NayaxMachine> {
        private final Context context;
        private final List<NayaxMachine> values;
        private final int resourceId;
        public NayaxMachineArrayAdapter(Context context, int resourceId, List<NayaxMachine> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        /**
         * Inflates a new row each time without reusing convertView, fills in the machine name and
         * id, and shows the checkmark when the row's id equals the selected id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);
            final NayaxMachine nayaxMachine = values.get(position);
            final String sNayaxMachineId = nayaxMachine.getNayaxMachineId();
            String sNayaxMachineName = nayaxMachine.getNayaxMachineName();

            // set the text for the nayax machine name
            TextView textView = (TextView) rowView.findViewById(R.id.text_nayax_machine_name);
            textView.setText(sNayaxMachineName);

            // set the text for the nayax machine id
            textView = (TextView) rowView.findViewById(R.id.text_nayax_machine_id);
            textView.setText("Nayax Machine ID - " + sNayaxMachineId);

            // show the checkmark if this is the selected nayax machine
            int visibility = (sNayaxMachineId.equals(selectedNayaxMachineId) ? View.VISIBLE : View.GONE);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.image_nayax_machine_selected_checkmark);
            imageView.setVisibility(visibility);

            // record the nayax machine that was selected
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Nayax Machine ID [" + sNayaxMachineId + "]");
                    // Storing the id and refreshing both moves the checkmark and re-evaluates
                    // whether the activate button can be enabled.
                    selectedNayaxMachineId = sNayaxMachineId;
                    refreshView();
                }
            });

            return rowView;
        }
    }

    /**
     * Holds the fragment it was created for and refreshes it when the Stripe customer broadcast
     * arrives, so the card label can show the customer's default source.
     */
    public class NayaxMachinesStripeFragmentReceiver extends BroadcastReceiver {
        private NayaxMachinesStripeFragment fragment = null;
        public NayaxMachinesStripeFragmentReceiver(NayaxMachinesStripeFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "NayaxMachinesStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the Stripe customer action is acted on; the filter in onStart registers this
            // action alone.
            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

}
