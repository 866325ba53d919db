/*
 * Builds the home dashboard screen from the app-wide JSON content and user preferences held by
 * AppManager, then wires each tappable area to the host TabsActivity's navigation. All building
 * happens in onViewCreated, in this order: background image and blur, crash-report keys, logo,
 * welcome text, two summary panels, a two-column grid of quick links, an optional free-reward
 * dialog, a download-credit check, then entry animations. Taps on the panels and quick links call
 * highlightSelectedTab and displayFragment on the host activity. Dynamic-link quick links first
 * pass their URL through injectDynamicLinkUrlParameters, which fills placeholders with user values
 * and a Base64-encoded JSON payload.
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
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must be a TabsActivity, because every click handler casts getActivity() to it. Most
 * style values come from appContent's "styles" object, so that object must exist for the view to
 * build.
 */
public class HomeDashboardFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. It is used to create the quick-link views, the
     * dialog and the animations, so it is only valid between those two callbacks.
     */
    Context context;

    /**
     * Container whose background is replaced by the downloaded, and possibly blurred, background
     * image once Picasso finishes loading it.
     */
    FrameLayout frameLayout;

    /**
     * Rebuilt on every onViewCreated from the menu items flagged as quick links. It is cleared
     * first so that re-creating the view does not append duplicates.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<MenuItem>();

    /**
     * Both onAttach overloads funnel into onAttachToContext, so the context field is set whichever
     * overload the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platforms call only this Activity overload. Storing the same host twice through both
     * paths is harmless.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place that records the host context, shared by both onAttach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeDashboardFragment onCreate...");

    }

    /**
     * Inflates with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onCreateView...");

        View root = inflater.inflate(R.layout.fragment_home_dashboard, container, false);
        return root;

    }

    /**
     * Every value shown here is read once, when the view is created. A later change to appContent
     * or the preferences only shows up after the view is built again.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onViewCreated...");

        // The same preferences file is read again in injectDynamicLinkUrlParameters for the first
        // name and email.
        SharedPreferences localSharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Load current background image
        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // This ImageView is never added to the layout. It only serves as Picasso's load target,
        // and its drawable is then copied into frameLayout's background.
        final ImageView backgroundImage = new ImageView(rootView.getContext());
        frameLayout = (FrameLayout)rootView.findViewById(R.id.fragment_home_dashboard_container);

        // The load is asynchronous, so the background appears after the rest of the view has
        // already been built and animated.
        Picasso.with(rootView.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                String currentViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                // Blur is applied when the setting is absent or empty, or exactly "Y". Any other
                // value, such as "N", leaves the image sharp.
                if (currentViewBackgroundImageBlur.isEmpty() || (!currentViewBackgroundImageBlur.isEmpty() && currentViewBackgroundImageBlur.equals("Y"))) {

                    // Apply current Blur Settings
                    try {
                        Bitmap sourceBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                        // The image is shrunk to a quarter before blurring, which cuts the work,
                        // then scaled back up by 4. For example, a 1001x800 source becomes
                        // 250x200, because the int cast truncates, and comes back as 1000x800 when
                        // the blurred bitmap keeps that size.
                        Bitmap scaledSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * 0.25), (int)(sourceBitmap.getHeight() * 0.25), false);
                        Bitmap scaledTargetBitmap = AppManager.getInstance().blurImage(scaledSourceBitmap);
                        backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(scaledTargetBitmap, scaledTargetBitmap.getWidth() * 4, scaledTargetBitmap.getHeight() * 4, false));
                        Drawable blurredDrawable = backgroundImage.getDrawable();
                        frameLayout.setBackground(blurredDrawable);
                    }
                    catch (OutOfMemoryError e) {
                        // setImageBitmap is only reached after every allocation has succeeded, so
                        // on this path the ImageView still holds the original download, which is
                        // used unblurred.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                        Drawable unblurredDrawable = backgroundImage.getDrawable();
                        frameLayout.setBackground(unblurredDrawable);
                    }
                }
                else {
                    // Blur disabled, so the downloaded drawable is used as is.
                    Drawable unblurredDrawable = backgroundImage.getDrawable();
                    frameLayout.setBackground(unblurredDrawable);
                }
            }

            // On failure, frameLayout keeps whatever background the layout resource gave it.
            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // The stored email, or an empty string if none is saved, is attached as a custom key to
        // later crash reports.
        String userEmailAddress = localSharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", userEmailAddress);

        // The device id is also attached to crash reports, so reports can be matched to a device.
        String osDeviceId = AppManager.getInstance().getAppDeviceId();

        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", osDeviceId);

        // Update Home View Image
        String homeImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

        ImageView homeImageView = (ImageView)rootView.findViewById(R.id.img_home_view_logo);
        homeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The URL is only loaded if it contains "http" somewhere. Otherwise the logo keeps the
        // image from the layout resource.
        if (!homeImageUrl.isEmpty() && homeImageUrl.indexOf("http") >= 0) {
            Log.i("INFO", "Got Home View Image URL [" + homeImageUrl + "]");

            Picasso.with(rootView.getContext()).load(homeImageUrl).into(homeImageView);
        }

        // Update Welcome Text
        TextView welcomeTextView = (TextView)rootView.findViewById(R.id.text_home_welcome);
        // Defaults to an empty string, which selects the greeting without a name below.
        String firstName = localSharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");

        String localizedWelcomeString = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME");
        // With no stored first name the text is just the localized greeting plus "!". With a name
        // it becomes greeting + ", " + name + "!".
        if (firstName.isEmpty()) {
            welcomeTextView.setText(localizedWelcomeString + "!");
        }
        else {
            welcomeTextView.setText(localizedWelcomeString + ", " + firstName + "!");
        }

        String currentHomeViewWelcomeTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeWelcomeTextColor");
        int welcomeTextColor = Constants.COLOR_BLACK;
        // A style color is only used if its string contains "rgb", because it is handed to
        // getColorWithRGB. Anything else, including an empty value, keeps the black default.
        if (!currentHomeViewWelcomeTextColor.isEmpty() && currentHomeViewWelcomeTextColor.indexOf("rgb") >= 0) {
            welcomeTextColor = AppManager.getInstance().getColorWithRGB(currentHomeViewWelcomeTextColor);
        }

        welcomeTextView.setTextColor(welcomeTextColor);

        // Setup Summary Panels
        String localizedLeftSummaryDescriptionString = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE");
        String localizedRightSummaryDescriptionString = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS");

        LinearLayout summaryContainer = (LinearLayout)rootView.findViewById(R.id.container_summary);
        String currentHomeViewSummaryContainerTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryContainerTopColor");
        String currentHomeViewSummaryContainerBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryContainerBottomColor");
        // The gradient needs both colors to be usable. If either is missing or lacks "rgb", the
        // summary container keeps its layout background.
        if (!currentHomeViewSummaryContainerTopColor.isEmpty() && currentHomeViewSummaryContainerTopColor.indexOf("rgb") >= 0) {
            if (!currentHomeViewSummaryContainerBottomColor.isEmpty() && currentHomeViewSummaryContainerBottomColor.indexOf("rgb") >= 0) {
                int[] gradientColors = new int[] {AppManager.getInstance().getColorWithRGB(currentHomeViewSummaryContainerTopColor), AppManager.getInstance().getColorWithRGB(currentHomeViewSummaryContainerBottomColor)};
                GradientDrawable gradientShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // 8 dp corner radius, converted to pixels for the current screen density.
                gradientShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientShape.setShape(GradientDrawable.RECTANGLE);
                summaryContainer.setBackground(gradientShape);
            }
        }

        // White is the divider color unless the style supplies an "rgb" color.
        int summaryContainerLineColor = Constants.COLOR_WHITE;
        String currentHomeViewSummaryContainerLineColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLineColor");
        if (!currentHomeViewSummaryContainerLineColor.isEmpty() && currentHomeViewSummaryContainerLineColor.indexOf("rgb") >= 0) {
            summaryContainerLineColor = AppManager.getInstance().getColorWithRGB(currentHomeViewSummaryContainerLineColor);
        }

        // Medium grey, rgb(170,170,170), is the default color for both panel descriptions.
        int summaryDescriptionColor = Color.rgb(170, 170, 170);
        String currentHomeViewSummaryDescriptionColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryDescriptionColor");
        if (!currentHomeViewSummaryDescriptionColor.isEmpty() && currentHomeViewSummaryDescriptionColor.indexOf("rgb") >= 0) {
            summaryDescriptionColor = AppManager.getInstance().getColorWithRGB(currentHomeViewSummaryDescriptionColor);
        }

        rootView.findViewById(R.id.container_summary_separator).setBackgroundColor(summaryContainerLineColor);

        // Update Left Summary Panel
        String leftSummaryId = "balance";
        // The left panel id defaults to "balance". This id chooses what number the panel shows and
        // is also the tab highlighted when it is tapped.
        if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuId").isEmpty()) {
            leftSummaryId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuId");
        }

        // Default value is the currency symbol followed by the raw balanceAmount string. For
        // example, a symbol "$" and amount "12.50" show "$12.50".
        String balanceString = AppManager.getInstance().getCurrencySymbol() + AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // For this id the panel shows a subscription state instead. "None" appears when
        // settings.activeSubscription is exactly "N", and "Active" appears for any other value,
        // including an empty one.
        if (leftSummaryId.equals("carwashmemberclub")) {
            balanceString = AppManager.getInstance().appContent.optJSONObject("settings").optString("activeSubscription").equals("N") ? "None" : "Active";
        }

        ((TextView)rootView.findViewById(R.id.text_summary_left_total)).setText(balanceString);

        // A non-empty style description replaces the localized wallet-balance text.
        String currentHomeSummaryLeftDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftDescription");
        String leftSummaryDescription = localizedLeftSummaryDescriptionString;
        if (!currentHomeSummaryLeftDescription.isEmpty()) {
            leftSummaryDescription = currentHomeSummaryLeftDescription;
        }

        TextView leftDescrTextView = (TextView)rootView.findViewById(R.id.text_summary_left_description);
        leftDescrTextView.setText(leftSummaryDescription);
        leftDescrTextView.setTextColor(summaryDescriptionColor);

        // Copied into a final local so the anonymous click listener below can capture it.
        final String leftSummaryMenuId = leftSummaryId;

        LinearLayout summaryLeftContainer = (LinearLayout)rootView.findViewById(R.id.container_summary_left);

        // The target fragment id and title are read from styles at tap time, not at build time.
        // Their defaults are "Balance" and "Balance".
        summaryLeftContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("INFO", "Clicked Summary Left");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Resolve target fragment and title
                String homeSummaryLeftFragmentId = "Balance";
                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftFragmentId").isEmpty()) {
                    homeSummaryLeftFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftFragmentId");
                }

                String homeSummaryLeftMenuTitle = "Balance";
                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuTitle").isEmpty()) {
                    homeSummaryLeftMenuTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuTitle");
                }

                // Record Selected Menu Item
                ((TabsActivity)getActivity()).highlightSelectedTab(leftSummaryMenuId);

                // Show Selected Menu Item
                ((TabsActivity)getActivity()).displayFragment(homeSummaryLeftFragmentId, homeSummaryLeftMenuTitle, false, null);
            }
        });

        // Update Right Summary Panel
        String rightSummaryId = "loyaltypoints";
        // The right panel id defaults to "loyaltypoints". Like the left id, it picks the displayed
        // number and the highlighted tab.
        if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId").isEmpty()) {
            rightSummaryId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId");
        }

        // Default number is loyaltypoints.balance. It is overridden for "referralcode" by the
        // referral count and for "messages" by the notification count.
        String rewardPointsString = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        if (rightSummaryId.equals("referralcode")) {
            rewardPointsString = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCount");
        }
        else if (rightSummaryId.equals("messages")) {
            // The count is the number of entries in pushNotificationHistory, or "0" when that
            // history is null.
            rewardPointsString = AppManager.getInstance().pushNotificationHistory == null ? "0" : String.valueOf(AppManager.getInstance().pushNotificationHistory.length());
        }

        ((TextView)rootView.findViewById(R.id.text_summary_right_total)).setText(rewardPointsString);

        String currentHomeSummaryRightDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightDescription");
        String rightSummaryDescription = localizedRightSummaryDescriptionString;

        if (!currentHomeSummaryRightDescription.isEmpty()) {
            rightSummaryDescription = currentHomeSummaryRightDescription;
        }

        TextView rightDescrTextView = (TextView)rootView.findViewById(R.id.text_summary_right_description);
        rightDescrTextView.setText(rightSummaryDescription);
        rightDescrTextView.setTextColor(summaryDescriptionColor);

        // Final copy for capture by the listener below.
        final String rightSummaryMenuId = rightSummaryId;

        LinearLayout summaryRightContainer = (LinearLayout)rootView.findViewById(R.id.container_summary_right);

        // Defaults when styles give nothing: fragment "LoyaltyPoints" with title "Loyalty Points".
        summaryRightContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("INFO", "Clicked Summary Right");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Resolve target fragment and title
                String homeSummaryRightFragmentId = "LoyaltyPoints";
                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId").isEmpty()) {
                    homeSummaryRightFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId");
                }

                String homeSummaryRightMenuTitle = "Loyalty Points";
                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle").isEmpty()) {
                    homeSummaryRightMenuTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle");
                }

                // Record Selected Menu Item
                ((TabsActivity)getActivity()).highlightSelectedTab(rightSummaryMenuId);

                // Show Selected Menu Item
                ((TabsActivity)getActivity()).displayFragment(homeSummaryRightFragmentId, homeSummaryRightMenuTitle, false, null);
            }
        });

        // Update Quick Links
        quickLinkMenuItems.clear();
        // The same menu array is scanned again later to find the Loyalty menu title for the
        // free-reward dialog.
        JSONArray menuItems = AppManager.getInstance().menuItems;

        // A null menu array simply yields no quick links, because the null check is part of the
        // loop condition.
        for (int i = 0; null != menuItems && i < menuItems.length(); i++) {

            JSONObject menuItem = menuItems.optJSONObject(i);

            String isQuickLink = menuItem.optString("quickLink");
            // Only items whose quickLink is exactly "Y" become quick links. Their order in the
            // array sets their order in the grid.
            if (isQuickLink.equals("Y")) {
                quickLinkMenuItems.add(new MenuItem(
                        menuItem.optString("id"),
                        menuItem.optString("quickLinkName"),
                        menuItem.optString("featureName"),
                        menuItem.optString("quickLinkImageUrl"),
                        menuItem.optString("fragmentId"),
                        menuItem.optString("dynamicLink"),
                        menuItem.optString("dynamicLinkUrl")
                ));
            }
        }

        // Create the quick link rows, two links per row...
        final LinearLayout quickLinksContainer = (LinearLayout)rootView.findViewById(R.id.container_quick_links);
        // Clears any rows left from an earlier build of this view before new rows are added.
        quickLinksContainer.removeAllViews();

        // The loop body consumes two items per row by also incrementing i inside it. With 3 items,
        // the first row holds items 0 and 1, and the second row holds item 2 plus an empty filler
        // cell.
        for (int i = 0; i < quickLinkMenuItems.size(); i++) {

            final MenuItem menuItemLeft = quickLinkMenuItems.get(i);

            LinearLayout linearLayoutMenuRow = new LinearLayout(context);
            linearLayoutMenuRow.setOrientation(LinearLayout.HORIZONTAL);

            // Each row spans the full width, and an 18 dp bottom margin separates it from the next
            // row.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            rowParams.setMargins(0, 0, 0, AppManager.getInstance().getPixelValueFromDpValue(18));
            linearLayoutMenuRow.setLayoutParams(rowParams);

            ImageView imageViewQuickLinkLeft = new ImageView(context);
            imageViewQuickLinkLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Width 0 with weight 1 lets the two cells share the row's leftover width equally.
            // Adjusting view bounds lets each height follow its image's aspect ratio.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            imageViewQuickLinkLeft.setLayoutParams(cellParams);
            imageViewQuickLinkLeft.setAdjustViewBounds(true);
            // Each image loads asynchronously, so rows can appear before their images arrive.
            Picasso.with(context).load(menuItemLeft.getImageUrl()).into(imageViewQuickLinkLeft);

            imageViewQuickLinkLeft.setClickable(true);
            imageViewQuickLinkLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("INFO", "Selected Quick Link ID [" + menuItemLeft.getId() + "]");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    String selectedMenuId = menuItemLeft.getId();
                    String selectedMenuFragmentId = menuItemLeft.getFragmentId();
                    String selectedMenuTitle = menuItemLeft.getFeatureName();
                    String menuDynamicLink = menuItemLeft.getDynamicLink();
                    String menuDynamicLinkUrl = menuItemLeft.getDynamicLinkUrl();

                    // A dynamicLink of "Y" opens the "DynamicLink" fragment with the filled-in URL
                    // passed as an extra. This path does not highlight any tab.
                    if (menuDynamicLink.equals("Y")) {
                        Log.i("INFO", "Dynamic Link URL [" + menuDynamicLinkUrl + "]");
                        menuDynamicLinkUrl = injectDynamicLinkUrlParameters(menuDynamicLinkUrl);
                        Log.i("INFO", "External Link URL [" + menuDynamicLinkUrl + "]");

                        // Show Selected Menu Item
                        HashMap<String, String> dynamicLinkExtras = new HashMap<String, String>();
                        dynamicLinkExtras.put("com.brarivio.BrariVio.KEY_DYNAMIC_LINK_URL", menuDynamicLinkUrl);
                        ((TabsActivity)getActivity()).displayFragment("DynamicLink", "", false, dynamicLinkExtras);
                    }
                    else {

                        // Configure Fragment ID for Locations
                        if (selectedMenuFragmentId.equals("Contact")) {
                            // A "Contact" fragment id is remapped to a locations screen. It goes
                            // to "LocationGroups" when there are more than one location group, so
                            // 3 groups open LocationGroups and 1 group opens Locations.
                            selectedMenuFragmentId = "Locations";

                            if (AppManager.getInstance().getLocationGroupCount() > 1) {
                                selectedMenuFragmentId = "LocationGroups";
                            }
                        }

                        // Record Selected Menu Item
                        ((TabsActivity)getActivity()).highlightSelectedTab(selectedMenuId);

                        // Show Selected Menu Item
                        ((TabsActivity) getActivity()).displayFragment(selectedMenuFragmentId, selectedMenuTitle, false, null);
                    }

                }
            });

            linearLayoutMenuRow.addView(imageViewQuickLinkLeft);

            // Setup Separator
            View quickLinkSeparator = new View(context);

            // Fixed 18 dp gap with weight 0, so it never grows and the two weighted cells take the
            // rest of the row.
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(AppManager.getInstance().getPixelValueFromDpValue(18),
                    LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);

            quickLinkSeparator.setLayoutParams(separatorParams);
            quickLinkSeparator.setBackgroundColor(Color.TRANSPARENT);
            linearLayoutMenuRow.addView(quickLinkSeparator);

            // Add the Quick Link Right Side...
            i++;
            // After the extra increment, i points at the right-hand item if one exists. Otherwise
            // a transparent filler takes its place.
            if (i < quickLinkMenuItems.size()) {

                final MenuItem menuItemRight = quickLinkMenuItems.get(i);

                ImageView imageViewQuickLinkRight = new ImageView(context);
                imageViewQuickLinkRight.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViewQuickLinkRight.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                imageViewQuickLinkRight.setAdjustViewBounds(true);
                Picasso.with(context).load(menuItemRight.getImageUrl()).into(imageViewQuickLinkRight);

                imageViewQuickLinkRight.setClickable(true);
                imageViewQuickLinkRight.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i("INFO", "Selected Quick Link ID [" + menuItemRight.getId() + "]");
                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        String selectedMenuId = menuItemRight.getId();
                        String selectedMenuFragmentId = menuItemRight.getFragmentId();
                        String selectedMenuTitle = menuItemRight.getFeatureName();
                        String menuDynamicLink = menuItemRight.getDynamicLink();
                        String menuDynamicLinkUrl = menuItemRight.getDynamicLinkUrl();

                        // Same routing as the left cell: a dynamic link goes through URL
                        // injection, and anything else goes through tab highlighting and the
                        // "Contact" remap.
                        if (menuDynamicLink.equals("Y")) {
                            Log.i("INFO", "Dynamic Link URL [" + menuDynamicLinkUrl + "]");
                            menuDynamicLinkUrl = injectDynamicLinkUrlParameters(menuDynamicLinkUrl);
                            Log.i("INFO", "External Link URL [" + menuDynamicLinkUrl + "]");

                            // Show Selected Menu Item
                            HashMap<String, String> dynamicLinkExtras = new HashMap<String, String>();
                            dynamicLinkExtras.put("com.brarivio.BrariVio.KEY_DYNAMIC_LINK_URL", menuDynamicLinkUrl);
                            ((TabsActivity)getActivity()).displayFragment("DynamicLink", "", false, dynamicLinkExtras);
                        }
                        else {

                            // Configure Fragment ID for Locations
                            if (selectedMenuFragmentId.equals("Contact")) {
                                // Same remap as the left cell: "Contact" becomes Locations, or
                                // LocationGroups when there are more than one location group.
                                selectedMenuFragmentId = "Locations";

                                if (AppManager.getInstance().getLocationGroupCount() > 1) {
                                    selectedMenuFragmentId = "LocationGroups";
                                }
                            }

                            // Record Selected Menu Item
                            ((TabsActivity)getActivity()).highlightSelectedTab(selectedMenuId);

                            // Show Selected Menu Item
                            ((TabsActivity)getActivity()).displayFragment(selectedMenuFragmentId, selectedMenuTitle, false, null);
                        }
                    }
                });

                linearLayoutMenuRow.addView(imageViewQuickLinkRight);
            }
            else {

                // The filler has the same weight as an image cell, so a lone last quick link stays
                // half width instead of stretching across the row.
                View emptyQuickLinkCell = new View(context);

                LinearLayout.LayoutParams emptyCellParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                emptyQuickLinkCell.setLayoutParams(emptyCellParams);
                emptyQuickLinkCell.setBackgroundColor(Color.TRANSPARENT);
                linearLayoutMenuRow.addView(emptyQuickLinkCell);
            }

            quickLinksContainer.addView(linearLayoutMenuRow);
        }

        // Check for free reward message and display dialog...
        String isActive = AppManager.getInstance().appContent.optJSONObject("freereward").optString("active");
        // The dialog only shows when freereward.active is exactly "Y", and it shows on every build
        // of this view while that holds.
        if ("Y".equals(isActive)) {

            String localizedFreeRewardTitle = AppManager.getInstance().appContent.optJSONObject("freereward").optString("title");

            // Get Loyalty Menu Title
            String localizedLoyaltyMenuTitle = "Loyalty";

            // There is no break, so if several items have fragmentId "Loyalty", the last one's
            // featureName is used. With no match, the title stays "Loyalty".
            for (int i = 0; null != menuItems && i < menuItems.length(); i++) {
                JSONObject menuItemObj = menuItems.optJSONObject(i);

                if (menuItemObj.optString("fragmentId").equals("Loyalty")) {
                    localizedLoyaltyMenuTitle = menuItemObj.optString("featureName");
                }
            }

            // Built with the attached context, so this must run while the fragment is attached.
            AlertDialog freeRewardMessageDialog = new AlertDialog.Builder(context).create();
            freeRewardMessageDialog.setTitle("Your Free Reward Is Waiting!");
            freeRewardMessageDialog.setMessage("Are you ready to redeem your " + localizedFreeRewardTitle + "?\n\nJust click on the \"" + localizedLoyaltyMenuTitle + "\" menu button for your instructions.");
            // The single OK button only dismisses the dialog and takes no other action.
            freeRewardMessageDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            freeRewardMessageDialog.show();
        }

        // Check Download Credit Prompt...
        AppManager.getInstance().checkDisplayDownloadCreditPrompt(context);

        // Apply animations
        Animation slideFadeInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The left-slide animation object is started on both the welcome text and the summary
        // container.
        Animation slideFadeInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideFadeInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        homeImageView.startAnimation(slideFadeInTopAnimation);
        welcomeTextView.startAnimation(slideFadeInLeftAnimation);
        summaryContainer.startAnimation(slideFadeInLeftAnimation);
        quickLinksContainer.startAnimation(slideFadeInBottomAnimation);

        // The header font is applied to the welcome text last, after its text and color are set.
        AppManager.getInstance().configureHeaderFont(context, welcomeTextView);
    }

    /**
     * Clearing context here means code that runs after detaching, such as a late Picasso callback,
     * must not rely on it.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside HomeDashboardFragment onDetach...");

        super.onDetach();

        context = null;
    }

    /**
     * Replaces every "[USERID]", "[EMAIL]" and "[JWTPAYLOAD]" in the URL. Each value is inserted
     * as is, and placeholders that are absent leave the URL unchanged.
     */
    private String injectDynamicLinkUrlParameters(String v_menuDynamicLinkUrl) {

        Log.i("INFO", "Inject Dynamic Link URL Parameters for [" + v_menuDynamicLinkUrl + "]");

        String localMenuDynamicLinkUrl = v_menuDynamicLinkUrl;

        SharedPreferences localSharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String firstName = localSharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        String emailAddress = localSharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String userId = "";

        // appContent must contain a "settings" object, since its userId is read without a null
        // check on the object.
        String tempUserId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");
        Log.i("INFO", "User ID [" + tempUserId + "]");

        // An empty value or the literal text "null" leaves userId empty, so "[USERID]" and the
        // payload id become "".
        if (null != tempUserId && !"null".equals(tempUserId) && tempUserId.length() > 0) {
            userId = tempUserId;
        }

        // Compute JWT Payload...
        String jwtPayloadString = "{\"payload\":{\"name\":\"" + firstName + "\",\"id\":\"" + userId + "\"},\"version\":\"1.0.0\"}";
        Log.i("INFO", "JWT Payload Raw [" + jwtPayloadString + "]");

        // The JSON text is encoded as UTF-8 and then Base64 with NO_WRAP, so no line breaks end up
        // inside the URL.
        byte[] jwtPayloadBytes = jwtPayloadString.getBytes(StandardCharsets.UTF_8);

        String jwtPayloadBase64EncodedString = Base64.encodeToString(jwtPayloadBytes, Base64.NO_WRAP);

        // String.replace swaps every literal occurrence. For example, "a=[USERID]&b=[USERID]" with
        // userId "42" becomes "a=42&b=42".
        localMenuDynamicLinkUrl = localMenuDynamicLinkUrl.replace("[USERID]", userId);
        localMenuDynamicLinkUrl = localMenuDynamicLinkUrl.replace("[EMAIL]", emailAddress);
        localMenuDynamicLinkUrl = localMenuDynamicLinkUrl.replace("[JWTPAYLOAD]", jwtPayloadBase64EncodedString);

        return localMenuDynamicLinkUrl;
    }

    // Helper class for handling the various menu items...

    public class MenuItem {
        /**
         * MenuItem is a plain holder for one quick-link entry. Every field is a string copied from
         * a menu JSON object, and an absent key arrives as an empty string from optString.
         */
        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;
        private String dynamicLink;
        private String dynamicLinkUrl;

        /**
         * Only stores its arguments and logs them. The argument order must match the optString
         * calls in onViewCreated.
         */
        public MenuItem(String v_id, String v_quickLinkName, String v_featureName, String v_imageUrl, String v_fragmentId, String v_dynamicLink, String v_dynamicLinkUrl) {
            Log.i("INFO", "Creating Menu Item... ID [" + v_id + "], Quick Link Name [" + v_quickLinkName + "], Feature Name [" + v_featureName + "], Image URL [" + v_imageUrl + "], Fragment ID [" + v_fragmentId + "], Dynamic Link [" + v_dynamicLink + "]");

            this.id = v_id;
            this.quickLinkName = v_quickLinkName;
            this.featureName = v_featureName;
            this.imageUrl = v_imageUrl;
            this.fragmentId = v_fragmentId;
            this.dynamicLink = v_dynamicLink;
            this.dynamicLinkUrl = v_dynamicLinkUrl;
        }

        public String getId() {
            return id;
        }

        public String getQuickLinkName() {
            return quickLinkName;
        }

        public String getFeatureName() {
            return featureName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        /**
         * The click handlers compare this value with "Y" to choose between a dynamic link and a
         * normal fragment.
         */
        public String getDynamicLink() {
            return dynamicLink;
        }

        /**
         * May contain the placeholders that injectDynamicLinkUrlParameters fills in before the URL
         * is displayed.
         */
        public String getDynamicLinkUrl() {
            return dynamicLinkUrl;
        }
    }

}
