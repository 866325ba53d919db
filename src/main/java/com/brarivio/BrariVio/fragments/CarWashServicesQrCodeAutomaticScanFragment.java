/*
 * Scans a QR code with the camera and uses it to activate a prepaid automatic wash through a web
 * service. onViewCreated reads the order, program and POS type from the arguments map, builds the
 * QR-only detector and the camera source, and starts the preview once the camera permission is
 * held. On the first detection the processor beeps, checks on the UI thread whether the stored
 * check-in has expired, and then sends the purchase by one of two paths chosen by POS type. One
 * path ends with a single reply; the other gets a transaction ID and polls its status every 1.5
 * seconds until the server reports completion. Both paths report into one non-cancelable status
 * dialog whose views are held in fields, and its Close button navigates according to
 * washActivationSuccess.
 */
package com.brarivio.BrariVio.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment
{
    /**
     * Only QR_CODE is enabled on the detector, and its processor holds the whole scan-to-purchase
     * logic built in onViewCreated.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Started from surfaceCreated, stopped in surfaceDestroyed and released in onDetach.
     */
    private CameraSource cameraSource;
    private SurfaceView cameraView;
    /**
     * Status label under the preview; it shows "QR Code Detected" after the first accepted scan.
     */
    TextView qrCodeValue;
    /**
     * Latch that lets exactly one detection start the purchase flow for the life of this fragment
     * instance.
     */
    private boolean displayedModalDialog = false;
    /**
     * Once true, the purchase branch in the UI runnable is skipped, so an expired check-in can
     * never reach the web service.
     */
    private boolean displayedTimeoutAlert = false;
    /**
     * Created lazily on the first detection and released in onDetach.
     */
    private ToneGenerator toneGenerator;
    /**
     * Set by either onAttach overload and cleared in onDetach; it is also the lock object in the
     * detection processor.
     */
    Context context;
    /**
     * These three views belong to the status dialog and stay null until displayQrCodeStatusDialog
     * inflates it, so every network callback that touches them depends on that dialog being shown
     * first.
     */
    Button closeDialogButton;
    ProgressBar progressBar;
    TextView responseMessage;
    /**
     * Non-null only while transaction-status polling runs; startTimer and stopTimer use the null
     * check to start and stop it at most once.
     */
    Timer timer;
    /**
     * Read by the dialog's Close button to choose where to navigate; set by the synchronous reply
     * or by a completed status poll.
     */
    boolean washActivationSuccess = false;
    /**
     * Filled from the asynchronous purchase reply and sent as "id" by every status poll.
     */
    String sTransactionId = "";

    @Override
    public void onAttach(Context context)
    {
        // Both overloads funnel into onAttachToContext, so the field is set whichever one the
        // platform calls.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");
        // The view is not attached to the container here; the fragment manager attaches it.
        return layoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // The arguments bundle must carry a HashMap under "BUNDLE_PARAMETERS_MAP"; a fragment
        // created without it fails on the next lines.
        Bundle bundle = getArguments();
        // The map is final so the Close listener and the detection processor, both created below,
        // can capture it; the Close button hands the same map back to the previous screen.
        @SuppressWarnings("unchecked") final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sOrderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String sCarWashProgramName = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
        String sPosType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        // These four values are only logged here; the purchase methods read them again from the
        // arguments when the request is built.
        Log.i("INFO", "Order Reference ID [" + sOrderReferenceId + "], Program ID [" + sCarWashProgramId + "], Program Name [" + sCarWashProgramName + "], POS Type [" + sPosType + "]");

        Button closeButton = view.findViewById(R.id.button_close);

        // Close leaves the scanner without buying and returns to the screen that opened it,
        // passing back the same parameters.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            }
        });

        int barcodeFormatMask = Barcode.QR_CODE;
        int googlePlayServicesCheckResults = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String stringDebugOutput = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (googlePlayServicesCheckResults == ConnectionResult.SUCCESS) + "]... ";

        cameraView = view.findViewById(R.id.live_camera_view);
        qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // The preview stays hidden until displayCameraPreview has registered its surface callback
        // and made it visible, which is when the camera source is started.
        cameraView.setVisibility(View.INVISIBLE);

        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(barcodeFormatMask).build();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The screen height is passed as the requested preview width and the screen width as the
        // height; the camera source then uses the nearest preview size it supports.
        int cameraWindowHeightPixels = dm.heightPixels;
        int cameraWindowWidthPixels = dm.widthPixels;

        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(cameraWindowHeightPixels, cameraWindowWidthPixels).setAutoFocusEnabled(true).build();

        stringDebugOutput += "Camera Window Height [" + cameraWindowHeightPixels + " px]... Camera Window Width [" + cameraWindowWidthPixels + " px]... ";

        // The processor must be set before the camera starts feeding frames, which is why
        // configureCamera is called only at the end of this method.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            // Called for each processed frame off the UI thread; most frames return at once
            // because nothing is found or the latch is already set.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                String sQrCodeValue = "";

                if (qrCodes.size() != 0)
                {
                    // Locking on the attached context makes concurrent detection callbacks pass
                    // the latch check one at a time.
                    synchronized (context)
                    {
                        // When several codes are in one frame only the first entry of the sparse
                        // array is used.
                        sQrCodeValue = qrCodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        String sQrCodeIdentifierPrefix = "carwashqrcode_";

                        // QR codes may encode a URL; keep only the part after the identifier prefix
                        if (sQrCodeValue.contains(sQrCodeIdentifierPrefix))
                        {
                            // The prefix has no regex metacharacters, so split matches it
                            // literally. For example "host/path/carwashqrcode_12345" splits into
                            // "host/path/" and "12345", and the last part, 12345, becomes the code
                            // sent to the server.
                            String[] splitParts = sQrCodeValue.split(sQrCodeIdentifierPrefix);
                            sQrCodeValue = splitParts[splitParts.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }

                        // A frame that arrives after the fragment has left its activity is dropped
                        // without setting the latch, so it starts nothing.
                        if (getActivity() != null)
                        {
                            // Set here, before the runnable is posted, so only one frame passes
                            // this check. Nothing in this class clears it. Leaving the scanner
                            // means navigating to another fragment.
                            if (!displayedModalDialog)
                            {
                                displayedModalDialog = true;
                                // A final copy is needed so the runnable below can capture the
                                // value the detector thread computed.
                                String finalSQrCodeValue = sQrCodeValue;

                                // Dialogs, views and the tone generator must be used on the main
                                // thread, and this callback runs on the detector's worker thread.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Log.i("INFO", "Execute Code on Main Thread");
                                        // Created once on the first detection and reused; onDetach
                                        // releases it.
                                        if (toneGenerator == null)
                                        {
                                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                        }
                                        // A short 150 ms beep confirms the scan.
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                                        qrCodeValue.setText("QR Code Detected");

                                        // An empty value from the app content styles disables the
                                        // check-in timeout altogether.
                                        String singleWashQrCodeTimeoutSeconds = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");

                                        // The empty check runs first so the parse is never
                                        // attempted on an empty string; a value of zero or less
                                        // also disables the timeout.
                                        if ((!singleWashQrCodeTimeoutSeconds.isEmpty()) && (Double.valueOf(singleWashQrCodeTimeoutSeconds) > 0))
                                        {
                                            // The check-in time is read from the shared
                                            // preferences file that resetStoredParameters clears,
                                            // with 0 when nothing is stored.
                                            long checkInTimestamp = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getLong("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
                                            // Seconds are converted to milliseconds. For example a
                                            // 600-second setting and a check-in at 1,000,000 ms
                                            // give a threshold of 1,600,000 ms; at a current time
                                            // of 1,700,000 ms the alert below is shown.
                                            long timeoutThreshold = checkInTimestamp + (Long.valueOf(singleWashQrCodeTimeoutSeconds) * 1000);
                                            long currentTimestamp = System.currentTimeMillis();

                                            Log.i("INFO", "QR Timeout Seconds [" + singleWashQrCodeTimeoutSeconds + "], Check In Timestamp [" + checkInTimestamp + "], Timeout Threshold [" + timeoutThreshold + "], Current Timestamp [" + currentTimestamp + "]");

                                            // A check-in time of 0 means no check-in is stored, so
                                            // the timeout never fires after resetStoredParameters
                                            // has run.
                                            if ((checkInTimestamp > 0) && (timeoutThreshold < currentTimestamp))
                                            {
                                                if (!displayedTimeoutAlert)
                                                {
                                                    displayedTimeoutAlert = true;
                                                    Log.i("INFO", "Display Timeout Alert");

                                                    // The alert is built on the attached context; its OK
                                                    // button sends the user back to the services screen
                                                    // so they can check in again.
                                                    AlertDialog errorDialog = new AlertDialog.Builder(context).create();
                                                    errorDialog.setTitle("Please Check In Again");
                                                    errorDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");

                                                    errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();
                                                            ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                                                        }
                                                    });

                                                    errorDialog.show();

                                                    // Returning skips the purchase. Later detections
                                                    // are ignored until the fragment is recreated.
                                                    return;
                                                }
                                            }
                                        }

                                        // Reached when the timeout is disabled or not yet passed;
                                        // the guard keeps a shown timeout alert from being
                                        // followed by a purchase.
                                        if (!displayedTimeoutAlert)
                                        {
                                            // The POS type picks the flow: two values use the
                                            // asynchronous trigger-and-poll purchase, and every
                                            // other value, including the third one named
                                            // explicitly, uses the single-request purchase.
                                            String sPosType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

                                            if (sPosType.equals("exacta"))
                                            {
                                                processAutomaticWashQrCodePurchaseAsynchronous(finalSQrCodeValue);
                                            }
                                            else if (sPosType.equals("unitec"))
                                            {
                                                processAutomaticWashQrCodePurchaseAsynchronous(finalSQrCodeValue);
                                            }
                                            else if (sPosType.equals("washddi"))
                                            {
                                                processAutomaticWashQrCodePurchaseSynchronous(finalSQrCodeValue);
                                            }
                                            else
                                            {
                                                processAutomaticWashQrCodePurchaseSynchronous(finalSQrCodeValue);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // The detector can report not operational while its native dependencies are still being
        // downloaded; scanning then finds nothing until they arrive.
        stringDebugOutput += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational())
        {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            // A null receiver with this filter only reads the current sticky low-storage
            // broadcast; a non-null result means the device is low on storage and the download may
            // not finish.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            boolean hasLowStorage;

            // API 33 added the registerReceiver overload that takes an export flag; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            {
                hasLowStorage = (getActivity().registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED) != null);
            }
            else
            {
                hasLowStorage = (getActivity().registerReceiver(null, lowStorageFilter) != null);
            }

            stringDebugOutput += "Has Low Storage [" + hasLowStorage + "]... ";

            // Low storage is reported with a toast; the scanner still opens, but the detector may
            // stay non-operational.
            if (hasLowStorage)
            {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Runs whether or not the detector is operational, so the preview can appear even when
        // nothing can be decoded yet.
        configureCamera();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;
        // Releasing the camera source here frees the camera and the detector, and stopTimer below
        // ends any status polling so no further requests are sent after detach.
        cameraSource.release();
        if (toneGenerator != null)
        {
            toneGenerator.release();
            toneGenerator = null;
        }
        stopTimer();
    }

    /**
     * Shows the preview at once when the camera permission is held; otherwise it asks for it, and
     * onRequestPermissionsResult calls this method again once the user grants it.
     */
    private void configureCamera()
    {
        // The permission is checked against the application context from AppManager, not the
        // fragment's context.
        boolean hasCameraPermission = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + hasCameraPermission + "]");

        if (hasCameraPermission)
        {
            displayCameraPreview();
        }
        else
        {
            // Request code 50000 must match the case in onRequestPermissionsResult, or the grant
            // is never acted on.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview()
    {
        Log.i("INFO", "Display Camera Preview");

        // The callback is added before the view becomes visible, so it is in place when the
        // surface is created and surfaceCreated can start the camera.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.i("INFO", "Camera Surface Created...");

                try
                {
                    // The permission is checked again because starting the camera needs it;
                    // without it the camera is simply not started.
                    if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.i("INFO", "Camera Source Start");
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e)
                {
                    // A camera that fails to open only logs the stack trace; the preview stays
                    // blank and no detections arrive.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // Stopping here pairs each start in surfaceCreated with a stop, so the camera is
                // started again when a new surface is created.
                cameraSource.stop();
            }
        });

        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Both purchase methods call this first, because it inflates the dialog and assigns the three
     * view fields that their network callbacks update.
     */
    private void displayQrCodeStatusDialog()
    {
        Log.i("INFO", "Display QR Code Status Dialog");
        // getView is non-null here because this runs only after onViewCreated, from the detection
        // runnable.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(view);

        // The dialog cannot be dismissed by Back or an outside tap; the only way out is the Close
        // button, which stays hidden until a result or an error arrives.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = view.findViewById(R.id.qr_code_status_description);
        progressBar = view.findViewById(R.id.progress_spinner_qr_code_status);
        // The spinner shows while a request or the status polling is pending; the callbacks hide
        // it when they reveal Close.
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = view.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // On success the flow goes either to the claim tickets screen or to the home tab;
                // on failure it returns to the screen that opened the scanner, with the original
                // parameters.
                if (washActivationSuccess)
                {
                    String enableSingleWashClaimTicketNavigation = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");

                    // Only the exact value "Y" in the app content styles turns on claim-ticket
                    // navigation; an empty or any other value goes to the home tab.
                    if ((!enableSingleWashClaimTicketNavigation.isEmpty()) && (enableSingleWashClaimTicketNavigation.equals("Y")))
                    {
                        ((TabsActivity) getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
                    }
                    else
                    {
                        // The home tab is taken to be the first child of the bottom button bar,
                        // and its tag is a TabsActivity.MenuItem that supplies both the fragment
                        // to show and the tab to highlight.
                        LinearLayout homeTab = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);
                        String fragmentName = ((TabsActivity.MenuItem) homeTab.getTag()).getFragmentId();
                        String menuItemId = ((TabsActivity.MenuItem) homeTab.getTag()).getMenuItemId();
                        ((TabsActivity) getActivity()).highlightSelectedTab(menuItemId);
                        ((TabsActivity) getActivity()).displayFragment(fragmentName, "", false, null);
                    }
                }
                else
                {
                    // The parameters come from the arguments again rather than the map captured in
                    // onViewCreated, which holds the same entries.
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Clears the stored pending automatic purchase after a successful activation. Setting the
     * check-in timestamp to 0 also turns off the timeout check in the detection runnable.
     */
    private void resetStoredParameters()
    {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        preferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
        preferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
        preferencesEditor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
        preferencesEditor.putLong("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);

        // commit writes synchronously, so the cleared values are on disk before any later screen
        // reads them.
        preferencesEditor.commit();
    }

    private void startTimer()
    {
        Log.i("INFO", "Start Timer");

        // The null guard means repeated calls never create a second timer; after stopTimer a new
        // one can be started.
        if (timer == null)
        {
            timer = new Timer();

            // The task runs on the timer's own background thread; getTransactionStatus only queues
            // a network request, and the replies are handled through
            // processTransactionStatusUpdate on the UI thread.
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    getTransactionStatus();
                }
            };

            int statusCheckFrequency = 1500;
            // The first poll runs after 1500 ms and then every 1500 ms, so with no completion the
            // polls go out at about 1.5 s, 3 s, 4.5 s and so on.
            timer.schedule(timerTask, statusCheckFrequency, statusCheckFrequency);
        }
    }

    private void stopTimer()
    {
        Log.i("INFO", "Stop Timer");

        if (timer != null)
        {
            // A cancelled Timer cannot be reused, so the field is cleared and startTimer builds a
            // new one next time.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Updates the status dialog from one poll reply. The message is shown on every poll, but the
     * flow ends only when transactionComplete is "Y"; otherwise the spinner stays and the timer
     * keeps polling.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
        Log.i("INFO", "Process Transaction Status Update");

        // Replies that arrive after the fragment has left its activity are ignored.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // these fields counts as not complete and not successful instead of throwing.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    String sWashActivationSuccess = jsonResponse.optString("washActivationSuccess");

                    // This local shadows the field; the field is changed only once the transaction
                    // is complete, so Close keeps its earlier value while polling continues.
                    boolean washActivationSuccess = sWashActivationSuccess.equals("Y");

                    responseMessage.setText(sResponseMessage);

                    if (sTransactionComplete.equals("Y"))
                    {
                        CarWashServicesQrCodeAutomaticScanFragment.this.washActivationSuccess = washActivationSuccess;

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (CarWashServicesQrCodeAutomaticScanFragment.this.washActivationSuccess)
                        {
                            // Only a successful completion clears the stored purchase; a failed
                            // one keeps it so the user can try again.
                            resetStoredParameters();
                        }

                        // Polling ends on completion whether or not the wash was activated.
                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode)
        {
            case 50000:
                // An empty results array, as when the request is interrupted, counts as a denial,
                // and the preview then stays hidden.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    Log.i("INFO", "Permission for CAMERA Granted");

                    // configureCamera is rerun so the permission check now passes and the preview
                    // is shown.
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");
                                configureCamera();
                            }
                        });
                    }
                    else
                    {
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                        configureCamera();
                    }
                }
                else
                {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }

                break;
            default:
        }
    }

    /**
     * Sends the whole purchase in one request and finishes the dialog from its single reply. The
     * endpoint is chosen by POS type, with the last branch as the fallback for any other value.
     */
    private void processAutomaticWashQrCodePurchaseSynchronous(final String qrCodeId)
    {
        Log.i("INFO", "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + qrCodeId + "]");
        // The dialog must exist before the request is queued, since both listeners write its view
        // fields.
        displayQrCodeStatusDialog();

        Bundle bundle = getArguments();
        @SuppressWarnings("unchecked") final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sOrderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID");
        final String sCarWashProgramId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        // localtime carries only the date in the device's default time zone, with no time of day.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String sCurrentDate = dateFormat.format(date);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location and email come from shared preferences, with an empty string when they are
        // missing.
        final String sLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String sUrl;

        if (sPosType.equals("mobilepos"))
        {
            sUrl = "https://www.washservice.example/ws/tunneldevice/processrequestpurchase.php";
        }
        else if (sPosType.equals("washddi"))
        {
            sUrl = "https://www.washservice.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
        }
        else if (sPosType.equals("quest"))
        {
            sUrl = "https://www.washservice.example/ws/quest/automaticwashactivation/processrequestpurchase.php";
        }
        else
        {
            sUrl = "https://www.washservice.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
        }

        // The eight fields are sent as a JSON object body, so the request goes out as a POST.
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sUserEmailAddress);
        postParameters.put("orderid", sOrderReferenceId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", sCurrentDate);
        postParameters.put("postype", sPosType);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + jsonResponse.toString() + "]");

                try
                {
                    // getBoolean throws when "error" is missing or not a boolean, which lands in
                    // the catch and shows the generic failure text.
                    boolean isError = jsonResponse.getBoolean("error");

                    if (!isError)
                    {
                        // The flag and the preferences reset come before reading responseMessage,
                        // so a success reply that lacks the message still counts as a success,
                        // even though the catch shows the generic text.
                        washActivationSuccess = true;
                        resetStoredParameters();

                        // Programs whose ID contains "vacuum" do not count toward the review
                        // prompts; for other programs both counters rise by one, for example from
                        // 2 to 3.
                        if (!sCarWashProgramId.contains("vacuum"))
                        {
                            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                            preferencesEditor.putInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (sharedPreferences.getInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1));
                            preferencesEditor.putInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (sharedPreferences.getInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1));
                            preferencesEditor.commit();
                        }
                    }

                    String sResponseMessage = jsonResponse.getString("responseMessage");
                    responseMessage.setText(sResponseMessage);

                    // Every outcome ends the same way: spinner hidden and Close shown, whatever
                    // the reply said.
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException jsonException)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + jsonException.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network or HTTP failures leave washActivationSuccess false, so Close returns the user to
        // the previous screen.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(postParameters), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Each request carries the app's access token in a custom header read from
                // AppManager when the request is sent.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off so every purchase reaches the server. The retry count below zero leaves
        // no retries, so a failed purchase is reported at once rather than resent.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /*
     * On success the returned transaction ID is polled by a local timer until the transaction completes
     */
    private void processAutomaticWashQrCodePurchaseAsynchronous(final String qrCodeId)
    {
        // The dialog is shown before the request so its view fields are set when the reply or the
        // later polls arrive.
        Log.i("INFO", "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + qrCodeId + "]");
        displayQrCodeStatusDialog();

        Bundle bundle = getArguments();
        @SuppressWarnings("unchecked") HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sOrderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String sPosType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String sCurrentDate = dateFormat.format(date);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String sUrl;

        // The exact first POS value gets its own endpoint; any other value falls back to the
        // second endpoint, matching the routing in getTransactionStatus.
        if (sPosType.equals("exacta"))
        {
            sUrl = "https://www.washservice.example/ws/exacta/washbaytriggerpurchase.php";
        }
        else
        {
            sUrl = "https://www.washservice.example/ws/unitec/washbaytriggerpurchase.php";
        }

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sUserEmailAddress);
        postParameters.put("orderid", sOrderReferenceId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", sCurrentDate);
        postParameters.put("postype", sPosType);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + jsonResponse.toString() + "]");

                try
                {
                    boolean isError = jsonResponse.getBoolean("error");

                    String sResponseMessage = jsonResponse.getString("responseMessage");
                    // The server's message is shown before the error check, so the user sees it
                    // both for failures and while polling starts.
                    responseMessage.setText(sResponseMessage);

                    if (isError)
                    {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A success reply must include a transactionId; without one the catch
                        // shows the generic failure text and no polling starts.
                        String transactionId = jsonResponse.getString("transactionId");
                        sTransactionId = transactionId;

                        // Polling starts only while the fragment is still attached; the spinner
                        // keeps running and Close stays hidden until a poll reports completion.
                        if (getActivity() != null)
                        {
                            startTimer();
                        }
                    }
                }
                catch (JSONException jsonException)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + jsonException.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(postParameters), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Runs on the timer thread every 1.5 seconds and queues one status request for the stored
     * transaction ID. Each reply goes to processTransactionStatusUpdate, which stops the timer
     * once the server reports completion.
     */
    private void getTransactionStatus()
    {
        Log.i("INFO", "Get Transaction Status");

        Bundle bundle = getArguments();
        // The POS type is read from the arguments on every tick so the status endpoint matches the
        // endpoint used for the purchase.
        HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPosType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        String sUrl;

        if (sPosType.equals("exacta"))
        {
            sUrl = "https://www.washservice.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else
        {
            sUrl = "https://www.washservice.example/ws/unitec/gettransactionstatus.php";
        }

        Map<String, String> postParameters = new HashMap<>();
        // The ID is the one stored from the asynchronous purchase reply; polling only starts after
        // it is set.
        postParameters.put("id", sTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed poll reveals the close button. The timer keeps running, so the next
                // tick tries again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
                if (getActivity() != null)
                {
                    // Volley delivers this callback on the main thread, so the button can be
                    // changed directly; the spinner keeps running, and Close still navigates as a
                    // failure because the flag was not set.
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(postParameters), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Each poll skips the cache so it sees the latest server state, and the negative retry
        // count means a failed poll is not resent, since the next tick sends a fresh one.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
