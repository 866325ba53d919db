package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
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
 * Class: CarWashServicesLightShowsFragment
 *
 * Fragment Controller for the Car Wash Services Light Shows fragment
 */
public class CarWashServicesLightShowsFragment extends Fragment {

    Context context;

    JSONArray jsonLightShows;
    ArrayList<LightShow> lightShows = new ArrayList<>();

    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is first attached to an Activity Context
     *
     * @param context -- Activity Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is first attached to an Activity
     *
     * @param activity -- Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Method: When Fragment is first attached to an Activity Context
     *
     * @param context -- Activity Context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When performing the initial creation of the fragment
     *
     * @param savedInstanceState -- Saved Android Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreate...");
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When fragment is first creating it's view
     *
     * @param inflater -- Layout Inflater
     * @param container -- View Group
     * @param savedInstanceState -- Saved Android Bundle
     * @return View: Root Fragment View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_light_shows, container, false);
    }

    /**
     * Fragment Life Cycle Method:
     *
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely
     * created.  The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view -- Fragment View
     * @param savedInstanceState -- Saved Android Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onViewCreated...");

        // Get Car Wash Logo Image URL from JSONObject
        JSONObject jsonCarWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");

        // Car Wash Logo Image
        String carWashLogoImageUrl = jsonCarWashServices.optString("carWashLogoImageUrl");
        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(imageView);

        // Info Message
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_light_shows_info_message);

        // List View
        listView = (ListView) view.findViewById(R.id.listview_light_shows);

        // Get Available Light Shows from Web Service
        getLightShows();

        // Animations
        Animation animFromTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animFromBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView textView = (TextView) view.findViewById(R.id.text_car_wash_services_light_shows_call_to_action);

        // The three animations are separate instances, so each view runs its own slide-in at the
        // same time.
        imageView.startAnimation(animFromTop);
        textView.startAnimation(animFromLeft);
        listView.startAnimation(animFromBottom);
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is made visible to the user
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStart...");
        super.onStart();
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is no longer visible to the user
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStop...");
        super.onStop();
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is detached from it's Activity Context.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onDetach...");
        super.onDetach();

        // Clear the Reference to the Activity Context
        context = null;
    }

    /**
     * Method: Refresh Light Shows
     */
    private void refreshLightShows() {
        Log.i("INFO", "Refresh Light Shows...");

        // Clear the LightShow ArrayList
        lightShows.clear();

        //
        // Iterate over JSONArray jsonLightShows to populate LightShows
        //
        for (int i = 0; i < jsonLightShows.length(); i++) {
            // optJSONObject returns null for an element that is not an object, and the following
            // reads would then throw.
            JSONObject jsonObject = jsonLightShows.optJSONObject(i);

            String sLightShowId = jsonObject.optString("lightShowId");
            String sShowName = jsonObject.optString("showName");
            String sShowDescription = jsonObject.optString("showDescription");
            String sShowImageUrl = jsonObject.optString("showImageUrl");

            lightShows.add(new LightShow(sLightShowId, sShowName, sShowDescription, sShowImageUrl));
        }

        // Context for ArrayAdapter
        Context arrayAdapterContext = (context == null) ? ((getActivity() == null) ? AppManager.getInstance() : getActivity()) : context;

        // Create Custom ArrayAdapter<LightShow>
        LightShowArrayAdapter lightShowArrayAdapter = new LightShowArrayAdapter(arrayAdapterContext, R.layout.list_row_light_show, lightShows);

        // A fresh adapter is set on every refresh instead of reusing one, so the extra notify call
        // only repeats the initial bind.
        listView.setAdapter(lightShowArrayAdapter);
        lightShowArrayAdapter.notifyDataSetChanged();

        // An empty array replaces the list with a message. Because onResponse made the list
        // visible just before, this call hides it again.
        if (lightShows.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Light Shows Available");
        }
    }

    /**
     * Method: Get Light Shows
     */
    private void getLightShows() {
        Log.i("INFO", "Get Light Shows...");

        // The list starts hidden and the message shown; only a successful response reverses this.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String carWashLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Set the Complete URL Web Service Call
        String url =  "https://www.mobile-api.example/ws/mobile/getlightshows.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + carWashLocationId + "&email=" + Uri.encode(emailAddress);

        Response.Listener<JSONArray> wsSuccessResponseHandler = new Response.Listener<JSONArray>() {
            /**
             * When Web Service returns a response
             *
             * @param response -- Successful response from the web service
             */
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Light Shows) = [" + response.toString() + "]");

                // The response is kept in a field so refreshLightShows can rebuild the rows from
                // it.
                jsonLightShows = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshLightShows();
            }
        };

        Response.ErrorListener wsErrorResponseHandler = new Response.ErrorListener() {
            /**
             * Handle Error Responses from the Volley Request
             *
             * @param error -- VolleyError
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Light Shows)... Error Message [" + error.getMessage() + "]");

                // On error the list stays hidden; only the message text changes from "Loading..."
                // to the error.
                infoMessage.setText("Error Retrieving\nLight Shows");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, wsSuccessResponseHandler, wsErrorResponseHandler) {
            /**
             * Passing some request headers
             *
             * @return Map containing Custom Request Headers
             *
             * @throws AuthFailureError
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The access token is read when the request is sent, not when it is built.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Caching is turned off so every visit asks the server again.
        jsonArrayRequest.setShouldCache(false);
        // This sets a timeout of 0 ms, a retry count of -1 and a backoff multiplier of 1, as
        // passed to Volley's DefaultRetryPolicy.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));

        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Class: LightShow
     *
     * Data model class for housing pertinent LightShow fields
     */
    public class LightShow {
        /**
         * These are immutable values copied from one JSON element; missing keys become empty
         * strings through optString.
         */
        private String lightShowId;
        private String showName;
        private String showDescription;
        private String showImageUrl;

        // Constructor
        public LightShow(String lightShowId, String showName, String showDescription, String showImageUrl) {
            super();
            this.lightShowId = lightShowId;
            this.showName = showName;
            this.showDescription = showDescription;
            this.showImageUrl = showImageUrl;
        }

        // Getters
        public String getLightShowId() {
            return this.lightShowId;
        }

        public String getShowName() {
            return this.showName;
        }

        public String getShowDescription() {
            return this.showDescription;
        }

        public String getShowImageUrl() {
            return this.showImageUrl;
        }
    }

    /**
     * Class: LightShowArrayAdapter
     *
     * Custom ArrayAdapter needed to associate unique Parameter Values for each row
     */
    public class LightShowArrayAdapter extends ArrayAdapter<LightShow> {


        private final Context context;
        private final int resourceId;
        private final List<LightShow> values;

        /**
         * Custom ArrayAdapter<LightShow> Constructor
         *
         * @param context -- Activity Context
         * @param resourceId -- Resource ID of Custom List Row Layout
         * @param values -- List of LightShow objects
         */
        public LightShowArrayAdapter(Context context, int resourceId, List<LightShow> values) {
            super (context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Create Custom List Row View for a LightShow
         *
         * @param position -- List Item Position
         * @param convertView -- Cached Convert View (if available)
         * @param parent -- Parent View Group
         * @return Row View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The adapter's context field is final and set in the constructor, so this fallback
            // only applies when null was passed in.
            Context arrayAdapterContext = (context == null) ? ((getActivity() == null) ? AppManager.getInstance() : getActivity()) : context;
            LayoutInflater layoutInflater = (LayoutInflater) arrayAdapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused, so every call inflates a new row and starts a new image
            // load.
            View listRowView = layoutInflater.inflate(resourceId, parent, false);

            LightShow lightShow = values.get(position);

            final String sLightShowId = lightShow.getLightShowId();
            final String showName = lightShow.getShowName();
            final String showDescription = lightShow.getShowDescription();
            final String showImageUrl = lightShow.getShowImageUrl();

            Log.i("INFO", "Created Light Show Row... Light Show ID [" + sLightShowId + "], Show Name [" + showName + "], Show Description [" + showDescription + "], Show Image URL [" + showImageUrl + "]");

            // Light Show Image
            ImageView imageView = (ImageView) listRowView.findViewById(R.id.img_light_show_image);

            // The corner radius is converted from 8 dp to pixels before being passed to the
            // builder.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(AppManager.getInstance().getPixelValueFromDpValue(8))
                    .oval(false)
                    .build();

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Picasso.with(this.context)
                    .load(showImageUrl)
                    .placeholder(R.drawable.light_show_loading)
                    .transform(transformation)
                    .into(imageView);

            TextView nameText = (TextView) listRowView.findViewById(R.id.text_light_show_name);
            nameText.setText(showName);

            TextView descriptionText = (TextView) listRowView.findViewById(R.id.text_light_show_description);
            descriptionText.setText(showDescription);

            listRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Light Show... ID [" + sLightShowId+ "]");

                    // Play Sound Effect
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // This changes the map held in this fragment's arguments, so the added light
                    // show id stays in it after this click. The map must be present in the
                    // arguments, or the put throws.
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    parametersMap.put("com.brarivio.BrariVio.KEY_LIGHT_SHOW_ID", sLightShowId);

                    String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");

                    // Single-wash Check in After Menu Configured
                    if ((!singleWashCheckInAfterMenu.isEmpty()) && (singleWashCheckInAfterMenu.equals("Y"))) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap);
                    }
                    else {
                        String paymentFragmentId = "CarWashServicesPaymentStripe";

                        // Stripe is the default; each later line replaces it only when the
                        // configured processor matches, so an unlisted processor stays on Stripe.
                        paymentFragmentId = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : paymentFragmentId;
                        paymentFragmentId = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : paymentFragmentId;

                        // Display Payment Screen
                        ((TabsActivity) getActivity()).displayFragment(paymentFragmentId, "", false, parametersMap);
                    }
                }
            });

            return listRowView;
        }
    }
}
