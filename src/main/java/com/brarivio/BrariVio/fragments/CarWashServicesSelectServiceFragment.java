/*
 * Shows the list of wash services for the chosen location and routes the user to the next step
 * once a service is picked. onViewCreated styles the screen from AppManager's appContent JSON and
 * calls getCarWashServices, which fetches a JSON array through Volley. The response is stored in
 * jsonCarWashServices and turned into CarWashServiceItem objects by refreshCarWashServices. Those
 * items fill the services list that CarWashServiceItemArrayAdapter draws. A row tap, or a single
 * returned service, goes to processWashServiceSelection, which adds the selection to the argument
 * map and asks TabsActivity to show the next fragment.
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
import com.brarivio.BrariVio.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesSelectServiceFragment extends Fragment {

    /**
     * Host context stored on attach and cleared in onDetach; refreshCarWashServices reads it to
     * decide whether a lone service may be auto-selected.
     */
    Context context;
    /**
     * Container whose background receives the downloaded, optionally blurred image.
     */
    FrameLayout frameLayout;
    /**
     * Hidden while loading or when no services come back, shown once a response arrives.
     */
    ListView listView;
    /**
     * Status line that shows the loading, error or empty-list text in place of the list.
     */
    TextView infoMessage;
    /**
     * Raw server response, kept so refreshCarWashServices can rebuild the items from it.
     */
    JSONArray jsonCarWashServices;

    /**
     * Backing list for the adapter: the adapter's values field points at this same list, so
     * clearing and refilling it changes what the rows show.
     */
    ArrayList<CarWashServiceItem> services = new ArrayList();

    /**
     * The platform Fragment's onAttach(Context) also calls onAttach(Activity) when hosted by an
     * activity, so both overloads may run; each one only stores the same object.
     */
    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Shared by both onAttach overloads so the context is stored the same way whichever one the
     * platform calls.
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");
        // Inflates with attachToRoot false because the fragment machinery adds the returned view
        // to the container itself.
        View view = layoutInflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);
        return view;
    }

    /**
     * Sets up the screen in this order: background, logo, question text, location label, service
     * request, colours, then entry animations. The required appContent keys are read with
     * getJSONObject and getString, so a missing one throws JSONException. That skips every step
     * after it, including the service request.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");

        try {

            // The background URL is required; the try block only catches JSONException, and this
            // lookup throwing it leaves the screen without a background, logo or service list.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; it only receives the Picasso download
            // so the bitmap can be read from its drawable and used as the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_select_service_container);

            // Loads asynchronously; the callback runs after onViewCreated has returned, so the
            // frame background is applied later than the rest of the layout.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Blur is the default: an absent or empty flag blurs the image, and only a
                    // value other than "Y" turns it off.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (viewBackgroundImageBlur.isEmpty() == true || (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y"))) {

                        try {

                            // Picasso put a BitmapDrawable into the ImageView on success, which is
                            // why the cast is made here.
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurs a quarter-size copy and scales it back up by 4, which costs
                            // less memory and time than blurring the full image. For example,
                            // 1000x800 becomes 250x200, is blurred, and returns as 1000x800. A
                            // width of 1002 truncates to 250 and comes back as 1000.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                            resizedBitmap = AppManager.getInstance().blurImage(resizedBitmap);
                            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, resizedBitmap.getWidth() * 4, resizedBitmap.getHeight() * 4, false);

                            backgroundImage.setImageBitmap(resizedBitmap);
                            // Passes the ImageView's current drawable, which now holds the blurred
                            // bitmap set just above.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError ex) {
                            // When memory runs out while resizing or blurring, the frame falls
                            // back to the unblurred downloaded image, so the screen still gets a
                            // background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }

                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the frame keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // The logo URL is also required and read with getString, so a missing key ends setup
            // here.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

            TextView questionText = (TextView) view.findViewById(R.id.text_car_wash_services_service_question);
            // Replaces the layout's default question only when the style key has a non-empty
            // value.
            String singleWashServicesQuestion = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashServicesQuestion");
            if (singleWashServicesQuestion.isEmpty() == false) {
                questionText.setText(singleWashServicesQuestion);
            }

            // The fragment must be created with arguments holding a HashMap under
            // BUNDLE_PARAMETERS_MAP; this read and the one in processWashServiceSelection both
            // depend on it.
            HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String locationName = parametersMap.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");
            TextView locationNameText = (TextView) view.findViewById(R.id.text_car_wash_services_location_name);
            locationNameText.setText(locationName);
            // The location name is shown only when appContent lists more than one location. With a
            // single location the label is removed from the layout with GONE.
            locationNameText.setVisibility((AppManager.getInstance().appContent.optJSONArray("locations").length() > 1) ? View.VISIBLE : View.GONE);

            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_select_service_info_message);
            listView = (ListView) view.findViewById(R.id.listview_car_wash_services);

            // Starts the request only after infoMessage and listView are bound, because
            // getCarWashServices and its listeners write to both.
            getCarWashServices();

            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // Colours are given as text containing "rgb" and turned into an int by
            // AppManager.getColorWithRGB; any other value keeps the layout colours.
            if (carWashMembershipTextColor.isEmpty() == false && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int carWashMembershipTextColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                questionText.setTextColor(carWashMembershipTextColorValue);
                locationNameText.setTextColor(carWashMembershipTextColorValue);
            }

            // Loaded with the stored context, which onAttach has set before the view is created.
            Animation animationTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Looks up the same view as listView; the separate reference is used only for the
            // entry animation.
            ListView servicesList = (ListView) view.findViewById(R.id.listview_car_wash_services);
            appLogoImage.startAnimation(animationTopFadeIn);

            locationNameText.startAnimation(animationLeftFadeIn);
            // One Animation object drives both text views, so the location label and the question
            // slide in together.
            questionText.startAnimation(animationLeftFadeIn);

            servicesList.startAnimation(animationBottomFadeIn);

        } catch (org.json.JSONException ex) {
            // Only JSON errors are caught and logged; the screen keeps whatever it managed to set
            // up before the failing key.
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onDetach...");
        super.onDetach();
        // Cleared so a late network response or row tap after detach sees null and does not
        // auto-select a service for a departed host.
        context = null;
    }

    /**
     * Rebuilds the item list from jsonCarWashServices and attaches a new adapter. It must run only
     * after a response has been stored, since it reads that array without a null check. Missing
     * keys become empty strings through optString, so every item field is non-null.
     */
    private void refreshCarWashServices() {
        Log.i("INFO", "Refresh Car Wash Services...");

        // Clearing first means a repeat call replaces the rows instead of adding duplicates.
        services.clear();

        for (int i = 0; i < jsonCarWashServices.length(); i++) {
            // Each array entry is expected to be a JSON object; all thirty fields are copied as
            // strings, and the comparisons that follow look for the exact value "Y".
            JSONObject jsonCarWashService = jsonCarWashServices.optJSONObject(i);

            String serviceId = jsonCarWashService.optString("serviceId");
            String serviceName = jsonCarWashService.optString("serviceName");
            String checkRestrictions = jsonCarWashService.optString("checkRestrictions");
            String comingSoon = jsonCarWashService.optString("comingSoon");

            String programId = jsonCarWashService.optString("programId");
            String programName = jsonCarWashService.optString("programName");
            String programCount = jsonCarWashService.optString("programCount");

            String price = jsonCarWashService.optString("price");
            String discountPrice = jsonCarWashService.optString("discountPrice");
            String perMinute = jsonCarWashService.optString("perMinute");
            String preAuthorizationAmount = jsonCarWashService.optString("preAuthorizationAmount");
            String hidePrice = jsonCarWashService.optString("hidePrice");
            String timeCharge = jsonCarWashService.optString("timeCharge");
            String activationMethod = jsonCarWashService.optString("activationMethod");
            String nayaxMachineId = jsonCarWashService.optString("nayaxMachineId");

            String applyDiscount = jsonCarWashService.optString("applyDiscount");
            String variablePricing = jsonCarWashService.optString("variablePricing");
            String hasExtras = jsonCarWashService.optString("hasExtras");
            String vehicleRequired = jsonCarWashService.optString("vehicleRequired");

            String textColorService = jsonCarWashService.optString("textColorService");
            String gradientTopColorService = jsonCarWashService.optString("gradientTopColorService");
            String gradientBottomColorService = jsonCarWashService.optString("gradientBottomColorService");

            String posType = jsonCarWashService.optString("posType");
            String barcodeType = jsonCarWashService.optString("barcodeType");
            String barcodePercentWidth = jsonCarWashService.optString("barcodePercentWidth");

            String checkOutOfService = jsonCarWashService.optString("checkOutOfService");
            String applySalesTax = jsonCarWashService.optString("applySalesTax");
            String salesTaxAmount = jsonCarWashService.optString("salesTaxAmount");
            String rainCheckEnabled = jsonCarWashService.optString("rainCheckEnabled");
            String lightShowControl = jsonCarWashService.optString("lightShowControl");

            // Argument order must match the CarWashServiceItem constructor exactly; every
            // parameter is a String, so the compiler cannot catch two values that are swapped.
            services.add(new CarWashServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount,
                    price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId,
                    applyDiscount, variablePricing, hasExtras, vehicleRequired, textColorService, gradientTopColorService, gradientBottomColorService,
                    posType, barcodeType, barcodePercentWidth,
                    checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled, lightShowControl));
        }

        // If there is only one service to choose from, automatically select this service.
        if (services.size() == 1 && context != null) {
            // Navigation happens right away, and the adapter is still built below; this runs only
            // while the fragment is attached, because the handler uses context and getActivity.
            processWashServiceSelection(services.get(0));
        }

        // Picks a context for the adapter: the stored one if attached, otherwise the activity, and
        // otherwise the AppManager instance.
        CarWashServiceItemArrayAdapter arrayAdapter = new CarWashServiceItemArrayAdapter(
                (context != null) ? context : (getActivity() == null) ? AppManager.getInstance() : getActivity(),
                R.layout.list_row_car_wash_service_item, services);

        listView.setAdapter(arrayAdapter);
        // A fresh adapter is attached each time, so the explicit notify only repeats what
        // setAdapter already triggers.
        arrayAdapter.notifyDataSetChanged();

        // An empty response replaces the list with a message; the success listener had just made
        // the list visible, so it is hidden again here.
        if (services.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Services Available");
        }
    }

    /**
     * Decides the next screen for a selected service and passes its data on in the argument map.
     * The tests run in a fixed order: coming soon, then restrictions, then more than one program,
     * then the single-program path. Only the single-program path copies the price and program
     * fields. Later fragments receive the same map through TabsActivity.displayFragment.
     */
    private void processWashServiceSelection(CarWashServiceItem carWashServiceItem) {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + carWashServiceItem.getServiceId() + "]");

        String serviceId = carWashServiceItem.getServiceId();
        String serviceName = carWashServiceItem.getServiceName();
        String checkRestrictions = carWashServiceItem.getCheckRestrictions();
        String comingSoon = carWashServiceItem.getComingSoon();

        String programId = carWashServiceItem.getProgramId();
        String programName = carWashServiceItem.getProgramName();

        String price = carWashServiceItem.getPrice();
        String discountPrice = carWashServiceItem.getDiscountPrice();
        String perMinute = carWashServiceItem.getPerMinute();
        String preAuthorizationAmount = carWashServiceItem.getPreAuthorizationAmount();
        String hidePrice = carWashServiceItem.getHidePrice();
        String timeCharge = carWashServiceItem.getTimeCharge();
        String programCount = carWashServiceItem.getProgramCount();
        String activationMethod = carWashServiceItem.getActivationMethod();
        String nayaxMachineId = carWashServiceItem.getNayaxMachineId();

        String applyDiscount = carWashServiceItem.getApplyDiscount();
        String variablePricing = carWashServiceItem.getVariablePricing();

        String hasExtras = carWashServiceItem.getHasExtras();
        String vehicleRequired = carWashServiceItem.getVehicleRequired();
        String posType = carWashServiceItem.getPosType();
        String barcodeType = carWashServiceItem.getBarcodeType();
        String barcodePercentWidth = carWashServiceItem.getBarcodePercentWidth();

        String checkOutOfService = carWashServiceItem.getCheckOutOfService();
        String applySalesTax = carWashServiceItem.getApplySalesTax();
        String salesTaxAmount = carWashServiceItem.getSalesTaxAmount();

        String rainCheckEnabled = carWashServiceItem.getRainCheckEnabled();
        String lightShowControl = carWashServiceItem.getLightShowControl();

        // The selected service id is added before branching, so every later screen, including the
        // restrictions and program pickers, can read it.
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", serviceId);

        // A coming-soon service only shows an information dialog and stays on this screen; the id
        // written above stays in the map.
        if (comingSoon.equals("Y")) {

            // Builds the dialog with the stored context, so this branch needs the fragment to be
            // attached.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface pDialog, int which) {
                    pDialog.dismiss();
                }
            });

            alertDialog.show();

        } else if (checkRestrictions.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashServicesRestrictions", "", false, parametersMap);

        } else if (Integer.valueOf(programCount).intValue() > 1) {

            ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);

        } else {

            // Reached only for a single-program service, whose program and pricing come straight
            // from the service row. programCount must parse as an integer here: "3" goes to the
            // program picker, while "1" or "0" reach this branch.
            parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", programId);
            parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", programName);
            parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE", price);
            parametersMap.put("com.brarivio.BrariVio.KEY_DISCOUNT_PRICE", discountPrice);
            parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PER_MINUTE", perMinute);
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
            parametersMap.put("com.brarivio.BrariVio.KEY_HIDE_PRICE", hidePrice);
            parametersMap.put("com.brarivio.BrariVio.KEY_TIME_CHARGE", timeCharge);
            parametersMap.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", activationMethod);
            parametersMap.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
            parametersMap.put("com.brarivio.BrariVio.KEY_APPLY_DISCOUNT", applyDiscount);
            parametersMap.put("com.brarivio.BrariVio.KEY_VARIABLE_PRICING", variablePricing);
            parametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_REQUIRED", vehicleRequired);

            parametersMap.put("com.brarivio.BrariVio.KEY_POS_TYPE", posType);
            parametersMap.put("com.brarivio.BrariVio.KEY_BARCODE_TYPE", barcodeType);
            parametersMap.put("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

            parametersMap.put("com.brarivio.BrariVio.KEY_CHECK_OUT_OF_SERVICE", checkOutOfService);
            parametersMap.put("com.brarivio.BrariVio.KEY_APPLY_SALES_TAX", applySalesTax);
            parametersMap.put("com.brarivio.BrariVio.KEY_SALES_TAX_AMOUNT", salesTaxAmount);
            parametersMap.put("com.brarivio.BrariVio.KEY_RAIN_CHECK_ENABLED", rainCheckEnabled);

            // After pricing data is stored, extras take precedence over light shows, and both come
            // before check-in or payment.
            if (hasExtras.equals("Y")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectExtras", "", false, parametersMap);

            } else if (lightShowControl.equals("Y")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesLightShows", "", false, parametersMap);

            } else {
                // The global style flag "singleWashCheckInAfterMenu" set to "Y" inserts a check-in
                // step before payment.
                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                if (singleWashCheckInAfterMenu.isEmpty() == false && singleWashCheckInAfterMenu.equals("Y")) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap);

                } else {
                    // The payment screen name comes from Constants.PAYMENT_PROCESSOR in two steps.
                    // The first line picks one of two names, and the second overrides it when a
                    // third processor value matches. Any other setting falls through to the second
                    // name of the first line.
                    String fragmentName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
                    fragmentName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : fragmentName;
                    ((TabsActivity)getActivity()).displayFragment(fragmentName, "", false, parametersMap);
                }
            }
        }
    }

    /**
     * Requests the service list for the saved location and user, and shows "Loading..." until a
     * listener replaces it. Results arrive on the success listener, which stores the array and
     * calls refreshCarWashServices. On failure, the error listener leaves the list hidden and
     * shows an error message.
     */
    private void getCarWashServices() {
        Log.i("INFO", "Get Car Wash Services...");

        // Hides the list first so stale rows are never shown while a new request is in flight.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Location id and email come from the app's private shared preferences and default to
        // empty strings when they were never saved.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Only the email is URL-encoded, because it may contain characters such as '+' or '@'; the
        // app id and location id are inserted as they are.
        String webServiceUrl = "https://www.washservices.example/ws/mobile/getcarwashservicespurchase.php?appid=" +
                AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress);

        // Volley delivers this callback on the main thread, which is why it can touch the views
        // directly.
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + jsonResponse.toString() +"]");

                // Stored before refreshing because refreshCarWashServices reads the field, not the
                // parameter.
                jsonCarWashServices = jsonResponse;

                // Shows the list before the refresh, which may hide it again if the array is
                // empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshCarWashServices();
            }
        };

        // On error the list stays hidden; only the message text changes from "Loading..." to the
        // error notice.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");
                // The newline splits the error text over two lines inside the message view.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Anonymous subclass so each request carries the current access token as a header.
        JsonArrayRequest webServiceRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl,
                null, successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read when Volley asks for the headers, so a token refreshed between
                // creating and sending the request is still used.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is turned off so each screen visit asks the server for the current services.
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue; the response may arrive after the fragment is
        // detached, since nothing cancels it.
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    //
    // INNER ITEM CLASS
    //

    public class CarWashServiceItem {

        /**
         * Immutable holder for one service entry from the server response, with every field kept
         * as the string optString returned. Flags are compared to "Y", colours are "rgb" strings,
         * and programCount is parsed as an integer by the adapter and the selection handler.
         */
        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;

        private String programId;
        private String programName;
        private String programCount;

        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String applyDiscount;
        private String variablePricing;

        private String hasExtras;
        private String vehicleRequired;

        /**
         * These three colours are used only by the adapter to draw the row;
         * processWashServiceSelection does not forward them.
         */
        private String textColorService;
        private String gradientTopColorService;
        private String gradientBottomColorService;

        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        private String checkOutOfService;
        private String applySalesTax;
        private String salesTaxAmount;

        private String rainCheckEnabled;
        private String lightShowControl;

        /**
         * Takes all thirty values positionally, in the same order that refreshCarWashServices
         * reads them from the JSON.
         */
        public CarWashServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon,
                                  String programId, String programName, String programCount,
                                  String price, String discountPrice, String perMinute, String preAuthorizationAmount, String hidePrice,
                                  String timeCharge, String activationMethod, String nayaxMachineId, String applyDiscount,
                                  String variablePricing, String hasExtras, String vehicleRequired,
                                  String textColorService, String gradientTopColorService, String gradientBottomColorService,
                                  String posType, String barcodeType, String barcodePercentWidth,
                                  String checkOutOfService, String applySalesTax, String salesTaxAmount,
                                  String rainCheckEnabled, String lightShowControl) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;

            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;

            this.price = price;
            this.discountPrice = discountPrice;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.hidePrice = hidePrice;
            this.timeCharge = timeCharge;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.applyDiscount = applyDiscount;
            this.variablePricing = variablePricing;

            this.hasExtras = hasExtras;
            this.vehicleRequired = vehicleRequired;

            this.textColorService = textColorService;
            this.gradientTopColorService = gradientTopColorService;
            this.gradientBottomColorService = gradientBottomColorService;

            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;

            this.checkOutOfService = checkOutOfService;
            this.applySalesTax = applySalesTax;
            this.salesTaxAmount = salesTaxAmount;

            this.rainCheckEnabled = rainCheckEnabled;
            this.lightShowControl = lightShowControl;
        }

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

        public String getDiscountPrice() {
            return discountPrice;
        }

        public String getPerMinute() {
            return perMinute;
        }

        public String getPreAuthorizationAmount() {
            return preAuthorizationAmount;
        }

        public String getHidePrice() {
            return hidePrice;
        }

        public String getTimeCharge() {
            return timeCharge;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

        public String getApplyDiscount() {
            return applyDiscount;
        }

        public String getVariablePricing() {
            return variablePricing;
        }

        public String getHasExtras() {
            return hasExtras;
        }

        public String getVehicleRequired() {
            return vehicleRequired;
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

        public String getPosType() {
            return posType;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodePercentWidth() {
            return barcodePercentWidth;
        }

        public String getCheckOutOfService() {
            return checkOutOfService;
        }

        public String getApplySalesTax() {
            return applySalesTax;
        }

        public String getSalesTaxAmount() {
            return salesTaxAmount;
        }

        public String getRainCheckEnabled() {
            return rainCheckEnabled;
        }

        public String getLightShowControl() {
            return lightShowControl;
        }
    }

    //
    // CUSTOM ARRAY ADAPTER CLASS
    //

    public class CarWashServiceItemArrayAdapter extends ArrayAdapter<CarWashServiceItem> {
        /**
         * Shadows the fragment's context field, so getView and ContextCompat calls in this class
         * use the context given at construction.
         */
        private final Context context;
        private final List<CarWashServiceItem> values;
        private final int resourceId;

        /**
         * The list passed in is stored as is; it is the fragment's services list.
         */
        public CarWashServiceItemArrayAdapter(Context context, int resourceId, List<CarWashServiceItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Builds a row for one service. It sets the name and price text, hides or shows the price,
         * and chooses a background from per-service gradient colours, a global button colour or a
         * default drawable. It also attaches a click handler that routes through
         * processWashServiceSelection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Same fallback chain as in refreshCarWashServices; the adapter's own context is final
            // and set in the constructor, so the first choice is normally taken.
            Context useContext = (context != null) ? context : (getActivity() == null) ? AppManager.getInstance() : getActivity();
            LayoutInflater inflater = (LayoutInflater) useContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row each time rather than reusing convertView, so no leftover state
            // from another position can appear in the row.
            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashServiceItem carWashServiceItem = values.get(position);

            final String serviceId = carWashServiceItem.getServiceId();
            final String serviceName = carWashServiceItem.getServiceName();
            final String checkRestrictions = carWashServiceItem.getCheckRestrictions();
            final String comingSoon = carWashServiceItem.getComingSoon();

            final String programId = carWashServiceItem.getProgramId();
            final String programName = carWashServiceItem.getProgramName();
            final String programCount = carWashServiceItem.getProgramCount();

            final String price = carWashServiceItem.getPrice();
            final String discountPrice = carWashServiceItem.getDiscountPrice();
            final String perMinute = carWashServiceItem.getPerMinute();
            final String preAuthorizationAmount = carWashServiceItem.getPreAuthorizationAmount();
            final String hidePrice = carWashServiceItem.getHidePrice();
            final String activationMethod = carWashServiceItem.getActivationMethod();
            final String nayaxMachineId = carWashServiceItem.getNayaxMachineId();
            final String applyDiscount = carWashServiceItem.getApplyDiscount();
            final String variablePricing = carWashServiceItem.getVariablePricing();

            final String textColorService = carWashServiceItem.getTextColorService();
            final String gradientTopColorService = carWashServiceItem.getGradientTopColorService();
            final String gradientBottomColorService = carWashServiceItem.getGradientBottomColorService();

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + serviceId +
                    "], Service Name [" + serviceName + "], Check Restrictions [" + checkRestrictions +
                    "], Coming Soon [" + comingSoon +
                    "], Program ID [" + programId + "], Program Name [" + programName + "], Program Count [" + programCount +
                    "], Price [" + price + "]" +
                    ", Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId +
                    "], Pre Authorization Amount [" + preAuthorizationAmount + "]");

            // White is the default text colour for rows that don't supply a usable "rgb" colour.
            int textColorValue = Color.rgb(255, 255, 255);
            // The literal text "null" is skipped along with null and empty, because org.json's
            // optString turns a JSON null into that text.
            if (textColorService != null && "null".equals(textColorService) == false && textColorService.isEmpty() == false && textColorService.indexOf("rgb") >= 0) {
                textColorValue = AppManager.getInstance().getColorWithRGB(textColorService);
            }

            TextView textView1 = (TextView) rowView.findViewById(R.id.text_car_wash_item_name);
            textView1.setText(serviceName);
            textView1.setTextColor(textColorValue);

            TextView textView2 = (TextView) rowView.findViewById(R.id.text_car_wash_item_price);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // Strips ".00" so whole amounts show without cents, e.g. "12.00" becomes "12" after
            // the currency symbol.
            String priceText = currencySymbol + price.replace(".00", "");
            // The discount text is shown only when a discount applies and actually differs. For
            // example, price "12.00" with discount "9.50" gives "9.50 (Regular Price 12)", each
            // amount preceded by the currency symbol. A discounted price never gets the " per
            // minute" suffix, because that branch is then skipped.
            if (applyDiscount.equals("Y") && price.equals(discountPrice) == false) {
                priceText = currencySymbol + discountPrice.replace(".00", "") + " (Regular Price " + currencySymbol + price.replace(".00", "") + ")";
            } else if (perMinute.equals("Y")) {
                // Appended only when no discount text was built.
                priceText += " per minute";
            }

            // Global style switch that hides the price on every row regardless of each service's
            // own flags.
            String singleWashServicesHideRowPrices = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashServicesHideRowPrices");
            boolean hideRowPrices = (singleWashServicesHideRowPrices.isEmpty() == false && singleWashServicesHideRowPrices.equals("Y"));

            // A service with more than one program shows "Multiple options" instead of a price,
            // since the price is chosen on the next screen; programCount must be an integer string
            // here too.
            priceText = (Integer.valueOf(programCount).intValue() > 1) ? "Multiple options" : priceText;
            textView2.setText(priceText);
            // The price is removed with GONE for a per-service hide flag, the global switch, or
            // variable pricing. The "Multiple options" text is hidden by the same flags as well.
            textView2.setVisibility((hidePrice.equals("Y") || hideRowPrices || variablePricing.equals("Y")) ? View.GONE : View.VISIBLE);
            textView2.setTextColor(textColorValue);

            // Background choice follows a priority order: coming soon beats per-service gradient,
            // which beats the global button colour, which beats the default drawable.
            Drawable drawable = null;
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Both gradient ends must be usable "rgb" strings; with only one present the row falls
            // back to the global or default background.
            boolean hasTopGradientColor = (gradientTopColorService != null && "null".equals(gradientTopColorService) == false && gradientTopColorService.isEmpty() == false && gradientTopColorService.indexOf("rgb") >= 0);
            boolean hasBottomGradientColor = (gradientBottomColorService != null && "null".equals(gradientBottomColorService) == false && gradientBottomColorService.isEmpty() == false && gradientBottomColorService.indexOf("rgb") >= 0);
            // Coming-soon rows get the disabled background but stay clickable; the tap opens the
            // coming-soon dialog.
            if (comingSoon.equals("Y")) {
                drawable = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item_disabled);

            } else if (hasTopGradientColor == true && hasBottomGradientColor == true) {
                // Index 0 is the top colour and index 1 the bottom, matching the TOP_BOTTOM
                // orientation.
                int[] colorArray = new int[2];
                colorArray[0] = AppManager.getInstance().getColorWithRGB(gradientTopColorService);
                colorArray[1] = AppManager.getInstance().getColorWithRGB(gradientBottomColorService);
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
                ((GradientDrawable) drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) drawable).setShape(GradientDrawable.RECTANGLE);

            } else if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // A solid rounded rectangle with the same 8dp corner radius as the gradient case,
                // so rows look alike whichever style applies.
                int colorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                drawable = new GradientDrawable();
                ((GradientDrawable) drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) drawable).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) drawable).setColor(colorValue);

            } else {
                // Used when no colour source applies; this drawable differs from the disabled one
                // used for coming-soon rows.
                drawable = ContextCompat.getDrawable(context, R.drawable.background_car_wash_membership_list_item);
            }
            // Set on the whole row so the rounded shape frames both text views.
            rowView.setBackground(drawable);

            // The listener captures this row's item, so a tap always acts on the service shown
            // even though rows are rebuilt on every getView call.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Service... ID [" + serviceId + "]");

                    // Plays the click sound by hand, since the tap is handled by a plain listener
                    // on the row view rather than through the ListView's item-click callback.
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    processWashServiceSelection(carWashServiceItem);
                }
            });

            return rowView;
        }
    }
}
