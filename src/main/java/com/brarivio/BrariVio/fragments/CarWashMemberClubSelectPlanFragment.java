/*
 * Fetches a location's car wash membership plans from a web service, shows them as selectable rows
 * in a ListView, and passes the chosen plan on to the billing step. onViewCreated reads the
 * parameters map from the arguments, sets up the background, back and continue handlers, and calls
 * getCarWashMemberPlans, which queues a Volley GET request. The response lands in
 * jsonCarWashMembershipPlans, and loadMembershipPlans turns it into MembershipPlan objects behind
 * a new adapter. A row click copies that plan into the selected* fields, which the continue
 * handler later reads, and then calls refreshMembershipPlans. That call redraws every row so the
 * highlight moves, and enables the continue button.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is shared between the adapter's rows and the fragment. Row clicks write the selected*
 * fields, and both refreshMembershipPlans and the continue handler read them.
 */
public class CarWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Backing list for the adapter. loadMembershipPlans clears and refills this same list instance
     * and hands it to each new adapter.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    /**
     * Holds one plan exactly as it arrives in the JSON, as raw strings. Values come from
     * optString, so a missing key becomes "" and a JSON null becomes the text "null", which is why
     * the row code tests for both.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;
        private String frequency;
        private String imageUrl;
        private String paymentProcessor;
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription,
                              String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax,
                              String frequency, String imageUrl, String paymentProcessor) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
            this.frequency = frequency;
            this.imageUrl = imageUrl;
            this.paymentProcessor = paymentProcessor;
        }
        public String getPlanId() { return(this.planId); }
        public String getPlanName() { return(this.planName); }
        public String getPlanMonthlyPrice() { return(this.planMonthlyPrice); }
        public String getPlanDescription() { return(this.planDescription); }
        public String getGradientTopColor() { return(this.gradientTopColor); }
        public String getGradientBottomColor() { return(this.gradientBottomColor); }
        public String getTextColor() { return(this.textColor); }
        public String getApplySalesTax() { return(this.applySalesTax); }
        public String getFrequency() { return(this.frequency); }
        public String getImageUrl() { return(this.imageUrl); }
        public String getPaymentProcessor() { return(this.paymentProcessor); }
    }

    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    // Display the list of Membership Plans
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final List<MembershipPlan> values;
        private final int resourceId;
        /**
         * The values list is held by reference, so the adapter sees whatever loadMembershipPlans
         * put into membershipPlans.
         */
        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The context falls back to the fragment's activity and then to the AppManager
            // instance. This lets inflation still work when the adapter was built without a
            // context.
            Context itemContext = this.context;
            if (itemContext == null) {
                if (getActivity() == null) {
                    itemContext = AppManager.getInstance();
                }
                else {
                    itemContext = getActivity();
                }
            }
            // Each call inflates a fresh row and ignores convertView, so nothing set on an earlier
            // row (visibility, border, listener) carries over.
            LayoutInflater inflater = (LayoutInflater) itemContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            MembershipPlan myMembershipPlan = values.get(position);
            final String planId = myMembershipPlan.getPlanId();
            final String sPlanName = myMembershipPlan.getPlanName();
            final String sPlanMonthlyPrice = myMembershipPlan.getPlanMonthlyPrice();
            final String planDescription = myMembershipPlan.getPlanDescription();
            final String gradientTopColor = myMembershipPlan.getGradientTopColor();
            final String gradientBottomColor = myMembershipPlan.getGradientBottomColor();
            final String textColor = myMembershipPlan.getTextColor();
            final String applySalesTax = myMembershipPlan.getApplySalesTax();
            final String sFrequency = myMembershipPlan.getFrequency();
            final String imageUrl = myMembershipPlan.getImageUrl();
            final String paymentProcessor = myMembershipPlan.getPaymentProcessor();
            final String sPaymentProcessor = paymentProcessor;

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + planId + "], Plan Name [" + sPlanName + "], Payment Processor [" + paymentProcessor + "]");

            // Set the Member Plan Text Color
            boolean validTextColor = true;
            // Only a non-empty value containing "rgb" replaces the white default. For example
            // "#FF0000", "" or "null" all leave the text white.
            if (textColor == null || "null".equals(textColor) || textColor.isEmpty()) {
                validTextColor = false;
            }
            int textColorInt = Color.rgb(0xFF, 0xFF, 0xFF);
            if (validTextColor) {
                if (textColor.indexOf("rgb") >= 0) {
                    // Set the text color to the specified RGB value
                    textColorInt = AppManager.getInstance().getColorWithRGB(textColor);
                }
            }

            RelativeLayout textLayout = rowView.findViewById(R.id.container_car_wash_program_cell_text);
            ImageView imageView = rowView.findViewById(R.id.container_car_wash_program_cell_image);

            final String sApplySalesTax = applySalesTax;
            boolean selected = false;
            // Before any click, selectedPlanId is null, so no row is highlighted. After a click,
            // exactly the rows whose planId matches get the border.
            if (selectedPlanId != null && planId.equals(selectedPlanId)) {
                selected = true;
            }
            // The URL only needs to contain "http" somewhere to count. imageUrl is never null here
            // because loadMembershipPlans fills it with optString.
            boolean hasImageUrl = !imageUrl.isEmpty() && imageUrl.indexOf("http") >= 0;
            // Set up the gradient to use on the membership info
            Drawable backgroundDrawable = null;
            GradientDrawable gradient = null;
            // In image mode the picture replaces the whole text layout. The transparent rounded
            // rectangle exists only so the selection border below has a drawable to stroke.
            if (hasImageUrl) {
                imageView.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Picasso is given the adapter's own context, not the fallback itemContext chosen
                // above.
                Picasso.with(this.context).load(imageUrl).into(imageView);
                gradient = new GradientDrawable();
                backgroundDrawable = gradient;
                gradient.setShape(GradientDrawable.RECTANGLE);
                // The 8 dp radius is converted to pixels, so corners look the same on every screen
                // density.
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));  // Set corner radius in pixels
                gradient.setColor(Color.TRANSPARENT);
            }
            else {
                imageView.setVisibility(View.GONE);     // Hide image if no image url provided
                textLayout.setVisibility(View.VISIBLE);

                TextView textViewPlanName = rowView.findViewById(R.id.text_car_wash_program_name);
                textViewPlanName.setText(sPlanName);
                textViewPlanName.setTextColor(textColorInt);

                String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                TextView textViewMonthlyPrice = rowView.findViewById(R.id.text_car_wash_member_price);
                // Trims a whole-number price. For example "25.00" becomes "25" and shows as "$25"
                // when the currency symbol is "$". "25.50" stays unchanged.
                String shortPrice = sPlanMonthlyPrice.replace(".00", "");
                textViewMonthlyPrice.setText(currencySymbol + shortPrice);
                textViewMonthlyPrice.setTextColor(textColorInt);

                TextView textViewPlanFrequency = rowView.findViewById(R.id.text_car_wash_member_per_month);
                textViewPlanFrequency.setTextColor(textColorInt);
                textViewPlanFrequency.setText(sFrequency);

                TextView textViewPlanDescription = rowView.findViewById(R.id.text_car_wash_program_description);
                textViewPlanDescription.setText(planDescription);
                textViewPlanDescription.setTextColor(textColorInt);
                // Set the Gradient Color Background for the current member plan item
                boolean validGradientTopColor = true;
                // A gradient end counts as valid only if it is non-empty, not "null", and contains
                // "rgb". A hex value sends the row to the fallbacks below.
                if (gradientTopColor == null || "null".equals(gradientTopColor) || gradientTopColor.isEmpty() || gradientTopColor.indexOf("rgb") < 0) {
                    validGradientTopColor = false;
                }
                boolean validGradientBottomColor = true;
                if (gradientBottomColor == null || "null".equals(gradientBottomColor) || gradientBottomColor.isEmpty() || gradientBottomColor.indexOf("rgb") < 0) {
                    validGradientBottomColor = false;
                }

                // A solid color from the app's styles, used only when the plan lacks a valid pair
                // of gradient colors.
                String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                gradient = null;
                // Picks the background in this order: the plan's own top-to-bottom gradient when
                // both ends are valid, otherwise the styled solid color, otherwise the bundled
                // drawable. For example, top "rgb(...)" with an empty bottom falls through to the
                // solid color.
                if (validGradientTopColor && validGradientBottomColor) {
                    // Set up the gradient to use on the membership info
                    int[] colors = {
                            AppManager.getInstance().getColorWithRGB(gradientTopColor),
                            AppManager.getInstance().getColorWithRGB(gradientBottomColor)
                    };
                    gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    backgroundDrawable = gradient;
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));  // Set corner radius in pixels
                    gradient.setShape(GradientDrawable.RECTANGLE);
                } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    // Use the car wash membership button color
                    int colorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    gradient = new GradientDrawable();
                    backgroundDrawable = gradient;
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));  // Set corner radius in pixels
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    gradient.setColor(colorInt);
                }
                else {
                    // Default background
                    gradient = new GradientDrawable();
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));  // Set corner radius in pixels
                    gradient.setColor(Color.TRANSPARENT);
                    // The bundled default background is used when no usable colors are configured,
                    // with the transparent rounded rectangle layered on top for the selection border.
                    backgroundDrawable = new LayerDrawable(new Drawable[] {
                            ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item),
                            gradient
                    });
                }
            }
            // Every branch above leaves gradient non-null, so the 5 dp stroke always has a target.
            // In the bundled-background case it lands on the top layer, so the border is drawn
            // over the bundled image.
            if (selected) {
                int borderColor = Color.rgb(0x00, 0x00, 0x00);  // Default selected row border color of black
                // A styled border color replaces the black default only when it contains "rgb".
                String selectedBorderColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");
                boolean hasSelectedBorderColor = selectedBorderColor != null && !"null".equals(selectedBorderColor) && !selectedBorderColor.isEmpty() && selectedBorderColor.indexOf("rgb") >= 0;
                if (hasSelectedBorderColor) {
                    // Set the selected row border color to the border color
                    borderColor = AppManager.getInstance().getColorWithRGB(selectedBorderColor);
                }
                gradient.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), borderColor);    // Set selected border row
            }
            // The background is set after the stroke because setStroke changes the same drawable
            // object the row shows.
            rowView.setBackground(backgroundDrawable);

            // Remember when the user selects this item
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Plan ID [" + planId + "]");

                    selectedPlanId = planId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;
                    selectedPlanBillingFrequency = sFrequency;
                    selectedPaymentProcessor = sPaymentProcessor;
                    refreshMembershipPlans();
                }
            });
            return rowView;
        }
    }

    /**
     * These views are looked up in onViewCreated and used by the request callbacks and
     * refreshMembershipPlans.
     */
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;
    Button continueButton;

    /**
     * These stay null until a row is clicked. A null selectedPlanId keeps the continue button
     * disabled, and the continue handler writes these values into the parameters map.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;
    String selectedPaymentProcessor = null;
    /**
     * Set on attach and cleared on detach. loadMembershipPlans falls back to the AppManager
     * instance when this is null, for example when a response arrives after detach.
     */
    Context context;

    public CarWashMemberClubSelectPlanFragment() {}

    /**
     * Both onAttach overloads are overridden because the framework Fragment calls
     * onAttach(Activity) from onAttach(Context) when a host activity exists. Both may therefore
     * run, which is harmless since onAttachToContext only assigns a field.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreate...");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        // The arguments must contain a HashMap under "BUNDLE_PARAMETERS_MAP" before the view is
        // created. The back and continue handlers keep this map object and write into it.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the background image
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // The image loads into an off-screen ImageView, and only on success is its drawable copied
        // onto the frame layout. On error, the layout keeps its own background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_select_plan_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess()
            {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }
            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        ImageView buttonBack = (ImageView)view.findViewById(R.id.img_car_wash_member_club_select_plan_back_button);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // Go back to Select Plan Group or previous fragment
                JSONObject carWash = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
                // planGroupCount must be a decimal integer string, because Integer.valueOf throws
                // on "" or on text. With more than one group the user returns to group selection,
                // keeping the map. Otherwise the user goes to the fragment id stored in the map,
                // and no parameters are passed.
                String planGroupCount = carWash.optString("planGroupCount");
                Integer groupCount = Integer.valueOf(planGroupCount);
                if (groupCount > 1) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                } else {
                    String previousFragmentId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID");
                    ((TabsActivity)getActivity()).displayFragment(previousFragmentId, "", false, null);
                }
            }
        });
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView = (ListView)view.findViewById(R.id.listview_membership_plans);

        // This only queues the request. Volley delivers the response later on the main thread,
        // after continueButton below has been assigned, and refreshMembershipPlans depends on
        // that.
        getCarWashMemberPlans();

        continueButton = view.findViewById(R.id.button_select_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Store the currently selected plan information
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);
                parametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PAYMENT_PROCESSOR", selectedPaymentProcessor);

                // Go to Add Billing
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubAddBillingStripe", "", true, parametersMap);
            }
        });

        TextView title = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_select_plan_title);
        // The title and button text come from the localized string table, not from layout
        // resources.
        title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE"));
        continueButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE"));
    }


    /**
     * The most recent response array, stored by the success listener just before
     * loadMembershipPlans reads it.
     */
    JSONArray jsonCarWashMembershipPlans;

    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // Cleared so that adapters created after detach do not keep the old host context.
        context = null;
    }
    /**
     * Rebuilds the whole plan list from jsonCarWashMembershipPlans, installs a new adapter, keeps
     * the scroll position, and updates the continue button. It must run only after the response
     * has been stored and the views looked up.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clear the list of membership plans
        membershipPlans.clear();

        // Add all the plans to the list
        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {
            // Each element is read by position. Every plan field uses optString, so a missing key
            // becomes "" rather than an exception.
            JSONObject plan = jsonCarWashMembershipPlans.optJSONObject(i);
            String planId = plan.optString("planId");
            String planName = plan.optString("planName");
            String planMonthlyPrice = plan.optString("planMonthlyPrice");
            String planDescription = plan.optString("planDescription");
            String gradientTopColor = plan.optString("gradientTopColor");
            String gradientBottomColor = plan.optString("gradientBottomColor");
            String textColor = plan.optString("textColor");
            String applySalesTax = plan.optString("applySalesTax");
            String frequency = plan.optString("frequency");
            String imageUrl = plan.optString("imageUrl");
            String paymentProcessor = plan.optString("paymentProcessor");
            MembershipPlan membershipPlan = new MembershipPlan(planId, planName, planMonthlyPrice, planDescription,
                                                               gradientTopColor, gradientBottomColor, textColor,
                                                               applySalesTax, frequency, imageUrl, paymentProcessor);
            membershipPlans.add(membershipPlan);
        }

        // Save the state of the list view
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();

        // A fresh adapter is created on each load, using the adapter fallback context when the
        // fragment has none.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context != null ? context : AppManager.getInstance(), R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore the state of the list view
        listView.setSelectionFromTop(index, top);

        // Show a message when there are no plans
        if (membershipPlans.isEmpty()) {
            infoMessage.setText("No Plans Available");
            infoMessage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Sets the continue button's initial state, which stays disabled unless a selection
        // already exists.
        refreshMembershipPlans();
    }
    /**
     * Redraws the rows and styles the continue button. It needs membershipPlanArrayAdapter and
     * continueButton to exist, which holds after loadMembershipPlans and for any row click.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");
        membershipPlanArrayAdapter.notifyDataSetChanged();

        boolean selectedPlan = selectedPlanId != null;

        // The disabled drawable is the default, and it is replaced only when a plan is selected.
        Drawable buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (selectedPlan) {
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // Both styled colors must be non-empty, not "null", and contain "rgb". If either
            // fails, the bundled enabled drawable is kept.
            boolean hasButtonEnabledBackgroundColors = buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 &&
                    buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;
            if (hasButtonEnabledBackgroundColors) {
                // Set up the gradient to use on the button
                int[] buttonGradientColors = {
                        AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)
                };
                // Whatever the style key names say, the gradient runs top to bottom between the
                // two colors.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonGradientColors);
                buttonBackgroundDrawable = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));  // Set corner radius in pixels
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
        }

        // The button is enabled exactly when selectedPlanId is non-null.
        continueButton.setEnabled(selectedPlan);
        continueButton.setBackground(buttonBackgroundDrawable);
    }
    /**
     * Shows the loading message, builds the request from stored user data and the map, and queues
     * it. Location id and email default to "" when absent from shared preferences.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");
        infoMessage.setText("Loading...");
        infoMessage.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // Retrieve from SharedPreferences: Location ID, Email Address
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Either map value may be absent. String concatenation then puts the text "null" into the
        // query.
        String discountedPlans = (String)parametersMap.get("com.brarivio.BrariVio.KEY_DISCOUNTED_PLANS");
        String planGroupId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_GROUP_ID");

        // Only the email is URI-encoded. The other values go into the query string as they are.
        String urlString = "https://www.mobileservice.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + userLocationId + "&email=" + Uri.encode(email) + "&discount=" + discountedPlans + "&groupid=" + planGroupId;
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                jsonCarWashMembershipPlans = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                loadMembershipPlans();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };
        // Include the HttpHeaders in the Request
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, urlString, null,
                responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is turned off, so each visit fetches the plans from the service instead of using
        // a stored response.
        request.setShouldCache(false); // Don't cache the request
        // The request goes onto the app-wide queue held by AppManager, and the listeners above run
        // when it completes.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }
}
