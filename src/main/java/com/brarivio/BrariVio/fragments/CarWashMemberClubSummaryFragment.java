/*
 * Shows the signed-in member's vehicle wash plans as a selectable list and sends the member on to
 * washing, adding, changing or cancelling a plan, or managing a tag. onViewCreated styles the
 * static views from AppManager content and then calls getVehiclesPlans. That request's response is
 * stored in jsonVehiclesPlans and passed to refreshView, which rebuilds the VehiclePlan list,
 * selects a lone uncancelled plan, installs a new VehiclePlanArrayAdapter and sets the start
 * button's state. The selected* fields are shared: row clicks write them and startButtonPressed
 * reads them. If no billing ZIP code is stored, a start press can open a dialog instead; once the
 * entered ZIP is saved, startButtonPressed runs again.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;
import com.brarivio.BrariVio.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every navigation goes through TabsActivity.displayFragment on getActivity(), so the host
 * activity must be a TabsActivity whenever a button, row action or back press fires.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {
    /**
     * Host captured at attach and cleared in onDetach. Code that can run after detach checks it
     * for null and falls back to getActivity() or the AppManager instance.
     */
    Context context;
    ExpandableHeightListView listView;
    /**
     * Last array returned by the plans service. It stays null until the first successful response,
     * and refreshView treats null as zero plans.
     */
    JSONArray jsonVehiclesPlans = null;
    /**
     * Rebuilt from jsonVehiclesPlans on every refreshView. The same list object is handed to each
     * new adapter, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();
    TextView infoMessage;
    Button startWashingButton;
    /**
     * Selection state shared by row clicks, refreshView's auto-select and startButtonPressed. All
     * four are set together from one VehiclePlan and stay null until a plan is chosen. They are
     * never cleared by a refresh, so a chosen plan stays highlighted after the list is rebuilt.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    String selectedVehiclePlanId = null;
    String selectedVehiclePlanEmailAddress = null;
    /**
     * Becomes true once the first ZIP submission gets any reply, success or error. After that,
     * startButtonPressed never shows the ZIP dialog again for this fragment instance.
     */
    boolean captureMissingBillingZipCodeAttempted = false;
    /**
     * Evaluated when the fragment object is constructed, so AppManager content with a styles
     * object must already be loaded by then. An absent or empty value becomes "N". It controls
     * both the linked-accounts button and the owner line in every row.
     */
    String sWashClubLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");

    /**
     * Holds the screen content and receives the remote background image once it loads.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Platform versions older than the Context overload call only this one, so both overloads
     * store the host through onAttachToContext.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onCreateView...");
        // Inflated without attaching to the container. All view lookups and the data request
        // happen later, in onViewCreated.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onViewCreated...");

        // Only the stored first name is read here. Other keys in the same preferences file are
        // read by startButtonPressed, getVehiclesPlans, the row adapter and
        // processMissingBillingZipCode.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        final String viewBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        final ImageView backgroundImage = new ImageView(view.getContext());

        // Assigned before the image load starts because the success callback sets this layout's
        // background.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_summary_container);

        // Picasso loads into a detached ImageView, and its drawable is copied onto frameLayout
        // only on success. A failed load therefore leaves the layout's own background in place.
        Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");

            }
        });

        // Welcome Text
        int bodyTextColor;

        String sBodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

        // Only strings containing "rgb" are passed to getColorWithRGB; anything else, including an
        // empty value, falls back to black. The resulting color is used for both the welcome text
        // and the overview text.
        if (!sBodyTextColor.isEmpty() && sBodyTextColor.indexOf("rgb") >= 0) {
            bodyTextColor = AppManager.getInstance().getColorWithRGB(sBodyTextColor);
        } else {
            bodyTextColor = Constants.COLOR_BLACK;
        }

        String userFirstName = prefs.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME","");
        String welcomeMessage = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");

        // With a stored first name, the greeting becomes the localized welcome followed by ",
        // <name>!". Without one, only "!" is appended.
        if (userFirstName.isEmpty()) {
            welcomeMessage = welcomeMessage + "!";
        } else {
            welcomeMessage = welcomeMessage + ", " + userFirstName + "!";
        }

        TextView welcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_welcome);
        welcomeTextView.setText(welcomeMessage);

        welcomeTextView.setTextColor(bodyTextColor);

        // List View
        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles_plans);

        // Shared status text: it shows "Loading..." during a fetch and "No Plans" when the list is
        // empty. The fetch callback hides it again.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_no_plans);

        // Add Vehicle Plan Button
        final Button addVehiclePlanButton = (Button) view.findViewById(R.id.button_add_vehicle_plan);
        addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO","Pressed ADD VEHICLE PLAN");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Counts plans flagged cancelled "N" that also have no cancellation timestamp.
                // optString turns a JSON null into the text "null", which is why that string
                // counts as no date. For example, one uncancelled plan plus one plan flagged "Y"
                // gives a count of 1. The count uses vehiclesPlans as of the last successful
                // fetch.
                int nActiveCount = 0;

                for (VehiclePlan vehiclePlan : vehiclesPlans) {
                    String cancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
                    boolean hasCancellationDate = false;

                    if (cancelledDateTimeUTC != null && !"null".equals(cancelledDateTimeUTC)) {
                        hasCancellationDate = true;
                    }

                    if (vehiclePlan.getCancelled().equals("N") && !hasCancellationDate) {
                        nActiveCount++;
                    }
                }

                // Any active plan makes the next plan a discounted one. A count of 1 or more sends
                // "Y"; zero sends "N".
                String discountPlan = "N";

                if (nActiveCount > 0) {
                    discountPlan = "Y";
                }

                Log.i("INFO","Active Plan Count [" + nActiveCount + "]");

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
                params.put("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS", discountPlan);

                // The tag number key is always sent from this screen, with empty text.
                params.put("com.brarivio.BrariVio.KEY_RFID_TAG_NUMBER", "");

                // App Styles (Feature Toggles)
                String washClubDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                // The disclaimer flag comes from the styles object, while the RFID and LPR
                // question flags come from the carwashmembership object.
                String washClubRfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("washClubRfidQuestionEnabled");
                String washClubLprQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("washClubLprQuestionEnabled");

                // Routing precedence: disclaimer first, then the RFID question, then the LPR
                // question, then plan choice. Only the first enabled step opens, and each receives
                // the same params map. A flag enables its step only when it is exactly "Y".
                if (!washClubDisclaimerEnabled.isEmpty() && washClubDisclaimerEnabled.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, params);
                } else {
                    if (!washClubRfidQuestionEnabled.isEmpty() && washClubRfidQuestionEnabled.equals("Y")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, params);
                    } else {
                        if (!washClubLprQuestionEnabled.isEmpty() && washClubLprQuestionEnabled.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubLprQuestion", "", false, params);
                        } else {
                            // No Disclaimer, RFID or LPR Questions Needed
                            int nPlanGroupCount = Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount"));

                            // planGroupCount is parsed as a decimal integer. "2" or more opens the
                            // plan-group chooser; "1" goes straight to plan selection.
                            if (nPlanGroupCount > 1) {
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, params);
                            } else {
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, params);
                            }
                        }
                    }
                }
            }
        });

        // Adding a vehicle is offered only when multiple vehicles are enabled with "Y". An empty
        // value is treated as "N" and hides the button.
        String memberClubMultipleVehicles = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");

        addVehiclePlanButton.setVisibility(memberClubMultipleVehicles.equals("Y") ? View.VISIBLE : View.GONE);

        String addVehiclePlanButtonColor;

        addVehiclePlanButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonColor");

        // A color containing "rgb" replaces the layout background with a rectangle with 8 dp
        // rounded corners. Otherwise the background from the layout resource is kept.
        if (!addVehiclePlanButtonColor.isEmpty() && addVehiclePlanButtonColor.indexOf("rgb") >= 0) {
            int addVehiclePlanButtonColorRGB = AppManager.getInstance().getColorWithRGB(addVehiclePlanButtonColor);

            GradientDrawable drawable = new GradientDrawable();

            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(addVehiclePlanButtonColorRGB);

            addVehiclePlanButton.setBackground(drawable);
        }

        // Manage Linked Accounts Button
        final Button manageLinkedAccountsButton = (Button) view.findViewById(R.id.button_manage_linked_accounts);
        // Opens the linked-accounts screen with no params.
        manageLinkedAccountsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO","Pressed MANAGE LINKED ACCOUNTS");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubLinkedAccounts", "", false, null);
            }
        });

        // The same flag also shows or hides the owner line in each row.
        manageLinkedAccountsButton.setVisibility(sWashClubLinkedAccountsEnabled.equals("Y") ? View.VISIBLE : View.GONE);

        // Start Washing Button
        String startWashingButtonTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");

        String sStartWashingButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubStartWashingButtonTitle");

        // A non-empty style value overrides the localized default. The toolbar title, the overview
        // text and the add-vehicle button title follow the same pattern.
        if (!sStartWashingButtonTitle.isEmpty()) {
            startWashingButtonTitle = sStartWashingButtonTitle;
        }

        // Stored in a field because getVehiclesPlans and refreshView later change its enabled
        // state and background.
        startWashingButton = (Button) view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(startWashingButtonTitle);

        // The click only delegates. The button stays disabled from getVehiclesPlans until
        // refreshView enables it for the current activation method.
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO","Pressed START WASHING");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                startButtonPressed();
            }
        });

        // Title
        TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);
        // Despite its id, this text view receives the overview text; the toolbar view receives the
        // title.
        TextView title = (TextView) view.findViewById(R.id.text_car_wash_member_club_summary_title);

        String titleText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");

        String sTitleText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");

        if (!sTitleText.isEmpty()) {
            titleText = sTitleText;
        }

        String descriptionText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");

        String sDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");

        if (!sDescription.isEmpty()) {
            descriptionText = sDescription;
        }

        topToolbarTitle.setText(titleText);
        title.setText(descriptionText);

        title.setTextColor(bodyTextColor);


        // Add Vehicle Plan Button
        String addVehiclePlanButtonTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");

        String sAddVehiclePlanButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");

        if (!sAddVehiclePlanButtonTitle.isEmpty()) {
            addVehiclePlanButtonTitle = sAddVehiclePlanButtonTitle;
        }

        addVehiclePlanButton.setText(addVehiclePlanButtonTitle);

        // Must come last because it uses startWashingButton, listView and infoMessage, which are
        // only assigned above.
        getVehiclesPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        // Cleared so that late network callbacks can tell the fragment is detached.
        // processMissingBillingZipCode's success path stops on a null context instead of
        // continuing the start flow.
        context = null;
    }

    /**
     * Decides where a start press leads. The ZIP capture check comes first. Then the activation
     * method from carwashmembership decides: "lpr" and "rfid" open their instruction screens
     * whatever is selected. Every other method needs a selected vehicle and plan before check-in
     * opens with the four selection values.
     */
    private void startButtonPressed() {
        Log.i("INFO", "Start Button Pressed");

        // App Styles (Feature Toggles)

        String sCaptureMissingBillingZipCodeEnabled = "N";

        // Only the exact value "Y" enables ZIP capture; any other value leaves the local flag at
        // "N".
        String captureMissingBillingZipCodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("captureMissingBillingZipCodeEnabled");

        if (!captureMissingBillingZipCodeEnabled.isEmpty() && captureMissingBillingZipCodeEnabled.equals("Y")) {
            sCaptureMissingBillingZipCodeEnabled = "Y";
        }

        // Billing ZIP Code
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sBillingZipCode = prefs.getString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE","");

        // The dialog appears only if no billing ZIP is stored, no earlier submission got a reply,
        // the feature is on and a plan is selected. With no plan selected, the flow falls through
        // to normal routing. Returning here hands routing to processMissingBillingZipCode, which
        // calls this method again after saving the ZIP.
        if (sBillingZipCode.isEmpty() && !captureMissingBillingZipCodeAttempted && sCaptureMissingBillingZipCodeEnabled.equals("Y")) {
            // Missing Billing ZIP Code
            if (selectedPlanId != null) {
                displayMissingZipCodeEntryDialog();
                return;
            }
        }

        // App Styles
        String sMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // LPR and RFID activation go to their instructions without a selected plan.
        if (sMemberActivationMethod.equals("lpr")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
        } else {
            // Methods are compared as exact strings, so any value other than "lpr" or "rfid"
            // reaches the selection check.
            if (sMemberActivationMethod.equals("rfid")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashRfidInstructions", "", false, null);
            } else {
                // Only these two ids are checked. Every code path that sets them also sets
                // selectedVehiclePlanId and the email address at the same time.
                if (selectedVehicleId == null || selectedPlanId == null) {
                    // Built on the stored context, so this path expects the fragment to still be
                    // attached.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Check-in receives all four selection values. The email is the plan's own
                    // address, which can differ from the signed-in user's when linked plans are
                    // listed.
                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID", selectedVehiclePlanId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_ID", selectedVehicleId);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", selectedPlanId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_EMAIL_ADDRESS", selectedVehiclePlanEmailAddress);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, params);
                }
            }
        }
    }

    /**
     * Rebuilds the visible list and the start button from jsonVehiclesPlans. It runs after every
     * successful fetch and after every row click. It never clears the selection, so an earlier
     * choice stays highlighted unless the auto-select below replaces it.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        int nNotCancelledCount = 0;

        // Cleared in place because the previous adapter holds this same list.
        vehiclesPlans.clear();

        if (jsonVehiclesPlans != null) {
            for (int i = 0; i < jsonVehiclesPlans.length(); i++) {
                JSONObject jsonVehiclePlan = jsonVehiclesPlans.optJSONObject(i);

                // optString returns empty text for missing keys, so every VehiclePlan field built
                // here is non-null. A JSON null arrives as the text "null".
                String vehiclePlanId = jsonVehiclePlan.optString("vehiclePlanId");
                String vehicleId = jsonVehiclePlan.optString("vehicleId");
                String emailAddress = jsonVehiclePlan.optString("emailAddress");
                String make = jsonVehiclePlan.optString("make");
                String model = jsonVehiclePlan.optString("model");
                String color = jsonVehiclePlan.optString("color");
                String licensePlateNumber = jsonVehiclePlan.optString("licensePlateNumber");
                String licensePlateStateCode = jsonVehiclePlan.optString("licensePlateStateCode");
                String planId = jsonVehiclePlan.optString("planId");
                String planName = jsonVehiclePlan.optString("planName");
                String locationId = jsonVehiclePlan.optString("locationId");
                String discountPlan = jsonVehiclePlan.optString("discountPlan");
                String cancelled = jsonVehiclePlan.optString("cancelled");
                String cancelledDateTimeUTC = jsonVehiclePlan.optString("cancelledDateTimeUTC");
                String nextBillingDateTimeUTC = jsonVehiclePlan.optString("nextBillingDateTimeUTC");
                String nextMemberWashDateTime = jsonVehiclePlan.optString("nextMemberWashDateTime");
                String manageRfidTagEnabled = jsonVehiclePlan.optString("manageRfidTagEnabled");
                String rfidTagNumber = jsonVehiclePlan.optString("rfidTagNumber");
                String paymentProcessor = jsonVehiclePlan.optString("paymentProcessor");
                String memberPosType = jsonVehiclePlan.optString("memberPosType");

                vehiclesPlans.add(new VehiclePlan(vehiclePlanId, vehicleId, emailAddress, make, model, color, licensePlateNumber, licensePlateStateCode, planId, planName, locationId, discountPlan, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC, nextMemberWashDateTime, manageRfidTagEnabled, rfidTagNumber, paymentProcessor, memberPosType));

                // This count uses only the cancelled flag, unlike the add-vehicle count, which
                // also requires no cancellation timestamp.
                if (cancelled.equals("N")) {
                    nNotCancelledCount++;
                }
            }
        }

        // Members Only - Automatically select plan if only one plan is listed that is not cancelled.
        if (nNotCancelledCount == 1) {
            // With exactly one plan flagged "N", that plan becomes the selection and overwrites
            // any earlier one. With zero, or two or more, nothing changes and the member must tap
            // a row. For example, three plans flagged "Y", "N", "Y" auto-select the middle one.
            for (VehiclePlan vehicleplan : vehiclesPlans) {
                if (vehicleplan.getCancelled().equals("N")) {
                    selectedVehicleId = vehicleplan.getVehicleId();
                    selectedPlanId = vehicleplan.getPlanId();
                    selectedVehiclePlanId = vehicleplan.getVehiclePlanId();
                    selectedVehiclePlanEmailAddress = vehicleplan.getEmailAddress();
                }
            }
        }

        // Maintain Scroll Position if any
        int index = listView.getFirstVisiblePosition();
        // Saves the first visible row and its pixel offset so that the new adapter does not jump
        // to the top. For example, first visible position 3 with its top 40 px above the padding
        // is restored as setSelectionFromTop(3, -40).
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();

        Context theContext;

        // Uses the attached context first, then the activity, then the AppManager instance, so the
        // adapter still gets a context if this runs after onDetach.
        if (context == null) {
            if (getActivity() == null) {
                theContext = AppManager.getInstance();
            } else {
                theContext = getActivity();
            }
        } else {
            theContext = context;
        }

        // Update List
        VehiclePlanArrayAdapter vehiclePlanArrayAdapter = new VehiclePlanArrayAdapter(theContext, R.layout.list_row_vehicle_plan, vehiclesPlans);
        // A new adapter is installed on every refresh, so every row is drawn again with the
        // current selection.
        listView.setAdapter(vehiclePlanArrayAdapter);

        vehiclePlanArrayAdapter.notifyDataSetChanged();

        listView.setExpanded(true);

        // Restore Scroll Position
        listView.setSelectionFromTop(index, top);

        // Handle No Plans
        if (vehiclesPlans.isEmpty()) {
            // Only the empty case changes visibility here. For a non-empty result, the fetch
            // callback has already shown the list and hidden the message before calling this
            // method.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // The button starts as disabled with the disabled drawable. Both change only if the
        // activation method allows starting.
        boolean bEnabledStartWashingButton = false;

        // Disabled Button Style
        Drawable startWashingButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        String sMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // The button is enabled for "attendant", "lpr" and "rfid" even with no plans. It is
        // enabled for "code", "qrcodeautomatic" and "nayax" only when at least one plan is listed.
        // Any other method keeps it disabled. A selection is not required here; startButtonPressed
        // checks that.
        if (sMemberActivationMethod.equals("attendant") || sMemberActivationMethod.equals("lpr") || sMemberActivationMethod.equals("rfid") ||
                (sMemberActivationMethod.equals("code") && !vehiclesPlans.isEmpty()) ||
                (sMemberActivationMethod.equals("qrcodeautomatic") && !vehiclesPlans.isEmpty()) ||
                (sMemberActivationMethod.equals("nayax") && !vehiclesPlans.isEmpty())) {
            // Enabled Button Style
            startWashingButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Read only on the enabled path, so the disabled look never uses these colors.
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean buttonEnabledBackgroundColorTopLeftAvailable = true;
            boolean buttonEnabledBackgroundColorBottomRightAvailable = true;

            // A color is usable only if it contains "rgb". The text "null", which optString gives
            // for a JSON null, is rejected explicitly.
            if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
                buttonEnabledBackgroundColorTopLeftAvailable = false;
            }

            if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
                buttonEnabledBackgroundColorBottomRightAvailable = false;
            }

            // Button Background Gradient
            if (buttonEnabledBackgroundColorTopLeftAvailable && buttonEnabledBackgroundColorBottomRightAvailable) {
                // Reached only when both colors are usable; otherwise the enabled drawable
                // resource is kept. The gradient runs top to bottom with 8 dp rounded corners.
                int buttonEnabledBackgroundColorTopLeftRGB = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int buttonEnabledBackgroundColorBottomRightRGB = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                int[] buttonEnabledGradientColors = {buttonEnabledBackgroundColorTopLeftRGB, buttonEnabledBackgroundColorBottomRightRGB};

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledGradientColors);
                startWashingButtonDrawable = gradientDrawable;

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }

            bEnabledStartWashingButton = true;
        }

        // Enabled state and background are applied together on every refresh, so the look always
        // matches the state decided above.
        startWashingButton.setEnabled(bEnabledStartWashingButton);
        startWashingButton.setBackground(startWashingButtonDrawable);
    }

    /**
     * Shows a custom dialog for entering the billing ZIP. The Done button validates the input
     * itself and dismisses the dialog only after a valid value is passed to
     * processMissingBillingZipCode. An invalid value opens a second alert on top and leaves this
     * dialog open for another try.
     */
    private void displayMissingZipCodeEntryDialog() {
        Log.i("INFO", "Display Missing ZIP Code Entry Dialog");
        // Uses getView() and getActivity(), so this must run while the fragment's view and host
        // exist.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater li = getActivity().getLayoutInflater();
        final View dialogView = li.inflate(R.layout.dialog_billing_zip_code_missing, null);

        alertDialog.setView(dialogView);

        final Button done = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        done.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_DONE"));
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                EditText inputZipCode = (EditText) dialogView.findViewById(R.id.input_zip_code);

                String sZipCode = inputZipCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                // Validation checks length only, after trimming. " 12345 " passes as "12345",
                // while "1234" or "123456" opens the alert.
                if (sZipCode.isEmpty() || sZipCode.length() != 5) {
                    displayZipCodeAlert();
                } else {
                    processMissingBillingZipCode(sZipCode);
                    // The dialog closes before the network reply arrives. The start flow resumes
                    // from the success callback, not from here.
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * A plain one-button alert. Dismissing it returns to the ZIP dialog, which is still open
     * underneath.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Always navigates to the home dashboard. It needs getView() and a TabsActivity host.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Starts the asynchronous plans fetch after putting the screen into a loading state: start
     * button disabled, list hidden, "Loading..." shown. Only the success callback leaves that
     * state, through refreshView.
     */
    private void getVehiclesPlans() {
        Log.i("INFO", "Get Vehicles Plans...");

        // Disable Buttons if Any
        Resources resources = AppManager.getInstance().getResources();
        // The same disabled drawable resource that refreshView starts from.
        Drawable disabledButtonDrawable = resources.getDrawable(R.drawable.button_process_payment_disabled, null);

        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(disabledButtonDrawable);

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // User Email Address
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // An empty stored email still sends the request, with an empty email parameter.
        String userEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Uri.encode escapes reserved characters in the email, so "@" is sent as "%40" and "+" as
        // "%2B".
        String requestURL = "https://www.carwash-services.example/ws/mobile/getvehiclesplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);

        Response.Listener<JSONArray> jsonListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + response.toString() + "]");

                AppManager.getInstance().printFormattedJsonArray(response);

                // Stored before refreshView so that the rebuild reads the new array.
                jsonVehiclesPlans = response;

                // The list is shown before refreshView, which hides it again only when the array
                // is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };

        // Only logs. The screen keeps showing "Loading..." with the start button disabled until
        // another fetch succeeds.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, requestURL, null, jsonListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request sends AppManager's current access token as a header, built when
                // Volley asks for headers. The ZIP request does the same.
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off, so each visit to this screen asks the server again instead of reusing an
        // earlier response.
        request.setShouldCache(false);
        // With a negative retry count, Volley's DefaultRetryPolicy allows no retry after the first
        // failure.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared request queue. Volley delivers the callbacks later on the main
        // thread, where they update listView and infoMessage.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + requestURL + "]");
    }

    /**
     * Draws one row per VehiclePlan and wires that row's actions. It reads and writes the
     * fragment's selection fields directly, and a row click calls refreshView to redraw the list.
     */
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {
        /**
         * Shadows the fragment's own context field and holds whatever refreshView passed in.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The fragment's vehiclesPlans list itself, shared with the fragment.
         */
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row for every position and fills it from values.get(position). The
         * s-prefixed locals are final so that the click listeners below can capture this row's
         * values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context theContext;

            // Same fallback order as refreshView: stored context, then activity, then the
            // AppManager instance.
            if (context == null) {
                if (getActivity() == null) {
                    theContext = AppManager.getInstance();
                } else {
                    theContext = getActivity();
                }
            } else {
                theContext = context;
            }

            LayoutInflater inflater = (LayoutInflater) theContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            VehiclePlan vehiclePlan = values.get(position);

            final String sVehiclePlanId = vehiclePlan.getVehiclePlanId();
            final String sVehicleId = vehiclePlan.getVehicleId();
            final String sEmailAddress = vehiclePlan.getEmailAddress();
            final String sMake = vehiclePlan.getMake();
            final String sModel = vehiclePlan.getModel();
            final String sColor = vehiclePlan.getColor();
            final String sLicensePlateNumber = vehiclePlan.getLicensePlateNumber();
            final String sLicensePlateStateCode = vehiclePlan.getLicensePlateStateCode();
            final String sPlanId = vehiclePlan.getPlanId();
            final String sPlanName = vehiclePlan.getPlanName();
            final String sPlanLocationId = vehiclePlan.getPlanLocationId();
            final String sDiscountPlan = vehiclePlan.getDiscountPlan();
            final String sCancelled = vehiclePlan.getCancelled();
            final String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
            final String sNextBillingDateTimeUTC = vehiclePlan.getNextBillingDateTimeUTC();
            final String sNextMemberWashDateTime = vehiclePlan.getNextMemberWashDateTime();
            final String sManageRfidTagEnabled = vehiclePlan.getManageRfidTagEnabled();
            final String sRfidTagNumber = vehiclePlan.getRfidTagNumber();
            String sPaymentProcessor = vehiclePlan.getPaymentProcessor();
            String sMemberPosType = vehiclePlan.getMemberPosType();

            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String userEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");

            ((TextView) rowView.findViewById(R.id.text_vehicle_plan_title)).setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE"));

            // getContext() here is the adapter's context from ArrayAdapter, not the fragment's.
            Drawable backgroundViewDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);

            // Cancelled rows always use the cancelled background, even when they match the
            // selection. Other rows are highlighted only when their vehiclePlanId equals
            // selectedVehiclePlanId.
            if (sCancelled.equals("Y")) {
                backgroundViewDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
            } else {
                if (selectedVehiclePlanId != null && selectedVehiclePlanId.equals(sVehiclePlanId)) {
                    backgroundViewDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                }
            }

            rowView.setBackground(backgroundViewDrawable);

            int selectedCheckmarkVisibility = View.GONE;

            // The checkmark needs both a selection match and cancelled exactly "N". A flag other
            // than "Y" or "N" gives the plain background and no checkmark.
            if (selectedVehiclePlanId != null && selectedVehiclePlanId.equals(sVehiclePlanId) && sCancelled.equals("N")) {
                selectedCheckmarkVisibility = View.VISIBLE;
            }

            ((ImageView) rowView.findViewById(R.id.image_selected_checkmark)).setVisibility(selectedCheckmarkVisibility);
            ((ImageView) rowView.findViewById(R.id.image_cancelled_x)).setVisibility(sCancelled.equals("Y") ? View.VISIBLE : View.GONE);
            ((TextView) rowView.findViewById(R.id.text_vehicle_description)).setText(sMake + " " + sModel + " " + sColor);

            String sPlateText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");

            TextView licensePlateNumberTextView = (TextView) rowView.findViewById(R.id.text_license_plate_number);

            // The plate line is hidden when the plate number is empty. With a state code it reads
            // "<label> # ABC123 (XY)"; without one, "<label> # ABC123".
            int licensePlateNumberVisibility = sLicensePlateNumber.isEmpty() ? View.GONE : View.VISIBLE;

            String sLicensePlateNumberText = sLicensePlateNumber;

            if (!sLicensePlateStateCode.isEmpty()) {
                sLicensePlateNumberText = sLicensePlateNumber + " (" + sLicensePlateStateCode + ")";
            }

            licensePlateNumberTextView.setText(sPlateText + " # " + sLicensePlateNumberText);
            licensePlateNumberTextView.setVisibility(licensePlateNumberVisibility);
            ((TextView) rowView.findViewById(R.id.text_membership_plan)).setText(sPlanName);
            String sNextBillingDateText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");

            TextView nextBillingDateTextView = (TextView) rowView.findViewById(R.id.text_member_plan_next_billing_date);

            // A next billing date is shown only for a plan flagged "N" whose billing timestamp is
            // present and that has no cancellation timestamp. The text "null" counts as absent.
            boolean hasNextBillingDate = false;

            if (sCancelled.equals("N")) {
                if (sNextBillingDateTimeUTC != null && !"null".equals(sNextBillingDateTimeUTC)) {
                    // There is a Next Billing Date
                    boolean hasCancellationDate = false;

                    if (sCancelledDateTimeUTC != null && !"null".equals(sCancelledDateTimeUTC)) {
                        // There is a Cancellation Date
                        hasCancellationDate = true;
                    }

                    if (!hasCancellationDate) {
                        // There is a next billing date, but no cancellation date
                        hasNextBillingDate = true;
                    }
                }
            }

            if (hasNextBillingDate) {
                // The timestamp string is read as milliseconds since the epoch and formatted as
                // day, full month name and four-digit year in the device's default locale.
                Date date = new Date(Long.valueOf(sNextBillingDateTimeUTC));

                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");

                String sBillingDate = sdf.format(date);

                nextBillingDateTextView.setText(sNextBillingDateText + " - " + sBillingDate);
                nextBillingDateTextView.setVisibility(View.VISIBLE);
            } else {
                nextBillingDateTextView.setVisibility(View.GONE);
            }

            String sCancellationDateText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");

            TextView cancellationDateTextView = (TextView) rowView.findViewById(R.id.text_member_plan_cancellation_date);

            // Decided from the timestamp alone, whatever the cancelled flag says. The same value
            // later hides the change and cancel actions.
            boolean hasCancellationDate = false;

            if (sCancelledDateTimeUTC != null && !"null".equals(sCancelledDateTimeUTC)) {
                hasCancellationDate = true;
            }

            if (hasCancellationDate) {
                Date date = new Date(Long.valueOf(sCancelledDateTimeUTC));

                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");

                String sCancellationDate = sdf.format(date);

                cancellationDateTextView.setText(sCancellationDateText + " - " + sCancellationDate);
                cancellationDateTextView.setVisibility(View.VISIBLE);
            } else {
                cancellationDateTextView.setVisibility(View.GONE);
            }

            TextView nextMemberWashDateTimeTextView = (TextView) rowView.findViewById(R.id.text_member_plan_next_available_wash_date);

            boolean bDisplayNextMemberWashDateTime = false;

            // App Styles
            String displayNextMemberWashDateTime = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");

            // The line is shown only when the style flag is "Y". An empty server value then reads
            // "Anytime" instead of hiding the line.
            if (!displayNextMemberWashDateTime.isEmpty() && displayNextMemberWashDateTime.equals("Y")) {
                bDisplayNextMemberWashDateTime = true;
            }

            if (bDisplayNextMemberWashDateTime) {
                String sNextAvailableWashDateText = "Next Available Wash" + " - ";

                if (sNextMemberWashDateTime.isEmpty()) {
                    sNextAvailableWashDateText = sNextAvailableWashDateText + "Anytime";
                } else {
                    sNextAvailableWashDateText = sNextAvailableWashDateText + sNextMemberWashDateTime;
                }

                nextMemberWashDateTimeTextView.setText(sNextAvailableWashDateText);
                nextMemberWashDateTimeTextView.setVisibility(View.VISIBLE);
            } else {
                nextMemberWashDateTimeTextView.setVisibility(View.GONE);
            }

            TextView planOwnerTextView = (TextView) rowView.findViewById(R.id.text_member_plan_owner);

            // With linked accounts enabled, each row shows "Owner - " followed by the plan's own
            // email address.
            if (sWashClubLinkedAccountsEnabled.equals("Y")) {
                String sOwnerPrefixText = "Owner" + " - ";

                planOwnerTextView.setText(sOwnerPrefixText + sEmailAddress);
                planOwnerTextView.setVisibility(View.VISIBLE);
            } else {
                planOwnerTextView.setVisibility(View.GONE);
            }

            // App Styles
            boolean hideChangePlanButton = false;

            // Read again for every row. The value "Y" removes the change action from all rows.
            String sHideChangePlanButton = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideChangePlanWashClubSummary");

            if (!sHideChangePlanButton.isEmpty() && sHideChangePlanButton.equals("Y")) {
                hideChangePlanButton = true;
            }

            String changePlanText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");

            TextView changePlanTextView = (TextView) rowView.findViewById(R.id.text_membership_change_plan);

            // The listener captures this row's final values, so it sends the data of the row it
            // was created for, not the current selection. Unlike the top-level navigations, these
            // row actions pass true as displayFragment's third argument.
            changePlanTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    Log.i("INFO","Pressed CHANGE PLAN");
                    clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_ID", sVehicleId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_MAKE", sMake);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_MODEL", sModel);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_COLOR", sColor);
                    params.put("com.brarivio.BrariVio.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", sPlanId);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME", sPlanName);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID", sPlanLocationId);
                    params.put("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS", sDiscountPlan);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, params);
                }
            });

            /* Hide Click Target if Has Cancellation Date or Plan Belongs to Another Account */
            int changePlanVisibility = View.GONE;

            // The change action appears only if styles do not hide it, the plan has no
            // cancellation timestamp, and the plan's email equals the stored user email. A plan
            // listed under another email address cannot be changed from here.
            if (!hideChangePlanButton && !hasCancellationDate && userEmailAddress.equals(sEmailAddress)) {
                changePlanVisibility = View.VISIBLE;
            }

            changePlanTextView.setVisibility(changePlanVisibility);
            changePlanTextView.setText(changePlanText);

            // App Styles
            boolean hideCancelPlanButton = false;

            String sHideCancelPlanButton = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideCancelPlanWashClubSummary");

            if (!sHideCancelPlanButton.isEmpty() && sHideCancelPlanButton.equals("Y")) {
                hideCancelPlanButton = true;
            }

            String cancelPlanText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCEL_PLAN");

            TextView cancelPlanTextView = (TextView) rowView.findViewById(R.id.text_membership_cancel_plan);

            cancelPlanTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    Log.i("INFO","Pressed CANCEL PLAN");
                    clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_ID", sVehicleId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_MAKE", sMake);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_MODEL", sModel);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_COLOR", sColor);
                    params.put("com.brarivio.BrariVio.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", sPlanId);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME", sPlanName);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_LOCATION_ID", sPlanLocationId);
                    params.put("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS", sDiscountPlan);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", true, params);
                }
            });

            /* Hide Click Target if Has Cancellation Date */
            int cancelPlanVisibility = View.GONE;

            // Cancel uses the same style and timestamp checks as change, but without the email
            // comparison.
            if (!hideCancelPlanButton && !hasCancellationDate) {
                cancelPlanVisibility = View.VISIBLE;
            }

            cancelPlanTextView.setVisibility(cancelPlanVisibility);
            cancelPlanTextView.setText(cancelPlanText);

            /* Manage RFID Tag */

            final TextView manageRfidTagTextView = (TextView) rowView.findViewById(R.id.text_manage_rfid_tag);

            manageRfidTagTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    Log.i("INFO","Pressed MANAGE RFID TAG");
                    clickedView.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> params = new HashMap<String, String>();

                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_MAKE", sMake);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_MODEL", sModel);
                    params.put("com.brarivio.BrariVio.KEY_VEHICLE_COLOR", sColor);
                    params.put("com.brarivio.BrariVio.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    // Carries this row's tag number, which is empty text when the server sent
                    // none.
                    params.put("com.brarivio.BrariVio.KEY_RFID_TAG_NUMBER", sRfidTagNumber);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubManageRfidTag", "", true, params);
                }
            });

            /* Hide Click Target if RFID Tag Management Is Disabled */
            manageRfidTagTextView.setVisibility(sManageRfidTagEnabled.equals("N") ? View.GONE : View.VISIBLE);

            // Tapping a row whose flag is not exactly "N" does nothing. Tapping a row flagged "N"
            // stores its four selection values and calls refreshView, which moves the highlight
            // and keeps the scroll position.
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    Log.i("INFO","Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");

                    if (sCancelled.equals("N")) {
                        selectedVehicleId = sVehicleId;
                        selectedPlanId = sPlanId;
                        selectedVehiclePlanId = sVehiclePlanId;
                        selectedVehiclePlanEmailAddress = sEmailAddress;

                        refreshView();
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Posts the entered ZIP with the app id, the stored location id, the stored email and the
     * selected plan id. Both callbacks mark the attempt as made. A success reply stores the ZIP in
     * preferences and, if the fragment is still attached, calls startButtonPressed again; that
     * call finds the stored ZIP and goes on routing.
     */
    private void processMissingBillingZipCode(String sBillingZipCode) {
        Log.i("INFO", "Process Missing Billing ZIP Code... ZIP Code [" + sBillingZipCode + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Location id and email come from preferences, not from the selected plan.
        String sLocationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");
        String sEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");

        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("zipcode", sBillingZipCode);
        // selectedPlanId is non-null here because startButtonPressed shows the ZIP dialog only
        // when a plan is selected.
        params.put("planid", selectedPlanId);

        String url = "https://www.carwash-services.example/ws/mobile/processbillingzipcodemissing.php";

        Response.Listener<JSONObject> jsonObjectRequestListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Missing Billing ZIP Code) = [" + response.toString() + "]");

                // Set before parsing, so even a reply that cannot be parsed counts as an attempt.
                captureMissingBillingZipCodeAttempted = true;

                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean.
                    // Control then reaches the catch below without saving the ZIP.
                    boolean bError = response.getBoolean("error");

                    // On a server-reported error, the ZIP is not stored and the start flow does
                    // not continue. The member must press start again, and the dialog will not
                    // reappear because the attempt flag is already set.
                    if (bError) {
                        String errorMessage = response.getString("errorMessage");
                    } else {
                        // Store ZIP Code in Shared Preferences
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        // commit updates the preferences before startButtonPressed reads the ZIP
                        // key again.
                        editor.commit();
                        Log.i("INFO", "ZIP Code Received... ZIP [" + sBillingZipCode + "]");

                        // A detached fragment has no context for dialogs and no host for
                        // navigation, so the flow stops after saving.
                        if (context == null) {
                            return;
                        }

                        startButtonPressed();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Missing Billing ZIP Code)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Missing Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                // A network failure also sets the flag, so the member is not prompted again in
                // this fragment instance. The start press is not resumed.
                captureMissingBillingZipCodeAttempted = true;
            }
        };

        // With a non-null JSON body and no explicit method, Volley's JsonObjectRequest sends a
        // POST with the params as a JSON object.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), jsonObjectRequestListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Same setup as the plans request: caching off and no retry.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Holds one plan row as parsed in refreshView, with no setters. Every field keeps the raw
     * server string, including "Y"/"N" flags and millisecond timestamps.
     */
    public class VehiclePlan {
        private String vehiclePlanId;
        private String vehicleId;
        private String emailAddress;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String planId;
        private String planName;
        /**
         * Filled from the server's "locationId" key. The change and cancel actions pass it on as
         * the selected plan's location id.
         */
        private String planLocationId;
        private String discountPlan;
        /**
         * Compared against exactly "N" and "Y". It is separate from cancelledDateTimeUTC, which
         * can be set while this is still "N"; the add-vehicle count and the row rendering check
         * both.
         */
        private String cancelled;
        private String cancelledDateTimeUTC;
        /**
         * Millisecond timestamp as text, or "null". It is parsed with Long.valueOf only when
         * shown.
         */
        private String nextBillingDateTimeUTC;
        private String nextMemberWashDateTime;
        /**
         * Only the exact value "N" hides the manage-tag action; empty text leaves it visible.
         */
        private String manageRfidTagEnabled;
        private String rfidTagNumber;
        private String paymentProcessor;
        private String memberPosType;

        /**
         * Arguments are stored as given, in the order in which refreshView reads the JSON keys.
         */
        public VehiclePlan(String vehiclePlanId, String vehicleId, String emailAddress, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String planId, String planName, String planLocationId, String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String nextMemberWashDateTime, String manageRfidTagEnabled, String rfidTagNumber, String paymentProcessor, String memberPosType) {
            this.vehiclePlanId = vehiclePlanId;
            this.vehicleId = vehicleId;
            this.emailAddress = emailAddress;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.planId = planId;
            this.planName = planName;
            this.planLocationId = planLocationId;
            this.discountPlan = discountPlan;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.nextMemberWashDateTime = nextMemberWashDateTime;
            this.manageRfidTagEnabled = manageRfidTagEnabled;
            this.rfidTagNumber = rfidTagNumber;
            this.paymentProcessor = paymentProcessor;
            this.memberPosType = memberPosType;
        }

        public String getVehiclePlanId() {
            return vehiclePlanId;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getColor() {
            return color;
        }

        public String getLicensePlateNumber() {
            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {
            return licensePlateStateCode;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanLocationId() {
            return planLocationId;
        }

        public String getDiscountPlan() {
            return discountPlan;
        }

        public String getCancelled() {
            return cancelled;
        }

        public String getCancelledDateTimeUTC() {
            return cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC() {
            return nextBillingDateTimeUTC;
        }

        public String getNextMemberWashDateTime() {
            return nextMemberWashDateTime;
        }

        public String getManageRfidTagEnabled() {
            return manageRfidTagEnabled;
        }

        public String getRfidTagNumber() {
            return rfidTagNumber;
        }

        public String getPaymentProcessor() {
            return paymentProcessor;
        }

        public String getMemberPosType() {
            return memberPosType;
        }
    }
}
