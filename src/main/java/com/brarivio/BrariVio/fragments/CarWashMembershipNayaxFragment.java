/*
 * Runs one paid machine activation for a selected wash program. It shows the program, sets a
 * background image (blurred unless the styles say otherwise) and a logo, then waits for Activate.
 * Activate opens a status dialog that cannot be cancelled and posts the machine, service, program,
 * location and user details to a notify web service. A successful reply stores a transaction id in
 * a field, and a Timer then polls a status web service with that id about every 1500 ms, handing
 * each reply to processTransactionStatusUpdate on the UI thread. The dialog views, the transaction
 * id, the timer and the exitScreen flag are fields shared by these steps, so the dialog is built
 * before any reply can be handled.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
public class CarWashMembershipNayaxFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and cleared in onDetach. The logo load and the status dialog
     * builder read it, so both rely on the fragment being attached.
     */
    Context context;

    //----------------------------------------------
    // UI
    Button activateMachineButton;
    /**
     * Holds the original Activate caption, saved before a tap replaces it with the processing
     * text, so Close can put it back.
     */
    CharSequence activateMachineButtonText;
    /**
     * These dialog views are reassigned each time the status dialog is built. The notify handlers
     * and processTransactionStatusUpdate then write to whichever dialog was built last.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Receives the background drawable once Picasso has finished loading it.
     */
    FrameLayout frameLayout;

    //----------------------------------------------
    // Transaction / Status

    String nayaxTransactionId = "";             // This is returned by the Nayax "notify" web service call
    /**
     * Decides what Close does: true moves to the check-in screen, false keeps the user here with
     * Activate enabled again. Nothing here sets it back to false.
     */
    boolean exitScreen = false;

    //----------------------------------------------
    // Timers

    Timer timer;


    //==============================================================================================
    @Override
    public void onAttach(Context context)
    {
        // Both overloads pass to onAttachToContext, so the context field is set whichever one the
        // platform calls. When both run, the same host is simply stored twice.
        super.onAttach( context );
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onAttach(Context)..." );
        onAttachToContext( context );
    }

    //----------------------------------------------
    @SuppressWarnings( "deprecation" )
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach( activity );
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onAttach(Activity)..." );
        onAttachToContext( activity );
    }

    //----------------------------------------------
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    //==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onCreate..." );
    }

    //==============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //----------------------------------------------
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onCreateView..." );

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate( com.brarivio.BrariVio.R.layout.fragment_car_wash_membership_nayax, container, false );

        return view;
    }

    //==============================================================================================
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        //----------------------------------------------
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onViewCreated..." );

        //----------------------------------------------
        try
        {
            //----------------------------------------------
            // Setup views

            // Retrieve values from bundle
            Bundle bundle = getArguments();
            // Expects the arguments Bundle to carry a String-to-String HashMap under this key.
            // notifyNayax reads the same map again when Activate is pressed.
            HashMap<String, String> fragmentParametersMap = (HashMap<String, String>) bundle.getSerializable( "BUNDLE_PARAMETERS_MAP" );
            String selectedProgramName = fragmentParametersMap.get( "com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME" );
            String selectedProgramPrice = fragmentParametersMap.get( "com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE" );
            String nayaxMachineId = fragmentParametersMap.get( "com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID" );
            Log.i( "INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]" );

            // Set background image
            JSONObject stylesJSONObject = com.brarivio.BrariVio.utilities.AppManager.getInstance().appContent.getJSONObject( "styles" );
            // getString throws JSONException when the key is missing. The catch below then skips
            // all remaining setup, including the Activate listener.
            final String backgroundImageOverrideURL = stylesJSONObject.getString( "viewBackgroundImageUrl" );
            // This ImageView is never added to the layout. It only holds the decoded image so that
            // its drawable can become the container's background.
            final ImageView backgroundImageView = new ImageView( view.getContext() );
            frameLayout = view.findViewById( R.id.fragment_car_wash_membership_nayax_container );
            // Picasso loads asynchronously and calls back on the main thread. On failure nothing
            // is set, so the container keeps whatever background its layout gives it.
            Picasso.with( view.getContext() ).load( backgroundImageOverrideURL ).into( backgroundImageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    //----------------------
                    // Loaded Uri
                    Log.i( "INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageOverrideURL + "]" );

                    //----------------------
                    // Should screen be blurred?
                    String imageBlur = com.brarivio.BrariVio.utilities.AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "viewBackgroundImageBlur" );
                    // optString yields an empty string when the key is absent, so blur is on by
                    // default. An empty value or "Y" blurs, while any other value, such as "N",
                    // shows the image as is.
                    if ( imageBlur.isEmpty() || ( imageBlur.isEmpty() == false && imageBlur.equals( "Y" ) ) )
                    {
                        // Only OutOfMemoryError is caught. The fallback still finds the unblurred
                        // drawable in the ImageView, because setImageBitmap runs only after every
                        // allocation has succeeded.
                        try
                        {
                            //----------------------
                            // Convert image to bitmap
                            BitmapDrawable bitmapDrawable = ( BitmapDrawable ) backgroundImageView.getDrawable();
                            // blurImage works on a quarter-size copy, a sixteenth of the pixels,
                            // and scaling back up by four spreads the blur further. Example: 1080
                            // x 1920 becomes 270 x 480; if blurImage keeps that size, the result
                            // returns to 1080 x 1920. A width of 1081 truncates to 270 and comes
                            // back as 1080.
                            Bitmap bitmap = bitmapDrawable.getBitmap();

                            //----------------------
                            // Scale down bitmap
                            Bitmap scaledDownBitmap = Bitmap.createScaledBitmap( bitmap, ( int ) ( bitmap.getWidth() * 0.25 ), ( int ) ( bitmap.getHeight() * 0.25 ), false );

                            //----------------------
                            // Blur scaled down bitmap
                            Bitmap blurredScaledDownBitmap = com.brarivio.BrariVio.utilities.AppManager.getInstance().blurImage( scaledDownBitmap );

                            //----------------------
                            // Scale up bitmap to original size
                            Bitmap blurredScaledDownBitmapScaledUp = Bitmap.createScaledBitmap( blurredScaledDownBitmap, ( int ) ( blurredScaledDownBitmap.getWidth() * 4.0 ), ( int ) ( blurredScaledDownBitmap.getHeight() * 4.0 ), false );

                            //----------------------
                            // Set background image
                            backgroundImageView.setImageBitmap( blurredScaledDownBitmapScaledUp );

                            //----------------------
                            // Set background
                            frameLayout.setBackground( backgroundImageView.getDrawable() );

                        }
                        catch (java.lang.OutOfMemoryError exception)
                        {
                            //----------------------
                            // Do not apply a blur to the background image and just display if asis
                            Log.e( "ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]" );

                            frameLayout.setBackground( backgroundImageView.getDrawable() );
                        }
                    }
                    else
                    {
                        //----------------------
                        // Do not apply a blur to the background image and just display if asis
                        frameLayout.setBackground( backgroundImageView.getDrawable() );
                    }
                }

                @Override
                public void onError()
                {
                    // Logged only; the screen carries on without the remote background.
                    Log.i( "INFO", "Failed to Load Background Image with Picasso..." );
                }
            } );

            // Set logo
            JSONObject carWashMembershipJSONObject = com.brarivio.BrariVio.utilities.AppManager.getInstance().appContent.getJSONObject( "carwashmembership" );
            // Follows the same rule as the background: a missing key jumps to the catch and leaves
            // the texts and the Activate button unset.
            final String appLogoImageOverrideURL = carWashMembershipJSONObject.getString( "carWashLogoImageUrl" );
            final ImageView appLogoImageView = view.findViewById( R.id.img_car_wash_membership_app_logo );
            // Uses the context field rather than the view's, so it depends on onAttach having run.
            Picasso.with( context ).load( appLogoImageOverrideURL ).into( appLogoImageView );

            // Set screen UI items
            TextView carWashMembershipProgramNameTextView = view.findViewById( com.brarivio.BrariVio.R.id.text_car_wash_membership_program_name );
            TextView carWashMembershipProgramDescriptionTextView = view.findViewById( com.brarivio.BrariVio.R.id.text_car_wash_services_item_description );
            carWashMembershipProgramNameTextView.setText( selectedProgramName );
            carWashMembershipProgramDescriptionTextView.setText( selectedProgramName );

            // Setup buttons
            activateMachineButton = view.findViewById( R.id.button_activate_nayax_machine );
            activateMachineButtonText = activateMachineButton.getText();
            // Setting this listener is the last step of setup, so any JSON failure above leaves
            // the button without a click action.
            activateMachineButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i( "INFO", "Pressed ACTIVATE" );
                    v.playSoundEffect( SoundEffectConstants.CLICK );

                    activateMachineButton.setText( com.brarivio.BrariVio.utilities.AppManager.getLocalizedString( "com.brarivio.BrariVio.STRING_PROCESSING" ) );
                    // The button stays disabled after the tap so a second press cannot send a
                    // second notify for the same purchase; Close enables it again after a failure.
                    activateMachineButton.setEnabled( false );
                    // notifyNayax builds the status dialog before queueing the request, so the
                    // dialog views exist by the time either reply handler runs.
                    notifyNayax();
                }
            } );
        }
        catch (JSONException exception)
        {
            // Views set up before the failing key keep their state; everything after it is
            // skipped.
            Log.e( "ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]" );
        }
    }

    //==============================================================================================
    @Override
    public void onStart()
    {
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onStart..." );
        super.onStart();
    }

    //==============================================================================================
    @Override
    public void onStop()
    {
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onStop..." );
        super.onStop();
    }

    //==============================================================================================
    @Override
    public void onDetach()
    {
        //----------------------------------------------
        Log.i( "INFO", "Inside CarWashMembershipNayaxFragment onDetach..." );
        super.onDetach();
        // Clearing context and stopping the timer stop new polls once the fragment leaves its
        // activity. A poll already in flight may still answer, but both poll handlers check
        // getActivity and drop the reply.
        context = null;
        stopStatusCheckTimer();
    }

    //==============================================================================================
    private void displayTransactionStatusDialog()
    {
        //----------------------------------------------
        Log.i( "INFO", "Display Transaction Status Dialog" );
        // getView() is available here because this method is reached only from the Activate tap on
        // the fragment's own view.
        getView().playSoundEffect( SoundEffectConstants.CLICK );

        //----------------------------------------------
        // Dialog and layout
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder( context ).create();

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        LayoutInflater dialogLayoutInflater = getActivity().getLayoutInflater();
        View nayaxTransactionStatusView = dialogLayoutInflater.inflate( com.brarivio.BrariVio.R.layout.dialog_nayax_transaction_status, null );
        transactionStatusDialog.setView( nayaxTransactionStatusView );
        // Neither the back key nor an outside touch closes the dialog, so the Close button is the
        // only way to dismiss it.
        transactionStatusDialog.setCancelable( false );
        transactionStatusDialog.setCanceledOnTouchOutside( false );

        // Find views by their ID's
        transactionStatus = nayaxTransactionStatusView.findViewById( com.brarivio.BrariVio.R.id.nayax_transaction_status_description );
        progressBar = nayaxTransactionStatusView.findViewById( com.brarivio.BrariVio.R.id.progress_spinner_nayax_transaction_status );
        // Initial waiting state: the spinner is shown and Close stays hidden until a final status
        // or an error reveals it.
        progressBar.setVisibility( View.VISIBLE );
        closeDialogButton = nayaxTransactionStatusView.findViewById( com.brarivio.BrariVio.R.id.button_nayax_transaction_status_close );
        closeDialogButton.setVisibility( View.GONE );

        closeDialogButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i( "INFO", "Pressed CLOSE" );
                v.playSoundEffect( SoundEffectConstants.CLICK );
                transactionStatusDialog.dismiss();

                // exitScreen is true only after a final status, a server-reported error or a failed
                // status check; after a network or parse error Close dismisses the dialog and the
                // user stays on this screen and can activate again.
                if ( exitScreen == true )
                {
                    ( ( com.brarivio.BrariVio.activities.TabsActivity ) getActivity() ).displayFragment( "CarWashMembershipCheckIn", "", false, null );
                }
                else
                {
                    // Restores the caption saved in onViewCreated so the user can try again.
                    activateMachineButton.setText( activateMachineButtonText );
                    activateMachineButton.setEnabled( true );
                }
            }
        } );

        //----------------------------------------------
        // Show dialog
        transactionStatusDialog.show();

    }

    //==============================================================================================
    private void setupStatusCheckTimer()
    {
        //----------------------------------------------
        Log.i( "INFO", "Setup Status Check Timer" );

        // The null guard stops a second call from starting a second polling Timer while one is
        // active.
        if ( timer == null )
        {
            // java.util.Timer runs its tasks on its own background thread, so getTransactionStatus
            // is called off the UI thread.
            timer = new Timer();
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Only queues a request; the reply comes back later through Volley listeners.
                    getTransactionStatus();
                }
            };

            // Fixed-delay schedule: the first poll goes out 1500 ms after the notify reply, then
            // about every 1500 ms (roughly 3000 ms, 4500 ms and so on). Each poll fires without
            // waiting for the previous reply, so several can be in flight at once.
            timer.schedule( timerTask, 1500, 1500 );
        }
    }

    //==============================================================================================
    private void stopStatusCheckTimer()
    {
        //----------------------------------------------
        Log.i( "INFO", "Stop Status Check Timer" );

        if ( timer != null )
        {
            // A cancelled Timer cannot schedule again, so the field is nulled to let
            // setupStatusCheckTimer create a fresh one. A second call finds null and does nothing.
            timer.cancel();
            timer = null;
        }
    }

    //==============================================================================================
    private void processTransactionStatusUpdate( final JSONObject jsonResponse )
    {
        //----------------------------------------------
        Log.i( "INFO", "Process Transaction Status Update" );
        // A null activity means the fragment has detached, and the reply is ignored.
        if ( getActivity() != null )
        {
            // The status views may only be changed on the main thread, so the update is posted
            // there whichever thread delivered the reply.
            getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    //----------------------------------------------
                    Log.i( "INFO", "UI Thread Run Method" );

                    //----------------------------------------------
                    // Parse data from JSON
                    String currencySymbol = com.brarivio.BrariVio.utilities.AppManager.getInstance().getCurrencySymbol();
                    // optString turns a missing field into an empty string. An absent or unknown
                    // step therefore matches no branch, changes nothing and leaves polling
                    // running.
                    String currentStep = jsonResponse.optString( "currentStep" );
                    String responseMessage = jsonResponse.optString( "responseMessage" );

                    // The first two steps are interim. They only change the text, using the
                    // server's message when one is sent, and leave the spinner and the timer
                    // going.
                    if ( currentStep.equals( "NOTIFY_SENT" ) )
                    {
                        if ( responseMessage.isEmpty() )
                        {
                            responseMessage = "Contacting Machine...";
                        }
                        transactionStatus.setText( responseMessage );
                    }
                    else if ( currentStep.equals( "AUTHORIZATION_RECEIVED" ) )
                    {
                        if ( responseMessage.isEmpty() )
                        {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }
                        transactionStatus.setText( responseMessage );
                    }
                    else if ( currentStep.equals( "SETTLEMENT_RECEIVED" ) )
                    {
                        // Each final step follows one pattern: set exitScreen, show fixed text
                        // (any responseMessage is ignored), hide the spinner, reveal Close and
                        // stop the timer. Settlement and sale also ask TabsActivity to refresh the
                        // account balance; cancel, refund and sale-end do not.
                        exitScreen = true;
                        transactionStatus.setText( "Thank you for stopping by today. We look forward to seeing you soon!" );
                        progressBar.setVisibility( View.GONE );
                        closeDialogButton.setVisibility( View.VISIBLE );

                        // Update account balance
                        ( ( com.brarivio.BrariVio.activities.TabsActivity ) getActivity() ).getAppContent( "com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH" );

                        // Stop timer
                        stopStatusCheckTimer();
                    }
                    else if ( currentStep.equals( "CANCEL_RECEIVED" ) )
                    {
                        exitScreen = true;
                        transactionStatus.setText( "Transaction cancelled..." );
                        progressBar.setVisibility( View.GONE );
                        closeDialogButton.setVisibility( View.VISIBLE );

                        // Stop timer
                        stopStatusCheckTimer();
                    }
                    else if ( currentStep.equals( "REFUND_RECEIVED" ) )
                    {
                        exitScreen = true;
                        transactionStatus.setText( "Transaction refunded..." );
                        progressBar.setVisibility( View.GONE );
                        closeDialogButton.setVisibility( View.VISIBLE );

                        // Stop timer
                        stopStatusCheckTimer();
                    }
                    else if ( currentStep.equals( "SALE_RECEIVED" ) )
                    {
                        // Same outcome as settlement, including the balance refresh.
                        exitScreen = true;
                        transactionStatus.setText( "Thank you for stopping by today. We look forward to seeing you soon!" );
                        progressBar.setVisibility( View.GONE );
                        closeDialogButton.setVisibility( View.VISIBLE );

                        // Update account balance
                        ( ( com.brarivio.BrariVio.activities.TabsActivity ) getActivity() ).getAppContent( "com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH" );

                        // Stop timer
                        stopStatusCheckTimer();
                    }
                    else if ( currentStep.equals( "SALE_END_NOTIFICATION_RECEIVED" ) )
                    {
                        // Same message as a sale, but without the balance refresh.
                        exitScreen = true;
                        transactionStatus.setText( "Thank you for stopping by today. We look forward to seeing you soon!" );
                        progressBar.setVisibility( View.GONE );
                        closeDialogButton.setVisibility( View.VISIBLE );

                        // Stop timer
                        stopStatusCheckTimer();
                    }
                }
            } );
        }
    }

    //==============================================================================================
    private void notifyNayax()
    {
        //----------------------------------------------
        Log.i( "INFO", "Notify Nayax" );

        //----------------------------------------------
        displayTransactionStatusDialog();

        //----------------------------------------------
        Bundle bundle = getArguments();
        // Reads the same arguments map as onViewCreated. Here it takes the service and program ids
        // as well as the machine id.
        HashMap<String, String> fragmentParametersMap = ( HashMap<String, String> ) bundle.getSerializable( "BUNDLE_PARAMETERS_MAP" );
        String machineId = fragmentParametersMap.get( "com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID" );
        String serviceId = fragmentParametersMap.get( "com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID" );
        String programId = fragmentParametersMap.get( "com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID" );
        // Holds only the date, in yyyy-MM-dd form, using the device's default time zone and
        // locale.
        String localTime = new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );

        //----------------------------------------------
        SharedPreferences sharedPreferences = com.brarivio.BrariVio.utilities.AppManager.getInstance().getSharedPreferences( "com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        // Missing preferences fall back to empty strings and are sent that way rather than left
        // out.
        String locationId = sharedPreferences.getString( "com.brarivio.BrariVio.KEY_LOCATION_ID", "" );
        String emailAddress = sharedPreferences.getString( "com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "" );

        //----------------------------------------------
        final Map< String, String > postParameters = new HashMap<>();
        // All seven values are strings and become the fields of the JSON request body.
        postParameters.put( "appid", com.brarivio.BrariVio.utilities.AppManager.getInstance().getAppId() );
        postParameters.put( "locationid", locationId );
        postParameters.put( "email", emailAddress );
        postParameters.put( "nayaxid", machineId );
        postParameters.put( "serviceid", serviceId );
        postParameters.put( "programid", programId );
        postParameters.put( "localtime", localTime );


        //----------------------------------------------
        // Setup the web service call
        Response.Listener< JSONObject > responseHandler = new Response.Listener< JSONObject >()
        {
            // Handles the notify reply. It writes to the dialog views built just before the
            // request was queued.
            @Override
            public void onResponse(JSONObject response)
            {
                //----------------------------------------------
                Log.i( "INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]" );

                //----------------------------------------------
                try
                {
                    //----------------------------------------------
                    // Parse response
                    boolean error = response.getBoolean( "error" );

                    // A server-reported failure shows the server's own message and sets
                    // exitScreen, so Close leaves the screen instead of offering another try.
                    if ( error == true )
                    {
                        //----------------------------------------------
                        // Error Occurred
                        String errorMessage = response.getString( "errorMessage" );

                        // Display error and cancel..
                        transactionStatus.setText( errorMessage );
                        progressBar.setVisibility( View.GONE );
                        closeDialogButton.setVisibility( View.VISIBLE );
                        exitScreen = true;
                    }
                    else
                    {
                        //----------------------------------------------
                        // Save the transaction Id to use for subsequent calls
                        String nayaxTransactionIdYo = response.getString( "transactionId" );
                        // Shared with getTransactionStatus, which sends it as the id of every
                        // poll. The timer starts only after this assignment, so no poll goes out
                        // with the empty initial value.
                        nayaxTransactionId = nayaxTransactionIdYo;

                        //----------------------------------------------
                        // Kickoff Timer
                        if ( getActivity() != null )
                        {
                            // Skipped when the fragment detached before the reply arrived, so no
                            // polling starts for a screen that has gone.
                            setupStatusCheckTimer();
                        }
                    }

                }
                catch (JSONException exception)
                {
                    // Reached when the error, errorMessage or transactionId field is missing or
                    // has the wrong type.
                    Log.i( "INFO", "Error Parsing JSON (Notify Nayax)... Message [" + exception.getMessage() + "]" );

                    // Display error and cancel..
                    transactionStatus.setText( "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues." );
                    progressBar.setVisibility( View.GONE );
                    closeDialogButton.setVisibility( View.VISIBLE );
                }
            }
        };

        //----------------------------------------------
        Response.ErrorListener errorHandler = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError error)
            {
                //----------------------------------------------
                Log.i( "INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "]," + " Network Response Status Code [" + ( error.networkResponse != null ? error.networkResponse.statusCode : "" ) + "], Raw Data [" + ( error.networkResponse != null ? new String( error.networkResponse.data ) : "" ) + "]" );

                // Display error and cancel..
                transactionStatus.setText( "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues." );
                // Network failures and HTTP error statuses land here. The log above includes the
                // status code and body only when a networkResponse came back.
                progressBar.setVisibility( View.GONE );
                closeDialogButton.setVisibility( View.VISIBLE );
            }
        };

        //----------------------------------------------
        String url = "https://www.vendor-services.example/ws/nayax/notify.php";
        // With a non-null body, this Volley constructor sends a POST whose body is the parameter
        // map as a JSON object.
        JSONObject jsonRequest = new JSONObject( postParameters );
        JsonObjectRequest request = new JsonObjectRequest( url, jsonRequest, responseHandler, errorHandler );
        // Caching is off so each activation reaches the server.
        request.setShouldCache( false );
        // A maximum of -1 retries leaves no retry attempt, so Volley never resends a failed notify
        // on its own.
        request.setRetryPolicy( new DefaultRetryPolicy( 0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        // Queued on the shared AppManager request queue; the reply arrives through the two
        // listeners above.
        com.brarivio.BrariVio.utilities.AppManager.getInstance().httpRequestQueue.add( request );

        //----------------------------------------------
        Log.i( "INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]" );
    }

    //==============================================================================================
    private void getTransactionStatus()
    {
        //----------------------------------------------
        Log.i( "INFO", "Get Transaction Status" );

        //----------------------------------------------
        final Map< String, String > postParameters = new HashMap<>();
        // Carries the id saved from the notify reply as the single field of the JSON body.
        postParameters.put( "id", nayaxTransactionId );

        //----------------------------------------------
        // Setup the web service call
        Response.Listener< JSONObject > responseHandler = new Response.Listener< JSONObject >()
        {
            // Every poll reply, final or not, goes to processTransactionStatusUpdate, which also
            // decides when polling stops.
            @Override
            public void onResponse(JSONObject response)
            {
                //----------------------------------------------
                Log.i( "INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]" );

                //----------------------------------------------
                // Parse response
                processTransactionStatusUpdate( response );


            }
        };

        //----------------------------------------------
        Response.ErrorListener errorHandler = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError error)
            {
                //----------------------------------------------
                Log.i( "INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]," + " Network Response Status Code [" + ( error.networkResponse != null ? error.networkResponse.statusCode : "" ) + "], Raw Data [" + ( error.networkResponse != null ? new String( error.networkResponse.data ) : "" ) + "]" );
                // Drops the error once the fragment has detached.
                if ( getActivity() != null )
                {
                    // The spinner and message stay as they were and the timer is not stopped here.
                    // A later successful poll can therefore still update the dialog.
                    exitScreen = true;
                    closeDialogButton.setVisibility( View.VISIBLE );
                }
            }
        };

        //----------------------------------------------
        String url = "https://www.vendor-services.example/ws/nayax/gettransactionstatus.php";
        // As with notify, a non-null body makes this a POST carrying the JSON object.
        JSONObject jsonRequest = new JSONObject( postParameters );
        JsonObjectRequest request = new JsonObjectRequest( url, jsonRequest, responseHandler, errorHandler );
        request.setShouldCache( false );
        // Each poll is sent once with no retry; the next tick 1500 ms later acts as the retry. A
        // failed poll shows Close.
        request.setRetryPolicy( new DefaultRetryPolicy( 0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        com.brarivio.BrariVio.utilities.AppManager.getInstance().httpRequestQueue.add( request );

        //----------------------------------------------
        Log.i( "INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]" );
    }

}
