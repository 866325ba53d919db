/*
 * Shows the car wash programs offered for one selected service, fetched from the backend, and
 * sends a tap on a program to the next screen. onViewCreated styles the screen, reads the shared
 * BUNDLE_PARAMETERS_MAP argument and calls getCarWashPrograms, which shows a loading state and
 * queues a Volley GET request. On success the response is stored in jsonCarWashPrograms and
 * refreshCarWashPrograms turns it into CarWashProgramItem objects in the programs list, filtered
 * by the service's restriction flag, and binds them to CarWashProgramItemArrayAdapter. Each row's
 * click handler writes the chosen program's fields into the same argument map and asks
 * TabsActivity to display a follow-up fragment. The view fields must be found before the request
 * is made, because getCarWashPrograms and its callbacks change their visibility.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosted by TabsActivity; its click handler casts getActivity() to TabsActivity, so
 * another host activity would fail at that cast.
 */
public class CarWashServicesSelectProgramFragment extends Fragment {

    /**
     * Host context recorded on attach and cleared in onDetach, so it can be null;
     * refreshCarWashPrograms and the adapter fall back to getActivity() or the AppManager instance
     * when it is.
     */
    Context context;
    /**
     * Raw JSON array from the last successful response; null until the first success, so
     * refreshCarWashPrograms may only run after the success listener has assigned it.
     */
    JSONArray jsonCarWashPrograms;
    TextView infoMessage;
    TextView restrictionsMessage;
    FrameLayout frameLayout;
    ListView listView;
    /**
     * Backing list for the adapter; refreshCarWashPrograms clears and refills it in place, and
     * each adapter it creates holds this same list object.
     */
    ArrayList<CarWashProgramItem> programs = new ArrayList<>();

    /**
     * Both attach overloads route through onAttachToContext, so whichever one the platform invokes
     * records the host in the context field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Activity overload kept for platform versions that only call this variant; it stores the same
     * reference as the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    /**
     * Single place where the context field is set, so both attach paths behave identically.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreate...");
    }

    /**
     * Inflates with attachToRoot false because the fragment machinery adds the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_select_program, container, false);
    }

    /**
     * Builds the screen and starts the program fetch; the view fields must be assigned before
     * getCarWashPrograms runs.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashServicesSelectProgramFragment onViewCreated...");

        //## Load the background image...
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // This ImageView is never added to the layout; it only serves as Picasso's target so the
        // downloaded drawable can be copied onto the container's background in onSuccess.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_select_program_container);

        // Loading is asynchronous; on error nothing changes, so the container keeps whatever
        // background its layout defines.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {
                Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        //## Load the logo image...
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // The logo goes straight into the layout's ImageView, with no success or error handling.
        Picasso.with(this.context).load(logoImageUrl).into(logoImage);

        //## Set the name of the location...
        HashMap<String,String> bundleParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP; this same map object is
        // later mutated by the row click handler and passed on to the next fragment.
        String locationName = bundleParametersMap.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");
        TextView locationTextView = (TextView) view.findViewById(R.id.text_car_wash_services_location_name);
        locationTextView.setText(locationName);
        // The location name only matters when the app has several locations: with one entry in
        // appContent's "locations" array the view is GONE, with two or more it is VISIBLE.
        locationTextView.setVisibility(AppManager.getInstance().appContent.optJSONArray("locations").length() > 1 ? View.VISIBLE : View.GONE);

        //## Identify the TextView and ListView objects...
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_select_program_info_message);
        // Assigned here, before the fetch at the end of this block, because getCarWashPrograms
        // hides this view straight away.
        restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_services_select_program_restrictions_message);
        listView = (ListView) view.findViewById(R.id.listview_car_wash_services_programs);

        //## Get the Car Wash Programs...
        String selectedServiceId = bundleParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID");
        // Returns immediately after queuing the request; the list is filled later, when the
        // success listener calls refreshCarWashPrograms.
        getCarWashPrograms(selectedServiceId);

        //## Set the Text for the Question Label...
        TextView questionTextView = (TextView) view.findViewById(R.id.text_car_wash_services_program_question);

        //## Check the Styles to see if the Text Color is specified...
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only colour strings containing "rgb" are handed to getColorWithRGB; any other format,
        // for example a hex value, is ignored and the layout's default text colours stay.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int textColorInt = AppManager.getInstance().getColorWithRGB(textColor);
            questionTextView.setTextColor(textColorInt);
            locationTextView.setTextColor(textColorInt);
            restrictionsMessage.setTextColor(textColorInt);
        }

        //## Add the Animations...
        Animation animSlideInFadeInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animSlideInFadeInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animSlideInFadeInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // The logo slides in from the top, the location and question labels from the left, and the
        // list from the bottom, all fading in.
        logoImage.startAnimation(animSlideInFadeInTop);
        locationTextView.startAnimation(animSlideInFadeInLeft);
        questionTextView.startAnimation(animSlideInFadeInLeft);
        listView.startAnimation(animSlideInFadeInBottom);
        // The question text is looked up by key through AppManager's localization rather than read
        // from the layout.
        questionTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION"));

    }


    /**
     * Clearing context here is why later code (a late network response, row binding) checks it for
     * null and falls back to other contexts.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesSelectProgramFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * Rebuilds the list from jsonCarWashPrograms and sets the empty-state and restrictions
     * message; it is called only from the success listener, after the response has been stored.
     */
    private void refreshCarWashPrograms() {

        Log.i("INFO","Refresh Car Wash Programs...");

        HashMap<String,String> bundleParametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Filtering is on only when this argument equals "Y"; a missing key (null) or any other
        // value shows every program.
        String checkRestrictions = bundleParametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS");

        //## Refresh the ListViews with the Program List Items...
        programs.clear();
        for(int i = 0; i < jsonCarWashPrograms.length(); i++) {
            JSONObject rowObject = jsonCarWashPrograms.optJSONObject(i);

            CarWashProgramItem programItem;
            // org.json optString returns "" for a missing key and the text "null" for a JSON null,
            // so these strings are never null; later equals() calls on them rely on this.
            String sProgramId = rowObject.optString("programId");
            String sProgramName = rowObject.optString("programName");
            String sProgramDescription = rowObject.optString("programDescription");
            String sCheckRestrictions = rowObject.optString("checkRestrictions");
            String sAllowRestrictions = rowObject.optString("allowRestrictions");
            String sPrice = rowObject.optString("price");
            String sDiscountPrice = rowObject.optString("discountPrice");
            String sPerMinute = rowObject.optString("perMinute");
            String sPreAuthorizationAmount = rowObject.optString("preAuthorizationAmount");
            String sHidePrice = rowObject.optString("hidePrice");
            String sTimeCharge = rowObject.optString("timeCharge");
            String sActivationMethod = rowObject.optString("activationMethod");
            String sNayaxMachineId = rowObject.optString("nayaxMachineId");
            String sBackgroundColor = rowObject.optString("backgroundColor");
            String sTextColor = rowObject.optString("textColor");
            String sGradientTopColor = rowObject.optString("gradientTopColor");
            String sGradientBottomColor = rowObject.optString("gradientBottomColor");
            String sApplyDiscount = rowObject.optString("applyDiscount");
            String sVariablePricing = rowObject.optString("variablePricing");
            String sHasExtras = rowObject.optString("hasExtras");
            String sVehicleRequired = rowObject.optString("vehicleRequired");
            String sPosType = rowObject.optString("posType");
            String sBarcodeType = rowObject.optString("barcodeType");
            String sBarcodePercentWidth = rowObject.optString("barcodePercentWidth");
            String sCheckOutOfService = rowObject.optString("checkOutOfService");
            String sApplySalesTax = rowObject.optString("applySalesTax");
            String sSalesTaxAmount = rowObject.optString("salesTaxAmount");
            String sRainCheckEnabled = rowObject.optString("rainCheckEnabled");
            String sLightShowControl = rowObject.optString("lightShowControl");
            String sProgramImageUrl = rowObject.optString("programImageUrl");

            //## When the selected Car Wash Service has restrictions, only include the Programs that allow restrictions...
            if (checkRestrictions != null && checkRestrictions.equals("Y")) {
                if (sAllowRestrictions.equals("Y")) {
                    programItem = new CarWashProgramItem(sProgramId, sProgramName, sProgramDescription, sCheckRestrictions, sAllowRestrictions, sPrice, sDiscountPrice, sPerMinute, sPreAuthorizationAmount, sHidePrice, sTimeCharge, sActivationMethod, sNayaxMachineId, sBackgroundColor, sTextColor, sGradientTopColor, sGradientBottomColor, sApplyDiscount, sVariablePricing, sHasExtras, sVehicleRequired, sPosType, sBarcodeType, sBarcodePercentWidth, sCheckOutOfService, sApplySalesTax, sSalesTaxAmount, sRainCheckEnabled, sLightShowControl, sProgramImageUrl);
                    programs.add(programItem);
                }
            } else {
                programItem = new CarWashProgramItem(sProgramId, sProgramName, sProgramDescription, sCheckRestrictions, sAllowRestrictions, sPrice, sDiscountPrice, sPerMinute, sPreAuthorizationAmount, sHidePrice, sTimeCharge, sActivationMethod, sNayaxMachineId, sBackgroundColor, sTextColor, sGradientTopColor, sGradientBottomColor, sApplyDiscount, sVariablePricing, sHasExtras, sVehicleRequired, sPosType, sBarcodeType, sBarcodePercentWidth, sCheckOutOfService, sApplySalesTax, sSalesTaxAmount, sRainCheckEnabled, sLightShowControl, sProgramImageUrl);
                programs.add(programItem);
            }
        }
        // Context chain: the attached context, else the activity, else the AppManager instance, so
        // a response arriving after onDetach can still build an adapter.
        Context context = (this.context != null ? this.context : (getActivity() == null ? AppManager.getInstance() : getActivity()));
        // A new adapter is created on every refresh, but it wraps the same programs list.
        CarWashProgramItemArrayAdapter carWashProgramsAdapter = new CarWashProgramItemArrayAdapter(context, R.layout.list_row_car_wash_program_item_gradient, programs);
        listView.setAdapter(carWashProgramsAdapter);
        carWashProgramsAdapter.notifyDataSetChanged();

        //## If there are no programs then display the message that there are no Car Wash Programs available...
        if(programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }

        // The restrictions note shows only when filtering removed at least one program: five
        // received and two kept makes it VISIBLE, three received and three kept leaves it GONE.
        int visible = View.GONE;
        if (checkRestrictions != null && checkRestrictions.equals("Y")) {
            if (jsonCarWashPrograms.length() != programs.size()) {
                visible = View.VISIBLE;
            }
        }
        restrictionsMessage.setVisibility(visible);

    }

    /**
     * Puts the screen into its loading state and queues the request; all results are handled in
     * the listeners below.
     */
    private void getCarWashPrograms(String carWashServiceId) {
        Log.i("INFO","Get Car Wash Programs... Selected Service ID ["+carWashServiceId+"]");

        // Loading state: list and restrictions note hidden, only the info message showing
        // "Loading...".
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //## Get the User Preferences for the App...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // Only the email is URI-encoded; the app, location and service ids go into the query
        // string exactly as stored.
        String url = "https://www.app-backend.example/ws/mobile/getcarwashprogramspurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&serviceid=" + carWashServiceId + "&email=" + Uri.encode(userEmailAddress);

        //## Get the Car Wash Programs...
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO","Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");

                // The response must be stored before refreshCarWashPrograms runs, because that
                // method reads jsonCarWashPrograms rather than taking a parameter.
                jsonCarWashPrograms = response;
                // Shows the list before the refresh; refreshCarWashPrograms hides it again if no
                // programs remain.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");
                // The info message is still visible from the loading state, so only its text
                // changes; the list stays hidden and nothing retries.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }

        };

        // getHeaders is overridden so every send of this request carries the access token, read
        // from AppManager when the headers are built.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest (Request.Method.GET, url, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headersMap = new HashMap<>();
                headersMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headersMap;
            }
        };
        // Caching is off so each visit fetches the current list instead of reusing an earlier
        // response.
        jsonArrayRequest.setShouldCache(false);
        // The request goes on the shared Volley queue; Volley delivers both listeners on the main
        // thread, which is why they can touch views directly.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }


    /*
    ** Inner Class - CarWashProgramItemArrayAdapter (custom adapter to assist in displaying the contents of the list item)...
    */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<CarWashProgramItem> {
        /**
         * Context given to the constructor; it is the one used by refreshCarWashPrograms' fallback
         * chain.
         */
        private final Context context;
        private final int resourceId;
        /**
         * Same list object as the fragment's programs field, so rows always reflect the latest
         * refresh.
         */
        private final List<CarWashProgramItem> values;
        
        /**
         * The list is handed to ArrayAdapter and also kept here so getView can read items by
         * position.
         */
        public CarWashProgramItemArrayAdapter(Context context, int resourceId, List<CarWashProgramItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        
        /**
         * Inflates a fresh row on every call and ignores convertView, so each row is rebuilt
         * completely, including its click listener.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The adapter's own context is tried first, then the same fallbacks as
            // refreshCarWashPrograms; the inner field shadows the fragment's context field.
            Context context = (this.context != null ? this.context : (getActivity() == null ? AppManager.getInstance() : getActivity()));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // The item fields are copied into final locals so the click listener below can capture
            // them.
            CarWashProgramItem programItem = values.get(position);
            final String sProgramId = programItem.getProgramId();
            final String sProgramName = programItem.getProgramName();
            final String sProgramDescription = programItem.getProgramDescription();
            final String sCheckRestrictions = programItem.getCheckRestrictions();
            final String sAllowRestrictions = programItem.getAllowRestrictions();
            final String sPrice = programItem.getPrice();
            final String sDiscountPrice = programItem.getDiscountPrice();
            final String sPerMinute = programItem.getPerMinute();
            final String sPreAuthorizationAmount = programItem.getPreAuthorizationAmount();
            final String sHidePrice = programItem.getHidePrice();
            final String sTimeCharge = programItem.getTimeCharge();
            final String sActivationMethod = programItem.getActivationMethod();
            final String sNayaxMachineId = programItem.getNayaxMachineId();
            final String sBackgroundColor = programItem.getBackgroundColor();
            final String sTextColor = programItem.getTextColor();
            final String sGradientTopColor = programItem.getGradientTopColor();
            final String sGradientBottomColor = programItem.getGradientBottomColor();
            final String sApplyDiscount = programItem.getApplyDiscount();
            final String sVariablePricing = programItem.getVariablePricing();
            final String sHasExtras = programItem.getHasExtras();
            final String sVehicleRequired = programItem.getVehicleRequired();
            final String sPosType = programItem.getPosType();
            final String sBarcodeType = programItem.getBarcodeType();
            final String sBarcodePercentWidth = programItem.getBarcodePercentWidth();
            final String sCheckOutOfService = programItem.getCheckOutOfService();
            final String sApplySalesTax = programItem.getApplySalesTax();
            final String sSalesTaxAmount = programItem.getSalesTaxAmount();
            final String sRainCheckEnabled = programItem.getRainCheckEnabled();
            final String sLightShowControl = programItem.getLightShowControl();
            final String sProgramImageUrl = programItem.getProgramImageUrl();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions + "], Price [" + sPrice + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "], Has Extras [" + sHasExtras + "]");

            // Row text defaults to white; a per-program colour replaces it only when it holds
            // "rgb" and is not the literal "null" that optString yields for a JSON null.
            int textColor = Color.rgb(255, 255, 255);
            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            RelativeLayout containerText = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView containerImage = (ImageView) rowView.findViewById(R.id.container_car_wash_program_cell_image);
            Drawable backgroundDrawable;

            // Any program image URL containing "http" switches the row to image mode: only the
            // picture shows, with no name, price or description, on a transparent background.
            if (!sProgramImageUrl.isEmpty() && sProgramImageUrl.indexOf("http") >= 0) {

                containerImage.setVisibility(View.VISIBLE);
                containerText.setVisibility(View.GONE);
                containerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                //## Load the program image...
                Picasso.with(this.context).load(sProgramImageUrl).into(containerImage);
                // Transparent, so the row adds no coloured frame around the picture.
                backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);

            } else {

                // Text mode: without a usable image URL the row shows name, price, discount note
                // and description on a coloured background.
                containerImage.setVisibility(View.GONE);
                containerText.setVisibility(View.VISIBLE);

                //## Set the text for the Program Name...
                TextView textViewProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
                textViewProgramName.setText(sProgramName);
                textViewProgramName.setTextColor(textColor);

                //## Set the price of the program...
                String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                // The discount price is shown only when applyDiscount is "Y" and the two price
                // strings differ; with symbol "$", price "10.00" and discount "8.00" this gives
                // "$8.00".
                String newSProgramPrice = (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice)) ? (currencySymbol + sDiscountPrice) : (currencySymbol + sPrice);
                // Removes every ".00" in the string: "$8.00" becomes "$8", while "$8.50" stays
                // unchanged.
                newSProgramPrice = newSProgramPrice.replace(".00", "");
                // Per-minute programs get a suffix, so the example above reads "$8 / min".
                if (sPerMinute.equals("Y")) {
                    newSProgramPrice += " / min";
                }

                TextView textViewProgramPrice = (TextView) rowView.findViewById(R.id.text_car_wash_program_price);
                // The price text is left blank when hidePrice or variablePricing is "Y", even
                // though the string was built above.
                textViewProgramPrice.setText((sHidePrice.equals("Y") || sVariablePricing.equals("Y") ? "" : newSProgramPrice));
                textViewProgramPrice.setTextColor(textColor);

                // With the same example values this reads "Discount Price $8 (Regular Price $10)"
                // after the ".00" removal, with " / min" after both prices for per-minute
                // programs.
                String sDiscountPriceText = (sPerMinute.equals("Y") ? "Discount Price " + currencySymbol + sDiscountPrice + " / min (Regular Price " + currencySymbol + sPrice + " / min)" : "Discount Price " + currencySymbol + sDiscountPrice + " (Regular Price " + currencySymbol + sPrice + ")");
                sDiscountPriceText = sDiscountPriceText.replace(".00", "");
                // Uses the same condition as the price choice above, so the note appears exactly
                // when the discounted price is the one displayed.
                int textDiscountDescriptionVisible = (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice) ? View.VISIBLE : View.GONE);
                TextView textViewDiscountDescription = (TextView) rowView.findViewById(R.id.text_car_wash_discount_description);
                textViewDiscountDescription.setVisibility(textDiscountDescriptionVisible);
                textViewDiscountDescription.setText(sDiscountPriceText);

                //## Set the text for the Program Description...
                TextView textViewProgramDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
                textViewProgramDescription.setText(sProgramDescription);
                textViewProgramDescription.setTextColor(textColor);

                //## Setup a Gradient Background for the ListView item...
                String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                boolean isValidGradientTopColor = (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty() && sGradientTopColor.indexOf("rgb") >= 0);
                boolean isValidGradientBottomColor = (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty() && sGradientBottomColor.indexOf("rgb") >= 0);
                // Both gradient colours must pass the check; if only one does, the code falls
                // through to the solid background colour.
                if (isValidGradientTopColor && isValidGradientBottomColor) {
                    // The two colours run top to bottom in the gradient built on the next line.
                    int[] colors = {AppManager.getInstance().getColorWithRGB(sGradientTopColor), AppManager.getInstance().getColorWithRGB(sGradientBottomColor)}; //Colors of the Gradient
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors); //Create a new gradient
                    // The 8 dp radius is converted to pixels by AppManager so the corners look the
                    // same on different screen densities.
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); //Sets the Corner radius to make it curved.
                    gd.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable = gd;

                } else if (sBackgroundColor != null && !"null".equals(sBackgroundColor) && !sBackgroundColor.isEmpty() && sBackgroundColor.indexOf("rgb") >= 0) {
                    int backgroundColorInt = AppManager.getInstance().getColorWithRGB(sBackgroundColor);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); //Sets the Corner radius to make it curved
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setColor(backgroundColorInt);
                    backgroundDrawable = gd;

                } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int backgroundColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); //Sets the Corner radius to make it curved
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setColor(backgroundColorInt);
                    backgroundDrawable = gd;

                } else {
                    // Last resort: a drawable resource, obtained through the outer fragment's
                    // getContext().
                    backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }
            }
            // Set for both image and text rows; image rows get the transparent drawable.
            rowView.setBackground(backgroundDrawable);

            //## Add an OnClickListener to perform processing...
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    //## Store the selected Car Wash Program in the Bundle Map to be used by the next Fragment...
                    HashMap<String, String> bundleParametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Only the fields later screens read are copied; colours, image URL,
                    // description and the two routing flags tested below are not stored.
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE", sPrice);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_DISCOUNT_PRICE", sDiscountPrice);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_HIDE_PRICE", sHidePrice);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_TIME_CHARGE", sTimeCharge);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", sActivationMethod);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_APPLY_DISCOUNT", sApplyDiscount);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_VARIABLE_PRICING", sVariablePricing);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_REQUIRED", sVehicleRequired);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_POS_TYPE", sPosType);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_BARCODE_TYPE", sBarcodeType);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_CHECK_OUT_OF_SERVICE", sCheckOutOfService);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_APPLY_SALES_TAX", sApplySalesTax);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_SALES_TAX_AMOUNT", sSalesTaxAmount);
                    bundleParametersMap.put("com.brarivio.BrariVio.KEY_RAIN_CHECK_ENABLED", sRainCheckEnabled);

                    // Routing order: programs with extras go to extras selection first, then
                    // light-show programs, then the check-in or payment path.
                    if (sHasExtras.equals("Y")) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectExtras", "", false, bundleParametersMap);

                    } else if (sLightShowControl.equals("Y")) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesLightShows", "", false, bundleParametersMap);

                    } else {
                        // When the styles flag is "Y", a check-in screen comes before payment.
                        String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                        if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {

                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, bundleParametersMap);

                        } else {

                            // Picks the payment fragment from Constants.PAYMENT_PROCESSOR: the two
                            // processors tested each get their own fragment, and any other value
                            // gets the default name chosen here when the first test passes.
                            String fragmentClass = (Constants.PAYMENT_PROCESSOR != Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentStripe" : "CarWashServicesPaymentRealex";
                            fragmentClass = (Constants.PAYMENT_PROCESSOR != Constants.PaymentProcessor.MONERIS) ? fragmentClass : "CarWashServicesPaymentMoneris";
                            ((TabsActivity) getActivity()).displayFragment(fragmentClass, "", false, bundleParametersMap);
                        }
                    }
                }
            });

            // Returned with its click listener attached, so tapping anywhere on the row triggers
            // the navigation.
            return rowView;
        }
    }

    /*
    ** CarWashProgramItem Object Class (Container Class)
    */
    public class CarWashProgramItem {
        /**
         * Every field holds the raw string from the JSON response; as built in
         * refreshCarWashPrograms none is null, though missing keys give "" and JSON nulls give
         * "null".
         */
        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String applyDiscount;
        private String variablePricing;
        private String hasExtras;
        private String vehicleRequired;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String checkOutOfService;
        private String applySalesTax;
        private String salesTaxAmount;
        private String rainCheckEnabled;
        private String lightShowControl;
        private String programImageUrl;

        /**
         * Thirty positional String parameters; the call in refreshCarWashPrograms must list them
         * in this exact order, since swapping two would still compile and silently mix up fields.
         */
        public CarWashProgramItem(String programId, String programName, String programDescription, String checkRestrictions, String allowRestrictions, String price, String discountPrice, String perMinute, String preAuthorizationAmount, String hidePrice, String timeCharge, String activationMethod, String nayaxMachineId, String backgroundColor, String textColor, String gradientTopColor, String gradientBottomColor, String applyDiscount, String variablePricing, String hasExtras, String vehicleRequired, String posType, String barcodeType, String barcodePercentWidth, String checkOutOfService, String applySalesTax, String salesTaxAmount, String rainCheckEnabled, String lightShowControl, String programImageUrl) {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.discountPrice = discountPrice;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.hidePrice = hidePrice;
            this.timeCharge = timeCharge;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.applyDiscount = applyDiscount;
            this.variablePricing = variablePricing;
            this.hasExtras = hasExtras;
            this.vehicleRequired = vehicleRequired;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.checkOutOfService = checkOutOfService;
            this.applySalesTax = applySalesTax;
            this.salesTaxAmount = salesTaxAmount;
            this.rainCheckEnabled = rainCheckEnabled;
            this.lightShowControl = lightShowControl;
            this.programImageUrl = programImageUrl;
        }

        /**
         * Plain read-only accessors; the class has no setters, so an item keeps its values after
         * construction.
         */
        public String getProgramId() { return programId; }
        public String getProgramName() { return programName; }
        public String getProgramDescription() { return programDescription; }
        public String getCheckRestrictions() { return checkRestrictions; }
        public String getAllowRestrictions() { return allowRestrictions; }
        public String getPrice() { return price; }
        public String getDiscountPrice() { return discountPrice; }
        public String getPerMinute() { return perMinute; }
        public String getPreAuthorizationAmount() { return preAuthorizationAmount; }
        public String getHidePrice() { return hidePrice; }
        public String getTimeCharge() { return timeCharge; }
        public String getActivationMethod() { return activationMethod; }
        public String getNayaxMachineId() { return nayaxMachineId; }
        public String getBackgroundColor() { return backgroundColor; }

        public String getTextColor() { return textColor; }
        public String getGradientTopColor() { return gradientTopColor; }
        public String getGradientBottomColor() { return gradientBottomColor; }
        public String getApplyDiscount() { return applyDiscount; }
        public String getVariablePricing() { return variablePricing; }
        public String getHasExtras() { return hasExtras; }
        public String getVehicleRequired() { return vehicleRequired; }
        public String getPosType() { return posType; }
        public String getBarcodeType() {
            return barcodeType;
        }
        public String getBarcodePercentWidth() {
            return barcodePercentWidth;
        }
        /**
         * These flags are passed to later screens by the click handler and are not used for
         * display here.
         */
        public String getCheckOutOfService() { return checkOutOfService; }
        public String getApplySalesTax() { return applySalesTax; }
        public String getSalesTaxAmount() { return salesTaxAmount; }
        public String getRainCheckEnabled() { return rainCheckEnabled; }
        public String getLightShowControl() { return lightShowControl; }
        /**
         * Read by getView to choose between image mode and text mode for the row.
         */
        public String getProgramImageUrl() { return programImageUrl; }
    }
}
