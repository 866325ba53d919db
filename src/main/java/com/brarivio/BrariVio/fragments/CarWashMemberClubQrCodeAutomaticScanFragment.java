/*
 * Scans a car wash QR code with the camera and asks a web service to activate a member wash for
 * the scanned code, showing progress and the result in a modal dialog. onViewCreated builds a
 * QR-only barcode detector and camera source, then configureCamera checks the camera permission,
 * requesting it if needed, before the preview surface starts the camera. The first detection is
 * trimmed to the text after a URL marker. On the UI thread, the POS type in the fragment arguments
 * then routes it either to a single request whose reply holds the result, or to a trigger request
 * whose transaction id is then polled on a timer. Shared fields carry the dialog views, the
 * success flag read by the dialog's close button, the transaction id and the timer, and onDetach
 * releases the camera and stops polling.
 */
package com.brarivio.BrariVio.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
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

/**
 * Hosted by TabsActivity, which getActivity() is cast to for navigation. The fragment must be
 * created with arguments holding a HashMap under BUNDLE_PARAMETERS_MAP, read by onViewCreated,
 * both request builders, the status poller and the dialog's close button.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Built for QR codes only; its processor receives the frames cameraSource feeds it and hands
     * the first code found to the activation path.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds preview frames into barcodeDetector; started from the preview surface callback,
     * stopped when the surface is destroyed and released on detach.
     */
    private CameraSource cameraSource;
    private SurfaceView cameraView;
    /**
     * Guard so only the first detected frame opens the status dialog and sends a request. Nothing
     * in this class sets it back to false, so after that first frame later codes still sound the
     * tone but start nothing.
     */
    private boolean displayedModalDialog = false;
    /**
     * Set to a fixed "QR Code Detected" text on the first detection; the code itself isn't shown.
     */
    TextView qrCodeValue;
    /**
     * These three views belong to the status dialog and are filled by displayQrCodeStatusDialog;
     * the reply handlers and the poller update them, so they stay null until the dialog has been
     * shown.
     */
    TextView responseMessage;
    Button closeDialogButton;
    ProgressBar progressBar;
    /**
     * Set in onAttach and cleared in onDetach; besides building the detector, camera source and
     * dialog, it is the lock object the detection processor synchronizes on.
     */
    Context context;
    /**
     * Read by the dialog's close button to choose between the summary screen and a return to the
     * automatic screen. It becomes true from a synchronous reply with no error, or from the final
     * poll status.
     */
    boolean washActivationSuccess = false;
    /**
     * Created with the fragment instance at full volume on the music stream, and used for the
     * short pip on each frame that holds a code.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    /**
     * Null whenever no polling is active; startTimer only creates one when this is null, so a
     * second call while polling adds no second schedule.
     */
    Timer timer;
    /**
     * Transaction id from the asynchronous trigger reply, sent as the "id" field of each status
     * poll; empty until that reply arrives.
     */
    String sTransactionId = "";

    //This method is called only on API 23+
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        // Both onAttach overloads funnel into onAttachToContext, so the context field is set
        // whichever one the platform calls.
        onAttachToContext(context);
    }

    //Deprecated in API 23 but still necessary for API <= 22
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        View thisView = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
        return thisView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");
        // Captured as final so the close button and the detection runnable can read the same map
        // later; a fragment created without this argument can't get past this line.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final Button btnClose = (Button) view.findViewById(R.id.button_close);
        // Close leaves the scan screen for the automatic-wash screen, passing the same parameters
        // map on.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed CLOSE...");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
        });
        boolean blnGooglePlayServicesAvailable = false;
        String sProcessMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... ";
        // The availability result only goes into the process message; nothing here stops the scan
        // when the services are missing.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
        {
            blnGooglePlayServicesAvailable = true;
        }
        sProcessMessage = sProcessMessage + "Google Play Services Available [" + blnGooglePlayServicesAvailable + "]... ";
        cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);
        // The preview starts INVISIBLE so no surface exists yet; displayCameraPreview makes it
        // visible only once the camera permission is confirmed, and that creates the surface that
        // starts the camera.
        cameraView.setVisibility(SurfaceView.INVISIBLE);
        // Restricting formats to QR codes keeps other barcode types from ever reaching the
        // processor below.
        barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        //Get the width and height of the device screen
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        // Height goes into the width slot and width into the height slot, so a 1080 by 2340
        // portrait screen requests a 2340 by 1080 preview; the camera source picks the closest
        // size it supports.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(screenHeight, screenWidth)
                .setAutoFocusEnabled(true)
                .build();
        sProcessMessage = sProcessMessage + "Camera Window Height [" + screenHeight + " px]... Camera Window Width [" + screenWidth + " px]... ";
        // The processor is called for each frame the detector analyses, on the detector's thread,
        // so receiveDetections may run many times before the UI reacts to the first code.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first item of the array is used; when a frame holds several codes,
                // which one comes first is up to the detector.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // Frames with no code return at once and change no state.
                if (qrcodes.size() != 0) {
                    // Detections arrive on the detector's own thread, not the UI thread. This lock
                    // orders the tone and parsing between frames, and the displayedModalDialog
                    // flag is set here before the UI runnable is posted.
                    synchronized (context) {
                        //Play Tone when QR Code is detected
                        //Duration of the tone is 150 milliseconds
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        String sQrCodeValue = qrcodes.valueAt(0).rawValue;
                        Log.i("INFO","QR Code Detected... Value [" + sQrCodeValue + "]");
                        //Parse QR Code Value to check if it is a URL ending in carwashqrcode_[QR_CODE_ID]
                        if(sQrCodeValue.contains("carwashqrcode_"))
                        {
                            // Splitting on the marker and taking the last piece keeps whatever
                            // follows its last occurrence, so a value ending in carwashqrcode_482
                            // yields 482 and one with the marker twice keeps only the text after
                            // the second. Values without the marker are sent unchanged as the QR
                            // code id.
                            String[] arrQrCodeParts = sQrCodeValue.split("carwashqrcode_");
                            // If the marker ends the value, split drops the empty trailing piece,
                            // so the text before the marker is what remains in the last slot.
                            sQrCodeValue = arrQrCodeParts[arrQrCodeParts.length-1];
                            Log.i("INFO","Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }
                        // A null activity means the fragment isn't attached, so the detection is
                        // dropped and the flag stays false.
                        if(getActivity() != null)
                        {
                            //Only the first detection opens the status dialog
                            if (!displayedModalDialog) {
                                // Setting the flag inside the lock and before posting means frames
                                // that arrive while the runnable waits in the UI queue already see
                                // it and don't post a second request.
                                displayedModalDialog = true;
                                // A final copy is needed because the anonymous Runnable can only
                                // capture effectively final locals, and sQrCodeValue was
                                // reassigned above.
                                final String sQrCodeValueFinal = sQrCodeValue;
                                // Showing the dialog and sending requests touch views, so they are
                                // posted to the UI thread rather than run on the detector thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String sExecuteMessage = "Execute Code on Main Thread";
                                        Log.i("INFO", sExecuteMessage);
                                        qrCodeValue.setText("QR Code Detected");
                                        displayedModalDialog = true;
                                        //Choose processing based on the POS type passed to the fragment
                                        String posType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
                                        // Two POS type values take the trigger-and-poll path;
                                        // every other value, whether it has its own branch or not,
                                        // sends a single request whose reply carries the result.
                                        if(posType.equals("exacta"))
                                        {
                                            processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValueFinal);
                                        }
                                        else if(posType.equals("unitec"))
                                        {
                                            processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValueFinal);
                                        }
                                        else if(posType.equals("washddi"))
                                        {
                                            processAutomaticWashQrCodeMemberSynchronous(sQrCodeValueFinal);
                                        }
                                        else
                                        {//Default is synchronous processing
                                            processAutomaticWashQrCodeMemberSynchronous(sQrCodeValueFinal);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
        // isOperational is false while the detector's native dependencies aren't on the device;
        // configureCamera still runs below either way, so the preview appears even if no codes can
        // be detected yet.
        boolean blnQrCodeScannerOperational = barcodeDetector.isOperational();
        sProcessMessage = sProcessMessage + "Barcode Detector Is Operational [" + blnQrCodeScannerOperational + "]... ";
        if (!blnQrCodeScannerOperational)
        {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            boolean blnHasLowStorageOnDevice = false;
            //Check for low storage.  If there is low storage, the native library will not be
            //downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver registers nothing and just returns the current
            // sticky broadcast for the filter, so a non-null result means the low-storage
            // broadcast is in effect. From API 33 the call takes an export flag, hence the branch.
            if(android.os.Build.VERSION.SDK_INT >= 33)
            {
                //New method with the addition of the receiverFlags parameter
                if (getActivity().registerReceiver(null, lowstorageFilter, Context.RECEIVER_EXPORTED) != null)
                {
                    blnHasLowStorageOnDevice = true;
                }
            }
            else
            {
                //Original method
                if (getActivity().registerReceiver(null, lowstorageFilter) != null)
                {
                    blnHasLowStorageOnDevice = true;
                }
            }
            sProcessMessage = sProcessMessage + "Has Low Storage [" + blnHasLowStorageOnDevice + "]... ";
            // Low storage only produces a toast and a log entry; setup continues to the camera.
            if (blnHasLowStorageOnDevice)
            {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }
        // Runs after setProcessor so the processor is in place before the camera can start
        // delivering frames to the detector.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        //Context should be null when fragment is not attached to any activity
       this.context = null;
        //Release the camera resources when fragment is not attached to any activity
        cameraSource.release();
        // Only a completed status or this call stops the polling timer, so leaving mid-transaction
        // ends the polls here.
        stopTimer();
    }

    /**
     * Called from onViewCreated and again from onRequestPermissionsResult after a grant, so a
     * permission granted at runtime leads to displayCameraPreview without rebuilding the fragment.
     * The check uses the application context held by AppManager.
     */
    private void configureCamera()
    {
        boolean blnPermissionGranted = false;
        int wasPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA);
        if (wasPermissionGranted == PackageManager.PERMISSION_GRANTED) {
            blnPermissionGranted = true;
        }
        Log.i("INFO","Configure Camera... Camera Permission Granted [" + blnPermissionGranted + "]");
        // Request code 50000 must match the check in onRequestPermissionsResult; a denial leaves
        // the preview invisible and nothing else happens.
        if (blnPermissionGranted) {
            displayCameraPreview();
        } else {
            //Requested Permission
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * Registers the surface callback first and only then makes the view visible, so the callback
     * is in place when the surface is created and can start the camera on it.
     */
    private void displayCameraPreview()
    {
        Log.i("INFO","Display Camera Preview");
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO","Camera Surface Created...");
                try {
                    // CameraSource.start needs the camera permission, so it is checked again at
                    // the moment the surface appears; without it the preview simply stays blank.
                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(),
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Starting on this holder draws the preview on the SurfaceView and begins
                        // feeding frames to barcodeDetector and its processor.
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    // An IOException leaves the camera off with only a stack trace; no retry is
                    // made.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("INFO","Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("INFO","Camera Surface Destroyed...");
                //Stop the camera when the preview surface goes away
                cameraSource.stop();
            }
        });
        // Becoming visible lets the SurfaceView create its surface, which fires surfaceCreated
        // above.
        cameraView.setVisibility(SurfaceView.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void displayQrCodeStatusDialog()
    {
        // Both processing paths call this before sending their request, so the message, spinner
        // and close button fields are set before any reply can land.
        Log.i("INFO","Display QR Code Status Dialog");
        if(getView() != null)
        {
            getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }
        final android.app.AlertDialog qrCodeStatusDialog = new android.app.AlertDialog.Builder(context).create();
        View qrCodeStatusView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(qrCodeStatusView);
        // With both cancel options off, neither back nor a tap outside closes the dialog, leaving
        // the close button as the only way out.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);
        responseMessage = (TextView) qrCodeStatusView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) qrCodeStatusView.findViewById(R.id.progress_spinner_qr_code_status);
        // The dialog opens in its waiting state: spinner shown and close hidden until a handler
        // shows a result or an error.
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) qrCodeStatusView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed CLOSE");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();
                // The flag is read at click time, so it reflects whatever the last reply or
                // completed poll set.
                if(washActivationSuccess)
                {
                    //Go to Summary Screen
                    final String tabTag = "CarWashMemberClubSummary";
                    // The summary screen is opened with no parameters map.
                    final HashMap bundleMap = null;
                    ((TabsActivity)getActivity()).displayFragment(tabTag, "", false, bundleMap);
                }
                else
                {//Send back to QR Code Automatic Screen if activation was not successful
                    // The arguments are read again at click time, giving the same map the scan
                    // screen was created with.
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });
        qrCodeStatusDialog.show();
    }

    private void resetStoredParameters()
    {
        // Blanks seven stored keys for the automatic discount club and member extras selections by
        // writing empty strings rather than removing them. commit writes synchronously on the
        // calling thread; both success paths call it from the UI thread.
        Log.i("INFO","Reset Stored Parameters");
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        sharedPreferencesEditor.commit();
    }

    private void startTimer()
    {
        Log.i("INFO","Start Timer");
        if(timer == null)
        {
            timer = new Timer();
            // The TimerTask runs on the Timer's own background thread, so getTransactionStatus
            // only queues a request and leaves all view work to the reply handlers.
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // With a 1500 ms delay and period, polls go out at about 1.5 s, 3.0 s and 4.5 s after
            // the trigger reply, so a result ready at 4 s is seen by the third poll.
            long delay = 1500L;
            long poll = 1500L;
            timer.schedule(timerTask, delay, poll);
        }
    }

    private void stopTimer()
    {
        Log.i("INFO","Stop Timer");
        if (timer != null) {
            // cancel drops future runs but doesn't interrupt a run already under way, and a
            // request already queued can still reply; nulling the field lets startTimer create a
            // fresh timer later.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO","Process Transaction Status Update");
        // Without an activity the update is dropped; the timer is left to onDetach or a later
        // completed poll.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String sExecuteMessage = "UI Thread Run Method";
                    Log.i("INFO",sExecuteMessage);
                    // optString returns an empty string for a missing key, so a reply without
                    // transactionComplete counts as not complete and polling goes on, while the
                    // message text is still updated on every poll.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    String sWashActivationSuccess = jsonResponse.optString("washActivationSuccess");
                    boolean pollingActivationSuccess = false;
                    // Only the exact string Y counts as success; values such as y or true leave it
                    // false.
                    if(sWashActivationSuccess.equals("Y"))
                    {
                        pollingActivationSuccess = true;
                    }
                    responseMessage.setText(sResponseMessage);
                    if(sTransactionComplete.equals("Y"))
                    {//Transaction Processing is complete so we have the response
                        // The success flag is only written once the transaction is complete, so a
                        // close pressed earlier still returns to the automatic screen.
                        washActivationSuccess = pollingActivationSuccess;
                        //Remove Progress Bar from Modal
                        progressBar.setVisibility(ProgressBar.GONE);
                        //Add Close Dialog
                        closeDialogButton.setVisibility(Button.VISIBLE);
                        //If activation was successful, reset stored parameters
                        if(washActivationSuccess)
                        {
                            resetStoredParameters();
                        }
                        //Finally, stop the timer to prevent polling any more
                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final String sPermissionName = "CAMERA";
        Log.i("INFO", "Got Request Permission Result");
        if (requestCode == 50000)
        {
            // An empty result array, as when the permission request is interrupted, is treated the
            // same as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO", "Permission for " + sPermissionName + " Granted");
                // When an activity exists, configureCamera is posted through it to the UI thread;
                // without one it runs directly in this callback.
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String sExecuteMessage = "Call Configure Camera on Main UI Thread";
                            Log.i("INFO",sExecuteMessage);
                            configureCamera();
                        }
                    });
                }
                else
                {
                    String sExecuteMessage = "Call Configure Camera on NOT on Main UI Thread";
                    Log.i("INFO",sExecuteMessage);
                    configureCamera();
                }
            }
            else
            {
                Log.i("INFO", "Permission for " + sPermissionName + " Denied");
            }
        }
    }

    //Synchronous processing: the activation result comes back directly in the response
    private void processAutomaticWashQrCodeMemberSynchronous(String sQRCodeId)
    {
        Log.i("INFO","Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQRCodeId + "]");
        displayQrCodeStatusDialog();
        // Reads the same parameters map the scan screen was created with; its values are copied
        // straight into the request body below.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sSelectedProgramId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String sSelectedPlanId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_ID");
        String sVehicleEmailAddress = (String) parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        String sDiscountClub = (String) parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderReferenceId = "";
        final String sExtrasOrderReferenceId;
        // The discount club order reference stays an empty string when the key is absent, as does
        // the extras order reference two lines down.
        if(parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null)
        {
            sDiscountClubOrderReferenceId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");;
        }
        final String sPOSType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        sExtrasOrderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null ? (String) parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "";
        // Only the date is sent, year-month-day with no time of day, formatted in the device's
        // default time zone.
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        //Get User Email Address and Location ID from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // Starts as the signed-in user's stored address and is replaced below only when linked
        // accounts are enabled.
        String sUserSpecifiedEmailAddress = sUserEmailAddress;
        // A final copy is needed so the response listener can read and write the same preferences.
        final SharedPreferences finalPrefs = sharedPreferences;

        //Use the vehicle plan email address when Wash Club Linked Accounts are enabled in AppContent
        String sWashClubLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        if (sWashClubLinkedAccountsEnabled.equals("Y") && sVehicleEmailAddress != null && !sVehicleEmailAddress.isEmpty())
        {
            sUserSpecifiedEmailAddress = sVehicleEmailAddress;
        }

        String sAppDeviceId = AppManager.getInstance().getAppDeviceId();
        //Default to iotdevice folder
        String sWebServicePage = "iotdevice/automaticwashactivation/processrequestmember.php";
        // Three POS type values pick other pages under the same base URL; any other value keeps
        // the default page.
        if(sPOSType.equals("mobilepos"))
        {
            //TUNNEL DEVICE
            sWebServicePage = "tunneldevice/processrequestmember.php";
        }
        else if(sPOSType.equals("washddi"))
        {
            //WASHDDI
            sWebServicePage = "washddi/automaticwashactivation/processrequestmember.php";
        }
        else if(sPOSType.equals("quest"))
        {
            //QUEST
            sWebServicePage = "quest/automaticwashactivation/processrequestmember.php";
        }

        String sProcessRequestWebServiceUrl = "https://www.washservices.example/ws/" + sWebServicePage;
        // These keys become the JSON body fields; the asynchronous path sends the same set minus
        // extrasorderid, with the stored user email instead of the linked-account choice.
        Map postParametersMap = new HashMap();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("email", sUserSpecifiedEmailAddress);
        postParametersMap.put("programid", sSelectedProgramId);
        postParametersMap.put("qrcodeid", sQRCodeId);
        postParametersMap.put("localtime", sLocalTime);
        postParametersMap.put("planid", sSelectedPlanId);
        postParametersMap.put("vehicleid", sVehicleId);
        postParametersMap.put("discountclub", sDiscountClub);
        postParametersMap.put("discountcluborderid",  sDiscountClubOrderReferenceId);
        postParametersMap.put("vehicleplanid",  sVehiclePlanId);
        postParametersMap.put("postype",  sPOSType);
        postParametersMap.put("extrasorderid",  sExtrasOrderReferenceId);
        postParametersMap.put("deviceid",  sAppDeviceId);
        // Volley delivers this callback on the main thread, so the dialog views can be updated
        // directly.
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Log the response JSON object
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when error is missing or not boolean-like, and the catch
                    // below turns that into the generic message. When error is true,
                    // washActivationSuccess stays false but the service's message is still shown.
                    boolean blnHasError = response.getBoolean("error");
                    if (!blnHasError)
                    {
                        washActivationSuccess = true;
                        //If activation was successful, reset stored parameters
                        resetStoredParameters();
                        //Increment Review Interaction counts unless the program is a vacuum
                        if(!sSelectedProgramId.contains("vacuum"))
                        {
                            // Program ids containing vacuum skip the two review-prompt counters;
                            // otherwise each goes up by one from its stored value, counting from 0
                            // when unset, so 4 becomes 5.
                            SharedPreferences.Editor sharedPreferencesEditor = finalPrefs.edit();
                            //Yelp Review Prompt Interaction Count (Increment by One When Completing Wash)
                            sharedPreferencesEditor.putInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (finalPrefs.getInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1));
                            //Google Reviews Prompt Interaction Count (Increment by One When Completing Wash)
                            sharedPreferencesEditor.putInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (finalPrefs.getInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1));
                            sharedPreferencesEditor.commit();
                        }
                    }
                    //Show Response Message in Dialogs
                    String sResponseMessage = response.getString("responseMessage");
                    // A missing responseMessage throws at the line above and lands in the catch,
                    // so the spinner is removed and close is shown in every outcome of this
                    // listener.
                    responseMessage.setText(sResponseMessage);
                    //Remove Progress Bar from Modal
                    progressBar.setVisibility(ProgressBar.GONE);
                    //Add Close Dialog
                    closeDialogButton.setVisibility(Button.VISIBLE);
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    //Remove Progress Bar from Modal
                    progressBar.setVisibility(ProgressBar.GONE);
                    //Add Close Dialog
                    closeDialogButton.setVisibility(Button.VISIBLE);
                }
            }
        };
        // Network failures and error HTTP statuses land here; washActivationSuccess stays false,
        // so closing the dialog returns to the automatic screen.
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + volleyError.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                //Remove Progress Bar from Modal
                progressBar.setVisibility(ProgressBar.GONE);
                //Add Close Dialog
                closeDialogButton.setVisibility(Button.VISIBLE);
            }
        };
        // Passing a body to this constructor makes Volley send a POST with the parameters map as
        // JSON.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sProcessRequestWebServiceUrl, new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only the access-token header is supplied, read from AppManager each time Volley
                // asks for headers.
                final Map headers = new HashMap();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so every activation request goes to the service.
        jsonObjectRequest.setShouldCache(false);
        // These three values go to DefaultRetryPolicy as initial timeout in milliseconds, maximum
        // retries and backoff multiplier; the status poll uses the same ones.
        int nDefaultSocketTimeoutMilliseconds = 0;
        int nDefaultRetryAttempts = -1;
        float nDefaultBackoffMultiplier = 1.0f;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                nDefaultSocketTimeoutMilliseconds,
                nDefaultRetryAttempts,
                nDefaultBackoffMultiplier));
        // The request joins the shared queue held by AppManager and the method returns at once;
        // the listeners above finish the dialog.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO","Invoked Web Service at URL [" + sProcessRequestWebServiceUrl + "], " + "Post Parameters [" + postParametersMap.toString() + "]");
    }

    //Asynchronous processing for Exacta and Unitec POS types; the result is polled by transaction id
    private void processAutomaticWashQrCodeMemberAsynchronous(String sQRCodeId)
    {
        Log.i("INFO","Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQRCodeId + "]");
        displayQrCodeStatusDialog();
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sSelectedProgramId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String sSelectedPlanId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_ID");
        String sDiscountClub = (String) parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderReferenceId = "";
        if(parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null)
        {
            sDiscountClubOrderReferenceId = (String) parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");;
        }
        final String sPOSType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        //Get User Email Address and Location ID from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // The stored user email is sent as is; this path has no linked-accounts switch.
        String sUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String sAppDeviceId = AppManager.getInstance().getAppDeviceId();
        // One trigger page is the default and a single POS type value switches to the other, so
        // any other value that reaches this path uses the default.
        String sWebServicePage = "https://www.washservices.example/ws/unitec/washbaytriggermember.php";
        if(sPOSType.equals("exacta"))
        {
            sWebServicePage = "https://www.washservices.example/ws/exacta/washbaytriggermember.php";
        }
        String sProcessRequestWebServiceUrl = sWebServicePage;

        // Unlike the synchronous body, no extrasorderid field is sent here.
        Map postParametersMap = new HashMap();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("email", sUserEmailAddress);
        postParametersMap.put("programid", sSelectedProgramId);
        postParametersMap.put("qrcodeid", sQRCodeId);
        postParametersMap.put("localtime", sLocalTime);
        postParametersMap.put("planid", sSelectedPlanId);
        postParametersMap.put("vehicleid", sVehicleId);
        postParametersMap.put("discountclub", sDiscountClub);
        postParametersMap.put("discountcluborderid",  sDiscountClubOrderReferenceId);
        postParametersMap.put("vehicleplanid",  sVehiclePlanId);
        postParametersMap.put("postype",  sPOSType);
        postParametersMap.put("deviceid",  sAppDeviceId);
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Log the response JSON object
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + response.toString() + "]");
                try {
                    //Read in the JSON object and store the Transaction ID used for polling
                    boolean blnHasError = response.getBoolean("error");
                    String sResponseMessage = response.getString("responseMessage");
                    // The message is set before the error check, so on success the dialog shows
                    // the trigger reply's text while the spinner keeps running until polling
                    // reports completion.
                    responseMessage.setText(sResponseMessage);
                    // On error the dialog ends here with no polling, and washActivationSuccess
                    // stays false.
                    if(blnHasError)
                    {
                        //Remove Progress Bar from Modal
                        progressBar.setVisibility(ProgressBar.GONE);
                        //Add Close Dialog
                        closeDialogButton.setVisibility(Button.VISIBLE);
                    }
                    else
                    {
                        //Store Transaction ID in Member Variable
                        final String sTransactionId = response.getString("transactionId");
                        // The local variable shadows the field, hence the qualified assignment;
                        // getTransactionStatus reads the field on each tick.
                        CarWashMemberClubQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;
                        //Start timer to call method for getting status
                        if(getActivity() != null)
                        {
                            // Polling starts only while attached; if detached the id is kept but
                            // no status is ever requested.
                            startTimer();
                        }

                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    //Remove Progress Bar from Modal
                    progressBar.setVisibility(ProgressBar.GONE);
                    //Add Close Dialog
                    closeDialogButton.setVisibility(Button.VISIBLE);
                }
            }
        };
        // A failed trigger request shows the generic message and the close button, and no timer is
        // started.
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + volleyError.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                //Remove Progress Bar from Modal
                progressBar.setVisibility(ProgressBar.GONE);
                //Add Close Dialog
                closeDialogButton.setVisibility(Button.VISIBLE);
            }
        };
        // Same POST body, token header, caching and retry setup as the synchronous request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sProcessRequestWebServiceUrl, new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map headers = new HashMap();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        int nDefaultSocketTimeoutMilliseconds = 0;
        int nDefaultRetryAttempts = -1;
        float nDefaultBackoffMultiplier = 1.0f;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                nDefaultSocketTimeoutMilliseconds,
                nDefaultRetryAttempts,
                nDefaultBackoffMultiplier));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO","Invoked Web Service at URL [" + sProcessRequestWebServiceUrl + "], " + "Post Parameters [" + postParametersMap.toString() + "]");
    }

    //Poll the transaction status of an asynchronous activation
    private void getTransactionStatus()
    {
        Log.i("INFO","Get Transaction Status");
        // Runs on the Timer thread on each tick; it only reads the arguments and queues a request.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPOSType = (String) parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        // Status pages mirror the trigger pages: the one POS type value that picks its own trigger
        // page also gets its own status page, and every other value uses the default.
        String sWebServicePage = "https://www.washservices.example/ws/unitec/gettransactionstatus.php";
        if(sPOSType.equals("exacta"))
        {
            sWebServicePage = "https://www.washservices.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        String sProcessRequestWebServiceUrl = sWebServicePage;
        Map postParametersMap = new HashMap();
        // The transaction id stored by the trigger reply is the only field sent; the timer starts
        // only after that id is stored, so it isn't empty here.
        postParametersMap.put("id", sTransactionId);
        // Volley delivers this on the main thread, and processTransactionStatusUpdate still posts
        // its work through the activity before touching the dialog.
        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Log the response JSON object
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                //When we get the response, update the processTransactionStatusUpdate with the JSON object
                processTransactionStatusUpdate(response);
            }
        };
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed poll reveals the close button. The timer stays active, so the next
                // tick tries again and the dialog keeps its spinner.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");
                // The message text is left as it was; if the user closes now,
                // washActivationSuccess is still false, so the close leads back to the automatic
                // screen and the detach that follows stops the timer.
                if(getActivity() != null)
                {
                    closeDialogButton.setVisibility(Button.VISIBLE);
                }
            }
        };
        // Each tick builds a new request without waiting for the previous reply, so slow replies
        // can overlap.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sProcessRequestWebServiceUrl, new JSONObject(postParametersMap), webServiceResponseListener, webServiceErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map headers = new HashMap();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        int nDefaultSocketTimeoutMilliseconds = 0;
        int nDefaultRetryAttempts = -1;
        float nDefaultBackoffMultiplier = 1.0f;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                nDefaultSocketTimeoutMilliseconds,
                nDefaultRetryAttempts,
                nDefaultBackoffMultiplier));
        // Queued on the same shared AppManager queue as the activation requests.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO","Invoked Web Service at URL [" + sProcessRequestWebServiceUrl + "], " + "Post Parameters [" + postParametersMap.toString() + "]");
    }

}
