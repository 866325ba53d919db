/*
 * Collects a phone number during onboarding, stores it, and routes to the next onboarding screen
 * by how many locations the app content lists. onCreate reloads shared content from preferences on
 * recreation, prefills the field with a stored number and applies the onboarding look;
 * continueButtonPressed validates, saves and navigates. The static applyOnboardingLook styles a
 * background, header and any number of buttons from appContent's styles, and
 * FavoriteLocationActivity and LocationRequestActivity call it too, so each needs appContent
 * loaded first.
 */
package com.brarivio.BrariVio.activities;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Onboarding step shown when styles.includeSmsVerification is "Y": the user enters a phone number,
 * which is stored as KEY_USER_PHONE_NUMBER, then the location flow continues as in WelcomeActivity.
 */
public class PhoneNumberEntryActivity extends BaseActivity {

    /**
     * Assigned in onCreate and read in continueButtonPressed.
     */
    EditText phoneNumberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_entry);

        Log.i("", "Inside PhoneNumberEntryActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // If activity is being restored to memory, reload the cached JSON from shared preferences
        if (savedInstanceState != null) {
            // Same recreation reload as the other onboarding screens: only null fields are filled,
            // and only from non-empty stored JSON.
            try {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String jsonAppContent = prefs.getString("JSON_APP_CONTENT", "");
                String jsonMenuItems = prefs.getString("JSON_MENU_ITEMS", "");
                if (AppManager.getInstance().appContent == null && !jsonAppContent.isEmpty())
                    AppManager.getInstance().appContent = new JSONObject(jsonAppContent);
                if (AppManager.getInstance().menuItems == null && !jsonMenuItems.isEmpty())
                    AppManager.getInstance().menuItems = new JSONArray(jsonMenuItems);
            } catch (JSONException exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }

        TextView title = (TextView) findViewById(R.id.text_phone_number_entry_title);
        phoneNumberInput = (EditText) findViewById(R.id.edit_phone_number);
        Button continueButton = (Button) findViewById(R.id.button_phone_number_continue);

        title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));

        // Prefill with a number entered before, if any
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to "", so a first visit shows an empty field.
        phoneNumberInput.setText(prefs.getString("com.brarivio.BrariVio.KEY_USER_PHONE_NUMBER", ""));

        applyOnboardingLook(this, findViewById(R.id.activity_phone_number_entry), title, continueButton);
    }

    public void continueButtonPressed(View view) {

        Log.i("INFO", "Pressed CONTINUE!");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Trimmed, so input of only spaces counts as empty and the stored number has no outer
        // whitespace.
        String phoneNumber = phoneNumberInput.getText().toString().trim();

        // An empty number shows an error alert and returns, leaving the stored number and the
        // screen unchanged.
        if (phoneNumber.isEmpty()) {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ERROR"));
            ad.setMessage(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
            // The neutral button only dismisses, so the user stays on this screen to retry.
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
            return;
        }

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.brarivio.BrariVio.KEY_USER_PHONE_NUMBER", phoneNumber);
        editor.commit();

        // Continue with the location flow, by the same rules as WelcomeActivity
        int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();
        Log.i("INFO", "Location Count [" + locationCount + "]");

        // Example: 3 locations go to FavoriteLocationActivity; 1 location with
        // skipLocationPermissionView "Y" marks onboarding complete and opens the tabs; 1 location
        // otherwise, or 0, goes to LocationRequestActivity.
        if (locationCount > 1) {
            startActivity(new Intent(this, FavoriteLocationActivity.class));
        }
        else if ("Y".equals(AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView"))) {
            // The editor is reused after its first commit, so this commit writes only the
            // onboarding flag.
            editor.putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true);
            editor.commit();
            startActivity(new Intent(this, TabsActivity.class));
        }
        else {
            startActivity(new Intent(this, LocationRequestActivity.class));
        }
    }

    /**
     * Onboarding look, as WelcomeActivity: background gradient from the onboarding colors (else the
     * default color), button gradient from the enabled button colors (else the default pair), fonts.
     * The other onboarding screens share it.
     */
    static void applyOnboardingLook(Activity activity, View background, TextView header, Button... buttons) {

        // Reads styles from the shared appContent, which must be loaded before any caller runs.
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        AppManager appManager = AppManager.getInstance();

        String bgColorTop = styles.optString("onboardingViewBackgroundColorTop");
        String bgColorBottom = styles.optString("onboardingViewBackgroundColorBottom");
        // Both colors must pass isRgbColor; if either fails, the background falls back to one flat
        // default color instead of a gradient.
        if (isRgbColor(bgColorTop) && isRgbColor(bgColorBottom)) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { appManager.getColorWithRGB(bgColorTop), appManager.getColorWithRGB(bgColorBottom) });
            gradient.setShape(GradientDrawable.RECTANGLE);
            background.setBackground(gradient);
        } else {
            background.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }
        // The header font is set whichever background branch ran.
        appManager.configureHeaderFont(activity, header);

        String buttonColorTopLeft = styles.optString("buttonEnabledBackgroundColorTopLeft");
        String buttonColorBottomRight = styles.optString("buttonEnabledBackgroundColorBottomRight");
        // buttons may be empty, as from FavoriteLocationActivity, in which case no button is
        // styled.
        for (Button button : buttons) {
            // A new drawable per button, so no two views share one drawable instance and its
            // state.
            GradientDrawable buttonGradient;
            // The configured pair runs top to bottom; the default pair runs bottom-left to
            // top-right.
            if (isRgbColor(buttonColorTopLeft) && isRgbColor(buttonColorBottomRight))
                buttonGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { appManager.getColorWithRGB(buttonColorTopLeft), appManager.getColorWithRGB(buttonColorBottomRight) });
            else
                buttonGradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] { Constants.COLOR_DEFAULT_BUTTON_GRADIENT_DARK, Constants.COLOR_DEFAULT_BUTTON_GRADIENT_LIGHT });
            buttonGradient.setCornerRadius(appManager.getPixelValueFromDpValue(8));
            buttonGradient.setShape(GradientDrawable.RECTANGLE);
            button.setBackground(buttonGradient);
            appManager.configureActionButtonFont(activity, button);
        }
    }

    /**
     * Accepts a string only if it is non-null, non-empty, not the literal "null" that optString
     * returns for a JSON null, and contains "rgb" anywhere: "rgb(10,20,30)" and "rgba(10,20,30,1)"
     * pass, "#0A141E" fails.
     */
    private static boolean isRgbColor(String color) {
        return color != null && !"null".equals(color) && !color.isEmpty() && color.indexOf("rgb") >= 0;
    }
}
