/*
 * Builds a settings screen whose rows are shown, hidden and wired according to the login flag and
 * user details in shared preferences and to flags in AppManager's appContent JSON. onViewCreated
 * binds the view fields and localizes fixed labels, then calls refreshView, which does all
 * state-dependent work; signOut clears the stored login values and calls refreshView again so the
 * same screen redraws in its signed-out form. Row taps navigate through the host activity's
 * displayFragment, so the fragment must be hosted by a TabsActivity. Flipping the push switch
 * posts the new value with Volley and, when the reply carries no error, asks the activity to
 * reload app content.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Set in onAttach and nulled in onDetach; used by the AppManager styling calls and the
     * sign-out AlertDialog, so those need the fragment to be attached.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * View references are assigned in onViewCreated and read by refreshView; they are null until
     * then, so refreshView must not run before onViewCreated.
     */
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowDeleteAccount;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;
    Button signOutButton;

    /**
     * Used on newer platforms; both overloads funnel into onAttachToContext so the context field
     * is set whichever one the framework calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Called on older platforms that lack the Context overload; on newer ones the framework's
     * onAttach(Context) can also call this, which only stores the same context again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside SettingsFragment onAttach(Activity)...");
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
        Log.i("INFO","Inside SettingsFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment machinery adds the returned view to the container
     * itself; attaching here would add it twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside SettingsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside SettingsFragment onViewCreated...");

        // Configure the navigation bar...
        TextView title_tv = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        // Titles come from AppManager's localized string table keyed by name rather than from
        // Android string resources.
        title_tv.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_SETTINGS"));
        ImageView backButton = (ImageView) view.findViewById(R.id.img_settings_back_button);
        // Back returns to the "More" fragment with no back button of its own and no extra
        // arguments.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO","Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });
        // getArguments() must be non-null here; a missing INCLUDE_BACK_BUTTON key reads as false,
        // so the button is hidden by default.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
        // AppManager styles the back button and bar using the context captured in onAttach, which
        // is already set by the time the view is created.
        AppManager.getInstance().configureBackButtonImage(context,backButton);
        RelativeLayout navigationBar = (RelativeLayout) view.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context,navigationBar,title_tv,backButton);

        // Initialize/configure local variables...
        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);
        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);
        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);
        rowDeleteAccount = (RelativeLayout) view.findViewById(R.id.settings_row_delete_account);
        rowManageDevices = (RelativeLayout) view.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        pushNotificationsSwitch = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);
        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch) view.findViewById(R.id.switch_settings_row_text_messages);
        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);
        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);
        
        // Configure the version...
        String version = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_VERSION");
        ((TextView) view.findViewById(R.id.text_settings_version)).setText(version + " 2.1.0\nPowered by Lumen Works");

        // Localize the view...
        TextView text_settings_account_section_title = (TextView) view.findViewById(R.id.text_settings_account_section_title);
        // Same view as the phoneNumber field, so this caption is only the starting text;
        // refreshView overwrites it with the stored number or the same caption when the phone row
        // is shown.
        TextView text_settings_account_phone_number = (TextView) view.findViewById(R.id.text_settings_account_phone_number);
        TextView text_settings_update_card = (TextView) view.findViewById(R.id.text_settings_update_card);
        TextView text_settings_change_password = (TextView) view.findViewById(R.id.text_settings_change_password);
        TextView text_settings_manage_devices = (TextView) view.findViewById(R.id.text_settings_manage_devices);
        TextView text_settings_notifications_section_title = (TextView) view.findViewById(R.id.text_settings_notifications_section_title);
        TextView text_settings_push_notifications = (TextView) view.findViewById(R.id.text_settings_push_notifications);
        TextView text_settings_help_section_title = (TextView) view.findViewById(R.id.text_settings_help_section_title);
        TextView text_settings_contact_support = (TextView) view.findViewById(R.id.text_settings_contact_support);
        TextView text_settings_account_sign_up_sign_in = (TextView) view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        text_settings_account_section_title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        text_settings_account_phone_number.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        text_settings_update_card.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        text_settings_change_password.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        text_settings_manage_devices.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        text_settings_notifications_section_title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        text_settings_push_notifications.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        text_settings_help_section_title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_HELP"));
        text_settings_contact_support.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
        text_settings_account_sign_up_sign_in.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SIGN_UP_OR_SIGN_IN"));
        signOutButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));
        // The sign-out button gets the app's action-button font after its text is set.
        AppManager.getInstance().configureActionButtonFont(context,signOutButton);

        // Refresh the view...
        refreshView();
    }

    /**
     * Dropping the context avoids holding the activity after detach; anything still running that
     * reads this field, such as a dialog builder, needs the fragment attached.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside SettingsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Clears the login flags and stored user details, redraws this screen in its signed-out form,
     * then asks the host activity to reload app content with a sign-out source tag; the host must
     * be a BaseActivity.
     */
    private void signOut() {
        Log.i("INFO","Sign Out...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.brarivio.BrariVio.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        // commit() writes synchronously, unlike apply(), so the refreshView call right after it
        // reads the cleared login flag and hides the account rows.
        editor.commit();
        refreshView();
        ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * Applies the stored login state and appContent flags to every row; it can run more than once,
     * and each run replaces earlier click listeners because setOnClickListener keeps only the
     * latest one.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");
        try {

            // Get the logged in status...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag counts as signed out.
            boolean loggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
            String savedEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

            // Show/hide account header and action items...
            if (loggedIn) {
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // Falls back to "Welcome" only when the first-name key is absent; signOut stores
                // an empty string, which is shown as blank.
                String firstNameValue = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "Welcome");
                this.firstName.setText(firstNameValue);
                this.emailAddress.setText(savedEmailAddress);
            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            // If the user is logged in, show the account items...
            int rowVisibility;
            // Signed in: hide the sign-up row and show account rows subject to further flags.
            if (loggedIn) {
                rowSignUpSignIn.setVisibility(View.GONE);

                // Show the phone number...
                String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                // optString yields "" for a missing key, so absent flags leave the phone row
                // visible; only the exact value "Y" in either flag hides it, e.g.
                // includeSmsVerification "Y" and hideSettingsPhoneNumber "" gives GONE, both ""
                // gives VISIBLE.
                String hidePhoneNumberForAccount = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                if ((includeSmsVerification != null && !includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) || (hidePhoneNumberForAccount != null && !hidePhoneNumberForAccount.isEmpty() && hidePhoneNumberForAccount.equals("Y"))) {
                    rowPhoneNumber.setVisibility(View.GONE);
                } else {
                    rowPhoneNumber.setVisibility(View.VISIBLE);
                    String enterPhoneNumberCaption = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
                    // getJSONObject and getString throw JSONException if "settings" or
                    // "phoneNumber" is missing, which jumps to the catch and skips every row
                    // configured after this point.
                    JSONObject settings = AppManager.getInstance().appContent.getJSONObject("settings");
                    String phoneNumberValue = settings.getString("phoneNumber");
                    String displayedPhoneNumberValue;
                    // org.json returns a JSON null as the text "null", so that case is treated
                    // like an empty number and shows the enter-number caption instead.
                    if (phoneNumberValue == null || phoneNumberValue.isEmpty() || "null".equals(phoneNumberValue)) {
                        displayedPhoneNumberValue = enterPhoneNumberCaption;
                    } else {
                        String preText = "Phone ";
                        // For a stored number "123" the row reads "Phone 123".
                        displayedPhoneNumberValue = preText + phoneNumberValue;
                    }
                    phoneNumber.setText(displayedPhoneNumberValue);
                    // The phone row only becomes clickable when it is visible; the listener opens
                    // the phone-number editor with a back button.
                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            ((TabsActivity) getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // Show the update card button...
                rowVisibility = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) ? View.VISIBLE : View.GONE;
                // The update-card row appears only when the build's payment processor constant is
                // STRIPE; its listener is still attached, but a GONE view receives no taps.
                rowUpdateCard.setVisibility(rowVisibility);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO","Pressed UPDATE CARD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                // Show the change password button...
                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO","Pressed CHANGE PASSWORD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });

                // Show the delete account button...
                rowDeleteAccount.setVisibility(View.VISIBLE);
                rowDeleteAccount.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO","Pressed DELETE ACCOUNT");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("DeleteAccount", "Delete Account", true, null);
                    }
                });
            } else {
                // Signed out: show only the sign-up / sign-in row and hide every account-only row.
                rowSignUpSignIn.setVisibility(View.VISIBLE);

                // Hide the phone number, update card, change password and delete account...
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);
                rowDeleteAccount.setVisibility(View.GONE);

                // Sign Up or Sign In button...
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    // Arguments are read at tap time so the account flow learns which fragment,
                    // title and back-button state to return to after login.
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Read the pre-login fragment state...
                        String preLoginSourceFragmentId = getArguments().getString("FRAGMENT_ID");
                        // getString returns null for a missing key, and that null is stored in the
                        // map unchanged.
                        String preLoginSourceMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean preLoginSourceIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        // Display the Account Overview screen, but pass in information for the source fragment that we can log into...
                        HashMap<String, String> bundle = new HashMap<String, String>();
                        bundle.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID",preLoginSourceFragmentId);
                        bundle.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE",preLoginSourceMenuItemTitle);
                        // The map holds only strings, so the boolean travels as "Y" or "N".
                        bundle.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",(preLoginSourceIncludeBackButton) ? "Y" : "N");

                        // Add the texts shown on the account screens...
                        String accountOverviewTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_YOUR_ACCOUNT");
                        // These localized texts tailor the account overview, sign-up and sign-in
                        // screens to a sign-in started from settings.
                        String accountOverviewDescription = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN");
                        String accountSignUpToolbarTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SIGN_UP");
                        String accountSignUpDescription = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN");
                        String accountSignInDescription = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN");
                        bundle.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE",accountOverviewTitle);
                        bundle.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",accountOverviewDescription);
                        bundle.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",accountSignUpToolbarTitle);
                        bundle.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",accountSignUpDescription);
                        bundle.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",accountSignInDescription);

                        // Display the log in / sign up screen...
                        String fragmentId = "AccountOverview";
                        // The back-button choice mirrors this screen's own argument, so the
                        // account screen matches the source screen's navigation.
                        String menuItemTitle = "Welcome"; // Hard-coded
                        boolean includeBackButton = preLoginSourceIncludeBackButton;
                        ((TabsActivity) getActivity()).displayFragment(fragmentId,menuItemTitle,includeBackButton,bundle);
                    }
                });
            }

            // Only show the manage devices when the style toggle is set...
            String includeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // Shown for either login state; only an exact "Y" turns the devices row on, and a
            // missing key yields "" and hides it.
            if (includeDeviceManager != null && !includeDeviceManager.isEmpty() && includeDeviceManager.equals("Y")) {
                rowVisibility = View.VISIBLE;
            } else {
                rowVisibility = View.GONE;
            }
            rowManageDevices.setVisibility(rowVisibility);
            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            // Show push notifications switch...
            JSONObject settings = AppManager.getInstance().appContent.getJSONObject("settings");
            // Only the exact value "Y" checks the switch; any other value, such as "N", leaves it
            // off.
            String enablePushNotifications = settings.getString("enablePushNotifications");
            pushNotificationsSwitch.setChecked((enablePushNotifications != null && enablePushNotifications.equals("Y")));
            // The listener is attached after setChecked, so restoring the stored value on the
            // first refresh does not post a request; every later user toggle posts "Y" or "N".
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Log.i("INFO","Push Notifications Enabled ["+b+"]");
                    String enabled = (b) ? "Y" : "N";
                    updatePushNotificationSetting(enabled);
                }
            });

            // Hide text messages switch...
            rowTextMessages.setVisibility(View.GONE);

            // Show the support button...
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                // Support opens a web page when one is configured, otherwise an email chooser
                // addressed to AppManager's support address.
                public void onClick(View view) {
                    Log.i("INFO","Pressed CONTACT SUPPORT");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String settingsContactSupportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                    // Any URL containing "http" anywhere is opened with ACTION_VIEW; an empty or
                    // missing value falls through to email.
                    if (settingsContactSupportUrl != null && !settingsContactSupportUrl.isEmpty() && settingsContactSupportUrl.indexOf("http") >= 0) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(settingsContactSupportUrl));
                        startActivity(i);
                    } else {
                        String emailAddress = AppManager.getInstance().getSupportEmailAddress();
                        // The leading blank lines leave room for the user's message above a
                        // divider followed by manufacturer, model, OS release and app version.
                        String deviceDetails = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n"+Build.MANUFACTURER+" "+Build.MODEL+", Android OS "+Build.VERSION.RELEASE+", v2.1.0";
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/email");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                        i.putExtra(Intent.EXTRA_TEXT, deviceDetails);

                        // Launch a generic email app chooser...
                        String subject = "Send Email";
                        // Wrapping in a chooser lets the user pick an email app instead of relying
                        // on a default handler.
                        startActivity(Intent.createChooser(i, subject));
                    }
                }
            });

            // Show the sign out button...
            if (loggedIn) {
                // The sign-out button is only shown when signed in, and tapping it asks for
                // confirmation first.
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO","Pressed SIGN OUT");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Build and show an alert...
                        String title = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_SIGN_OUT");
                        // Built from the context field, so this needs the fragment to be attached
                        // when the button is tapped.
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                context).create();

                        // Setting Dialog Title
                        alertDialog.setTitle(title+"?");

                        // Setting Cancel Button
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CANCEL"),
                                new DialogInterface.OnClickListener() {
                                    // Cancel only closes the dialog and leaves the stored login
                                    // state unchanged.
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        // Setting Yes Button
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_YES"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // The dialog is dismissed before signOut so it does not
                                        // stay open while the screen redraws.
                                        dialog.dismiss();
                                        signOut();
                                    }
                                });

                        // Show Alert Message
                        alertDialog.show();
                    }
                });
            } else {
                signOutButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A missing "settings" object or required key ends the refresh here, keeping whatever
            // visibility was set before the failing lookup.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Sends the device's push preference to the server as appid, deviceid and enabled ("Y" or
     * "N"), adding the access token as a header; a reply whose "error" is false triggers an
     * app-content reload.
     */
    private void updatePushNotificationSetting(String enabled) {
        Log.i("INFO","Update Push Notification Setting... Enabled ["+enabled+"]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The server keys push preferences by device ID, not by user, so this works when signed
        // out.
        String deviceId = AppManager.getInstance().getAppDeviceId();

        // POST to the update push notification setting web service...
        Map params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("enabled", enabled);

        // Create the Volley response listener...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO","Web Service Response (Update Push Notification Setting) = ["+jsonResponse.toString()+"]");
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    // getActivity() is null if the fragment was detached before the reply arrived;
                    // the reload is then skipped. A reply without an "error" key lands in the
                    // catch below.
                    if (!error && getActivity() != null) {
                        // Refresh the app content...
                        ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                } catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Update Push Notification Setting)... Message ["+e.getMessage()+"]");
                }
            }
        };

        // Create the Volley error listener...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed call is only logged, and the switch keeps the position the user gave
                // it.
                Log.i("INFO","Error in Web Service Response (Update Push Notification Setting)... Error Message ["+volleyError.getMessage()+"]");
            }
        };

        // Build the POST URL, get the Volley request queue and invoke the web service...
        String url = "https://www.lumenworks.example/ws/mobile/updatepushnotificationsetting.php";
        // Passing a non-null JSON body with no method argument makes Volley send a POST with that
        // body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };
        // Caching is off so each toggle reaches the server rather than a stored reply.
        jsonRequest.setShouldCache(false);
        // A retry count of -1 means Volley makes no retry; the first failure goes straight to the
        // error listener.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO","Invoked Web Service at URL ["+url+"], Post Parameters ["+params.toString()+"]");
    }

    /**
     * Posts the text-message preference for the stored email address and reloads app content when
     * the reply has "error" false; unlike the push version, it is keyed by user email, not device.
     */
    private void updateTextMessageSetting(String enabled) {
        Log.i("INFO","Update Text Message Setting... Enabled ["+enabled+"]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Reads "" when no email is stored, for example after signOut.
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // POST to the update text message setting web service...
        Map params = new HashMap();
        params.put("appid",AppManager.getInstance().getAppId());
        params.put("email", emailAddress);
        params.put("enabled", enabled);

        // Create the Volley response listener...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO","Web Service Response (Update Text Message Setting) = ["+jsonResponse.toString()+"]");
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    // Reloads app content with a text-message source tag so the host can tell
                    // which update caused the refresh.
                    if (!error) {
                        // Refresh the app content...
                        ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                } catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Update Text Message Setting)... Message ["+e.getMessage()+"]");
                }
            }
        };

        // Create the Volley error listener...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO","Error in Web Service Response (Update Text Message Setting)... Error Message ["+volleyError.getMessage()+"]");
            }
        };

        // Build the POST URL, get the Volley request queue and invoke the web service...
        String url = "https://www.lumenworks.example/ws/mobile/updatetextmessagesetting.php";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO","Invoked Web Service at URL ["+url+"], Post Parameters ["+params.toString()+"]");
    }
}
