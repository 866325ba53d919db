/*
 * Shows the car wash services a fleet account can use at one location, and sends the user on to
 * the next step once a service is picked. When its view is created, the fragment styles itself
 * from AppManager's app content: a background image, optionally blurred, plus a logo, the location
 * name and text colors. It then requests the service list from a web service through Volley. The
 * JSON array that comes back is turned into CarWashFleetServiceItem objects and shown through the
 * inner adapter. A tap, or a list holding a single service, routes through
 * TabsActivity.displayFragment with the parameters map taken from the arguments. The context field
 * is set on attach and cleared on detach, and listView and infoMessage take turns being visible
 * for the loading, error and list states.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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

public class CarWashFleetSelectServiceFragment extends Fragment {
    /**
     * Raw array from the last successful response; null until onResponse stores it, which happens
     * just before refreshCarWashServices reads it.
     */
    JSONArray jsonCarWashServices;
    /**
     * One list instance is kept for the fragment's lifetime: refreshes clear and refill it, and
     * the same instance is handed to the adapter as its backing data.
     */
    ArrayList<CarWashFleetServiceItem> services = new ArrayList<CarWashFleetServiceItem>();
    FrameLayout frameLayout;
    /**
     * Set by whichever onAttach overload runs and reset to null in onDetach; the response callback
     * treats null as the sign that the fragment has gone.
     */
    Context context;
    /**
     * Hidden while loading, on a request error, on a parse error and when there are no services;
     * infoMessage is shown in its place.
     */
    ListView listView;
    TextView infoMessage;


    /**
     * The platform may deliver either overload depending on its API level; both funnel into
     * onAttachToContext, so the field is set whichever one arrives.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is assigned, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreateView...");
        // Passing the parent with attachToRoot false lets the layout params resolve against the
        // container, while the fragment machinery adds the view itself.
        return layoutInflater.inflate(R.layout.fragment_car_wash_fleet_select_service, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onViewCreated...");

        // Every getJSONObject/getString below throws when its key is missing, and the catch ends
        // the whole setup. For example, if "styles" lacks viewBackgroundImageUrl, the logo,
        // location name, service request and animations never run.
        try {
            // Set background image
            JSONObject jsonStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = jsonStyles.getString("viewBackgroundImageUrl");
            // This ImageView is only a target for Picasso and is never added to the layout; once
            // the image loads, its drawable is moved onto frameLayout's background.
            ImageView imgBackground = new ImageView(view.getContext());
            // Assigned before the load starts, because the Picasso callback fires later and needs
            // frameLayout already set.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_select_service_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imgBackground, new Callback() {
                @SuppressWarnings("deprecation")
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // Read with optString, so a missing key gives an empty string rather than an
                    // exception.
                    String strValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurring is on by default: an empty flag or "Y" blurs, and any other value
                    // such as "N" uses the image as loaded.
                    if (strValue.isEmpty() || (!strValue.isEmpty() && strValue.equals("Y"))) {
                        try {
                            // Blur background image
                            Bitmap originalBitmap = ((BitmapDrawable) imgBackground.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy keeps the work and memory small; for
                            // example, a 1200x800 image is blurred at 300x200.
                            double reduceScale = 0.25;
                            originalBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * reduceScale), (int) (originalBitmap.getHeight() * reduceScale), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(originalBitmap);

                            // Enlarge image
                            double enlargeScale = 4.0;
                            // Scaling back up by 4 restores roughly the original size. Because of
                            // int truncation, a 1201-pixel width becomes 300 and then 1200, so the
                            // result can be up to 3 pixels smaller per side.
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * enlargeScale), (int) (blurredBitmap.getHeight() * enlargeScale), false);

                            imgBackground.setImageBitmap(blurredBitmap);
                            // The drawable is read back from imgBackground after setImageBitmap,
                            // so the background shows the blurred bitmap.
                            Drawable d = imgBackground.getDrawable(); // Get the image

                            // Assign image to background
                            frameLayout.setBackground(d);
                        } catch (OutOfMemoryError e) {
                            // If scaling or blurring runs out of memory, the unblurred image that
                            // Picasso loaded is used instead, so a background is still set.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Assign image to background
                            frameLayout.setBackground(imgBackground.getDrawable());
                        }
                    }
                    else {
                        // Assign image to background
                        frameLayout.setBackground(imgBackground.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure no background is assigned, and the container keeps whatever its
                    // layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set logo image
            final JSONObject objFleet = AppManager.getInstance().appContent.getJSONObject("carwashfleet");
            // Also throws into the outer catch when the "carwashfleet" object or its logo URL is
            // missing, which skips everything after it.
            final String carWashLogoImageUrl = objFleet.getString("carWashLogoImageUrl");
            final ImageView imageViewLogo = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // No callback is passed here; if the logo fails to load, the ImageView simply stays as
            // the layout left it.
            Picasso.with(context).load(carWashLogoImageUrl).into(imageViewLogo);

            // Set location name
            String locationName = ((HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.brarivio.BrariVio.KEY_LOCATION_NAME");
            TextView textViewLocationName = (TextView)view.findViewById(R.id.text_car_wash_fleet_location_name);
            textViewLocationName.setText(locationName);

            infoMessage = (TextView)view.findViewById(R.id.text_car_wash_fleet_select_service_info_message);

            // Set service list
            listView = (ListView)view.findViewById(R.id.listview_car_wash_fleet_services);

            // Must run after listView and infoMessage are looked up, because the request
            // immediately sets both to the loading state.
            getCarWashServicesFleet();

            // Set question text color
            TextView textViewQuestion = (TextView)view.findViewById(R.id.text_car_wash_fleet_service_question);
            String strLabelTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // The color is applied only when the style value contains "rgb"; a value such as
            // "#FFFFFF" is ignored and the layout colors stay.
            if (!strLabelTextColor.isEmpty() && strLabelTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(strLabelTextColor);
                textViewQuestion.setTextColor(textColor);
                textViewLocationName.setTextColor(textColor);
            }

            // The same leftAnimation object is started on both the location name and the question,
            // so those two slide in together.
            Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // This local resolves the same view id as the field, so it animates the same list that
            // getCarWashServicesFleet updates.
            ListView listView = (ListView)view.findViewById(R.id.listview_car_wash_fleet_services);

            imageViewLogo.startAnimation(topAnimation);
            textViewLocationName.startAnimation(leftAnimation);
            textViewQuestion.startAnimation(leftAnimation);
            listView.startAnimation(bottomAnimation);
        } catch (JSONException e) {
            // Only logged; views already configured before the failing key keep their state, and
            // later steps are skipped.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onDetach...");
        super.onDetach();
        // The context is cleared on detach; a network response arriving later is ignored.
        context = null;
    }

    /**
     * Refresh the list of car wash services.
     */
    private void refreshCarWashServices() {
        Log.i("INFO", "Refresh Car Wash Services...");

        try {
            // Clear any previous items
            services.clear();

            for (int i = 0; i < jsonCarWashServices.length(); i++) {
                // getJSONObject throws when an element is not an object, which sends control to
                // the error message in the catch below.
                JSONObject jsonObj = jsonCarWashServices.getJSONObject(i);
                // optString returns "" for a missing key and the text "null" for a JSON null
                // value; that is why getView also tests for the literal "null".
                String serviceId = jsonObj.optString("serviceId");
                String serviceName = jsonObj.optString("serviceName");
                String checkRestrictions = jsonObj.optString("checkRestrictions");
                String comingSoon = jsonObj.optString("comingSoon");
                String programId = jsonObj.optString("programId");
                String programName = jsonObj.optString("programName");
                String programCount = jsonObj.optString("programCount");
                String price = jsonObj.optString("price");
                String perMinute = jsonObj.optString("perMinute");
                String preAuthorizationAmount = jsonObj.optString("preAuthorizationAmount");
                String activationMethod = jsonObj.optString("activationMethod");
                String nayaxMachineId = jsonObj.optString("nayaxMachineId");
                String timeCharge = jsonObj.optString("timeCharge");
                String posType = jsonObj.optString("posType");
                String barcodeType = jsonObj.optString("barcodeType");
                String barcodePercentWidth = jsonObj.optString("barcodePercentWidth");
                String textColorService = jsonObj.optString("textColorService");
                String gradientTopColorService = jsonObj.optString("gradientTopColorService");
                String gradientBottomColorService = jsonObj.optString("gradientBottomColorService");

                // The arguments are positional and all Strings, so their order must match the
                // constructor exactly; a swap would compile and silently mislabel fields.
                CarWashFleetServiceItem item = new CarWashFleetServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, price, perMinute, preAuthorizationAmount, activationMethod, nayaxMachineId, timeCharge, posType, barcodeType, barcodePercentWidth, textColorService, gradientTopColorService, gradientBottomColorService);
                services.add(item);
            }

            // With exactly one service, the user is sent straight on; the list below is still
            // bound to this fragment.
            if (services.size() == 1) {
                // Auto-select the single service
                processWashServiceSelection(services.get(0));
            }

            CarWashFleetServiceItemArrayAdapter adapter = new CarWashFleetServiceItemArrayAdapter(context, R.layout.list_row_car_wash_service_item, services);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty array is a successful response, so the list that onResponse made visible is
            // hidden again here and the message shown instead.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            // Undoes the visibility that onResponse set before this method ran.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    /**
     * Process wash service selection.
     */
    private void processWashServiceSelection(CarWashFleetServiceItem item) {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + item.getServiceId() + "]");

        final String serviceId = item.getServiceId();
        final String serviceName = item.getServiceName();
        final String checkRestrictions = item.getCheckRestrictions();
        final String programId = item.getProgramId();
        final String programName = item.getProgramName();
        final String programCount = item.getProgramCount();
        final String price = item.getPrice();
        final String perMinute = item.getPerMinute();
        final String preAuthorizationAmount = item.getPreAuthorizationAmount();
        final String activationMethod = item.getActivationMethod();
        final String nayaxMachineId = item.getNayaxMachineId();
        final String timeCharge = item.getTimeCharge();
        final String comingSoon = item.getComingSoon();
        final String posType = item.getPosType();
        final String barcodeType = item.getBarcodeType();
        final String barcodePercentWidth = item.getBarcodePercentWidth();

        HashMap<String, String> parameters = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The service id is added before any branch is chosen, so the map already carries it even
        // when only the coming-soon dialog is shown.
        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", serviceId);

        // Only the exact string "Y" counts; "y" or "" falls through to the later checks.
        if (comingSoon.equals("Y")) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }
        else if (checkRestrictions.equals("Y")) {
            ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashFleetRestrictions", "", false, parameters);
        }
        else {
            // programCount is parsed as a decimal integer: "3" goes to program selection, while
            // "1" or "0" takes the single-program path below.
            if (Integer.valueOf(programCount) > 1) {
                // Display programs
                ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parameters);
            }
            else {
                // With a single program, its details are copied into the map, so the next screen
                // can skip program selection.
                parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", programId);
                parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", programName);
                parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE", price);
                parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PER_MINUTE", perMinute);
                parameters.put("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                parameters.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", activationMethod);
                parameters.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
                parameters.put("com.brarivio.BrariVio.KEY_TIME_CHARGE", timeCharge);
                parameters.put("com.brarivio.BrariVio.KEY_POS_TYPE", posType);
                parameters.put("com.brarivio.BrariVio.KEY_BARCODE_TYPE", barcodeType);
                parameters.put("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

                // The activation method is matched against exact lowercase strings; each known
                // value opens its own fragment.
                if (activationMethod.equals("attendant")) {
                    // Display scan QR code for car wash
                    ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashScanQrCode", "", false, parameters);
                }
                else if (activationMethod.equals("nayax")) {
                    // Display nayax
                    ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashFleetNayax", "", false, parameters);
                }
                else if (activationMethod.equals("qrcodeautomatic")) {
                    // Display QR code - automatic
                    ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parameters);
                }
                else if (activationMethod.equals("qrcodetimer")) {
                    // Display QR code - timer
                    ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashFleetQrCodeTimer", "", false, parameters);
                }
                else {
                    // Display wash code
                    ((TabsActivity)CarWashFleetSelectServiceFragment.this.getActivity()).displayFragment("CarWashFleetWashCode", "", false, parameters);
                }
            }
        }
    }

    /**
     * Get a list of all car wash services.
     */
    private void getCarWashServicesFleet() {
        Log.i("INFO", "Get Car Wash Services...");

        // Loading state: the list is hidden and the message is shown until a callback changes
        // them.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // If the preference was never saved, the default is an empty string, which is sent as an
        // empty query value.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmail = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // The fleet account id comes from the same "carwashfleet" app content used for the logo.
        String fleetAccountId = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("fleetAccountId");

        // Only the email goes through Uri.encode; the other values are joined into the query
        // string as they are.
        String url = "https://www.service-host.example/ws/mobile/getcarwashservicesfleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmail) + "&fleetaccountid=" + fleetAccountId;

        Response.Listener<JSONArray> responseCallback = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services Fleet) = [" + response.toString() + "]");

                if (context == null) {
                    return;
                }

                // Stored before refreshCarWashServices runs, because that method reads the field
                // rather than taking a parameter.
                jsonCarWashServices = response;

                // The list is shown before refreshing, and refreshCarWashServices may hide it
                // again when the array is empty or cannot be parsed.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashServices();
            }
        };

        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services Fleet)... Error Message [" + error.getMessage() + "]");

                // Only the message text changes; the list stays hidden and the message stays
                // visible from the loading state.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // A GET with a null body; the anonymous subclass exists only to add the header below.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseCallback, errorCallback) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The access token is sent as a custom header on this request.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Volley keeps no cached copy, so every call asks the server for the current list.
        jsArrayRequest.setShouldCache(false);

        // Set the retry policy for the web service
        jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * The 'CarWashFleetServiceItemArrayAdapter' class is an array adapter used to handle the layout and
     * behavior of car wash service list items.
     */
    public class CarWashFleetServiceItemArrayAdapter extends ArrayAdapter<CarWashFleetServiceItem> {
        /**
         * The context captured when the adapter is built; getView falls back to other contexts
         * when this is null.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashFleetServiceItem> values;

        public CarWashFleetServiceItemArrayAdapter(Context context, int resourceId, List<CarWashFleetServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Prefers the adapter's own context, then the host activity, then the AppManager
            // instance, so inflation still works when the fragment's context was null at build
            // time.
            Context baseContext = null;

            if (this.context == null) {
                baseContext = CarWashFleetSelectServiceFragment.this.getActivity();

                if (baseContext == null) {
                    baseContext = AppManager.getInstance();
                }
            }
            else {
                baseContext = this.context;
            }

            LayoutInflater inflater = (LayoutInflater) baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row from resourceId and binds it to the item at this
            // position.
            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashFleetServiceItem item = values.get(position);

            final String serviceId = item.getServiceId();
            final String serviceName = item.getServiceName();
            final String checkRestrictions = item.getCheckRestrictions();
            final String comingSoon = item.getComingSoon();
            final String programId = item.getProgramId();
            final String programCount = item.getProgramCount();
            final String activationMethod = item.getActivationMethod();
            final String nayaxMachineId = item.getNayaxMachineId();
            final String textColorService = item.getTextColorService();
            final String gradientTopColorService = item.getGradientTopColorService();
            final String gradientBottomColorService = item.getGradientBottomColorService();
            // White is kept unless the service supplies a value containing "rgb".
            int textColor = Color.rgb(255, 255, 255);   // Default to be white

            // The literal "null" check handles JSON nulls, which optString turns into the string
            // "null".
            if (textColorService != null && !"null".equals(textColorService) && !textColorService.isEmpty() && textColorService.indexOf("rgb") >= 0) {
                textColor = AppManager.getInstance().getColorWithRGB(textColorService);
            }

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + serviceId + "], Service Name [" + serviceName + "], Check Restrictions [" + checkRestrictions + "], Coming Soon [" + comingSoon + "], Program ID [" + programId + "], Program Count [" + programCount + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");

            TextView textViewServiceItemName = (TextView)rowView.findViewById(R.id.text_car_wash_item_name);
            textViewServiceItemName.setText(serviceName);
            textViewServiceItemName.setTextColor(textColor);

            TextView textViewServiceItemPrice = (TextView)rowView.findViewById(R.id.text_car_wash_item_price);
            // The price view is always hidden in this list.
            textViewServiceItemPrice.setVisibility(View.GONE);

            // The app-wide button color is used only when a service lacks a complete gradient of
            // its own.
            String strButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Set item background color
            Drawable draw = null;
            // Both flags must be true for the gradient to be used; a valid top color with a "null"
            // bottom falls through to the app-wide style.
            boolean startGradientSet = false;
            boolean endGradientSet = false;

            if (gradientTopColorService != null && !"null".equals(gradientTopColorService) && !gradientTopColorService.isEmpty() && gradientTopColorService.indexOf("rgb") >= 0) {
                startGradientSet = true;
            }

            if (gradientBottomColorService != null && !"null".equals(gradientBottomColorService) && !gradientBottomColorService.isEmpty() && gradientBottomColorService.indexOf("rgb") >= 0) {
                endGradientSet = true;
            }

            // Background precedence: coming soon gets the disabled drawable, then the service's
            // own two-color gradient, then the style's solid color, then the default drawable.
            if (comingSoon.equals("Y")) {
                // Service is coming soon, show the disabled background
                draw = ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else if (startGradientSet && endGradientSet) {
                // Create the gradient button
                int startColor = AppManager.getInstance().getColorWithRGB(gradientTopColorService);
                int endColor = AppManager.getInstance().getColorWithRGB(gradientBottomColorService);
                int colors[] = new int[] {startColor, endColor};

                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // An 8 dp corner radius, converted to pixels so the rounding looks the same on any
                // screen density.
                int radius = AppManager.getInstance().getPixelValueFromDpValue(8);

                gd.setCornerRadius(radius);
                gd.setShape(GradientDrawable.RECTANGLE);
                draw = gd;
            }
            else if (!strButtonColor.isEmpty() && strButtonColor.indexOf("rgb") >= 0) {
                int backgroundColor = AppManager.getInstance().getColorWithRGB(strButtonColor);

                // A solid fill is built with the same corner radius and shape as the gradient
                // branch, so both look alike apart from color.
                GradientDrawable gd = new GradientDrawable();
                int radius = AppManager.getInstance().getPixelValueFromDpValue(8);

                gd.setCornerRadius(radius);
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(backgroundColor);
                draw = gd;
            }
            else {
                draw = ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item);
            }

            // setBackground replaces the row layout's own background with the chosen drawable.
            rowView.setBackground(draw);

            // Each row gets a listener that captures its item; coming-soon rows stay clickable,
            // and a tap shows the dialog.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Service... ID [" + serviceId + "]");
                    // The click sound is played explicitly, since a plain view listener does not
                    // play it.
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    processWashServiceSelection(item);
                }
            });

            return rowView;
        }
    }

    /**
     * The 'CarWashFleetServiceItem' class represents a single car wash service for the
     * car wash service list view.
     */
    public class CarWashFleetServiceItem {
        /**
         * All fields are Strings as read by optString, so when built by refreshCarWashServices
         * none is null, and absent values are "".
         */
        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String price;
        private String perMinute;
        private String preAuthorizationAmount;
        private String activationMethod;
        private String nayaxMachineId;
        private String timeCharge;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String textColorService;
        private String gradientTopColorService;
        private String gradientBottomColorService;

        /**
         * Only sets fields; there are no setters, so an item's values are fixed once it is built.
         */
        public CarWashFleetServiceItem (String serviceIdParam, String serviceNameParam, String checkRestrictionsParam, String comingSoonParam, String programIdParam, String programNameParam, String programCountParam, String priceParam, String perMinuteParam, String preAuthorizationAmountParam, String activationMethodParam, String nayaxMachineIdParam, String timeChargeParam, String posTypeParam, String barcodeTypeParam, String barcodePercentWidthParam, String textColorServiceParam, String gradientTopColorServiceParam, String gradientBottomColorServiceParam) {
            serviceId = serviceIdParam;
            serviceName = serviceNameParam;
            checkRestrictions = checkRestrictionsParam;
            comingSoon = comingSoonParam;
            programId = programIdParam;
            programName = programNameParam;
            programCount = programCountParam;
            price = priceParam;
            perMinute = perMinuteParam;
            preAuthorizationAmount = preAuthorizationAmountParam;
            activationMethod = activationMethodParam;
            nayaxMachineId = nayaxMachineIdParam;
            timeCharge = timeChargeParam;
            posType = posTypeParam;
            barcodeType = barcodeTypeParam;
            barcodePercentWidth = barcodePercentWidthParam;
            textColorService = textColorServiceParam;
            gradientTopColorService = gradientTopColorServiceParam;
            gradientBottomColorService = gradientBottomColorServiceParam;
        }

        /**
         * Getters return the stored strings as given; numeric fields such as programCount are
         * parsed only by the code that reads them.
         */
        public String getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getComingSoon() {
            return comingSoon;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getProgramCount() {
            return programCount;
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

        public String getTextColorService() {
            return textColorService;
        }

        public String getGradientTopColorService() {
            return gradientTopColorService;
        }

        public String getGradientBottomColorService() {
            return gradientBottomColorService;
        }
    }
}
