/*
 * Shows the user's location groups, fetched from a web service, and opens a group's locations when
 * a row is tapped. onViewCreated loads the styled background through Picasso, wires the back
 * button, finds the list and message views and then calls getLocationGroups, which must come last
 * because it uses both views. The Volley request runs asynchronously. Its success callback stores
 * the JSON array in jsonLocationGroups and calls refreshLocationGroups, which rebuilds
 * locationGroups and a new LocationGroupArrayAdapter; failures only change the message text.
 * Because the response can arrive after onDetach nulls context, the refresh and the adapter fall
 * back to the activity or the AppManager singleton as their Context.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationGroupsFragment extends Fragment {

    /**
     * Host captured on attach and cleared on detach; it may already be null by the time the web
     * service answers.
     */
    Context context = null;
    FrameLayout frameLayout;
    /**
     * Rows currently shown; rebuilt from jsonLocationGroups on each refresh and shared with the
     * adapter.
     */
    ArrayList<LocationGroup> locationGroups = new ArrayList<>();
    /**
     * Last successful web service response, assigned only in the success callback, so
     * refreshLocationGroups must run after one.
     */
    JSONArray jsonLocationGroups;
    ListView listView;
    /**
     * Shows "Loading...", the empty-state text or the error text while listView is hidden.
     */
    TextView infoMessage;

    /**
     * Both overloads store the host through onAttachToContext, so it is set whichever callback the
     * platform version delivers.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside LocationGroupsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside LocationGroupsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside LocationGroupsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LocationGroupsFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_location_groups, container, false);
    }

    /**
     * The style values here are read with optJSONObject and optString, which return null or an
     * empty string rather than throwing, so this method needs no JSONException handling.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LocationGroupsFragment onViewCreated...");

        // load the background image with Picasso into a standalone image view, then use it as the container background
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_location_groups_container);

        // The background is applied asynchronously in this callback, with the same quarter-size
        // blur and OutOfMemoryError fallback as the lists screen.
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                String applyBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // Blur applies when the setting is missing or empty, or exactly "Y".
                if (applyBackgroundImageBlur.isEmpty() || (applyBackgroundImageBlur.isEmpty() == false && applyBackgroundImageBlur.equals("Y"))) {
                    try {

                        Bitmap bmp = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                        // Shrinking to 25% before blurring and scaling the result by 4 restores
                        // roughly the original size: 720x1280 becomes 180x320 and returns as
                        // 720x1280.
                        Bitmap smallerBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.25), (int) (bmp.getHeight() * 0.25), false);
                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallerBitmap);
                        Bitmap largerBitmap = Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth() * 4, blurredBitmap.getHeight() * 4, false);
                        backgroundImage.setImageBitmap(largerBitmap);
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    catch (OutOfMemoryError e) {

                        // On allocation failure, the unblurred drawable still in the image view is
                        // used instead.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                else {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }
            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // back button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_location_groups_back_button);
        // Always returns to the "More" screen through the host, which must be a TabsActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }
        });

        infoMessage = (TextView)view.findViewById(R.id.text_location_groups_info_message);

        listView = (ListView)view.findViewById(R.id.listview_location_groups);

        // Called only after listView and infoMessage are assigned, since it immediately hides the
        // list and writes to the message.
        getLocationGroups();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside LocationGroupsFragment onDetach...");

        super.onDetach();

        // After this, context is null, and the refresh path falls back to getActivity() or
        // AppManager.
        context = null;
    }

    /**
     * Row value for one group; the count is kept as the response text and parsed only when
     * displayed.
     */
    public class LocationGroup {

        private String groupId;
        private String groupName;
        private String locationCount;

        public LocationGroup(String groupId, String groupName, String locationCount) {

            this.groupId = groupId;
            this.groupName = groupName;
            this.locationCount = locationCount;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getLocationCount() {
            return locationCount;
        }
    }

    /**
     * Draws each LocationGroup with its name and count text, and attaches its own click listener
     * to every row instead of using ListView item clicks.
     */
    public class LocationGroupArrayAdapter extends ArrayAdapter<LocationGroup> {
        private final Context context;
        private final int resourceId;
        private final List<LocationGroup> values;

        public LocationGroupArrayAdapter(Context context, int resourceId, List<LocationGroup> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context newContext;

            // Picks a Context in this order: the adapter's context, then the host activity, then
            // the AppManager singleton, so inflation still has one after detach.
            if (context == null) {
                if (getActivity() == null) {
                    newContext = AppManager.getInstance();
                } else {
                    newContext = getActivity();
                }
            } else {
                newContext = context;
            }

            LayoutInflater inflater = (LayoutInflater)newContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(resourceId, parent, false);

            LocationGroup locationGroup = values.get(position);
            // The group id is captured as a final local so the click listener created below keeps
            // this row's id.
            final String sGroupId = locationGroup.getGroupId();
            String groupName = locationGroup.getGroupName();
            String locationCount = locationGroup.getLocationCount();

            Log.i("INFO", "Created Location Group Row... Group ID [" + sGroupId + "], Group Name [" + groupName + "], Location Count [" + locationCount + "]");

            TextView textViewGroupName = (TextView)rowView.findViewById(R.id.text_location_group_name);
            textViewGroupName.setText(groupName);

            TextView textViewGroupCount = (TextView)rowView.findViewById(R.id.text_location_group_count);
            // The count text must parse as an integer, or Integer.valueOf throws
            // NumberFormatException. Values above 1 get the plural: "3" gives "3 locations" and
            // "1" gives "1 location".
            textViewGroupCount.setText(locationCount + (Integer.valueOf(locationCount) > 1 ? " locations" : " location"));

            // Sends the group id to TabsActivity to open the "Locations" screen; getActivity()
            // must still return that activity when the tap happens.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Location Group... ID [" + sGroupId + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> newFragmentData = new HashMap<>();
                    newFragmentData.put("com.brarivio.BrariVio.KEY_LOCATION_GROUP_ID", sGroupId);
                    ((TabsActivity) getActivity()).displayFragment("Locations", "Locations", true, newFragmentData);
                }
            });

            return rowView;
        }
    }

    /**
     * Rebuilds the rows from the stored response and installs a new adapter; it expects
     * jsonLocationGroups to be set, so it is called only from the success callback.
     */
    private void refreshLocationGroups() {

        Log.i("INFO", "Refresh View");

        locationGroups.clear();

        // Each array element becomes one LocationGroup in response order; optString turns missing
        // keys into empty strings.
        for (int x = 0; x < jsonLocationGroups.length(); x++) {

            JSONObject jsonLocationGroup = jsonLocationGroups.optJSONObject(x);

            String groupId      = jsonLocationGroup.optString("groupId");
            String groupName    = jsonLocationGroup.optString("groupName");
            String locationCount = jsonLocationGroup.optString("locationCount");

            locationGroups.add(new LocationGroup(groupId, groupName, locationCount));
        }

        Context tempContext;

        // context may already be null if the response arrives after onDetach, so the activity and
        // then the AppManager singleton serve as fallbacks.
        if (context == null) {
            if (getActivity() == null) {
                tempContext = AppManager.getInstance();
            } else {
                tempContext = getActivity();
            }
        } else {
            tempContext = context;
        }

        // A fresh adapter is built on every refresh around the shared locationGroups list.
        LocationGroupArrayAdapter adapter = new LocationGroupArrayAdapter(tempContext, R.layout.list_row_location_group, locationGroups);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Only the empty case changes visibility here. The success callback has already shown the
        // list and hidden the message, so an empty response switches back to the message with "No
        // Locations Available".
        if (locationGroups.isEmpty()) {

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Locations Available");
        }
    }

    /**
     * Shows a loading state, then queues an asynchronous GET for the user's location groups;
     * results are handled by the listeners below.
     */
    private void getLocationGroups() {

        Log.i("INFO", "Get Location Groups");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // The email comes from the app's private shared preferences and defaults to an empty
        // string when none has been stored.
        String sUserEmailAddress = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // The app id and the encoded email form the query string; Uri.encode turns '@' into %40
        // and '+' into %2B so they cannot break the query.
        String sUrl = "https://www.appvendor.example/ws/mobile/getlocationgroups.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmailAddress);
        Response.Listener<JSONArray> listenerResponse = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Location Groups) = [" + response.toString() + "]");

                // The raw array is stored before refreshing because refreshLocationGroups reads it
                // from the field.
                jsonLocationGroups = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshLocationGroups();
            }
        };
        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Location Groups)... Error Message [" + error.getMessage() + "]");

                // On failure the list stays hidden from the loading state and only the message
                // text changes.
                infoMessage.setText("Error Retrieving\nLocations");
            }
        };
        JsonArrayRequest requestGetLocationGroups = new JsonArrayRequest(Request.Method.GET, sUrl, null, listenerResponse, errorResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Sends the current access token from AppManager as a custom request header.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is turned off so each visit asks the server again. The retry policy combines a
        // zero initial timeout with a negative retry count, so Volley's retry check allows no
        // second attempt.
        requestGetLocationGroups.setShouldCache(false);
        requestGetLocationGroups.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(requestGetLocationGroups);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }
}
