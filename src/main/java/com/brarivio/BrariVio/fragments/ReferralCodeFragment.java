/*
 * Shows a signed-in user their referral code, a bonus description and buttons for sharing invites
 * by email, Facebook, Twitter and WhatsApp. A user who is not signed in is sent to an account
 * overview screen instead. Everything is built from the shared app content JSON held by
 * AppManager. onViewCreated wires the views and then calls refreshView, which fills in the code
 * and writes the invite texts into fields that the share handlers read when tapped. When the code
 * is still the "....." placeholder, refreshView asks the activity to reload content, and the
 * receiver registered between onStart and onStop calls refreshView again once that reload is
 * broadcast.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on the hosting activity being a TabsActivity (for navigation) and a BaseActivity (for
 * content reloads), since it casts getActivity() to both.
 */
public class ReferralCodeFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; used for Picasso loads, the copy toast and
     * AppManager's toolbar styling.
     */
    Context context;
    /**
     * A new receiver is created on every onStart, so onStop always unregisters the instance from
     * the matching start.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Kept as a field because the asynchronous Picasso callback sets its background after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;
    /**
     * Assigned only on the signed-in path of onViewCreated; refreshView writes the current code
     * into it.
     */
    TextView referralCode;
    /**
     * Must be set before refreshView runs, because the invite texts and the clipboard label are
     * built from it.
     */
    String sAppName;
    /**
     * Composed by refreshView and read by the share click handlers at tap time; each stays null
     * until refreshView has run.
     */
    String emailInviteMessage, smsInviteMessage, facebookInviteMessage, twitterInviteMessage, whatsAppInviteMessage;

    /**
     * Both attach overloads hand the context to onAttachToContext, so either framework entry point
     * stores it.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /**
     * Older entry point; on platforms that call both overloads, the field is simply set again with
     * the same host.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    /**
     * Registration here is paired with unregistration in onStop, so refresh broadcasts arrive only
     * while the fragment is started.
     */
    @Override
    public void onStart() {

        super.onStart();

        Log.i("INFO", "Inside ReferralCodeFragment onStart...");

        // Register BroadcastReceiver to Receive App Content and other Messages
        IntentFilter intentFilter = new IntentFilter();
        // This action must match the one checked in ReferralCodeFragmentReceiver.onReceive.
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver keeps a reference to this fragment so it can call refreshView directly.
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);

        // Depending on Operating System Version, Register Broadcast Receiver
        // NOTE: Android 13 (API Level 33) changed the method for registering Broadcast Receivers
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 on, a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // keeps broadcasts from other apps out.
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        // If earlier Operating System Version, then use old method
        else {
            // Older platforms have no export flag, so the two-argument form is used.
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

    }

    @Override
    public void onStop() {

        // Unregistering relies on onStart having registered this exact receiver instance;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        super.onStop();

        Log.i("INFO", "Inside ReferralCodeFragment onStop...");

        // Unregister BroadcastReceiver
        getActivity().unregisterReceiver(broadcastReceiver);

    }

    /**
     * Only logs; all setup happens in onViewCreated because it needs the inflated view and the
     * arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");

    }

    /**
     * attachToRoot is false because the framework adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");

        return layoutInflater.inflate(R.layout.fragment_referral_code, viewGroup, false);

    }

    /**
     * Requires arguments carrying FRAGMENT_ID, MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON;
     * getArguments() returning null would fail at the first read.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

        // Any JSONException from a required key (getJSONObject or getString) abandons the rest of
        // setup, leaving later views unconfigured; it is only logged below.
        try {

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to false, so a missing flag is treated as signed out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean menuItemIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // If User is Not Logged In, then Display Account Overview Screen, Followed by Account Sign Up / Sign In
            if (!userLoggedIn) {

                // Localized texts handed to the account overview, sign-up and sign-in screens
                // shown to a signed-out user.
                String accountOverviewTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_YOUR_BONUS_AWAITS");
                String accountOverviewDescription = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE");
                String accountSignUpToolbarTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MEMBER_SIGN_UP");
                String accountSignUpDescription = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE");
                String accountSignInDescription = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB");

                // Create and Populate Hashmap with Needed User Account Overview, Account Sign-up and Account Sign-in Data
                HashMap<String, String> myHashMap = new HashMap<>();
                // Passes this screen's own id, title and back-button choice under PRE_LOGIN keys;
                // the boolean becomes "Y" or "N" because the map holds only strings.
                myHashMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                myHashMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                myHashMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", menuItemIncludeBackButton ? "Y" : "N");

                myHashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", accountOverviewTitle);
                myHashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", accountOverviewDescription);

                myHashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", accountSignUpToolbarTitle);
                myHashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", accountSignUpDescription);
                myHashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", accountSignInDescription);

                // Display User Account Overview Screen
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // The cast throws ClassCastException if the host is not a TabsActivity; on this
                // path the referral views are left unpopulated.
                tabsActivity.displayFragment("AccountOverview", "Welcome", menuItemIncludeBackButton, myHashMap);

            }
            // Else, User is Logged In
            else {

                // Display Background Image if Available
                JSONObject stylesObject = AppManager.getInstance().appContent.getJSONObject("styles");
                // getString throws if the key is missing, which skips all remaining setup through
                // the catch below.
                final String backgroundImageUrl = stylesObject.getString("viewBackgroundImageUrl");
                // An off-screen ImageView used only as Picasso's target; on success its drawable
                // is copied onto the container background, and on error the layout's own
                // background stays.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);
                Picasso
                        .with(view.getContext())
                        .load(backgroundImageUrl)
                        .into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Runs after loading completes, which may be after onViewCreated
                                // has returned; that is why frameLayout is a field.
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            @Override
                            public void onError() {
                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                // The color is replaced only when bodyTextColor is non-empty and contains "rgb",
                // for example "rgb(255, 255, 255)"; any other format leaves black.
                int defaultFontColor = Constants.COLOR_BLACK;
                // optJSONObject cannot be null here because getJSONObject("styles") above already
                // succeeded.
                String fontColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
                if (!fontColorString.isEmpty() && (fontColorString.indexOf("rgb") >= 0)) {
                    defaultFontColor = AppManager.getInstance().getColorWithRGB(fontColorString);
                }

                // Setup Navigation Bar (Top Toolbar)
                TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_referral_code_title);
                // Uses the title passed in the arguments, not one taken from app content.
                topToolbarTitle.setText(menuItemTitle);
                ImageView backArrow = (ImageView) view.findViewById(R.id.img_referral_code_back_button);
                // Back goes straight to the "More" screen through TabsActivity rather than popping
                // a back stack.
                backArrow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK");
                        // Play System Sound for Menu Button
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Process BACK ARROW Tap
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.displayFragment("More", "More", false /* Include Back Button */, null);
                    }
                });
                // Hidden unless the caller asked for a back button; it is still styled below
                // either way.
                backArrow.setVisibility(!getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.GONE : View.VISIBLE);
                AppManager.getInstance().configureBackButtonImage(context, backArrow);
                RelativeLayout navigationBarLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);
                AppManager.getInstance().configureNavigationBarAppearance(context, navigationBarLayout, topToolbarTitle, backArrow);

                // Setup Referral Bonus Image
                ImageView referralBonusImage = (ImageView) view.findViewById(R.id.img_referral_code_gift_box);
                // optString gives "" when the key is missing, so the check below treats a missing
                // key like a non-URL.
                String referralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");
                // Loads only values that contain "http"; otherwise the image defined in the layout
                // remains, and the placeholder shows while a load is in progress.
                if (!referralBonusImageUrl.isEmpty() && (referralBonusImageUrl.indexOf("http") >= 0)) {
                    Picasso
                            .with(context)
                            .load(referralBonusImageUrl)
                            .placeholder(R.drawable.referral_bonus_loading)
                            .into(referralBonusImage);
                }

                // Retrieve Referral Incentive Description from App Content Data
                JSONObject referralcodeObject = AppManager.getInstance().appContent.getJSONObject("referralcode");
                // Both "referralcode" and its "referralIncentiveDescription" are required; either
                // missing raises JSONException.
                String referralIncentiveDescription = referralcodeObject.getString("referralIncentiveDescription");

                // Setup Referral Incentive Description
                TextView referralIncentiveDescriptionTextView = (TextView) view.findViewById(R.id.text_referral_incentive_description);
                referralIncentiveDescriptionTextView.setText(referralIncentiveDescription);
                referralIncentiveDescriptionTextView.setTextColor(defaultFontColor);

                // Add OnClick Listener to View Referral History Link
                TextView referralHistoryLink = (TextView) view.findViewById(R.id.text_referral_history);
                // Opens the completed-referrals screen through TabsActivity without a back button.
                referralHistoryLink.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                        // Play System Sound for Menu Button
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Process VIEW REFERRAL HISTORY Button Tap
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.displayFragment("ReferralHistory", "Completed Referrals", false /* Include Back Button */, null);
                    }
                });

                // Retrieve App Name from App Content Data
                JSONObject appObject = AppManager.getInstance().appContent.getJSONObject("app");
                // Read before refreshView at the end of setup, which builds every invite text from
                // it.
                sAppName = appObject.getString("appName");

                // Setup Referral Code; Include Click Listener to Copy Referral Code to Clipboard
                referralCode = (TextView) view.findViewById(R.id.text_referral_code);
                // The handler rereads the code from app content at tap time rather than from the
                // TextView, so it uses whatever content is current.
                referralCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Touched Referral Code...");
                        JSONObject referralcodeObject = AppManager.getInstance().appContent.optJSONObject("referralcode");
                        String referralCode = referralcodeObject.optString("referralCode");
                        // The "....." placeholder means no real code has arrived yet, so nothing
                        // is copied and no toast appears.
                        if (!referralCode.equals("....."))
                        {
                            // Gets a handle to the clipboard service.
                            ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            // Creates a new text clip to put on the clipboard
                            ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", referralCode);
                            // Set the clipboard's primary clip.
                            clipboard.setPrimaryClip(clip);
                            // Toast to Inform User
                            Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                            // Centered, long toast confirming the copy; it uses the context field
                            // set on attach.
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                referralCode.setTextColor(defaultFontColor);

                // Setup Share via Email Button; Include Click Listener to Prepare Share via Email
                ImageButton shareViaEmailButton = (ImageButton) view.findViewById(R.id.button_referral_email_invite);
                // The body is emailInviteMessage as composed by the latest refreshView call.
                shareViaEmailButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed EMAIL INVITE");
                        // Play System Sound for Menu Button
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Send Email
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // Only sets the MIME type; recipients are left for the user to choose in
                        // the mail app.
                        emailIntent.setType("text/email");
                        // Subject is the localized prefix followed directly by the app name and
                        // "!".
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                        // Html.fromHtml turns the <strong> and <br /> markup in the message into
                        // styled text.
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                        // A chooser lets the user pick among the apps that accept this send
                        // intent.
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                });

                // Setup Facebook Invite Button; Include Click Listener to Open Browser to Facebook Share Page
                ImageButton facebookInviteButton = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);
                // The shared link is the web address of the user's saved location, looked up from
                // app content at tap time.
                facebookInviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed FACEBOOK INVITE");
                        // Play System Sound for Menu Button
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // The location id defaults to "", so without a saved id only a location
                        // whose id is also "" can match.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
                        JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                        String locationWebAddress = null;
                        // Stops at the first location whose id matches; later duplicates are
                        // ignored.
                        for (int i = 0; i < locationsArray.length(); i++) {
                            JSONObject callingLocationObject = locationsArray.optJSONObject(i);
                            if (locationId.equals(callingLocationObject.optString("locationId"))) {
                                // optString yields "" when the entry has no web address, which
                                // still counts as found and produces a share URL with an empty u
                                // parameter.
                                locationWebAddress = callingLocationObject.optString("locationWebAddress");
                                break;
                            }
                        }
                        // Used unchanged when no location matched or encoding failed.
                        String facebookUrl = "https://www.facebook.com";
                        if (locationWebAddress != null) {
                            try {
                                locationWebAddress = URLEncoder.encode(locationWebAddress, "UTF-8");
                                facebookUrl = "https://www.facebook.com/sharer/sharer.php?u=" + locationWebAddress;
                            }
                            catch(Exception exception) {
                                // The share URL is assigned only after a successful encode, so a
                                // failure keeps the plain home URL.
                                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                            }
                        }
                        Log.i("INFO", "Facebook URL for Sharing [" + facebookUrl + "]");
                        // ACTION_VIEW on an https URI opens whichever browser or app handles that
                        // link.
                        Intent openFacebookPageIntent = new Intent(Intent.ACTION_VIEW);
                        openFacebookPageIntent.setData(Uri.parse(facebookUrl));
                        startActivity(openFacebookPageIntent);
                    }
                });

                // Setup Twitter Invite Button; Include Click Listener to Open Browser to Twitter Share Page
                ImageButton twitterInviteButton = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);
                // Shares twitterInviteMessage as the prefilled text of a tweet.
                twitterInviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed TWITTER INVITE");
                        // Play System Sound for Menu Button
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Fallback kept if encoding throws, including when the message is still
                        // null before refreshView has run.
                        String twitterUrl = "https://www.twitter.com";
                        try {
                            // URLEncoder turns spaces into "+", so "FREE $5" becomes "FREE+%245".
                            twitterUrl = URLEncoder.encode(twitterInviteMessage, "UTF-8");
                            twitterUrl = "https://twitter.com/intent/tweet?text=" + twitterUrl;
                        }
                        catch(Exception exception) {
                            // On failure the home URL set above is opened instead of the share
                            // page.
                            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                        }
                        Log.i("INFO", "Twitter URL for Sharing [" + twitterUrl + "]");
                        Intent openTwitterPageIntent = new Intent(Intent.ACTION_VIEW);
                        openTwitterPageIntent.setData(Uri.parse(twitterUrl));
                        startActivity(openTwitterPageIntent);
                    }
                });

                // Setup WhatsApp Invite Button; Include Click Listener to Open Browser to WhatsApp Share Page
                ImageButton whatsAppInviteButton = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);
                // Same pattern as Twitter, prefilling whatsAppInviteMessage on the wa.me share
                // link.
                whatsAppInviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed WHATSAPP INVITE");
                        // Play System Sound for Menu Button
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Fallback kept if encoding the message throws.
                        String whatsAppUrl = "https://www.whatsapp.com/";
                        try {
                            whatsAppUrl = URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                            whatsAppUrl = "https://wa.me/?text=" + whatsAppUrl;
                        }
                        catch(Exception exception) {
                            // Only logged; the plain WhatsApp URL is then opened.
                            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                        }
                        Log.i("INFO", "WhatsApp URL for Sharing [" + whatsAppUrl + "]");
                        // Opens the link in whichever browser or app handles it.
                        Intent openWhatsAppPageIntent = new Intent(Intent.ACTION_VIEW);
                        openWhatsAppPageIntent.setData(Uri.parse(whatsAppUrl));
                        startActivity(openWhatsAppPageIntent);
                    }
                });

                // Initialize UI Elements
                TextView referralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
                // Same view id as referralHistoryLink above, so the text set below lands on the
                // clickable history link.
                TextView referralHistoryTitle = (TextView) view.findViewById(R.id.text_referral_history);
                TextView sharePromoCodeTitle = (TextView) view.findViewById(R.id.text_referral_share_title);

                // If Referral Code Title is Not Set, then Use Localized Title
                String referralCodeTitleString = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
                if (referralCodeTitleString.isEmpty()) {
                    referralCodeTitle.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REFERRAL_CODE_FRAGMENT_TITLE"));
                }
                else {
                    referralCodeTitle.setText(referralCodeTitleString);
                }

                // Localized labels replace whatever text the layout defines for these views.
                referralHistoryTitle.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
                sharePromoCodeTitle.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

                // Only these two titles get the body color; the history link keeps its layout
                // color.
                referralCodeTitle.setTextColor(defaultFontColor);
                sharePromoCodeTitle.setTextColor(defaultFontColor);

                // Runs last because it needs both sAppName and the referralCode view assigned
                // above.
                refreshView();

            }

        }
        catch(JSONException jsonException) {
            // Setup ends early here; views configured before the failing key keep their settings.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }

    }

    /**
     * Clears the stored context so the fragment no longer holds the host after detaching.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");

        super.onDetach();

        context = null;

    }

    /* Handle Request Permissions Result - Compare Request Code to Expected Request Code */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 40000 is handled, and an empty result array, as after an interrupted
        // request, takes the denied branch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        if (requestCode == 40000) {
            // If Permission Granted, Continue Send SMS
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("INFO", "Permission for SEND SMS Granted");
                // Retries the SMS send now that permission was granted.
                sendSmsButtonPressed();
            }
            // If Permission Denied, Log It
            else {
                Log.i("INFO", "Permission for SEND SMS Denied");
            }
        }
    }

    /**
     * Shows the current referral code, asks for fresh content while the code is still the
     * placeholder, and rebuilds every invite text.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Get Referral Code
        JSONObject referralcodeObject = AppManager.getInstance().appContent.optJSONObject("referralcode");
        // optString gives "" when the key is missing, which is shown as an empty code and does not
        // trigger a reload.
        String referralCodeString = referralcodeObject.optString("referralCode");

        // This source tag is what the receiver matches, so the reply broadcast calls refreshView
        // again.
        referralCode.setText(referralCodeString);

        // If Referral Code is the Placeholder, Refresh App Content
        if (referralCodeString.equals(".....")) {
            ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_REFERRAL_CODE_REFRESH");
        }

        // Get App Content Data
        String referralBonus = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
        String appStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String playStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        // Get First Name of Current User
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to "", which selects the sentence form that starts without a name.
        String firstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");

        // Get Language and Currency
        String appLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        // The currency symbol comes from AppManager rather than from the content JSON.
        String appCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Without a first name the email starts "Just gave you"; otherwise it starts with the name
        // followed by "just". With symbol "$" and bonus "5" it reads "FREE $5 credit".
        emailInviteMessage = (firstName.isEmpty() ? "Just" : firstName + " just") + " gave you a FREE " + appCurrencySymbol + referralBonus + " credit on " + sAppName + "! To claim your free gift, just" +
                " download the app (see links below) and be sure to enter the referral code <strong>'" + referralCodeString + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + appStoreUrl +"<br />" +
                "Android Download: " + playStoreUrl;
        // The SMS and Facebook texts are the same sentence; the email text differs in addressing
        // the reader and in its HTML markup.
        smsInviteMessage = "Here is a FREE " + appCurrencySymbol + referralBonus + " credit on " + sAppName + "! Just enter my referral code '" + referralCodeString + "' on the payment screen inside the app to claim your award." +
                " The iOS download link is: " + appStoreUrl + " and the Android download link is: " + playStoreUrl;
        facebookInviteMessage = "Here is a FREE " + appCurrencySymbol + referralBonus + " credit on " + sAppName + "! Just enter my referral code '" + referralCodeString + "' on the payment screen inside the app to claim your award." +
                " The iOS download link is: " + appStoreUrl + " and the Android download link is: " + playStoreUrl;
        // The shorter Twitter and WhatsApp text puts both store links inline.
        twitterInviteMessage = "Here is a FREE " + appCurrencySymbol + referralBonus + " credit on " + sAppName + "! Just enter '" + referralCodeString + "' as your referral code in iOS " + appStoreUrl +
                " or Android " + playStoreUrl;
        whatsAppInviteMessage = "Here is a FREE " + appCurrencySymbol + referralBonus + " credit on " + sAppName + "! Just enter '" + referralCodeString + "' as your referral code in iOS " + appStoreUrl +
                " or Android " + playStoreUrl;

        // Italian
        if ("it".equals(appLanguageCode)) {
            // For Italian, only the email and WhatsApp texts are replaced, and a fixed "€" is used
            // instead of appCurrencySymbol; the SMS, Facebook and Twitter texts stay in English.
            emailInviteMessage = (firstName.isEmpty() ? "Ti ha appena" : firstName + " ti ha appena") + " donato €" + referralBonus + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il" +
                    " credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + referralCodeString + "'</strong> in fase di pagamento all'interno dell'APP.<br />" +
                    "<br />iOS APP: " + appStoreUrl +"<br />" +
                    "Android APP: " + playStoreUrl;
            // Same content as the email, as plain text without HTML.
            whatsAppInviteMessage = "Hai appena ricevuto €" + referralBonus + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di" +
                    " inserire il codice passaparola '" + referralCodeString + "' in fase di pagamento all'interno dell'APP iOS " + appStoreUrl + " o Android " + playStoreUrl;
        }

    }

    /**
     * Sends smsInviteMessage through an SMS app without a preset recipient; it is called after
     * SEND_SMS permission is granted.
     */
    private void sendSmsButtonPressed() {

        Log.i("INFO", "Send SMS Button Pressed");

        // Create SMS Intent Object to be Used for Sending Text Message
        Intent sendSmsIntent = new Intent(Intent.ACTION_SENDTO);
        sendSmsIntent.setData(Uri.parse("smsto:"));
        sendSmsIntent.setType("text/plain");
        // "sms_body" is the extra that messaging apps read to prefill the message text.
        sendSmsIntent.putExtra("sms_body", smsInviteMessage);

        // If We Have At Least 1 App to Handle Intent, then Send Intent
        if (sendSmsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Launches only when resolveActivity finds a handler, which avoids
            // ActivityNotFoundException; otherwise nothing happens.
            startActivity(sendSmsIntent);
        }
    }

    /**
     * Bridges the content-loaded broadcast back to refreshView on the fragment it was created for.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {

        private ReferralCodeFragment fragment;

        /**
         * Holds the fragment passed in from onStart, which is the one whose view is refreshed.
         */
        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to this action; any other action registered on the filter would be
            // logged and ignored.
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // If App Content Received via Webservice Response, Handle Accordingly
            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Requires the broadcast to carry the SOURCE extra.
                String source = intent.getExtras().getString("com.brarivio.BrariVio.SOURCE");
                // Only reloads that this fragment started with the referral refresh tag trigger a
                // redraw; reloads started elsewhere are ignored.
                if (source.equals("com.brarivio.BrariVio.SOURCE_REFERRAL_CODE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }

    }

}
