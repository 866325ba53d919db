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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetQrCodeAutomaticScanFragment extends Fragment {

    Context context;

    private CameraSource cameraSource;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    TextView qrCodeValue;
    private boolean displayedModalDialog = false;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    boolean washActivationSuccess = false;
    String sTransactionId = "";
    Timer timer;
    /**
     * Created once per fragment instance. It plays the detection beep on every non-empty frame,
     * not only the first one.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    /**
     * Both onAttach overloads store the context, covering API levels that call only one of them.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onCreate...");

    }

    // The onCreateView method is called when the Fragment should create its View object hierarchy.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onViewCreated...");

        // The arguments must hold this map. The CLOSE handlers and the request methods read it
        // again from getArguments.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");


        // CLOSE Button
        Button closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // Check if Google Play Services is active on current device...
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        boolean bGooglePlayServicesAvailable = (result== ConnectionResult.SUCCESS);
        String sStatusMessage = "Inside CarWashFleetQrCodeAutomaticScanFragment (onCreate)... " +
                "Google Play Services Available [" + bGooglePlayServicesAvailable + "]... ";

        // Find a reference to the Camera View...
        cameraView = view.findViewById(R.id.live_camera_view);

        // Find a reference to the QR Code Value TextView object so we can display the actual value in the activity UI...
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);
        // The preview stays hidden until displayCameraPreview runs. That only happens once camera
        // permission is granted.
        cameraView.setVisibility(View.INVISIBLE);

        // Create the Barcode Detector first, restricted to QR Codes...
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The resource used to supply display metrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Retrieve the display metrics for the device so we can determine the height and width of the Camera window...
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Set the height and width of the camera preview in pixels...
        int previewHeight = displayMetrics.heightPixels;
        int previewWidth = displayMetrics.widthPixels;

        // Height is passed where the builder takes width and height. The camera picks the closest
        // supported size to this request.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(previewHeight, previewWidth)
                .setAutoFocusEnabled(true)
                .build();

        sStatusMessage = sStatusMessage + "Camera Window Height [" + previewHeight + " px]... Camera Window Width [" + previewWidth + " px]... ";



        // Create our Callback/Listener for handling received images...
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            /**
             * Release resources associated with this instance.
             */
            @Override
            public void release() {

            }

            /**
             * Detected barcodes from the camera preview are delivered here.
             *
             * @param detections The list of detected objects with associated frame metadata.
             */
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
                // Empty frames are ignored without a tone or any state change.
                if (barcodeSparseArray.size() == 0)
                    return;

                // Detections arrive on the detector's own worker thread, so the prefix extraction
                // and the flag check are serialized on the attached context. This block assumes
                // context is non-null; onDetach sets it to null.
                synchronized (context) {

                    // Once we detect a QR Code, lets play a tone and get the value of the QR Code...
                    toneGenerator.startTone(44, 150);
                    // Only the first detected item is used. Any other QR codes in the same frame
                    // are ignored.
                    String sQrCodeData = barcodeSparseArray.valueAt(0).rawValue;
                    Log.i("INFO", "QR Code Detected... Value [" + sQrCodeData + "]");

                    // A QR Code may hold its value as carwashqrcode_<qr_code_numeric_value>, so keep only the part
                    // following the prefix...
                    if (sQrCodeData.contains("carwashqrcode_")) {
                        String[] qrCodeParts = sQrCodeData.split("carwashqrcode_");
                        sQrCodeData = qrCodeParts[qrCodeParts.length - 1];
                        Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeData + "]");
                    }

                    // Queue up the TextView update so the view refreshes... 
                    if (getActivity() != null && !displayedModalDialog) {
                        final String sFinalQrCodeData = sQrCodeData;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Several detections may have been queued before the flag was set...
                                if (displayedModalDialog)
                                    return;

                                Log.i("INFO", "Execute Code on Main Thread");
                                qrCodeValue.setText("QR Code Detected");

                                // Set the flag so we wont continue to display this several times...
                                displayedModalDialog = true;

                                // Exacta and Unitec POS types are processed asynchronously, all others synchronously...
                                String sPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
                                // sPosType must be present in the arguments map, otherwise equals
                                // throws. Only "exacta" and "unitec" use the trigger-then-poll
                                // flow. Every other value, including "washddi", "quest" and
                                // "mobilepos", gets a single request and a single reply.
                                if (sPosType.equals("exacta")) {

                                    // Invoke the Exacta Fleet Processing Logic...
                                    processAutomaticWashQrCodeFleetAsynchronous(sFinalQrCodeData);

                                } else if (sPosType.equals("unitec")) {

                                    // Invoke the Unitec Fleet Processing Logic...
                                    processAutomaticWashQrCodeFleetAsynchronous(sFinalQrCodeData);

                                } else if (sPosType.equals("washddi")) {

                                    // Invoke the washDDI Fleet Processing Logic...
                                    processAutomaticWashQrCodeFleetSynchronous(sFinalQrCodeData);

                                } else {

                                    // For any other POS type, we shall use the default fleet POS processing logic...
                                    processAutomaticWashQrCodeFleetSynchronous(sFinalQrCodeData);
                                }
                            }
                        });
                    }
                }
            }
        });

        sStatusMessage = sStatusMessage + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // If the barcode detector is not operational yet, check whether low device storage prevents
        // its dependencies from being downloaded and tell the user...
        boolean hasLowStorage = false;
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            Intent storageStatus = null;

            // From API 33 on, registerReceiver needs an explicit export flag. With a null
            // receiver, the call only returns the current sticky broadcast, and it is non-null
            // while storage is low.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                storageStatus = getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED);
            else
                storageStatus = getActivity().registerReceiver(null, lowStorageFilter);

            // Only a sticky low-storage intent counts. When the detector is operational, this
            // check is skipped and hasLowStorage stays false.
            hasLowStorage = (storageStatus != null);
            sStatusMessage = sStatusMessage + "Has Low Storage [" + hasLowStorage + "]... ";
            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Configure the Live Camera View that will be used to detect QR Codes...
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onDetach...");

        super.onDetach();
        // context is cleared after super. Detections still in flight synchronize on it, so they
        // must not outlive detach.
        context=null;

        // Clean up the Camera Source...
        cameraSource.release();

        // Be sure to stop the timer if it is currently running when we leave the tab...
        stopTimer();
    }

    // --------------------------------
    // P R I V A T E   M E T H O D S
    // --------------------------------

    private void configureCamera() {

        // Be sure we have the user's permission to access the camera...
        boolean cameraPermission = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermission + "]");
        if (cameraPermission) {
            displayCameraPreview();
        } else {

            // We don't have permissions yet, so ask the user for them...
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");

                try {
                    // Be sure we still have the user's permission to access the camera before starting it...
                    if ( (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) )
                        cameraSource.start(cameraView.getHolder());
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera with the surface. Starting again relies on surfaceCreated
                // firing for a new surface.
                cameraSource.stop();
            }
        });

        cameraView.setVisibility(View.VISIBLE);
    }

    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        View sourceView = getView();
        sourceView.playSoundEffect(android.view.SoundEffectConstants.CLICK);

        // Prepare the Alert Dialog object...
        final android.app.AlertDialog qrCodeStatusDialog = new android.app.AlertDialog.Builder(context).create();

        // Call setView(...) to inflate the layout resource R.layout.dialog_qr_code_status in the AlertDialog object's window
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);

        // Don't allow the user to cancel the dialog by pressing the Back Hard Button or by touching outside the modal dialog...
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // Do a bit of initialization for the dialog UI elements...
        responseMessage = (TextView)dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)dialogView.findViewById(R.id.button_qr_code_status_close);
        // CLOSE stays hidden until a reply, an error or a completed transaction reveals it.
        closeDialogButton.setVisibility(View.GONE);

        // Close Dialog Button...
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // If the wash was activated successfully, we should go to the Car Wash Fleet tab in the TabsActivity...
                if (washActivationSuccess) {

                    ((TabsActivity)getActivity()).displayFragment("CarWashFleet", "", false, null);

                } else {

                    // Relaunch QR Code Scanner when we press Close...
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        // Display the customized Alert Dialog on the screen...
        qrCodeStatusDialog.show();
    }

    // The onRequestPermissionsResult method is called by Android when the App has been granted permission or not
    // by the user.
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // Be sure to pass the call on up to the super...
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Other request codes are ignored here.
        if (requestCode == 50000) {
            // The grantResults length may be 0 if the interaction was canceled...
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // Configure the camera on the Main UI Thread when the Activity is available...
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                } else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    // configureCamera runs on the calling thread here. A denial leaves the preview
                    // hidden, with no retry.
                    configureCamera();
                }
            } else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    private void startTimer() {
        Log.i("INFO", "Start Timer");
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Each tick queues a new status request without waiting for the previous one.
                    // Replies can therefore overlap and arrive out of order. Any reply that
                    // carries transactionComplete "Y" ends the polling.
                    getTransactionStatus();
                }
            };
            // Polls every 1500 ms, with the first poll 1500 ms after the start. The timer runs on
            // its own background thread, not the UI thread. The null check keeps a second call
            // from creating a second parallel poller.
            timer.schedule(task, 1500, 1500);
        }
    }

    private void stopTimer() {
        Log.i("INFO", "Stop Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Status replies arrive through the request queue, so the UI is updated through runOnUiThread.
     * When no activity is attached, the reply is dropped and the timer keeps running until
     * onDetach.
     */
    private void processTransactionStatusUpdate(JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString returns "" for a missing key, so a partial reply never throws. It
                    // just leaves the transaction incomplete, and polling continues.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");

                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    boolean bWashActivationSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");
                    // The message is refreshed on every poll, so intermediate status text from the
                    // server is shown while the spinner is still visible.
                    responseMessage.setText(sResponseMessage);

                    // If the transaction completed (with or without error), hide the progress spinner, display
                    // the CLOSE button and stop the timer...
                    if (sTransactionComplete.equals("Y")) {
                        // washActivationSuccess is copied only on completion. It decides where
                        // CLOSE navigates, so an earlier "Y" on a reply that is not yet complete
                        // has no effect.
                        washActivationSuccess = bWashActivationSuccess;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopTimer();
                    }
                }
            });
        }
    }


    private void processAutomaticWashQrCodeFleetSynchronous(String qrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Fleet (Synchronous)... QR Code ID [" + qrCodeId + "]");

        // First thing we should do is display the dialog in order to give immediate feedback to the user...
        displayQrCodeStatusDialog();

        // Get the Car Wash Program ID stored in the parameters map that was passed to the Fragment...
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String sPosType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        // Only the date, in the device's default time zone and locale, is sent as "localtime". For
        // example, "2024-03-05", with no time of day.
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Use the SharedPreferences class to retrieve the information that the user had previously entered
        // and stored locally on their device so we can send it the location ID and user email...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences are sent as empty strings, not omitted. The server receives the key
        // either way.
        String sStoredLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sStoredUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Select the web service URL based on the POS type...
        String sUrl = "https://www.carwash-portal.example/ws/iotdevice/automaticwashactivation/processrequestfleet.php";

        // For POS Type 'quest'...
        if (sPosType.equals("quest")) {
            sUrl = "https://www.carwash-portal.example/ws/quest/automaticwashactivation/processrequestfleet.php";
        } else if (sPosType.equals("mobilepos")) {
            sUrl = "https://www.carwash-portal.example/ws/tunneldevice/processrequestfleet.php";
        }
        else if (sPosType.equals("washddi")) {
            sUrl = "https://www.carwash-portal.example/ws/washddi/automaticwashactivation/processrequestfleet.php";
        }

        // After putting together the URL, prepare the POST parameters...
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sStoredLocationId);
        params.put("email", sStoredUserEmailAddress);
        params.put("programid", sProgramId);
        params.put("qrcodeid", qrCodeId);
        params.put("localtime", sLocalTime);
        params.put("postype", sPosType);


        // Once we have the URL and Parameters setup, construct a JsonObjectRequest object in order to
        // have the request queue handle the server request...
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Fleet (Synchronous)) = [" + jsonResponse.toString() + "]");
                try {

                    // getBoolean and getString throw JSONException when "error" or
                    // "responseMessage" is missing. That falls into the catch below, which shows
                    // the generic message and still reveals the CLOSE button, so the dialog never
                    // stays stuck.
                    boolean bError = jsonResponse.getBoolean("error");
                    if (!bError)
                        washActivationSuccess = true;

                    String sResponseMessage = jsonResponse.getString("responseMessage");

                    responseMessage.setText(sResponseMessage);

                    // Stay in the modal dialog until the user presses the CLOSE button...
	            	progressBar.setVisibility(View.GONE);
	            	closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Fleet (Synchronous))... Message [" + e.getMessage() + "]");

                    // Display Error Message inside the same modal dialog box...
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Fleet (Synchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Once I have the URL and Parameters setup, construct a JsonObjectRequest object in order to
        // have the request queue handle the server request...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read each time the request is sent, not when the request is built.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Append to the queue the above jsonObjectRequest object, without caching...
        jsonObjectRequest.setShouldCache(false);

        // Use a RetryPolicy without retries so the request is not sent twice...
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }


    private void processAutomaticWashQrCodeFleetAsynchronous(String qrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Fleet (Asynchronous)... QR Code ID [" + qrCodeId + "]");

        // First thing we should do is display the dialog in order to give immediate feedback to the user...
        displayQrCodeStatusDialog();

        // Get the Car Wash Program ID stored in the parameters map that was passed to the Fragment...
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sProgramId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String sPosType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Use the SharedPreferences class to retrieve the information that the user had previously entered
        // and stored locally on their device so we can send it the location ID and user email...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sStoredLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sStoredUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Exacta and Unitec POS types use their own wash bay trigger web services, whose status is
        // then polled asynchronously...
        String sUrl;
        // Only "exacta" and "unitec" reach this method. The else branch therefore serves "unitec".
        if (sPosType.equals("exacta"))
            sUrl = "https://www.carwash-portal.example/ws/exacta/washbaytriggerfleet.php";
        else
            sUrl = "https://www.carwash-portal.example/ws/unitec/washbaytriggerfleet.php";

        // After putting together the URL, prepare the POST parameters...
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sStoredLocationId);
        params.put("email", sStoredUserEmailAddress);
        params.put("programid", sProgramId);
        params.put("qrcodeid", qrCodeId);
        params.put("localtime", sLocalTime);
        params.put("postype", sPosType);


        // Once we have the URL and Parameters setup, construct a JsonObjectRequest object in order to
        // have the request queue handle the server request...
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Fleet (Asynchronous)) = [" + jsonResponse.toString() + "]");
                try {
                    boolean bError = jsonResponse.getBoolean("error");
                    String sResponseMessage = jsonResponse.getString("responseMessage");

                    responseMessage.setText(sResponseMessage);

                    // On error, stay in the modal dialog until the user presses the CLOSE button...
                    if (bError) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                    } else {

                        // If our request was successful, grab out the transaction ID from the JSON object and store it locally...
                        sTransactionId = jsonResponse.getString("transactionId");

                        // Start the timer, which polls the transaction status web service until the transaction completes...
                        if (getActivity() != null) {
                            startTimer();
                        }
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Fleet (Asynchronous))... Message [" + e.getMessage() + "]");

                    // Display Error Message inside the same modal dialog box...
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Fleet (Asynchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Once I have the URL and Parameters setup, construct a JsonObjectRequest object in order to
        // have the request queue handle the server request...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Append to the queue the above jsonObjectRequest object, without caching...
        jsonObjectRequest.setShouldCache(false);

        // Use a RetryPolicy without retries so the request is not sent twice...
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }


    private void getTransactionStatus() {
    	Log.i("INFO", "Get Transaction Status");

        // Get the POS type from the parameters map that was passed to the Fragment...
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        String sUrl;
        // Must select the same POS family as the trigger URL in
        // processAutomaticWashQrCodeFleetAsynchronous. Anything other than "exacta" polls the
        // unitec endpoint.
        if (sPosType.equals("exacta"))
            sUrl = "https://www.carwash-portal.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        else
            sUrl = "https://www.carwash-portal.example/ws/unitec/gettransactionstatus.php";

        // After putting together the URL, prepare the POST parameters...
        Map<String, String> params = new HashMap<String, String>();
        // sTransactionId is written by the trigger reply before startTimer, so every poll carries
        // the ID of this fragment's transaction.
        params.put("id", sTransactionId);


        // Once we have the URL and Parameters setup, construct a JsonObjectRequest object in order to
        // have the request queue handle the server request...
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A poll failure reveals CLOSE. The next tick still retries, so a transient network
                // error does not close the dialog.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
                if (getActivity() != null) {
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Once I have the URL and Parameters setup, construct a JsonObjectRequest object in order to
        // have the request queue handle the server request...
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(params), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Append to the queue the above jsonObjectRequest object, without caching...
        jsonObjectRequest.setShouldCache(false);

        // Use a RetryPolicy without retries so the request is not sent twice...
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
