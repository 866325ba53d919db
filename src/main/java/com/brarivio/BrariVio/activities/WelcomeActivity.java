/*
 * Builds the onboarding welcome screen from the app content JSON held by AppManager, then routes
 * the user onward when Get Started is pressed. When the activity is recreated, onCreate first
 * refills AppManager's appContent and menuItems from shared preferences, because every later step
 * reads appContent. It then styles the background and chooses between a welcome image and a
 * bordered app icon. It also sets the name, greeting and button text and colours the button. A
 * one-shot layout listener sizes the icon once the container's width is known, and
 * getStartedButtonPressed reads styles flags to pick the next screen.
 */
package com.brarivio.BrariVio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Welcome Activity... Shows New User Experience
 *
 */
public class WelcomeActivity extends BaseActivity {


    TextView appName;
    TextView welcomeGreetingLine1;
    TextView welcomeGreetingLine2;

    /**
     * Kept as a field rather than a local so the layout listener, which runs after onCreate
     * returns, can resize it.
     */
    ImageView appIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Log.i("", "Inside WelcomeActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // If activity is being restored to memory...
        if (savedInstanceState != null) {

            // Only fields that are still null are refilled, and only from non-empty stored
            // strings, so values already in memory win over the stored copies. Example: with
            // appContent loaded but menuItems null, just the menu array is parsed.
            try {

                SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                String jsonAppContentString = mSharedPreferences.getString("JSON_APP_CONTENT", "");
                String jsonMenuItemsString = mSharedPreferences.getString("JSON_MENU_ITEMS", "");

                if (AppManager.getInstance().appContent == null && !jsonAppContentString.isEmpty()) {

                    AppManager.getInstance().appContent = new JSONObject(jsonAppContentString);
                }

                if (AppManager.getInstance().menuItems == null && !jsonMenuItemsString.isEmpty()) {

                    AppManager.getInstance().menuItems = new JSONArray(jsonMenuItemsString);
                }
            }
            catch (JSONException exception) {

                // Malformed stored JSON is only logged. If the content string parsed but the menu
                // string failed, appContent stays set and menuItems stays null.
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }


        // Setup Main Background Gradient Colors
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_welcome);

        // The styles object is looked up again for every setting, and optString yields an empty
        // string when a key is absent.
        String bgColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String bgColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");

        // A colour counts only if it is non-empty, is not the literal text "null", and contains
        // "rgb" somewhere. For example, "rgb(40,60,90)" qualifies while a hex value like "#28405A"
        // does not.
        boolean hasBackgroundColorTop = (bgColorTop != null && !"null".equals(bgColorTop) && !bgColorTop.isEmpty()) && (bgColorTop.indexOf("rgb") >= 0);
        boolean hasBackgroundColorBottom = (bgColorBottom != null && !"null".equals(bgColorBottom) && !bgColorBottom.isEmpty()) && (bgColorBottom.indexOf("rgb") >= 0);

        // Both ends are required; a single valid colour still falls back to the solid default
        // background.
        if (hasBackgroundColorTop && hasBackgroundColorBottom) {

            int color1 = AppManager.getInstance().getColorWithRGB(bgColorTop);
            int color2 = AppManager.getInstance().getColorWithRGB(bgColorBottom);

            int[] colors = new int[2];

            colors[0] = color1;
            colors[1] = color2;

            // colors[0] is painted along the top edge and colors[1] along the bottom.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setShape(GradientDrawable.RECTANGLE);

            layout.setBackground(gradient);
        }
        else {

            layout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }


        ImageView welcomeImage = (ImageView) findViewById(R.id.img_welcome_image);
        appIcon = (ImageView) findViewById(R.id.img_appicon);


        // Get the Welcome Image URL from the Styles Config...
        String welcomeImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("welcomeViewImageUrl");

        // A welcome image URL containing "http" takes precedence and hides the icon; otherwise the
        // app icon is shown instead, so one of the two views is visible and the other gone.
        if (!welcomeImageUrl.isEmpty() && welcomeImageUrl.indexOf("http") >= 0) {

            Picasso.with(this).load(welcomeImageUrl).into(welcomeImage);


            appIcon.setVisibility(View.GONE);
            welcomeImage.setVisibility(View.VISIBLE);

        }
        else {

            // Get the App Icon URL from the Styles Config...
            String appIconUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("appIconImageUrl");

            // Show the app icon with rounded corners and a white border
            appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Gives a rounded rectangle rather than a circle: 50dp corners with an 8dp white
            // border around the cropped icon.
            Transformation transformation =
                    new RoundedTransformationBuilder()
                            .borderColor(Color.WHITE)
                            .borderWidthDp(8)
                            .cornerRadiusDp(50)
                            .oval(false)
                            .build();

            Picasso.with(this).load(appIconUrl).transform(transformation).into(appIcon);


            appIcon.setVisibility(View.VISIBLE);
            welcomeImage.setVisibility(View.GONE);
        }

        // Display the App Name...
        String appNameText = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");


        appName = (TextView) findViewById(R.id.text_appname);
        appName.setText(appNameText);


        String hideWelcomeViewAppName = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWelcomeViewAppName");

        // Only the exact value "Y" hides the name; "y" or "yes" leave it shown.
        if (!hideWelcomeViewAppName.isEmpty() && hideWelcomeViewAppName.equals("Y")) {

            appName.setVisibility(View.GONE);
        }


        welcomeGreetingLine1 = (TextView) findViewById(R.id.text_welcome_greeting_line_1);
        welcomeGreetingLine2 = (TextView) findViewById(R.id.text_welcome_greeting_line_2);


        String welcomeMessageGreetingLine1 = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_WELCOME_FRAGMENT_GREETING_LINE_1");

        String welcomeGreetingLine1Text = AppManager.getInstance().appContent.optJSONObject("styles").optString("welcomeGreetingLine1");

        if (!welcomeGreetingLine1Text.isEmpty()) {

            welcomeMessageGreetingLine1 = welcomeGreetingLine1Text;

            welcomeGreetingLine2.setVisibility(View.GONE);
        }


        TextView welcomeTitle = (TextView) findViewById(R.id.text_welcome_title);

        Button getStartedButton = (Button) findViewById(R.id.button_get_started);


        String welcome1 = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_WELCOME");
        String welcome2 = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_WELCOME_FRAGMENT_GREETING_LINE_2");
        String getStarted = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_WELCOME_FRAGMENT_GET_STARTED");


        welcomeTitle.setText(welcome1 + "!");
        welcomeGreetingLine1.setText(welcomeMessageGreetingLine1);
        welcomeGreetingLine2.setText(welcome2);


        getStartedButton.setText(getStarted);


        // Setup Custom Font
        AppManager.getInstance().configureHeaderFont(WelcomeActivity.this, appName);
        // Custom fonts go only to the app name and this button; the title and greeting lines keep
        // the layout's typeface.
        AppManager.getInstance().configureActionButtonFont(WelcomeActivity.this, getStartedButton);


        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // Uses the same validity rule as the background colours: non-empty, not "null", and
        // containing "rgb".
        boolean hasEnabledButtonTopLeftColor = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean hasEnabledButtonBottomRightColor = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // Configured button colours run top to bottom. The fallback uses the dark and light
        // default constants along a bottom-left to top-right diagonal. Both shapes get 8dp corners
        // converted to pixels for the current screen density.
        if (hasEnabledButtonTopLeftColor && hasEnabledButtonBottomRightColor) {

            int color1 = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int color2 = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            int[] colors = new int[2];

            colors[0] = color1;
            colors[1] = color2;

            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            getStartedButton.setBackground(gradient);
        }
        else {

            int[] colors = new int[2];

            colors[0] = Constants.COLOR_DEFAULT_BUTTON_GRADIENT_DARK;
            colors[1] = Constants.COLOR_DEFAULT_BUTTON_GRADIENT_LIGHT;

            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            getStartedButton.setBackground(gradient);
        }


        // Setup View Layout Parameters
        final RelativeLayout contentContainer = (RelativeLayout) findViewById(R.id.activity_welcome);

        // Widths are zero until the first layout pass, so sizing waits for the global layout
        // callback.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The icon becomes a square 40% of the container width; for example, a 1080 px
                // wide container gives 432 x 432 px, and the cast drops any fraction. Only the
                // icon is resized, not the welcome image.
                int imageWidth = (int) (contentContainer.getWidth() * 0.4);
                int imageHeight = imageWidth;

                Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + contentContainer.getWidth() + "], Height [" + contentContainer.getHeight() + "]");

                appIcon.getLayoutParams().width = imageWidth;
                appIcon.getLayoutParams().height = imageHeight;


                // Ensure this is only executed ONCE
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    /**
     * Nothing extra goes into the bundle; the bundle being non-null on recreation is what makes
     * onCreate reload content from shared preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i("INFO", "Inside WelcomeActivity onSaveInstanceState...");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside WelcomeActivity onRestoreInstanceState...");
    }


    /**
     * The checks are ordered: the disclaimer flag wins over SMS verification. Only when neither is
     * "Y" does the location count decide between the location list, starting the app directly, or
     * the location permission screen. No branch finishes this activity.
     */
    public void getStartedButtonPressed(View view) {

        Log.i("INFO", "Pressed GET STARTED!");
        view.playSoundEffect(SoundEffectConstants.CLICK);


        String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
        String onboardingDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingDisclaimerEnabled");

        if (!onboardingDisclaimerEnabled.isEmpty() && onboardingDisclaimerEnabled.equals("Y")) {

            // If onboardingDisclaimerEnabled == "Y", user is presented with a disclaimer.
            this.startActivity(new Intent(WelcomeActivity.this, DisclaimerActivity.class));
        }
        else if (!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) {

            // If SMS (Text Message) Verification is required, user must enter a phone number to receive the verification code.
            this.startActivity(new Intent(WelcomeActivity.this, PhoneNumberEntryActivity.class));
        }
        else {

            // Otherwise, we must check how many locations are configured for the app.  If ONE location, we should continue to the Location Request Activity.  If greater than ONE location, the Favorite Location Activity is presented so user can choose from list.

            int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();

            Log.i("INFO", "Location Count [" + locationCount + "]");

            // More than one location goes to the list, while zero or one falls through. For
            // example, 3 locations open FavoriteLocationActivity, and 1 goes on to the skip check
            // below.
            if (locationCount > 1) {

                this.startActivity(new Intent(WelcomeActivity.this, FavoriteLocationActivity.class));
            }
            else {

                // If skipLocationPermissionView is "Y", skip Location Permission Request and mark User as having "Completed Onboarding"

                String skipLocationPermissionView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");

                // Comparing from the literal is null-safe and matches only the exact value "Y".
                if ("Y".equals(skipLocationPermissionView)) {


                    SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    SharedPreferences.Editor edit = mSharedPreferences.edit();
                    edit.putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true);
                    // commit writes synchronously, so the completed-onboarding flag is stored
                    // before TabsActivity starts.
                    edit.commit();


                    // Start App
                    this.startActivity(new Intent(this, TabsActivity.class));
                }
                else {

                    this.startActivity(new Intent(WelcomeActivity.this, LocationRequestActivity.class));
                }

            }
        }
    }
}
