/*
 * Shows a list of membership plans fetched from a web service, lets the user pick one, and passes
 * the choice to the next sign-up step. When the view is created, getPetWashMemberPlans queues an
 * asynchronous GET request and shows "Loading..." in the meantime. On success, loadMembershipPlans
 * turns the JSON array into MembershipPlan objects in the list that MembershipPlanArrayAdapter
 * draws. Tapping a row stores its values in the selectedPlan fields and calls
 * refreshMembershipPlans, which redraws every row's border and enables the Continue button.
 * Continue adds the selection to the parameters map received from the previous screen and asks
 * TabsActivity to show the billing step.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment for one step of a multi-screen sign-up flow. Its state lives in fields shared by the
 * lifecycle callbacks, the network callbacks and the row adapter, all of which run on the main
 * thread.
 */
public class PetWashMemberClubSelectPlanFragment extends Fragment {

    // Context ...
    Context context;

    // Screen Controls ...
    TextView infoMessage;
    /**
     * infoMessage and listView are never visible together: one is shown while the other is GONE,
     * depending on loading, error, empty or loaded state.
     */
    ListView listView;
    /**
     * Assigned only in onViewCreated. Its enabled state and background are otherwise set only by
     * refreshMembershipPlans.
     */
    Button continueButton;

    // Web Service Response JSON ...
    JSONArray jsonPetWashMembershipPlans;

    // List arrays ...
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();

    // Custom adapter for the plans list...
    PetWashMemberClubSelectPlanFragment.MembershipPlanArrayAdapter membershipPlanArrayAdapter;

    // Selected Plan information ...
    String selectedPlanId = null;
    /**
     * Together with selectedPlanId above, these hold the values of the last tapped row; all stay
     * null until a row is clicked. A null selectedPlanId is what keeps Continue disabled.
     */
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;


    /**
     * On newer platforms, super.onAttach(Context) also calls onAttach(Activity) when the host is
     * an Activity, so both overrides may run for one attachment. Each stores the same object, so
     * the second store changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        // Called when a fragment is first associated with its context ...
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Context)...");
        this.onAttachToContext(context);  // basically, set our context
    }

    /**
     * Kept so that platforms that deliver only the Activity form of the callback still set the
     * context field.
     */
    @Override
    public void onAttach(Activity activity) {
        // Called when a fragment is first associated with its activity ...
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Activity)...");
        this.onAttachToContext(activity);  // basically, set our context
    }

    /**
     * The context field is also the attached/detached flag: onDetach clears it and the response
     * callback checks it.
     */
    private void onAttachToContext(Context context) {
        // Set our context ...
        this.context = context;
    }


    /**
     * No setup happens here. All view wiring and the network request wait for onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreate...");
    }

    /**
     * Inflates only. The controls are looked up in onViewCreated once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_plan, container, false);
    }

    /**
     * Expects the arguments bundle to carry a serializable HashMap under "BUNDLE_PARAMETERS_MAP".
     * The same map object is read by Back, filled in by Continue and forwarded to the next
     * fragment, so entries added here travel on through the flow.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onViewCreated...");

        // Get parameters passed from the previous step...
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // BACK Button ...
        ImageView backButton = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_select_plan_back_button);
        // Returns to the fragment whose id the previous step stored in the map, without passing
        // the map back.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);  // play default click sound...

                // Switch to previous view...
                String previousFragmentId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity)getActivity()).displayFragment(previousFragmentId, "", false, null);

            }
        });

        // Get screen controls ...
        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_info_message);
        // Both views must be found before getPetWashMemberPlans runs, because it toggles them at
        // once. continueButton is looked up only after the request is queued and is first used by
        // refreshMembershipPlans when the response is handled.
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Load available plans ...
        getPetWashMemberPlans();


        // Continue button ...
        continueButton = (Button) view.findViewById(R.id.button_select_plan_continue);
        // Only three of the five selection fields are copied into the map. If no row was tapped,
        // the values put are null, but refreshMembershipPlans leaves the button disabled in that
        // case once plans have loaded.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                view.playSoundEffect(SoundEffectConstants.CLICK);  // play default click sound...
                // Proceed with membership sign-up process (pass along selected Plan ID) ...
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", selectedPlanId);
                // put replaces any earlier value, so returning to this screen and choosing again
                // overwrites the previous selection in the shared map.
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);

                // Add/Edit Billing fragment ...
                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubAddBillingStripe", "", true, parametersMap);
            }
        });
    }

    /**
     * Logging only; the request is started in onViewCreated, not here.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }

    /**
     * Logging only; an in-flight request is not cancelled when the fragment stops.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    /**
     * Clearing context here makes a response that arrives after detaching return early instead of
     * touching the detached views.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Rebuilds the plan list from jsonPetWashMembershipPlans and installs a new adapter over it.
     * Called only from the success callback, after the response array is stored.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clear any prior plan list ...
        membershipPlans.clear();


        // Cycle through plans ...

        for (int index = 0; index < jsonPetWashMembershipPlans.length(); index++) {

            // Add to membership plan list ...

            JSONObject jsonPlanItem = jsonPetWashMembershipPlans.optJSONObject(index);
            // optString returns an empty string for a missing key, so every MembershipPlan field
            // is a non-null String. getView relies on this when it calls isEmpty and equals
            // without null checks on imageUrl and planId.
            String planId = jsonPlanItem.optString("planId");
            String planName = jsonPlanItem.optString("planName");
            String planMonthlyPrice = jsonPlanItem.optString("planMonthlyPrice");
            String planDescription = jsonPlanItem.optString("planDescription");
            String gradientTopColor = jsonPlanItem.optString("gradientTopColor");
            String gradientBottomColor = jsonPlanItem.optString("gradientBottomColor");
            String textColor = jsonPlanItem.optString("textColor");
            String applySalesTax = jsonPlanItem.optString("applySalesTax");
            String frequency = jsonPlanItem.optString("frequency");
            String imageUrl = jsonPlanItem.optString("imageUrl");

            // Plans keep the server's order. Duplicate planIds are not merged, and rows with the
            // same id are all highlighted when that id is selected.
            membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency, imageUrl));
        }

        // Save the position of the top-most visible list item so we can return to it after refreshing the list...
        int firstVisibleViewPosition = listView.getFirstVisiblePosition();
        // getFirstVisiblePosition gives the adapter index of the top row. Child 0 is that row's
        // view, and its top minus the list's top padding is how far it is scrolled. For example, a
        // child top of 30 with padding 10 gives an offset of 20, and setSelectionFromTop below
        // puts that row back 20 pixels down.
        View firstVisibleView = listView.getChildAt(0);
        // Before the first load the list has no children, so the offset falls back to 0 and the
        // restore below just shows the list from the top.
        int firstVisibleViewTopOffset = (firstVisibleView == null) ? 0 : firstVisibleView.getTop() - listView.getPaddingTop();

        // Instantiate the membership plan adapter (parameters: the context, layout file, and dataSource array)...
        membershipPlanArrayAdapter = new PetWashMemberClubSelectPlanFragment.MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        // A new adapter is built on each load, but it wraps the same membershipPlans list.
        // Clearing and refilling that list above is what changes the rows.
        listView.setAdapter(membershipPlanArrayAdapter);
        // refreshMembershipPlans calls notifyDataSetChanged again; both calls only request a
        // redraw of the same data.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Set the ListView position to the top-most visible list item we had before refreshing the list...
        listView.setSelectionFromTop(firstVisibleViewPosition, firstVisibleViewTopOffset);

        // Check if we have no membership plans to display...
        if (membershipPlans.isEmpty() == true) {
            // The success callback made the list visible first, so an empty response has to switch
            // back to the message view here.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Runs even for an empty list, so the Continue button gets its disabled look as soon as
        // the response is handled.
        refreshMembershipPlans();
    }



    /**
     * Called after each load and after each row tap. notifyDataSetChanged makes the list call
     * getView again, so the old selection loses its border and the new one gets it.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Refresh plans list ...
        membershipPlanArrayAdapter.notifyDataSetChanged();


        // Set the look/colors/etc. of the Continue Button ...

        boolean enableContinueButton = false;
        // Default look for the no-selection case; the button is disabled together with this
        // background.
        Drawable buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // Any non-null id enables Continue, including the empty string a plan gets when its JSON
        // has no planId.
        if (selectedPlanId != null) {
            // We have user's selection ...
            enableContinueButton = true;
            // The plain enabled drawable stays unless both style colors below pass validation.
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);


            // Check if we have enabled button gradient-colors ...

            String enabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            // Both colors come from the app-wide "styles" object, not from the selected plan, so
            // the enabled button looks the same whichever plan is picked.
            String enabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A color counts as usable only if it is non-null, not the text "null", not empty, and
            // contains "rgb". For example, "rgb(0,120,255)" passes, while "#0078FF" or a missing
            // key (empty string) is discarded.
            if (!((enabledBackgroundColorTopLeft != null) && (!"null".equals(enabledBackgroundColorTopLeft) && !enabledBackgroundColorTopLeft.isEmpty() && (enabledBackgroundColorTopLeft.indexOf("rgb") >= 0)))) {
                // Not a valid gradient color...
                enabledBackgroundColorTopLeft = null;
            }

            // Same rule as the top-left color; both must pass for the gradient to be used.
            if (!((enabledBackgroundColorBottomRight != null) && (!"null".equals(enabledBackgroundColorBottomRight) && !enabledBackgroundColorBottomRight.isEmpty() && (enabledBackgroundColorBottomRight.indexOf("rgb") >= 0)))) {
                // Not a valid gradient color...
                enabledBackgroundColorBottomRight = null;
            }

            // If either color was discarded, the plain enabled drawable from resources is used
            // instead of a half-specified gradient.
            if ((enabledBackgroundColorTopLeft != null) && (enabledBackgroundColorBottomRight != null)) {
                // We have valid gradient colors...

                int gradientColors[] = new int[] {AppManager.getInstance().getColorWithRGB(enabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(enabledBackgroundColorBottomRight)};
                // The two colors run top to bottom even though the style keys say top-left and
                // bottom-right. The corners are rounded to 8 dp, converted to pixels by
                // AppManager.
                buttonBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                ((GradientDrawable)buttonBackgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)buttonBackgroundDrawable).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Enabled state and background are always set together, so the look never disagrees with
        // whether a tap will work.
        continueButton.setEnabled(enableContinueButton);
        continueButton.setBackground(buttonBackgroundDrawable);
    }


    // *************************************************************************************************

    private void getPetWashMemberPlans() {
        // Any earlier list stays hidden and the message shows "Loading..." until a callback
        // replaces it.
        Log.i("INFO", "Get Pet Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get SharedPreferences object for this app ...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get stored location and user e-mail address...
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // Both values default to empty strings, so the request is still sent when nothing is
        // stored, just with empty query values.
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // The e-mail is passed through Uri.encode so characters such as "+" or "@" survive in the
        // query string. Discount is fixed at "N" and groupid is sent empty.
        String url = "https://www.mobile-api.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&discount=N&groupid=";

        // Create and start request (parameters: method, request-URL, JSONObject containing items to POST to server, Response.Listener success-callback, Response.ErrorListener error-callback), this gets invoked asynchronously...
        JsonArrayRequest webServiceJsonRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    // Volley calls this with the parsed JSON array once the GET succeeds. Only
                    // then is the plan list built.
                    @Override
                    public void onResponse(JSONArray jsonResponseArray) {
                        Log.i("INFO", "Web Service Response (Get Pet Wash Membership Plans) = [" + jsonResponseArray.toString() + "]");

                        // The fragment is no longer attached; the plans are loaded again when its view is recreated...
                        if (context == null) {
                            // Skips all view work when the fragment has detached; onDetach set
                            // context to null.
                            return;
                        }

                        // Save Plans JSON array...
                        jsonPetWashMembershipPlans = jsonResponseArray;

                        // Show the plans ...
                        listView.setVisibility(View.VISIBLE);
                        // The list is made visible before loading; loadMembershipPlans hides it
                        // again if the array turns out to be empty.
                        infoMessage.setVisibility(View.GONE);
                        // loadMembershipPlans reads jsonPetWashMembershipPlans, so the array has
                        // to be stored first, as on the line above.
                        loadMembershipPlans();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Covers network failures and non-success responses that Volley reports as
                        // errors. No retry is scheduled, given the retry policy set below.
                        Log.i("INFO", "Error in Web Service Response (Get Pet Wash Membership Plans)... Error Message [" + volleyError.getMessage() + "]");

                        // The list stays hidden, so this text replaces "Loading..." as the only
                        // thing shown. Nothing retries the request from this screen.
                        infoMessage.setText("Error Retrieving\nPet Wash Services");
                    }
                }
        )

        {
            // Pass application/security headers with web service request...
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces Volley's default header map. The access token from AppManager is the
                // only header added.
                HashMap<String, String> parameters = new HashMap<String, String>();
                // The token is read when Volley builds the request, not when getPetWashMemberPlans
                // creates it.
                parameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return parameters;
            }

        };

        // Make sure Volley does not cache this request...
        webServiceJsonRequest.setShouldCache(false);

        // No timeout and no retries...
        webServiceJsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Send/queue the request...
        AppManager.getInstance().httpRequestQueue.add(webServiceJsonRequest);
        // Logs the full URL, including the encoded e-mail address.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * One plan row's data, stored as the raw strings from the response. Prices and colors are
     * never parsed here; getView interprets them when it draws the row.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;
        private String frequency;
        private String imageUrl;

        /**
         * Stores the values as given. loadMembershipPlans always passes non-null strings, since
         * each comes from optString.
         */
        public MembershipPlan(String inputPlanId,
                              String inputPlanName,
                              String inputPlanMonthlyPrice,
                              String inputPlanDescription,
                              String inputGradientTopColor,
                              String inputGradientBottomColor,
                              String inputTextColor,
                              String inputApplySalesTax,
                              String inputFrequency,
                              String inputImageUrl) {
            planId = inputPlanId;
            planName = inputPlanName;
            planMonthlyPrice = inputPlanMonthlyPrice;
            planDescription = inputPlanDescription;
            gradientTopColor = inputGradientTopColor;
            gradientBottomColor = inputGradientBottomColor;
            textColor = inputTextColor;
            applySalesTax = inputApplySalesTax;
            frequency = inputFrequency;
            imageUrl = inputImageUrl;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }

        public String getPlanDescription() {
            return planDescription;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getApplySalesTax() {
            return applySalesTax;
        }
        public String getFrequency() {
            return frequency;
        }
        public String getImageUrl() { return imageUrl; }
    }


    /**
     * Draws each plan as a row whose look depends on the plan's image URL, its colors and whether
     * it is the selected plan. It reads the fragment's selectedPlanId and writes the selection
     * fields when a row is tapped.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        /**
         * Kept separately from ArrayAdapter's own copy so getView can fall back to another context
         * if it is null.
         */
        private final Context context;
        /**
         * The fragment's membershipPlans list itself, so changes made there are what getView sees.
         */
        private final List<MembershipPlan> values;
        /**
         * Inflated afresh for every row in getView.
         */
        private final int resourceId;  // id of layout to use for this list row ...

        /**
         * The context passed in is the fragment's context field, which is set at attach time.
         */
        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * convertView is ignored, so every call inflates and wires a new row. Redrawing all rows
         * after a tap therefore rebuilds each row's background and listener from the current
         * selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fallback order is the adapter's context, then the fragment's activity, then the
            // AppManager instance, which is used here as a Context.
            Context context = this.context;
            if (context == null) {
                if (PetWashMemberClubSelectPlanFragment.this.getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = PetWashMemberClubSelectPlanFragment.this.getActivity();
                }
            }
            // The inflater comes from whichever context was picked above, not from the parent
            // view.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // ROW INFLATION:  Inflate the item row layout file (parameters: id of layout file, parent view, false means we're not yet adding this view to the parent view)...
            View rowView = inflater.inflate(resourceId, parent, false);


            // Get data item for this position...
            MembershipPlan plan = values.get(position);
            // These locals are effectively final, so the click listener below captures this row's
            // values.
            String planId = plan.getPlanId();
            String planName = plan.getPlanName();
            String planMonthlyPrice = plan.getPlanMonthlyPrice();
            String planDescription = plan.getPlanDescription();
            String gradientTopColor = plan.getGradientTopColor();
            String gradientBottomColor = plan.getGradientBottomColor();
            String textColor = plan.getTextColor();
            String applySalesTax = plan.getApplySalesTax();
            String frequency = plan.getFrequency();
            String imageUrl = plan.getImageUrl();

            // getView runs once per visible row on every redraw, so this logs on each refresh, not
            // just once per plan.
            Log.i("INFO", "Created Pet Wash Member Item Row... Plan ID [" + planId + "], Plan Name [" + planName + "]");

            // Set details (name, description, etc.) for this row, check for empty text data from service ...

            int textColorValue = Color.rgb(255, 255, 255);  // set default text color
            // Same validity rule as the button colors. A text color without "rgb" leaves every
            // label white.
            if ((textColor != null) && (!"null".equals(textColor) && !textColor.isEmpty() && (textColor.indexOf("rgb") >= 0))) {
                // Found a valid text color value ...
                textColorValue = AppManager.getInstance().getColorWithRGB(textColor);
            }

            // Set Background (depending on whether image url was provided or not)...

            Drawable layoutBackground = null;
            // Every background branch below assigns gd, because the selection border is drawn with
            // gd.setStroke after the branches.
            GradientDrawable gd;  // drawable that receives the selection border
            // The text container and the image view are alternatives: exactly one is shown,
            // depending on the image URL.
            RelativeLayout textContainer = (RelativeLayout) rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView imageBackground = (ImageView) rowView.findViewById(R.id.container_car_wash_program_cell_image);

            // Compares ids as strings. When nothing is selected yet, no row gets a border.
            boolean planSelected = false;
            // The null check has to come first because the comparison below calls equals on the
            // row's id with selectedPlanId as the argument.
            if (PetWashMemberClubSelectPlanFragment.this.selectedPlanId != null) {
                if (planId.equals(PetWashMemberClubSelectPlanFragment.this.selectedPlanId)) {
                    planSelected = true;
                }
            }

            // A URL counts as usable if it is non-empty and contains "http" anywhere. An image
            // plan then shows no name, price or description text.
            if ((!imageUrl.isEmpty()) && (imageUrl.indexOf("http") >= 0)) {
                // Image URL provided for this pet wash plan...

                // Show the Image View for the image background and hide the container for the text items (title, price, etc.) ...
                imageBackground.setVisibility(View.VISIBLE);
                // Hiding the text container means the image alone represents the plan.
                textContainer.setVisibility(View.GONE);
                // CENTER_CROP fills the row and trims the overflow, without letterboxing.
                imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Use Picasso to set the background bitmap image ...
                Picasso.with(this.context).load(imageUrl).into(imageBackground);

                // Transparent rounded background...
                gd = new GradientDrawable();
                // A transparent rounded shape keeps a drawable that a selection border can be
                // drawn on.
                layoutBackground = gd;

                // The shape is a rectangle with 8 dp rounded corners, like the other row
                // backgrounds.
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                // Color 0 is fully transparent.
                gd.setColor(0);
            } else {
                // No image was provided for this pet wash plan ...

                // Show the Container with the text items (title, price, etc.) and hide the Image View ...
                imageBackground.setVisibility(View.GONE);
                // Text plans fill in the labels below, and their background comes from the plan
                // colors, the app style, or a stock drawable, in that order.
                textContainer.setVisibility(View.VISIBLE);

                // All four labels use the color resolved above, white by default.
                TextView title = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
                title.setText(planName);
                title.setTextColor(textColorValue);

                // The symbol is written straight before the price, with no space and no locale
                // formatting.
                String currencySymbol = AppManager.getInstance().getCurrencySymbol(); // get currency symbol used in this app ...
                // For example, "29.00" becomes symbol + "29", while "29.50" is shown unchanged.
                TextView price = (TextView)rowView.findViewById(R.id.text_car_wash_member_price);
                // replace removes every ".00" in the string, not only a trailing one.
                price.setText(currencySymbol + planMonthlyPrice.replace(".00",""));
                price.setTextColor(textColorValue);

                // The frequency text from the server is shown as is, next to the price.
                TextView perMonth = (TextView)rowView.findViewById(R.id.text_car_wash_member_per_month);
                perMonth.setTextColor(textColorValue);
                perMonth.setText(frequency);

                TextView description = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
                description.setText(planDescription);
                description.setTextColor(textColorValue);


                // App-wide solid color, used only when the plan lacks a valid gradient pair.
                String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                // Set the background item for our layout...

                if (!((gradientTopColor != null) && (!"null".equals(gradientTopColor) && !gradientTopColor.isEmpty() && (gradientTopColor.indexOf("rgb") >= 0)))) {
                    // Not a valid gradient color...
                    gradientTopColor = null;
                }

                // Same validity rule as gradientTopColor; both must pass for the plan gradient.
                if (!((gradientBottomColor != null) && (!"null".equals(gradientBottomColor) && !gradientBottomColor.isEmpty() && (gradientBottomColor.indexOf("rgb") >= 0)))) {
                    // Not a valid gradient color...
                    gradientBottomColor = null;
                }

                // First choice: the plan's own top-to-bottom gradient with 8 dp corners.
                if ((gradientTopColor != null) && (gradientBottomColor != null)) {
                    // We have valid gradient colors...

                    int gradientColors[] = new int[] {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};
                    // Each row gets a new GradientDrawable, so a stroke added for the selected row
                    // does not leak into other rows.
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                    layoutBackground = gd;

                    // The corners match the Continue button's gradient.
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gd.setShape(GradientDrawable.RECTANGLE);
                }
                else if ((!buttonBackgroundColor.isEmpty()) && (buttonBackgroundColor.indexOf("rgb") >= 0)) {
                    // Found a valid button background color value for this app...
                    int buttonBackgroundColorValue = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);

                    // Solid rounded background...
                    gd = new GradientDrawable();
                    // Second choice: a solid rounded fill in the app's membership color. Unlike
                    // the checks above, this one only tests for empty and "rgb".
                    layoutBackground = gd;

                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gd.setColor(buttonBackgroundColorValue);

                } else {
                    // Last choice: the stock list-item drawable with an empty rounded shape
                    // layered on top. The top layer exists only to carry the selection border.
                    gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    // Inside this ArrayAdapter subclass, getContext() is ArrayAdapter's method,
                    // which returns the context given to the constructor.
                    layoutBackground = new LayerDrawable(new Drawable[] {ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item), gd});
                }
            }


            // The border goes on whichever gd the branch above made: the transparent shape, the
            // gradient, the solid fill, or the top layer of the stock drawable.
            if (planSelected) {

                // Black is the border color unless the style provides a valid "rgb" color.
                int borderColorValue = Color.rgb(0, 0, 0);
                String borderColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");
                if ((borderColor != null) && (!"null".equals(borderColor) && !borderColor.isEmpty() && (borderColor.indexOf("rgb") >= 0))) {
                    borderColorValue = AppManager.getInstance().getColorWithRGB(borderColor);
                }

                // The stroke width is 5 dp, converted to pixels.
                gd.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), borderColorValue);
            }

            // Set after the stroke so the selected row's border is part of the background that is
            // applied.
            rowView.setBackground(layoutBackground);



            // Set item-click listener on this layout ...
            rowView.setOnClickListener(new View.OnClickListener() {
                // Tapping any part of the row selects it; there is no separate toggle, and tapping
                // the selected row again keeps it selected.
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + planId + "]");

                    // These assignments go to the fragment's fields, which the Continue handler
                    // later reads.
                    selectedPlanId = planId;
                    selectedPlanName = planName;
                    selectedPlanMonthlyPrice = planMonthlyPrice;
                    selectedPlanApplySalesTax = applySalesTax;
                    selectedPlanBillingFrequency = frequency;

                    // Redraws every row so only the new selection has a border, and turns Continue
                    // on.
                    refreshMembershipPlans();
                }
            });

            // Returns the freshly inflated row; ListView is given a new view on every call.
            return rowView;
        }
    }


}
