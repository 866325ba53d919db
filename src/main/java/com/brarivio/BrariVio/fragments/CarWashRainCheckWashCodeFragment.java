/*
 * Shows a rain-check wash code, and optionally a barcode image of it, and keeps that code across
 * fragment switches by mirroring it in shared preferences. onViewCreated applies built-in
 * defaults, then the argument map, then any stored values, and requests a new code from the web
 * service only when no code was stored. A successful response fills the fields, refreshView
 * redraws them, and the same eight values are written to preferences. Confirming Finished clears
 * those preferences before TabsActivity switches to the CarWashRainCheck fragment, so the next
 * visit fetches again. onStart forces full brightness while barcodes are enabled, and onStop
 * writes the earlier brightness back.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The s-prefixed strings and washCodeTimestampUTC hold the screen's state. refreshView draws them,
 * the fetch success path persists them, and onViewCreated rebuilds them from preferences.
 */
public class CarWashRainCheckWashCodeFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared to null in onDetach. Picasso and the dialogs use it, so
     * code that can run after detach cannot rely on it.
     */
    Context context;
    /**
     * The window brightness captured in onStart before it may be forced to 1.0, and written back
     * in onStop. A negative window brightness means no override, so restoring a captured negative
     * value returns the window to the system setting.
     */
    float currentScreenBrightness;

    TextView programName;
    TextView thankYou;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;

    String sCarWashProgramName;
    String sRainCheckWashId;
    /**
     * Holds "....." until a code is restored or fetched.
     */
    String sWashCode;
    String sBarcodeValue;
    /**
     * Epoch milliseconds taken from System.currentTimeMillis when the code arrived. A value of 0
     * means unknown, which hides the timestamp text and skips the six-hour age check.
     */
    long washCodeTimestampUTC;
    /**
     * The POS type selects the instruction text. The barcode type becomes the codetype query
     * value, and "qrcode" switches to the QR URL and a square image. The percent width is a
     * decimal string giving a fraction of the screen width, parsed only after the image loads.
     */
    String sPosType;
    String sBarcodeType;
    String sBarcodePercentWidth;

    /**
     * Both attach overloads funnel into onAttachToContext. The platform Fragment's
     * onAttach(Context) also calls onAttach(Activity) when the host is an activity, so both may
     * run, and each stores the same reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreate...");

    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated. attachToRoot is false because
     * the fragment manager adds the view to the container itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");

        // Create the layout

        View carWashRainCheckWashCodeLayout = layoutInflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, container, false);

        return carWashRainCheckWashCodeLayout;

    }

    /**
     * Order matters here: defaults, then arguments, then stored values are applied before
     * refreshView. The fetch starts only after the views are bound, because its callbacks call
     * refreshView.
     */
    @Override
    public void onViewCreated(
            View carWashRainCheckWashCodeLayout,
            Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

        // Display the app logo

        String imageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

        // Every styles lookup in this class assumes appContent holds a "styles" object, because
        // optJSONObject returns null when the key is absent. The logo URL comes from
        // styles.homeViewImageUrl.
        ImageView imageView = (ImageView)carWashRainCheckWashCodeLayout.findViewById(R.id.img_car_wash_rain_check_app_logo);
        Picasso.with(context)
                .load(imageUrl)
                .into(imageView);

        // Initialize the program name and the default values

        programName = (TextView)carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_program_name);
        // Defaults are set before the arguments are read, so a missing argument map leaves them in
        // place. The placeholder code shows until a fetch or restore replaces it.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Get parameters

        Bundle bundle = getArguments();
        // The arguments must contain a HashMap stored under BUNDLE_PARAMETERS_MAP, because the
        // cast is unchecked. When the map is null, the wash ID and program name stay null.
        HashMap<String, String> parametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parametersMap != null) {
            sRainCheckWashId = parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_ID");
            sCarWashProgramName = parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_PACKAGE_NAME");
            // Each absent key falls back to the same default set above. For example, a map without
            // a barcode type yields "code39", and a map without a width yields "0.9".
            sPosType = (parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_POS_TYPE") == null) ? "" : parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_POS_TYPE");
            sBarcodeType = (parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_TYPE") == null) ? "code39" : parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_TYPE");
            sBarcodePercentWidth = (parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : parametersMap.get("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH");
        }

        // Handle the resuming of the fragment after a fragment switch.

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // These defaults match the ones used for the arguments. An empty stored wash code is the
        // signal that there is nothing to restore.
        String storedWashCode = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_RAIN_CHECK", "");
        String storedBarcodeValue = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_BARCODE_RAIN_CHECK", "");
        long storedWashCodeTimestamp = sharedPreferences.getLong("com.brarivio.BrariVio.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
        String storedRainCheckWashId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_ID", "");
        String storedRainCheckWashPackageName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        String storedRainCheckPosType = sharedPreferences.getString("com.brarivio.BrariVio.KEY_RAIN_CHECK_POS_TYPE", "");
        String storedRainCheckBarcodeType = sharedPreferences.getString("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
        String storedRainCheckBarcodePercentWidth = sharedPreferences.getString("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");

        // A non-empty stored code means an earlier fetch succeeded and Finished has not been
        // confirmed since. In that case all eight stored values replace the argument values, so
        // arguments for another rain check are not used until resetStoredParameters clears the
        // store.
        if (!storedWashCode.isEmpty()) {

            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Rain Check Wash ID [" + storedRainCheckWashId + "], Program Name [" + storedRainCheckWashPackageName + "]");

            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestamp;
            sRainCheckWashId = storedRainCheckWashId;
            sCarWashProgramName = storedRainCheckWashPackageName;
            sPosType = storedRainCheckPosType;
            sBarcodeType = storedRainCheckBarcodeType;
            sBarcodePercentWidth = storedRainCheckBarcodePercentWidth;

        }

        // Get UI elements for display

        thankYou = (TextView) carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_thank_you);

        washCodeValue = (TextView)carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_wash_code);

        washCodeTimestamp = (TextView)carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_wash_code_timestamp);

        barcodeImageViewTopScreen = (ImageView)carWashRainCheckWashCodeLayout.findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);

        // Should we display the barcode or not?

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode view is visible only when displayWashBarcode is exactly "Y". Any other
        // value, including "y" or a missing key, hides it.
        int barcodeVisibility = (displayBarcode.isEmpty() || !displayBarcode.equals("Y")) ? View.GONE : View.VISIBLE;
        barcodeImageViewTopScreen.setVisibility(barcodeVisibility);

        // Set the instructions text

        TextView text = (TextView)carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_instructions);
        // Each recognised POS type sets its own instruction text and enlarges the wash code to 30
        // dp, converted to pixels. An empty or unrecognised type keeps the layout's default text
        // and size. For "ics", a non-empty styles.washCodeInstructionsIcs replaces the built-in
        // wording.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            text.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));

        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String instructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions = (instructions.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : instructions;
            text.setText(instructions);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));

        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            text.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));

        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            text.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));

        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            text.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Create and display the finished button

        finishedButton = (Button)carWashRainCheckWashCodeLayout.findViewById(R.id.button_car_wash_rain_check_finished);
        // Finished asks for confirmation before leaving. Title and message come from styles, with
        // built-in fallbacks when they are empty. "No" only dismisses the dialog, while "Yes"
        // calls displayNextView, which clears the stored code.
        finishedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed FINISHED...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alert = new AlertDialog.Builder(context).create();

                // Get the title and message for the alert

                String title = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                title = (title.isEmpty()) ? "Finished Your Wash?" : title;

                String message = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                message = (message.isEmpty()) ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : message;

                alert.setTitle(title);
                alert.setMessage(message);

                // Process the user clicking the No button

                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                    }
                });

                // Process the user clicking the Yes button

                alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                        displayNextView();

                    }
                });

                alert.show();
            }
        });

        // Refresh the view to show the rain check and wash code details

        refreshView();

        // Get the car wash rain check wash code

        if (storedWashCode.isEmpty()) {
            // The fetch runs only when nothing was restored, so returning to this screen shows the
            // saved code instead of requesting a new one. It uses the wash ID taken from the
            // arguments.
            getCarWashCodeRainCheck(sRainCheckWashId);
        }

        // Get the text views to animate

        TextView thankYouTextView = (TextView)carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_thank_you);
        // These lookups find the same views as thankYou and the instructions text above. They are
        // fetched again here only to start the animations.
        TextView instructionsTextView = (TextView)carWashRainCheckWashCodeLayout.findViewById(R.id.text_car_wash_rain_check_instructions);

        // Set the finished background color

        String colorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String colorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String colorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // A colour counts only if it is non-null, is not the literal text "null", is non-empty and
        // contains "rgb".
        boolean hasTopLeftColor = ((colorTopLeft != null) && !"null".equals(colorTopLeft) && !colorTopLeft.isEmpty() && colorTopLeft.indexOf("rgb") >= 0) ? true : false;
        boolean hasBottomRightColor = ((colorBottomRight != null) && !"null".equals(colorBottomRight) && !colorBottomRight.isEmpty() && colorBottomRight.indexOf("rgb") >= 0) ? true : false;

        // Two valid corner colours give a top-to-bottom gradient with 8 dp corners. Otherwise a
        // valid carWashMembershipButtonColor gives a solid fill with the same corners. If neither
        // is valid, the layout's own background stays.
        if (hasTopLeftColor && hasBottomRightColor) {

            int firstColor = AppManager.getInstance().getColorWithRGB(colorTopLeft);
            int secondColor = AppManager.getInstance().getColorWithRGB(colorBottomRight);
            int[] colors = {firstColor, secondColor};

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gd);
        } else if (!colorRGB.isEmpty() && colorRGB.indexOf("rgb") >= 0) {

            int color = AppManager.getInstance().getColorWithRGB(colorRGB);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(color);

            finishedButton.setBackground(gd);
        }

        // Add some animation to the image
        Animation animTopToBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One Animation instance is shared by the thank-you, program name and instructions views,
        // so they slide in together.
        Animation animLeftToRightFadIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animBottomToTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        imageView.startAnimation(animTopToBottomFadeIn);
        thankYouTextView.startAnimation(animLeftToRightFadIn);
        programName.startAnimation(animLeftToRightFadIn);
        instructionsTextView.startAnimation(animLeftToRightFadIn);
        finishedButton.startAnimation(animBottomToTopFadeIn);

    }

    /**
     * Brightness is saved on every start but raised to full only when displayWashBarcode is "Y".
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStart...");
        super.onStart();

        // Set the screen brightness to maximum for viewing the barcode

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        currentScreenBrightness = lp.screenBrightness;

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {

            lp.screenBrightness = 1.0f;

            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onStop() {
        // The captured value is always written back. When onStart did not change the brightness,
        // this write leaves it as it was.
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStop...");
        super.onStop();

        // Set the screen brightness back to its prior state

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = currentScreenBrightness;

        getActivity().getWindow().setAttributes(lp);

    }

    /**
     * Clearing the field means web-service callbacks that arrive later see a null context.
     * displayWashCodeErrorAlert handles that case.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");
        super.onDetach();

        context = null;

    }

    /**
     * Pushes the current fields into the views. It runs once in onViewCreated with default or
     * restored values, and again after each successful fetch.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // A barcode image is requested only when barcodes are enabled and a barcode value exists.
        // Before a fetch completes the value is "", so the layout's image stays.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {

            try {

                // Set the URL for the barcode image

                String encodedBarcodeValue = URLEncoder.encode(sBarcodeValue, "UTF-8");
                // The barcode value is URL-encoded as UTF-8, and sBarcodeType is passed through as
                // the codetype.
                String barcodeImageUrl = "https://www.appvendor.example/lib/barcode/barcode.php?text=" + encodedBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

                // Reset the barcode image URL for QR code type

                if (sBarcodeType.equals("qrcode")) {

                    // For QR codes the whole URL is replaced, and the app ID and barcode value are
                    // passed instead.
                    barcodeImageUrl = "https://www.appvendor.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }

                Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl+ "]");

                // The placeholder drawable shows until the download finishes. The callback resizes
                // the view only after a successful load.
                Picasso.with(context)
                    .load(barcodeImageUrl)
                    .placeholder(R.drawable.barcode_image_loading)
                    .into(barcodeImageViewTopScreen, new Callback() {

                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Barcode Image Load Callback Success");

                            // The view is resized only while attached and when the configured
                            // fraction is below 0.9; at 0.9 or above the layout width stays. For
                            // example, 0.6 on a 1080-pixel-wide screen gives (int)(0.6 × 1080) =
                            // 648 pixels. sBarcodePercentWidth must parse as a decimal number.
                            if (getActivity() != null && Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {

                                // Get the configured barcode percentage width

                                DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                int deviceWidth = metrics.widthPixels;
                                int updatedBarcodeWidth = (int)(Double.valueOf(sBarcodePercentWidth) * deviceWidth);

                                Log.i("INFO", "Barcode Image... Window Width [" + deviceWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedBarcodeWidth + "]");

                                // Modify the LayoutParams

                                barcodeImageViewTopScreen.getLayoutParams().width = updatedBarcodeWidth;

                                // The height needs equal to the width for QR codes

                                if (sBarcodeType.equals("qrcode")) {
                                    // For a QR code the height is set to the same 648-style value,
                                    // keeping the image square. Other barcode types keep their
                                    // layout height.
                                    barcodeImageViewTopScreen.getLayoutParams().height = updatedBarcodeWidth;

                                }

                                // requestLayout is needed because changing the LayoutParams fields
                                // directly does not trigger a new layout pass.
                                barcodeImageViewTopScreen.requestLayout();
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Barcode Image Load Callback Error");
                        }

                    })
                 ;
            }
            catch (Exception e) {

                // This catches the encoding exception from URLEncoder and anything thrown while
                // starting the load. The barcode view is left as it was.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }

        }

        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // Display the timestamp the wash code was created. If it's older than six hours
        // display an alert to the user to ask if this is the current wash code or not

        if (washCodeTimestampUTC > 0) {

            // A timestamp of 0, the default when nothing was fetched or restored, takes the else
            // branch and hides this text.
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Show the elapsed time with the following format: 29 Dec 2015 at 2:31 PM

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");

            // SimpleDateFormat uses the device's default time zone and locale, so the stored epoch
            // milliseconds are shown in local time.
            String dateString = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + dateString);

            // Now check the timestamp against the six hour maximum age. If this wash code was created
            // before that, ask the customer to exit the screen if the code was already used.

            double currentTimestamp = System.currentTimeMillis();

            // 21600000 ms = 6 h × 3600 s × 1000. A freshly fetched code carries the current time
            // and never triggers this alert. A code restored 7 hours after it was fetched does.
            // Because refreshView runs on every view creation, the alert reappears each time the
            // screen is rebuilt with an old code.
            if (currentTimestamp > (washCodeTimestampUTC + 21600000L)) {

                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Old Wash Code Alert");
                alert.setMessage("The wash code displayed on this screen was generated on " +
                        dateString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");

                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.show();

            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestamp + "]");

        } else {

            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks the same eight keys that the fetch success path writes and onViewCreated reads.
     * commit writes synchronously, so the next onViewCreated finds an empty wash code and fetches
     * again.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        // Get the global settings for the application

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Remove the stored values in case we are resuming quickly with a new request

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_RAIN_CHECK", "");
        editor.putString("com.brarivio.BrariVio.KEY_WASH_BARCODE_RAIN_CHECK", "");
        editor.putLong("com.brarivio.BrariVio.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_POS_TYPE", "");
        // Type and width are stored as "" rather than removed, so getString's "code39" and "0.9"
        // defaults no longer apply to them. They are read back only when the stored wash code is
        // non-empty, and a successful fetch rewrites all eight keys together.
        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_TYPE", "");
        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    /**
     * Shows a failure message with two choices. Cancel returns to the CarWashRainCheck fragment,
     * and Contact Support opens email or the dialer. Both buttons cast the host activity to
     * TabsActivity, so the host must be that activity.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Get a context

        Context localContext = context;
        // The dialog needs a context even after onDetach has cleared the field. It falls back
        // to the attached activity, and no alert is shown when there is none.
        if (localContext == null) {
            if (getActivity() == null) {
                return;
            } else {
                localContext = getActivity();
            }
        }

        AlertDialog alert = new AlertDialog.Builder(localContext).create();
        alert.setTitle("Oops!");
        alert.setMessage(errorMessage);

        // Process the user clicking the Cancel button

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

                // Call the tabs activity to display the CarWashRainCheckFragment

                ((TabsActivity)getActivity()).displayFragment("CarWashRainCheck", "", false, null);

            }
        });

        // Process the user clicking the Contact Support button

        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

                contactSupport();
            }
        });

        alert.show();
    }

    /**
     * The contact method "email" builds a send intent addressed to contact.emailAddress and shows
     * a chooser. Any other value opens the dialer with contact.phoneNumber filled in. ACTION_DIAL
     * only fills in the number and places no call.
     */
    private void contactSupport() {

        // Get the global contact settings

        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {

            String email = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

            // The blank lines put the device model, OS release and app version below the space
            // where the user writes.
            String body = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n"
                    + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android OS " + Build.VERSION.RELEASE
                    + ", v2.1.0";

            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent, "Send Email"));

        } else {

            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * The stored values are cleared before the switch, so a new instance of this fragment fetches
     * a fresh code instead of restoring the used one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        // Reset the local stored values for this view

        resetStoredParameters();

        // Call the TabsActivity to display the Car Wash Rain Check fragment.

        ((TabsActivity)getActivity()).displayFragment("CarWashRainCheck", "", false, null);
    }

    /**
     * Builds a GET URL from the app ID, the cached location ID, the URI-encoded user email and the
     * wash ID parameter, which shadows the field. The request is queued and this method returns
     * before either listener runs.
     */
    private void getCarWashCodeRainCheck(final String sRainCheckWashId) {

        Log.i("INFO", "Get Car Wash Code Rain Check... Rain Check Wash ID [" + sRainCheckWashId + "]");

        // Get the global cached settings

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Set the URL to obtain the rain check details

        String washCodeUrl = "https://www.appvendor.example/ws/mobile/getcarwashcoderaincheck.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&raincheckwashid=" + sRainCheckWashId;

        // Invoke the HTTP web service to get the rain check details

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responseJSON) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code Rain Check) = [" + responseJSON.toString() + "]");

                // Process the response. If success, then update the view with the wash code

                try {

                    // The response must carry a boolean "error". On success it must also carry
                    // "washCode" and "barcodeValue" strings. A missing key throws JSONException,
                    // which is logged below and leaves the placeholder showing.
                    boolean error = responseJSON.getBoolean("error");
                    if (!error) {

                        // Get the wash code value and update the UI view to display the value.

                        final String washCode = responseJSON.getString("washCode");
                        final String barcodeValue = responseJSON.getString("barcodeValue");

                        // Make sure not to update the UI elements using another thread that didn't create them. So, we need to check if we are running on the main UI activity

                        if (getActivity() != null) {
                            // runOnUiThread runs the block immediately when already on the UI
                            // thread and posts it otherwise. The view fields are changed only
                            // there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set the wash code, barcode, and time the wash code is created

                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {

                            // With no activity attached, the fields are set and refreshView is
                            // called directly.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Wash Code fetched successfully so save the wash code details

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // The fetched values and the current request settings are stored, so a
                        // later onViewCreated restores this exact screen without another fetch.
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_CODE_RAIN_CHECK", washCode);
                        editor.putString("com.brarivio.BrariVio.KEY_WASH_BARCODE_RAIN_CHECK", barcodeValue);
                        editor.putLong("com.brarivio.BrariVio.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_ID", sRainCheckWashId);
                        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sCarWashProgramName);
                        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_POS_TYPE", sPosType);
                        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.brarivio.BrariVio.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        editor.commit();

                    } else {

                        // An error was returned. Display the error message with options to return or contact support.

                        String errorMessage = responseJSON.getString("errorMessage");

                        // The server-supplied message is shown with the Cancel and Contact Support
                        // choices.
                        displayWashCodeErrorAlert(errorMessage);
                    }
                }
                catch (JSONException e) {

                    // An exception occurred when parsing the response. Log the error.

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                }
            }
        };

        // A network or HTTP failure shows a fixed message instead, with the same two choices.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // An unexpected error response was received. Display an error message.

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Rain Check)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);

            }
        };

        // Create the HTTP GET Request

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(washCodeUrl, null, successListener, errorListener) {

            // The access token header is added to this request when it is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Add the request to the request queue

        // Disable Caching
        jsObjRequest.setShouldCache(false);

        // Prevent time outs
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue runs the request asynchronously, and the listeners handle its result.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + washCodeUrl + "]");
    }
}
