/*
 * Shows a fleet-account car wash code, optionally with a barcode image drawn by a web service, and
 * follows its transaction until the wash is finished. onViewCreated builds its state in layers:
 * defaults first, then fragment arguments, then any code saved in shared preferences. It only asks
 * the web service for a new code when nothing was saved, and a successful response is written back
 * to the same preference keys so a recreated screen shows that code again. refreshView redraws
 * from the s-prefixed fields and runs again whenever a new code arrives. While a transaction id is
 * held, a Timer polls the transaction status every 1.5 seconds; both normal exits clear the saved
 * keys before returning to the check-in fragment.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetWashCodeFragment extends Fragment {
    /**
     * Views found in onViewCreated and written later by refreshView, checkSmallScreenLayout and
     * the status callbacks; they stay null until onViewCreated has run.
     */
    TextView washCodeValue;
    TextView washCodeTimestamp;
    TextView programName;
    TextView companyNameText;
    TextView thankYou;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Set by both onAttach overloads and cleared in onDetach, so code that runs after detach, such
     * as a late network callback, can find null here.
     */
    Context context;
    /**
     * Displayed wash code; onViewCreated starts it as a row of dots until a saved or fetched code
     * replaces it.
     */
    String sWashCode;
    /**
     * Value encoded into the barcode image; while it is empty, refreshView requests no image at
     * all.
     */
    String sBarcodeValue;
    /**
     * Creation time of the code in epoch milliseconds; 0 means no code yet and hides the timestamp
     * line.
     */
    long washCodeTimestampUTC;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Non-empty while a transaction is pending: it keeps the Finished button disabled, picks the
     * button label, and is the id sent with each status poll.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Point-of-sale type from the arguments or saved state; only the values compared in
     * onViewCreated change the instructions and the code's text size.
     */
    String sPosType;
    /**
     * Polling timer; null means not running, which setupStatusCheckTimer checks so it never starts
     * a second one.
     */
    Timer timer;
    /**
     * Window brightness captured in onStart, so onStop can restore it after the barcode screen
     * raised it to full.
     */
    float currentScreenBrightness;
    /**
     * Code type passed to the barcode service; the value qrcode switches to the QR endpoint and
     * makes the image square.
     */
    String sBarcodeType;
    /**
     * Fraction of the screen width for the barcode, held as text and parsed with Double.valueOf;
     * defaults to 0.9.
     */
    String sBarcodePercentWidth;

    /**
     * Newer platforms call this overload and older ones call only the Activity overload below, so
     * both hand their argument to onAttachToContext to fill the same field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Kept for platforms that deliver only onAttach(Activity); an Activity is a Context, so the
     * same field is filled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    /**
     * Only inflates the layout; every view lookup and all wiring wait for onViewCreated, which
     * receives this root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    /**
     * Builds the screen in a fixed order: state from defaults, arguments and saved preferences;
     * views and barcode visibility; instructions for each POS type; button behavior and styling;
     * then refreshView and, if nothing was saved, the network fetch. refreshView must come after
     * finishedButton and the text views are assigned, because it writes to all of them.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // Configure the car wash logo image
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        // The logo URL comes from the carwashfleet block of the app content JSON; Picasso loads it
        // asynchronously, so the view may appear empty at first.
        final ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(logoImageUrl).into(carWashLogoImageView);

        programName = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);

        // Retrieve, or initialize, the stored parameters
        sWashCode = ".....";
        // Every string field gets a non-null value here, so later isEmpty and equals calls on them
        // work even when there are no arguments and no saved code.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Use the passed parameters passed when the view is first created
        @SuppressWarnings("unchecked")
        HashMap<String, String> carWashParametersHashMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Arguments override the defaults. Missing POS type, barcode type or width keys fall back
        // to those same defaults, while missing service id, program id or program name keys leave
        // null in the fields.
        if (carWashParametersHashMap != null) {
            sCarWashServiceId = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
            sPosType = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_POS_TYPE") == null ? "" : carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
            sBarcodeType = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_BARCODE_TYPE") == null ? "code39" : carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Restore the stored wash code values if the view was killed and then restarted
        String washCode;
        // The same preference file and keys are written by getCarWashCodeFleet and cleared by
        // resetStoredParameters; reading them here lets a recreated fragment show the code it
        // already fetched.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        washCode = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET", "");
        String barcodeValue = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_BARCODE_FLEET", "");
        long washCodTimestamp = sharedPreferences.getLong("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String carWashServiceId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", "");
        String carWashProgramId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", "");
        String carWashProgramName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", "");
        String transactionId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_TRANSACTION_ID", "");
        String posType = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String barcodeType = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String barcodePercentWidth = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");

        // A saved non-empty wash code wins over the arguments for every field, including the
        // program id and POS type. Example: the arguments name program A but a code for program B
        // was saved; the screen shows program B's code and skips the fetch further down.
        if (!washCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + carWashProgramId + "], Program Name [" + carWashProgramName + "]");

            sWashCode = washCode;
            sBarcodeValue = barcodeValue;
            washCodeTimestampUTC = washCodTimestamp;
            sCarWashServiceId = carWashServiceId;
            sCarWashProgramId = carWashProgramId;
            sCarWashProgramName = carWashProgramName;
            sPreAuthorizationTransactionId = transactionId;
            sPosType = posType;
            sBarcodeType = barcodeType;
            sBarcodePercentWidth = barcodePercentWidth;

            // Restart the status check timer, if necessary
            if (!transactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        // Find the wash code views
        thankYou = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
        washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView)view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);

        // Determine if the barcode should be visible and, if so, configure the image view accordingly
        int barcodeVisibility;
        // Only the exact string Y in styles.displayWashBarcode shows the barcode. Any other value,
        // including a missing key for which optString returns empty, sets the image to GONE so it
        // takes no space in the layout.
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            barcodeVisibility = View.VISIBLE;
        }
        else {
            barcodeVisibility = View.GONE;
        }
        barcodeImageViewTopScreen.setVisibility(barcodeVisibility);

        // Set the instructions
        TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);
        // Time-charge transactions replace the layout's default instruction text; the POS checks
        // that follow run afterwards and overwrite it again for the types they recognise.
        if (carWashParametersHashMap != null) {
            String isTimeChargeTransaction = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_TIME_CHARGE");
            if (isTimeChargeTransaction.equals("Y")) {
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // Each recognised POS type sets its own instructions and enlarges the code to 30dp,
        // converted to pixels because setTextSize is given COMPLEX_UNIT_PX. Unknown or empty types
        // keep the text and size from the layout or from the time-charge branch.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // Set instructions from appContent.json if present
            String instructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if (instructionsText.isEmpty()) {
                instructionsText = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            instructions.setText(instructionsText);

            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Configure the company name field
        String companyName = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
        companyNameText = (TextView)view.findViewById(R.id.text_car_wash_fleet_company_name);
        String companyNameTextValue;
        if (companyName.isEmpty()) {
            companyNameTextValue = "Fleet Account";
        }
        else {
            companyNameTextValue = "Fleet Account (" + companyName + ")";
        }
        companyNameText.setText(companyNameTextValue);

        // Configure the button
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            // The parameter is the button itself; the click sound is played here before one of the
            // two exit paths is chosen.
            public void onClick(View getWashCodeButton) {
                Log.i("INFO", "Pressed FINISHED...");
                getWashCodeButton.playSoundEffect(SoundEffectConstants.CLICK);

                // For the vacuum program return to the check-in view directly, otherwise confirm first
                if (CarWashFleetWashCodeFragment.this.sCarWashProgramId.equals("vacuum")) {
                    // Clearing the saved code here means the next visit to this screen finds no
                    // wash code in preferences and fetches a fresh one.
                    resetStoredParameters();

                    TabsActivity tabsActivity = (TabsActivity)getActivity();
                    tabsActivity.displayFragment("CarWashFleetCheckIn", "", false, null);
                }
                else {
                    // Display an alert prompting the user to confirm that they have finished their car wash
                    AlertDialog alert = new AlertDialog.Builder(context).create();

                    String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (alertTitle.isEmpty()) {
                        alertTitle = "Finished Your Wash?";
                    }

                    String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (alertMessage.isEmpty()) {
                        alertMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }

                    alert.setTitle(alertTitle);
                    alert.setMessage(alertMessage);

                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alert.show();
                }
            }
        });

        // Update the view with the wash code
        refreshView();

        // Retrieve the wash code, if necessary
        if (washCode.isEmpty()) {
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Find the static text views to animate
        final TextView thankYouText = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
        final TextView instructionsText = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

        // Set button background colors
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String membershipBenefitsButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // A color counts only if it contains rgb; the two gradient colors must also not be null,
        // empty or the literal text null.
        boolean validTopLeftColor = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean validBottomRightColor = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // Set the Finished button gradient background if configured
        if (validTopLeftColor && validBottomRightColor) {
            int colors[] = new int[2];
            colors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            colors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        }
        // Otherwise set the Finished button background color
        else {
            // Check if colors are configured
            if (!membershipBenefitsButtonColor.isEmpty() && membershipBenefitsButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(membershipBenefitsButtonColor);

                // Now create and apply a drawable with the right color and using corner radius
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                finishedButton.setBackground(gradientDrawable);
            }
        }

        // Configure the animations
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One animation object is shared by the thank-you text, program name and instructions, so
        // these three views slide in together.
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        carWashLogoImageView.startAnimation(slideInTopFadeIn);
        thankYouText.startAnimation(slideInLeftFadeIn);
        programName.startAnimation(slideInLeftFadeIn);
        instructionsText.startAnimation(slideInLeftFadeIn);
        finishedButton.startAnimation(slideInBottomFadeIn);

        // Configure the font of the action button
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Overlap can only be measured after the views have positions, so the check waits for the
        // first global layout pass.
        final RelativeLayout washCodeContainer = (RelativeLayout)view.findViewById(R.id.container_car_wash_fleet_wash_code);
        washCodeContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Hide the "Thank you for using" text and company name text if there are overlapping layout issues due to
                // large fonts and/or small screen
                checkSmallScreenLayout();

                // Must remove the global layout observer when done
                washCodeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Pairs with onStop: the window brightness is saved first and then raised to 1, the maximum,
     * only when the barcode is enabled; otherwise the window is left alone.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");

        super.onStart();

        // Remember the current screen brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;

        // Determine if the barcode should be visible and, if so, increase the screen brightness to maximum
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            layoutParams.screenBrightness = 1;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Writes back the value saved in onStart every time; when brightness was never raised this is
     * the same value, so nothing changes.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");

        super.onStop();

        // Reset the screen brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Clearing context and cancelling the timer stop polling once the fragment has no host;
     * displayWashCodeErrorAlert checks for the null context this leaves behind.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");

        super.onDetach();

        context = null;

        // Cancel any timer
        stopStatusCheckTimer();
    }

    /**
     * Redraws everything from the fields alone, so it serves both the restore path and the fetch
     * path. It sets the program name and code text, loads the barcode when enabled, sets the
     * Finished button's label and enabled state from the transaction id, and shows the creation
     * time, warning when the code is older than six hours.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Set the values to display
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Retrieve and display the barcode image, if necessary (some POS types will need the barcode image)
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // All three must hold: the display flag is Y and a barcode value exists. In the
        // placeholder state the value is empty, so no image is requested.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            try {
                // UTF-8 URL encoding makes the value usable as a query parameter for the standard
                // barcode endpoint; the try block is required because URLEncoder.encode declares
                // UnsupportedEncodingException.
                String encodedBarcode = URLEncoder.encode(sBarcodeValue, "UTF-8");

                // Build the barcode URL based on whether the code type is a QR code or not
                String barcodeImageUrl = "https://www.washservice.example/lib/barcode/barcode.php?text=" + encodedBarcode + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                // QR codes use a different endpoint keyed by app id and pass the value as it is;
                // all other types send sBarcodeType as codetype.
                if (sBarcodeType.equals("qrcode")) {
                    barcodeImageUrl = "https://www.washservice.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");

                // Use Picasso to retrieve the barcode image and set the image view, including a loading placeholder image to display initially
                Picasso.with(context)
                        .load(barcodeImageUrl)
                        .placeholder(R.drawable.barcode_image_loading)
                        .into(barcodeImageViewTopScreen, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Barcode Image Load Callback Success");

                            // Update the image view width (and possibly height) based on the screen width and configured percentage value
                            if ((Double.valueOf(sBarcodePercentWidth)) < (Double.valueOf("0.9"))) {
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int screenWidth = displayMetrics.widthPixels;

                                int updatedWidth = (int)(screenWidth * (Double.valueOf(sBarcodePercentWidth)));
                                Log.i("INFO", "Barcode Image... Window Width [" + screenWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");

                                barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                                if (sBarcodeType.equals("qrcode")) {
                                    barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                                }
                                barcodeImageViewTopScreen.requestLayout();
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Barcode Image Load Callback Error");
                        }
                });
            }
            catch (Exception exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }

        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // When a transaction ID is present, update the Finished button text based on whether this is a time charge transaction
        boolean preAuthorizationCodeReceived = !sPreAuthorizationTransactionId.isEmpty();
        if (preAuthorizationCodeReceived) {
            // Use the passed parameters passed when the view is first created
            @SuppressWarnings("unchecked")
            HashMap<String, String> carWashParametersHashMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (carWashParametersHashMap != null && carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_TIME_CHARGE").equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }

        // Disable the "Finished" button while a transaction ID is present
        finishedButton.setEnabled(preAuthorizationCodeReceived ? false : true);

        // Display the timestamp from the stored UTC value
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Formats the epoch milliseconds in the device's default time zone and locale.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            final String timestamp = simpleDateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + timestamp);

            // If the wash code is more than 6 hours old, display an alert
            final double currentTime = System.currentTimeMillis();
            // 1000 * 60 * 60 * 6 is 21,600,000 ms. Example: a code saved at time T and shown again
            // at T plus 7 hours gives a current time above T plus 21,600,000, so the alert
            // appears; at T plus 5 hours it does not. The check runs on every refreshView, so a
            // rebuilt screen with an old code shows the alert again.
            final double millisecondsInSixHours = 1000 * 60 * 60 * 6;
            if (currentTime > (washCodeTimestampUTC + millisecondsInSixHours)) {
                final AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Old Wash Code Alert");
                alert.setMessage("The wash code displayed on this screen was generated on " + timestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTime + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Uses positions from the finished layout: if the code's bottom edge lies below the company
     * name's top edge, both the thank-you text and the company name are hidden. Example: a bottom
     * of 820 against a top of 800 overlaps, so both are hidden; 780 against 800 leaves them. It
     * acts only while the company name is still visible.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        // If the wash code overlaps the company name text, hide the "Thank you for using" text and company name text
        int companyNameTextViewTopYCoordinate = companyNameText.getTop();
        int washCodeBottomYCoordinate = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + companyNameTextViewTopYCoordinate + "], Wash Code Bottom Y [" + washCodeBottomYCoordinate + "]");
        if ((washCodeBottomYCoordinate > companyNameTextViewTopYCoordinate) && companyNameText.getVisibility() == View.VISIBLE) {
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }

    /**
     * Overwrites every key that onViewCreated restores with an empty value or 0, so the next
     * onViewCreated finds no wash code and requests a new one. commit writes synchronously and
     * finishes before the caller switches fragments. Keys outside this set, such as the user email
     * and location id read by getCarWashCodeFleet, are left untouched.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.brarivio.BrariVio.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        editor.putString("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.brarivio.BrariVio.KEY_TRANSACTION_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    /**
     * Shown for a server-reported error and for a network failure of the wash code request. Cancel
     * returns to the check-in fragment without changing saved preferences; Contact Support opens
     * email or the dialer through contactSupport.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Fallback order is the attached context, then the activity, and with neither no alert is
        // shown, because the error callback can fire after onDetach has cleared context.
        Context alertContext = context != null ? context : getActivity();
        if (alertContext == null) {
            return;
        }
        AlertDialog alert;
        alert = new AlertDialog.Builder(alertContext).create();
        alert.setTitle("Oops!");
        alert.setMessage(errorMessage);
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Return to the check-in view
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        });
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                contactSupport();
            }
        });
        alert.show();
    }

    /**
     * Chooses email only when styles.contactUsMethod is exactly email. Any other value, including
     * a missing key, opens the dialer with the configured number filled in; ACTION_DIAL only opens
     * the dialer and places no call.
     */
    private void contactSupport() {
        // Use a Settings parameter to determine if the contact support method is email or phone
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
            // The body starts with blank lines for the user's message, followed by a divider and
            // the device manufacturer, model and OS release.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v2.1.0");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    /**
     * Called from the restore path in onViewCreated and after a successful fetch; the null check
     * keeps those two paths from starting two timers. The task runs on the Timer's own background
     * thread, not the UI thread, so getTransactionStatus only queues a request from there.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // Only set up the timer if it is not already running
        if (timer == null) {
            // Set up the timer
            timer = new Timer();

            TimerTask statusCheckTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Schedule the timer to run the getTransactionStatus method every 1500 milliseconds starting after a 1500 millisecond delay
            timer.schedule(statusCheckTimerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling and then nulling the field lets a later setupStatusCheckTimer create a new Timer,
     * because a cancelled java.util.Timer cannot schedule tasks again.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Posts to the UI thread before touching dialogs or the button, and drops the response if the
     * fragment has no activity. Only transactionComplete equal to Y acts: it shows the charged
     * total, stops polling and enables Finished again. Any other value, or a missing key, which
     * optString turns into an empty string, leaves polling running.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // Display completion message if the transaction is complete
                    String transactionCompleted = jsonResponse.optString("transactionComplete");
                    if (transactionCompleted.equals("Y")) {
                        String totalAmount = jsonResponse.optString("totalAmount");

                        // Example: a currency symbol of $ and a totalAmount of 12.50 give "charged
                        // $12.50 for your total wash time"; totalAmount is inserted exactly as the
                        // server sent it.
                        final String alertMessage = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";

                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Transaction Complete!");
                        alert.setMessage(alertMessage);
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // OK leaves through the same path as a confirmed Finished press,
                                // clearing the saved code before returning to check-in.
                                displayNextView();
                            }
                        });
                        alert.show();

                        // Stop the status check timer
                        stopStatusCheckTimer();

                        // Update the Finished button
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Shared exit for the confirmed Finished dialog and the completed-transaction alert. Clearing
     * preferences first means a later return to this screen fetches a new code instead of
     * restoring this one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        resetStoredParameters();

        TabsActivity tabsActivity = (TabsActivity)getActivity();
        tabsActivity.displayFragment("CarWashFleetCheckIn", "", false, null);
    }

    /**
     * Requests a new fleet wash code with a GET request built from the saved user email and
     * location, the program and service ids, today's local date and an optional pre-authorization
     * amount. On success it updates the fields, redraws, starts polling when a transaction id
     * comes back and saves everything to preferences; a server error flag or a network failure
     * leads to displayWashCodeErrorAlert.
     */
    private void getCarWashCodeFleet(final String carWashProgramId, final String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId  + "], Service ID [" + carWashServiceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // Date only, as yyyy-MM-dd in the device's time zone; it is sent as the localtime
        // parameter.
        final String localDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Use the passed parameters passed when the view is first created
        @SuppressWarnings("unchecked")
        HashMap<String, String> carWashParametersHashMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // If the arguments or the key are absent, preauthamount is still sent, with an empty
        // value.
        String preAuthorizationAmount = "";
        if (carWashParametersHashMap != null && carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT") != null) {
            preAuthorizationAmount = carWashParametersHashMap.get("com.brarivio.BrariVio.KEY_PRE_AUTHORIZATION_AMOUNT");
        }

        // Only the email is percent-encoded; the other values go into the query exactly as they
        // are.
        String url = "https://www.washservice.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId + "&localtime=" + localDate + "&preauthamount=" + preAuthorizationAmount;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + jsonResponse.toString() + "]");
                try {
                    // Check for error - if present, display error message
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    // Otherwise, update the view
                    else {
                        String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        final String transactionId = jsonResponse.getString("transactionId");

                        // Run the update on the main UI thread when the activity is available
                        if (getActivity() != null) {
                            // The Runnable reads this final copy of washCode; barcodeValue and
                            // transactionId are already declared final.
                            final String finalWashCode = washCode;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + finalWashCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");
                                    sWashCode = finalWashCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Start the transaction status check timer, if necessary
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        // Store the wash code values preference parameters
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET", washCode);
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        editor.putLong("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.brarivio.BrariVio.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // Increment the review prompt interaction counts unless the wash code is for the vacuum program
                        if (!sCarWashProgramId.contains("vacuum")) {
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount + 1);
                            int googleReviewsPromptInteractionCount = sharedPreferences.getInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewsPromptInteractionCount + 1);
                        }

                        // A single commit writes the wash code keys and the counters together.
                        editor.commit();
                    }
                } catch (JSONException exception) {
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                }
            }
        };
        // Volley sends connection and HTTP failures here, and also responses it cannot parse as
        // JSON.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");

                // Display an alert that the wash code could not be retrieved
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // A null body makes this JsonObjectRequest a GET. getHeaders runs when Volley performs the
        // request, so the access token is read at send time, not when this object is built.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            /** Passing some request headers */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off so each call reaches the server, and the retry policy given here replaces
        // Volley's default one.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Runs on the Timer thread at each tick and sends the transaction id as a JSON body. Each tick
     * queues a new request whether or not the previous one has answered. Responses go to
     * processTransactionStatusUpdate, and errors are only logged.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.washservice.example/ws/exacta/gettransactionstatus.php";

        // Passing a non-null JSONObject body, with no explicit method, makes this
        // JsonObjectRequest a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(parameters), responseListener, errorListener) {
            /** Passing some request headers */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + parameters.toString() + "]");
    }
}
