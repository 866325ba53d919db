/*
 * Shows an onboarding disclaimer whose Continue button works only after the user turns on an
 * acknowledgement switch, then sends the user to the next onboarding screen. Text, colours and
 * routing all come from the JSON content held in the AppManager singleton. When the activity is
 * recreated from saved state, that JSON is first rebuilt from shared preferences, because the rest
 * of onCreate reads appContent without checking it. The switch listener and the end of onCreate
 * both call refreshView, which keeps the button's enabled state and background in line with the
 * switch.
 */
package com.brarivio.BrariVio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisclaimerActivity  extends BaseActivity {

    TextView pageTitle;
    Button continueButton;
    TextView disclaimerText;
    Switch switchAcknowledge;
    /**
     * Set to this activity in onCreate so the anonymous click listener can build its intents from
     * it.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        Log.i("", "Inside DisclaimerActivity onCreate..." + "savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // Restore State Here
        if (savedInstanceState != null)  {

            // Runs only when savedInstanceState is not null. A JSON parse failure is only logged,
            // and execution then carries on into the view setup.
            try {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String jsonAppContent = prefs.getString("JSON_APP_CONTENT", "");
                String jsonMenuItems = prefs.getString("JSON_MENU_ITEMS", "");

                // Each value is filled only when the singleton's copy is null and the stored
                // string is not empty, so content already in memory is never replaced by the
                // stored copy.
                if ((AppManager.getInstance().appContent == null) && (!jsonAppContent.isEmpty())) {
                    AppManager.getInstance().appContent = new JSONObject(jsonAppContent);
                }

                if ((AppManager.getInstance().menuItems == null) && (!jsonMenuItems.isEmpty())) {
                    AppManager.getInstance().menuItems = new JSONArray(jsonMenuItems);
                }
            }
            catch (JSONException je1) {
                Log.e("ERROR" , "Exception Occurred... Message [" + je1.getMessage() + "]");
            }

        }

        context = DisclaimerActivity.this;

        /***************************************
         * Access View Items
         ***************************************/
        RelativeLayout viewMain = (RelativeLayout) findViewById(R.id.activity_disclaimer);
        String startColorBg = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String endColorBg = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");
        // A colour counts only when it is not null, not the literal text "null", not empty, and
        // contains "rgb". For example, "rgb(10,20,30)" passes, while "#FFFFFF" or a missing key
        // fails.
        Boolean isStartColor = ((startColorBg != null) && (!("null").equals(startColorBg)) && (!startColorBg.isEmpty()) && (startColorBg.indexOf("rgb") >= 0));
        Boolean isEndColor = ((endColorBg != null) && (!("null").equals(endColorBg)) && (!endColorBg.isEmpty()) && (endColorBg.indexOf("rgb") >= 0));
        // The gradient needs both colours to be valid. If either fails, the whole view falls back
        // to the single default onboarding colour.
        if ((isStartColor) && (isEndColor)) {

            /*******************************************
             * USE CODE TO CREATE GRADIENT BY DIRECTION
             *******************************************/

            int[] gradColors = {
                    AppManager.getInstance().getColorWithRGB(startColorBg),
                    AppManager.getInstance().getColorWithRGB(endColorBg)
            };

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            viewMain.setBackground(gradientDrawable);
        } else {
            viewMain.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        pageTitle = (TextView) findViewById(R.id.text_disclaimer_title);
        disclaimerText = (TextView) findViewById(R.id.text_disclaimer_description);
        switchAcknowledge = (Switch) findViewById(R.id.switch_acknowledge);
        continueButton = (Button) findViewById(R.id.button_disclaimer_continue);

        String textDisclaimer = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingDisclaimerText");
        // optString gives an empty string for a missing key, and in that case the text from the
        // layout stays in place.
        if (!textDisclaimer.isEmpty())  {
            disclaimerText.setText(textDisclaimer);
        }

        // Set initial state of the switch
        switchAcknowledge.setChecked(false);

        switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                Log.i("INFO", "Switch Enabled [" + isChecked + "]");

                // Every toggle recomputes both the enabled state and the background of the button.
                refreshView();
             }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");
                // Plays the standard click sound, since 0 is SoundEffectConstants.CLICK.
                view.playSoundEffect(0);

                String includeSms = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                Intent intent;
                // SMS verification, enabled by "Y", takes priority over every location-based route
                // below.
                if ((!includeSms.isEmpty()) && (includeSms.equals("Y")))  {
                    intent = new Intent(context, PhoneNumberEntryActivity.class);
                    startActivity(intent);
                } else {
                    // With more than one location the user picks a favourite; for example, 3
                    // locations lead to FavoriteLocationActivity. With 0 or 1 location the choice
                    // rests on skipLocationPermissionView.
                    int numVehicles = AppManager.getInstance().appContent.optJSONArray("locations").length();
                    Log.i("INFO", "Location Count [" + numVehicles + "]");
                    if (numVehicles > 1) {
                        intent = new Intent(context, FavoriteLocationActivity.class);
                        startActivity(intent);
                    } else {
                        String skipFavorite = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");
                        // Skipping the permission screen means onboarding ends here, so the
                        // completion flag is stored before the tabs open.
                        if ("Y".equals(skipFavorite))  {
                            SharedPreferences.Editor editor = getApplicationContext()
                                    .getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true)  ;
                            // commit writes synchronously, so the flag is already saved when
                            // TabsActivity starts.
                            editor.commit() ;  // SAVES CREATED PREFERENCES

                            intent = new Intent(context, TabsActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(context, LocationRequestActivity.class);
                            startActivity(intent);
                        }
                    }


                }

            }
        });

        // Fonts are applied after the listeners are set; they affect only the title and the
        // button's appearance.
        AppManager.getInstance().configureHeaderFont(this, pageTitle);
        AppManager.getInstance().configureActionButtonFont(this, continueButton);

        // Disable button by default
        refreshView();
     }
    @Override
    protected void onSaveInstanceState(Bundle savedState)  {
        super.onSaveInstanceState(savedState);
        Log.i("INFO", "Inside DisclaimerActivity onSaveInstanceState...");
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedState)  {
        super.onRestoreInstanceState(savedState);
        Log.i("INFO", "Inside DisclaimerActivity onRestoreInstanceState...");
    }

    /**
     * Reads the switch state. When it is unchecked, the button is disabled and uses the disabled
     * drawable resource. When it is checked, the button uses a gradient with 8dp corners, built
     * from the configured colours or from the defaults.
     */
    private void refreshView()  {
        Log.i("INFO", "Refresh View") ;
        boolean enabled = switchAcknowledge.isChecked();
        // Loaded on every call as the fallback. It is replaced whenever the switch is checked.
        Drawable drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (enabled) {
            String startColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String endColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // Uses the same validity test as the screen background: not null, not "null", not
            // empty, and containing "rgb".
            Boolean isStartColor = ((startColor != null) && (!("null").equals(startColor)) && (!startColor.isEmpty()) && (startColor.indexOf("rgb") >= 0));
            Boolean isEndColor = ((endColor != null) && (!("null").equals(endColor)) && (!endColor.isEmpty()) && (endColor.indexOf("rgb") >= 0));
            if ((isStartColor) && (isEndColor)) {

                /*******************************************
                 * USE CODE TO CREATE GRADIENT BY DIRECTION
                 *******************************************/

                int[] gradColors = {
                        AppManager.getInstance().getColorWithRGB(startColor),
                        AppManager.getInstance().getColorWithRGB(endColor)
                };

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
                // The 8dp radius is converted to pixels for the device's screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                drawable = gradientDrawable;
            } else {

                /********************************************************
                 * DEFAULT USES PROGRAMMATICALLY DEFINED VALUES
                 *******************************************************/
                int[] gradColorDefaults = {
                        Constants.COLOR_DEFAULT_BUTTON_GRADIENT_DARK,
                        Constants.COLOR_DEFAULT_BUTTON_GRADIENT_LIGHT
                };
                // The default gradient runs from bottom-left to top-right, while the configured
                // colours run from top to bottom.
                GradientDrawable gradientDrawableDefault = new GradientDrawable(GradientDrawable.Orientation.BL_TR, gradColorDefaults);
                gradientDrawableDefault.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawableDefault.setShape(GradientDrawable.RECTANGLE);

                drawable = gradientDrawableDefault;
            }
        }
        // Setting the enabled state and the background together keeps the button's look in line
        // with whether it can be clicked.
        continueButton.setEnabled(enabled);
        continueButton.setBackground(drawable);

     }
 }
