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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetQrCodeTimerScanFragment extends Fragment {

    Context context;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private boolean displayedModalDialog = false;
    TextView qrCodeValue, responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    private boolean timerActivationSuccess = false;
    private String timerMode = "";
    private ToneGenerator toneGenerator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onCreate...");
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_timer_scan, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onViewCreated...");

        // Retrieve Stored User Selected Parameters
        HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Close Button
        Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               Log.i("INFO", "Pressed CLOSE...");

                                               // Play Click Sound Effect
                                               v.playSoundEffect(SoundEffectConstants.CLICK);

                                               // Return to the Timer Program Selection Fragment
                                               TabsActivity tabsActivity = ((TabsActivity)getActivity());
                                               tabsActivity.displayFragment("CarWashFleetQrCodeTimer", "", false, parametersMap);
                                           }
                                       }
        );

        // Check if Google Play Services are available on this device
        int playServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean hasLowStorage = false;
        String cameraStatus = "Inside CarWashFleetQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + (playServicesAvailability == ConnectionResult.SUCCESS) + "]... ";

        // Reference UI Components
        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // Barcode Detector to Process Frames Produced By The Camera.  The Barcode Detector Tracks And
        // Detects Barcodes By Finding Frames That Contain Barcodes and Converting Them To Target Objects
        cameraView.setVisibility(View.INVISIBLE);
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Camera Source To Power The Device Camera
        DisplayMetrics screenMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);

        // Use Screen Metrics to control the camera's resolution. Notice that setRequestedPreviewSize
        // values are actually flipped. Width = Screen Height. Height = Screen.Width;
        int screenHeight = screenMetrics.heightPixels;
        int screenWidth = screenMetrics.widthPixels;
        // The preview size is requested as (height, width) because camera sizes are given in
        // landscape orientation while the screen is measured in portrait. A 1080x2340 portrait
        // screen requests 2340x1080.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(screenHeight, screenWidth).setAutoFocusEnabled(true).build();
        cameraStatus += "Camera Window Height [" + screenHeight + " px]... Camera Window Width [" + screenWidth + " px]... ";

        // Call Back Each Time The Barcode Detector Processes A Frame
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Retrieve The Contents Of The QR (or other barcode) . Only Read QR Codes (not barcodes of other types such as UPC)
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {

                    // Locks on the attached Context so two detector callbacks cannot play the tone
                    // and parse contents at the same time. After onDetach sets context to null, a
                    // late callback would throw here.
                    synchronized (context) {
                        // Play Detection Tone
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // Retrieve The QR Code Value
                        String contents = barcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + contents + "]");

                        // Contents Should Be A Numeric QR Code. Sometimes QR Codes Will Contain
                        // A Full URL Where Numeric QR Code Follows The Last "carwashqrcode_"
                        if (contents.contains("carwashqrcode_")) {
                            // split keeps the text after each marker, and the last element is
                            // used, so the code after the final marker wins. For example
                            // "x/carwashqrcode_a/carwashqrcode_123" yields "123". If the marker is
                            // at the very end, split drops the trailing empty string and the text
                            // before the marker is used instead.
                            String[] contentsParts = contents.split("carwashqrcode_");
                            contents = contentsParts[(contentsParts.length - 1)];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + contents + "]");
                        }

                        // Process The QR Code Value If The Status Dialog Has Not Already Been Displayed
                        if (getActivity() != null) {
                            // displayedModalDialog is checked and set on the detector thread
                            // before the Runnable is posted, so only one frame can pass this check.
                            if (displayedModalDialog == false) {
                                // Never reset in this fragment, so after the first accepted code
                                // every later detection is ignored until the fragment is shown again.
                                displayedModalDialog = true;
                                final String sQrCodeValue = contents;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");
                                        qrCodeValue.setText("QR Code Detected");
                                        processTimerQrCodeFleet(sQrCodeValue);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        cameraStatus += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";
        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode API is installed on a device,
            // GMS will download native libraries to the device in order to do detection.
            // Until this completes, detection will not work.
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check For Low Storage.  If Low Storage Then Do Not Be Able To Download Necessary Files
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registering a null receiver only returns the current sticky broadcast, so a
                // non-null result means the low-storage broadcast is currently active. From
                // Android 13 an exported or not-exported flag must be passed.
                hasLowStorage = getActivity().registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED) != null;
            }
            else {
                hasLowStorage = getActivity().registerReceiver(null, intentFilter) != null;
            }
            cameraStatus += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Configure Camera For QR Code Scanning
        configureCamera();
    }

    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        context = null;
        // Releasing the CameraSource also frees the camera and detector resources it owns. This
        // only works if onViewCreated ran, otherwise cameraSource is still null.
        cameraSource.release();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    // Configure Client Device's Camera For QR Code Scanning
    private void configureCamera() {
        // Process Depending On Whether This Device Has Approved This Application Using The Camera. If Not, Do Not Display The Camera
        boolean permissionGranted = false;
        // The permission is checked against the application-wide context from AppManager, so this
        // does not depend on the fragment still being attached.
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + permissionGranted + "]");
        if (permissionGranted == true) {
            displayCameraPreview();
        }
        else {
            // User Must Grant Permission To Camera
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    // Display QR Code Reader Video Camera Preview
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // Add Listener For When The Surface Preview Is Available. That Way The Camera Preview
        // Can Be Displayed And Continue To Update From Frame To Frame
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // The check is repeated because the surface can be created again later, for
                    // example after returning to the screen, and CameraSource.start needs the
                    // CAMERA permission at that moment.
                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping when the surface goes away releases the camera while the preview cannot
                // be seen. surfaceCreated starts it again on the same holder.
                cameraSource.stop();
            }
        });

        // Show The Camera Preview
        cameraView.setVisibility(View.VISIBLE);
    }

    // Display QR Code Processing Results
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        // Play SoundEffect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog qrCodeStatusDialog = builder.create();

        // Inflate And Set The Dialog's View
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // The dialog cannot be cancelled or dismissed by touching outside it; only the close
        // button, shown after the web service answers, can leave it. That keeps the user from
        // scanning again while the request is still pending.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // Initialize Response Message
        responseMessage = dialogView.findViewById(R.id.qr_code_status_description);

        // Initialize Error Feedback Progress Spin Control
        progressBar = dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        // Close Button
        closeDialogButton = dialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     Log.i("INFO", "Pressed CLOSE");

                                                     // Play SoundEffect
                                                     v.playSoundEffect(SoundEffectConstants.CLICK);

                                                     // Dismiss Dialog After Play SoundEffect
                                                     qrCodeStatusDialog.dismiss();

                                                     // Call Activity To Display QR Code Timer Count Up View If The Processing Of The Current QR Code Was Successful
                                                     if (timerActivationSuccess == true) {
                                                         // Retrieve Stored User Selected Command Button Interface Parameters
                                                         HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                                                         // Check If Timer Mode Is Count Up (U), In Which Case Setup
                                                         // Count Up Timer And Display It To Provide Feedback To User
                                                         // That The Selected Program Has Started Running
                                                         if (timerMode.equals("U")) {
                                                             // Store Shared Preference To Indicate That The Count Up
                                                             // Has Been Requested
                                                             SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                                             SharedPreferences.Editor editor = sharedPreferences.edit();
                                                             editor.putBoolean("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                                                             // commit writes synchronously, so the flag is stored
                                                             // before the count-up fragment that may read it is
                                                             // displayed.
                                                             editor.commit();

                                                             // Display Timer
                                                             TabsActivity tabsActivity = ((TabsActivity)getActivity());
                                                             tabsActivity.displayFragment("CarWashFleetQrCodeTimerCountUp", "", false, parametersMap);
                                                         }
                                                         else { // Otherwise Return To Top Level View
                                                             // Reset Stored Parameters
                                                             resetStoredParameters();

                                                             // Retrieve Button Bar And Its Contents
                                                             LinearLayout buttonBarContainer = ((TabsActivity)getActivity()).getBottomButtonBar();
                                                             // The first child of the bottom button bar is taken
                                                             // as the home tab. Its tag must be a
                                                             // TabsActivity.MenuItem, or the cast fails.
                                                             LinearLayout buttonBarItem = (LinearLayout)buttonBarContainer.getChildAt(0);

                                                             // Retrieve Fragment And Menu Item ID
                                                             String fragmentId = ((TabsActivity.MenuItem)buttonBarItem.getTag()).getFragmentId();
                                                             String menuItemId = ((TabsActivity.MenuItem)buttonBarItem.getTag()).getMenuItemId();

                                                             // Execute Highlight Selected Tab Method of TabsActivity
                                                             ((TabsActivity)getActivity()).highlightSelectedTab(menuItemId);

                                                             // Display Home Fragment
                                                             ((TabsActivity)getActivity()).displayFragment(fragmentId, "", false, null);
                                                         }
                                                     }
                                                     else { // Return To QR Code Scan As Error Occurred During Activation Of Timer
                                                         // Return to the Timer Program Selection Fragment
                                                         TabsActivity tabsActivity = ((TabsActivity)getActivity());
                                                         tabsActivity.displayFragment("CarWashFleetQrCodeTimer", "", false, (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
                                                     }
                                                 }
                                             }
        );

        // Show Dialog
        qrCodeStatusDialog.show();
    }

    // Reset Stored Parameters Done Upon Success QR Code Scan and Start Of Timer
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Empty strings are written instead of removing the keys, so readers see "" rather than a
        // missing value.
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_POS_TYPE", "");
        editor.commit();
    }

    // Act Upon The Request Permission Response by The User
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Check For Permissions Request
        if (requestCode == 50000) {
            // An empty grantResults array means the request was interrupted, and it is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Was Granted To Access The Camera
                Log.i("INFO", "Permission for CAMERA Granted");

                // Make Sure Call To Configure Camera Is Executed On The Main UI Thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }
                else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    // This path runs only when no Activity is attached. configureCamera's
                    // permission check does not need the Activity, but requestPermissions or the
                    // preview setup might fail then.
                    configureCamera();
                }
            }
            else {
                // Permission Was Denied To Access The Camera
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    // Process The QR Code Using The Timer Activation Web Services For Fleet Washes
    private void processTimerQrCodeFleet(String qrCodeId) {
        Log.i("INFO", "Process Timer QR Code Fleet... QR Code ID [" + qrCodeId + "]");

        // Display QR Code Status Dialog
        displayQrCodeStatusDialog();

        // Retrieve Program ID From Parameters Map
        HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments must contain BUNDLE_PARAMETERS_MAP with the selected program id as a
        // String, or the cast or the lookup fails.
        String sProgramId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");

        // Local Date
        DateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String sCurrentDate = localDateFormat.format(currentDate);

        // Location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Check If Stored Transaction ID For Count Up Timer Has Already Been Generated
        String transactionId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_COUNT_UP_TRANSACTION_ID", "");

        // If The Transaction ID Is Blank, Then Generate A New Value And Store It
        if (transactionId.isEmpty()) {
            transactionId = UUID.randomUUID().toString();
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_COUNT_UP_TRANSACTION_ID", transactionId);
        // Stored before the request is sent so the id survives even if the app stops before the
        // server responds.
        editor.commit();

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", sLocationId);
        postParams.put("email", sEmail);
        postParams.put("programid", sProgramId);
        postParams.put("qrcodeid", qrCodeId);
        postParams.put("localtime", sCurrentDate);
        postParams.put("transactionid", transactionId);

        // Invoke Web Service To Setup And Start The QR Code Triggered Count Up Timer
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.i("INFO", "Web Service Response (Process Timer QR Code Fleet) = [" + response.toString() + "]");

                    // Retrieve Result
                    boolean error = response.getBoolean("error");
                    String responseText = response.getString("responseMessage");
                    // timerMode is read before error is checked, so a response without timerMode
                    // goes to the JSON error message even when the request succeeded.
                    timerMode = response.getString("timerMode");

                    // Determine Success/Failure Of Added Transaction
                    if (error == false) {
                        // When QR Code Is Processed Successfully Retain Parameters If Timer Setup In
                        // Count Up Mode. If Timer Setup In Count Down Mode Then Purge Parameters
                        timerActivationSuccess = true;
                        // "D" means a count-down timer. Its parameters are cleared right away
                        // because no count-up view follows.
                        if (timerMode.equals("D")) {
                            resetStoredParameters();
                        }
                    }

                    // Prepare Response Message
                    responseMessage.setText(responseText);

                    // Hide Progress Spin Control and Display Close Button In The View
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Fleet)... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    // Hide Progress Spin Control and Display Close Button In The View
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Fleet)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                // Hide Progress Spin Control and Display Close Button In The View
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        JsonObjectRequest addCarWashFleetRequest = new JsonObjectRequest("https://api.washservice.example/ws/iotdevice/timeractivation/processrequestfleet.php", new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> accessToken = new HashMap<String, String>();
                // The access token is read from AppManager when Volley builds the headers, not
                // when the request is queued.
                accessToken.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return accessToken;
            }
        };
        // Caching is turned off so every scan sends a new activation request instead of reusing a
        // stored response.
        addCarWashFleetRequest.setShouldCache(false);
        // A timeout of 0 and -1 retries mean Volley sends the request only once and does not
        // repeat it when it times out. This is important because the request activates a machine.
        addCarWashFleetRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(addCarWashFleetRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://api.washservice.example/ws/iotdevice/timeractivation/processrequestfleet.php], Post Parameters [" + postParams.toString() + "]");
    }
}
