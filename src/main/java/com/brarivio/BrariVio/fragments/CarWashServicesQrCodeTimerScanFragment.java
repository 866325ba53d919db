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

import androidx.annotation.NonNull;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeTimerScanFragment extends Fragment {

    private SurfaceView cameraView;
    TextView qrCodeValue;
    ProgressBar progressBar;
    TextView responseMessage;
    Button closeDialogButton;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    Context context;
    private boolean displayedModalDialog = false;
    boolean timerActivationSuccess = false;
    private ToneGenerator toneGenerator;

    /**
     * Default constructor for this class.
     */
    public CarWashServicesQrCodeTimerScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Platform fragments on newer APIs can call both overloads for one attach. Both only store the
     * context, so running twice does no harm.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Called when the fragment is attached to its host activity.
     * @param context The host activity.
     */
    private void onAttachToContext(Context context) {

        // Save a reference to the context.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreateView...");

        // Inflate the layout for this fragment (view).
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onViewCreated...");

        // The arguments must include BUNDLE_PARAMETERS_MAP. The same map is passed back to the
        // timer fragment when the user closes this screen.
        final HashMap parametersMap = (HashMap) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Fire event when the CLOSE button is clicked.
        Button btnClose = (Button) view.findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Return to the CarWashServicesQrCodeTimer fragment.
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
            }
        });

        // Capture the status of Google Play Services availability.
        boolean bPlayServicesAvailable = ((GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS) ? true : false);
        String sGooglePlayServicesAvailable = "Inside CarWashServicesQrCodeTimerScanFragment (onCreate)... " +
                "Google Play Services Available [" + bPlayServicesAvailable + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // Hide the camera view until the camera preview is displayed.
        cameraView.setVisibility(View.INVISIBLE);

        // Detect QR codes only.
        barcodeDetector = new BarcodeDetector.Builder(this.context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // Get the size of the display.
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // Build the camera source with the display size as the requested preview size.
        cameraSource = new CameraSource
                .Builder(this.context, barcodeDetector)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true)
                .build();

        sGooglePlayServicesAvailable += "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {}

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // First check whether any detections were made.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0) {

                    // Detections arrive on the detector's worker thread. Locking on the attached
                    // context makes the beep, parsing and posting for each frame run one at a
                    // time.
                    synchronized (context) {

                        // Play a beep on a successful QR code read.
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);

                        // If the scanned value contains the text carwashqrcode_, only the value that follows it is used.
                        String sQrCodeValue = barcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");
                        // A scanned URL such as ".../carwashqrcode_1234" is reduced to "1234", the
                        // text after the last marker. If the marker ends the string, Java's split
                        // drops the trailing empty piece, so the text before the marker is used
                        // instead.
                        if (sQrCodeValue.contains("carwashqrcode_")) {

                            String [] arrContent = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = arrContent[arrContent.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }

                        // Display the QR code information on the UI thread.
                        final String sQrCodeId = sQrCodeValue;
                        // The flag is set here, before the UI work is posted, and never cleared in
                        // this class, so one fragment view starts at most one purchase request.
                        // Later detections only beep.
                        if (getActivity() != null && displayedModalDialog == false) {

                            displayedModalDialog = true;
                            // Process the QR code for a timer purchase.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override public void run() {

                                    Log.i("INFO", "Execute Code on Main Thread");
                                    qrCodeValue.setText("QR Code Detected");

                                    processTimerQrCodePurchase(sQrCodeId);
                                }
                            });
                        }
                    }
                }
            }
        });

        sGooglePlayServicesAvailable += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // On some devices, the barcode recognition module is not immediately available at the first use of the app.
        // Check whether the barcode detector dependencies are available.
        if (!barcodeDetector.isOperational()) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check whether the device has low storage.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage;

            // Android 13 and later take an export flag when registering a receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                // Registering a null receiver only returns the current sticky broadcast, if there
                // is one. A non-null result means the device is in the low-storage state, and
                // nothing stays registered.
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
            }

            sGooglePlayServicesAvailable += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {

                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        configureCamera();
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onDetach...");

        super.onDetach();

        // Set the reference to the context to null.
        this.context = null;

        // Release the camera source when leaving the fragment.
        cameraSource.release();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void configureCamera() {

        // Check whether the camera permission was granted by the user. If granted, then
        // attempt to access the camera resource.
        boolean bIsCameraPermissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ? true : false;
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + bIsCameraPermissionGranted + "]");

        if (bIsCameraPermissionGranted) {

            // Display the camera preview.
            displayCameraPreview();

        } else {

            // Presents a dialog to the user prompting for permission for this app to use the camera.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        // Register callback to know when camera preview is ready to be started (or destroyed).
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {

                    // Verify the device has camera permission granted before trying to run camera.
                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }

                } catch (IOException ie) {

                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Method callback required by SurfaceHolder.Callback
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                // Stop the camera source.
                cameraSource.stop();
            }
        });

        // Making the SurfaceView visible lets its surface be created. The callback is added first
        // so that surfaceCreated is not missed and the camera starts.
        cameraView.setVisibility(View.VISIBLE);
    }

    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(this.context).create();

        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(view);
        // The dialog cannot be cancelled or dismissed by an outside tap, so the close button,
        // hidden until a response arrives, is the only way out. That button also decides the
        // navigation.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) view.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) view.findViewById(R.id.button_qr_code_status_close);
        // The button stays hidden while the request is pending and is shown on success, on JSON
        // errors and on network errors alike.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                // timerActivationSuccess is set only by a response whose error flag is false. JSON
                // errors, network errors and error responses all take the else branch back to the
                // timer screen.
                if (timerActivationSuccess) {

                    // Check whether a transaction id was passed in the parameters to determine what action to take.
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    String sTransactionId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_TRANSACTION_ID");
                    // A non-empty pre-authorization transaction id moves on to the count-up screen
                    // and records that it started. An empty id clears the stored timer values and
                    // returns to the first bottom-bar tab. The id must not be null here.
                    if (!sTransactionId.isEmpty()) {

                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        editor.commit();

                        // Display the CarWashServicesQrCodeTimerCountUp fragment.
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, parametersMap);

                    } else {

                        // Since the timer was successfully activated, reset the locally stored values for future use.
                        resetStoredParameters();

                        // Get the fragment of the first menu item in the bottom button bar.
                        LinearLayout linearLayout = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);
                        String sFragmentId = ((TabsActivity.MenuItem) linearLayout.getTag()).getFragmentId();
                        String sMenuItemId = ((TabsActivity.MenuItem) linearLayout.getTag()).getMenuItemId();

                        // Highlight that menu item and display its fragment.
                        ((TabsActivity) getActivity()).highlightSelectedTab(sMenuItemId);

                        ((TabsActivity) getActivity()).displayFragment(sFragmentId, "", false, null);
                    }

                } else {

                    // If there is an error in activating the timer, redisplay the CarWashServicesQrCodeTimer fragment.
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    private void resetStoredParameters() {

        // Restore the local parameters to their default values.
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_POS_TYPE", "");
        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {

            // This is the response to the request for prompting the user for granting camera permission.
            case 50000: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("INFO", "Permission for CAMERA Granted");

                    // Make sure the fragment is still attached to an activity before configuring the camera on the UI thread.
                    if ( getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Call the method to configure the camera on the Main UI thread.
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");
                                configureCamera();
                            }
                        });

                    } else {

                        // Call the method to configure the camera on the current thread.
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                        configureCamera();
                    }

                } else {

                    Log.i("INFO", "Permission for CAMERA Denied");
                }

                break;
            }
        }
    }

    private void processTimerQrCodePurchase(final String qrCodeId) {

        // Call web service to activate the timer machine selected by the user.
        Log.i("INFO", "Process Timer QR Code Purchase... QR Code ID [" + qrCodeId + "]");
        // The status dialog must be shown before the request is queued. The response handlers
        // write to responseMessage, progressBar and closeDialogButton, which are only assigned
        // when the dialog's layout is inflated.
        displayQrCodeStatusDialog();

        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderReferenceId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID");
        String programId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String posType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        final String sPreAuthorizationTransactionId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_TRANSACTION_ID");

        // Format today's date in specified format.
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String localDate = localDateFormat.format(new Date());

        // Obtain registered location ID and user's email address from locally stored user values.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences give empty strings, which are still sent to the server rather than
        // stopping the request.
        String locationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = prefs.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String url = "";
        if (posType.equals("washddi")) {

            url = "https://www.vendor-backend.example/ws/washddi/timeractivation/processrequestpurchase.php";

        } else if (posType.equals("quest")) {

            url = "https://www.vendor-backend.example/ws/quest/timeractivation/processrequestpurchase.php";

        } else {

            url = "https://www.vendor-backend.example/ws/iotdevice/timeractivation/processrequestpurchase.php";
        }

        // Save the parameter key/value pairs that will be passed as part of the web method call in a HashMap collection.
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("appid", AppManager.getInstance().getAppId());
        postParam.put("locationid", locationId);
        postParam.put("email", userEmailAddress);
        postParam.put("orderid", orderReferenceId);
        postParam.put("programid", programId);
        postParam.put("qrcodeid", qrCodeId);
        postParam.put("localtime", localDate);

        // Pass the pre-authorization transaction id, which may be empty.
        postParam.put("transactionid", sPreAuthorizationTransactionId);

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        url, new JSONObject(postParam),

                        // Handle what to do with the data after it is successfully fetched from the web server.
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                Log.i("INFO", "Web Service Response (Process Timer QR Code Purchase) = [" + response.toString() + "]");

                                try {

                                    // Check whether the QR code was successfully activated. The response contains
                                    // an error flag and a responseMessage to display.
                                    if (!response.getBoolean("error")) {

                                        // The unit successfully responded to the request to activate the QR code.
                                        timerActivationSuccess = true;

                                        // If no transaction id was passed as a parameter, reset the values stored in the
                                        // shared preferences file.
                                        if (sPreAuthorizationTransactionId.isEmpty()) {

                                            resetStoredParameters();
                                        }
                                    }

                                    // Get response text.
                                    String sMessage = response.getString("responseMessage");

                                    // If the response has no responseMessage, the JSON catch below
                                    // shows the generic message instead. The success flag may
                                    // already be set at that point.
                                    responseMessage.setText(sMessage);
                                    progressBar.setVisibility(View.GONE);
                                    closeDialogButton.setVisibility(View.VISIBLE);

                                } catch (JSONException je) {

                                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Purchase)... Message [" + je.getMessage() + "]");
                                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                                    progressBar.setVisibility(View.GONE);
                                    closeDialogButton.setVisibility(View.VISIBLE);
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            // Handle what to do in the event of an error when attempting to fetch the data from the web server.
                            @Override
                            public void onErrorResponse(VolleyError ve) {

                                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Purchase)... Error Message [" + ve.getMessage() + "]");
                                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }
                        }
                ) {

                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headerMap = new HashMap<String, String>();
                        // Every request carries the app's current access token in this header. The
                        // token is read when Volley builds the request, not when it is queued.
                        headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                        return headerMap;
                    }
                };

        // Disable cache for this request.
        jsonObjectRequest.setShouldCache(false);

        // Set the retry policy for the request: an initial timeout of 0, no retries and a backoff multiplier of 1.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParam.toString() + "]");
    }
}
