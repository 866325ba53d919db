/*
 * Shows a purchased car wash program and a button that opens the QR code scan screen. When its
 * view is created it reads order details from the parameter map in its arguments, saves them in
 * shared preferences, and decides whether the scan button starts enabled. The button starts
 * enabled when no earlier order reference was stored. Otherwise a Volley POST asks the server for
 * the POS type, and the button is enabled only when that reply arrives. refreshView applies the
 * enabled flag and picks the button background, which can be a gradient built from content style
 * colors.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

  /**
   * Set when the fragment attaches and cleared in onDetach. Picasso and the animation loading in
   * onViewCreated use it, so that code depends on the fragment being attached.
   */
  Context context;
  FrameLayout frameLayout;


  private Button scanQrCodeButton;
  /**
   * Read by refreshView. It becomes true either in onViewCreated, when no earlier order reference
   * is stored, or when the server reply holds a posType. It is never set back to false here.
   */
  private boolean scanQrCodeButtonEnabled = false;

  //*****************************************************************************
  //** Constructors
  //*****************************************************************************
    public CarWashServicesQrCodeAutomaticFragment() {

      // Empty constructor
    }


  //*****************************************************************************
  //** onAttach
  //*****************************************************************************
  @Override
  public void onAttach(Context context) {

    super.onAttach (context);
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");
    onAttachToContext (context);
  }


  /**
   * Either overload, or both, may run depending on the platform. Each one only stores the context
   * through onAttachToContext, so running both does no harm.
   */
  @Override
  public void onAttach(Activity activity) {

    super.onAttach (activity);
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");
    onAttachToContext (activity);
  }


  private void onAttachToContext(Context context) {

    this.context = context;
  }


  //*****************************************************************************
  //** onCreate
  //*****************************************************************************
  @Override
  public void onCreate(Bundle bundle) {

    super.onCreate(bundle);
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");

  }


  //*****************************************************************************
  //** onCreateView
  //*****************************************************************************
  @Override
  public View onCreateView (LayoutInflater layoutInflater,
                            ViewGroup parent,
                            Bundle bundle) {

    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

    // attachToRoot is false because the fragment manager adds the returned view to the parent
    // itself.
    View qrCodeAutomaticFragmentView =
        layoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic,parent,false);

    return qrCodeAutomaticFragmentView;
  }


  //*****************************************************************************
  //** onViewCreated
  //*****************************************************************************
  @Override
  public void onViewCreated (View rootView, Bundle bundle) {

    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

    Bundle fragmentArguments = getArguments();
    // The arguments must hold a HashMap under this key, and every value read below is cast to
    // String. A missing bundle or map fails at the first get.
    final HashMap parametersMap = (HashMap)fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");

    String orderReferenceId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID");

    String programId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
    String programName = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");

    String carWashPosType = (String)parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

    Log.i("INFO", "Order ID [" + orderReferenceId + "], POS Type [" + carWashPosType + "]");


    AppManager applicationManager = AppManager.getInstance();
    SharedPreferences sharedPreferences =
        applicationManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    // An empty default means no earlier order reference was saved, which is how the first purchase
    // is detected below.
    String qrCodeOrderReferenceId =
        sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

    // Check if this is the user's first time purchase
    if (qrCodeOrderReferenceId.isEmpty() == true)  {

      // On a first purchase the check-in time is recorded and the button is enabled at once, with
      // no server call.
      editor.putLong("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP",
          System.currentTimeMillis());
      scanQrCodeButtonEnabled = true;
      Log.i("INFO", "First Time Purchase");
    }

    // Save order details
    editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
    editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programId);
    editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
    editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_POS_TYPE", carWashPosType);
    // commit writes the values before the method goes on. The new order id replaces any stored
    // one. For example, on the first visit the stored value is "", so the button is enabled; on
    // the next visit the stored id is found, and the button stays disabled until the POS type
    // request succeeds.
    editor.commit();

    // Load the car wash company logo image
    String carWashLogoImageUrl =
        applicationManager.appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
    ImageView carWashLogoImageView = (ImageView)rootView.findViewById(R.id.img_car_wash_services_app_logo);
    // The appContent must contain a carwashservices object, or optJSONObject yields null before
    // optString is called. Picasso fetches the image in the background and fills the view when the
    // image arrives.
    Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

    // Set the program name
    TextView programNameTextView =
      (TextView)rootView.findViewById(R.id.text_car_wash_services_program_name);
    programNameTextView.setText(programName);


    // Set up the Scan QR Code button action
    scanQrCodeButton =
        (Button)rootView.findViewById(R.id.button_car_wash_services_scan_qr_code);
    // The click opens the scan fragment through the host activity, passing the same parameter map.
    // The cast means the host must be a TabsActivity.
    scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        Log.i("INFO", "Pressed SCAN QR CODE...");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment(
                "CarWashServicesQrCodeAutomaticScan",
                "",
                false,
                parametersMap);
      }
    });


    // Set up the appearance animations
    Animation slideInTopFadeInAnimation =
        AnimationUtils.loadAnimation (context, R.anim.slide_in_top_fade_in);
    // This single Animation object is started on three views below, so the thank-you text, the
    // program name and the instructions slide in together.
    Animation slideInLeftFadeInAnimation =
        AnimationUtils.loadAnimation (context, R.anim.slide_in_left_fade_in);
    Animation slideInBottomFadeInAnimation =
        AnimationUtils.loadAnimation (context, R.anim.slide_in_bottom_fade_in);

    TextView thankYouTextView = (TextView)rootView.findViewById(R.id.text_car_wash_services_thank_you);
    TextView instructionsTextView  = (TextView)rootView.findViewById(R.id.text_car_wash_services_instructions);


    // Load labels from content
    String appStoreLabel =
        applicationManager.appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsSinglePurchase");

    // optString returns an empty string when the key is missing, and that triggers the built-in
    // instructions text.
    if (appStoreLabel.isEmpty() == true) {

      appStoreLabel =
          "Ready to start your wash?\n\n" +
          "Just press the button below\n" +
          "when the wash is available\n" +
          "and scan the QR code\n" +
          "on the payment kiosk";
    }

    instructionsTextView.setText(appStoreLabel);


    // The logo slides in from the top, the texts from the left, and the button from the bottom.
    carWashLogoImageView.startAnimation(slideInTopFadeInAnimation);
    thankYouTextView.startAnimation(slideInLeftFadeInAnimation);
    programNameTextView.startAnimation(slideInLeftFadeInAnimation);
    instructionsTextView.startAnimation(slideInLeftFadeInAnimation);

    scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);


    // If this is not the first time purchase, get the POS type before enabling the button
    if (scanQrCodeButtonEnabled == false) {

      // The request is asynchronous, so the refreshView call that follows still sees the flag as
      // false and shows the disabled button.
      getCarWashPosType();
    }

    // Applies the flag as it stands now. The server response listener calls refreshView again once
    // the POS type arrives.
    refreshView();
  }


  //*****************************************************************************
  //** onStart
  //*****************************************************************************
  @Override
  public void onStart() {

    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");
    super.onStart();
  }


  //*****************************************************************************
  //** onStop
  //*****************************************************************************
  @Override
  public void onStop() {

    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");
    super.onStop();
  }


  //*****************************************************************************
  //** onDetach
  //*****************************************************************************
  @Override
  public void onDetach() {

    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");

    super.onDetach();

    // Dropping the reference keeps the detached fragment from holding its old host.
    context = null;
  }


  //*****************************************************************************
  //** refreshView
  //*****************************************************************************
  private void refreshView() {

    Log.i("INFO", "Refresh View...");

    // Set background for the button based on its enabled/disabled state
    Drawable processPaymentButtonDrawable =
        AppManager.getInstance()
            .getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

    // The disabled drawable is the default. When enabled, the enabled drawable replaces it, and a
    // custom gradient replaces that only if both style colors pass the checks below.
    if (scanQrCodeButtonEnabled == true) {

      processPaymentButtonDrawable =
        AppManager.getInstance()
            .getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

      // Check if values are specified for button background colors
      String buttonBackgroundColorTopLeftString =
          AppManager.getInstance().appContent.optJSONObject("styles")
          .optString("buttonEnabledBackgroundColorTopLeft");

      String buttonBackgroundColorBottomRightString =
          AppManager.getInstance().appContent.optJSONObject("styles")
          .optString("buttonEnabledBackgroundColorBottomRight");


      boolean isButtonBackgroundColorTopLeftSpecified = true;

      // A color counts only if it is non-null, is not the text "null" (what optString gives for a
      // JSON null), is not empty and contains "rgb". For example, "rgb(0,120,255)" passes, while
      // "#0078FF" fails and leaves the standard enabled drawable.
      if ((buttonBackgroundColorTopLeftString == null) ||
          ("null".equals(buttonBackgroundColorTopLeftString) == true) ||
          (buttonBackgroundColorTopLeftString.isEmpty() == true) ||
          (buttonBackgroundColorTopLeftString.indexOf("rgb") < 0)) {

        isButtonBackgroundColorTopLeftSpecified = false;
      }


      boolean isButtonBackgroundColorBottomRightSpecified = true;

      if ((buttonBackgroundColorBottomRightString == null) ||
          ("null".equals(buttonBackgroundColorBottomRightString) == true) ||
          (buttonBackgroundColorBottomRightString.isEmpty() == true) ||
          (buttonBackgroundColorBottomRightString.indexOf("rgb") < 0)) {

        isButtonBackgroundColorBottomRightSpecified = false;
      }


      if ((isButtonBackgroundColorTopLeftSpecified == true) &&
          (isButtonBackgroundColorBottomRightSpecified == true)) {

        // Set the colors for the button background gradient
        int[] buttonBackgroundGradientColors = {
            (AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeftString)),
            (AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRightString)) };

        // The first color is drawn at the top and the second at the bottom.
        GradientDrawable buttonBackgroundDrawable =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonBackgroundGradientColors);

        // Set corner radius of 8dp
        buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);

        processPaymentButtonDrawable = buttonBackgroundDrawable;
      }
    }


    // The enabled state and the background are set together, so the look always matches whether
    // the button can be clicked.
    scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
    scanQrCodeButton.setBackground(processPaymentButtonDrawable);
  }


  //*****************************************************************************
  //** getCarWashPosType
  //*****************************************************************************
  private void getCarWashPosType() {

    Log.i("INFO", "Get Car Wash POS Type");

    // Get the locationId from Preferences
    AppManager applicationManager = AppManager.getInstance();
    SharedPreferences sharedPreferences =
        applicationManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

    // If no location was stored, an empty string is sent as locationid.
    String locationId =
        sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

    Bundle fragmentArguments = getArguments();
    // The arguments are read again here, and the listener below writes the received POS type into
    // this map.
    final HashMap parametersMap = (HashMap)fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");

    String programId = (String)parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");


    // Send the following parameters to the server to get the car wash POS type
    Map<String, String> parameters = new HashMap<String, String>();

    // These three values are sent to the server as the JSON body of the request.
    parameters.put("appid", applicationManager.getAppId());
    parameters.put("locationid", locationId);
    parameters.put("programid", programId);


    // Define a listener to handle the JSON response
    Response.Listener<JSONObject> responseListener =

        new Response.Listener<JSONObject>() {

          @Override
          public void onResponse (JSONObject jsonResponse) {

                // Volley calls this on the main thread, so the listener can change the button
                // directly.
                Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + jsonResponse.toString() + "]");


                try {

                  // getString throws when posType is missing. The catch then only logs the error,
                  // and the button stays disabled.
                  String carWashPosType = jsonResponse.getString("posType");

                  // The POS type is stored under the same key that onViewCreated read, then the
                  // button is enabled and redrawn.
                  parametersMap.put("com.brarivio.BrariVio.KEY_POS_TYPE", carWashPosType);
                  scanQrCodeButtonEnabled = true;

                  refreshView();
                }

                catch (JSONException jsonException) {

                  Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + jsonException.getMessage() + "]");
                }
              };
        };


    // Define an error listener to handle the error codes from the server
    Response.ErrorListener errorListener =

        new Response.ErrorListener() {

              @Override
              public void onErrorResponse (VolleyError volleyError) {

                // A network or server error is only logged. The flag stays false, so the button
                // stays disabled until the view is created again.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + volleyError.getMessage() + "]");
              };
        };


    // Set up a POST request to get data from the server
    String serverURL = "https://www.vendor-host.example/ws/mobile/getcarwashpostype.php";

    // Because a JSON body is given and no method is named, Volley sends this request as a POST.
    JsonObjectRequest jsonRequest =
        new JsonObjectRequest (
            serverURL,
            new JSONObject(parameters),
            responseListener,
            errorListener);


    // Post the parameters to the server to get the response
    jsonRequest.setShouldCache(false);
    // Caching is turned off on the line above, so every visit asks the server for a fresh POS
    // type. The timeout and retry count are set to 0 and -1.
    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // Adding the request to the shared queue starts it in the background. The method returns at
    // once, and the result arrives through the listeners above.
    applicationManager.httpRequestQueue.add (jsonRequest);

    Log.i("INFO", "Invoked Web Service at URL [" + serverURL + "], Post Parameters [" + parameters.toString() + "]");
  }
}

//*****************************************************************************
//** End of File
//*****************************************************************************
