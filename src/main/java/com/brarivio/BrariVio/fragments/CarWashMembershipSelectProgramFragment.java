/*
 * Shows the wash programs offered for the chosen location and service and lets the user pick one.
 * onViewCreated styles the screen, reads the argument map and calls getCarWashPrograms, which
 * sends a Volley GET request. The JSON array that comes back is kept in jsonCarWashPrograms, and
 * refreshCarWashPrograms filters it into the programs list that the row adapter renders. Tapping a
 * row writes the chosen program into that same argument map and asks TabsActivity to show the next
 * screen. The view fields must be bound before the request is sent, because the loading state and
 * both response callbacks use them.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------
public class CarWashMembershipSelectProgramFragment extends Fragment
{
    //-------------------------------------------------------------------------
    Context context;
    /**
     * Raw server response, set only in the success callback and read only by
     * refreshCarWashPrograms.
     */
    JSONArray jsonCarWashPrograms;
    ListView listView;
    TextView infoMessage, restrictionsMessage;
    FrameLayout frameLayout;
    /**
     * The adapter is built over this same list object, so refreshCarWashPrograms rebuilds it in
     * place instead of replacing it.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();

    //-------------------------------------------------------------------------
    @Override
    public void onAttach(Context context)
    {
        // The platform's default onAttach(Context) calls onAttach(Activity) when there is a host
        // activity, so both overloads can store the same object. On older APIs only the Activity
        // overload is called.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    //-------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    //-------------------------------------------------------------------------
    private void onAttachToContext(Context context)
    {
        // The network callback checks this field for null to tell whether the fragment is still
        // attached.
        this.context = context;
    }

    //-------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onCreate...");
    }

    //-------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_membership_select_program, container, false);
    }

    //-------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onViewCreated...");

        try
        {
            // getJSONObject and getString throw JSONException when a key is missing, which skips
            // every remaining step of this method, including the program request.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only serves as Picasso's target and
            // holds the decoded drawable, which is then used as the container background.
            ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_select_program_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // The blur is on when the style value is empty (or missing, since optString
                    // returns "") or exactly "Y". Any other value, such as "N" or "y", shows the
                    // image unblurred.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    boolean blurImageInApp = ((viewBackgroundImageBlur.isEmpty()) || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")));

                    if(blurImageInApp)
                    {
                        try
                        {
                            // Blurring a quarter-size copy and scaling it back up costs less
                            // memory and time than blurring at full size. For example, 1080x1920
                            // becomes 270x480, is blurred, then becomes 1080x1920 again.
                            // Truncation can shrink odd sizes: a width of 1081 becomes 270 and
                            // then 1080.
                            Bitmap bm = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            float bm_sm_fac = (float) 0.25;
                            float bm_lg_fac = (float) 4.0;

                            /* Scale Down Bitmap */
                            Bitmap bm_sm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth()  * bm_sm_fac), (int) (bm.getHeight() * bm_sm_fac), false);

                            /* Apply Blur Effect to Scaled Down Bitmap */
                            bm_sm = AppManager.getInstance().blurImage(bm_sm);

                            /* Scale Up Bitmap */
                            bm_sm = Bitmap.createScaledBitmap(bm_sm, (int) (bm_sm.getWidth() * bm_lg_fac), (int) (bm_sm.getHeight() * bm_lg_fac), false);

                            /* Create Bitmap Drawable to Use for Background Image */
                            backgroundImage.setImageBitmap(bm_sm);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch(OutOfMemoryError e)
                        {
                            // If memory runs out, the unblurred image is used so the background
                            // still appears.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On a failed load only a log line is written, and the container keeps its
                    // layout background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // The logo load has no callback, so a failed load just leaves the ImageView as the
            // layout defines it.
            Picasso.with(context).load(logoImageUrl).into(logoImage);

            // The same map object is updated later in the row click handler and passed on to the
            // next screen.
            final HashMap parameters = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Retrieve Location Name and selected Service ID from Parameters Map
            String locationName = (String) parameters.get("com.brarivio.BrariVio.KEY_LOCATION_NAME");

            // Set Location Name in Text
            TextView locationTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_location_name);
            // setText(null) clears the field, so a missing location name shows an empty label.
            locationTextView.setText(locationName);

            // Other Interface Elements
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_program_info_message);
            restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_program_restrictions_message);
            listView = (ListView) view.findViewById(R.id.listview_car_wash_membership_programs);

            // This call must come after infoMessage, restrictionsMessage and listView are
            // assigned, because it changes their visibility at once to show the loading state.
            getCarWashPrograms((String) parameters.get("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID"));

            TextView programQuestion = (TextView) view.findViewById(R.id.text_car_wash_membership_program_question);

            // Color Changes
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // A text color is applied only when the style string contains "rgb". Otherwise the
            // layout colors stay. The info message is never recolored here.
            if(!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                programQuestion.setTextColor(color);
                locationTextView.setTextColor(color);
                restrictionsMessage.setTextColor(color);
            }

            // Animations
            Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // This looks up the same view id as listView, so the animation runs on the list that
            // the network callbacks show and hide.
            ListView listViewPrograms = (ListView) view.findViewById(R.id.listview_car_wash_membership_programs);

            logoImage.startAnimation(animationSlideInTopFadeIn);
            locationTextView.startAnimation(animationSlideInLeftFadeIn);
            // The location label and the question share one Animation instance, so they slide in
            // together.
            programQuestion.startAnimation(animationSlideInLeftFadeIn);
            listViewPrograms.startAnimation(animationSlideInBottomFadeIn);
        }
        catch(JSONException e)
        {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public void onDetach()
    {
        // Clearing context after super.onDetach makes any late network response return early
        // instead of building an adapter.
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onDetach...");

        super.onDetach();

        context = null;
    }

    //-------------------------------------------------------------------------
    public class CarWashMembershipProgramItem
    {
        /**
         * Each field holds the optString value from the server, so a missing key is stored as an
         * empty string, never null.
         */
        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        /**
         * Passed on unchanged in the argument map when the row is tapped.
         */
        private String nayaxMachineId;

        public CarWashMembershipProgramItem(String programId, String programName, String checkRestrictions, String allowRestrictions, String activationMethod, String nayaxMachineId)
        {
            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        public String getProgramId()
        {
            return programId;
        }

        public String getProgramName()
        {
            return programName;
        }

        public String getCheckRestrictions() { return checkRestrictions; }

        public String getAllowRestrictions()
        {
            return allowRestrictions;
        }

        public String getActivationMethod()
        {
            return activationMethod;
        }

        public String getNayaxMachineId()
        {
            return nayaxMachineId;
        }
    }

    //-------------------------------------------------------------------------
    private void refreshCarWashPrograms()
    {
        Log.i("INFO", "Refresh Car Wash Programs...");

        // Check for restrictions
        final HashMap parameters = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The flag is a string in the argument map. Only the exact value "Y" counts as having
        // restrictions. Null or any other value shows every program.
        String restrictionsFound = (String) parameters.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");

        try
        {
            // Remove all existing elements
            programs.clear();

            for(int i = 0; i < jsonCarWashPrograms.length(); i++)
            {
                // getJSONObject throws when an element is not an object. The catch below then
                // swaps the whole list for an error message, even if some rows were already
                // collected.
                JSONObject jsonProgramItem = jsonCarWashPrograms.getJSONObject(i);

                String programId = jsonProgramItem.optString("programId");
                String programName = jsonProgramItem.optString("programName");
                String checkRestrictions = jsonProgramItem.optString("checkRestrictions");
                String allowRestrictions = jsonProgramItem.optString("allowRestrictions");
                String activationMethod = jsonProgramItem.optString("activationMethod");
                String nayaxMachineId = jsonProgramItem.optString("nayaxMachineId");
                boolean addProgramToList = false;

                // With restrictions, only programs whose allowRestrictions is exactly "Y" are
                // kept. For example, for three programs with "Y", "N" and a missing key, one row
                // is shown. Without restrictions all three are shown.
                if(restrictionsFound != null && restrictionsFound.equals("Y"))
                {
                    // Only Add Washes that Allow Restrictions
                    if(allowRestrictions.equals("Y"))
                    {
                        addProgramToList = true;
                    }
                }
                else
                {
                    // Add All Washes
                    addProgramToList = true;
                }

                if(addProgramToList)
                {
                    programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId));
                }
            }

            // Setup Array Adapter for Car Wash Programs List View
            CarWashMembershipProgramItemArrayAdapter arrayAdapter = new CarWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, programs);
            listView.setAdapter(arrayAdapter);

            // The success callback has already made the list visible. This branch hides it again
            // when filtering leaves nothing, for instance when every program refuses restrictions.
            if(programs.isEmpty())
            {
                // Hide List View
                listView.setVisibility(View.GONE);

                // Display Info Message
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            // Display Restrictions Message
            restrictionsMessage.setVisibility((restrictionsFound != null && restrictionsFound.equals("Y")) ? View.VISIBLE : View.GONE);
        }
        catch(JSONException e)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            // Hide List View
            listView.setVisibility(View.GONE);

            // Display Info Message
            infoMessage.setVisibility(View.VISIBLE);
            // Any JSON failure shows this message instead of a partial list.
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    //-------------------------------------------------------------------------
    private void getCarWashPrograms(String serviceId)
    {
        // Puts the screen into its loading state, builds the query and queues the request. Results
        // arrive later through the two callbacks defined below.
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + serviceId + "]");

        // Hide List View
        listView.setVisibility(View.GONE);

        // Hide Restrictions Message
        restrictionsMessage.setVisibility(View.GONE);

        // Display Info Message
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // A missing stored location id gives an empty string, so the query still carries the
        // locationid parameter with no value.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // The values are appended without URL encoding. A null serviceId becomes the text "null"
        // in the query.
        String url = "https://www.appservices.example/ws/mobile/getcarwashprograms.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&serviceid=" + serviceId;

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");

                // The fragment has been detached, so there is no context for the list adapter.
                if(context == null)
                {
                    return;
                }

                // Keeps the whole array. refreshCarWashPrograms decides which elements become
                // rows.
                jsonCarWashPrograms = response;

                // Display List View
                listView.setVisibility(View.VISIBLE);

                // Hide Info Message
                infoMessage.setVisibility(View.GONE);

                // Refresh Car Wash Programs
                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // Only the text changes. The info message is already visible and the list hidden
                // from the loading state, so the error text replaces "Loading...".
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        // Turning off the cache makes each visit fetch the program list again from the server.
        request.setShouldCache(false);
        // The initial timeout is zero and the retry limit is -1. Volley allows a retry only while
        // its retry count stays at or below that limit, so a failed request is never retried.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Queue
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    //-------------------------------------------------------------------------
    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem>
    {
        /**
         * Kept separately from ArrayAdapter's own context so getView can check it for null and
         * fall back.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public CarWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values)
        {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Falls back from the adapter's context to the host activity and then to the
            // AppManager instance, so inflation always has a context.
            Context itemContext = this.context;

            if(itemContext == null)
            {
                if(CarWashMembershipSelectProgramFragment.this.getActivity() == null)
                {
                    itemContext = AppManager.getInstance();
                }
                else
                {
                    itemContext = CarWashMembershipSelectProgramFragment.this.getActivity();
                }
            }

            // convertView is ignored, so each call inflates a new row. This keeps every row's
            // click handler tied to its own item.
            View rowView = ((LayoutInflater) itemContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceId, parent, false);
            CarWashMembershipProgramItem item = values.get(position);
            final String sProgramId = item.getProgramId();
            final String sProgramName = item.getProgramName();
            final String sCheckRestrictions = item.getCheckRestrictions();
            final String sAllowRestrictions = item.getAllowRestrictions();
            final String sActivationMethod = item.getActivationMethod();
            final String sNayaxMachineId = item.getNayaxMachineId();
            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // Program Name
            TextView programNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);
            programNameTextView.setText(sProgramName);

            // Row Chevron
            ImageView rowChevron = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is tinted white no matter which background is chosen.
            rowChevron.setColorFilter(Color.rgb(255, 255, 255));

            GradientDrawable gradientDrawable = null;
            Drawable background = null;

            // Background
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A configured "rgb" style gives a rounded rectangle in that color with 8 dp corners.
            // Otherwise the app's bundled list item drawable is used.
            if(!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
            {
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                gradientDrawable = new GradientDrawable();

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);

                background = gradientDrawable;
            }
            else
            {
                // This uses ArrayAdapter.getContext(), which is the context passed to the
                // constructor, not the fallback chosen above.
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(background);

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The selection is written into the fragment's own argument map, so the keys
                    // stay there if the user returns to this screen.
                    HashMap parameters = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parameters.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parameters.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                    // The match is exact and case-sensitive. Only "nayax" opens the machine
                    // screen. Any other value, including an empty one, opens the wash code screen.
                    if(sActivationMethod.equals("nayax"))
                    {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipNayax", "", false, parameters);
                    }
                    else
                    {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipWashCode", "", false, parameters);
                    }
                }
            });

            // The row view is returned with its background and click handler already set.
            return rowView;
        }
    }
}
