/*
 * Shows the car wash membership programs for a location and sends the user to the next screen once
 * a program is picked. onViewCreated styles the header from the shared app content and reads the
 * location and service from the BUNDLE_PARAMETERS_MAP argument. It then starts a Volley GET
 * through getCarWashPrograms. The response is kept in jsonCarWashPrograms, and
 * refreshCarWashPrograms rebuilds the filtered programs list from it and gives that list to the
 * inner array adapter. Tapping a row, or having exactly one program left after filtering, calls
 * processWashProgramSelection, which copies the program's settings into the argument map and asks
 * TabsActivity to display the screen its flags choose.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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
 * Expects its arguments to hold a serializable HashMap under BUNDLE_PARAMETERS_MAP; onViewCreated,
 * refreshCarWashPrograms, processWashProgramSelection and getCarWashPrograms all cast and read
 * that entry, so it must be set before the view is created.
 */
public class CarWashMemberClubSelectProgramFragment extends Fragment {

    /**
     * Host context, set on attach and nulled in onDetach; the response listener checks it to
     * ignore replies that arrive after the fragment has left its host.
     */
    Context context;

    // UI controls for this fragment
    ListView listView;
    /**
     * Shares the list's space: it shows "Loading...", the error text or the empty-list text
     * whenever the list is hidden.
     */
    TextView infoMessage;
    /**
     * Made visible only when the restrictions filter removed at least one program from the
     * response.
     */
    TextView restrictionsMessage;
    FrameLayout frameLayout;

    /**
     * Raw program array from the last successful response; refreshCarWashPrograms reads it, so it
     * must be assigned before that method runs.
     */
    JSONArray jsonCarWashPrograms;
    /**
     * Filtered programs shown in the list; the adapter is built on this same list object, which is
     * cleared and refilled on each refresh.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Context)...");
        // Both attach variants route here so that context is set whichever one the platform
        // invokes.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreateView...");
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_select_program, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onViewCreated...");

        String carWashLogoImageUrl;
        JSONObject carWashMembershipContent;
        JSONObject content;

        // Load the business location logo...
        carWashMembershipContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        carWashLogoImageUrl = carWashMembershipContent.optString("carWashLogoImageUrl");
        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso loads the image asynchronously and fills the image view when the download
        // completes, so the header can appear before the logo.
        Picasso.with(context).load(carWashLogoImageUrl).into(imageView);

        // Retrieve activity arguments
        HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The map carries values set by earlier screens; this fragment reads the location name,
        // service id, plan id and restrictions flag from it and later adds the selected program's
        // keys to it.
        String locationName = (String) hashMap.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");

        // Set the location name...
        TextView textViewLocationName = (TextView) view.findViewById(R.id.text_car_wash_member_club_location_name);
        textViewLocationName.setText(locationName);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_program_info_message);

        restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_program_restrictions_message);

        // infoMessage, restrictionsMessage and listView are assigned before getCarWashPrograms
        // runs because that method toggles their visibility at once.
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_programs);
        String selectedServiceId = (String) hashMap.get("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID");
        // Fires the request; until the response arrives the list stays hidden and the info message
        // reads "Loading...".
        getCarWashPrograms(selectedServiceId);

        TextView textViewProgramQuestion = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_question);
        // Colours come from the styles section of the app content, separate from the
        // carwashmembership section used for the logo.
        content = AppManager.getInstance().appContent.optJSONObject("styles");
        String textColor = content.optString("carWashMembershipTextColor");
        // The style colour is applied only when it is non-empty and contains "rgb", the form
        // passed to getColorWithRGB; otherwise the layout's own colours stay.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int rgbColor = AppManager.getInstance().getColorWithRGB(textColor);
            // Only the question, location name and restrictions notice take this colour;
            // infoMessage keeps its layout colour.
            textViewProgramQuestion.setTextColor(rgbColor);
            textViewLocationName.setTextColor(rgbColor);
            restrictionsMessage.setTextColor(rgbColor);
        }

        // The animations start as soon as the view appears, independently of the network request.
        Animation slideActionBarAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideListViewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        imageView.startAnimation(slideActionBarAnimation);
        textViewLocationName.startAnimation(slideLeftAnimation);
        // The same Animation instance drives both the location name and the question, so they
        // slide in together.
        textViewProgramQuestion.startAnimation(slideLeftAnimation);
        listView.startAnimation(slideListViewAnimation);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onDetach...");

        super.onDetach();
        // Clearing context here lets a still-pending response listener see that the fragment is
        // gone and skip touching the views.
        context = null;
    }

    /**
     * Rebuilds programs from jsonCarWashPrograms and updates the list, the empty message and the
     * restrictions notice. When the map's restrictions flag is "Y", only programs whose
     * allowRestrictions is "Y" are kept; otherwise every entry is kept, whatever its
     * allowRestrictions value.
     */
    private void refreshCarWashPrograms() {
        JSONObject jsonObject;

        Log.i("INFO", "Refresh Car Wash Programs...");

        // Retrieve the activity arguments
        HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The flag may be absent from the map, which is why both tests below check it for null
        // before comparing.
        String hasRestrictions = (String) hashMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");

        // Clear the programs array...
        programs.clear();

        // Example: 5 entries with the flag "Y", 2 of them with allowRestrictions "Y", gives a list
        // of 2 and shows the restrictions notice.
        int jsonLength = jsonCarWashPrograms.length();
        for (int iCounter = 0; iCounter < jsonLength; iCounter++) {
            jsonObject = jsonCarWashPrograms.optJSONObject(iCounter);

            // optString gives "" for a missing key and the text "null" for a JSON null, which is
            // why the adapter tests colour strings for both; an absent flag never equals "Y".
            String programId = jsonObject.optString("programId");
            String programName = jsonObject.optString("programName");
            String programDescription = jsonObject.optString("programDescription");
            String checkRestrictions = jsonObject.optString("checkRestrictions");
            String allowRestrictions = jsonObject.optString("allowRestrictions");
            String activationMethod = jsonObject.optString("activationMethod");
            String nayaxMachineId = jsonObject.optString("nayaxMachineId");
            String backgroundColor = jsonObject.optString("backgroundColor");
            String preAuthorizationAmount = jsonObject.optString("preAuthorizationAmount");
            String timeCharge = jsonObject.optString("timeCharge");
            String discountClub = jsonObject.optString("discountClub");
            String discountClubPrice = jsonObject.optString("discountClubPrice");
            String posType = jsonObject.optString("posType");
            String barcodeType = jsonObject.optString("barcodeType");
            String barcodePercentWidth = jsonObject.optString("barcodePercentWidth");
            String textColor = jsonObject.optString("textColor");
            String gradientTopColor = jsonObject.optString("gradientTopColor");
            String gradientBottomColor = jsonObject.optString("gradientBottomColor");
            String hasExtras = jsonObject.optString("hasExtras");
            String lightShowControl = jsonObject.optString("lightShowControl");

            // The comparison is exact and case-sensitive, so only "Y" turns filtering on; "y" or
            // "" keeps every program.
            if (hasRestrictions != null && hasRestrictions.equals("Y")) {
                if (allowRestrictions.equals("Y")) {
                    CarWashMembershipProgramItem carWashMembershipProgramItem = new CarWashMembershipProgramItem(programId,
                            programName, programDescription, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId, backgroundColor, preAuthorizationAmount,
                            timeCharge, discountClub, discountClubPrice, posType, barcodeType, barcodePercentWidth, textColor, gradientTopColor, gradientBottomColor, hasExtras, lightShowControl);
                    programs.add(carWashMembershipProgramItem);
                }
            } else {
                CarWashMembershipProgramItem carWashMembershipProgramItem = new CarWashMembershipProgramItem(programId,
                        programName, programDescription, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId, backgroundColor, preAuthorizationAmount,
                        timeCharge, discountClub, discountClubPrice, posType, barcodeType, barcodePercentWidth, textColor, gradientTopColor, gradientBottomColor, hasExtras, lightShowControl);
                programs.add(carWashMembershipProgramItem);
            }
        }

        // If only one program is available, select it automatically...
        if (programs.size() == 1) {
            // This runs on every refresh that leaves exactly one program, including one left by
            // filtering; with zero or several programs the user picks from the list.
            processWashProgramSelection(programs.get(0));
        }

        CarWashMembershipProgramItemArrayAdapter arrayAdapter;
        // A new adapter is created on each refresh around the programs list, so no change
        // notification is needed for the cleared and refilled contents.
        arrayAdapter = new CarWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_program_item_gradient, programs);
        listView.setAdapter(arrayAdapter);

        // The response listener made the list visible just before this call, so an empty result
        // hides it again and shows the message in its place.
        if (programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }

        // Compares raw and kept counts, so the notice appears only when filtering removed
        // something; 5 raw and 5 kept hides it.
        if (hasRestrictions != null && hasRestrictions.equals("Y") && jsonCarWashPrograms.length() != programs.size()) {
            restrictionsMessage.setVisibility(View.VISIBLE);
        } else {
            restrictionsMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the chosen program's settings into the argument map and asks the host TabsActivity to
     * show the next screen. Flags are tested in a fixed order, hasExtras, discountClub,
     * lightShowControl, then activationMethod, and the first match wins. For example, hasExtras
     * "N", discountClub "Y" and activationMethod "nayax" leads to the discount club screen. Any
     * activationMethod not listed leads to the wash code screen.
     */
    private void processWashProgramSelection(CarWashMembershipProgramItem carWashMembershipProgramItem) {
        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashMembershipProgramItem.getProgramId() + "]");

        String selectedProgramId = carWashMembershipProgramItem.getProgramId();
        String selectedProgramName = carWashMembershipProgramItem.getProgramName();
        String activationMethod = carWashMembershipProgramItem.getActivationMethod();
        String nayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
        String preAuthorizationAmount = carWashMembershipProgramItem.getPreAuthorizationAmount();
        String timeCharge = carWashMembershipProgramItem.getTimeCharge();
        String discountClub = carWashMembershipProgramItem.getDiscountClub();
        String discountClubPrice = carWashMembershipProgramItem.getDiscountClubPrice();
        String posType = carWashMembershipProgramItem.getPosType();
        String barcodeType = carWashMembershipProgramItem.getBarcodeType();
        String barcodePercentWidth = carWashMembershipProgramItem.getBarcodePercentWidth();
        String hasExtras = carWashMembershipProgramItem.getHasExtras();
        String lightShowControl = carWashMembershipProgramItem.getLightShowControl();

        // Retrieve the activity arguments
        HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These keys go into the map read from the arguments, and that map is the one passed to
        // displayFragment, so later screens read the selection from it; hasExtras and
        // lightShowControl only steer the routing and are not stored.
        hashMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
        hashMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
        hashMap.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", activationMethod);
        hashMap.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
        hashMap.put("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
        hashMap.put("com.brarivio.BrariVio.KEY_TIME_CHARGE", timeCharge);
        hashMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
        hashMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_PROGRAM_PRICE", discountClubPrice);
        hashMap.put("com.brarivio.BrariVio.KEY_POS_TYPE", posType);
        hashMap.put("com.brarivio.BrariVio.KEY_BARCODE_TYPE", barcodeType);
        hashMap.put("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

        // Every flag here came from optString and so is a string; an absent flag is "" and matches
        // no branch. The host must be a TabsActivity, since each branch casts getActivity() to it.
        if (hasExtras.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectExtras", "", false, hashMap);
        } else if (discountClub.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDiscountClubStripe", "", false, hashMap);
        } else if (lightShowControl.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubLightShows", "", false, hashMap);
        } else if (activationMethod.equals("nayax")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, hashMap);
        } else if (activationMethod.equals("qrcodeautomatic")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, hashMap);
        } else if (activationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, hashMap);
        } else if (activationMethod.equals("attendant")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, hashMap);
        } else {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, hashMap);
        }
    }

    // Retrieve all the car wash programs for the selected business
    private void getCarWashPrograms(final String selectedServiceId) {
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        // Clear the list and display a progress message (while retrieving the programs)...
        listView.setVisibility(View.GONE);
        // The restrictions notice describes the previous result, so it is hidden together with the
        // list while the new request is in flight.
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Retrieve the Location ID and the user's e-mail address
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        // Both values default to an empty string when nothing is saved and then go into the query
        // as empty parameters.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Retrieve the activity arguments
        HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // If the map lacks the plan id, planId is null and string concatenation writes the text
        // null into the query.
        String planId = (String) hashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");

        // The email address goes through Uri.encode because it can hold characters such as @ and
        // +; the ids are appended as stored.
        final String url = "https://mobile-services.example/ws/mobile/getcarwashprogramsmember.php?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&serviceid=" + selectedServiceId + "&planid=" + planId;

        Response.Listener<JSONArray> responseListener;
        // Volley delivers this callback on the main thread, so it may update views directly, but
        // the fragment may have been detached by then.
        responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");
                // Returning here when detached avoids updating views of a fragment that no longer
                // has a host.
                if (context == null || getActivity() == null) {
                    return;
                }

                // Store the car wash programs and refresh the list
                jsonCarWashPrograms = response;
                // The list is shown before refreshing; refreshCarWashPrograms hides it again if no
                // programs remain.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashPrograms();
            }
        };

        // On failure the list stays hidden and the info message, visible since the loading state,
        // is switched to an error text; nothing retries the request.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // Display an error message...
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // getHeaders is overridden so that the request carries the app's access token header.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            /** Passing an access token in the http header of the request */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The token is read when Volley builds the headers, not when this request object
                // is created.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Don't cache requests here...
        request.setShouldCache(false);

        // The request joins the shared queue; the listeners above run later, after this method has
        // returned.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one program's fields as read from the response, all kept as strings, including flags
     * and amounts. It is a non-static inner class, so each instance keeps a reference to the
     * enclosing fragment.
     */
    public class CarWashMembershipProgramItem {

        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String preAuthorizationAmount;
        private String timeCharge;
        private String discountClub;
        private String discountClubPrice;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String hasExtras;
        private String lightShowControl;

        /**
         * Every parameter is a String, so the argument order in refreshCarWashPrograms must match
         * this list exactly; a swapped pair would still compile.
         */
        public CarWashMembershipProgramItem(String programId, String programName, String programDescription,
                                            String checkRestrictions, String allowRestrictions,
                                            String activationMethod, String nayaxMachineId, String backgroundColor,
                                            String preAuthorizationAmount, String timeCharge,
                                            String discountClub, String discountClubPrice, String posType, String barcodeType, String barcodePercentWidth,
                                            String textColor, String gradientTopColor, String gradientBottomColor, String hasExtras, String lightShowControl) {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.timeCharge = timeCharge;
            this.discountClub = discountClub;
            this.discountClubPrice = discountClubPrice;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.hasExtras = hasExtras;
            this.lightShowControl = lightShowControl;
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

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getTimeCharge() {
            return timeCharge;
        }

        public String getDiscountClub() {
            return discountClub;
        }

        public String getDiscountClubPrice() {
            return discountClubPrice;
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

        public String getTextColor() {
            return textColor;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getHasExtras() {
            return hasExtras;
        }

        public String getLightShowControl() {
            return lightShowControl;
        }
    }

    /**
     * Builds one row per program with its text colour, an optional discount price, a background
     * and a click handler that calls processWashProgramSelection on the enclosing fragment.
     */
    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {
        private final Context context;
        /**
         * The same list object as the fragment's programs field; getView indexes into it by
         * position.
         */
        private final List<CarWashMembershipProgramItem> values;
        private final int resourceId;

        public CarWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the adapter was built with a null context, the fragment's activity is used, and
            // failing that the AppManager instance, which serves as the application context.
            Context context = this.context;
            if (context == null) {
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so each call inflates a fresh row from resourceId.
            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashMembershipProgramItem carWashMembershipProgramItem = values.get(position);
            final String sProgramId = carWashMembershipProgramItem.getProgramId();
            String sProgramName = carWashMembershipProgramItem.getProgramName();
            String sProgramDescription = carWashMembershipProgramItem.getProgramDescription();
            String checkRestrictions = carWashMembershipProgramItem.getCheckRestrictions();
            String allowRestrictions = carWashMembershipProgramItem.getAllowRestrictions();
            String activationMethod = carWashMembershipProgramItem.getActivationMethod();
            String nayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
            String backgroundColor = carWashMembershipProgramItem.getBackgroundColor();
            String textColor = carWashMembershipProgramItem.getTextColor();
            String gradientTopColor = carWashMembershipProgramItem.getGradientTopColor();
            String gradientBottomColor = carWashMembershipProgramItem.getGradientBottomColor();
            String discountClub = carWashMembershipProgramItem.getDiscountClub();
            String discountClubPrice = carWashMembershipProgramItem.getDiscountClubPrice();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name ["
                    + sProgramName + "], Check Restrictions [" + checkRestrictions + "], Allow Restrictions ["
                    + allowRestrictions + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");

            int rgbTextColor;
            // Text defaults to white unless textColor is present, is not the JSON text "null" and
            // contains "rgb".
            if (textColor == null || "null".equals(textColor) || textColor.isEmpty() || textColor.indexOf("rgb") < 0) {
                rgbTextColor = Color.rgb(255, 255, 255);
            } else {
                rgbTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            }

            TextView textViewProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textViewProgramName.setText(sProgramName);
            textViewProgramName.setTextColor(rgbTextColor);

            int carWashProgramPriceVisibility = View.GONE;
            // The price and the "Discounted Price" label appear only for programs whose
            // discountClub is "Y".
            if (discountClub.equals("Y")) {
                carWashProgramPriceVisibility = View.VISIBLE;
            }

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            String carWashProgramPrice = "";
            if (discountClub.equals("Y")) {
                carWashProgramPrice = currencySymbol + discountClubPrice;
            }
            // Strips ".00", so with a symbol "$" a price "12.00" shows as "$12" while "12.50"
            // stays "$12.50"; for other programs the string is empty and stays empty.
            carWashProgramPrice = carWashProgramPrice.replace(".00", "");

            TextView textViewProgramPrice = (TextView) rowView.findViewById(R.id.text_car_wash_program_price);
            textViewProgramPrice.setText(carWashProgramPrice);
            textViewProgramPrice.setTextColor(rgbTextColor);
            textViewProgramPrice.setVisibility(carWashProgramPriceVisibility);

            int carWashDiscountDescriptionVisibility = View.GONE;
            if (discountClub.equals("Y")) {
                carWashDiscountDescriptionVisibility = View.VISIBLE;
            }

            String carWashDiscountDescription = "";
            if (discountClub.equals("Y")) {
                carWashDiscountDescription = "Discounted Price";
            }

            TextView textViewDiscountDescription = (TextView) rowView.findViewById(R.id.text_car_wash_discount_description);
            textViewDiscountDescription.setText(carWashDiscountDescription);
            textViewDiscountDescription.setVisibility(carWashDiscountDescriptionVisibility);

            TextView textViewProgramDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textViewProgramDescription.setText(sProgramDescription);
            textViewProgramDescription.setTextColor(rgbTextColor);

            JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
            // The style button colour is a fallback, used only when the program has neither a
            // usable gradient nor its own background colour.
            String carWashMembershipButtonColor = styles.optString("carWashMembershipButtonColor");

            boolean useGradientColors = false;
            // A gradient is used only when both ends are present, not "null", and contain "rgb"; a
            // single valid end falls back to the solid-colour path.
            if ((gradientTopColor != null && !"null".equals(gradientTopColor) && !gradientTopColor.isEmpty()) &&
                    (gradientBottomColor != null && !"null".equals(gradientBottomColor) && !gradientBottomColor.isEmpty())) {
                if (gradientTopColor.indexOf("rgb") >= 0 && gradientBottomColor.indexOf("rgb") >= 0) {
                    useGradientColors = true;
                }
            }

            Drawable drawableRowBackground;
            if (useGradientColors) {
                int rgbGradientTopColor = AppManager.getInstance().getColorWithRGB(gradientTopColor);
                int rgbGradientBottomColor = AppManager.getInstance().getColorWithRGB(gradientBottomColor);
                int[] gradientColors = {rgbGradientTopColor, rgbGradientBottomColor};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // The corner radius of 8 dp goes through getPixelValueFromDpValue, which gives the
                // value in pixels that GradientDrawable expects.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawableRowBackground = gradientDrawable;
            } else {
                int rgbBackgroundColor;
                // Solid colours take precedence in this order: the program's backgroundColor, then
                // the style button colour, then the bundled list item drawable.
                if (backgroundColor == null || "null".equals(backgroundColor) || backgroundColor.isEmpty() || backgroundColor.indexOf("rgb") < 0) {
                    if (carWashMembershipButtonColor.isEmpty() || carWashMembershipButtonColor.indexOf("rgb") < 0) {
                        drawableRowBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                    } else {
                        rgbBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(rgbBackgroundColor);
                        drawableRowBackground = gradientDrawable;
                    }
                } else {
                    rgbBackgroundColor = AppManager.getInstance().getColorWithRGB(backgroundColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(rgbBackgroundColor);
                    drawableRowBackground = gradientDrawable;
                }
            }

            rowView.setBackground(drawableRowBackground);

            // The listener captures this row's item, so a tap selects the program drawn in this
            // row.
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // A tap takes the same path as the automatic selection of a single program.
                    processWashProgramSelection(carWashMembershipProgramItem);
                }
            });

            return rowView;
        }
    }
}
