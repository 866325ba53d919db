/*
 * Scans a QR code with the camera and asks a web service to activate a timer for the member's
 * selected plan and vehicle, then sends the user on based on the outcome. onViewCreated builds a
 * QR-only barcode detector and a camera source, then calls configureCamera. That method either
 * requests camera permission or calls displayCameraPreview, whose surface callback starts and
 * stops the camera. The detector's processor hands the first decoded value to
 * processTimerQrCodeMember on the UI thread; that method opens the status dialog, then posts the
 * request, whose callbacks fill the dialog. The dialog's close button reads timerActivationSuccess
 * and the stored transaction id to pick the next screen.
 */
package com.brarivio.BrariVio.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be created with arguments holding a HashMap under BUNDLE_PARAMETERS_MAP;
 * onViewCreated, the dialog close handler and processTimerQrCodeMember each cast it back out of
 * the bundle.
 */
public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    // Camera Permission Constant
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 50000;

    // Define a Surface View
    // and a Barcode Detector.
    private SurfaceView cameraView;
    /**
     * Built in onViewCreated to decode QR codes only; its processor gets every frame the camera
     * source captures.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds frames to barcodeDetector; it is started in surfaceCreated, stopped in
     * surfaceDestroyed and released in onDetach, so it lives only as long as the view setup that
     * built it.
     */
    private CameraSource cameraSource;

    // Display QR Code Status Alert Dialog
    private boolean displayedModalDialog = false;

    // QR Code Text View
    TextView qrCodeValue;

    // QR Code Status Response Controls
    ProgressBar progressBar;
    /**
     * These dialog controls are reassigned each time displayQrCodeStatusDialog inflates the
     * dialog, and the web service callbacks write to whichever set was inflated last.
     */
    TextView responseMessage;
    Button closeDialogButton;

    /**
     * Stored on attach and cleared on detach; it is used to build the detector, camera source and
     * dialog, and as the lock object in receiveDetections.
     */
    Context context;

    // QR Code Status
    boolean timerActivationSuccess = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");

        // Both attach overloads route here, so the context field is set whichever of them the
        // platform calls.
        onAttachToContext(context);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {

        // Save Reference to Context
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

        // Retrieve Input Parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Close Button
        Button closeButton = view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity activity = (TabsActivity) getActivity();
                // Returns to the timer screen with the same parameter map this fragment received,
                // unchanged.
                activity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        });


        // Determine if Google Play Services Are Available
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The availability result only feeds the diagnostic string below; scanning goes ahead
        // whatever it reports.
        int result = availability.isGooglePlayServicesAvailable(this.context);
        // logMessage gathers diagnostics step by step as setup proceeds: Play Services, preview
        // size, detector state and storage state.
        String logMessage = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... " +
                "Google Play Services Available [" + (result == ConnectionResult.SUCCESS) + "]... ";


        // Get a Reference to the Camera
        // View and Text View.
        cameraView = view.findViewById(R.id.live_camera_view);
        // Starts out with its layout text and is set to "QR Code Detected" once a code is
        // accepted.
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);


        // Make the Camera View Initially Invisible
        cameraView.setVisibility(SurfaceView.INVISIBLE);


        // Create a new Detector Instance.
        barcodeDetector = new BarcodeDetector.Builder(this.context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();


        // Get Camera Preview Size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Uses the full display size in pixels. On a 1080 by 2400 portrait screen the height 2400
        // and the width 1080 are passed, in that order, as the requested preview size, and the
        // camera source chooses from its supported sizes.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int cameraWindowHeight = displaymetrics.heightPixels;
        int cameraWindowWidth = displaymetrics.widthPixels;


        // Create a new Camera Source.
        cameraSource = new CameraSource.Builder(this.context, barcodeDetector)
                .setRequestedPreviewSize(cameraWindowHeight, cameraWindowWidth)
                .setAutoFocusEnabled(true)
                .build();
        logMessage += "Camera Window Height [" + cameraWindowHeight + " px]... Camera Window Width [" + cameraWindowWidth + " px]... ";


        // Add Event to Barcode Detector
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {}

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // The processor is called from the detector's worker thread, not the UI thread, so
                // view work below is posted to the main thread.
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                // Frames with no code are ignored; when several codes appear in one frame, only
                // the one at index 0 is used.
                if (qrCodes.size() != 0) {

                    // Uses the context as a monitor, so only one thread at a time can run the
                    // check and set of displayedModalDialog below.
                    synchronized (context) {

                        // Emit Confirmation Tone Signifying Valid Barcode Found
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        // A new tone generator is made for each frame holding a code. It is
                        // released 150 ms later on the main looper, so the pip can finish before
                        // its resources are freed.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150); //150 is duration in ms
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toneGenerator.release();
                            }
                        }, 150);


                        // Retrieve Encoded QR Code Value
                        String sQrCodeValue = qrCodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");


                        // When Parsing a QR Code URL, We Need to Extract
                        // Only the Value After carwashqrcode_
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            // Keeps the text after the last marker; for example
                            // "scan/carwashqrcode_1234" splits into "scan/" and "1234", so the
                            // value sent is "1234". A value without the marker is sent as scanned.
                            String[] sQrCodeValueArray = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = sQrCodeValueArray[sQrCodeValueArray.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }


                        // Display QR Code on Text View Box
                        if ((getActivity() != null) && (!displayedModalDialog)) {

                            // Copied into a final local because sQrCodeValue is reassigned above,
                            // and the runnable can only capture an effectively final value.
                            final String qrCode = sQrCodeValue;
                            // Set on the detector thread before posting, so frames that arrive
                            // before the runnable runs fail the check. Nothing in this class
                            // resets it, so each fragment instance processes only its first
                            // accepted code.
                            displayedModalDialog = true;

                            // Execute Code on Main Thread
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");

                                    // Runs on the main thread because processTimerQrCodeMember
                                    // builds a dialog and touches views.
                                    qrCodeValue.setText("QR Code Detected");

                                    // Display Alert Dialog
                                    displayedModalDialog = true;

                                    // Process QR Code Member
                                    processTimerQrCodeMember(qrCode);

                                }


                            });
                        }
                    }
                }
            }
        });

        // isOperational reports false while the detector's native parts are not yet on the device;
        // until then no detections reach the processor.
        logMessage += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";


        // Handle (Rare) Case Where Native QR Code OCR
        // Detector Is Not Yet Available
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check the Device's Storage. If There Is Low Storage,
            // The Native QR Code Detector Will Not Be Downloaded
            boolean hasLowStorage = false;

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registering a null receiver only returns the current sticky low-storage
                // broadcast, so a non-null result means the device is in that state. API 33 and
                // higher require an export flag on this call.
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
            }

            logMessage += "Has Low Storage [" + hasLowStorage + "]... ";

            // Notify User That They Do Not Have Sufficient Storage
            // In Order for the Barcode Detector to Be Downloaded
            if (hasLowStorage) {
                // This only tells the user; the camera is still configured below either way.
                Toast.makeText(this.context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Configure Camera
        this.configureCamera();
    }


    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");

        super.onStart();
    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");

        super.onStop();
    }


    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");

        // The context is cleared after the superclass call. cameraSource is released here because
        // it was built in onViewCreated, which this method expects to have run.
        super.onDetach();

        // Clear Reference to Context
        this.context = null;


        // Release Camera
        cameraSource.release();
    }


    /**
     * Called once from onViewCreated and again from onRequestPermissionsResult after a grant, when
     * the check passes and the preview is shown.
     */
    private void configureCamera() {

        // Check Camera Permission, Requesting It If Not Yet Granted
        boolean cameraPermissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        // The permission is checked against the application-wide instance from AppManager rather
        // than the fragment's stored context.
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        if (cameraPermissionGranted) {
            this.displayCameraPreview();
        } else {

            // Request Camera Permission
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * The surface callback is added before the view is made visible, so surfaceCreated fires for
     * the surface that visibility brings about and the camera starts then.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // Add Event to Camera Surface View
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("INFO", "Camera Surface Created...");

                try {
                    // Permission is checked again because starting the camera source needs it; if
                    // it was withdrawn in between, the preview stays empty and no frames reach the
                    // detector.
                    boolean cameraPermissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                    if (cameraPermissionGranted) {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    // A failure to open the camera is only printed; the fragment stays on screen
                    // with no preview.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping here and starting in surfaceCreated ties the camera to the surface's
                // lifetime, so it restarts if the surface is recreated.
                cameraSource.stop();
            }
        });


        // Make the Camera View Visible
        cameraView.setVisibility(SurfaceView.VISIBLE);
    }


    /**
     * Shows a status dialog with a spinner and a hidden close button. It assigns responseMessage,
     * progressBar and closeDialogButton, which the web service callbacks need, so it must run
     * before the request is queued.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        // Emit Modal Dialog Button Tone
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);


        // Display alert dialog
        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(this.context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // Back presses and outside touches cannot dismiss it; the user leaves only by the close
        // button, which the callbacks show once a response or error arrives.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(ProgressBar.VISIBLE);

        closeDialogButton = dialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(Button.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();


                // Success is set only by the success callback when the response's error flag is
                // false; parse errors and network errors leave it false and fall to the retry
                // branch.
                if (timerActivationSuccess) {

                    // Retrieve Input Parameters
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");


                    // Get Reference to Preferences
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);


                    // Check If Waiting to Begin Count Up Timer
                    String storedParameterTransactionId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                    // The transaction id is stored by the success callback. A non-empty one means
                    // a timer is waiting to count up; an empty one means there is nothing to
                    // follow, so stored state is cleared.
                    if (!storedParameterTransactionId.isEmpty()) {

                        // Mark Count Up Timer as Started
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        // commit writes synchronously, so the count-up fragment loaded next reads
                        // the started flag as true.
                        editor.commit();


                        // Load Count Up Fragment
                        TabsActivity activity = (TabsActivity) getActivity();
                        activity.displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                    } else {

                        // Reset Stored Parameters
                        resetStoredParameters();


                        // Display Default View for Default Tab
                        TabsActivity activity = (TabsActivity) getActivity();
                        // The first child of the bottom button bar is treated as the default tab;
                        // its tag holds the MenuItem with the fragment and menu ids to show.
                        LinearLayout tab = (LinearLayout) activity.getBottomButtonBar().getChildAt(0);
                        String fragmentId = ((TabsActivity.MenuItem) tab.getTag()).getFragmentId();
                        String menuItemId = ((TabsActivity.MenuItem) tab.getTag()).getMenuItemId();
                        activity.highlightSelectedTab(menuItemId);
                        // The default fragment is shown with no parameter map, since the timer
                        // selections no longer apply.
                        activity.displayFragment(fragmentId, "", false, null);
                    }
                } else {

                    // Return User Back to QR Code Timer Screen, So They Can Try Again
                    // Retrieve Input Parameters
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    TabsActivity activity = (TabsActivity) getActivity();
                    // On failure the user goes back to the timer screen with the original
                    // parameters, so they can scan again.
                    activity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }


    /**
     * Clears every stored timer key back to empty strings and a false started flag, so later
     * screens see no active timer session.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // Reset Stored Parameters
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        editor.putBoolean("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
        // commit is synchronous, so the navigation that follows in the close handler already sees
        // the cleared values.
        editor.commit();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // An empty result array means the permission dialog was interrupted, which is
                // treated the same as a denial; nothing retries the request.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i("INFO", "Permission for CAMERA Granted");


                    // Camera Preview Needs to Run on the Main UI Thread
                    if (getActivity() != null) {

                        // configureCamera touches the surface view, so it is posted to the UI
                        // thread when an activity is attached.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");

                                // The repeated permission check now passes, so configureCamera
                                // goes on to displayCameraPreview.
                                configureCamera();
                            }
                        });

                    } else {
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                        configureCamera();
                    }

                } else {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }

                break;
        }
    }


    /**
     * Must be called on the UI thread. It opens the status dialog first so the control fields
     * exist before either callback can fire, then reads the arguments and preferences and posts
     * them as one JSON object.
     */
    private void processTimerQrCodeMember(String qrCodeId) {
        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");


        // Display QR Code Status Dialog
        displayQrCodeStatusDialog();


        // Retrieve Input Parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");


        // Retrieve Selected Parameters
        String programId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String planId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID");
        String vehicleId = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_ID");
        String discountClubId = parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // Only the order reference id is turned from null into an empty string; the other map
        // values are sent as retrieved.
        String discountClubOrderReferenceId = ((parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) ? "" : parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));

        // Local Date
        DateFormat localDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Only the device's calendar date is sent, as year-month-day in the default time zone,
        // under the key localtime.
        String localDateString = localDateFormatter.format(new Date());


        // Get Reference to Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to empty strings when they were never stored, and are sent that way.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");


        // Set Post Parameters
        Map<String, String> values = new HashMap<String, String>();
        values.put("appid", AppManager.getInstance().getAppId());
        values.put("locationid", locationId);
        values.put("email", emailAddress);
        values.put("programid", programId);
        values.put("qrcodeid", qrCodeId);
        values.put("localtime", localDateString);
        values.put("planid", planId);
        values.put("vehicleid", vehicleId);
        values.put("discountclub", discountClubId);
        values.put("discountcluborderid", discountClubOrderReferenceId);
        values.put("vehicleplanid", vehiclePlanId);


        // Prepare Success Callback
        Response.Listener<JSONObject> successCallback = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers this callback on the main thread, so the dialog views below can
                // be updated directly.
                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + response.toString() + "]");

                try {

                    // Determine If Activation Succeeded
                    boolean error = response.getBoolean("error");
                    // Only an error flag of false marks success; a response without the flag
                    // throws into the catch block, which leaves success false.
                    if (!error) {

                        // Success
                        timerActivationSuccess = true;
                    }

                    // Capture Transaction Id
                    String transactionId = response.optString("transactionId");
                    // The transaction id is stored whatever the outcome; optString gives an empty
                    // string when the key is absent, which sends a successful close to the
                    // default-tab branch.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
                    editor.commit();

                    // Get Response Message
                    String responseMessageValue = response.optString("responseMessage");
                    responseMessage.setText(responseMessageValue);

                    progressBar.setVisibility(ProgressBar.GONE);
                    // The close button appears only now, so the user cannot leave the dialog
                    // before the service has answered.
                    closeDialogButton.setVisibility(Button.VISIBLE);

                } catch (JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + je.getMessage() + "]");

                    // A malformed response shows a generic message; because success stays false,
                    // closing returns the user to the timer screen.
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(ProgressBar.GONE);
                    closeDialogButton.setVisibility(Button.VISIBLE);
                }
            }
        };


        // Prepare Error Callback
        Response.ErrorListener errorCallback = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");

                // Network and HTTP failures end the same way as a parse error: generic message,
                // spinner hidden, close button shown, success left false.
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(ProgressBar.GONE);
                closeDialogButton.setVisibility(Button.VISIBLE);
            }
        };


        // Define URL of Service
        String url = "https://ws-host.example/ws/iotdevice/timeractivation/processrequestmember.php";


        // Create Request
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(values), successCallback, errorCallback) {

            // Each attempt carries the app's access token in a custom header; no other headers are
            // added here.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };


        // Set Retry Policy
        request.setShouldCache(false);
        // With caching turned off, a zero initial timeout and a retry limit of -1, Volley's retry
        // check fails on the first retry, so the request is sent once and any failure goes
        // straight to errorCallback.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Add Request to Queue
        AppManager.getInstance().httpRequestQueue.add(request);


        // Log Web Service Call
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + values.toString() + "]");
    }
}
