/*
 * Shows the signed-in user's car wash book washes as a tappable list and lets them pick one
 * unredeemed wash to redeem. onViewCreated chooses a route: a signed-out user goes to the account
 * overview, a saved wash code goes to the wash code screen, and otherwise the view is set up and
 * getUserWashBookWashes fetches the washes. The response is stored in jsonWashBookWashes, and
 * refreshView rebuilds washBookWashes and a fresh adapter, then calls refreshRedeemButton. Tapping
 * a row stores selectedWashId and selectedWashBookId and redraws the list, and Redeem hands both
 * ids to the check-in screen. An empty list jumps once to the book selection screen, sending a
 * skipped-once flag of "Y".
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.brarivio.BrariVio.utilities.ExpandableHeightListView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashBooksFragment extends Fragment
{
    /**
     * Set by whichever onAttach overload runs and cleared in onDetach. Code that can run after
     * detach, such as refreshView from a network callback, must fall back to another context when
     * this is null.
     */
    Context context;

    /**
     * Raw array from the last successful request. It stays null until the first response arrives,
     * and refreshView treats null the same as an empty array.
     */
    JSONArray jsonWashBookWashes = null;

    FrameLayout frameLayout;
    ExpandableHeightListView listView;
    TextView viewAvailableWashBooksButton;
    TextView infoMessage;

    Button redeemButton;

    /**
     * Both stay null until a row for an unredeemed wash is tapped, and Redeem refuses to navigate
     * unless both are set. refreshView rebuilds only the list, so the selection survives a redraw.
     */
    String selectedWashId = null;
    String selectedWashBookId = null;

    /**
     * Cleared and refilled from jsonWashBookWashes on each refreshView. Each new adapter is built
     * over this list, and refreshRedeemButton counts unredeemed entries in it.
     */
    ArrayList<WashBookWash> washBookWashes = new ArrayList<>();

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads store the same context, so the field is set whichever overload the platform
     * calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashBooksFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashBooksFragment onViewCreated...");

        // The login flag defaults to false, so a missing preference is treated as signed out.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // Assumes the fragment was created with an arguments bundle; getArguments is dereferenced
        // with no null check.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // The requested fragment id, menu title and back-button choice are packed into the map
        // under pre-login keys. The map holds only Strings, so the boolean is sent as "Y" or "N".
        if (!userLoggedIn)
        {
            // Redirect to Account Overview Screen...
            HashMap<String,String> parametersMap = new HashMap<>();
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MEMBER_SIGN_UP"));
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
        }
        else
        {
            // USER IS                                     L O G G E D          I N  /  R E G I S T E R E D
            String savedWashCode = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_WASH_BOOK", "");
            // When a wash code is saved, none of the views below are looked up and no request is
            // made, so listView, infoMessage and redeemButton stay unset for this instance.
            if (!savedWashCode.isEmpty())
            {
                // A wash code is already saved, show the Wash Code screen...
                ((TabsActivity)getActivity()).displayFragment("CarWashBooksWashCode", "", false, null);
            }
            else
            {
                // 1. Set background content...
                final String viewBackgroundImageUrl = "" + AppManager.getInstance().
                        appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout. It only receives Picasso's
                // asynchronous load, and on success its drawable becomes the container background.
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_books_container);
                Picasso.with(view.getContext()).load(viewBackgroundImageUrl).
                        into(backgroundImage, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }

                            @Override
                            public void onError()
                            {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                // 2. Initialize the Components...
                listView = (ExpandableHeightListView) view.findViewById(R.id.listview_wash_book_washes);
                infoMessage = (TextView) view.findViewById(R.id.text_car_wash_books_info_message);
                TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_books_title);

                // Toolbar title comes from the menu item, the previous screen or the default...
                String previousToolbarTitle = "";
                String defaultTitle = "My Wash Books";
                final Map<String, Serializable> parametersMap = (Map<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // Priority is the menu item title, then the previous title from the parameters
                // map, then the default. For example, an empty menu title with a map holding "Wash
                // Books" gives "Wash Books".
                if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty())
                {
                    previousToolbarTitle = getArguments().getString("MENU_ITEM_TITLE");
                }
                else if (parametersMap != null)
                {
                    previousToolbarTitle = (String)parametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE");
                }
                else
                {
                    previousToolbarTitle = defaultTitle;
                }

                // This also covers a map that has no previous title, whether the value is null or
                // empty.
                if (previousToolbarTitle == null || previousToolbarTitle.isEmpty())
                {
                    previousToolbarTitle = defaultTitle;
                }

                topToolbarTitle.setText(previousToolbarTitle);

                // A final copy so the anonymous click listeners can capture it. It is passed on to
                // the selection screen as its previous toolbar title.
                final String sToolbarTitle = previousToolbarTitle;
                TextView topToolbarAddBook = (TextView) view.findViewById(R.id.top_toolbar_car_wash_books_add_book);
                // The add-book label and the view-available label both lead to the same selection
                // screen; only this one plays the click sound.
                topToolbarAddBook.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed ADD WASH BOOK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        viewWashBooksButtonPressed(sToolbarTitle);
                    }
                });

                viewAvailableWashBooksButton = (TextView) view.findViewById(R.id.text_view_available_wash_books);
                viewAvailableWashBooksButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed VIEW AVAILABLE WASH BOOKS");
                        viewWashBooksButtonPressed(sToolbarTitle);
                    }
                });

                redeemButton = (Button)view.findViewById(R.id.button_wash_book_wash_redeem);
                redeemButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed REDEEM");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        // The dialog is built with the context field, which holds the attached
                        // context while the fragment is on screen.
                        if (selectedWashId == null || selectedWashBookId == null)
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Oops!");
                            alertDialog.setMessage("Please tap on and select an available wash to redeem first before tapping the Redeem button.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                        else
                        {
                            // Both ids travel as Strings in the map, and the check-in screen is
                            // shown with a back button.
                            HashMap<String, String> parametersMap = new HashMap<>();
                            parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_ID", selectedWashBookId);
                            parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_WASH_ID", selectedWashId);
                            ((TabsActivity) getActivity()).displayFragment("CarWashBooksCheckIn", "", true, parametersMap);
                        }
                    }
                });

                // On a new instance washBookWashes is still empty here, so the button starts
                // disabled until the data arrives.
                refreshRedeemButton();

                // 3. Get the user's wash book washes, if any...
                getUserWashBookWashes();
            }
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashBooksFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashBooksFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashBooksFragment onDetach...");
        super.onDetach();
        // Clearing the context makes later callbacks use the activity or application fallback
        // instead of a detached context.
        this.context = null;
    }

    /**
     * Marks the book-selection visit as already skipped and forwards the toolbar title. The
     * selection screen is shown without a back button.
     */
    private void viewWashBooksButtonPressed(String previousToolbarTitle)
    {
        Log.i("INFO", "View Wash Books Button Pressed");
        HashMap<String, String> parametersMap = new HashMap<>();
        parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_BOOKS_SKIPPED_ONCE", "Y");
        parametersMap.put("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE", previousToolbarTitle);
        ((TabsActivity)getActivity()).displayFragment("CarWashBooksSelectBook","", false, parametersMap);
    }

    /**
     * Rebuilds the model list from the stored JSON, swaps in a new adapter while keeping the
     * scroll position, and either shows the list or handles the empty case. It then refreshes the
     * Redeem button. It runs after each response and after each row tap.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View");

        // Clearing first keeps repeated refreshes from appending duplicate rows.
        washBookWashes.clear();

        if (jsonWashBookWashes != null)
        {
            for (int index = 0; index < jsonWashBookWashes.length(); index++)
            {
                JSONObject washBookWashObject = jsonWashBookWashes.optJSONObject(index);
                // org.json's optString returns "" for a missing key and the text "null" for a JSON
                // null. Later checks therefore compare against "null" as well as empty.
                String washId = washBookWashObject.optString("washId");
                String washBookId = washBookWashObject.optString("washBookId");
                String washBookItemName = washBookWashObject.optString("washBookItemName");
                String washIndex = washBookWashObject.optString("washIndex");
                String totalWashes = washBookWashObject.optString("totalWashes");
                String redeemed = washBookWashObject.optString("redeemed");
                String redeemedDateTimeUTC = washBookWashObject.optString("redeemedDateTimeUTC");
                String orderReferenceId = washBookWashObject.optString("orderReferenceId");
                String purchaseDateTimeUTC = washBookWashObject.optString("purchaseDateTimeUTC");
                washBookWashes.add(new WashBookWash(washId, washBookId, washBookItemName, washIndex,
                                                    totalWashes, redeemed, redeemedDateTimeUTC,
                                                    orderReferenceId, purchaseDateTimeUTC));
            }
        }

        // Keep the current scroll position, then create an Array Adapter for the Wash Book Washes
        int listViewAbsoluteTop = listView.getFirstVisiblePosition();
        View item = listView.getChildAt(0);
        int listViewRelativeTop = (item == null) ? 0 : item.getTop() - listView.getPaddingTop();

        // Prefers the attached context, then the activity, then the application instance. This
        // lets a response that arrives after detach still build an adapter.
        Context sContext = context;
        if (sContext == null)
        {
            if (getActivity() == null)
            {
                sContext = AppManager.getInstance();
            }
            else
            {
                sContext = getActivity();
            }
        }

        UserWashBookWashArrayAdapter adapter = new UserWashBookWashArrayAdapter(sContext, R.layout.list_row_user_wash_book_wash, washBookWashes);

        listView.setAdapter(adapter); // Set the dataAdapter as the data source for the ListView
        adapter.notifyDataSetChanged();
        listView.setExpanded(true);
        listView.setSelectionFromTop(listViewAbsoluteTop, listViewRelativeTop);

        // The empty-state text comes from the app content. An empty or JSON-null value falls back
        // to the built-in message.
        if (washBookWashes.isEmpty())
        {
            String carWashBooksEmptyMessage = AppManager.getInstance().appContent.
                    optJSONObject("carwashbooks").optString("carWashBooksEmptyMessage");
            if (carWashBooksEmptyMessage.isEmpty() || carWashBooksEmptyMessage.equals("null"))
            {
                carWashBooksEmptyMessage = "No Washes Available";
            }

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(carWashBooksEmptyMessage);

            // A missing map or missing flag counts as "N". Only "N" triggers the jump to book
            // selection. A first visit from the menu with no map jumps, while a screen opened with
            // the flag set to "Y" stays and shows the empty message.
            Map<String, Serializable> parametersMap = (Map<String, Serializable>)getArguments().
                    getSerializable("BUNDLE_PARAMETERS_MAP");
            String carWashBooksSkippedOnce;
            if (parametersMap != null && parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_BOOKS_SKIPPED_ONCE") != null)
            {
                carWashBooksSkippedOnce = (String) parametersMap.get(
                        "com.brarivio.BrariVio.KEY_CAR_WASH_BOOKS_SKIPPED_ONCE");
            }
            else
            {
                carWashBooksSkippedOnce = "N";
            }

            if (carWashBooksSkippedOnce.equals("N"))
            {
                String previousToolbarTitle;
                if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty())
                {
                    previousToolbarTitle = getArguments().getString("MENU_ITEM_TITLE");
                }
                else
                {
                    // This branch runs only when the menu title is empty. It reads the parameters
                    // map, which is null on a first visit that has no menu title, and then the
                    // title is left empty.
                    previousToolbarTitle = (parametersMap != null) ? (String) parametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE") : "";
                }
                // The selection screen receives the flag "Y", so a screen opened from it with that
                // map does not bounce straight back.
                viewWashBooksButtonPressed(previousToolbarTitle);
            }
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);
        }

        refreshRedeemButton();
    }

    /**
     * Enables Redeem when at least one wash is unredeemed, whether or not a row is selected. Only
     * an exact "N" counts, so any other value never enables the button.
     */
    private void refreshRedeemButton()
    {
        Log.i("INFO", "Refresh Redeem Button");

        int unRedeemed = 0;
        boolean enabled = false;
        for (WashBookWash washBookWash : washBookWashes)
        {
            if (washBookWash.getRedeemed().equals("N"))
            {
                unRedeemed++;
            }
        }

        // The disabled drawable is the default. It is replaced by the enabled drawable, and then
        // by a gradient when both style colours pass the checks.
        Drawable backgroundDrawable =  AppManager.getInstance().getResources().
                                        getDrawable(R.drawable.button_process_payment_disabled, null);
        if (unRedeemed > 0)
        {
            enabled = true;
            backgroundDrawable =  AppManager.getInstance().getResources().
                    getDrawable(R.drawable.button_process_payment_enabled, null);

            String mColor1 = AppManager.getInstance().appContent.
                    optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

            String mColor2 = AppManager.getInstance().appContent.
                    optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean gradientOK = true;
            // A colour is used only if it is non-empty, is not the JSON-null text and contains
            // "rgb"; one bad value drops the gradient for both.
            if (mColor1 == null || "null".equals(mColor1) || mColor1.isEmpty()
                    || mColor1.indexOf("rgb") < 0)
            {
                gradientOK = false;
            }

            if (mColor2 == null || "null".equals(mColor2) || mColor2.isEmpty()
                    || mColor2.indexOf("rgb") < 0)
            {
                gradientOK = false;
            }

            if (gradientOK)
            {
                // With two valid colours, the button gets a top-to-bottom gradient from the first
                // colour to the second, with 8dp corners turned into pixels.
                int[] colors = {AppManager.getInstance().getColorWithRGB(mColor1),
                        AppManager.getInstance().getColorWithRGB(mColor2)};
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().
                    getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable = gradientDrawable;
            }
        }

        redeemButton.setEnabled(enabled);
        redeemButton.setBackground(backgroundDrawable);
    }

    // Call the Web Service
    private void getUserWashBookWashes()
    {
        Log.i("INFO", "Get User Wash Book Washes...");

        Drawable backgroundDrawable =  AppManager.getInstance().getResources().
                                       getDrawable(R.drawable.button_process_payment_disabled, null);
        // The button is disabled before the request, so a stale state cannot be redeemed while new
        // data is loading.
        redeemButton.setEnabled(false);
        redeemButton.setBackground(backgroundDrawable);

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // If UTF-8 encoding fails, the raw address is sent as is. Otherwise reserved characters
        // are escaped, so "+" becomes "%2B" and "@" becomes "%40".
        String encodedEmailAddress = emailAddress;
        try
        {
            encodedEmailAddress = URLEncoder.encode(emailAddress, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.i("INFO", "Unable to encode e-mail address");
        }

        // The query string carries the app id and the encoded email.
        String url = "https://www.vendor.example/ws/mobile/getuserwashbookwashes.php?appid="
                    + AppManager.getInstance().getAppId() + "&email=" + encodedEmailAddress;

        // Create the request to get the user's wash book washes
        final Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get User Wash Book Washes) = [" + response.toString() + "]");
                // The field is set before refreshView because refreshView reads it. For an empty
                // response, refreshView hides the list again and shows the empty message.
                jsonWashBookWashes = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshView();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get User Wash Book Washes)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Loading Error");
            }
        };

        // Passed as the initial timeout in milliseconds to DefaultRetryPolicy.
        final int MY_SOCKET_TIMEOUT_MS = 0;

        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Turns off Volley's response cache, so each visit goes to the network.
        stringRequest.setShouldCache(false);
        // DefaultRetryPolicy takes the initial timeout, the maximum retry count and the backoff
        // multiplier, in that order.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(stringRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Builds one row per wash. Each row shows the redeemed state, the selection checkmark, the
     * order id and the dates, and its click handler changes the outer fragment's selection.
     */
    public class UserWashBookWashArrayAdapter extends ArrayAdapter<WashBookWash>
    {
        private final Context context;
        private final int resourceId;
        private final List<WashBookWash> values;

        public UserWashBookWashArrayAdapter(Context context, int resourceId, List<WashBookWash> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Same fallback order as refreshView, in case the stored context is null.
            Context sContext = context;
            if (sContext == null)
            {
                if (getActivity() == null)
                {
                    sContext = AppManager.getInstance();
                }
                else
                {
                    sContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) sContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(resourceId, parent, false);

            final WashBookWash washBookWash = values.get(position);
            final String sWashId = washBookWash.getWashId();
            final String sWashBookId = washBookWash.getWashBookId();
            final String sWashBookItemName = washBookWash.getWashBookItemName();
            final String sWashIndex = washBookWash.getWashIndex();
            final String sTotalWashes = washBookWash.getTotalWashes();
            final String sRedeemed = washBookWash.getRedeemed();
            final String sRedeemedDateTimeUTC = washBookWash.getRedeemedDateTimeUTC();
            final String sOrderReferenceId = washBookWash.getOrderReferenceId();
            final String sPurchaseDateTimeUTC = washBookWash.getPurchaseDateTimeUTC();

            // Change the row background to reflect the Redeemed state...
            Drawable backgroundDrawable =  getContext().getResources().
                    getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
            // Redeemed rows get the cancelled background, and all other rows get the
            // selected-style background.
            if (sRedeemed.equals("Y"))
            {
                backgroundDrawable =  getContext().getResources().
                        getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
            }
            rowView.setBackground(backgroundDrawable);

            // Wash name...
            String washName = sWashBookItemName + " " + sWashIndex + " of " + sTotalWashes;
            TextView textViewNameInfo = (TextView) rowView.findViewById(R.id.text_wash_book_wash_item_name);
            textViewNameInfo.setText(washName);

            ImageView selectedCheckmarkImage = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            // The checkmark appears only on the selected wash, and only while that wash is
            // unredeemed.
            int selectedCheckmarkImageVisibility = (selectedWashId != null && selectedWashId.equals(sWashId) && sRedeemed.equals("N")) ? View.VISIBLE : View.GONE;
            selectedCheckmarkImage.setVisibility(selectedCheckmarkImageVisibility);

            ImageView cancelledXImage = (ImageView) rowView.findViewById(R.id.image_cancelled_x);
            int cancelledXImageVisibility = (sRedeemed.equals("Y")) ? View.VISIBLE : View.GONE;
            cancelledXImage.setVisibility(cancelledXImageVisibility);

            TextView textViewOrderIdInfo = (TextView) rowView.findViewById(R.id.text_wash_book_wash_order_id);
            String orderIdInfo = "Order ID - " + sOrderReferenceId;
            textViewOrderIdInfo.setText(orderIdInfo);

            // Purchase Date...
            TextView textViewPurchaseDateInfo = (TextView) rowView.findViewById(R.id.text_wash_book_wash_purchase_date);
            // The purchase time is epoch milliseconds held as text. It is formatted in the
            // device's default locale and time zone, so 0 shows "1 January 1970" on a device set
            // to UTC.
            Date purchaseDate = new Date(Long.valueOf(sPurchaseDateTimeUTC));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
            String purchaseDateInfo = "Purchase Date - " + simpleDateFormat.format(purchaseDate);
            textViewPurchaseDateInfo.setText(purchaseDateInfo);

            // Redemption Date...
            TextView textViewRedemptionDateInfo = (TextView) rowView.findViewById(R.id.text_wash_book_wash_redemption_date);
            // The redemption date is shown only for redeemed rows whose value is not the JSON-null
            // text. Otherwise the line is hidden.
            if (sRedeemed.equals("Y") && sRedeemedDateTimeUTC != null && !"null".equals(sRedeemedDateTimeUTC))
            {
                Date redemptionDate = new Date(Long.valueOf(sRedeemedDateTimeUTC));
                simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
                String redemptionDateInfo = "Redemption Date - " + simpleDateFormat.format(redemptionDate);
                textViewRedemptionDateInfo.setText(redemptionDateInfo);
                textViewRedemptionDateInfo.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewRedemptionDateInfo.setVisibility(View.GONE);
            }

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Select this wash if it has not been redeemed yet
                    Log.i("INFO", "Selected Wash ID [" + sWashId + "]");
                    // Taps on redeemed rows are ignored. An unredeemed tap stores both ids, then
                    // refreshView redraws every row so the checkmark moves, and the scroll
                    // position is kept.
                    if (sRedeemed.equals("N"))
                    {
                        selectedWashId = sWashId;
                        selectedWashBookId = sWashBookId;
                        refreshView();
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one wash exactly as the JSON text gives it. Redeemed is compared with "Y" and "N", and
     * both date fields are epoch-millisecond strings parsed when a row is drawn.
     */
    public class WashBookWash
    {
        private String washId;
        private String washBookId;
        private String washBookItemName;
        private String washIndex;
        private String totalWashes;
        private String redeemed;
        private String redeemedDateTimeUTC;
        private String orderReferenceId;
        private String purchaseDateTimeUTC;

        public WashBookWash(String washId, String washBookId, String washBookItemName, String washIndex, String totalWashes, String redeemed, String redeemedDateTimeUTC, String orderReferenceId, String purchaseDateTimeUTC)
        {
            this.washId = washId;
            this.washBookId = washBookId;
            this.washBookItemName = washBookItemName;
            this.washIndex = washIndex;
            this.totalWashes = totalWashes;
            this.redeemed = redeemed;
            this.redeemedDateTimeUTC = redeemedDateTimeUTC;
            this.orderReferenceId = orderReferenceId;
            this.purchaseDateTimeUTC = purchaseDateTimeUTC;
        }

        public String getWashId()
        {
            return washId;
        }

        public String getWashBookId()
        {
            return washBookId;
        }

        public String getWashBookItemName()
        {
            return washBookItemName;
        }

        public String getWashIndex()
        {
            return washIndex;
        }

        public String getTotalWashes()
        {
            return totalWashes;
        }

        public String getRedeemed()
        {
            return redeemed;
        }

        public String getRedeemedDateTimeUTC()
        {
            return redeemedDateTimeUTC;
        }

        public String getOrderReferenceId()
        {
            return orderReferenceId;
        }

        public String getPurchaseDateTimeUTC()
        {
            return purchaseDateTimeUTC;
        }
    }
}
