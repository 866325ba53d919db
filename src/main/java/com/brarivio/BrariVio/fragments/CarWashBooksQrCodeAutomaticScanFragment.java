/*
 * Scans a QR code with the camera and sends it, with the selected wash and program, to a
 * wash-activation web service, showing progress and the outcome in a modal dialog. onViewCreated
 * builds a Mobile Vision QR-only detector and camera source, then configureCamera checks or
 * requests camera permission before the preview surface starts the camera. The first detected code
 * is trimmed to the text after a marker and passed once, on the UI thread, to a synchronous or an
 * asynchronous Volley request, chosen by the POS type in the fragment's argument map. The
 * synchronous path shows the server's answer directly, while the asynchronous path stores a
 * transaction ID and polls its status every 1500 ms on a Timer until the server reports
 * completion. The dialog's close button then goes either to the first tab or back to the selection
 * fragment, depending on the shared washActivationSuccess flag.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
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
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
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
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a Bundle argument holding a HashMap under BUNDLE_PARAMETERS_MAP with wash ID, program ID,
 * program name and POS type strings. onViewCreated and each request builder read it back from
 * getArguments().
 */
public class CarWashBooksQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Created together with cameraSource in onViewCreated. The camera feeds frames to this
     * detector, whose processor receives the results off the UI thread.
     */
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView cameraView;
    TextView qrCodeValue;
    /**
     * One-shot guard, set under the lock on the first usable detection, so later frames that still
     * show a QR code start no second request or dialog.
     */
    private boolean displayedModalDialog = false;
    /**
     * Read on the UI thread just before a request is dispatched. The request goes ahead only while
     * this is false.
     */
    private boolean displayedTimeoutAlert = false;
    /**
     * Transaction ID from the asynchronous activation reply, posted by every status poll. It
     * starts as an empty string from the constructor.
     */
    String sTransactionId;
    /**
     * The dialog widgets are assigned in displayQrCodeStatusDialog and written by every response
     * handler. The dialog must therefore exist before any request is queued, which both process
     * methods ensure by building it first.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Host context saved on attach and cleared in onDetach. The detection callback also locks on
     * it.
     */
    Context context;
    /**
     * Read by the dialog's close button to choose where to navigate. It is set by the synchronous
     * reply or by the final status update.
     */
    boolean washActivationSuccess = false;
    /**
     * Polling timer, null while not polling. startTimer and stopTimer test for null, so at most
     * one timer runs at a time.
     */
    Timer timer;

    /**
     * Starts the transaction ID as an empty string so a poll body always carries a string id.
     */
    public CarWashBooksQrCodeAutomaticScanFragment(){
        sTransactionId = "";
    }

    /**
     * Both attach overloads hand their argument to onAttachToContext, so the context field is set
     * whichever form the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The Activity form covers platform versions that call only this overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_books_qr_code_automatic_scan, container, false);
    }

    /**
     * Reads the parameter map, wires the close button, builds the QR detector and camera source,
     * attaches the detection processor, checks whether the detector's dependencies are ready and
     * finally starts camera setup. The map must be present under BUNDLE_PARAMETERS_MAP.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState){
        boolean bGooglePlayServicesAvailable;
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticScanFragment onViewCreated...");
        Bundle args = getArguments();
        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        Log.i("INFO","Wash Book Wash ID ["+(String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_WASH_ID")+"], Program ID ["+(String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID")+"], Program Name ["+(String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME")+"], POS Type ["+(String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE")+"]");
        //close button
        Button closeButton = view.findViewById(R.id.button_close);
        // Leaving the scanner returns to the selection fragment with the same parameter map, so
        // the earlier choices are kept.
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Log.i("INFO","Pressed CLOSE...");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashBooksQrCodeAutomatic","",false,parametersMap);
            }
        });
        //check if Google Play Services Available
        boolean bLowStorage = false;
        // The availability result only feeds the debug string. Scanning setup goes on whatever it
        // returns.
        int iGoogleAPIAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        bGooglePlayServicesAvailable = iGoogleAPIAvailable == ConnectionResult.SUCCESS;
        String sDebugInfo = "Inside CarWashBooksQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available ["+bGooglePlayServicesAvailable+"]... ";
        //get camera view and QR code text
        cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);
        // Kept hidden until displayCameraPreview has registered its surface callback and makes the
        // view visible again.
        cameraView.setVisibility(View.INVISIBLE);
        // Because the detector is limited to QR codes, other barcode types in view produce no
        // detections.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        DisplayMetrics metrics = new DisplayMetrics();
        // The preview size requested from the camera is taken from the screen's pixel dimensions.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iHeight = metrics.heightPixels;
        int iWidth = metrics.widthPixels;
        cameraSource = new CameraSource.Builder(context,barcodeDetector).setRequestedPreviewSize(iHeight,iWidth).setAutoFocusEnabled(true).build();
        sDebugInfo += "Camera Window Height ["+iHeight+" px]... Camera Window Width ["+iWidth+" px]... ";
        // The camera source calls this processor on its own frame-processing thread, not the UI
        // thread, so all UI work below is posted with runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {}
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames without a QR code give an empty array and are ignored.
                if (barcodes.size() != 0) {
                    // Locking on the shared context serialises the reads and writes of
                    // displayedModalDialog between successive detections.
                    synchronized (context) {
                        // Only the first code found in the frame is used.
                        String sQrCodeValue = barcodes.valueAt(0).rawValue;
                        Log.i("INFO","QR Code Detected... Value ["+sQrCodeValue+"]");
                        //check if URL contains "carwashqrcode_"
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            //get value after "carwashqrcode_"
                            String[] splitValue = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = splitValue[(splitValue.length-1)];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }
                        // The flag is set here, before posting, so the next frame is rejected even
                        // if the UI-thread work has not run yet. A detached fragment, where
                        // getActivity is null, sends nothing and leaves the flag false.
                        if ((getActivity() != null) && (!displayedModalDialog)) {
                            displayedModalDialog = true;
                            // Copied into an effectively final local because the anonymous
                            // Runnable cannot capture the reassigned variable.
                            String finalSQrCodeValue = sQrCodeValue;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");
                                    // Plays a short 150 ms tone as audible feedback for the
                                    // detection.
                                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                    toneGenerator.startTone(44, 150);
                                    qrCodeValue.setText("QR Code Detected");
                                    if (!displayedTimeoutAlert) {
                                        displayedModalDialog = true;
                                        //check POS type
                                        String sPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
                                        // The first two POS types use the asynchronous
                                        // trigger-and-poll path. The third named type and any
                                        // other value use the single synchronous request.
                                        if(sPosType.equals("exacta")){
                                            processAutomaticWashQrCodeWashBookAsynchronous(finalSQrCodeValue);
                                        }else if(sPosType.equals("unitec")){
                                            processAutomaticWashQrCodeWashBookAsynchronous(finalSQrCodeValue);
                                        } else if(sPosType.equals("washddi")){
                                            processAutomaticWashQrCodeWashBookSynchronous(finalSQrCodeValue);
                                        } else {
                                            processAutomaticWashQrCodeWashBookSynchronous(finalSQrCodeValue);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        // isOperational is false while the detector's native dependencies are not yet on the
        // device. In that case the code checks whether low storage is blocking their download.
        sDebugInfo += "Barcode Detector Is Operational ["+barcodeDetector.isOperational()+"]... ";
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            Intent hasLowStorage;
            //Android 13 and later
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                // Registering a null receiver only returns the current sticky broadcast for the
                // filter, so a non-null result means a storage-low broadcast is still in effect.
                // From Android 13 an export flag must be passed, hence the version split.
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_NOT_EXPORTED);
            } else{
                hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter);
            }
            if (hasLowStorage != null) {
                bLowStorage = true;
            }
            sDebugInfo += "Has Low Storage ["+bLowStorage+"]... ";
            if (bLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO",  "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Camera setup runs last, after the processor is attached, so the first frames already
        // reach the QR handler.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    /**
     * Clears the context, releases the camera and stops any status polling, so no timer keeps
     * issuing requests for a fragment that is gone.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashBooksQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;
        cameraSource.release();
        stopTimer();
    }

    /**
     * Starts the preview when CAMERA is already granted. Otherwise it asks with request code
     * 50000, and onRequestPermissionsResult calls back here once the permission is granted, when
     * this check then passes.
     */
    private void configureCamera(){
        boolean bPermissionConfigured = false;
        int iPermissionResult = ContextCompat.checkSelfPermission(AppManager.getInstance(),Manifest.permission.CAMERA);
        if(iPermissionResult == PackageManager.PERMISSION_GRANTED){
            bPermissionConfigured = true;
        }
        Log.i("INFO","Configure Camera... Camera Permission Granted ["+bPermissionConfigured+"]");
        if(bPermissionConfigured){
            displayCameraPreview();
        }else{
            requestPermissions(new String[]{Manifest.permission.CAMERA},50000);
        }
    }

    /**
     * The camera starts only from surfaceCreated, since CameraSource needs a ready SurfaceHolder.
     * The callback is added before the view is made visible so the creation event is not missed.
     */
    private void displayCameraPreview(){
        Log.i("INFO", "Display Camera Preview");
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // Permission is checked again because CameraSource.start needs the CAMERA
                    // permission at the moment it is called.
                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.i("INFO", "Camera Source Start");
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds and shows the modal status dialog and binds responseMessage, progressBar and
     * closeDialogButton to its views. It starts in the waiting state, with the spinner shown and
     * the close button gone, so the user can leave only after a handler reveals the button.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");
        View rootView = getView();
        rootView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_qr_code_status,null);
        qrCodeStatusDialog.setView(dialogLayout);
        // Neither the back key nor a tap outside can dismiss it.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);
        responseMessage = (TextView)dialogLayout.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar)dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)dialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();
                //check if wash activation success
                if (washActivationSuccess) {
                    // The first child of the bottom bar carries a TabsActivity.MenuItem tag
                    // holding the fragment and menu item IDs used for navigation.
                    LinearLayout layoutTab = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);
                    String sFragmentId = ((TabsActivity.MenuItem)layoutTab.getTag()).getFragmentId();
                    String sMenuItemId = ((TabsActivity.MenuItem)layoutTab.getTag()).getMenuItemId();
                    ((TabsActivity)getActivity()).highlightSelectedTab(sMenuItemId);
                    ((TabsActivity)getActivity()).displayFragment(sFragmentId,"",false,null);
                } else {
                    Bundle args = getArguments();
                    HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashBooksQrCodeAutomatic","",false,parametersMap);
                }
            }
        });
        //show dialog
        qrCodeStatusDialog.show();
    }

    /**
     * Runs getTransactionStatus on the Timer's background thread, first after 1500 ms and then
     * every 1500 ms. Calling it while a timer already exists does nothing.
     */
    private void startTimer() {
        Log.i("INFO","Start Timer");
        if (timer == null) {
            timer = new Timer();
            TimerTask transactionStatusTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick only queues a Volley request, so the timer thread is not blocked
                    // waiting for the reply.
                    getTransactionStatus();
                }
            };
            timer.schedule(transactionStatusTask, 1500, 1500);
        }
    }

    /**
     * Cancelling drops future ticks. Resetting to null lets a later startTimer create a fresh
     * Timer, since a cancelled Timer cannot be scheduled again.
     */
    private void stopTimer(){
        Log.i("INFO","Stop Timer");
        if (timer != null) {
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Applies one status reply on the UI thread. The message is always shown, but the spinner,
     * close button, success flag and polling change only once transactionComplete is Y.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonObject) {
        Log.i("INFO", "Process Transaction Status Update");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString gives an empty string for a missing key, so a reply without
                    // transactionComplete counts as not complete and polling goes on.
                    // washActivationSuccess is true only for exactly Y.
                    String sTransactionComplete = jsonObject.optString("transactionComplete");
                    String sResponseMessage = jsonObject.optString("responseMessage");
                    boolean bWashActivationSuccess = jsonObject.optString("washActivationSuccess").equals("Y");
                    responseMessage.setText(sResponseMessage);
                    // For a reply with transactionComplete Y, washActivationSuccess N and a
                    // message, the message is shown, washActivationSuccess becomes false, the
                    // spinner hides, the close button appears and the timer stops.
                    if(sTransactionComplete.equals("Y")) {
                        washActivationSuccess = bWashActivationSuccess;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopTimer();
                    }
                }
            });
        }
    }

    /**
     * Handles only request code 50000 from configureCamera. An empty result array, which occurs
     * when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        if(requestCode == 50000){
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                Log.i("INFO", "Permission for CAMERA Granted");
                // configureCamera is posted to the UI thread when an activity is available.
                // Without one it runs directly.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }else{
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            }else{
                // On denial the preview stays hidden and nothing is scanned, leaving only the
                // close button usable.
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Shows the status dialog and sends one activation request, with no polling, so the server's
     * answer alone decides the outcome. The POS type picks one of three endpoints, and the last
     * one is the default for any unlisted type.
     */
    private void processAutomaticWashQrCodeWashBookSynchronous(final String sQrCodeId){
        Log.i("INFO", "Process Automatic Wash QR Code Wash Book (Synchronous)... QR Code ID ["+sQrCodeId+"]");
        displayQrCodeStatusDialog();
        Bundle args = getArguments();
        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sWashId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_WASH_ID");
        final String sProgramId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        String sWebServiceUrl = "";
        // Only the device's local date, with no time of day, is sent under localtime.
        SimpleDateFormat transactionDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sTransactionDate = transactionDateFormat.format(new Date());
        //get location ID and email address user preferences
        SharedPreferences sharedData = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sLocationId = sharedData.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");
        String sEmailAddress = sharedData.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");
        //wash trigger web service
        if(sPosType.equals("washddi")){
            sWebServiceUrl = "https://www.carwash-api.example/ws/washddi/automaticwashactivation/processrequestwashbook.php";
        }else if(sPosType.equals("quest")){
            sWebServiceUrl = "https://www.carwash-api.example/ws/quest/automaticwashactivation/processrequestwashbook.php";
        }else{
            sWebServiceUrl = "https://www.carwash-api.example/ws/iotdevice/automaticwashactivation/processrequestwashbook.php";
        }

        //add web service post parameters
        Map<String, String> webServiceParams = new HashMap<>();
        webServiceParams.put("appid", AppManager.getInstance().getAppId());
        webServiceParams.put("locationid", sLocationId);
        webServiceParams.put("email", sEmailAddress);
        webServiceParams.put("washid", sWashId);
        webServiceParams.put("programid", sProgramId);
        webServiceParams.put("qrcodeid", sQrCodeId);
        webServiceParams.put("localtime", sTransactionDate);
        webServiceParams.put("postype", sPosType);

        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST,
                sWebServiceUrl,
                new JSONObject(webServiceParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Wash Book Synchronous) = [" + response.toString() + "]");
                        try{
                            //parse json
                            boolean bError = response.getBoolean("error");
                            boolean bSuccess = !bError;
                            // Only a successful reply sets the flag. An error reply leaves it as
                            // it was, so the close button goes back to the selection fragment.
                            if(bSuccess){
                                washActivationSuccess = true;
                            }
                            String sResponseMessage = response.getString("responseMessage");
                            //display response message
                            responseMessage.setText(sResponseMessage);
                            //hide progress spinner, display close button
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }catch(JSONException e){
                            Log.i("INFO","Error Parsing JSON (Process Automatic Wash QR Code Wash Book Synchronous)... Message ["+e.getMessage()+"]");
                            responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                            //hide progress spinner, display close button
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Network failures and timeouts arrive here. The success flag stays
                        // unchanged and the user sees the generic message.
                        String sErrorMessage = error.getMessage();
                        Log.i("INFO","Error in Web Service Response (Process Automatic Wash QR Code Wash Book Synchronous)... Error Message ["+sErrorMessage+"]");
                        //display response message
                        responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                        //hide progress spinner, display close button
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off so a repeated request always reaches the server.
        jsonRequest.setShouldCache(false);
        int MY_SOCKET_TIMEOUT_MS=0;
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + webServiceParams.toString() + "]");
    }

    /**
     * Starts a two-phase activation. This request triggers the wash and returns a transaction ID,
     * then getTransactionStatus polls until completion. The first POS type uses its own endpoint,
     * and any other value uses the second.
     */
    private void processAutomaticWashQrCodeWashBookAsynchronous(final String sQrCodeId){
        Log.i("INFO", "Process Automatic Wash QR Code Wash Book (Asynchronous)... QR Code ID ["+sQrCodeId+"]");
        displayQrCodeStatusDialog();
        Bundle args = getArguments();
        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>)args.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sWashId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_WASH_BOOK_WASH_ID");
        final String sProgramId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        String sWebServiceUrl;
        SimpleDateFormat transactionDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sTransactionDate = transactionDateFormat.format(new Date());
        //get location ID and email address user preferences
        SharedPreferences sharedData = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sLocationId = sharedData.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");
        String sEmailAddress = sharedData.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");
        //wash trigger web service
        if(sPosType.equals("exacta")){
            sWebServiceUrl =  "https://www.carwash-api.example/ws/exacta/washbaytriggerwashbook.php";
        }else{
            sWebServiceUrl =  "https://www.carwash-api.example/ws/unitec/washbaytriggerwashbook.php";
        }
        Log.i("INFO","Web Service URL ["+sWebServiceUrl+"], POS ["+sPosType+"], Location ["+sLocationId+"], Email ["+sEmailAddress+"], QR Code ["+sQrCodeId+"], Wash ID ["+sWashId+"]");
        //add web service post parameters
        Map<String, String> webServiceParams =  new HashMap<>();
        webServiceParams.put("appid", AppManager.getInstance().getAppId());
        webServiceParams.put( "locationid", sLocationId);
        webServiceParams.put("email", sEmailAddress);
        webServiceParams.put("washid", sWashId);
        webServiceParams.put("programid", sProgramId);
        webServiceParams.put("qrcodeid", sQrCodeId);
        webServiceParams.put("localtime", sTransactionDate);
        webServiceParams.put("postype", sPosType);

        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST,
                sWebServiceUrl,
                new JSONObject(webServiceParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Wash Book Asynchronous) = [" + response.toString() + "]");
                        try{
                            //parse json
                            boolean bError = response.getBoolean("error");
                            String sResponseMessage = response.getString("responseMessage");
                            //display response message
                            responseMessage.setText(sResponseMessage);

                            // An error reply ends the flow at once, leaving the close button to
                            // send the user back. A success keeps the spinner showing while
                            // polling runs.
                            if(bError){//api reports error
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }else{//initial request success
                                // A missing transactionId throws here, and the catch ends the flow
                                // with the generic message. The local name shadows the field, so
                                // the assignment goes through the outer-class reference.
                                String sTransactionId = response.getString("transactionId");
                                CarWashBooksQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;
                                //start polling timer
                                if (getActivity() != null) {
                                    startTimer();
                                }
                            }
                        }catch(JSONException e){
                            Log.i("INFO","Error Parsing JSON (Process Automatic Wash QR Code Wash Book Asynchronous)... Message ["+e.getMessage()+"]");
                            responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                            //hide progress spinner, display close button
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        String sErrorMessage = error.getMessage();
                        Log.i("INFO","Error in Web Service Response (Process Automatic Wash QR Code Wash Book Asynchronous)... Error Message ["+sErrorMessage+"]");
                        //display response message
                        responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                        //hide progress spinner, display close button
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    //get raw json response string
                    String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                    Log.i("INFO", "NETWORK RESPONSE STRING ["+jsonString+"]");
                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        jsonRequest.setShouldCache(false);
        int MY_SOCKET_TIMEOUT_MS=0;
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,-1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + webServiceParams.toString() + "]");
    }

    /**
     * Posts the stored transaction ID to the status endpoint for the POS type, using the same
     * choice as the asynchronous method, and passes each reply to processTransactionStatusUpdate.
     * It is called from the timer thread, while Volley delivers the reply on the main thread.
     */
    private void getTransactionStatus(){
        Log.i("INFO","Get Transaction Status");
        Bundle args = getArguments();
        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>)args.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        String sWebServiceUrl;
        if(sPosType.equals("exacta")){
            sWebServiceUrl =  "https://www.carwash-api.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }else{
            sWebServiceUrl =  "https://www.carwash-api.example/ws/unitec/gettransactionstatus.php";
        }
        //add web service post parameters
        Map<String, String> webServiceParams =  new HashMap<>();
        // The body holds only the transaction ID saved from the asynchronous activation reply.
        webServiceParams.put("id", sTransactionId);
        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST,
                sWebServiceUrl,
                new JSONObject(webServiceParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO","Web Service Response (Get Transaction Status) = ["+response.toString()+"]");
                        processTransactionStatusUpdate(response);
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // A failed poll reveals the close button. The timer keeps running, so the
                        // next tick tries again after 1500 ms.
                        Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message ["+error.getMessage()+"]");
                        // Skips the UI change once the fragment is detached.
                        if (getActivity() != null) {
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Each tick builds a fresh uncached request, so a status change shows up on the next poll.
        jsonRequest.setShouldCache(false);
        int MY_SOCKET_TIMEOUT_MS=0;
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,-1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + webServiceParams.toString() + "]");
    }
}
