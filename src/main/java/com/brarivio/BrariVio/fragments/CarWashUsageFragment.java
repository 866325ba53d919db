/*
 * Shows the signed-in user's car wash usage history as a list, or sends a signed-out user to the
 * account overview screen. Once the view exists, onViewCreated checks a stored login flag. For a
 * signed-in user it styles the screen, then getCarWashUsage sends a GET request. The JSON array
 * reply is kept in jsonCarWashUsage, and refreshUsage turns it into CarWashUsageItem objects. The
 * inner adapter draws each item as a row, turning source and price into a label and formatting the
 * millisecond timestamp. The context saved in onAttach is cleared in onDetach, so code that runs
 * after the network reply falls back to the activity or the AppManager instance.
 */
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
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects arguments holding FRAGMENT_ID, MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON; onViewCreated
 * reads them with no null check on getArguments().
 */
public class CarWashUsageFragment extends Fragment {

    public CarWashUsageFragment() {
        // Required empty public constructor
    }

    /**
     * Host context, set on attach and set to null on detach, so readers must handle null.
     */
    Context context;
    /**
     * Last reply from the usage service; refreshUsage reads it only after the success listener has
     * stored it.
     */
    JSONArray jsonCarWashUsage;
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;
    /**
     * Reused across refreshes and cleared each time, so the same list object backs every adapter
     * created.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<>();

    /**
     * The platform's Context overload calls the Activity overload itself, so on newer platforms
     * the same context is stored twice; older platforms call only the Activity version.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where both onAttach overloads record the host context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        View fragmentView = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
        return fragmentView;
    }

    /**
     * All setup waits until here because it needs the inflated view and the fragment arguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");
        SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = appPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN",false);
        String prevTabId = getArguments().getString("FRAGMENT_ID");
        String navBarTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean showBackArrow = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (!userLoggedIn) {
            // Not signed in: show the account overview, remembering this screen for after login
            HashMap<String, String> params = new HashMap<>();
            params.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", prevTabId);
            params.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", navBarTitle);
            // The flag is kept as the text "Y" or "N" because the params map holds only strings.
            String backFlag = (showBackArrow) ? "Y" : "N";
            params.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", backFlag);
            params.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            params.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");
            params.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            params.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            params.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", showBackArrow, params);
        } else {
            // Screen styling comes from the shared app content; a missing "styles" object gives
            // null here.
            JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
            final String backgroundImageUrl = jsonStyles.optString("viewBackgroundImageUrl");
            // Picasso loads into this ImageView, which is never added to the layout; it only holds
            // the image until onSuccess copies its drawable to the frame. On error the frame keeps
            // its layout background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_usage_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });


            // Runs after the click listener is set, so only the image and appearance change, not
            // the behavior.
            AppManager.getInstance().configureBackButtonImage(context,backButton);

            listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);

            TextView navBarTitleLabel = (TextView) view.findViewById(R.id.top_toolbar_car_wash_usage_title);
            navBarTitleLabel.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_USAGE_HISTORY"));

            RelativeLayout navBar = (RelativeLayout) view.findViewById(R.id.top_toolbar_car_wash_usage);
            AppManager.getInstance().configureNavigationBarAppearance(context, navBar, navBarTitleLabel, backButton);

            // The fetch starts only for signed-in users, since the request uses the stored email
            // and access token.
            getCarWashUsage();
        }
    }

    /**
     * Clearing the context here is why refreshUsage and getView check for null before using it.
     */
    @Override
    public void onDetach(){
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Rebuilds the list from jsonCarWashUsage and attaches a new adapter each time. Missing keys
     * become empty strings through optString.
     */
    private void refreshUsage() {
        Log.i("INFO", "Refresh Usage");
        carWashUsageList.clear();

        for (int i = 0; i < jsonCarWashUsage.length(); i++) {
            JSONObject jsonCarWashUsageItem = jsonCarWashUsage.optJSONObject(i);
            String programName = jsonCarWashUsageItem.optString("programName");
            String source = jsonCarWashUsageItem.optString("source");
            String locationName = jsonCarWashUsageItem.optString("locationName");
            String price = jsonCarWashUsageItem.optString("price");
            String createDateTimeUTC = jsonCarWashUsageItem.optString("createDateTimeUTC");
            CarWashUsageItem carWashUsageItem = new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC);
            carWashUsageList.add(carWashUsageItem);
        }

        // The reply can arrive after onDetach, so the fallback order is saved context, then
        // getActivity(), then the AppManager instance.
        Context activityContext = this.context;
        if (activityContext == null) {
            if (getActivity() == null) {
                activityContext = AppManager.getInstance();
            } else {
                activityContext = getActivity();
            }
        }
        CarWashUsageItemArrayAdapter arrayAdapter = new CarWashUsageItemArrayAdapter(activityContext, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        // When the list is empty, the list is hidden again and a message is shown in its place.
        if (carWashUsageList.isEmpty()) {
            String defaultEmptyMessage = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_NO_USAGE_YET");
            String customEmptyMessage = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage");
            // A custom message is used unless it is empty or the text "null" (what optString gives
            // for a JSON null). For example, "" falls back to the localized STRING_NO_USAGE_YET
            // text.
            String emptyMessage = (!customEmptyMessage.isEmpty() && !customEmptyMessage.equals("null")) ? customEmptyMessage : defaultEmptyMessage;
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(emptyMessage);
        }
    }

    /**
     * Shows "Loading..." with the list hidden, then queues the request. The reply is handled later
     * on the listeners below.
     */
    private void getCarWashUsage() {
        Log.i("INFO", "Get Car Wash Usage");
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences appPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // With no saved email, an empty string is sent and the request still goes out.
        String email = appPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://services.example/ws/app/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email);

        Response.Listener successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                // The reply is stored before refreshUsage runs, because refreshUsage reads the
                // field, not the argument.
                jsonCarWashUsage = response;
                refreshUsage();
            }
        };

        // On failure a log entry is written and the info message shows an error text in place of
        // "Loading..."; the list stays hidden.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Unable to load your usage history.\nPlease try again later.");
            }
        };

        // getHeaders is overridden so the current access token from AppManager is read when the
        // request is sent, not when it is built.
        JsonArrayRequest getCarWashUsageReq = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so each visit fetches fresh history, not a stored reply.
        getCarWashUsageReq.setShouldCache(false);
        // A zero initial timeout and a retry count of -1 mean a failed attempt is not retried; the
        // error listener runs after the first failure.
        getCarWashUsageReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(getCarWashUsageReq);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Inner (non-static) class so getView can call the fragment's getActivity() when its own
     * context is null.
     */
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashUsageItem> values;
        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on every call and ignores convertView. It fills the program name, the
         * location (only when the app has more than one location), a source label and a formatted
         * time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context activityContext = this.context;
            if (activityContext == null) {
                if (getActivity() == null) {
                    activityContext = AppManager.getInstance();
                } else {
                    activityContext = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashUsageItem carWashUsageItem = values.get(position);

            TextView textViewCarWashProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textViewCarWashProgramName.setText(carWashUsageItem.getProgramName());

            JSONArray jsonArrayLocations = AppManager.getInstance().appContent.optJSONArray("locations");
            // With zero or one configured location the location name is hidden, since it would be
            // the same on every row.
            int visibility = (jsonArrayLocations.length() <= 1) ? View.GONE : View.VISIBLE;

            TextView textViewLocationName = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            textViewLocationName.setText(carWashUsageItem.getLocationName());
            textViewLocationName.setVisibility(visibility);

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // Price "" gives "One-Time Purchase". Price "9.99" with symbol "$" gives "One-Time
            // Purchase ($9.99)". The two lines below then override this for MEMBER ("Membership
            // Use") and FLEET ("Fleet Account Use"), and any other source keeps the purchase text.
            String usageSource = carWashUsageItem.getPrice().equals("") ? "One-Time Purchase" : "One-Time Purchase" + " (" + currencySymbol + carWashUsageItem.getPrice() + ")";
            usageSource = carWashUsageItem.getSource().equals("MEMBER") ? "Membership Use" : usageSource;
            usageSource = carWashUsageItem.getSource().equals("FLEET") ? "Fleet Account Use" : usageSource;
            TextView textViewUsageAmount = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            textViewUsageAmount.setText(usageSource);

            TextView textViewCarWashUsageDateTime = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);
            // The value is read as epoch milliseconds and shown in the device's default time zone
            // as day, short month and year, with the 12-hour time on a second line. An empty or
            // non-numeric value makes Long.valueOf throw NumberFormatException.
            String dateTimeStr = new SimpleDateFormat("d MMM yyyy\nh:mm a").format(new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC())));
            textViewCarWashUsageDateTime.setText(dateTimeStr);
            return rowView;
        }
    }

    /**
     * Holds one usage record's fields exactly as strings from the JSON; nothing is parsed until
     * getView formats it.
     */
    public class CarWashUsageItem {
        private String programName;
        private String source;
        private String locationName;
        private String price;
        /**
         * Epoch milliseconds kept as text; getView converts it with Long.valueOf.
         */
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return programName;
        }

        public String getSource() {
            return source;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getPrice() {
            return price;
        }

        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }
    }
}
