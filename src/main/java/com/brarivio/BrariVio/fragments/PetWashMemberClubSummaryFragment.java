/*
 * Shows the signed-in customer's pet wash plans, fetched from a web service, lets them pick one,
 * and then opens a check-in screen for the chosen pet and plan. onViewCreated sets the greeting,
 * wires the Start Washing button and calls getPetsPlans. getPetsPlans shows a loading state and
 * queues a Volley GET request; its response listener stores the JSON array and calls refreshView.
 * refreshView rebuilds the PetPlan list, binds a new adapter and styles the button. Row taps write
 * the shared selectedPetId and selectedPlanId fields and call refreshView again, and the button
 * reads those same fields.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// This Fragment displays the Pet Wash Member Club Summary page

public class PetWashMemberClubSummaryFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; the web service callbacks test it
     * for null so they skip view updates once the fragment has detached.
     */
    Context context;
    ExpandableHeightListView listView;
    TextView infoMessage;
    /**
     * Holds the last successful response and stays null until one arrives; refreshView treats null
     * the same as an empty array.
     */
    JSONArray jsonPetsPlans = null;
    /**
     * Cleared and refilled on every refreshView and passed to each new adapter, so the adapter and
     * the fragment read the same list instance.
     */
    ArrayList<PetPlan> petsPlans = new ArrayList<PetPlan>();
    Button startWashingButton;
    /**
     * Shared by the fragment and the adapter rows. A row tap sets both ids, refreshView sets them
     * when exactly one plan exists, and Start Washing needs both to be non-null. Nothing here
     * clears them when the list reloads.
     */
    String selectedPetId = null;
    String selectedPlanId = null;


    //region Fragment Life Cycle

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads store the host, so the field is set whichever one the platform invokes; on
     * versions where the Context overload's super call also dispatches to this one, the same host
     * is simply stored twice.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs after inflation, so view lookups are valid here. getPetsPlans must stay after the
        // lookups below, because it immediately uses startWashingButton, listView and infoMessage.
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated...");

        // Display Welcome message
        //
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing key yields "", which picks the plain greeting; a stored name such as "Pat"
        // gives "Welcome, Pat!".
        String speakingName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        String welcomeMessage;
        if (speakingName.isEmpty()) {
            welcomeMessage = "Welcome!";
        } else {
            welcomeMessage = "Welcome, " + speakingName + "!";
        }
        TextView textViewWelcomeMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_summary_welcome);
        textViewWelcomeMessage.setText(welcomeMessage);

        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_pets_plans);
        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_no_plans);

        // Start Washing button
        //
        startWashingButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_start_washing);
        startWashingButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed START WASHING");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // Both ids are always written together, by a row tap or by the single-plan
                // auto-select, so this check passes only after one of those has happened.
                if (selectedPetId != null && selectedPlanId != null) {
                    // A Pet/Plan has been selected, so display the Check-in page next
                    //
                    HashMap<String, String> dataBundle = new HashMap<>();
                    // These keys carry the current selection to the check-in screen, which
                    // TabsActivity opens by name.
                    dataBundle.put("com.brarivio.BrariVio.KEY_PET_ID", selectedPetId);
                    dataBundle.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", selectedPlanId);
                    ((TabsActivity)(getActivity())).displayFragment("PetWashMemberClubCheckIn", "", false, dataBundle);
                } else {
                    // No Pet/Plan selected yet, so show an alert message
                    //
                    AlertDialog helpMessage = new AlertDialog.Builder(context).create();
                    // Built with the stored host context; its one neutral button only dismisses
                    // the dialog, leaving the selection unchanged.
                    helpMessage.setTitle("Oops!");
                    helpMessage.setMessage("Please tap on and select the pet wash plan above that you " +
                            "are using for this visit before proceeding.");
                    helpMessage.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    helpMessage.show();
                }
            }
        });

        // Invoke the web service to fetch the customer's pet plans
        //
        getPetsPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        // Clearing the context here is what makes the response and error listeners return early
        // when a request finishes after detach.
        context = null;
    }

    //endregion


    //region Class Methods

    private void refreshView() {

        // Rebuilds all displayed state from jsonPetsPlans. It runs after each response and after
        // each row tap, so it must stay cheap and must not re-fetch data.
        Log.i("INFO", "Refresh View");

        // Create the list of Pet Plans for array adapter
        //
        petsPlans.clear();
        if (jsonPetsPlans != null) {
            for (int i = 0; i < jsonPetsPlans.length(); i++) {
                JSONObject petPlan = jsonPetsPlans.optJSONObject(i);
                // optString returns "" for a missing key, so an absent field shows as blank text
                // instead of failing the whole list.
                String petId = petPlan.optString("petId");
                String planId = petPlan.optString("planId");
                String planName = petPlan.optString("planName");
                String planLimits = petPlan.optString("planLimits");
                String planUsage = petPlan.optString("planUsage");
                String discountPlan = petPlan.optString("discountPlan");
                petsPlans.add(new PetPlan(petId, planId, planName, planLimits, planUsage, discountPlan));
            }
        }

        // If only one Pet Plan exists then automatically pre-select it by default
        //
        if (petsPlans.size() == 1) {
            // With exactly one plan, both ids come from it, so the user can press Start Washing
            // without tapping a row; with two or more plans, any earlier selection is kept as it
            // was.
            PetPlan petPlan = petsPlans.get(0);
            selectedPetId = petPlan.getPetId();
            selectedPlanId = petPlan.getPlanId();
        }

        // Initialize the Pet Plan array adapter
        //
        PetPlanArrayAdapter petPlanArrayAdapter = new PetPlanArrayAdapter(context, R.layout.list_row_pet_plan, petsPlans);
        // A new adapter is created on every refresh, so each row tap makes getView redraw every
        // row against the current selection.
        listView.setAdapter(petPlanArrayAdapter);
        petPlanArrayAdapter.notifyDataSetChanged();
        listView.setExpanded(true);

        // Only the empty case changes visibility here; for a non-empty list, the response listener
        // has already shown the list and hidden the message before calling this.
        if (petsPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // Dynamically create the gradient fill for the Start Washing button;
        // Disable the button and change the style if no Pet Plans exist
        //
        boolean isEnabled = false;
        // The disabled look is the default and is replaced only when at least one plan exists.
        Drawable buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (!petsPlans.isEmpty()) {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            isEnabled = true;
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean isValidRgbColorTopLeft = false;
            // A color counts only if it is non-null, not the literal text "null", non-empty and
            // contains "rgb". For example, "rgb(10,20,30)" passes because indexOf returns 0, while
            // "#0A141E" fails.
            if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) {
                if (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
                    isValidRgbColorTopLeft = true;
                }
            }
            boolean isValidRgbColorBottomRight = false;
            if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) {
                if (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                    isValidRgbColorBottomRight = true;
                }
            }
            // Both colors must pass; if either fails, the enabled drawable resource stays as the
            // background and the button is still enabled.
            if (isValidRgbColorTopLeft && isValidRgbColorBottomRight) {
                // Create the gradient programmatically so that it has the required shape
                //
                int endColors[] = new int[2];
                endColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                endColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                // With TOP_BOTTOM orientation, the top-left value is drawn at the top and the
                // bottom-right value at the bottom. The 8 dp corner radius is converted to pixels
                // first.
                buttonBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, endColors);
                ((GradientDrawable) buttonBackgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) buttonBackgroundDrawable).setShape(GradientDrawable.RECTANGLE);
            }
        }
        // The button is enabled exactly when the list is non-empty, whether or not a plan is
        // selected yet; the click handler covers the unselected case.
        startWashingButton.setEnabled(isEnabled);
        startWashingButton.setBackground(buttonBackgroundDrawable);
    }

    private void getPetsPlans() {

        // Puts the screen into a loading state and then queues an asynchronous request. Results
        // arrive later on the listeners below, so the button stays disabled and the list stays
        // hidden until refreshView runs.
        Log.i("INFO", "Get Pets Plans...");

        // Disable the Start Washing button and set a gray disabled look
        //
        Drawable buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(buttonBackgroundDrawable);

        // Hide the Pets Plans listview while loading
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String currentUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Call the web service to get the customer's Membership Club Plans
        //
        String url = "https://www.vendor-mobile.example/ws/mobile/getpetsplans.php?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(currentUserEmailAddress) +
                "&locationid=" + Uri.encode(locationId);

        // Volley delivers this on the main thread, which is why it can touch views directly.
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Update the screen with the call results
                //
                Log.i("INFO", "Web Service Response (Get Pets Plans) = [" + response.toString() + "]");
                // The response listener touches views directly, so it returns early when the
                // fragment is no longer attached.
                if (context == null) {
                    return;
                }
                // Replaces any earlier data. The list is shown before refreshView runs, and
                // refreshView hides it again if the array is empty.
                jsonPetsPlans = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Display the Membership Club Plans for the user
                //
                refreshView();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors are logged and shown in the info message; no retry is made.
                Log.i("INFO", "Error in Web Service Response (Get Pets Plans)... Error Message [" + error.getMessage() + "]");
                if (context == null) {
                    return;
                }
                // The loading state set earlier stays in place, so the list remains hidden and the
                // button stays disabled; only the message text changes.
                infoMessage.setText("Unable to load plans. Please try again later.");
            }
        };

        JsonArrayRequest jsonArrayRequest =  new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // Volley builds the headers when it sends the request, so the token is read at
                // send time, not when the request object is created.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Turning off the Volley cache means each load asks the server, so plan usage is not shown
        // from an older stored copy.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    //endregion


    //region PetPlanArrayAdapter Class

    public class PetPlanArrayAdapter extends ArrayAdapter<PetPlan> {

        /**
         * This is the context passed in by refreshView, taken from the fragment field, so it can
         * be null if a refresh happens after detach.
         */
        private final Context context;
        private final int resourceId;
        private final List<PetPlan> values;

        public PetPlanArrayAdapter(Context context, int resourceId, List<PetPlan> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a fresh row on every call without reusing convertView, fills in the plan texts,
         * marks the selection, and wires the change-plan link and the row tap.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The adapter's context may be null (e.g. after the fragment is detached),
            // so fall back to the activity or the application
            //
            Context ctx = context;
            if (ctx == null) {
                if (getActivity() == null) {
                    ctx = AppManager.getInstance();
                } else {
                    ctx = getActivity();
                }
            }

            // The inflater comes from the first available of the adapter's context, the host
            // activity, or the AppManager application instance.
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            // Position indexes the same list the adapter was built with, the fragment's petsPlans.
            final PetPlan petPlan = values.get(position);
            final String sPetId = petPlan.getPetId();
            final String sPlanId = petPlan.getPlanId();
            String sPlanName = petPlan.getPlanName();
            String sPlanLimits = petPlan.getPlanLimits();
            String sPlanUsage = petPlan.getPlanUsage();

            // Set the look of the Pet Plan row
            //
            Drawable rowBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            // Matching compares the pet id only; the plan id is not part of the test, so every row
            // with the selected pet id is highlighted.
            if (selectedPetId != null && selectedPetId.equals(sPetId)) {
                rowBackgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
            }
            rowView.setBackground(rowBackgroundDrawable);

            // Show the Pet Plan as Selected (or not) based on the user's interaction with the row
            //
            ImageView imageSelectedCheckmark = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            // The checkmark is hidden first and shown only for a matching row, so a row never
            // keeps a mark from an earlier selection.
            imageSelectedCheckmark.setVisibility(View.GONE);
            if (selectedPetId != null && selectedPetId.equals(sPetId)) {
                imageSelectedCheckmark.setVisibility(View.VISIBLE);
            }

            // Display the Pet Plan
            //
            TextView textViewPlanName = (TextView) rowView.findViewById(R.id.text_membership_plan);
            textViewPlanName.setText(sPlanName);

            TextView textViewPlanLimits = (TextView) rowView.findViewById(R.id.text_membership_plan_limits);
            textViewPlanLimits.setText(sPlanLimits);

            TextView textViewPlanUsage = (TextView) rowView.findViewById(R.id.text_membership_plan_usage);
            textViewPlanUsage.setText(sPlanUsage);

            // Change Plan button
            //
            TextView changePlanLink = (TextView) rowView.findViewById(R.id.text_membership_change_plan);
            // Passes this row's own ids, not the current selection, so a plan can be changed
            // without first selecting its row.
            changePlanLink.setOnClickListener(new TextView.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CHANGE PLAN");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    HashMap<String, String> dataBundle = new HashMap<>();
                    dataBundle.put("com.brarivio.BrariVio.KEY_PET_ID", sPetId);
                    dataBundle.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", sPlanId);
                    ((TabsActivity)(getActivity())).displayFragment("PetWashMemberClubUpdatePlan", "", true, dataBundle);
                }
            });

            // Allow the row to be tapped; the ID of the tapped Pet Plan gets saved
            // in a class level variable and can be used by the fragment as needed
            //
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("INFO", "Selected Pet ID [" + sPetId + "], Plan ID [" + sPlanId + "]");
                    // Writes the outer fragment's fields, which the inner adapter class can reach.
                    // refreshView then builds a new adapter so the old and new rows both redraw.
                    selectedPetId = sPetId;
                    selectedPlanId = sPlanId;

                    // Refresh the rows to show the selected row
                    //
                    refreshView();
                }
            });

            return rowView;
        }
    }

    //endregion


    //region PetPlan Class

    public class PetPlan {

        private String petId;
        private String planId;
        private String planName;
        private String planLimits;
        private String planUsage;
        private String discountPlan;

        /**
         * Stores the values exactly as given; an empty string stands for a field missing from the
         * JSON.
         */
        public PetPlan(String petId, String planId, String planName, String planLimits, String planUsage, String discountPlan) {

            this.petId = petId;
            this.planId = planId;
            this.planName = planName;
            this.planLimits = planLimits;
            this.planUsage = planUsage;
            this.discountPlan = discountPlan;
        }

        public String getPetId() {
            return petId;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanLimits() {
            return planLimits;
        }

        public String getPlanUsage() {
            return planUsage;
        }

        public String getDiscountPlan() {
            return discountPlan;
        }
    }

    //endregion
}
