/*
 * Shows a sign-up form, styles it from the "styles" and "app" sections of AppManager's app
 * content, checks the entered values one rule at a time, then posts them as JSON through Volley.
 * onViewCreated must run before signUpButtonPressed, because it binds the input views and sets the
 * last-name and birthday flags that validation reads. On a successful reply, the login state and
 * access token go into shared preferences. The host TabsActivity is then told which fragment to
 * show next, taken from the pre-login keys in the BUNDLE_PARAMETERS_MAP argument. Every failure
 * path ends in an alert from handleAccountSignUpError, which is skipped once the fragment has
 * detached and cleared its context.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.activities.TermsPrivacyActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments are expected to hold MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and BUNDLE_PARAMETERS_MAP.
 * BUNDLE_PARAMETERS_MAP is a serialized HashMap whose keys supply the description text and the
 * navigation targets for back and for a completed sign-up.
 */
@SuppressWarnings("ALL")
public class AccountSignUpFragment extends Fragment {

    // Context Reference
    Context context;

    // Whether the full-name alert has already been shown
    boolean firstNameAlertDisplayed = false;

    // XML Layout Variables
    FrameLayout frameLayout;
    /**
     * Disabled while a request is in flight so further taps do nothing; both Volley callbacks
     * enable it again.
     */
    Button signUpButton;
    /**
     * The input fields below are bound in onViewCreated and are read by signUpButtonPressed, so
     * they must be set before any tap is handled.
     */
    EditText firstName;
    EditText lastName;
    EditText emailAddress;
    EditText emailAddressConfirm;
    /**
     * Holds four digits in MMDD form or nothing at all; it is read only when sIncludeBirthdayInput
     * is "Y".
     */
    EditText birthday;
    EditText password;
    EditText passwordConfirm;
    /**
     * Visible only between the start of a request and its reply.
     */
    ProgressBar spinner;
    /**
     * Set from app.lastNameRequired, defaulting to "N" when the key is absent or empty; only the
     * exact value "Y" shows the field and makes it required.
     */
    String sLastNameRequired;
    /**
     * Set from styles.includeBirthdayInput with the same "N" default; "Y" shows the field, but an
     * empty birthday is still accepted.
     */
    String sIncludeBirthdayInput;


    // Lifecycle Methods
    //
    @Override
    public void onAttach(Context context) {
        // On API 23 and later, the platform's onAttach(Context) forwards to onAttach(Activity)
        // when the host is an Activity, so both overrides can run for one attach and store the
        // same reference twice.
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Below API 23 the platform calls only this overload, so it must capture the context too.
        super.onAttach(activity);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        // The stored context is used for dialogs, the wiggle animation, the terms intent and the
        // button font; onDetach clears it.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountSignUpFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onViewCreated...");

        // Set Background Color for Fragment Layout
        FrameLayout frameLayout = view.findViewById(R.id.fragment_account_sign_up_container);
        GradientDrawable gradientDrawable;
        // optString returns an empty string for a missing key and the text "null" for a JSON null,
        // which is why the check below rejects both cases.
        String onboardingViewBackgroundColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String onboardingViewBackgroundColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");
        boolean validOnboardingColors = false;
        // Both colors must pass, or neither is used: each must be non-empty, not "null", and
        // contain "rgb". For example, "rgb(20,40,60)" passes, while "#142838" fails and the plain
        // fallback color is applied.
        if ( (onboardingViewBackgroundColorTop != null) && (!"null".equals(onboardingViewBackgroundColorTop)) && (!onboardingViewBackgroundColorTop.isEmpty()) && (onboardingViewBackgroundColorTop.indexOf("rgb") >= 0) &&
             (onboardingViewBackgroundColorBottom != null) && (!"null".equals(onboardingViewBackgroundColorBottom)) && (!onboardingViewBackgroundColorBottom.isEmpty()) && (onboardingViewBackgroundColorBottom.indexOf("rgb") >= 0) ) {
            validOnboardingColors = true;
        }
        if (validOnboardingColors) {
            // Index 0 is drawn at the top and index 1 at the bottom, matching the TOP_BOTTOM
            // orientation.
            int[] gradientColors = {AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorTop), AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorBottom)};
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            frameLayout.setBackground(gradientDrawable);
        } else {
            frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        // Set Title in Top Toolbar
        TextView title = view.findViewById(R.id.top_toolbar_account_sign_up_title);
        // Bundle.getString returns null for an absent key, and TextView treats a null text as
        // empty.
        title.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // Set Description Text Below Top Toolbar
        HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        TextView text = view.findViewById(R.id.text_sign_up_description);
        // The cast requires the map to hold this value as a CharSequence, such as a String.
        text.setText((CharSequence) bundleParametersMap.get("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION"));

        // Back Button in Top Toolbar
        ImageView backButton = view.findViewById(R.id.img_account_sign_up_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // Back always returns to the AccountOverview fragment titled "Welcome" and passes
                // the same map on, so the pre-login keys survive the round trip. That screen's
                // back button shows only when KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON is exactly "Y".
                boolean includeBackButton = "Y".equals(bundleParametersMap.get("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, bundleParametersMap);
            }
        });
        // Bundle.getBoolean yields false for a missing key, so the button stays hidden unless the
        // caller asks for it.
        if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }

        // Terms & Privacy Button
        Button termsPrivacyButton = view.findViewById(R.id.button_terms_privacy);
        termsPrivacyButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed TERMS & PRIVACY!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Display Terms & Privacy
                final Intent iTermsPrivacy = new Intent(context, TermsPrivacyActivity.class);
                // Opens the terms screen as a separate activity on top of the current one.
                startActivity(iTermsPrivacy);
            }
        });

        // Sign Up Input Fields
        firstName = view.findViewById(R.id.account_sign_up_input_first_name);
        lastName = view.findViewById(R.id.account_sign_up_input_last_name);
        emailAddress = view.findViewById(R.id.account_sign_up_input_email_address);
        emailAddressConfirm = view.findViewById(R.id.account_sign_up_input_email_address_confirm);
        birthday = view.findViewById(R.id.account_sign_up_input_birthday);
        password = view.findViewById(R.id.account_sign_up_input_password);
        passwordConfirm = view.findViewById(R.id.account_sign_up_input_password_confirm);

        // Uses the same validity flag as the container. When the colors pass, one GradientDrawable
        // object is set as the background of all seven inputs. Otherwise, each input's existing
        // background is cast to GradientDrawable and recolored, which requires the layout to give
        // every input a shape-drawable background.
        if (validOnboardingColors) {
            int[] gradientColors = {AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorTop), AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorBottom)};
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            firstName.setBackground(gradientDrawable);
            lastName.setBackground(gradientDrawable);
            emailAddress.setBackground(gradientDrawable);
            emailAddressConfirm.setBackground(gradientDrawable);
            birthday.setBackground(gradientDrawable);
            password.setBackground(gradientDrawable);
            passwordConfirm.setBackground(gradientDrawable);
        } else {
            ((GradientDrawable)firstName.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable)lastName.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable)emailAddress.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable)emailAddressConfirm.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable)birthday.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable)password.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable)passwordConfirm.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        // Get Localized Strings
        firstName.setHint(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_FIRST_NAME"));
        emailAddress.setHint(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_EMAIL_ADDRESS"));
        emailAddressConfirm.setHint(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONFIRM_EMAIL_ADDRESS"));
        password.setHint(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PASSWORD"));
        passwordConfirm.setHint(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONFIRM_PASSWORD"));

        // Configure Last Name Field Visibility
        sLastNameRequired = AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired");
        // Only the exact value "Y" shows the container and its divider line; "y" or "Yes" hides
        // both, and validation then sends an empty last name.
        int configuredLastNameVisibility = (sLastNameRequired.equals("Y") ? View.VISIBLE : View.GONE);
        LinearLayout lastNameContainer = view.findViewById(R.id.container_account_sign_up_input_last_name);
        View lastNameHorizontalLine = view.findViewById(R.id.horizontal_line_account_sign_up_last_name);
        lastNameContainer.setVisibility(configuredLastNameVisibility);
        lastNameHorizontalLine.setVisibility(configuredLastNameVisibility);

        // Configure Birthday Field Visibility
        sIncludeBirthdayInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput");
        // Same rule as the last name: anything but "Y" hides the birthday row and its divider, and
        // an empty birthday is sent.
        int configuredBirthdayVisibility = (sIncludeBirthdayInput.equals("Y") ? View.VISIBLE : View.GONE);
        LinearLayout birthdayContainer = view.findViewById(R.id.container_account_sign_up_input_birthday);
        View birthdayHorizontalLine = view.findViewById(R.id.horizontal_line_birthday);
        birthdayContainer.setVisibility(configuredBirthdayVisibility);
        birthdayHorizontalLine.setVisibility(configuredBirthdayVisibility);

        // Spinner
        spinner = view.findViewById(R.id.progress_spinner_sign_up);
        // INVISIBLE rather than GONE keeps the spinner's space reserved, so the layout does not
        // shift when it appears.
        spinner.setVisibility(View.INVISIBLE);

        // "Sign Me Up!" Button
        signUpButton = view.findViewById(R.id.button_account_sign_up);

        // Set Background Color for Primary Action Button
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // Same checks as the onboarding colors; if either value fails, no background is set here
        // and the layout's own button background stays.
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean validButtonColors = false;
        if ( (buttonEnabledBackgroundColorTopLeft != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeft)) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) &&
                (buttonEnabledBackgroundColorBottomRight != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRight)) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) ) {
            validButtonColors = true;
        }
        if (validButtonColors) {
            // The colors are listed top-left then bottom-right, but the drawable uses TOP_BOTTOM,
            // so the blend runs vertically.
            int[] gradientColors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // 8 dp is converted to pixels so the corner size looks the same across screen
            // densities.
            gradientDrawable.setCornerRadius((float) AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            signUpButton.setBackground(gradientDrawable);
        }

        // Get Localized String and Text for Button Title
        String signMeUpTitle = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SIGN_ME_UP");
        String accountSignUpButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountSignUpButtonTitle");
        // A non-empty styles.accountSignUpButtonTitle replaces the localized title; an absent key
        // gives "", which keeps the localized one.
        if (!accountSignUpButtonTitle.isEmpty()) {
            signMeUpTitle = accountSignUpButtonTitle;
        }
        signUpButton.setText(signMeUpTitle);

        // Sign Up Button OnClick Listener
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN UP!");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // All validation and the network call start from signUpButtonPressed.
                signUpButtonPressed();
            }
        });

        // Set Button Text Font
        AppManager.getInstance().configureActionButtonFont(context, signUpButton);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountSignUpFragment onDetach...");
        super.onDetach();
        // Clearing the context lets handleAccountSignUpError detect a detached fragment when a
        // late network reply arrives.
        context = null;
    }


    // "Sign Me Up!" Button Logic
    //
    @SuppressWarnings("deprecation")
    public void signUpButtonPressed() {
        // Checks the fields in a fixed order and stops at the first failure, either wiggling the
        // icon beside the bad field or showing an alert. Only when every check passes does it show
        // the spinner, disable the button and call accountSignUp.
        Log.i("INFO", "Sign Up Button Pressed");

        // Validate Fields
        Animation wiggleAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

        // First Name
        String firstNameTextValue = firstName.getText().toString().trim();
        // The trimmed length must be at least 2: " A " becomes "A" and fails, while "Al" passes.
        if (firstNameTextValue.length() < 2) {
            // Wiggle
            ImageView imgSelector = getView().findViewById(R.id.img_sign_up_avatar);
            imgSelector.startAnimation(wiggleAnimation);
            return;
        }
        // A space triggers a one-time hint per fragment instance. For "Ana Lopez", the first tap
        // shows the alert and returns; the flag is then set, so the next tap accepts "Ana Lopez"
        // unchanged.
        if ( (firstNameAlertDisplayed == false) && (firstNameTextValue.indexOf(" ") >= 0) ) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Quick Question...");
            alertDialog.setMessage("Is \"" + firstNameTextValue + "\" your first name or your full name?  Please just enter your FIRST NAME :)");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            firstNameAlertDisplayed = true;
            return;
        }

        // Last Name
        String lastNameTextValue = "";
        // When the last name is not required, the value stays "" and is still sent as an empty
        // lastname parameter.
        if (sLastNameRequired.equals("Y")) {
            lastNameTextValue = lastName.getText().toString().trim();
        }
        if (sLastNameRequired.equals("Y") && (lastNameTextValue.length() < 2)) {
            // Wiggle
            ImageView imgSelector = getView().findViewById(R.id.img_sign_up_avatar_last_name);
            imgSelector.startAnimation(wiggleAnimation);
            return;
        }

        // Email Address
        String emailTextValue = emailAddress.getText().toString().trim();
        // The email format rules live in TabsActivity.isValidEmail; this method only wiggles the
        // email icon when it returns false.
        if (((TabsActivity)getActivity()).isValidEmail(emailTextValue) != true) {
            // Wiggle
            ImageView imgSelector = getView().findViewById(R.id.img_sign_up_email);
            imgSelector.startAnimation(wiggleAnimation);
            return;
        }

        // Confirm Email Address Matches
        String emailTextConfirmValue = emailAddressConfirm.getText().toString().trim();
        // Both values are trimmed before comparing, so surrounding spaces don't cause a mismatch.
        // String.equals is case-sensitive, so a difference in letter case does show the alert.
        if (!emailTextValue.equals(emailTextConfirmValue)) {
            // Email Addresses Do Not Match Alert
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("The email addresses you entered do not match. Please double check and enter the same email address in both fields.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Birthday
        String birthdayTextValue = "";
        if (sIncludeBirthdayInput.equals("Y")) {
            birthdayTextValue = birthday.getText().toString().trim();
        }
        // An empty birthday passes; otherwise it must be exactly four characters, all digits.
        // "0512" passes, "512" fails on length, and "05/1" fails the digit pattern.
        if (sIncludeBirthdayInput.equals("Y") && (!birthdayTextValue.isEmpty()) && ((birthdayTextValue.length() != 4) || (!birthdayTextValue.matches("[0-9]+")))) {
            // Wiggle and Format Alert
            ImageView imgSelector = getView().findViewById(R.id.img_sign_up_birthday);
            imgSelector.startAnimation(wiggleAnimation);
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("Just enter four digits for the month and day of your birthday (MMDD), such as 0512 for May 12 or 0709 for July 9.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Password
        String passwordTextValue = password.getText().toString().trim();
        // The password is trimmed before the check, so "  abc " counts as 3 characters and fails
        // the 4-character minimum.
        if (passwordTextValue.length() < 4) {
            // Wiggle
            ImageView imgSelector = getView().findViewById(R.id.img_sign_up_password);
            imgSelector.startAnimation(wiggleAnimation);
            return;
        }

        // Confirm Password Matches
        String passwordTextConfirmValue = passwordConfirm.getText().toString().trim();
        // The confirmation's length is checked on its own first, so a short confirmation wiggles
        // its own icon before any mismatch alert can appear.
        if (passwordTextConfirmValue.length() < 4) {
            // Wiggle
            ImageView imgSelector = getView().findViewById(R.id.img_sign_up_password_confirm);
            imgSelector.startAnimation(wiggleAnimation);
            return;
        }
        if (!passwordTextValue.equals(passwordTextConfirmValue)) {
            // Passwords Do Not Match Alert
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("The passwords you entered do not match. Please double check and enter the same password in both fields.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Display Spinner and Call Data Entry Service to Create Customer
        spinner.setVisibility(View.VISIBLE);
        signUpButton.setEnabled(false);
        accountSignUp(firstNameTextValue, lastNameTextValue, emailTextValue, birthdayTextValue, passwordTextValue);
    }


    // Account Sign Up
    //
    public void accountSignUp(String sFirstNameValue,
                              String sLastNameValue,
                              String sEmailAddressValue,
                              String sBirthdayValue,
                              String sPasswordValue) {
        // Posts the sign-up and wires up the reply handlers, then returns at once; the outcome
        // arrives later in the listener or errorListener. The password is masked in this log line.
        Log.i("INFO", "Account Sign Up... First Name [" + sFirstNameValue + "], Last Name [" + sLastNameValue + "], Email Address [" + sEmailAddressValue + "], Birthday [" + sBirthdayValue + "], Password [********]");

        // Get Shared Preferences
        SharedPreferences userPrefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Set Parameter Values
        String sDeviceIdValue = AppManager.getInstance().getAppDeviceId();
        // The location and phone fall back to "" when never stored, and are sent that way.
        String sLocationIdValue = userPrefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sPhoneValue = userPrefs.getString("com.brarivio.BrariVio.KEY_USER_PHONE_NUMBER", "");

        // Set Parameters for Data Entry Service Account Sign Up Invocation
        Map<String, String> params = new HashMap<String, String>();
        // Every value is a string; new JSONObject(params) below turns this map into the request
        // body.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", sDeviceIdValue);
        params.put("firstname", sFirstNameValue);
        params.put("lastname", sLastNameValue);
        params.put("email", sEmailAddressValue);
        params.put("birthday", sBirthdayValue);
        params.put("phone", sPhoneValue);
        params.put("password", sPasswordValue);
        params.put("locationid", sLocationIdValue);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Keep the access token out of the log
                Log.i("INFO", "Web Service Response (Account Sign Up) = [" + (response.has("accessToken") ? "<contains access token>" : response.toString()) + "]");

                // Hide Spinner
                spinner.setVisibility(View.INVISIBLE);
                // The spinner and button are reset before parsing, so they recover on every
                // outcome, including a parse failure.
                signUpButton.setEnabled(true);

                // Parse Response
                try {
                    // getBoolean throws JSONException when "error" is missing or can't be read as
                    // a boolean, which lands in the catch below with the generic message.
                    boolean error = response.getBoolean("error");

                    if (error == true) {
                        // Error returned from Data Entry Service
                        String errorMessage = response.getString("errorMessage");
                        // Shows the server's own errorMessage; if that field is absent, getString
                        // throws and the generic message is shown instead.
                        handleAccountSignUpError("Oops!", errorMessage);

                    } else {
                        // Successful Account Sign Up Response Received from Data Entry Service
                        String accessToken = response.getString("accessToken");

                        // Save Parameter Values to Shared Preferences
                        SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
                        // getString("accessToken") above throws before anything is saved if the
                        // token is absent, so preferences are written only for a complete reply.
                        userPrefsEditor.putBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", true);
                        userPrefsEditor.putBoolean("com.brarivio.BrariVio.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        userPrefsEditor.putString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", sEmailAddressValue);
                        userPrefsEditor.putString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", sFirstNameValue);
                        userPrefsEditor.putString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", accessToken);
                        // commit writes synchronously, so the login flags are stored before the
                        // next fragment is displayed.
                        userPrefsEditor.commit();

                        // Send user email address as custom key to Crashlytics
                        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", sEmailAddressValue);

                        // Display Screen Indicated by Pre-Login Keys
                        HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // These pre-login keys name the screen to show after sign-up; a missing
                        // fragment id or title comes through as null.
                        String fragmentId = (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String menuItemTitle = (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
                        boolean includeBackButton = "Y".equals(bundleParametersMap.get("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
                        // Preferences are already saved when this check runs, so a reply that
                        // arrives after detach still leaves the user logged in, just without
                        // navigating.
                        if (getActivity() == null) {
                            return;
                        }
                        ((TabsActivity) getActivity()).displayFragment(fragmentId, menuItemTitle, includeBackButton, bundleParametersMap);
                    }

                } catch (JSONException je) {
                    // Only the exception message is logged here; the user sees a generic alert
                    // rather than parser details.
                    Log.i("INFO", "Error Parsing JSON (Account Sign Up)... Message [" + je.getMessage() + "]");
                    handleAccountSignUpError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyError.getMessage can be null, which string concatenation prints as "null".
                Log.i("INFO", "Error in Web Service Response (Account Sign Up)... Error Message [" + error.getMessage() + "]");

                // Hide Spinner
                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);

                // Network and HTTP failures all show the same generic message, whatever their
                // cause.
                handleAccountSignUpError("Oops!", "An error occurred during the signup process, please try again or contact our support team.");
            }
        };

        // Invocation of Web Service
        String url = "https://www.signup-service.example/ws/mobile/accountsignup.php";
        // With a non-null body, this JsonObjectRequest constructor sends a POST. The JSON object
        // is built from params at this point, so later changes to params don't alter the request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener);
        jsonObjectRequest.setShouldCache(false); // never cache requests
        // Zero initial timeout and a maximum retry count of -1: after the first failure the
        // attempt counter already exceeds the limit, so no retry is made and errorListener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the shared request queue held by AppManager.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        // Mask the password before logging the parameters
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.put("password", "********");
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + loggedParams.toString() + "]");
    }


    // Account Sign Up Error Logic
    //
    public void handleAccountSignUpError(String alertTitle, String alertMessage) {
        // Handles both server-reported and local failures; the title and message are shown exactly
        // as given.
        Log.i("INFO", "Handle Account Sign Up Error... Title [" + alertTitle + "], Message [" + alertMessage + "]");

        // context is null after onDetach, so building the dialog is skipped and the error is only
        // logged above.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
