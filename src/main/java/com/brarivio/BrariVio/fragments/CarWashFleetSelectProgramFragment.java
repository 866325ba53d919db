/*
 * Shows the fleet car-wash programs for one location as a tappable list, and passes the chosen
 * program on to the next screen. onViewCreated lays out the header, loads and optionally blurs a
 * background image with Picasso, stores the list and message views in fields, and then starts a
 * Volley request. The success listener stores the JSON array and calls refreshCarWashPrograms.
 * That method turns the array into CarWashFleetProgramItem objects, drops programs the fleet's
 * restrictions exclude, and binds them through the inner adapter. The adapter styles each row, and
 * a tap writes the program's values into the arguments map and asks TabsActivity to show a
 * fragment chosen by the activation method.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs an arguments Bundle holding a HashMap<String,String> under "BUNDLE_PARAMETERS_MAP".
 * onViewCreated, refreshCarWashPrograms and every row click read that map, and getArguments()
 * returns null when no Bundle was set.
 */
public class CarWashFleetSelectProgramFragment extends Fragment {
    /**
     * Set on attach and cleared in onDetach, so it can be null when a late network callback
     * arrives; the adapter code falls back to other contexts for that case.
     */
    Context context = null;

    FrameLayout frameLayout = null;

    /**
     * Stays null until the first successful response. refreshCarWashPrograms reads it without a
     * null check, so it must only run after the success listener has assigned it.
     */
    JSONArray jsonCarWashPrograms = null;
    /**
     * The same list object is cleared and refilled on each refresh and handed to the adapter
     * directly, so the adapter and this field share one list.
     */
    ArrayList<CarWashFleetProgramItem> programs = new ArrayList<>();

    /**
     * These three views are assigned in onViewCreated before the request starts, because
     * getCarWashProgramsFleet and both listeners change their visibility and text.
     */
    ListView listView = null;
    TextView infoMessage = null;
    TextView restrictionsMessage = null;

    /**
     * Both onAttach overloads pass their argument to onAttachToContext. If the platform calls
     * both, the second call stores the same object again, so the order does not matter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platforms only call this overload, so the context field would stay null there without
     * it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    // onCreate(Bundle) is called before onCreateView(LayoutInflater, ViewGroup, Bundle)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; adding it here as well would attach it twice.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_select_program, container, false);
    }

    // onViewCreated(View, Bundle) is called after onCreateView(LayoutInflater, ViewGroup, Bundle)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Everything below sits in one try block. A missing "styles" or "carwashfleet" object, or
        // a missing URL key, throws JSONException before later steps run, leaving listView and the
        // messages unassigned and no request sent.
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onViewCreated...");

        try {
            // Load and Set Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It is only a target that Picasso fills,
            // and its drawable is then copied onto the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Assigned before the load starts because the Picasso callback, which runs later, sets
            // the background on this field.
            frameLayout = view.findViewById(R.id.fragment_car_wash_fleet_select_program_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage,new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Determine if Blur is Required (blur when not set or set to "Y")
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    boolean backgroundImageBlur = false;
                    if (viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y")) {
                        backgroundImageBlur = true;
                    }

                    if (!backgroundImageBlur) {
                        // No Background Image Blur

                        // Set the Background Image
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        // Blur the Background Image

                        try {
                            // Scale, Blur and Scale Bitmap
                            Bitmap bitmap1 = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy handles one sixteenth of the pixels,
                            // and the copy is then scaled back up four times. For example,
                            // 1080x1920 becomes 270x480 and then 1080x1920 again. The int casts
                            // truncate, so a width of 1081 becomes 270 and returns as 1080, losing
                            // up to 3 pixels on each axis.
                            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, (int) (bitmap1.getWidth() * 0.25), (int) (bitmap1.getHeight() * 0.25), false);
                            Bitmap bitmap3 = AppManager.getInstance().blurImage(bitmap2);
                            // The last argument, false, turns off filtering on both resizes, which
                            // keeps the scaling cheap.
                            Bitmap bitmap4 = Bitmap.createScaledBitmap(bitmap3, (int) (bitmap3.getWidth() * 4.0), (int) (bitmap3.getHeight() * 4.0), false);

                            // Set Scaled Bitmap
                            backgroundImage.setImageBitmap(bitmap4);

                            // Set the Background Image
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (java.lang.OutOfMemoryError error) {
                            // Just Use Background Image without Blur

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                            // Set the Background Image
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                // On failure the frame keeps whatever background the layout gives it; only a log
                // line is written.
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });


            // Load Car Wash Logo Image
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
            final ImageView carWashLogoImage = view.findViewById(R.id.img_car_wash_fleet_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImage);

            // Set Location Name
            HashMap<String,String> parametersMap = (HashMap<String,String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String locationName = parametersMap.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");
            final TextView locationNameTextView = view.findViewById(R.id.text_car_wash_fleet_location_name);
            locationNameTextView.setText(locationName);

            // Set Information Message
            infoMessage = view.findViewById(R.id.text_car_wash_fleet_select_program_info_message);

            // Set Restrictions Message
            restrictionsMessage = view.findViewById(R.id.text_car_wash_fleet_select_program_restrictions_message);

            // Set the ListView
            listView = view.findViewById(R.id.listview_car_wash_fleet_programs);

            // Retrieve Car Wash Programs from Web Service
            String selectedServiceId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID");
            getCarWashProgramsFleet(selectedServiceId);

            // Set Question Text
            final TextView questionTextView = view.findViewById(R.id.text_car_wash_fleet_program_question);

            // Get Text Color from JSON and Set Text Color
            String membershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            if (!membershipTextColor.isEmpty() && membershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(membershipTextColor);
                questionTextView.setTextColor(textColor);
                locationNameTextView.setTextColor(textColor);
                restrictionsMessage.setTextColor(textColor);
            }

            // Load Animations
            final Animation animTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            final Animation animLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            final Animation animBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            // Looks up the same view id as listView, so this is the same ListView, used here only
            // to start its animation.
            final ListView programsListView = view.findViewById(R.id.listview_car_wash_fleet_programs);

            // Start Animations
            carWashLogoImage.startAnimation(animTop);
            locationNameTextView.startAnimation(animLeft);
            questionTextView.startAnimation(animLeft);
            programsListView.startAnimation(animBottom);
        }
        catch (JSONException je) {
            Log.e("ERROR", "Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach(). Any network callback that arrives later builds its
        // adapter with the AppManager fallback context.
        context = null;
    }

    /**
     * Rebuilds programs from jsonCarWashPrograms and binds a new adapter each time it runs. It
     * expects the success listener to have already shown the list and hidden the info message, and
     * it only reverses that for an empty result or a parse error.
     */
    private void refreshCarWashPrograms() {
        Log.i("INFO", "Refresh Car Wash Programs...");

        // Get Fleet Has Restrictions Flag
        HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // A missing flag gives null, which is handled like any value other than "Y": no filtering
        // and no restrictions message.
        String hasRestrictions = parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS");

        try {

            // Clearing first means each response replaces the old rows instead of adding to them.
            programs.clear();

            for (int i = 0; i < jsonCarWashPrograms.length(); i++) {

                // Throws if an element is not a JSON object. The catch block then hides the list
                // and shows an error, even though earlier rows were already added to programs.
                JSONObject jsonCarWashProgram = jsonCarWashPrograms.getJSONObject(i);

                // optString returns "" for a missing key, so no field is ever null. A JSON null
                // comes back as the text "null", which is why getView checks the color strings
                // against "null".
                String programId = jsonCarWashProgram.optString("programId");
                String programName = jsonCarWashProgram.optString("programName");
                String programDescription = jsonCarWashProgram.optString("programDescription");
                String checkRestrictions = jsonCarWashProgram.optString("checkRestrictions");
                String allowRestrictions = jsonCarWashProgram.optString("allowRestrictions");
                String price = jsonCarWashProgram.optString("price");
                String perMinute = jsonCarWashProgram.optString("perMinute");
                String preAuthorizationAmount = jsonCarWashProgram.optString("preAuthorizationAmount");
                String activationMethod = jsonCarWashProgram.optString("activationMethod");
                String nayaxId = jsonCarWashProgram.optString("nayaxMachineId");
                String backgroundColor = jsonCarWashProgram.optString("backgroundColor");
                String textColor = jsonCarWashProgram.optString("textColor");
                String gradientTopColor = jsonCarWashProgram.optString("gradientTopColor");
                String gradientBottomColor = jsonCarWashProgram.optString("gradientBottomColor");
                String timeCharge = jsonCarWashProgram.optString("timeCharge");
                String posType = jsonCarWashProgram.optString("posType");
                String barcodeType = jsonCarWashProgram.optString("barcodeType");
                String barcodePercentWidth = jsonCarWashProgram.optString("barcodePercentWidth");

                // Only Display Car Wash Programs if No Membership Restrictions or Program Allows Restrictions
                if (hasRestrictions != null && hasRestrictions.equals("Y")) {
                    if (allowRestrictions.equals("Y")) {
                        programs.add(new CarWashFleetProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, perMinute, preAuthorizationAmount, activationMethod, nayaxId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, timeCharge, posType, barcodeType, barcodePercentWidth));
                    }
                }
                else {
                    programs.add(new CarWashFleetProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, perMinute, preAuthorizationAmount, activationMethod, nayaxId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, timeCharge, posType, barcodeType, barcodePercentWidth));
                }
            }

            // Falls back to the application-level AppManager instance when the fragment has
            // already detached, so a response that arrives late still builds an adapter.
            CarWashFleetProgramItemArrayAdapter adapter = new CarWashFleetProgramItemArrayAdapter(context != null ? context : AppManager.getInstance(), R.layout.list_row_car_wash_fleet_program_item, programs);
            listView.setAdapter(adapter);

            // Set Visibility of List View and Information Message
            if (programs.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            // Set Visibility of Restrictions Message
            int restrictionsMessageVisibility = View.GONE;
            if (hasRestrictions != null && hasRestrictions.equals("Y")) {
                if (jsonCarWashPrograms.length() != programs.size()) {
                    restrictionsMessageVisibility = View.VISIBLE;
                }
            }
            restrictionsMessage.setVisibility(restrictionsMessageVisibility);
        }
        catch (JSONException je) {
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
            // The restrictions message keeps its GONE state from the loading step, so only the
            // error text shows.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    /**
     * Puts the screen into a loading state, builds a GET URL from the app id, the stored location
     * id, the given service id and the configured fleet account id, and adds the request to the
     * shared Volley queue. The result arrives later through one of the two listeners below.
     */
    private void getCarWashProgramsFleet(String selectedServiceId) {
        Log.i("INFO", "Get Car Wash Programs Fleet... Selected Service ID [" + selectedServiceId + "]");

        // Set Visibility of List View, Restrictions Message and Information Message
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // If no location has been stored, the default "" is sent as an empty locationid parameter.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // optJSONObject would return null here if "carwashfleet" were missing, but onViewCreated
        // has already required it through getJSONObject before calling this method.
        String fleetAccountId = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("fleetAccountId");

        String apiUrl = "https://services.example/ws/mobile/getcarwashprogramsfleet.php?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId + "&serviceid=" + selectedServiceId + "&fleetaccountid=" + fleetAccountId;

        Response.Listener<JSONArray> jsonArraySuccessListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs Fleet) = [" + response.toString() + "]");

                // Stored in the field before refreshCarWashPrograms runs, because that method
                // reads the array from the field, not from a parameter.
                jsonCarWashPrograms = response;

                // Set Visibility of List View and Information Message
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener jsonArrayErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs Fleet)... Error Message [" + error.getMessage() + "]");
                // Only the text changes. The list stays GONE and the info message stays visible
                // from the loading state, so the error replaces "Loading...".
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // Subclassed inline to add the access-token header. getHeaders reads the token from
        // AppManager when Volley builds the request, not when this object is created.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, apiUrl, null, jsonArraySuccessListener, jsonArrayErrorListener) {
            // Passing Headers with JSON Request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headerMap;
            }
        };

        // Caching is off, so each visit asks the service again instead of reusing an earlier
        // program list.
        jsonArrayRequest.setShouldCache(false);
        // The maximum retry count is -1. Volley's retry step raises the count to 1, finds that
        // above the maximum and gives up, so a failed attempt goes straight to the error listener
        // with no retry.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + apiUrl + "]");
    }

    /**
     * A non-static inner class, so getView can reach the fragment's getActivity() and
     * getArguments(). It keeps a reference to the programs list passed in, not a separate copy.
     */
    public class CarWashFleetProgramItemArrayAdapter extends ArrayAdapter<CarWashFleetProgramItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashFleetProgramItem> values;

        public CarWashFleetProgramItemArrayAdapter(Context context, int resourceId, List<CarWashFleetProgramItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fallback order is: the adapter's own context, then the host activity, then the
            // AppManager instance. Inflation only needs a context that is not null.
            Context utilizedContext = context;
            if (utilizedContext == null) {
                if (getActivity() == null) {
                    utilizedContext = AppManager.getInstance();
                }
                else {
                    utilizedContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) utilizedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashFleetProgramItem item = values.get(position);
            final String sProgramId = item.getProgramId();
            final String sProgramName = item.getProgramName();
            String sProgramDescription = item.getProgramDescription();
            String sCheckRestrictions = item.getCheckRestrictions();
            String sAllowRestrictions = item.getAllowRestrictions();
            String sPrice = item.getPrice();
            String sPerMinute = item.getPerMinute();
            String sPreAuthorizationAmount = item.getPreAuthorizationAmount();
            String sActivationMethod = item.getActivationMethod();
            String sNayaxMachineId = item.getNayaxMachineId();
            String sBackgroundColor = item.getBackgroundColor();
            String sTextColor = item.getTextColor();
            String sGradientTopColor = item.getGradientTopColor();
            String sGradientBottomColor = item.getGradientBottomColor();
            String sTimeCharge = item.getTimeCharge();
            String sPosType = item.getPosType();
            String sBarcodeType = item.getBarcodeType();
            String sBarcodePercentWidth = item.getBarcodePercentWidth();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // Set Text Color
            int textColor = Color.rgb(255, 255, 255);
            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty()) {
                // Check if RGB Color
                if (sTextColor.indexOf("rgb") >= 0) {
                    textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
                }
            }

            // Set Car Wash Program Name
            TextView nameTextView = rowView.findViewById(R.id.text_car_wash_program_name);
            nameTextView.setText(sProgramName);
            nameTextView.setTextColor(textColor);

            // Set Car Wash Program Description
            TextView descriptionTextView = rowView.findViewById(R.id.text_car_wash_program_description);
            descriptionTextView.setText(sProgramDescription);
            descriptionTextView.setTextColor(textColor);

            // Get Button Color from JSON
            String membershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Check for Gradient Colors
            boolean gradientTopColorDefined = false;
            boolean gradientBottomColorDefined = false;

            if (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty()) {
                // Check if RGB Color
                if (sGradientTopColor.indexOf("rgb") >= 0) {
                    gradientTopColorDefined = true;
                }
            }

            if (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty()) {
                // Check if RGB Color
                if (sGradientBottomColor.indexOf("rgb") >= 0) {
                    gradientBottomColorDefined = true;
                }
            }

            // List Item Background
            Drawable backgroundDrawable = null;

            // A gradient needs both ends. If the top is an rgb value but the bottom is "", the row
            // falls back to the solid background color path.
            if (gradientTopColorDefined && gradientBottomColorDefined) {
                // Set Background with Gradient

                // Get Gradient Color Top
                int gradientTopColor = AppManager.getInstance().getColorWithRGB(sGradientTopColor);

                // Get Gradient Color Bottom
                int gradientBottomColor = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                // Create Gradient Drawable
                int[] gradientColors = {gradientTopColor, gradientBottomColor};
                backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                ((GradientDrawable)backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)backgroundDrawable).setShape(GradientDrawable.RECTANGLE);
            }
            else {
                // Set Background with Background Color

                // Set Button Background Color (must be an RGB Color)
                if (sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0) {
                    int backgroundColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);

                    // Create Drawable
                    backgroundDrawable = new GradientDrawable();
                    ((GradientDrawable)backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    ((GradientDrawable)backgroundDrawable).setShape(GradientDrawable.RECTANGLE);
                    ((GradientDrawable)backgroundDrawable).setColor(backgroundColor);
                }
                else  {
                    if (!membershipButtonColor.isEmpty() && membershipButtonColor.indexOf("rgb") >= 0) {
                        int backgroundColor = AppManager.getInstance().getColorWithRGB(membershipButtonColor);

                        // Create Drawable
                        backgroundDrawable = new GradientDrawable();
                        ((GradientDrawable)backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        ((GradientDrawable)backgroundDrawable).setShape(GradientDrawable.RECTANGLE);
                        ((GradientDrawable)backgroundDrawable).setColor(backgroundColor);
                    }
                    else {
                        // Set Button Background Drawable
                        backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                    }
                }
            }

            rowView.setBackground(backgroundDrawable);

            // Each row gets its own listener holding that row's program values. A tap works on the
            // parameters map read from the fragment's arguments.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    // Play the Click Sound Effect
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Set Parameters
                    HashMap<String,String> parametersMap = (HashMap<String,String>) CarWashFleetSelectProgramFragment.this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // The keys written here are the values the next screen reads. A missing key
                    // just means the map lacks that entry; earlier entries such as the location
                    // name stay.
                    parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE", sPrice);
                    parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                    parametersMap.put("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                    parametersMap.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
                    parametersMap.put("com.brarivio.BrariVio.KEY_TIME_CHARGE", sTimeCharge);
                    parametersMap.put("com.brarivio.BrariVio.KEY_POS_TYPE", sPosType);
                    parametersMap.put("com.brarivio.BrariVio.KEY_BARCODE_TYPE", sBarcodeType);
                    parametersMap.put("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                    // Exact string matches choose the next fragment. Any other value, including ""
                    // when the program has no activation method, goes to "CarWashFleetWashCode".
                    // The cast assumes the host activity is a TabsActivity.
                    if (sActivationMethod.equals("attendant")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
                    }
                    else if (sActivationMethod.equals("nayax")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetNayax", "", false, parametersMap);
                    }
                    else if (sActivationMethod.equals("qrcodeautomatic")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parametersMap);
                    }
                    else if (sActivationMethod.equals("qrcodetimer")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeTimer", "", false, parametersMap);
                    }
                    else {
                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parametersMap);
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one program's fields exactly as optString returned them, so each is a non-null string,
     * possibly "" or "null". There are no setters, so the values are fixed once the item is built.
     */
    public class CarWashFleetProgramItem {
        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String perMinute;
        private String preAuthorizationAmount;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String timeCharge;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        /**
         * All 18 parameters are Strings passed by position. Swapping two arguments in the call in
         * refreshCarWashPrograms would still compile but store the values in the wrong fields.
         */
        public CarWashFleetProgramItem(String programId, String programName, String programDescription, String checkRestrictions, String allowRestrictions, String price, String perMinute, String preAuthorizationAmount, String activationMethod, String nayaxMachineId, String backgroundColor, String textColor, String gradientTopColor, String gradientBottomColor, String timeCharge, String posType, String barcodeType, String barcodePercentWidth) {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.timeCharge = timeCharge;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getProgramDescription() {
            return programDescription;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getAllowRestrictions() {
            return allowRestrictions;
        }

        public String getPrice() {
            return price;
        }

        public String getPerMinute() {
            return perMinute;
        }

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getTimeCharge() {
            return timeCharge;
        }

        public String getPosType() {
            return posType;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodePercentWidth() {
            return barcodePercentWidth;
        }
    }
}
