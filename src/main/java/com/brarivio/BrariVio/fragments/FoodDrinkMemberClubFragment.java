package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDrinkMemberClubFragment extends Fragment
{
    JSONArray jsonFoodDrinkPlans = null;

    // Food Drink Plans.
    ArrayList<UserFoodDrinkPlan> foodDrinkPlans = new ArrayList<UserFoodDrinkPlan>();

    ExpandableHeightListView listView; // List of user food drink plans...
    TextView infoMessage;
    TextView viewAvailablePlansButton;

    Button redeemButton;

    Context context;

    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);

        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onAttach(Context)...");

        // Both onAttach overloads store the context, so it is set whichever one the platform
        // version calls.
        onAttachToContext (context);
    }

    @SuppressWarnings ("deprecation")
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach (activity);

        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onAttach(Activity)...");

        onAttachToContext (activity);
    }

    /**
     * Called when the Fragment is attached to its parent Activity.
     *
     * @param context
     *            to where the Fragment is being attached
     */
    private void onAttachToContext (Context context)
    {
        // The stored context is used in refreshView before getActivity, and it is cleared in
        // onDetach.
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onCreateView...");

        return inflater.inflate (R.layout.fragment_food_drink_member_club, container, false);
    }

    @Override
    public void onViewCreated (final View view, Bundle savedInstanceState)
    {
        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onViewCreated...");

        // Retrieve saved parameters...
        HashMap hashMap = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");

        TextView topToolbarTitle = (TextView) view.findViewById (R.id.top_toolbar_food_drink_member_club_title);
        String sToolbarTitle = "";

        if (getArguments ().getString ("MENU_ITEM_TITLE") != null && !getArguments ().getString ("MENU_ITEM_TITLE").isEmpty ())
            sToolbarTitle = getArguments ().getString ("MENU_ITEM_TITLE");
        else
        {
            // The map value is used only when MENU_ITEM_TITLE is missing or empty. The result must
            // not be null, because isEmpty is called on it next.
            sToolbarTitle = (String) hashMap.get ("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE");
        }

        // An empty title falls back to a fixed default.
        if (sToolbarTitle.isEmpty ())
            sToolbarTitle = "Food & Drink Club";

        topToolbarTitle.setText (sToolbarTitle);

        // optString returns an empty string for a missing key, which triggers the default below.
        String sFoodDrinkPageTitle = AppManager.getInstance ().appContent.optJSONObject ("fooddrinkmemberclub").optString ("foodDrinkClubTitleText");

        if (sFoodDrinkPageTitle.isEmpty ())
            sFoodDrinkPageTitle = "My Member Status";

        TextView pageTitle = (TextView) view.findViewById (R.id.text_food_drink_member_club_page_title);
        pageTitle.setText (sFoodDrinkPageTitle);

        // Grab reference to the Food Drink Plans List view...
        listView = (ExpandableHeightListView) view.findViewById (R.id.listview_user_food_drink_plans);
        infoMessage = (TextView) view.findViewById (R.id.text_user_food_drink_info_message);

        // A final copy lets both click listeners capture the title that was resolved above.
        final String sPreviousToolbarTitle = sToolbarTitle;

        // Finally, what happens when we press the Add Plan text link?
        TextView addCarWashVehicleButton = (TextView) view.findViewById (R.id.top_toolbar_food_drink_member_club_add_plan);
        addCarWashVehicleButton.setOnClickListener (new View.OnClickListener()
        {
            public void onClick (View v)
            {
                Log.i ("INFO", "Pressed ADD PLAN");

                v.playSoundEffect (SoundEffectConstants.CLICK);

                // Open the Select Plan screen.
                addFoodDrinkPlanButtonPressed (sPreviousToolbarTitle);
           }
        });

        // What should happen when we press the View Plans link described in the "No Plan" screen...
        viewAvailablePlansButton = (TextView) view.findViewById (R.id.text_view_available_plans);
        viewAvailablePlansButton.setOnClickListener (new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                Log.i ("INFO", "Pressed VIEW AVAILABLE PLANS");

                // Open the Select Plan screen.
                addFoodDrinkPlanButtonPressed (sPreviousToolbarTitle);
            }
        });

        // What should happen when we press the Redeem button...
        redeemButton = (Button) view.findViewById (R.id.button_food_drink_redeem);
        redeemButton.setOnClickListener (new View.OnClickListener()
        {
            public void onClick (View v)
            {
                Log.i ("INFO", "Pressed REDEEM");

                v.playSoundEffect (SoundEffectConstants.CLICK);

                // Navigate to another screen...
                ((TabsActivity) getActivity ()).displayFragment ("CarWashScanQrCode", "My QR Code", false, null);
            }
        });

        // Redeem starts disabled, because the plan list is still empty before the web service
        // replies.
        refreshRedeemButton ();

        // Finally, let's go out and retrieve the User Food Drink Plans.
        getFoodDrinksPlans ();
    }

    @Override
    public void onStart ()
    {
        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop ()
    {
        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i ("INFO", "Inside FoodDrinkMemberClubFragment onDetach...");

        super.onDetach();

        // Important to clean up
        context = null;
    }

    /**
     * Method - addFoodDrinkPlanButtonPressed
     *
     * When the "Add" Food Drink Plan button is pressed - either by the button or by the text view link -
     * this method will be invoked.  We will navigate to the Food Drink Member Club Select Plan fragment.
     */
    private void addFoodDrinkPlanButtonPressed (String sToolbarTitle)
    {
        Log.i ("INFO", "Add Food Drink Plan Button Pressed");

        // Go to add Food Drink Plan screen...
        HashMap hashMap = new HashMap ();
        // The "Y" flag tells the next screen that this one has already redirected once, or has
        // been left by the user's own choice.
        hashMap.put ("com.brarivio.BrariVio.KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE", "Y");
        hashMap.put ("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE", sToolbarTitle);

        // Navigate to another screen...
        ((TabsActivity) getActivity ()).displayFragment ("FoodDrinkMemberClubSelectPlan", "", false, hashMap);
    }

    /**
     * Method - refreshView
     *
     * This method re-renders the Fragment view from the user food drink plan list
     * retrieved from the web service.
     *
     * The refreshView method will be invoked at the completion of the web service call.
     */
    private void refreshView ()
    {
        Log.i ("INFO", "Refresh View");

        // Rebuild the list of food drink plans from the web service response.
        foodDrinkPlans.clear ();

        if (jsonFoodDrinkPlans != null)
        {
            for (int index = 0; index < jsonFoodDrinkPlans.length (); index++)
            {
                JSONObject jsonFoodDrinkPlan = jsonFoodDrinkPlans.optJSONObject (index);

                // Get the Food Drink Plan attributes...
                String foodDrinkPlanId = jsonFoodDrinkPlan.optString ("foodDrinkPlanId");
                String stripeSubscriptionPlanId = jsonFoodDrinkPlan.optString ("stripeSubscriptionPlanId");
                String active = jsonFoodDrinkPlan.optString ("active");
                String cancelled = jsonFoodDrinkPlan.optString ("cancelled");
                String cancelledDateTimeUTC = jsonFoodDrinkPlan.optString ("cancelledDateTimeUTC");
                String nextBillingDateTimeUTC = jsonFoodDrinkPlan.optString ("nextBillingDateTimeUTC");
                String orderReferenceId = jsonFoodDrinkPlan.optString ("orderReferenceId");
                String createDateTimeUTC = jsonFoodDrinkPlan.optString ("createDateTimeUTC");
                String planName = jsonFoodDrinkPlan.optString ("planName");

                // Add the User Food Drink Plan...
                foodDrinkPlans.add (new UserFoodDrinkPlan (foodDrinkPlanId, stripeSubscriptionPlanId, active, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC, orderReferenceId, createDateTimeUTC, planName));
            }
        }

        // Track the scrolling position of the listview...
        int scrollPosition = listView.getFirstVisiblePosition ();
        View view = listView.getChildAt (0);
        // The offset is the first visible row's distance from the padded top, in pixels. Together
        // with scrollPosition, it lets setSelectionFromTop put the same row back at the same spot
        // after the adapter is replaced. With no rows visible, it falls back to 0.
        int offset = (view == null ? 0 : (view.getTop () - listView.getPaddingTop ()));

        // We need to display the food drink plans in a list view...
        Context contextToUse = null;

        // The attached context comes first. The activity is next, and the application-wide
        // AppManager is the last resort, so the adapter always gets a non-null context even after
        // onDetach.
        if (context != null)
            contextToUse = context;
        else
        {
            if (getActivity () == null)
                contextToUse = AppManager.getInstance ();
            else
                contextToUse = getActivity ();
        }

        UserFoodDrinkPlanArrayAdapter listviewAdapter = new UserFoodDrinkPlanArrayAdapter (contextToUse, R.layout.list_row_user_food_drink_plan, foodDrinkPlans);

        // A new adapter is built on every refresh, which is why the scroll position is saved
        // first.
        listView.setAdapter (listviewAdapter);
        listviewAdapter.notifyDataSetChanged ();
        // Expanding lets the list take the height of all its rows, so every plan row is measured
        // and laid out.
        listView.setExpanded (true);

        // Now, restore the scroll position (if possible...)
        listView.setSelectionFromTop (scrollPosition, offset);

        // If there are no plans and the user has not skipped the plans screen yet,
        // they will be automatically taken to the Select Plan screen.
        if (foodDrinkPlans.isEmpty ())
        {
            // We need to adjust the visibility of the list view and the infomessage specifically.
            listView.setVisibility (View.GONE);
            infoMessage.setVisibility (View.VISIBLE);
            infoMessage.setText ("No Plans");

            // The map can be null here. It is checked before use below.
            HashMap hashMap = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");
            String skippedFoodDrinkPlansOnce = "N";

            if (hashMap != null && hashMap.get ("com.brarivio.BrariVio.KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE") != null)
                skippedFoodDrinkPlansOnce = (String) hashMap.get ("com.brarivio.BrariVio.KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE");

            // The redirect to Select Plan happens only when the flag is missing or exactly "N".
            // addFoodDrinkPlanButtonPressed always passes "Y" onward, so a screen opened from
            // there does not bounce straight back on an empty list.
            if (skippedFoodDrinkPlansOnce.equals ("N") && context != null)
            {
                String sToolbarTitle = "";

                // This repeats the title rule from onViewCreated. If MENU_ITEM_TITLE is empty, the
                // title comes from the parameter map.
                if (getArguments ().getString ("MENU_ITEM_TITLE") != null && !getArguments ().getString ("MENU_ITEM_TITLE").isEmpty ())
                    sToolbarTitle = getArguments ().getString ("MENU_ITEM_TITLE");
                else
                {
                    sToolbarTitle = (String) hashMap.get ("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE");
                }

                addFoodDrinkPlanButtonPressed (sToolbarTitle);
            }
        }
        else
        {
            // We need to adjust the visibility of the list view and the infomessage specifically.
            listView.setVisibility (View.VISIBLE);
            infoMessage.setVisibility (View.GONE);
        }

        // Now, we simply need to refresh the Redeem button - The redeem button should be
        // enabled if there is at least one active food drink plan...
        refreshRedeemButton ();
    }

    /**
     * Method - refreshRedeemButton
     *
     * This method will enable the Redeem button, if there is at least one active Food Drink Plan...
     */
    private void refreshRedeemButton ()
    {
        Log.i ("INFO", "Refresh Redeem Button");

        boolean enableTakeThisSpotButton = false;
        int activeFoodDrinkPlanCount = 0;

        for (UserFoodDrinkPlan foodDrinkPlan: foodDrinkPlans)
        {
            // Only the exact text "Y" counts as active. Any other value, including an empty string
            // for a missing field, leaves the plan out of the count.
            if (foodDrinkPlan.getActive ().equals ("Y"))
                activeFoodDrinkPlanCount++;
        }

        // Apply the background style to the redeem button - if it's enabled, then let's apply the
        // colors as defined by the mobilite configuration, if they are available in the
        // content blob...
        Drawable backgroundDrawable = AppManager.getInstance ().getResources ().getDrawable (R.drawable.button_process_payment_disabled, null);

        // With one or more active plans, Redeem is enabled. Otherwise it keeps the disabled
        // drawable and stays disabled.
        if (activeFoodDrinkPlanCount > 0)
        {
            enableTakeThisSpotButton = true;
            backgroundDrawable = AppManager.getInstance ().getResources ().getDrawable (R.drawable.button_process_payment_enabled, null);

            // First, retrieve the rgb values from the mobilite configuration.
            String firstRgbValue = AppManager.getInstance ().appContent.optJSONObject ("styles").optString ("buttonEnabledBackgroundColorTopLeft");
            String secondRgbValue = AppManager.getInstance ().appContent.optJSONObject ("styles").optString ("buttonEnabledBackgroundColorBottomRight");

            boolean atLeastFirstRgbValueDefined = false;
            boolean atLeastSecondRgbValueDefined = false;

            // A colour counts only if it is present, is not the "null" text, and contains "rgb".
            // Anything else keeps the enabled drawable from resources.
            if (firstRgbValue != null && !"null".equals (firstRgbValue) && !firstRgbValue.isEmpty ())
            {
                int index = firstRgbValue.indexOf ("rgb");

                if (index >= 0)
                    atLeastFirstRgbValueDefined = true;
            }

            if (secondRgbValue != null && !"null".equals (secondRgbValue) && !secondRgbValue.isEmpty ())
            {
                int index = secondRgbValue.indexOf ("rgb");

                if (index >= 0)
                    atLeastSecondRgbValueDefined = true;
            }

            // If we have at least two RGB values defined, then we're good…
            if (atLeastFirstRgbValueDefined && atLeastSecondRgbValueDefined)
            {
                int[] colors = new int[] { AppManager.getInstance ().getColorWithRGB (firstRgbValue), AppManager.getInstance ().getColorWithRGB (secondRgbValue) };
                // The first colour is drawn at the top and the second at the bottom.
                GradientDrawable gd = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, colors);

                // Now, add a rounded border...
                backgroundDrawable = gd;
                // The corner radius is 8 dp, converted to pixels for the current screen density.
                gd.setCornerRadius (AppManager.getInstance ().getPixelValueFromDpValue (8));
                gd.setShape (GradientDrawable.RECTANGLE);
            }
        }

        redeemButton.setEnabled (enableTakeThisSpotButton);
        redeemButton.setBackground (backgroundDrawable);
    }

    /**
     * Method - getFoodDrinksPlans
     *
     * This method will retrieve the user Food Drink Plans from the web service...
     */
    private void getFoodDrinksPlans ()
    {
        Log.i ("INFO", "Get Food Drink Plans...");

        // Disable the redeem button...
        Drawable backgroundDrawable = AppManager.getInstance ().getResources ().getDrawable (R.drawable.button_process_payment_disabled, null);

        // Redeem stays disabled until a response arrives and refreshView recounts the active
        // plans.
        redeemButton.setEnabled (false);
        redeemButton.setBackground (backgroundDrawable);

        // While we're waiting, hide the list view...
        listView.setVisibility (View.GONE);

        // Indicate to the user that we're polling for food drink plans...
        infoMessage.setVisibility (View.VISIBLE);
        infoMessage.setText ("Loading...");

        // Make sure we have the userEmail available...
        String userEmail = AppManager.getInstance ().getSharedPreferences ("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString ("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.mobile-services.example/ws/mobile/getuserfooddrinkplans.php?appid=" + AppManager.getInstance ().getAppId () + "&email=" + Uri.encode (userEmail);

        JsonArrayRequest jsonRequest = new JsonArrayRequest (Request.Method.GET, url, null,
        new Response.Listener<JSONArray> ()
        {
            @Override
            public void onResponse (JSONArray foodDrinkPlans)
            {
                Log.i ("INFO", "Web Service Response (Get Food Drink Plans) = [" + foodDrinkPlans.toString () + "]");

                // The response is kept so that refreshView can rebuild the plan list from it.
                jsonFoodDrinkPlans = foodDrinkPlans;

                // Now, we simply need to display the retrieved food drink plans...
                listView.setVisibility (View.VISIBLE);
                infoMessage.setVisibility (View.GONE);

                refreshView ();
            }
        },
        new Response.ErrorListener ()
        {
            @Override
            public void onErrorResponse (VolleyError error)
            {
                Log.i ("INFO", "Error in Web Service Response (Get Food Drink Plans)... Error Message [" + error.getMessage () + "]");
                infoMessage.setText ("Unable to load your plans.\nPlease try again later.");
            }
        })
        {
            @Override
            public Map<String, String> getHeaders () throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String> ();

                // We need to add a header field carrying the Mobile Access Token.  The service
                // will be validating it...
                params.put ("X-Beacon-Mobile-Access-Token", AppManager.getInstance ().getAccessToken ());

                return params;
            }
        };

        // Caching is off, so each visit fetches the current plans.
        jsonRequest.setShouldCache (false);

        // No timeout and no retries...
        jsonRequest.setRetryPolicy (new DefaultRetryPolicy (0, -1, 1.0F));

        // Add the request to the RequestQueue.
        AppManager.getInstance ().httpRequestQueue.add (jsonRequest);

        Log.i ("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Class - UserFoodDrinkPlan
     *
     * Internal object that will hold the individual attributes of the User Food Drink Plan.  The individual plan will be displayed
     * in the listview.
     */
    public class UserFoodDrinkPlan
    {
        private String foodDrinkPlanId;
        private String stripeSubscriptionPlanId;
        private String active;
        private String cancelled;
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String orderReferenceId;
        private String createDateTimeUTC;
        private String planName;

        public UserFoodDrinkPlan (String foodDrinkPlanId, String stripeSubscriptionPlanId, String active, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String orderReferenceId, String createDateTimeUTC, String planName)
        {
            this.foodDrinkPlanId = foodDrinkPlanId;
            this.stripeSubscriptionPlanId = stripeSubscriptionPlanId;
            this.active = active;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.orderReferenceId = orderReferenceId;
            this.createDateTimeUTC = createDateTimeUTC;
            this.planName = planName;
        }

        public String getFoodDrinkPlanId ()
        {
            return (foodDrinkPlanId);
        }

        public String getStripeSubscriptionPlanId ()
        {
            return (stripeSubscriptionPlanId);
        }

        public String getActive ()
        {
            return (active);
        }

        public String getCancelled ()
        {
            return (cancelled);
        }

        public String getCancelledDateTimeUTC ()
        {
            return (cancelledDateTimeUTC);
        }

        public String getNextBillingDateTimeUTC ()
        {
            return (nextBillingDateTimeUTC);
        }

        public String getOrderReferenceId ()
        {
            return (orderReferenceId);
        }

        public String getCreateDateTimeUTC ()
        {
            return (createDateTimeUTC);
        }

        public String getPlanName ()
        {
            return (planName);
        }
    }

    /**
     * Custom ArrayAdapter for the User Food Drink Plans to appear in the listview.
     */
    public class UserFoodDrinkPlanArrayAdapter extends ArrayAdapter <UserFoodDrinkPlan>
    {
        private final Context context;
        private final int resourceId;
        private final List <UserFoodDrinkPlan> values;

        public UserFoodDrinkPlanArrayAdapter (Context context, int resourceId, List <UserFoodDrinkPlan> values)
        {
            super (context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            Context contextToUse = null;

            if (context == null)
            {
                if (getActivity () == null)
                    contextToUse = AppManager.getInstance ();
                else
                    contextToUse = getActivity ();
            }
            else
                contextToUse = context;

            LayoutInflater inflater = (LayoutInflater) contextToUse.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate (resourceId, parent, false);

            // Now get a reference to the current food drink plan...
            UserFoodDrinkPlan foodDrinkPlan = values.get (position);

            // Access the attributes...
            String foodDrinkPlanId = foodDrinkPlan.getFoodDrinkPlanId ();
            // Final copies let the click listener below capture this row's values.
            final String sFoodDrinkPlanId = foodDrinkPlanId;
            String stripeSubscriptionPlanId = foodDrinkPlan.getStripeSubscriptionPlanId ();
            final String sStripeSubscriptionPlanId = stripeSubscriptionPlanId;
            String active = foodDrinkPlan.getActive ();
            String cancelled = foodDrinkPlan.getCancelled ();
            String cancelledDateTimeUTC = foodDrinkPlan.getCancelledDateTimeUTC ();
            String nextBillingDateTimeUTC = foodDrinkPlan.getNextBillingDateTimeUTC ();
            String orderReferenceId = foodDrinkPlan.getOrderReferenceId ();
            String createDateTimeUTC = foodDrinkPlan.getCreateDateTimeUTC ();
            String planName = foodDrinkPlan.getPlanName ();
            final String sPlanName = planName;

            // Depending on the state of the food drink plan, we need to display a different
            // background...
            Drawable backgroundDrawable = getContext ().getResources ().getDrawable (R.drawable.background_view_vehicle_plan_selected, null);

            // A cancelled plan takes priority over an inactive one. A plan that is neither gets
            // the "selected" background.
            if (cancelled.equals ("Y"))
                backgroundDrawable = getContext ().getResources ().getDrawable (R.drawable.background_view_vehicle_plan_cancelled, null);
            else if (active.equals ("N"))
                backgroundDrawable = getContext ().getResources ().getDrawable (R.drawable.background_view_vehicle_plan, null);

            rowView.setBackground (backgroundDrawable);

            TextView planNameView = (TextView) rowView.findViewById (R.id.text_user_food_drink_plan_name);
            planNameView.setText (planName);

            TextView statusView = (TextView) rowView.findViewById (R.id.text_user_food_drink_plan_status);
            // For example, cancelled "Y" shows "Cancelled" whatever active holds. Cancelled "N"
            // with active "N" shows "Inactive". Anything else shows "Active".
            statusView.setText ("Status - " + (cancelled.equals ("Y") ? "Cancelled" : active.equals ("N") ? "Inactive" : "Active"));

            TextView orderIdView = (TextView) rowView.findViewById (R.id.text_user_food_drink_plan_order_id);
            orderIdView.setText ("Order ID - " + orderReferenceId);

            // First, the next billing date has to be nonnull, and cancelled has to be N and cancelledDateTimeUTC has to be null...
            TextView nextBillingDateView = (TextView) rowView.findViewById (R.id.text_user_food_drink_plan_next_billing_date);

            // optString returns the text "null" when a JSON field is null, so both null and "null"
            // mean "no date". The next billing date shows only for a plan that is not cancelled,
            // has a billing date, and has no cancellation date. The value must be a count of
            // milliseconds since the epoch, or Long.valueOf throws. For example, "0" is the start
            // of 1970 in UTC, shown in the device's time zone.
            if (cancelled.equals ("N") && nextBillingDateTimeUTC != null && !"null".equals (nextBillingDateTimeUTC) && (cancelledDateTimeUTC == null || "null".equals (cancelledDateTimeUTC)))
            {
                // The format is the day without a leading zero, the full month name in the default
                // locale, then a four-digit year.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("d MMMM yyyy");

                nextBillingDateView.setText ("Next Billing Date - " + simpleDateFormat.format (new Date (Long.valueOf (nextBillingDateTimeUTC))));
                nextBillingDateView.setVisibility (TextView.VISIBLE);
            }
            else
                nextBillingDateView.setVisibility (TextView.GONE);

            TextView cancellationDateView = (TextView) rowView.findViewById (R.id.text_user_food_drink_plan_cancellation_date);

            // The same "null" text rule applies here. Any other value must parse as epoch
            // milliseconds.
            if (cancelledDateTimeUTC == null || "null".equals (cancelledDateTimeUTC))
                cancellationDateView.setVisibility (TextView.GONE);
            else
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("d MMMM yyyy");

                cancellationDateView.setText ("Cancellation Date - " + simpleDateFormat.format (new Date (Long.valueOf (cancelledDateTimeUTC))));
                cancellationDateView.setVisibility (TextView.VISIBLE);
            }

            // The cancel link is only displayed for plans that have not been cancelled yet...
            TextView cancelView = (TextView) rowView.findViewById (R.id.text_user_food_drink_plan_cancel);
            cancelView.setOnClickListener (new View.OnClickListener ()
            {
                public void onClick (View v)
                {
                    Log.i ("INFO", "Pressed CANCEL PLAN");

                    v.playSoundEffect (SoundEffectConstants.CLICK);

                    // Go to cancel plan screen...
                    HashMap hashMap = new HashMap ();
                    // Each tap reads the fragment's current arguments, not values captured when
                    // the row was built.
                    HashMap bundleParameters = (HashMap) getArguments ().getSerializable ("BUNDLE_PARAMETERS_MAP");
                    String sToolbarTitle = "";

                    if (getArguments ().getString ("MENU_ITEM_TITLE") != null && !getArguments ().getString ("MENU_ITEM_TITLE").isEmpty ())
                        sToolbarTitle = getArguments ().getString ("MENU_ITEM_TITLE");
                    else
                    {
                        // The parameter map may be null here, and the title then goes forward as
                        // null.
                        sToolbarTitle = bundleParameters != null ? (String) bundleParameters.get ("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE") : null;
                    }

                    hashMap.put ("com.brarivio.BrariVio.KEY_PREVIOUS_TOOLBAR_TITLE", sToolbarTitle);
                    hashMap.put("com.brarivio.BrariVio.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", sFoodDrinkPlanId);
                    hashMap.put("com.brarivio.BrariVio.KEY_FOOD_DRINK_CLUB_PLAN_ID", sStripeSubscriptionPlanId);
                    hashMap.put("com.brarivio.BrariVio.KEY_FOOD_DRINK_CLUB_PLAN_NAME", sPlanName);

                    // Navigate to another screen...
                    ((TabsActivity) getActivity ()).displayFragment ("FoodDrinkMemberClubCancelPlan", "", true, hashMap);
                }
            });

            // The cancel link shows only while there is no cancellation date. The cancelled flag
            // is not consulted here.
            cancelView.setVisibility ((cancelledDateTimeUTC == null || "null".equals (cancelledDateTimeUTC)) ? TextView.VISIBLE : TextView.GONE);

            return (rowView);
        }
    }
}
