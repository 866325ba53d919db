/*
 * Shows the car wash services offered at the selected location and sends the user's choice on to
 * the next step. On view creation it loads a blurred background and a logo from the app content
 * styles and shows the location name from the arguments bundle. It then calls getCarWashServices,
 * which sends an uncached GET request expecting a JSON array. The response listener stores that
 * array and calls refreshCarWashServices, which rebuilds the list of CarWashMembershipServiceItem
 * values and binds it to the list view through the inner adapter. Each row's click handler writes
 * the selection into the shared parameters map from getArguments and asks TabsActivity to show a
 * restrictions, program-selection or activation fragment.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipSelectServiceFragment extends Fragment {

    /**
     * Set by onAttachToContext from either onAttach overload and cleared in onDetach. The response
     * listener treats null as "detached" and drops late replies.
     */
    Context context;
    ListView listView;
    TextView infoMessage;
    FrameLayout frameLayout;

    /**
     * Holds the last array returned by the web service. refreshCarWashServices iterates it, so the
     * response listener assigns it before calling that method.
     */
    JSONArray jsonCarWashServices;
    /**
     * Backing list handed to every adapter built in refreshCarWashServices; it is cleared and
     * refilled in place, so the adapter and the fragment share one list object.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<CarWashMembershipServiceItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);

    }
    /**
     * Both overloads funnel into onAttachToContext, so the context field is set whichever of them
     * the framework calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onCreate...");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_membership_select_service, container, false);
        return view;

    }
    @Override
    public void onViewCreated (final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onViewCreated...");

        // Every getJSONObject and getString call below throws JSONException when its key is
        // missing. Any such failure skips the rest of the setup, including the service request and
        // the animations.
        try {

            // Required key: if "styles" or this URL is absent, control jumps to the catch before
            // anything is loaded.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This image view is never added to the layout; it is only a Picasso target, so the
            // loaded bitmap can be read back and used as the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_select_service_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // "styles" is known to exist here because getJSONObject succeeded above. Blur
                    // applies when the flag is absent (optString gives an empty string) or exactly
                    // "Y"; any other value leaves the image unblurred.
                    String attrValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (attrValue.isEmpty() || (!attrValue.isEmpty() && attrValue.equals("Y"))) {
                        try {
                            BitmapDrawable ob = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap source = ob.getBitmap();
                            // Downscales each side to a quarter before blurring, so the blur
                            // handles one sixteenth of the pixels, then scales back by four. For
                            // example, 1080x1920 is blurred at 270x480 and returned at 1080x1920.
                            // The int casts truncate, so 1081 wide becomes 270 and then 1080.
                            source = Bitmap.createScaledBitmap(source, (int) (source.getWidth()*0.25), (int) (source.getHeight()*0.25), false);
                            source = AppManager.getInstance().blurImage(source);
                            source = Bitmap.createScaledBitmap(source, (int) (source.getWidth()*4.0), (int) (source.getHeight()*4.0), false);

                            backgroundImage.setImageBitmap(source);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Also a required key, read from the "carwashmembership" object; the logo goes
            // straight into the layout's logo view.
            String logoUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            final ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(logoUrl).into(logoImage);

            // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP. Each row click reads
            // this same map again and adds the selection to it before passing it to the next
            // fragment.
            Bundle bundleParameters = getArguments();
            HashMap<String, Serializable> parameters = (HashMap<String, Serializable>) bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
            String locationName = (String) parameters.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");
            TextView locationNameTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_location_name);
            locationNameTextView.setText(locationName);

            this.infoMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_service_info_message);
            this.listView = (ListView) view.findViewById(R.id.listview_car_wash_membership_services);

            // Starts the asynchronous request. The list stays hidden behind a loading message
            // until the response listener runs.
            getCarWashServices();

            TextView questionTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_service_question);
            // Only values containing "rgb" are converted by getColorWithRGB; any other value keeps
            // the layout's own text colors.
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            if (!carWashMembershipTextColor.isEmpty() && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
                int actualTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                questionTextView.setTextColor(actualTextColor);
                locationNameTextView.setTextColor(actualTextColor);
            }

            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // This is the same view as the listView field, looked up again for the animation.
            ListView servicesListView = (ListView) view.findViewById(R.id.listview_car_wash_membership_services);

            logoImage.startAnimation(slideInTopFadeIn);
            locationNameTextView.startAnimation(slideInLeftFadeIn);
            // One Animation instance drives both text views, so they slide in together.
            questionTextView.startAnimation(slideInLeftFadeIn);
            servicesListView.startAnimation(slideInBottomFadeIn);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

    }
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onStart...");
        super.onStart();
    }
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onStop...");
        super.onStop();
    }
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onDetach...");
        super.onDetach();
        // Nulling context marks the fragment as detached, so a pending network response returns
        // early instead of updating views.
        context = null;
    }

    /**
     * Rebuilds services from jsonCarWashServices. optString returns an empty string for absent
     * keys, so every item holds non-null strings. A fresh adapter over the same list is set on
     * each call.
     */
    private void refreshCarWashServices() {

        Log.i("INFO", "Refresh Car Wash Services...");

        try {

            services.clear();

            // A JSONException here can only come from getJSONObject, when an element is not an
            // object. That jumps to the catch and replaces the list with an error message.
            for (int i=0; i<jsonCarWashServices.length(); i++) {

                JSONObject jsonCarWashServiceObject = jsonCarWashServices.getJSONObject(i);

                String serviceId = jsonCarWashServiceObject.optString("serviceId");
                String serviceName = jsonCarWashServiceObject.optString("serviceName");
                String checkRestrictions = jsonCarWashServiceObject.optString("checkRestrictions");
                String comingSoon = jsonCarWashServiceObject.optString("comingSoon");
                String programId = jsonCarWashServiceObject.optString("programId");
                String programName = jsonCarWashServiceObject.optString("programName");
                String programCount = jsonCarWashServiceObject.optString("programCount");
                String activationMethod = jsonCarWashServiceObject.optString("activationMethod");
                String nayaxMachineId = jsonCarWashServiceObject.optString("nayaxMachineId");

                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId));

            }

            CarWashMembershipServiceItemArrayAdapter adapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, services);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The non-empty case needs no visibility change, because the response listener already
            // showed the list before calling this method.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }

    }

    /**
     * Puts the screen into its loading state, builds the request URL from stored preferences and
     * queues a Volley request. The listeners below run later, once the response arrives.
     */
    private void getCarWashServices() {

        Log.i("INFO", "Get Car Wash Services...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Location id and email come from shared preferences and default to empty. Both are passed
        // through Uri.encode, so characters such as "@" or "+" in an email survive in the query
        // string.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appservices.example/ws/mobile/getcarwashservices.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress);
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO" ,"Web Service Response (Get Car Wash Services) = [" + response.toString() + "]");
                // If the fragment detached while the request was in flight, context is null, and
                // returning here avoids binding views and building an adapter without a host.
                if (context == null) {
                    return;
                }
                jsonCarWashServices = response;
                // Visibility is switched before the refresh, and the refresh may hide the list
                // again when the array is empty or an element fails to parse.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashServices();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");
                // Only the message text changes. The info view is still visible and the list still
                // hidden from the loading state, so the error replaces "Loading...". This listener
                // does no context check.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url,null, responseListener, errorListener);
        // Caching is disabled so that each visit fetches a current list rather than a stored
        // Volley response.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Builds one row per CarWashMembershipServiceItem. Every call inflates a new row, without
     * reusing convertView, and attaches a click handler that captures that row's values.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {

        /**
         * This field shadows the fragment's context field. Inside this class, including the click
         * handler's AlertDialog builder, "context" means the one passed to the constructor.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipServiceItem> values;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Falls back to the fragment's activity, and then to the AppManager instance, when no
            // context was supplied. This way the inflater can always be obtained.
            Context myContext = this.context;
            if (myContext == null) {
                if (getActivity() == null) {
                    myContext = AppManager.getInstance();
                } else {
                    myContext = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Obtain the service based on the position
            final CarWashMembershipServiceItem service = values.get(position);
            final String sServiceId = service.getServiceId();
            final String sServiceName = service.getServiceName();
            final String sCheckRestrictions = service.getCheckRestrictions();
            final String sComingSoon = service.getComingSoon();
            final String sProgramId = service.getProgramId();
            final String sProgramName = service.getProgramName();
            final String sProgramCount = service.getProgramCount();
            final String sActivationMethod = service.getActivationMethod();
            final String sNayaxMachineId = service.getNayaxMachineId();

            Log.i("INFO" ,"Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // Set row values
            TextView nameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);
            nameTextView.setText(sServiceName);

            ImageView chevronImage = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // Tints the chevron white whatever the row background turns out to be.
            chevronImage.setColorFilter(Color.rgb(255,255,255));

            // The background is chosen in this order: comingSoon "Y" always gets the disabled
            // drawable; otherwise an "rgb" button color gives a rectangle with 8dp corners in that
            // color; otherwise the default drawable is used.
            Drawable listItemDrawable = null;
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            if (sComingSoon.equals("Y")) {
                listItemDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
            } else if (!carWashMembershipButtonColor.isEmpty() && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                int viewBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable listItemGradientDrawable = new GradientDrawable();
                listItemGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                listItemGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                listItemGradientDrawable.setColor(viewBackgroundColor);
                listItemDrawable = listItemGradientDrawable;
            } else {
                listItemDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(listItemDrawable);

            // Routing checks comingSoon first, then checkRestrictions, then programCount. For
            // example, comingSoon "N", checkRestrictions "N" and programCount "1" goes to the
            // single-program branch, while checkRestrictions "Y" goes to restrictions whatever the
            // count.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {

                    // Put selected service ID into parameters bundle that will get passed along to the next fragment
                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");
                    v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                    Bundle bundleParameters = getArguments();
                    HashMap<String, Serializable> parameters = (HashMap<String, Serializable>) bundleParameters.getSerializable("BUNDLE_PARAMETERS_MAP");
                    // The service id is written into the shared map before routing, even for
                    // coming-soon services that navigate nowhere. The map therefore keeps the id
                    // of the last row clicked.
                    parameters.put("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", sServiceId);

                    // A coming-soon service only shows a dialog; the user stays on this screen.
                    if (sComingSoon.equals("Y")) {
                        // Provide message that service is coming soon
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Coming Soon!");
                        alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else if (sCheckRestrictions.equals("Y")) {
                        // Display the restrictions
                        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipRestrictions", "", false, parameters);
                    } else if (Integer.valueOf(sProgramCount) > 1) {
                        // User must select a program for this multi-program service
                        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipSelectProgram", "", false, parameters);
                    } else {
                        // Just activate this single program service
                        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", sProgramId);
                        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                        parameters.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", sActivationMethod);
                        parameters.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                        // Requires an exact lowercase match; any other value, including an empty
                        // one, goes to the wash code screen.
                        if (sActivationMethod.equals("nayax")) {
                            // Go to Nayax fragment
                            ((TabsActivity)getActivity()).displayFragment("CarWashMembershipNayax", "", false, parameters);
                        } else {
                            // Go to Wash Code fragment
                            ((TabsActivity)getActivity()).displayFragment("CarWashMembershipWashCode", "", false, parameters);
                        }
                    }
                }

            });

            return rowView;

        }

    }

    /**
     * Holds the string fields of one service element from the response, set only through the
     * constructor. The flags are compared against "Y", and programCount stays a string until the
     * click handler parses it.
     */
    public class CarWashMembershipServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;

        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        public String getServiceId() {
            return this.serviceId;
        }

        public String getServiceName() {
            return this.serviceName;
        }

        public String getCheckRestrictions() {
            return this.checkRestrictions;
        }

        public String getComingSoon() {
            return this.comingSoon;
        }

        public String getProgramId() {
            return this.programId;
        }

        public String getProgramName() {
            return this.programName;
        }

        public String getProgramCount() {
            return this.programCount;
        }

        public String getActivationMethod() {
            return this.activationMethod;
        }

        public String getNayaxMachineId() {
            return this.nayaxMachineId;
        }

    }

}
