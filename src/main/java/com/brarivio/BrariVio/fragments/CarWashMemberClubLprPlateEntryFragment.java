/*
 * Collects a vehicle's license plate state and number, and also the card's last four digits when
 * the membership point-of-sale type is drb_sitewatch, then looks up an existing car wash
 * membership with them. Every text change and every state pick runs refreshView, which relabels
 * the state picker and enables Continue only when the inputs that type needs are present. Continue
 * either posts the inputs as JSON to the sitewatch or patheon lookup endpoint through the shared
 * Volley queue, or, for other types, moves straight to plan selection. A successful lookup
 * refreshes app content, marks the device as subscribed in OneSignal and in shared preferences,
 * then opens the membership summary; a failed one shows an error alert and restores the button.
 * The selected state lives in two fragment fields that the inner list adapter both reads and
 * writes.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.LicensePlateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an activity that is both a TabsActivity and a BaseActivity, because navigation
 * and the app-content refresh cast getActivity() to those types.
 */
public class CarWashMemberClubLprPlateEntryFragment extends Fragment {

    /**
     * Host context saved by either onAttach overload and set to null in onDetach; the state picker
     * dialog and the success alert are built from it, so both need the fragment attached.
     */
    Context context;

    /**
     * Each flag is set to true when the Continue button starts the matching lookup.
     */
    boolean sitewatchApiProcessing = false;
    boolean patheonApiProcessing = false;

    TextView licensePlateStateCode;
    EditText licensePlateNumber;
    EditText creditCardLastFourDigits;
    Button continueButton;
    ProgressBar spinner;

    /**
     * Both stay null until a row in the state picker is tapped; a null code keeps Continue
     * disabled and a null name makes refreshView show the placeholder label.
     */
    String selectedLicensePlateStateCode = null;
    String selectedLicensePlateStateName = null;
    /**
     * Refilled from scratch each time the picker opens and handed by reference to the picker's
     * adapter, so the adapter indexes straight into this list.
     */
    ArrayList<LicensePlateState> licensePlateStates = new ArrayList<LicensePlateState>();

    /**
     * Kept as a field so the Cancel button and the adapter's row click listener can both dismiss
     * whichever dialog is currently shown.
     */
    AlertDialog licensePlateStateDialog;



    /**
     * Called when a fragment is first attached to its context.
     */
    @Override
    public void onAttach(Context context) {
        // Whichever overload the platform invokes, onAttachToContext stores the same host; if both
        // run, the field is simply assigned twice.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Called when a fragment is first attached to its activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }


    /**
     * Called when a fragment is first attached to Context.
     */
    private void onAttachToContext(Context context) {
        // Plain assignment with no null check; onDetach is the only other writer.
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to parent
        // itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_lpr_plate_entry, parent, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onViewCreated...");

        ImageView backButton = view.findViewById(R.id.img_car_wash_member_club_lpr_plate_entry_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Hands the same parameters map this screen received under BUNDLE_PARAMETERS_MAP
                // back to the question screen, so earlier choices carry over when going back.
                HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubLprQuestion", "", true, parametersMap);
            }
        });


        licensePlateStateCode = view.findViewById(R.id.text_license_plate_state_code);
        // Tapping the label opens the state picker; the label's text is set only by refreshView,
        // never here.
        licensePlateStateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT LICENSE PLATE STATE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                displayLicensePlateStateDialog();
            }
        });


        licensePlateNumber = view.findViewById(R.id.input_lpr_plate_number);
        // setText runs before the watcher is attached, so clearing the field does not fire
        // refreshView before continueButton has been found.
        licensePlateNumber.setText("");
        licensePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the Continue button and its background after every edit to the
                // plate.
                refreshView();
            }
        });


        creditCardLastFourDigits = view.findViewById(R.id.input_credit_card_last_four);
        // Same ordering as the plate field: cleared first, watched second.
        creditCardLastFourDigits.setText("");
        creditCardLastFourDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                refreshView();
            }
        });


        // SITEWATCH REQUIRES LAST FOUR DIGITS FOR LOOKUP WHILE PATHEON LOOKS UP USING LICENSE PLATE NUMBER AND STATE CODE ONLY
        int visibility = View.VISIBLE;
        // Only drb_patheon hides the last-four field; every other type keeps it visible, including
        // types that skip the lookup entirely.
        if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_patheon")) {
            visibility = View.GONE;
        }
        creditCardLastFourDigits.setVisibility(visibility);


        spinner = (ProgressBar)view.findViewById(R.id.progress_spinner_lpr_plate_entry);
        // INVISIBLE keeps the spinner's layout space, unlike GONE, and it is shown only while a
        // lookup request is outstanding.
        spinner.setVisibility(View.INVISIBLE);

        continueButton = (Button)view.findViewById(R.id.button_car_wash_member_club_lpr_plate_number_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // memberPosType is read again on each click, so the branch follows the current
                // appContent rather than the value seen when the view was built.
                if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_sitewatch")) {
                    sitewatchApiProcessing = true;

                    // These trimmed values feed only the log line; the lookup method rereads the
                    // fields and also strips inner spaces from the plate.
                    final String thisLicensePlateNumber = licensePlateNumber.getText().toString().trim();
                    final String thisLast4DigitsCardNumber = creditCardLastFourDigits.getText().toString().trim();

                    // INITIATE THE API CALL TO SEE IF THIS CUSTOMER HAS A PLAN TO SHOW...
                    continueButton.setText("Processing...");
                    spinner.setVisibility(View.VISIBLE);

                    // DISABLE THE CONTINUE BUTTON WHILE THE API CALL IS PROCESSING...
                    continueButton.setEnabled(false);


                    Log.i("INFO", "License Plate Number [" + thisLicensePlateNumber + "], Card Last 4 Digits [" + thisLast4DigitsCardNumber + "]");

                    // Returns as soon as the request is queued; the spinner is hidden and the
                    // button re-enabled only from the response or error listener.
                    drbSiteWatchFindPlan();
                } else if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_patheon")) {
                    patheonApiProcessing = true;

                    final String thisLicensePlateNumber = licensePlateNumber.getText().toString().trim();

                    // INITIATE THE API CALL TO SEE IF THIS CUSTOMER HAS A PLAN TO SHOW...
                    continueButton.setText("Processing...");
                    spinner.setVisibility(View.VISIBLE);

                    // DISABLE THE CONTINUE BUTTON WHILE THE API CALL IS PROCESSING...
                    continueButton.setEnabled(false);


                    Log.i("INFO", "License Plate Number [" + thisLicensePlateNumber + "]");

                    // Same asynchronous flow as the sitewatch branch, but the request carries no
                    // card digits.
                    drbPatheonFindPlan();
                } else {
                    // For types with no lookup, an empty RFID tag number is added to the incoming
                    // map, and that same map object is passed on to the next screen.
                    HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.brarivio.BrariVio.KEY_RFID_TAG_NUMBER", "");

                    // planGroupCount is stored as a string; Integer.valueOf throws
                    // NumberFormatException if it is absent (optString then gives an empty string)
                    // or not a decimal integer. A count of 2 or more opens the plan group picker,
                    // while 1, 0 or a negative count goes straight to the plan list.
                    int planGroupCount = Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount"));
                    if (planGroupCount > 1) {
                        // MORE THAN ONE PLAN GROUP, LET THE USER PICK A PLAN GROUP FIRST
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                    } else {
                        // ONLY ONE PLAN GROUP, GO DIRECTLY TO THE PLANS
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                    }
                }
            }
        });


        // Runs once after every view is bound, so the label and button match the empty inputs; it
        // dereferences continueButton, so it must come after the button lookup.
        refreshView();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onResume...");

        // ***** THE STUFF BELOW IS NEEDED SO THAT EDITTEXT ON THIS SCREEN GET FOCUS AND AUTOMATICALLY CALL UP THE ONSCREEN KEYBOARD
        licensePlateNumber.requestFocus();
        // Focus is requested first so the forced keyboard opens for the plate field; the input
        // service is taken from the AppManager instance, not from this fragment's context.
        InputMethodManager imm = (InputMethodManager)AppManager.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // ***** END OF PRECEDING NEEDED STUFF
    }


    /**
     * Called immediately prior to the fragment no longer being associated with its activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubLprPlateEntryFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach so the host is no longer held; any later use of context
        // from this fragment sees null.
        context = null;
    }


    /**
     * Recomputes the state label, whether Continue is enabled, and the button's background from
     * the current inputs and appContent styles; it runs on each edit, on each state pick and once
     * at view creation.
     */
    private void refreshView() {
        boolean buttonEnabled = false;
        Drawable drawable = null;

        // Spaces are removed before the emptiness test, so a plate of only spaces counts as empty;
        // for example " AB 12 " becomes "AB12".
        final String thisLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();
        final String thisLast4DigitsCardNumber = creditCardLastFourDigits.getText().toString().trim();

        String licensePlateStateLabelText;
        if (selectedLicensePlateStateName != null) {
            licensePlateStateLabelText = selectedLicensePlateStateName;
        } else {
            licensePlateStateLabelText = "Select License Plate State";
        }
        licensePlateStateCode.setText(licensePlateStateLabelText);


        // SITEWATCH REQUIRES LAST FOUR DIGITS FOR LOOKUP WHILE PATHEON LOOKS UP USING LICENSE PLATE NUMBER AND STATE CODE ONLY
        if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_sitewatch")) {
            // Sitewatch needs a state code, a non-empty plate and exactly four characters of card
            // input; "123" keeps the button off and "1234" turns it on.
            if ((selectedLicensePlateStateCode != null) && (!thisLicensePlateNumber.isEmpty()) && (!thisLast4DigitsCardNumber.isEmpty()) && (thisLast4DigitsCardNumber.length() == 4)) {
                buttonEnabled = true;
            }
        } else if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_patheon")) {
            // Patheon needs only a state code and a non-empty plate; for any other memberPosType
            // neither branch runs, so buttonEnabled keeps its false default.
            if ((selectedLicensePlateStateCode != null) && (!thisLicensePlateNumber.isEmpty())) {
                buttonEnabled = true;
            }
        }


        // A disabled button always gets the bundled disabled image, whatever colors the styles
        // section holds.
        if (!buttonEnabled) {
            // THE BUTTON IS DISABLED, USE THE DISABLED BUTTON IMAGE THAT IS INSTALLED WITH THE APP
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        } else {
            // optString returns an empty string for a missing key, which the checks below treat as
            // invalid.
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");


            boolean isValidButtonEnabledBackgroundColorTopLeft = true;
            boolean isValidButtonEnabledBackgroundColorBottomRight = true;

            // A color is usable only if it is non-null, not the literal text "null", non-empty and
            // contains "rgb" somewhere; for example "rgb(0,120,255)" passes while "#0078FF" fails.
            if ((buttonEnabledBackgroundColorTopLeft == null) || ("null".equals(buttonEnabledBackgroundColorTopLeft)) || (buttonEnabledBackgroundColorTopLeft.isEmpty()) || (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0)) {
                isValidButtonEnabledBackgroundColorTopLeft = false;
            }

            if ((buttonEnabledBackgroundColorBottomRight == null) || ("null".equals(buttonEnabledBackgroundColorBottomRight)) || (buttonEnabledBackgroundColorBottomRight.isEmpty()) || (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0)) {
                isValidButtonEnabledBackgroundColorBottomRight = false;
            }


            // If either corner color fails, both are ignored and the bundled enabled image is
            // used, so a gradient is never built from just one configured color.
            if ((!isValidButtonEnabledBackgroundColorTopLeft) || (!isValidButtonEnabledBackgroundColorBottomRight)) {
                // IF THE APP DESIGNER DIDN'T GIVE US COLOR INFORMATION, USE THE GRADIENT BUTTON IMAGE THAT WAS INSTALLED BY DEFAULT WITH THE APP
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            } else {
                // getColorWithRGB turns each configured string into a color int; index 0 becomes
                // the top color and index 1 the bottom, because the orientation below is
                // TOP_BOTTOM rather than diagonal.
                int[] colorArray = new int[] {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};

                // CREATE AN OBJECT OF TYPE GRADIENTDRAWABLE AND THEN SET ITS AVAILABLE PROPERTIES
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
                drawable = gradientDrawable;

                // An 8 dp radius is converted to pixels for the current screen density before it
                // is applied.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

                // ALLOWABLE VALUES -  RECTANGLE, OVAL, RING, LINE
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
        }


        // SET THE BUTTON BACKGROUND
        continueButton.setBackground(drawable);
        // Background and enabled state are set together, so the button's look always matches
        // whether it can be pressed.
        continueButton.setEnabled(buttonEnabled);
    }


    private void displayErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");

        // A response can arrive after the fragment has left its activity; with no activity the
        // builder has no window to attach to, so the message is only logged.
        if (getActivity() == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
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


    private void displayLicensePlateStateDialog() {
        Log.i("INFO", "Display License Plate State Dialog");
        // Plays a click on the fragment's root view, which requires getView() to be non-null; that
        // holds while the view from onCreateView is live.
        getView().playSoundEffect(SoundEffectConstants.CLICK);


        // A new dialog is built on every call and stored in the field, replacing the reference to
        // any earlier one.
        licensePlateStateDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        final View custom_dialog_license_plate_state = inflater.inflate(R.layout.dialog_license_plate_state, null);
        licensePlateStateDialog.setView(custom_dialog_license_plate_state);


        final ListView listViewLicensePlateStates = (ListView)custom_dialog_license_plate_state.findViewById(R.id.listview_license_plate_states);


        // Clearing first stops repeated openings from piling up duplicates; the list always ends
        // with 51 entries, the 50 states plus DC, in the order written.
        licensePlateStates.clear();
        licensePlateStates.add(new LicensePlateState("AL", "Alabama"));
        licensePlateStates.add(new LicensePlateState("AK", "Alaska"));
        licensePlateStates.add(new LicensePlateState("AZ", "Arizona"));
        licensePlateStates.add(new LicensePlateState("AR", "Arkansas"));
        licensePlateStates.add(new LicensePlateState("CA", "California"));
        licensePlateStates.add(new LicensePlateState("CO", "Colorado"));
        licensePlateStates.add(new LicensePlateState("CT", "Connecticut"));
        licensePlateStates.add(new LicensePlateState("DE", "Delaware"));
        licensePlateStates.add(new LicensePlateState("DC", "District of Columbia"));
        licensePlateStates.add(new LicensePlateState("FL", "Florida"));
        licensePlateStates.add(new LicensePlateState("GA", "Georgia"));
        licensePlateStates.add(new LicensePlateState("HI", "Hawaii"));
        licensePlateStates.add(new LicensePlateState("ID", "Idaho"));
        licensePlateStates.add(new LicensePlateState("IL", "Illinois"));
        licensePlateStates.add(new LicensePlateState("IN", "Indiana"));
        licensePlateStates.add(new LicensePlateState("IA", "Iowa"));
        licensePlateStates.add(new LicensePlateState("KS", "Kansas"));
        licensePlateStates.add(new LicensePlateState("KY", "Kentucky"));
        licensePlateStates.add(new LicensePlateState("LA", "Louisiana"));
        licensePlateStates.add(new LicensePlateState("ME", "Maine"));
        licensePlateStates.add(new LicensePlateState("MD", "Maryland"));
        licensePlateStates.add(new LicensePlateState("MA", "Massachusetts"));
        licensePlateStates.add(new LicensePlateState("MI", "Michigan"));
        licensePlateStates.add(new LicensePlateState("MN", "Minnesota"));
        licensePlateStates.add(new LicensePlateState("MS", "Mississippi"));
        licensePlateStates.add(new LicensePlateState("MO", "Missouri"));
        licensePlateStates.add(new LicensePlateState("MT", "Montana"));
        licensePlateStates.add(new LicensePlateState("NE", "Nebraska"));
        licensePlateStates.add(new LicensePlateState("NV", "Nevada"));
        licensePlateStates.add(new LicensePlateState("NH", "New Hampshire"));
        licensePlateStates.add(new LicensePlateState("NJ", "New Jersey"));
        licensePlateStates.add(new LicensePlateState("NM", "New Mexico"));
        licensePlateStates.add(new LicensePlateState("NY", "New York"));
        licensePlateStates.add(new LicensePlateState("NC", "North Carolina"));
        licensePlateStates.add(new LicensePlateState("ND", "North Dakota"));
        licensePlateStates.add(new LicensePlateState("OH", "Ohio"));
        licensePlateStates.add(new LicensePlateState("OK", "Oklahoma"));
        licensePlateStates.add(new LicensePlateState("OR", "Oregon"));
        licensePlateStates.add(new LicensePlateState("PA", "Pennsylvania"));
        licensePlateStates.add(new LicensePlateState("RI", "Rhode Island"));
        licensePlateStates.add(new LicensePlateState("SC", "South Carolina"));
        licensePlateStates.add(new LicensePlateState("SD", "South Dakota"));
        licensePlateStates.add(new LicensePlateState("TN", "Tennessee"));
        licensePlateStates.add(new LicensePlateState("TX", "Texas"));
        licensePlateStates.add(new LicensePlateState("UT", "Utah"));
        licensePlateStates.add(new LicensePlateState("VT", "Vermont"));
        licensePlateStates.add(new LicensePlateState("VA", "Virginia"));
        licensePlateStates.add(new LicensePlateState("WA", "Washington"));
        licensePlateStates.add(new LicensePlateState("WV", "West Virginia"));
        licensePlateStates.add(new LicensePlateState("WI", "Wisconsin"));
        licensePlateStates.add(new LicensePlateState("WY", "Wyoming"));


        // The adapter receives the same list object, so its rows show the entries just added; as
        // an inner class, it can read and set this fragment's selected state.
        LicensePlateStateArrayAdapter licensePlateStateArrayAdapter = new LicensePlateStateArrayAdapter(context, R.layout.list_row_license_plate_state, licensePlateStates);
        listViewLicensePlateStates.setAdapter(licensePlateStateArrayAdapter);
        // The data is already complete before setAdapter, so this only asks the newly attached
        // list to redraw.
        licensePlateStateArrayAdapter.notifyDataSetChanged();


        // OPTIONS BUTTON - CANCEL
        Button buttonCancel = (Button) custom_dialog_license_plate_state.findViewById(R.id.button_license_plate_state_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Cancel closes the picker without touching the selected state or the button.
                licensePlateStateDialog.dismiss();
            }
        });


        licensePlateStateDialog.show();
    }


    private void processSuccessfulPlanLookup() {
        Log.i("INFO", "Process Successful Plan Lookup");

        // Same detached-fragment guard as displayErrorAlert; it also keeps the BaseActivity cast
        // below from running without a host.
        if (getActivity() == null) {
            return;
        }

        // REFRESH THE APPCONTENT SO THAT IF WE NAVIGATE TO PLANS SCREEN IT HAS THE PROPER CONTENT
        ((BaseActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");

        // ADD TAGS FOR PUSH NOTIFICATIONS
        try {
            // JSONObject.put declares a checked JSONException, hence the catch; if it fails, the
            // error is logged and the remaining steps still run.
            OneSignal.sendTags(new JSONObject().put("activeSubscription", "Y"));
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // SET A SHARED VARIABLE THAT WE CAN REFERENCE WHEN THE DEVICE STARTS LATER
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously before returning, and its boolean result is not checked.
        editor.commit();


        // Navigation waits for the OK button, so the summary screen opens only after the user
        // dismisses this alert, and it receives a null parameters map.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Success!");
        alertDialog.setMessage("We located your existing membership information in our system and linked it to your mobile app account so you can manage it here.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                    }
                });
        alertDialog.show();
    }


    private void drbSiteWatchFindPlan() {
        Log.i("INFO", "DRB SiteWatch Find Plan");


        // Email and location fall back to empty strings when nothing is stored, and are sent as
        // they are.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String thisUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        final String thisLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // The plate is reread and stripped of spaces, matching the value refreshView tested; for
        // example "7 ABC 123" is sent as "7ABC123".
        final String thisLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();
        final String thisLast4DigitsCardNumber = creditCardLastFourDigits.getText().toString().trim();
        final String thisDeviceId = AppManager.getInstance().getAppDeviceId();


        // No RFID tag is gathered on this screen, so tagid always goes out empty.
        String rfidTagNumber = "";


        // SET THE POST PARAMETERS
        Map<String, String> postParams = new HashMap<String, String>();
        // statecode is the two-letter code from the picker; refreshView enables Continue only once
        // a code has been chosen.
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", thisLocationId);
        postParams.put("email", thisUserEmailAddress);
        postParams.put("deviceid", thisDeviceId);
        postParams.put("tagid", rfidTagNumber);
        postParams.put("last4", thisLast4DigitsCardNumber);
        postParams.put("plate", thisLicensePlateNumber);
        postParams.put("statecode", selectedLicensePlateStateCode);


        // CREATE THE REQUEST OBJECT FOR THE POST AND WRAP IT AROUND A VOLLEY REQUEST OBJECT
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB SiteWatch Find Plan) = [" + response.toString() + "]");
                spinner.setVisibility(View.INVISIBLE);

                // ENABLE THE CONTINUE BUTTON NOW THAT THE API CALL IS DONE...
                continueButton.setEnabled(true);


                try {
                    // getBoolean throws if "error" is missing or not a boolean, which lands in the
                    // catch and shows the generic message; true shows the server's own
                    // errorMessage.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        continueButton.setText("Continue");

                        // A missing errorMessage also throws JSONException, so the user still sees
                        // the generic text instead.
                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                    } else {
                        continueButton.setText("Successful");
                        // The button keeps the Successful label and stays enabled while the
                        // success alert is open.
                        processSuccessfulPlanLookup();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (DRB SiteWatch Find Plan)... Message [" + e.getMessage() + "]");
                    continueButton.setText("Continue");

                    String errorMessage = "An unexpected error occurred when searching for your plan. Please try again or contact support if this error continues to happen.";
                    displayErrorAlert(errorMessage);
                }
            }
        };


        // Network failures, HTTP error statuses and bodies Volley cannot parse as JSON all arrive
        // here and get the same generic message as a JSON parse failure.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (DRB SiteWatch Find Plan)... Error Message [" + error.getMessage() + "]");
                spinner.setVisibility(View.INVISIBLE);

                // ENABLE THE CONTINUE BUTTON NOW THAT THE API CALL IS DONE...
                continueButton.setEnabled(true);
                continueButton.setText("Continue");

                String errorMessage = "An unexpected error occurred when searching for your plan. Please try again or contact support if this error continues to happen.";
                displayErrorAlert(errorMessage);
            }
        };


        // SET THE URL FOR THE API CALL
        String url = "https://www.carwash-backend.example/ws/drb/sitewatchfindplan.php";


        // Passing a non-null JSON body makes this Volley constructor send a POST with that body.
        // The retry policy set below has a 0 ms initial timeout and -1 retries, so Volley makes no
        // second attempt after a failure, and caching is turned off so each tap reaches the
        // server.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The returned map holds only the access-token header, read from AppManager
                // whenever Volley asks for headers.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };


        // DISABLE CACHING FOR THIS REQUEST
        jsonObjectRequest.setShouldCache(false);
        // SET THE TIMEOUT FOR THE REQUEST
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // ADD THE REQUEST TO THE REQUEST QUEUE
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);


        // Logged after queuing; the listeners run later on the main thread, once the request
        // completes.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }


    /**
     * Mirrors drbSiteWatchFindPlan except for the endpoint, the log labels and the always-empty
     * last4; the two response handlers are otherwise the same.
     */
    private void drbPatheonFindPlan() {
        Log.i("INFO", "DRB Patheon Find Plan");


        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String thisUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        final String thisLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        final String thisLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();
        // The last4 key is still sent, empty, so both lookup payloads carry the same set of keys.
        final String thisLast4DigitsCardNumber = "";
        final String thisDeviceId = AppManager.getInstance().getAppDeviceId();


        String rfidTagNumber = "";


        // SET THE POST PARAMETERS
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", thisLocationId);
        postParams.put("email", thisUserEmailAddress);
        postParams.put("deviceid", thisDeviceId);
        postParams.put("tagid", rfidTagNumber);
        postParams.put("last4", thisLast4DigitsCardNumber);
        postParams.put("plate", thisLicensePlateNumber);
        postParams.put("statecode", selectedLicensePlateStateCode);


        // CREATE THE REQUEST OBJECT FOR THE POST AND WRAP IT AROUND A VOLLEY REQUEST OBJECT
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (DRB Patheon Find Plan) = [" + response.toString() + "]");
                spinner.setVisibility(View.INVISIBLE);

                // ENABLE THE CONTINUE BUTTON NOW THAT THE API CALL IS DONE...
                continueButton.setEnabled(true);


                try {
                    // Same response contract as the sitewatch lookup: a boolean error flag, with
                    // errorMessage read only when the flag is true.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        continueButton.setText("Continue");

                        String errorMessage = response.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                    } else {
                        continueButton.setText("Successful");
                        processSuccessfulPlanLookup();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (DRB Patheon Find Plan)... Message [" + e.getMessage() + "]");
                    continueButton.setText("Continue");

                    String errorMessage = "An unexpected error occurred when searching for your plan. Please try again or contact support if this error continues to happen.";
                    displayErrorAlert(errorMessage);
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (DRB Patheon Find Plan)... Error Message [" + error.getMessage() + "]");
                spinner.setVisibility(View.INVISIBLE);

                // ENABLE THE CONTINUE BUTTON NOW THAT THE API CALL IS DONE...
                continueButton.setEnabled(true);
                continueButton.setText("Continue");

                String errorMessage = "An unexpected error occurred when searching for your plan. Please try again or contact support if this error continues to happen.";
                displayErrorAlert(errorMessage);
            }
        };


        // SET THE URL FOR THE API CALL
        String url = "https://www.carwash-backend.example/ws/drb/patheonfindplan.php";


        // Same POST body, access-token header, no-cache and no-retry settings as the sitewatch
        // request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };


        // DISABLE CACHING FOR THIS REQUEST
        jsonObjectRequest.setShouldCache(false);
        // SET THE TIMEOUT FOR THE REQUEST
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // ADD THE REQUEST TO THE REQUEST QUEUE
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);


        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }




    /* START OF CODE TO SUPPORT THE POPUP LICENSE PLATE STATE PICKER LIST */

    // THE ARRAYADAPTER OBJECT WILL HANDLE THE MAPPING BETWEEN THE TEXTVIEW AND LISTVIEW
    public class LicensePlateStateArrayAdapter extends ArrayAdapter<LicensePlateState> {


        private final Context context;
        private final int resourceId;
        /**
         * values is the fragment's licensePlateStates list itself, so a row position indexes
         * straight into it.
         */
        private final List<LicensePlateState> values;


        public LicensePlateStateArrayAdapter(Context context, int resourceId, List<LicensePlateState> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ENSURE WE HAVE A VALID CONTEXT TO WORK WITH
            Context thisContext = context;
            // Falls back from the constructor context to the host activity, then to the AppManager
            // instance, so inflation always has some context.
            if (thisContext == null) {
                if (getActivity() == null) {
                    // IF BOTH THE CONTEXT PASSED INTO THE CONSTRUCTOR AND THE CONTEXT FROM
                    // GETACTIVITY ON THE FRAGMENT ARE NULL, THEN FALLBACK TO THE
                    // APPMANAGER CONTEXT AS A WAY TO BYPASS THE NULL POINTER EXCEPTION
                    thisContext = AppManager.getInstance();
                } else {
                    thisContext = getActivity();
                }
            }

            // A new row is inflated on every call and convertView is not reused, so each bind
            // builds fresh views and a fresh click listener.
            LayoutInflater inflater = (LayoutInflater) thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // GET THE ROWVIEW FROM XML
            View rowView = inflater.inflate(resourceId, parent, false);


            LicensePlateState state = values.get(position);
            final String sStateCode = state.getStateCode();
            final String sStateName = state.getStateName();


            // POPULATE THE GUI WITH THE STATE NAME
            TextView stateLabel = (TextView)rowView.findViewById(R.id.text_license_plate_state_name);
            stateLabel.setText(sStateName);


            // SHOW/HIDE THE STATE ICON IF THE CURRENT POSITION IS SELECTED
            ImageView stateIcon = (ImageView)rowView.findViewById(R.id.img_license_plate_state_selected);
            int iconVisibility = View.GONE;
            // equals is called on the row's code, so a null selection simply matches nothing, and
            // no row shows the check icon before a pick.
            if (sStateCode.equals(selectedLicensePlateStateCode)) {
                iconVisibility = View.VISIBLE;
            }
            stateIcon.setVisibility(iconVisibility);


            // SETUP THE ROW CLICK EVENT
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected License Plate State Code [" + sStateCode + "], State Name [" + sStateName + "]");

                    // REMEMBER THE SELECTED STATE ON THE FRAGMENT AND REFRESH THE SCREEN
                    selectedLicensePlateStateCode = sStateCode;
                    // The fragment's fields are updated before refreshView, so the label shows the
                    // new name and the button rule sees the new code.
                    selectedLicensePlateStateName = sStateName;
                    refreshView();

                    // Dismisses through the fragment's field, which holds the dialog most recently
                    // built by displayLicensePlateStateDialog.
                    licensePlateStateDialog.dismiss();
                }
            });


            return rowView;
        }
    }

    /* END OF CODE TO SUPPORT THE POPUP LICENSE PLATE STATE PICKER LIST */

}
