/*
 * Shows the loyalty-offer screen and sends a reward redemption once the user confirms.
 * onViewCreated fills the view from AppManager's appContent JSON and loads a Picasso background,
 * blurring it unless the styles turn that off. The redeem button opens a Yes/No dialog, and Yes
 * calls redeemReward, which sends an uncached GET with the app id and stored email. On success it
 * looks up the loyalty menu item's feature name and asks TabsActivity to show the Loyalty screen.
 * On failure an error dialog appears, but only while the fragment is still attached.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemLoyaltyFragment extends Fragment {

    /**
     * Assigned before the Picasso load so the asynchronous callback can set its background.
     */
    FrameLayout frameLayout;
    /**
     * Set on attach and cleared in onDetach. Dialogs are built from it, and the error alert
     * returns early when it is null.
     */
    Context context;


    /**
     * Both overloads record the context, so it is captured whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside RedeemLoyaltyFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside RedeemLoyaltyFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside RedeemLoyaltyFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside RedeemLoyaltyFragment onCreateView...");
        //Inflate the Redeem Loyalty Fragment layout
        return inflater.inflate(R.layout.fragment_redeem_loyalty, container, false);
    }

    /**
     * All content comes from appContent inside one try. If the styles URL or the loyalty
     * offerDescription is missing, the JSONException is logged and every later step, including the
     * redeem listener, is skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside RedeemLoyaltyFragment onViewCreated...");

        try {

            //Set the View's Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Used only as a Picasso target. Its drawable is copied into the container background,
            // and the view is never shown itself.
            final ImageView backgroundImage = new ImageView(view.getContext());

            //Assign Frame Layout
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_redeem_container);

            // Asynchronous: the title, back button and redeem listener below are set before the
            // image loads. If loading fails, the background stays as the layout defines it.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //Blur the Background Image (if specified)
                    String shouldBlurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // A missing or empty flag, or exactly "Y", means blur; every other value shows
                    // the image as downloaded.
                    if(shouldBlurImage.isEmpty() || (!shouldBlurImage.isEmpty() && shouldBlurImage.equals("Y"))) {

                        try {

                            //Take a smaller version of image
                            BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap smallBitmap = drawable.getBitmap();
                            // The blur runs on a quarter-size copy, and truncation shrinks odd
                            // sizes: 1001x750 becomes 250x187, which scales back to 1000x748 after
                            // blurring.
                            smallBitmap = Bitmap.createScaledBitmap(smallBitmap, (int) (smallBitmap.getWidth() * 0.25), (int) (smallBitmap.getHeight() * 0.25), false);

                            //Blur the Image
                            smallBitmap = AppManager.getInstance().blurImage(smallBitmap);

                            //Scale up Image for Background
                            smallBitmap = Bitmap.createScaledBitmap(smallBitmap, (int) (smallBitmap.getWidth() * 4.0), (int) (smallBitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(smallBitmap);
                            // The background is taken from the ImageView's drawable, so the
                            // blurred bitmap must be set on it first.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            // Uses whatever the ImageView holds when memory ran out, normally the
                            // unblurred download.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }

                    } else {

                        //Do not blur Image, just set it
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });



            //Set the View's Title
            TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_loyalty_redeem_title);
            // Relies on the fragment having been given an arguments Bundle with the menu title.
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            //Set the View's Back Button
            ImageView backButtonImageView = (ImageView) view.findViewById(R.id.img_loyalty_redeem_back_button);
            // Back always goes to the More screen.
            backButtonImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // GONE hides the button and also frees its space in the toolbar.
            backButtonImageView.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            //Populate the View's Description
            String description = AppManager.getInstance().appContent.getJSONObject("loyalty").getString("offerDescription");
            TextView description_TextView = (TextView) view.findViewById(R.id.text_redeem_reward_description);
            description_TextView.setText(description);

            //Assign Action to REDEEM MY REWARD Button
            Button redeemMyRewardButton = (Button) view.findViewById(R.id.button_redeem_reward);
            // The click only opens the confirmation dialog; the request waits for Yes.
            redeemMyRewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM MY REWARD!");
                    redeemRewardButtonPressed();
                }
            });


        } catch(JSONException e){
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * A null context after detach is what stops late web responses from opening dialogs.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside RedeemLoyaltyFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * Only Yes sends the request; No dismisses the dialog and nothing is sent.
     */
    private void redeemRewardButtonPressed() {
        Log.i("INFO", "Redeem Reward Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        AlertDialog redeemRewardAlertDialog = new AlertDialog.Builder(context).create();
        redeemRewardAlertDialog.setTitle("Ready to Redeem?");
        redeemRewardAlertDialog.setMessage("Please hand your phone to an employee when you are ready to redeem your reward");
        redeemRewardAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        redeemRewardAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                redeemReward();
            }
        });
        redeemRewardAlertDialog.show();
    }


    /**
     * Returns without showing anything when the fragment has detached before the reply arrived.
     */
    private void displayRedeemRewardErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Redeem Reward Error Alert [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        AlertDialog redeemRewardAlertDialog = new AlertDialog.Builder(context).create();
        redeemRewardAlertDialog.setTitle("Error");
        redeemRewardAlertDialog.setMessage(errorMessage);
        redeemRewardAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL , "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        redeemRewardAlertDialog.show();
    }


    /**
     * Sends an uncached GET to the reward endpoint. Unlike the free-reward flow, no reward id is
     * included, and the reply is handled in the Volley listeners below.
     */
    private void redeemReward() {
        Log.i("INFO", "Redeem Reward");

        //Get the Stored User Email Address
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to an empty string when no email is stored, so the request then carries an
        // empty email.
        String userEmailAddress = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");

        //Send Request to Redeem Reward
        String baseURL = "https://www.app-backend.example/ws/mobile/redeemreward.php";
        String wsPath = baseURL + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);

        //Handle success response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Redeem Loyalty Reward) = [" + response.toString() + "]");

                try {

                    //Confirm Success (or Error) of Web Service Call
                    boolean error = response.getBoolean("error");
                    // A missing or unreadable error field throws JSONException, and the catch
                    // shows the generic message.
                    if (error) {

                        //Handle errors
                        String errorMessage = response.getString("errorMessage");
                        displayRedeemRewardErrorAlert(errorMessage);
                    } else {

                        //Go back to the Loyalty fragment

                        String featureName = "Loyalty";
                        //Find the Feature Name of Loyalty MenuItem
                        JSONArray menuItems = AppManager.getInstance().menuItems;
                        // Searches the menu for the item whose id is "loyalty" and takes its
                        // featureName. If none is found, featureName stays "Loyalty".
                        for(int i = 0; i < menuItems.length(); i++) {
                            JSONObject menuItem = menuItems.optJSONObject(i);
                            if(menuItem.optString("id").equals("loyalty")) {
                                featureName = menuItem.optString("featureName");
                                break;
                            }
                        }

                        // The fragment may have detached while the request was in flight; in that
                        // case navigation is skipped.
                        if (getActivity() == null) {
                            return;
                        }
                        ((TabsActivity) getActivity()).displayFragment("Loyalty", featureName, getArguments().getBoolean("INCLUDE_BACK_BUTTON"), null);
                    }


                } catch(JSONException je) {
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                    displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
                }
            }
        };

        //Handle error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Reward)... Error Message [" + error.getMessage() + "]");
                // Network failures, timeouts, error status codes and unparseable replies all show
                // this same message.
                displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
            }
        };

        //Initialize Request
        JsonObjectRequest request = new JsonObjectRequest(wsPath, null, responseListener, errorListener);
        // Caching is off so each redemption reaches the server rather than reusing an earlier
        // reply.
        request.setShouldCache(false);

        //Add Request to Queue
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + wsPath + "]");
    }


}
