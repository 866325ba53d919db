/*
 * Shows a stamp-card loyalty screen, or sends the user to another screen first. onViewCreated
 * sends signed-out users to an account overview and users with an active free reward to a
 * redemption screen. Otherwise it fills the view from AppManager's appContent JSON and requests
 * the stamp count from a web service. refreshStampCard draws each count response as a grid of
 * three stamps per row, or shows the redeem screen once the count reaches the required total. A
 * code entered in the dialog goes to a validation service and, on success, the count is fetched
 * again, as it is for each app-active or push broadcast received between onStart and onStop.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyFragment extends Fragment {
    /**
     * Set by both onAttach overloads and cleared in onDetach. The alert methods and the stamp
     * drawing build dialogs and views from it, and two of the alerts return early when it is null.
     */
    Context context;
    /**
     * Created anew in each onStart and unregistered in onStop, so it is registered only while the
     * fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Holds the loyalty container found in onViewCreated; the background image callback sets its
     * background once the image has loaded.
     */
    FrameLayout frameLayout;
    /**
     * The loyalty method from appContent. "securitycode" shows the Stamp Me button and makes each
     * drawn stamp open the code dialog; any other value leaves both off.
     */
    String sLoyaltyMethod;

    @Override
    public void onAttach(Context context) { super.onAttach(context); Log.i("INFO", "Inside LoyaltyFragment onAttach(Context)..."); this.onAttachToContext(context); }
    @Override public void onAttach(Activity activity) { super.onAttach(activity); Log.i("INFO", "Inside LoyaltyFragment onAttach(Activity)..."); this.onAttachToContext((Context)activity); }
    private void onAttachToContext(Context context) { this.context = context; }
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside EventsFragment onStart...");
        // Either action makes LoyaltyFragmentReceiver fetch a fresh stamp count.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brarivio.BrariVio.APPLICATION_DID_BECOME_ACTIVE");
        filter.addAction("com.brarivio.BrariVio.PUSH_NOTIFICATION_RECEIVED");
        broadcastReceiver = new LoyaltyFragmentReceiver(this);
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and older versions
        // take no flag.
        if (Build.VERSION.SDK_INT >= 33) getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getActivity().registerReceiver(broadcastReceiver, filter);
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside EventsFragment onStop...");
        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay in matching lifecycle
        // methods.
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); Log.i("INFO", "Inside LoyaltyFragment onCreate..."); }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { Log.i("INFO", "Inside LoyaltyFragment onCreateView..."); return inflater.inflate(R.layout.fragment_loyalty, container, false); }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyFragment onViewCreated...");
        try {
            // A missing login flag counts as signed out.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean bUserLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
            // getArguments must be non-null here, carrying FRAGMENT_ID, MENU_ITEM_TITLE and
            // INCLUDE_BACK_BUTTON. Only JSONException is caught below.
            String sPreviousFragmentId = this.getArguments().getString("FRAGMENT_ID");
            String sPreviousMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean bPreviousIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // Signed-out users never see the card. The current fragment id, title and back-button
            // flag are passed under the pre-login keys, with the flag stored as "Y" or "N" because
            // the map holds only strings, together with the texts the account screens show.
            if (!bUserLoggedIn) {
                HashMap<String, String> fragmentData = new HashMap<String, String>();
                fragmentData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", sPreviousFragmentId);
                fragmentData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sPreviousMenuItemTitle);
                fragmentData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bPreviousIncludeBackButton ? "Y" : "N");
                fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Rewards Are Waiting");
                fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our rewards program to earn free\nstuff and get exclusive access to\nmembers only deals.");
                fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Rewards Sign Up");
                fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                fragmentData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bPreviousIncludeBackButton, fragmentData);
                return;
            } else {
                // An active free reward ("Y") takes priority over the stamp card. Missing
                // freereward data throws JSONException, which ends setup in the catch below and
                // leaves the card unfilled.
                JSONObject jsonFreeReward = AppManager.getInstance().appContent.getJSONObject("freereward");
                String sFreeRewardActive = jsonFreeReward.getString("active");
                if ("Y".equals(sFreeRewardActive)) {
                    HashMap<String, String> fragmentData = new HashMap<String, String>();
                    fragmentData.put("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE", sPreviousMenuItemTitle);
                    fragmentData.put("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", bPreviousIncludeBackButton ? "Y" : "N");
                    ((TabsActivity) getActivity()).displayFragment("RedeemFreeReward", "Redeem Free Reward", false, fragmentData);
                    return;
                }
            }
            // From here on the user is signed in and has no active free reward.
            JSONObject jsonStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            String sBackgroundImageUrl = jsonStyles.getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only receives the downloaded bitmap,
            // whose drawable then becomes the container background.
            ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_container);
            // Loading is asynchronous, so the rest of this setup runs before either callback.
            Picasso.with(view.getContext()).load(sBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + sBackgroundImageUrl + "]");
                    // Blur is the default when no blur setting is given
                    boolean bBlurBackgroundImage = true;
                    JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
                    String sBlurBackgroundImage = jsonStyles.optString("viewBackgroundImageBlur");
                    // An empty or missing setting keeps the default; any non-empty value other
                    // than "Y" turns blurring off.
                    if (sBlurBackgroundImage.isEmpty() == false) {
                        bBlurBackgroundImage = (sBlurBackgroundImage.isEmpty() == false && sBlurBackgroundImage.equals("Y") ? true : false);
                    }
                    if (bBlurBackgroundImage) {
                        try {
                            Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurs at quarter size and scales back up by four, so blurImage gets
                            // a sixteenth of the pixels. A 1080x1920 image is blurred at 270x480
                            // and restored to 1080x1920. Truncation can lose up to 3 pixels per
                            // side: a width of 1081 becomes 270, then 1080.
                            Bitmap bitmapSmall = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.25), (int) (originalBitmap.getHeight() * 0.25), false);
                            Bitmap bitmapBlurredSmall = AppManager.getInstance().blurImage(bitmapSmall);
                            Bitmap bitmapBlurred = Bitmap.createScaledBitmap(bitmapBlurredSmall, (int) (bitmapBlurredSmall.getWidth() * 4.0), (int) (bitmapBlurredSmall.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(bitmapBlurred);
                            // The blurred bitmap goes into the ImageView first, so its drawable,
                            // not the raw bitmap, becomes the background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                // On failure the container keeps whatever background the layout gives it.
                @Override public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_loyalty_title);
            toolbarTitle.setText(this.getArguments().getString("MENU_ITEM_TITLE"));
            ImageView backButton = (ImageView) view.findViewById(R.id.img_loyalty_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            backButton.setVisibility(this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // A missing loyalty field throws JSONException and stops setup at that field, leaving
            // the later views as the layout defines them.
            JSONObject jsonLoyalty = AppManager.getInstance().appContent.getJSONObject("loyalty");
            String sOfferDescription = jsonLoyalty.getString("offerDescription");
            ((TextView) view.findViewById(R.id.text_loyalty_offer_description)).setText(sOfferDescription);

            // The request is asynchronous. refreshStampCard reads sLoyaltyMethod, which is
            // assigned below, so this relies on the response being handled after onViewCreated
            // returns.
            getLoyaltyStampCount();

            Button buttonStampMe = (Button) view.findViewById(R.id.button_stamp_me);
            buttonStampMe.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Log.i("INFO", "Pressed STAMP ME!");
                    stampMeButtonPressed();
                }
            });
            sLoyaltyMethod = jsonLoyalty.getString("method");
            // Only the "securitycode" method offers manual stamping; for any other method the
            // button is hidden.
            buttonStampMe.setVisibility("securitycode".equals(sLoyaltyMethod) ? View.VISIBLE : View.GONE);
            String sAdditionalInfo = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("additionalInfo").toString();
            TextView textViewAdditionalDetailsTitle = (TextView) view.findViewById(R.id.text_loyalty_additional_details_title);
            TextView textViewAdditionalDetailsBody = (TextView) view.findViewById(R.id.text_loyalty_additional_details_body);
            // Compares against the text "null", so a null value that getString renders as text
            // hides the whole section.
            if (!"null".equals(sAdditionalInfo)) {
                textViewAdditionalDetailsTitle.setVisibility(View.VISIBLE);
                textViewAdditionalDetailsBody.setVisibility(View.VISIBLE);
                textViewAdditionalDetailsBody.setText(sAdditionalInfo);
            } else {
                textViewAdditionalDetailsTitle.setVisibility(View.GONE);
                textViewAdditionalDetailsBody.setVisibility(View.GONE);
            }
            String sEndDateUTC = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("endDateUTC").toString();
            TextView textViewEndDate = (TextView) view.findViewById(R.id.text_loyalty_end_date);
            if (!"null".equals(sEndDateUTC)) {
                textViewEndDate.setVisibility(View.VISIBLE);
                textViewEndDate.setVisibility(View.VISIBLE);
                // endDateUTC is read as epoch milliseconds and formatted in the device's default
                // time zone and locale.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
                Date date = new Date(Long.valueOf(sEndDateUTC));
                textViewEndDate.setText("Ends on " + sdf.format(date));
            } else {
                textViewEndDate.setVisibility(View.GONE);
                textViewEndDate.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            return;
        }
    }
    @Override
    public void onResume() { super.onResume(); Log.i("INFO", "Inside LoyaltyFragment onResume..."); }
    @Override
    public void onPause() { super.onPause(); Log.i("INFO", "Inside LoyaltyFragment onPause..."); }
    @Override
    public void onDetach() { Log.i("INFO", "Inside LoyaltyFragment onDetach..."); super.onDetach(); context = null; }
    /**
     * Opens the security-code dialog. The Stamp Me button calls it, and so does each drawn stamp
     * under the securitycode method. getView and context must be non-null when it runs.
     */
    public void stampMeButtonPressed() {
        Log.i("INFO", "Stamp Me Button Pressed");
        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog.setView attaches it to the dialog.
        final View dialogView = layoutInflater.inflate(R.layout.dialog_loyalty_security_code, null);
        alertDialog.setView(dialogView);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_loyalty_security_code_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button buttonOK = (Button) dialogView.findViewById(R.id.button_loyalty_security_code_ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                EditText securityCodeInput = (EditText) dialogView.findViewById(R.id.input_loyalty_security_code);
                // Trimmed so that a code made only of spaces counts as empty.
                String sSecurityCode = securityCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed OK... Security Code [" + sSecurityCode + "]");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // The dialog closes before validation, so any alert or redrawn card appears over
                // the plain screen.
                alertDialog.dismiss();
                if (sSecurityCode.isEmpty()) {
                    displayMissingSecurityCodeAlert();
                } else {
                    validateSecurityCode(sSecurityCode);
                }
            }
        });
        alertDialog.show();
    }
    /**
     * Fetches the user's stamp count and passes it to refreshStampCard. A failed request, or a
     * response without an integer stampCount, shows the loading alert. It runs on view setup,
     * after a valid code and for each broadcast the receiver accepts.
     */
    public void getLoyaltyStampCount() {
        Log.i("INFO", "Get Loyalty Stamp Count");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // The email is URL-encoded, so a plus sign in an address is not read as a space. With no
        // stored email the parameter is sent empty.
        String sGetStampCountUrl = "https://www.stampcard-service.example/ws/mobile/getstampcount.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress);
        Response.Listener<JSONObject> stampCountListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Stamp Count) = [" + response.toString() + "]");
                try {
                    int iStampCount = response.getInt("stampCount");
                    // Runs on each successful response, so repeated fetches redraw the card each
                    // time.
                    refreshStampCard(iStampCount);
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get Stamp Count)... Message [" + e.getMessage() + "]");
                    displayStampLoadingAlert();
                }
            }
        };
        Response.ErrorListener stampCountErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Stamp Count)... Error Message [" + error.getMessage() + "]");
                displayStampLoadingAlert();
            }
        };
        // A null request body with this constructor makes Volley send a GET.
        JsonObjectRequest getStampCountRequest = new JsonObjectRequest(sGetStampCountUrl, null, stampCountListener, stampCountErrorListener);
        // Caching is off so each call returns the current count rather than a stored response.
        getStampCountRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(getStampCountRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sGetStampCountUrl + "]");
    }
    /**
     * Draws the card for a count, or switches to the redeem screen when the count meets the
     * required total.
     */
    public void refreshStampCard(int iStampCount) {
        Log.i("INFO", "Refresh Stamp Card... Count [" + iStampCount + "]");
        // A response can arrive after the view is destroyed; it is then ignored.
        if (getView() == null) return;
        LinearLayout stampContainer = (LinearLayout) getView().findViewById(R.id.container_loyalty_stamps);
        int iTotalStampsRequired = 0;
        try {
            JSONObject jsonLoyalty = AppManager.getInstance().appContent.getJSONObject("loyalty");
            String sTotalStampsRequired = jsonLoyalty.getString("totalStampsRequired").toString();
            iTotalStampsRequired = Integer.valueOf(sTotalStampsRequired);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
        // With 8 stamps required, a count of 8 or more opens the redeem screen, while 7 draws the
        // card.
        if (iStampCount >= iTotalStampsRequired) {
            ((TabsActivity) getActivity()).displayFragment("RedeemLoyalty", "Redeem Reward", false, null);
        } else {
            // Cleared first because each refresh rebuilds the whole grid.
            stampContainer.removeAllViews();
            int iPaddingPx = AppManager.getInstance().getPixelValueFromDpValue(18);
            // Three stamps fit per row. For a container 1080 pixels wide and a padding value of
            // 54, each stamp is (1080 - 108) / 3 = 324 pixels square, with a margin of 27 on each
            // side. The width is read as the container is laid out when the response arrives.
            int iStampSide = (stampContainer.getWidth() - (iPaddingPx * 2)) / 3;
            LinearLayout stampRow = null;
            for (Integer index = 0; index < iTotalStampsRequired; index++) {
                // Stamps below the count get the selected background and the rest the unselected
                // one, both resolved through the attached context.
                Drawable drawable = (index < iStampCount ? ContextCompat.getDrawable(context, R.drawable.background_stamp_selected) : ContextCompat.getDrawable(context, R.drawable.background_stamp_not_selected));
                Integer zeroBasedIndexToOneBasedNumber = index + 1;
                // Indices 0, 3, 6 and so on start a new row, so stampRow is never null when a
                // stamp is added.
                if (index % 3 == 0) {
                    stampRow= new LinearLayout(context);
                    stampRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams stampRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    stampRowParams.setMargins(0, 0, 0, iPaddingPx);
                    stampRow.setLayoutParams(stampRowParams);
                    stampRow.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                // Earned stamps show a star and the rest their 1-based position. For a count of 2
                // of 8 the card reads star, star, 3 / 4, 5, 6 / 7, 8.
                String stampNumberString = (index < iStampCount ? "★" : zeroBasedIndexToOneBasedNumber.toString());
                TextView stampView = new TextView(context);
                stampView.setText(stampNumberString);
                stampView.setAllCaps(false);
                stampView.setGravity(Gravity.CENTER);
                stampView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                stampView.setTextSize(40.0f);
                stampView.setTextColor(Color.rgb(255, 255, 255));
                stampView.setBackground(drawable);
                LinearLayout.LayoutParams stampViewParams = new LinearLayout.LayoutParams(iStampSide, iStampSide);
                int iStampMargin = (int)(iPaddingPx * 0.5);
                stampViewParams.setMargins(iStampMargin, 0, iStampMargin, 0);
                stampView.setLayoutParams(stampViewParams);
                stampView.setClickable(true);
                // Stamps open the code dialog only under the securitycode method, matching the
                // Stamp Me button.
                if ("securitycode".equals(sLoyaltyMethod)) {
                    stampView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            stampMeButtonPressed();
                        }
                    });
                }
                stampRow.addView(stampView);
                // A row is added once it holds three stamps or the final stamp. With 8 required,
                // rows are added after indices 2, 5 and 7, the last holding two stamps.
                if (((index + 1) % 3 == 0) || ((index + 1) == iTotalStampsRequired)) {
                    stampContainer.addView(stampRow);
                }
            }
        }
    }
    /**
     * Shown when the count cannot be loaded or parsed; returns silently if the fragment has
     * detached since the request was made.
     */
    public void displayStampLoadingAlert() {
        Log.i("INFO", "Display Stamp Loading Alert");
        if (context == null) return;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("An unexpected error occurred when loading your stamp card. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    /**
     * Reached only from the dialog's OK button when the code is empty.
     */
    public void displayMissingSecurityCodeAlert() {
        Log.i("INFO", "Display Missing Security Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a security code in order to add a stamp.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    /**
     * Shows the server's errorMessage or a fixed network-failure text. Skipped after detachment,
     * because the response may arrive late.
     */
    public void displaySecurityCodeErrorAlert(String sMessage) {
        Log.i("INFO", "Display Security Code Error Alert [" + sMessage + "]");
        if (context == null) return;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    /**
     * Sends the code, the email and the stored location id to the validation service. When error
     * is true, the server's errorMessage is shown; when it is false, a fresh count is fetched,
     * which redraws the card or opens the redeem screen. A response without the error field is
     * only logged.
     */
    public void validateSecurityCode(String sSecurityCode) {
        Log.i("INFO", "Validate Security Code [" + sSecurityCode + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        // Each value is URL-encoded; a missing email or location id is sent as an empty parameter.
        String sValidateSecurityCodeUrl = "https://www.stampcard-service.example/ws/mobile/validatestampcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress) + "&stampcode=" + Uri.encode(sSecurityCode) + "&locationid=" + Uri.encode(sLocationId);
        Response.Listener<JSONObject> validateRewardCodeListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Security Code) = [" + response.toString() + "]");
                try {
                    boolean bErrorExists = response.getBoolean("error");
                    if (bErrorExists == true) {
                        String sErrorMessage = response.getString("errorMessage");
                        displaySecurityCodeErrorAlert(sErrorMessage);
                    } else {
                        getLoyaltyStampCount();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener validateRewardCodeErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Security Code)... Error Message [" + error.getMessage() + "]");
                displaySecurityCodeErrorAlert("An unexpected error occurred when validating your security code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        JsonObjectRequest validateRewardCodeRequest = new JsonObjectRequest(sValidateSecurityCodeUrl, null, validateRewardCodeListener, validateRewardCodeErrorListener);
        // Not cached, so resubmitting the same code always reaches the service.
        validateRewardCodeRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(validateRewardCodeRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sValidateSecurityCodeUrl + "]");
    }
    /**
     * A non-static inner class that also keeps an explicit fragment reference; it handles the two
     * actions registered in onStart.
     */
    public class LoyaltyFragmentReceiver extends BroadcastReceiver {
        private LoyaltyFragment fragment;
        public LoyaltyFragmentReceiver(LoyaltyFragment fragment) { this.fragment = fragment; }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "LoyaltyFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Either registered action fetches the count again and redraws the card; other actions
            // are ignored.
            if ((intent.getAction().equals("com.brarivio.BrariVio.APPLICATION_DID_BECOME_ACTIVE")) || (intent.getAction().equals("com.brarivio.BrariVio.PUSH_NOTIFICATION_RECEIVED"))) {
                fragment.getLoyaltyStampCount();
            }
        }
    }
}
