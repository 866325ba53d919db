/*
 * Shows the screen for a machine running on a count-up timer, and ends the purchase when the
 * server reports the transaction complete. It reads the program name and a preauthorization
 * transaction id from shared preferences and the logo URL from the loaded app content. While the
 * fragment is started, a Timer polls a status web service every 1.5 seconds with that id. Each
 * incomplete reply updates the elapsed-time label. A complete reply clears the stored timer keys,
 * shows a purchase summary and returns to the car wash services view. The Stop button posts the
 * same id to a stop endpoint after a confirmation dialog, and completion is then picked up by the
 * next poll.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeTimerCountUpFragment extends Fragment {

    /**
     * Set when the fragment is attached and cleared in onDetach. Network callbacks can arrive
     * after detach, so the dialog-building paths test it for null before using it.
     */
    Context context;

    FrameLayout frameLayout;

    /**
     * Written only inside updateDisplayTimer, which runs the update on the UI thread.
     */
    TextView timerLabel;
    /**
     * Disabled when the user confirms a stop. It is enabled again by every incomplete status poll
     * and by a stop reply that carries an error.
     */
    Button stopButton;

    /**
     * Null whenever polling is off. startTimer creates a Timer only when this is null, so repeated
     * calls, such as the resume from an error dialog, never start a second poller.
     */
    Timer timer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this Activity overload, and newer ones call the Context
     * overload. Both route to onAttachToContext, so context is set in either case, and a second
     * call just stores the same object again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onCreate...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onCreateView...");

        final View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer_count_up, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onViewCreated...");

        String programName;
        SharedPreferences sharedPref;
        String logoUrl;
        ImageView logoImage;
        TextView programNameLabel;
        TextView thankYouLabel;
        TextView instructionsLabel;
        Animation animation;
        Animation animation2;
        Animation animation3;

        // The program name is stored under this key by an earlier step of the flow. The empty
        // default leaves the label blank when nothing is stored.
        sharedPref = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        programName = sharedPref.getString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");

        // The logo URL comes from the "carwashservices" section of the app content held by
        // AppManager.
        logoUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        logoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso fetches the image asynchronously and places it in the view once it loads, so
        // view setup does not wait for the network.
        Picasso.with(context).load(logoUrl).into(logoImage);

        programNameLabel = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        programNameLabel.setText(programName);

        timerLabel = (TextView) view.findViewById(R.id.text_car_wash_qr_code_count_up_timer);

        stopButton = (Button) view.findViewById(R.id.button_qr_code_count_up_timer_stop);
        // The stop request is sent only after the user confirms in a Yes/No dialog. "No" just
        // dismisses the dialog.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i("INFO", "Pressed STOP...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("Ready to Stop?");
                dialog.setMessage("Tap \"Yes\" to confirm you are ready to stop the machine.");
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                dialog.dismiss();

                                // The button is disabled before the request is sent so further
                                // taps cannot queue more stop requests. The next incomplete poll
                                // enables it again, which happens within about 1.5 seconds while
                                // polling runs.
                                stopButton.setEnabled(false);
                                stopCountUpTransaction();
                            }
                        });
                dialog.show();
            }
        });


        // The same animation2 instance is started on three labels, so they slide in together from
        // the left. The logo enters from the top and the button from the bottom.
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        animation3 = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        thankYouLabel = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        instructionsLabel = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        logoImage.startAnimation(animation);
        thankYouLabel.startAnimation(animation2);
        programNameLabel.startAnimation(animation2);
        instructionsLabel.startAnimation(animation2);
        stopButton.startAnimation(animation3);
    }

    /**
     * Polling starts here and is stopped in onStop, so status requests are made only while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onStart...");

        super.onStart();

        startTimer();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onStop...");

        super.onStop();

        // Cancelling the timer stops new polls. A request already queued can still answer after
        // this, which is why the response handlers check for a null context or activity.
        stopTimer();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerCountUpFragment onDetach...");

        super.onDetach();

        // After detach, the null checks in displayErrorAlert and in the response handlers turn
        // dialog creation into a no-op.
        context = null;
    }

    /**
     * The TimerTask runs on the Timer's own background thread and only enqueues a Volley request
     * there. Volley delivers the responses on the main thread, where the dialogs and views are
     * touched.
     */
    private void startTimer() {
        Log.i("INFO", "Start Timer");

        if (timer == null) {
            timer = new Timer();

            // Poll the transaction status every 1.5 seconds
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getQrCodeTimerTransactionStatus();
                }
            };

            // The first poll happens 1.5 seconds after start, then one every 1.5 seconds.
            // Timer.schedule uses fixed delay, so a late run pushes the later ones back instead of
            // bunching them up.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again. The field is reset to null so that
     * startTimer builds a fresh Timer the next time polling resumes.
     */
    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Formats a second count as minutes:seconds with two-digit seconds and unpadded minutes that
     * never roll into hours. For example, 125 gives "2:05" and 3725 gives "62:05". The update is
     * posted with runOnUiThread and is skipped when no activity is attached.
     */
    private void updateDisplayTimer(final int timeElapsedSeconds) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    int elapsedMinutes;
                    int elapsedSeconds;
                    String minutesDisplay;
                    String secondsDisplay;

                    // For non-negative input, the floor of division by 60.0 equals integer
                    // division: 125 / 60.0 = 2.08, which floors to 2, and 125 % 60 = 5.
                    elapsedMinutes = (int) Math.floor(timeElapsedSeconds / 60.0);
                    elapsedSeconds = timeElapsedSeconds % 60;

                    minutesDisplay = String.valueOf(elapsedMinutes);

                    if (elapsedSeconds < 10) {
                        secondsDisplay = "0" + String.valueOf(elapsedSeconds);
                    }
                    else {
                        secondsDisplay = String.valueOf(elapsedSeconds);
                    }

                    timerLabel.setText(minutesDisplay + ":" + secondsDisplay);

                    Log.i("INFO", "Update Display Timer [" + timerLabel.getText().toString() + "]");
                }
            });
        }
    }

    /**
     * Returns to the car wash services tab through the host. The cast requires that the host
     * activity is a TabsActivity.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Blanks the five timer keys, including the started flag, so a later visit does not resume
     * polling this finished transaction. commit() writes synchronously, so the keys are already
     * cleared before displayNextView runs.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences.Editor editor;

        editor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();

        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
        editor.putBoolean("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);

        editor.commit();
    }

    /**
     * Only sends the stop request. Polling keeps running, and the status service is what reports
     * completion and triggers the summary.
     */
    private void stopCountUpTransaction() {
        Log.i("INFO", "Stop Count Up Transaction");

        stopQrCodeTimer();
    }

    /**
     * Shows a single-button error dialog. It does nothing if the fragment has been detached.
     */
    private void displayErrorAlert(final String alertMessage) {
        Log.i("INFO", "Display Error Alert [" + alertMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Error");
        dialog.setMessage(alertMessage);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Chooses one of seven messages from three flags: the balance changed (compared at cent
     * precision), a coupon above zero was used, and a charge above zero remains. All amounts
     * arrive as strings and are parsed with Double.valueOf, which throws NumberFormatException on
     * non-numeric text. With no charge and neither other flag set, the result is an empty string.
     */
    private String getPurchaseDescription(final String totalAmount, final String chargeAmount, final String accountBalance, final String accountBalanceUpdated, final String couponAmount) {
        String alertMessage;
        boolean accountBalanceUpdatedFlag;
        boolean couponFlag;
        boolean chargeFlag;
        double availableAccountBalance;
        String currencySymbol;

        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");

        alertMessage = "";

        currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Both balances are compared after formatting to two decimals, so "12.5" and "12.50" count
        // as unchanged, while 20.00 against 7.50 sets the flag.
        accountBalanceUpdatedFlag = !(String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)).equals(String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated))));
        couponFlag = (Double.valueOf(couponAmount) > 0.00);
        chargeFlag = (Double.valueOf(chargeAmount) > 0.00);

        if (chargeFlag) {
            if (accountBalanceUpdatedFlag && couponFlag) {
                // The amount taken from the balance is the old balance minus the new one. For
                // example, a balance of 20.00 with an updated balance of 7.50 reports 12.50
                // applied.
                availableAccountBalance = (Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated));

                alertMessage = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(availableAccountBalance)) + " from your account balance to this order plus " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (accountBalanceUpdatedFlag) {
                availableAccountBalance = (Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated));

                alertMessage = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(availableAccountBalance)) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (couponFlag) {
                // Only a coupon applied: the balance is unchanged, so neither balance figure
                // appears in the message.
                alertMessage = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
            else {
                // A charge with no balance or coupon applied reports only the charged amount.
                alertMessage = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
        }
        else {
            if (accountBalanceUpdatedFlag && couponFlag) {
                // No charge remains, so the message cites the full order total instead of a
                // remaining payment.
                alertMessage = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (accountBalanceUpdatedFlag) {
                alertMessage = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }
            else if (couponFlag) {
                alertMessage = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed.";
            }
        }

        return alertMessage;
    }

    /**
     * Called from the timer thread on each tick. The reply is handled in one of three ways. An
     * error stops polling and shows the server's message; on OK it either finishes the flow if the
     * transaction completed or resumes polling. Completion clears the stored keys, stops polling
     * and shows the purchase summary. Any other reply updates the elapsed time and enables Stop.
     */
    private void getQrCodeTimerTransactionStatus() {
        Log.i("INFO", "Get QR Code Timer Transaction Status");

        String timerParamPreauthorizationTransactionId;
        SharedPreferences memoryParams;
        String webServiceUrl;
        Map<String, String> postParams;
        Response.Listener<JSONObject> webServiceResponseSuccess;
        Response.ErrorListener webServiceResponseError;
        JsonObjectRequest req;

        memoryParams = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The id defaults to an empty string when no transaction is stored, and it is posted as
        // is.
        timerParamPreauthorizationTransactionId = memoryParams.getString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");

        webServiceUrl = "https://services.example/ws/iotdevice/timeractivation/gettransactionstatus.php";

        postParams = new HashMap<String, String>();
        postParams.put("id", timerParamPreauthorizationTransactionId);

        webServiceResponseSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get QR Code Timer Transaction Status) = [" + response.toString() + "]");

                try {
                    boolean error;
                    String transactionComplete;
                    final String chargeAmount;
                    final String accountBalance;
                    final String accountBalanceUpdated;
                    final String totalAmount;
                    final String couponAmount;

                    // A missing "error" or "transactionComplete" key throws JSONException, which
                    // lands in the catch block below. Both keys are read before branching so the
                    // error dialog can decide between finishing and resuming.
                    error = response.getBoolean("error");
                    transactionComplete = response.getString("transactionComplete");

                    if (error) {
                        String alertMessage;
                        final String sTransactionComplete;
                        AlertDialog dialog;

                        // Polling is paused while the error dialog is open so the same error does
                        // not open a new dialog every 1.5 seconds. Pressing OK either finishes or
                        // restarts polling.
                        stopTimer();

                        if (context == null) {
                            return;
                        }

                        alertMessage = response.getString("errorMessage");
                        sTransactionComplete = transactionComplete;

                        dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Error Occurred");
                        dialog.setMessage(alertMessage);
                        dialog.setButton(dialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int which) {
                                        dialog.dismiss();

                                        // The error dialog still finishes the flow when the server
                                        // marks the transaction complete. It clears the stored
                                        // keys and leaves instead of resuming polling.
                                        if (sTransactionComplete.equals("Y")) {
                                            resetStoredParameters();
                                            displayNextView();
                                        }
                                        else {
                                            startTimer();
                                        }
                                    }
                                });
                        dialog.show();
                    }
                    else {
                        if (transactionComplete.equals("Y")) {
                            String alertMessage;
                            AlertDialog dialog;

                            // The keys are cleared and polling stopped before the detach check, so
                            // a transaction that completes while the fragment is detached is still
                            // not polled again.
                            resetStoredParameters();
                            stopTimer();

                            if (context == null || getActivity() == null) {
                                return;
                            }

                            chargeAmount = response.getString("chargeAmount");
                            accountBalance = response.getString("accountBalance");
                            accountBalanceUpdated = response.getString("accountBalanceUpdated");
                            totalAmount = response.getString("totalAmount");
                            couponAmount = response.getString("couponAmount");

                            // The five amount fields are read only in this complete branch. A
                            // missing field throws JSONException, after the keys were already
                            // cleared and polling stopped.
                            alertMessage = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated, couponAmount);

                            dialog = new AlertDialog.Builder(context).create();
                            dialog.setTitle("Transaction Complete!");
                            dialog.setMessage(alertMessage);
                            dialog.setButton(dialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int which) {
                                            dialog.dismiss();

                                            displayNextView();
                                        }
                                    });
                            dialog.show();

                            ((TabsActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                            // The label changes while the summary dialog is open. Polling has
                            // stopped, so nothing enables the button again.
                            stopButton.setText("Finished");
                        }
                        else {
                            String timeElapsedSeconds;

                            // The elapsed time arrives as a string. Integer.valueOf accepts only
                            // whole-number text, so a value like "12.5" throws
                            // NumberFormatException.
                            timeElapsedSeconds = response.getString("timeElapsedSeconds");
                            updateDisplayTimer(Integer.valueOf(timeElapsedSeconds));

                            // Enabling the button on every incomplete poll recovers from a stop
                            // that did not complete. The user can then ask to stop again.
                            stopButton.setEnabled(true);
                        }
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get QR Code Timer Transaction Status)... Message [" + e.getMessage() + "]");

                    displayErrorAlert("An unexpected error occurred when attempting to check the timer on your selected machine. Please try again or contact support if the error continues.");
                }
            }
        };

        webServiceResponseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get QR Code Timer Transaction Status)... Error Message [" + error.getMessage() + "]");

                // A network failure stops polling, and pressing OK in the dialog restarts it.
                stopTimer();

                if (context == null) {
                    return;
                }

                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle("Error");
                dialog.setMessage("An unexpected error occurred when attempting to check the timer on your selected machine. Please try again or contact support if the error continues.");
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                dialog.dismiss();

                                startTimer();
                            }
                        });
                dialog.show();
            }
        };

        // Passing a JSON body to this Volley constructor makes the request a POST with {"id":
        // ...}. The access token from AppManager is attached as a header on every request.
        req = new JsonObjectRequest(webServiceUrl, new JSONObject(postParams), webServiceResponseSuccess, webServiceResponseError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String accessToken;

                Map<String, String>  params = new HashMap<String, String>();

                accessToken = AppManager.getInstance().getAccessToken();
                params.put("X-Beacon-Mobile-Access-Token", accessToken);

                return params;
            }
        };

        // Caching is off so that each poll reaches the server instead of replaying an earlier
        // status.
        req.setShouldCache(false);

        // A maximum retry count of -1 means Volley never retries. A missed poll is covered by the
        // next timer tick.
        req.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(req);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts the stored transaction id to the stop endpoint. A reply without an error does nothing
     * here, and the status poll then reports completion. A reply with an error shows the server's
     * message and enables Stop again.
     */
    private void stopQrCodeTimer() {
        Log.i("INFO", "Stop QR Code Timer");

        String timerParamPreauthorizationTransactionId;
        SharedPreferences memoryParams;
        String webServiceUrl;
        Map<String, String> postParams;
        Response.Listener<JSONObject> webServiceResponseSuccess;
        Response.ErrorListener webServiceResponseError;
        JsonObjectRequest req;

        memoryParams = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        timerParamPreauthorizationTransactionId = memoryParams.getString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");

        webServiceUrl = "https://services.example/ws/iotdevice/timeractivation/stoptimer.php";

        postParams = new HashMap<String, String>();
        postParams.put("id", timerParamPreauthorizationTransactionId);

        webServiceResponseSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stop QR Code Timer) = [" + response.toString() + "]");

                try {
                    boolean error;

                    error = response.getBoolean("error");

                    if (error) {
                        String alertMessage;
                        AlertDialog dialog;

                        alertMessage = response.getString("errorMessage");

                        dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Error Occurred");
                        dialog.setMessage(alertMessage);
                        dialog.setButton(dialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();

                        // Enabling the button lets the user retry the stop after the server
                        // rejects it.
                        stopButton.setEnabled(true);
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Stop QR Code Timer)... Message [" + e.getMessage() + "]");

                    displayErrorAlert("An unexpected error occurred when attempting to stop the timer on your selected machine. Please try again or contact support if the error continues.");
                }
            }
        };

        webServiceResponseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stop QR Code Timer)... Error Message [" + error.getMessage() + "]");

                // After a network failure only the alert is shown. The Stop button stays disabled
                // until the next incomplete status poll enables it.
                displayErrorAlert("An unexpected error occurred when attempting to stop the timer on your selected machine. Please try again or contact support if the error continues.");
            }
        };

        req = new JsonObjectRequest(webServiceUrl, new JSONObject(postParams), webServiceResponseSuccess, webServiceResponseError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String accessToken;

                Map<String, String>  params = new HashMap<String, String>();

                accessToken = AppManager.getInstance().getAccessToken();
                params.put("X-Beacon-Mobile-Access-Token", accessToken);

                return params;
            }
        };

        req.setShouldCache(false);

        req.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(req);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }
}
