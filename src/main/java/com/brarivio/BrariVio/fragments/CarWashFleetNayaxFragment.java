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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fleet payment screen for a Nayax machine: shows the selected program and price, sends one
 * activation request, then polls the transaction status until the server reports a final step.
 */
public class CarWashFleetNayaxFragment extends Fragment
{
   // Class Variables
   Context context;
   FrameLayout frameLayout;   // Container Layout
   TextView transactionStatus;
   /**
    * Empty until the activation response returns a transaction id; polling sends whatever this
    * holds, so polling must only start after it is set.
    */
   String nayaxTransactionId = "";
   /**
    * Null whenever no polling is active; setupStatusCheckTimer relies on this to avoid starting a
    * second timer.
    */
   Timer timer;                       // Status check timer.
   ProgressBar progressBar;           // Spinner that indicates processing, hidden when the result becomes available.
   Button closeDialogButton;          // Close button to dismiss the dialog.
   Button activateMachineButton;      // Button that activates the process.
   CharSequence activateMachineButtonText;
   /**
    * Set once the transaction reaches a final outcome, the server rejects activation or a status
    * check fails; the Close button then returns to the check-in screen instead of letting the user
    * activate again.
    */
   boolean exitScreen = false;
   /**
    * Called when a fragment is first attached to its context.
    * onCreate(Bundle) will be called after this.
    * @param context
    */
   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      Log.i("INFO", "Inside CarWashFleetNayaxFragment onAttach(Context)...");
      // Both onAttach overloads forward here so that the context is stored on every API level.
      onAttachToContext(context);
   }

   /**
    * Deprecated in API 23 but must maintain compatibility with apps using API below 23.
    *
    * @param activity
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      Log.i("INFO", "Inside CarWashFleetNayaxFragment onAttach(Activity)...");

      onAttachToContext(activity);
   }

   private void onAttachToContext(Context context)
   {
      this.context = context;
   }

   /**
    * Called to do initial creation of a fragment.
    * Has access to any saved state in savedInstanceState for the fragment.
    * onCreateView(LayoutInflater, ViewGroup, Bundle) will be called after this.
    *
    * @param savedInstanceState Contains data most recently supplied in onSaveInstanceState(Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Log.i("INFO", "Inside CarWashFleetNayaxFragment onCreate...");
   }

   /**
    * Called to have the fragment instantiate its user interface view.
    * onViewCreated(View, Bundle) will be called after this.
    *
    * @param inflater Used to inflate any views in the fragment
    * @param container Parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view
    * @param savedInstanceState Contains data most recently supplied in onSaveInstanceState(Bundle)
    * @return Returns View for the fragment's UI, or null.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.i("INFO", "Inside CarWashFleetNayaxFragment onCreateView...");

      // attachToRoot is false because the fragment system adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.fragment_car_wash_fleet_nayax, container, false);
   }

   /**
    * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
    * onStart() will be called after this.
    *
    * @param view The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle)
    * @param savedInstanceState Contains data most recently supplied in onSaveInstanceState(Bundle)
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      Log.i("INFO", "Inside CarWashServicesNayaxFragment onViewCreated...");

      // A missing "styles" or "carwashfleet" entry or key throws JSONException and skips
      // everything after it, including the Activate button listener.
      try
      {
         // Get passed data.
         HashMap<String, String> hashMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
         String programName = hashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
         String programPrice = hashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE");
         String nayaxId = hashMap.get("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID");
         String currencySymbol = AppManager.getInstance().getCurrencySymbol();

         Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxId + "]");

         // Get view background image & blur settings.
         String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
         final ImageView imageView = new ImageView(view.getContext());

         // Assigned before the image load starts because the Picasso callback writes the
         // background onto this layout.
         frameLayout = view.findViewById(R.id.fragment_car_wash_fleet_nayax_container);

         // Picasso loads into an ImageView that is never shown; the view only holds the drawable
         // so it can be copied onto the frame layout as its background.
         Picasso.with(view.getContext())
            .load(viewBackgroundImageUrl)
            .into(imageView, new Callback()
            {
               @Override
               public void onSuccess()
               {
                  Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                  // Evaluate & apply blur setting for background image.
                  String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                  // Blur is applied when the setting is empty or exactly "Y"; any other value
                  // leaves the image unblurred.
                  if (viewBackgroundImageBlur.isEmpty() || (! viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y")))
                  {
                     try
                     {
                        // Blurring at a quarter size cuts pixel count by 16; for example,
                        // 1080x1920 is blurred at 270x480 and then scaled back up.
                        float scaleFactor = 0.25f;  // To improve memory and performance.

                        // This cast assumes Picasso placed a BitmapDrawable in the view.
                        Bitmap originalBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                           originalBitmap,
                           (int)((double)originalBitmap.getWidth() * (double)scaleFactor),
                           (int)((double)originalBitmap.getHeight() * (double)scaleFactor),
                           false
                        );

                        // Blur the bitmap.
                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                        // Scaling by 1/scaleFactor can land a pixel or two short of the original
                        // size because width and height were truncated to int when scaling down.
                        Bitmap blurredScaledUpBitmap = Bitmap.createScaledBitmap(
                           blurredBitmap,
                           (int)((double)blurredBitmap.getWidth() * (double)((1 / scaleFactor))),
                           (int)((double)blurredBitmap.getHeight() * (double)((1 / scaleFactor))),
                           false);

                        // Place blurred bitmap on image view and display on frame layout.
                        imageView.setImageBitmap(blurredScaledUpBitmap);
                        frameLayout.setBackground(imageView.getDrawable());
                     }
                     catch (OutOfMemoryError outOfMemoryError)
                     {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                        // When memory runs out, the unblurred image is used as the background so
                        // the screen is not left blank.
                        frameLayout.setBackground(imageView.getDrawable());
                     }
                  }
                  else
                  {
                     frameLayout.setBackground(imageView.getDrawable());
                  }
               }

               @Override
               public void onError()
               {
                  // On failure the layout keeps its default background.
                  Log.i("INFO", "Failed to Load Background Image with Picasso...");
               }
            });

         // Get the logo & insert into the view.
         String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
         ImageView myImageView = view.findViewById(R.id.img_car_wash_fleet_app_logo);

         Picasso.with(context).load(carWashLogoImageUrl).into(myImageView);

         // Set text items on the screen.
         TextView tvCarWashProgramName = view.findViewById(R.id.text_car_wash_fleet_program_name);
         TextView tvCarWashProgramDescription = view.findViewById(R.id.text_car_wash_services_item_description);

         tvCarWashProgramName.setText(programName);
         // The description view is also filled with the program name.
         tvCarWashProgramDescription.setText(programName);

         TextView tvCarWashPaymentAmount = view.findViewById(R.id.text_car_wash_fleet_payment_amount);
         tvCarWashPaymentAmount.setText(currencySymbol + programPrice + " (Charged to Account)");

         // Set up button to initiate the process.
         activateMachineButton = view.findViewById(R.id.button_activate_nayax_machine);
         activateMachineButtonText = activateMachineButton.getText();
         activateMachineButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               Log.i("INFO", "Pressed ACTIVATE");

               // Play click sound.
               view.playSoundEffect(SoundEffectConstants.CLICK);

               // Change the button text so it displays "Processing...".
               activateMachineButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_PROCESSING"));

               // Immediately disable the button so that the user cannot click again.
               activateMachineButton.setEnabled(false);

               // Notify the Nayax server.
               notifyNayax();
            }
         });
      }
      catch (JSONException e)
      {
         Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
      }
   }

   @Override
   public void onStart()
   {
      Log.i("INFO", "Inside CarWashServicesNayaxFragment onStart...");

      super.onStart();
   }

   @Override
   public void onStop()
   {
      Log.i("INFO", "Inside CarWashServicesNayaxFragment onStop...");

      super.onStop();
   }

   /**
    * Called when the fragment is no longer attached to its context.
    */
   @Override
   public void onDetach()
   {
      Log.i("INFO", "Inside CarWashServicesNayaxFragment onDetach...");

      super.onDetach();

      context = null;

      // Polling stops here so the timer does not keep sending requests after the fragment leaves
      // its activity.
      stopStatusCheckTimer();
   }

   private void displayTransactionStatusDialog()
   {
      Log.i("INFO", "Display Transaction Status Dialog");

      // getView() is null if the fragment has no view, which would throw here.
      getView().playSoundEffect(SoundEffectConstants.CLICK);

      final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

      // Inflate the layout, set to the dialog & show the dialog.
      View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
      transactionStatusDialog.setView(view);
      // The dialog can only be closed with the Close button, which stays hidden until a final
      // status or an error is shown.
      transactionStatusDialog.setCancelable(false);
      transactionStatusDialog.setCanceledOnTouchOutside(false);

      // Get ID's for components on the inflated layout.
      transactionStatus = view.findViewById(R.id.nayax_transaction_status_description);
      progressBar = view.findViewById(R.id.progress_spinner_nayax_transaction_status);
      progressBar.setVisibility(View.VISIBLE);

      closeDialogButton = view.findViewById(R.id.button_nayax_transaction_status_close);
      closeDialogButton.setVisibility(View.GONE);

      // Set onClick listener for the close button on the alert dialog.
      closeDialogButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            Log.i("INFO", "Pressed CLOSE");

            // Play click sound.
            view.playSoundEffect(SoundEffectConstants.CLICK);

            // Close dialog.
            transactionStatusDialog.dismiss();

            if (exitScreen)
            {
               // Return to the check-in screen.
               ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
            else
            {
               // Restore the button so the user can activate again.
               activateMachineButton.setText(activateMachineButtonText);
               activateMachineButton.setEnabled(true);
            }
         }
      });

      transactionStatusDialog.show();
   }

   private void setupStatusCheckTimer()
   {
      Log.i("INFO", "Setup Status Check Timer");

      if (timer == null)
      {
         // The first status check runs 1.5 s after scheduling and then again every 1.5 s, on the
         // Timer's background thread.
         timer = new Timer();

         TimerTask timerTask = new TimerTask()
         {
            @Override
            public void run()
            {
               // Runs off the UI thread; each tick queues a new request even if the previous one
               // has not answered yet.
               getTransactionStatus();
            }
         };

         // Schedule timer to run every 1.5 second.
         timer.schedule(timerTask, 1500, 1500);
      }
   }

   private void stopStatusCheckTimer()
   {
      Log.i("INFO", "Stop Status Check Timer");

      if (timer != null)
      {
         // Cancel stops future ticks but does not recall requests already queued, so a late
         // response can still reach processTransactionStatusUpdate.
         timer.cancel();
         timer = null;
      }
   }

   private void processTransactionStatusUpdate(JSONObject jsonResponse)
   {
      Log.i("INFO", "Process Transaction Status Update");

      // A response that arrives after the fragment detaches is dropped here, since there is no
      // activity to run UI updates on.
      if (getActivity() != null)
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               Log.i("INFO", "UI Thread Run Method");

               String chargeAmount;
               String currencySymbol = AppManager.getInstance().getCurrencySymbol();
               // An unknown or missing currentStep changes nothing, and polling continues.
               String currentStep = jsonResponse.optString("currentStep");
               String statusText = "";

               if (currentStep.equals("NOTIFY_SENT"))
               {
                  statusText = jsonResponse.optString("responseMessage");
                  statusText = (statusText.isEmpty() ? "Contacting Machine..." : statusText);

                  transactionStatus.setText(statusText);
               }
               else if (currentStep.equals("AUTHORIZATION_RECEIVED"))
               {
                  statusText = jsonResponse.optString("responseMessage");
                  statusText = (statusText.isEmpty() ? "Please refer to the machine and select your item(s)..." : statusText);

                  transactionStatus.setText(statusText);
               }
               else if (currentStep.equals("SETTLEMENT_RECEIVED"))
               {
                  // SETTLEMENT_RECEIVED, CANCEL_RECEIVED, REFUND_RECEIVED, SALE_RECEIVED and
                  // SALE_END_NOTIFICATION_RECEIVED are final: each one shows Close and stops the
                  // timer.
                  exitScreen = true;

                  chargeAmount = jsonResponse.optString("chargeAmount");
                  // A missing charge, or a value containing "null", is shown as 0.00; any other
                  // text that is not a number throws NumberFormatException in Double.valueOf.
                  chargeAmount = (chargeAmount.isEmpty() || chargeAmount.contains("null") ? "0.00" : chargeAmount);

                  // Locale.US keeps a dot as the decimal separator; for example, "12.5" is shown
                  // as 12.50.
                  statusText = "Thank you for your purchase! Total amount charged to your company's fleet account is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";

                  transactionStatus.setText(statusText);
                  progressBar.setVisibility(View.GONE);
                  closeDialogButton.setVisibility(View.VISIBLE);

                  // Refresh the account balance.
                  ((TabsActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                  stopStatusCheckTimer();
               }
               else if (currentStep.equals("CANCEL_RECEIVED"))
               {
                  exitScreen = true;

                  transactionStatus.setText("Transaction cancelled...");
                  progressBar.setVisibility(View.GONE);
                  closeDialogButton.setVisibility(View.VISIBLE);

                  stopStatusCheckTimer();
               }
               else if (currentStep.equals("REFUND_RECEIVED"))
               {
                  exitScreen = true;

                  transactionStatus.setText("Transaction refunded...");
                  progressBar.setVisibility(View.GONE);
                  closeDialogButton.setVisibility(View.VISIBLE);

                  stopStatusCheckTimer();
               }
               else if (currentStep.equals("SALE_RECEIVED"))
               {
                  exitScreen = true;

                  chargeAmount = jsonResponse.optString("chargeAmount");
                  chargeAmount = (chargeAmount.isEmpty() || chargeAmount.contains("null") ? "0.00" : chargeAmount);

                  statusText = "Thank you for your purchase! Total amount charged to your company's fleet account is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";

                  transactionStatus.setText(statusText);
                  progressBar.setVisibility(View.GONE);
                  closeDialogButton.setVisibility(View.VISIBLE);

                  // Refresh the account balance.
                  ((TabsActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                  stopStatusCheckTimer();
               }
               else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED"))
               {
                  exitScreen = true;

                  statusText = "Thank you for your purchase!";

                  transactionStatus.setText(statusText);
                  progressBar.setVisibility(View.GONE);
                  closeDialogButton.setVisibility(View.VISIBLE);

                  stopStatusCheckTimer();
               }
            }
         });
      }
   }

   /** Notify the Nayax server. */
   private void notifyNayax()
   {
      Log.i("INFO", "Notify Nayax");

      // The dialog is shown before the request because both callbacks write to its views.
      displayTransactionStatusDialog();

      // Get data passed by the calling screen.
      HashMap<String, String> hashMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
      String nayaxMachineId = hashMap.get("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID");
      String programId = hashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");

      // Get the current date (mobile device's local date) for the transaction.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      // This sends only the device's local calendar date in yyyy-MM-dd form, without a time of
      // day.
      String localTime = dateFormat.format(new Date());

      // Get common fields for the web service.
      SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

      // An empty string is sent if the location or email was never stored.
      String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
      String userEmail = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

      // Post parameters.
      Map<String, String> postParameters = new HashMap<>();
      postParameters.put("appid", AppManager.getInstance().getAppId());
      postParameters.put("locationid", locationId);
      postParameters.put("email", userEmail);                // User's e-mail address.
      postParameters.put("nayaxid", nayaxMachineId);
      postParameters.put("programid", programId);
      postParameters.put("localtime", localTime);

      Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>()
      {
         @Override
         public void onResponse(JSONObject response)
         {
            Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

            try
            {
               boolean error = response.getBoolean("error");
               String transactionId;

               if (error)
               {
                  String errorMessage = response.getString("errorMessage");

                  // Display error message.
                  transactionStatus.setText(errorMessage);
                  progressBar.setVisibility(View.GONE);
                  closeDialogButton.setVisibility(View.VISIBLE);
                  // On a server-reported error, exitScreen is true; the JSON and network error
                  // paths below leave it false, so Close re-enables the Activate button there.
                  exitScreen = true;
               }
               else
               {
                  // Start a (1.5 second) timer to check for the transaction status.
                  transactionId = response.getString("transactionId");
                  nayaxTransactionId = transactionId;    // Stores the transaction id for later retrieval when checking the status.
                  // The id must be stored before the timer starts because each poll reads
                  // nayaxTransactionId.
                  if (getActivity() != null)
                  {
                     setupStatusCheckTimer();
                  }
               }
            }
            catch (JSONException e)
            {
               Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

               transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
               progressBar.setVisibility(View.GONE);
               closeDialogButton.setVisibility(View.VISIBLE);
            }
         }
      };

      Response.ErrorListener onError = new Response.ErrorListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
            // No network response is available on timeouts and connection failures.
            int statusCode = (error.networkResponse != null ? error.networkResponse.statusCode : 0);
            String rawData = (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "");

            Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

            transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
            progressBar.setVisibility(View.GONE);
            closeDialogButton.setVisibility(View.VISIBLE);
         }
      };

      // Create the request.
      JsonObjectRequest jsonRequest = new JsonObjectRequest("https://ws.fleet-services.example/ws/nayax/notifyfleet.php", new JSONObject(postParameters), onSuccess, onError)
      {
         @Override
         public Map<String, String> getHeaders() throws AuthFailureError
         {
            Map<String,String> params = new HashMap<>();
            params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
            return params;
         }
      };
      jsonRequest.setShouldCache(false);
      // A zero timeout with no retries keeps Volley from sending the activation again, so the
      // machine is not activated twice.
      jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

      // Add the request to the queue.
      AppManager.getInstance().httpRequestQueue.add(jsonRequest);

      Log.i("INFO", "Invoked Web Service at URL [https://ws.fleet-services.example/ws/nayax/notifyfleet.php], Post Parameters [" + postParameters.toString() + "]");
   }

   private void getTransactionStatus()
   {
      Log.i("INFO", "Get Transaction Status");

      // Post Parameters.
      Map<String, String> postParameters = new HashMap<>();
      postParameters.put("id", nayaxTransactionId);

      Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>()
      {
         @Override
         public void onResponse(JSONObject response)
         {
            Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

            processTransactionStatusUpdate(response);
         }
      };

      Response.ErrorListener onError = new Response.ErrorListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
            // No network response is available on timeouts and connection failures.
            int statusCode = (error.networkResponse != null ? error.networkResponse.statusCode : 0);
            String rawData = (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "");

            Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

            if (getActivity() != null)
            {
               exitScreen = true;
               closeDialogButton.setVisibility(View.VISIBLE);
            }
         }
      };

      // Create the request.
      JsonObjectRequest jsonRequest = new JsonObjectRequest("https://ws.fleet-services.example/ws/nayax/gettransactionstatus.php", new JSONObject(postParameters), onSuccess, onError)
      {
         @Override
         public Map<String, String> getHeaders() throws AuthFailureError
         {
            Map<String,String> params = new HashMap<>();
            params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
            return params;
         }
      };
      jsonRequest.setShouldCache(false);
      // Polls are also never retried; a failed poll shows Close and the next timer tick tries
      // again.
      jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

      // Add the request to the queue.
      AppManager.getInstance().httpRequestQueue.add(jsonRequest);

      Log.i("INFO", "Invoked Web Service at URL [https://ws.fleet-services.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + postParameters.toString() + "]");
   }
}
