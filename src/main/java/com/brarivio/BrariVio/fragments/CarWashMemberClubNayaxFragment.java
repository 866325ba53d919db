/*
 * Runs one machine purchase: it shows the selected program, and when Activate is pressed it posts
 * a notify request for the chosen machine, then polls the transaction status every 1.5 seconds
 * until the server reports a final step. Arguments stored under BUNDLE_PARAMETERS_MAP supply the
 * program, machine, plan and vehicle ids, and shared preferences supply the location and e-mail. A
 * non-cancelable dialog shows progress. Its status text, spinner and Close button are held in
 * fields so that the network callbacks and the UI-thread step handler can update them. The
 * exitScreen flag decides where Close leads. Polling starts only after notify returns a
 * transaction id, and it stops on a final step or when the fragment detaches.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubNayaxFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Disabled while a transaction is in progress and restored by the Close handler.
     */
    Button activateMachineButton;
    /**
     * These three point into the layout of the status dialog that is currently shown. They are
     * rebound each time the dialog opens and are written by the notify callbacks, the poll error
     * handler and the step handler.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * The original Activate label, captured before the first click replaces it with the processing
     * text, so that Close can put it back.
     */
    CharSequence activateMachineButtonText;
    /**
     * Host context, set on attach and cleared on detach. Picasso and the dialog builder both read
     * it, so they only work while the fragment is attached.
     */
    Context context = null;
    /**
     * Polling timer. It is null whenever no polling is active, and setupStatusCheckTimer relies on
     * that to avoid starting a second timer.
     */
    Timer timer;
    /**
     * The id returned by a successful notify call, sent as the only body field of each status
     * poll. It stays empty until notify succeeds.
     */
    String nayaxTransactionId = "";
    /**
     * Once true, the flag stays true for this fragment instance, because nothing in the class sets
     * it back to false.
     */
    boolean exitScreen = false;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
        // Both onAttach overloads store the context the same way, so it is set whichever overload
        // the platform calls.
        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // The arguments must hold a HashMap under this key, or this line throws. notifyNayax reads
        // the same map again on every click.
        HashMap<String,String> passedParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = passedParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = passedParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE");
        // The price and machine id are only logged here. The machine id is read again in
        // notifyNayax when the request is built.
        String nayaxMachineId = passedParametersMap.get("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO","Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // Requires the app content to contain a carwashmembership object, because optJSONObject
        // returns null when that key is absent.
        JSONObject carWashServicesModuleCustomization = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = carWashServicesModuleCustomization.optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        TextView nayaxProgramRecapTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView nayaxProgramRecapDescriptionTextView = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);

        nayaxProgramRecapTextView.setText(selectedProgramName);
        nayaxProgramRecapDescriptionTextView.setText(selectedProgramName);

        activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButtonText = activateMachineButton.getText();

        activateMachineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed ACTIVATE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                activateMachineButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                // Disabling the button blocks a second notify while this one is pending. Only the
                // Close handler turns it back on.
                activateMachineButton.setEnabled(false);

                // notifyNayax opens the status dialog before it sends anything, so the dialog
                // fields are bound by the time any response arrives.
                notifyNayax();

            }

        });

    }

    @Override
    public void onStart() {

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onStart...");

        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onStop...");

        super.onStop();

    }

    @Override
    public void onDetach() {

        Log.i("INFO","Inside CarWashMemberClubNayaxFragment onDetach...");

        super.onDetach();

        // Clearing the context and stopping the timer means no new polls start after detach. A
        // poll already in flight can still answer, and processTransactionStatusUpdate drops that
        // answer once getActivity is null.
        context = null;

        stopStatusCheckTimer();

    }

    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The builder uses the context field, so this method must run while the fragment is
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog transactionStatusDialog = builder.create();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);

        transactionStatusDialog.setView(dialogLayout);

        // Neither the back key nor a tap outside closes the dialog, so leaving it always goes
        // through the Close handler and its exitScreen branch.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView)dialogLayout.findViewById(R.id.nayax_transaction_status_description);

        progressBar = (ProgressBar)dialogLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);

        // The spinner shows and Close stays hidden until a final step or an error swaps them.
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)dialogLayout.findViewById(R.id.button_nayax_transaction_status_close);

        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // exitScreen is set only by final steps, a server-reported error or a failed
                // status check. Otherwise Close dismisses the dialog and restores the activate
                // button for another try.
                if (exitScreen == true) {

                    TabsActivity tabsActivity = (TabsActivity)getActivity();

                    // Navigation goes through the host, so the activity must be a TabsActivity.
                    tabsActivity.displayFragment("CarWashMemberClubSummary","", false, null);

                } else {

                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);

                }

            }

        });

        transactionStatusDialog.show();

    }

    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {

            // The first poll fires 1.5 seconds after setup. Each tick only enqueues a request and
            // does not wait for the reply, so several polls can be pending at once when the server
            // answers slower than the period.
            timer = new Timer();

            // run executes on the Timer's own background thread, not the UI thread. For that
            // reason the view updates are posted back to the UI thread in
            // processTransactionStatusUpdate.
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {

                    getTransactionStatus();

                }

            };

            // Poll the transaction status every 1.5 seconds
            timer.schedule(timerTask,1500,1500);

        }

    }

    private void stopStatusCheckTimer() {

        Log.i("INFO","Stop Status Check Timer");

        if (timer != null) {

            timer.cancel();
            // Nulling is needed because a cancelled java.util.Timer cannot be scheduled again. The
            // next setup call then builds a fresh timer.
            timer = null;

        }

    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        // When the fragment has detached, the update is dropped without touching any view.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing field, so an absent or
                    // unknown currentStep matches no branch. In that case the dialog is left
                    // unchanged and polling continues.
                    String currentStep = jsonResponse.optString("currentStep");
                    String message = jsonResponse.optString("responseMessage");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED are in-progress steps: they only
                    // update the text, using a built-in line when responseMessage is empty, and
                    // polling goes on. For example, currentStep AUTHORIZATION_RECEIVED with an
                    // empty responseMessage shows the prompt to select items at the machine.
                    if (currentStep.equals("NOTIFY_SENT") == true) {

                        if (message.isEmpty() == true) {

                            message = "Contacting Machine...";

                        }

                        transactionStatus.setText(message);

                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED") == true) {

                        if (message.isEmpty() == true) {

                            message = "Please refer to the machine and select your item(s)...";

                        }

                        transactionStatus.setText(message);

                    } else if (currentStep.equals("SETTLEMENT_RECEIVED") == true) {

                        // The remaining four steps are final. Each sets exitScreen, swaps the
                        // spinner for Close and stops polling.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Settlement and sale also ask the host to reload app content with the
                        // balance-refresh source. Cancel, refund and sale-end do not.
                        TabsActivity tabsActivity = (TabsActivity)getActivity();

                        tabsActivity.getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("CANCEL_RECEIVED") == true) {

                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("REFUND_RECEIVED") == true) {

                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_RECEIVED") == true) {

                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        TabsActivity tabsActivity = (TabsActivity)getActivity();

                        tabsActivity.getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED") == true) {

                        // Shows the same thank-you text as settlement and sale but triggers no
                        // balance refresh.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    }

                }

            });

    }

    private void notifyNayax() {

        Log.i("INFO","Notify Nayax");

        displayTransactionStatusDialog();

        // Read again on each click. Any of these five ids that is absent from the map comes back
        // as null.
        HashMap<String,String> passedParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String nayaxId = passedParametersMap.get("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID");
        String selectedProgramId = passedParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String upgradedAccountPlanId = passedParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String selectedVehicleId = passedParametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_ID");
        String selectedVehiclePlanId = passedParametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID");

        // The localtime field carries only the device's local date in year-month-day form, with no
        // time part.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String localTimeZoneDate = simpleDateFormat.format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Missing preferences fall back to empty strings rather than failing.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");

        Map<String,String> postParamsMap = new HashMap<>();

        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("locationid", locationId);
        postParamsMap.put("email", userEmailAddress);
        postParamsMap.put("nayaxid",nayaxId);
        postParamsMap.put("programid",selectedProgramId);
        postParamsMap.put("localtime",localTimeZoneDate);
        postParamsMap.put("planid",upgradedAccountPlanId);
        postParamsMap.put("vehicleid",selectedVehicleId);
        postParamsMap.put("vehicleplanid",selectedVehiclePlanId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {

                    // getBoolean throws when error is absent or not a boolean, which sends the
                    // response to the catch block.
                    boolean errorStatus = response.getBoolean("error");

                    if (errorStatus == true) {

                        String errorMessage = response.getString("errorMessage");

                        transactionStatus.setText(errorMessage);

                        progressBar.setVisibility(View.GONE);

                        closeDialogButton.setVisibility(View.VISIBLE);

                        exitScreen = true;

                    } else {

                        // The local variable shadows the field, hence the qualified assignment
                        // below. A missing transactionId also ends in the catch block.
                        String nayaxTransactionId = response.getString("transactionId");

                        CarWashMemberClubNayaxFragment.this.nayaxTransactionId = nayaxTransactionId;

                        // Polling starts only while attached, so a reply that arrives after detach
                        // does not restart the timer that onDetach stopped.
                        if (getActivity() != null) {

                            setupStatusCheckTimer();

                        }

                    }

                } catch (JSONException ex) {

                    // A malformed reply does not set exitScreen, so Close re-enables Activate for
                    // another try.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + ex.getMessage() + "]");

                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);

                    closeDialogButton.setVisibility(View.VISIBLE);

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null for failures that produced no HTTP reply, such as a
                // timeout or lost connection. In that case the status code and body are logged as
                // empty strings.
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                // Like the parse failure, a transport error leaves exitScreen alone, so Close
                // offers a retry.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);

                closeDialogButton.setVisibility(View.VISIBLE);

            }

        };

        // With a non-null JSON body, this JsonObjectRequest constructor sends a POST, and the
        // parameter map becomes the JSON object in that body.
        JsonObjectRequest nayaxNotifyMemberRequest = new JsonObjectRequest("https://www.mobile-backend.example/ws/nayax/notifymember.php", new JSONObject(postParamsMap), listener, errorListener) {

            /**
             * Passing additional HTTP headers.
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley calls getHeaders when it performs the request, so each request carries
                // the token AppManager holds at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();

                /*
                 * Retrieve the Access Token from our AppManager singleton
                 * and pass it in a request header.
                 */
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }

        };

        // Turned off so the notify reply always comes from the server, never from Volley's cache.
        nayaxNotifyMemberRequest.setShouldCache(false);

        /*
         * Zero initial timeout and no retries.
         */
        nayaxNotifyMemberRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley sends the request asynchronously on the shared queue and delivers the callbacks
        // on the main thread. The listeners above rely on that when they touch the dialog views
        // directly.
        AppManager.getInstance().httpRequestQueue.add(nayaxNotifyMemberRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.mobile-backend.example/ws/nayax/notifymember.php], Post Parameters [" + postParamsMap.toString() + "]");

    }

    /**
     * Called from the Timer thread on each tick. It only builds and enqueues one status request.
     */
    private void getTransactionStatus() {

        Log.i("INFO","Get Transaction Status");

        Map<String,String> postParamsMap = new HashMap<>();

        // Sends the id saved from the notify response. The reply is passed whole to
        // processTransactionStatusUpdate, which decides what the step means.
        postParamsMap.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";

                // A failed poll shows Close, which returns to the summary. The timer keeps
                // running, so the next tick tries again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                // The dialog is updated only while the fragment is attached. Setting exitScreen
                // makes Close lead to the summary screen.
                if (getActivity() != null) {

                    exitScreen = true;

                    closeDialogButton.setVisibility(View.VISIBLE);

                }

            }

        };

        JsonObjectRequest getTransactionStatusRequest = new JsonObjectRequest("https://www.mobile-backend.example/ws/nayax/gettransactionstatus.php", new JSONObject(postParamsMap), listener, errorListener) {

            /**
             * Passing additional HTTP headers.
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                /*
                 * Retrieve the Access Token from our AppManager singleton
                 * and pass it in a request header.
                 */
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }

        };

        // Caching is off so that every poll reaches the server. Each poll repeats the same URL and
        // body, so a cached reply would show a stale step.
        getTransactionStatusRequest.setShouldCache(false);

        /*
         * Zero initial timeout and no retries.
         */
        getTransactionStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(getTransactionStatusRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.mobile-backend.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + postParamsMap.toString() + "]");

    }

}
