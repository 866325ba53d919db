/*
 * Runs one member-club machine activation for a pet wash program. The view shows the program named
 * in the arguments map, and pressing activate opens a non-cancelable status dialog and posts the
 * member, location, machine, program, plan and pet ids to a notify service. A returned transaction
 * id starts a timer that polls a status service every 1.5 seconds, and each answer is turned into
 * dialog text on the UI thread until a final step stops the timer. The dialog views, transaction
 * id, timer and exitScreen flag are shared by these callbacks, and exitScreen decides whether
 * closing the dialog leaves the screen or re-enables activation.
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

public class PetWashMemberClubNayaxFragment extends Fragment {
    /**
     * Set by the attach callbacks and cleared in onDetach; used to build the status dialog and to
     * load the logo image.
     */
    Context context;
    /**
     * Polling timer; it is null whenever no polling runs, which setupStatusCheckTimer checks so
     * that only one timer polls at a time.
     */
    Timer timer;
    /**
     * Filled from the notify response before the timer starts and sent as the id of every status
     * poll; it stays empty until a notify call succeeds.
     */
    String nayaxTransactionId = "";
    /**
     * These dialog views are reassigned each time displayTransactionStatusDialog runs, so the
     * network callbacks always update the most recently opened dialog.
     */
    TextView transactionStatus;
    Button closeDialogButton;
    Button activateMachineButton;
    /**
     * The button's own label, saved before it is replaced with the processing text so that closing
     * the dialog can put it back.
     */
    CharSequence activateMachineButtonText;
    ProgressBar progressBar;
    /**
     * Set to true on a final status, a server-reported error or a failed poll, and never reset
     * here, so once set every later close leaves the screen.
     */
    boolean exitScreen = false;
    FrameLayout frameLayout;

    /**
     * On newer platform levels the base onAttach(Context) also calls onAttach(Activity), so both
     * overloads may run; each only stores the same context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");

        // The arguments bundle must hold a HashMap under this key; without arguments or the map,
        // the lookups below throw.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = parametersMap.get("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID");
        Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // optJSONObject returns null when the section is missing, so the shared app content must
        // include a carwashmembership object for this line to work.
        String carWashLogoImage = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImage).into(appLogoImageView);

        TextView nayaxProgramName = view.findViewById(R.id.text_pet_wash_member_club_program_name);
        TextView serviceDescription = view.findViewById(R.id.text_pet_wash_services_item_description);
        // The same program name fills both the title and the description text.
        nayaxProgramName.setText(selectedProgramName);
        serviceDescription.setText(selectedProgramName);

        activateMachineButton = view.findViewById(R.id.button_activate_nayax_machine);
        // Captured here, before any click changes the label, so the close handler can restore the
        // original text.
        activateMachineButtonText = activateMachineButton.getText();
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACTIVATE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling the button stops a second tap from starting another notify while one
                // is in progress; only the close button re-enables it, and only when exitScreen is
                // false.
                activateMachineButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));
                activateMachineButton.setEnabled(false);
                notifyNayax();
            }
        });
    }


    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
        super.onStop();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
        super.onDetach();

        context = null;

        stopStatusCheckTimer();
    }


    /**
     * Builds a new dialog for every activation and repoints the shared view fields at it; since
     * back and outside touches cannot dismiss it, the close button, hidden until an outcome is
     * known, is the only way out.
     */
    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");

        // getView is non-null here because this runs only from the activate click, while the view
        // exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        final View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(alertDialogView);
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = alertDialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = alertDialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE); // Make sure the progress spinner is visible no matter what
        closeDialogButton = alertDialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE); // Make sure the close button is hidden no matter what
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // exitScreen is true only after a final outcome, a server-reported error or a
                // failed status check. In that case closing moves to the member club summary;
                // otherwise the user stays on this screen and can activate again.
                if (exitScreen) {
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                } else {
                    // Restores the label saved in onViewCreated and re-enables the button for
                    // another attempt.
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * Because of the null check, calling this while a timer is already running schedules nothing
     * new.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();
            // Poll the transaction status every 1.5 seconds
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // The first poll runs 1.5 seconds after scheduling and then every 1.5 seconds on the
            // Timer's own background thread; a poll is queued on each tick whether or not the
            // previous answer has arrived, and all view changes happen in the request callbacks.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            // A cancelled Timer accepts no new tasks, so the field is cleared and the next
            // setupStatusCheckTimer builds a fresh one; requests already queued still deliver
            // their answers afterwards.
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Turns one status answer into dialog text by matching currentStep; if the fragment no longer
     * has an activity nothing is done, and the work is posted with runOnUiThread so the views
     * change on the main thread.
     */
    private void processTransactionStatusUpdate(JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString yields an empty string for a missing field, so an answer without
                    // currentStep, or with an unlisted step, matches no branch and the dialog
                    // stays as it is while polling continues.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // For example, currentStep NOTIFY_SENT with an empty responseMessage shows the
                    // default text, while a non-empty responseMessage is shown in its place.
                    if (currentStep.equals("NOTIFY_SENT")) {
                        // Display "Contacting Machine..." unless the server sent its own message
                        String status = "Contacting Machine...";
                        if (!responseMessage.isEmpty()) {
                            status = responseMessage;
                        }
                        transactionStatus.setText(status);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        // Display "Please refer to the machine and select your item(s)..." unless the server sent its own message
                        String status = "Please refer to the machine and select your item(s)...";
                        if (!responseMessage.isEmpty()) {
                            status = responseMessage;
                        }
                        transactionStatus.setText(status);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // Settlement, cancel, refund, sale and sale end are the final steps: each
                        // sets exitScreen, hides the spinner, shows the close button and stops
                        // polling.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        exitScreen = true;
                        // Display "Transaction cancelled…" once we get a cancellation back
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        // Display "Transaction refunded…" once we get a refund back
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }


    /**
     * Opens the status dialog first so that transactionStatus, progressBar and closeDialogButton
     * exist before either request callback uses them.
     */
    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");

        displayTransactionStatusDialog();


        // The same arguments map read in onViewCreated supplies the ids sent to the service.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String nayaxMachineId = parametersMap.get("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID");
        String selectedProgramId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String selectedPlanId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String petId = parametersMap.get("com.brarivio.BrariVio.KEY_PET_ID");

        // Only the date is sent, year-month-day in the device's default time zone, with no time
        // part.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateTimeString = format.format(new Date());

        // Location and email fall back to empty strings when nothing is stored, and are then
        // posted as empty values.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://vendor.example/ws/nayax/notifymemberpet.php";
        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("email", userEmailAddress);
        postParametersMap.put("nayaxid", nayaxMachineId);
        postParametersMap.put("programid", selectedProgramId);
        postParametersMap.put("localtime", dateTimeString);
        postParametersMap.put("planid", selectedPlanId);
        postParametersMap.put("petid", petId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when the error field is missing or not a boolean, which
                    // sends the flow to the catch block below.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // Only this server-reported error sets exitScreen; the parse-failure and
                        // network-failure paths leave it unchanged, so closing after them
                        // re-enables the activate button.
                        exitScreen = true;
                    } else {
                        String transactionId = response.getString("transactionId");

                        // Stored before the timer starts so the first poll already carries this
                        // id.
                        nayaxTransactionId = transactionId;

                        // Polling starts only when the fragment is still attached, so no timer is
                        // created after the user has left.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                    transactionStatus.setText(errorMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                transactionStatus.setText(errorMessage);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Giving Volley a JSON body makes this a POST with the map as a JSON object; caching is
        // off so every answer comes from the server, and the negative retry count means a failed
        // attempt is not repeated.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParametersMap), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersMap.toString() + "]");
    }


    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        String webServiceUrl = "https://vendor.example/ws/nayax/gettransactionstatus.php";
        Map<String, String> postParametersMap = new HashMap<>();
        // The transaction id from the notify call is the only value sent; polls start only after
        // it is set.
        postParametersMap.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // Every successful answer goes to processTransactionStatusUpdate, including
                // answers to polls queued just before the timer was stopped.
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response was received (e.g. timeout or no connection)
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "null";
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                // After a failed poll the close button appears, and because exitScreen is set,
                // closing leads to the member club summary; the activity check skips this once the
                // fragment is detached.
                if (getActivity() != null) {
                    exitScreen = true;
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParametersMap), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParametersMap.toString() + "]");
    }


}
