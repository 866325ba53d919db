/*
 * Lets the user add a payment card by loading a hosted payment form in a WebView and saving the
 * card token it produces to the app's web service. The form's script reports its result as a JSON
 * console message, which onConsoleMessage parses. An error shows a dialog and reloads the form. A
 * token is posted together with the user's stored email and location id. The service's answer
 * leads either to a success dialog that returns to the previous screen or to the same error path.
 * The context field lives from attach to detach, and both dialogs skip themselves when it is null.
 */
package com.brarivio.BrariVio.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenEdgeSavePaymentTokenFragment extends Fragment {

    /**
     * Set on attach and cleared on detach. The dialog methods check it to decide whether anything
     * can still be shown.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * The view fields are filled in onViewCreated. The form loader and the save path use them, so
     * neither may run before the view exists.
     */
    RelativeLayout storedCardView;
    TextView maskedCardNumber;
    TextView expiryDate;

    /**
     * Shared overlay shown both while a page loads and while a save is in flight. Its text is
     * switched between the two cases.
     */
    RelativeLayout loadingProgressContainer;
    TextView loadingProgressText;
    WebView webView;

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_open_edge_save_payment_token, container, false);
        return view;
    }

    //================================================================
    // When the view is created, the views are built.
    //================================================================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onViewCreated...");

        HashMap<String,Object> parameterMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //---------------------------------------------------------------------------------------------------------------------------------
        // Display/Enable the Back Button
        //---------------------------------------------------------------------------------------------------------------------------------

        ImageView backButton = view.findViewById(R.id.img_openedge_save_payment_token_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                displayPreviousView();
            }
        });

        //---------------------------------------------------------------------------------------------------------------------------------
        // Display Graphics and Elements!
        //---------------------------------------------------------------------------------------------------------------------------------

        loadingProgressContainer = view.findViewById(R.id.openedge_payment_loading_progress_container);
        // Hidden at start. onPageStarted shows it once the form begins loading.
        loadingProgressContainer.setVisibility(View.GONE);

        loadingProgressText = view.findViewById(R.id.text_loading_openedge);

        webView = view.findViewById(R.id.webview_openedge_payment);

        storedCardView = view.findViewById(R.id.openedge_stored_card_view);
        maskedCardNumber = view.findViewById(R.id.openedge_stored_card_number_value);
        expiryDate = view.findViewById(R.id.openedge_stored_card_expiry_date_value);

        RelativeLayout addNewCardButton = view.findViewById(R.id.openedge_add_new_card_container);
        // Tapping reloads the payment form, which is the same action refreshView takes.
        addNewCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ADD NEW CARD");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                loadOpenEdgePaymentWebView();
            }
        });

        //---------------------------------------------------------------------------------------------------------------------------------
        // Refresh Data on Screen!
        //---------------------------------------------------------------------------------------------------------------------------------

        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside OpenEdgeSavePaymentTokenFragment onDetach...");
        super.onDetach();

        // Once this is null, the card save dialogs return early instead of building on a detached
        // context.
        this.context = null;
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // FUNCTION TO REFRESH!
    //-------------------------------------------------------------------------------------------------------------------------------

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // A refresh only reloads the form, and that call hides the stored card panel.
        loadOpenEdgePaymentWebView();
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // FUNCTION TO LOAD THE OPENEDGE PAYMENT FORM!
    //-------------------------------------------------------------------------------------------------------------------------------

    private void loadOpenEdgePaymentWebView() {
        Log.i("INFO", "Load OpenEdge Payment Webview...");

        // The stored card panel is hidden and the WebView shown, so the form replaces any card
        // summary on screen.
        storedCardView.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);

        // The overlay stays hidden until onPageStarted, so this text becomes visible only once
        // loading begins.
        loadingProgressText.setText("Loading Payment Form");

        //---------------------------------------------------------------------------------------------------------------------------------
        // Configure Web View!
        //---------------------------------------------------------------------------------------------------------------------------------

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both for the form itself and for the console reports this class
        // listens to.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(false);
        // Page script can reach the interface object below under the name "Android".
        webView.addJavascriptInterface(new WebViewJavascriptInterface(context), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("INFO", "Console Message [" + consoleMessage.message() + "], Line Number [" + consoleMessage.lineNumber() + "], Source ID [" + consoleMessage.sourceId() + "]");

                // The payment form reports its tokenization result as a JSON console message
                try {
                    // Every console message is parsed. Plain log lines are not JSON, so they throw
                    // and are only logged by the catch, and just the form's result object drives
                    // the flow. For example, {"error":false,"cardToken":…} leads to a save, while
                    // {"error":true,"errorMessage":…} leads to the error dialog.
                    org.json.JSONObject obj = new org.json.JSONObject(consoleMessage.message());
                    // getBoolean needs the "error" key. A JSON message without it throws and is
                    // ignored like any other log line.
                    boolean error = obj.getBoolean("error");
                    if (error) {
                        String errorMessage = obj.getString("errorMessage");
                        displayCardSaveError(errorMessage);
                    } else {
                        // On success all three card fields must be present. A missing one throws,
                        // and neither the save nor the error dialog runs.
                        String cardToken = obj.getString("cardToken");
                        String cardBrand = obj.getString("cardBrand");
                        String cardMaskedNumber = obj.getString("cardMaskedNumber");
                        saveOpenEdgePaymentToken(cardToken, cardBrand, cardMaskedNumber);
                    }
                } catch (Exception e) {
                    Log.i("ERROR", "Card Tokenization JSON Error [" + e.getLocalizedMessage() + "]");
                }
                // Returning true marks each message as handled by the app, including ones that
                // failed to parse.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("INFO", "Web Page Started Loading URL [" + url + "]");

                // The overlay follows page loads: it is shown when a page starts and hidden when
                // it finishes.
                loadingProgressContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("INFO", "Web Page Finished Loading URL [" + url + "]");

                loadingProgressContainer.setVisibility(View.GONE);
            }
        });
        // Loaded on every call, so each reload after an error starts the form again from empty.
        webView.loadUrl("https://mobile-vendor.example/tmp/index.html?v=1");
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // FUNCTION FOR SUCCESSFUL CARD SAVE!
    //-------------------------------------------------------------------------------------------------------------------------------

    private void displayCardSaveSuccess() {
        Log.i("INFO", "Display Card Save Success");

        // A detached fragment has no context for the dialog, so the result is dropped and no
        // navigation happens.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created from the builder first and then configured directly on the
        // AlertDialog.
        AlertDialog alert = builder.create();
        alert.setTitle("Success!");
        alert.setMessage("Your payment information has been added to your account. You can now make a payment using this card.");
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Navigation back happens only after the user presses OK, not when the dialog
                // first appears.
                displayPreviousView();
            }
        });
        alert.show();
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // FUNCTION TO HANDLE CARD SAVE ERROR!
    //-------------------------------------------------------------------------------------------------------------------------------

    private void displayCardSaveError(String errorMessage) {
        Log.i("INFO", "Display Card Save Error... Message [" + errorMessage + "]");

        // Hidden first, so a failed save clears the processing overlay even when no dialog can be
        // shown.
        loadingProgressContainer.setVisibility(View.GONE);

        if (context == null) {
            // Returning here also skips the form reload at the end of this method.
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.create();
        alert.setTitle("Error");
        alert.setMessage(errorMessage);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
           }
        });
        alert.show();

        // The form reloads right behind the dialog, so the user can try another card after
        // pressing OK. The reload brings the loading overlay back through onPageStarted.
        refreshView();
    }

    private void displayPreviousView() {
        // Expects the arguments to carry the parameter map with the previous fragment id. The
        // whole map is passed on unchanged, with the title "Balance".
        HashMap<String,Object> parameterMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String previousFragmentId = (String)parameterMap.get("com.brarivio.BrariVio.KEY_PRE_OPENEDGE_TOKEN_FRAGMENT_ID");
        ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "Balance", true, parameterMap);
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // FUNCTION TO SAVE THE OPENEDGE CARD TOKEN!
    //-------------------------------------------------------------------------------------------------------------------------------

    private void saveOpenEdgePaymentToken(String token, String cardBrand, String cardMaskedNumber) {
        Log.i("INFO", "Save OpenEdge Payment Token");

        // The shared overlay now reports the save instead of a page load. It stays up until the
        // error path hides it, a page finishes loading, or the screen changes after success.
        loadingProgressText.setText("Processing Payment");

        loadingProgressContainer.setVisibility(View.VISIBLE);

        // A missing email or location id is sent as an empty string rather than stopping the save.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // These keys are the field names the web service receives. The map is turned into the JSON
        // request body when the request is built.
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", emailAddress);
        postParams.put("token", token);
        postParams.put("cardbrand", cardBrand);
        postParams.put("cardmaskednumber", cardMaskedNumber);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Save OpenEdge Payment Token) = [" + jsonObject.toString() + "]");

                try {
                    // The response must hold a boolean "error". Any JSON parse failure falls to
                    // the generic message in the catch.
                    boolean error = jsonObject.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonObject.getString("errorMessage");
                        // A service-side error goes through the same path as a form error: overlay
                        // hidden, dialog shown, form reloaded.
                        displayCardSaveError(errorMessage);
                    } else {
                        displayCardSaveSuccess();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save OpenEdge Payment Token)... Message [" + e.getMessage() + "]");
                    // Parse failures here and network failures below share this generic message,
                    // and both reload the form through displayCardSaveError.
                    displayCardSaveError("An unexpected error occurred when processing your payment. Please contact us at support@mobile-vendor.example to resolve this issue.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save OpenEdge Payment Token)... Error Message [" + error.getMessage() + "]");
                displayCardSaveError("An unexpected error occurred when processing your payment. Please contact us at support@mobile-vendor.example to resolve this issue.");
            }
        };

        // Volley sends this as a POST because a body is supplied. The success listener receives
        // the response already parsed as a JSONObject.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.mobile-vendor.example/ws/mobile/openedgesavepaymenttoken.php", new JSONObject(postParams), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        //---------------------------------------------------------------------------------------------------------------------------------
        // Disable caching and retries so the POST is sent only once!
        //---------------------------------------------------------------------------------------------------------------------------------

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //---------------------------------------------------------------------------------------------------------------------------------
        // Invoke Web Service!
        //---------------------------------------------------------------------------------------------------------------------------------

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // The card token is masked in the log
        Map<String, String> loggedParams = new HashMap<String, String>(postParams);
        // The token is masked in a copy, so the map already used for the request body keeps the
        // real value. The log line shows every other field as sent.
        loggedParams.put("token", "****");
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobile-vendor.example/ws/mobile/openedgesavepaymenttoken.php], Post Parameters [" + loggedParams.toString() + "]");
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    // JavaScript Interface Class!
    //-------------------------------------------------------------------------------------------------------------------------------

    public class WebViewJavascriptInterface {
        /**
         * Holds the fragment's context as it was when the form was loaded.
         */
        Context context;

        WebViewJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void processOpenEdgeTokenResponse(String response) {
            Log.i("INFO", "Process OpenEdge Token Response... Message [" + response + "]");
        }
    }

}
