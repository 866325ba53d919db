/*
 * Shows the free-reward screen and runs a redemption through two dialogs and a web request.
 * onViewCreated fills the view from AppManager's appContent JSON and loads a Picasso background,
 * blurring it unless the styles turn that off. The redeem button opens a Yes/No dialog. Yes opens
 * an instructions dialog, and its OK calls redeemFreeReward, which sends a GET with the app id,
 * stored email and reward id. On success the activity reloads app content with a free-rewards
 * source tag, and the receiver registered between onStart and onStop waits for that broadcast
 * before moving to the Loyalty screen.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemFreeRewardFragment extends Fragment {

    /**
     * Host context, captured on attach and set to null in onDetach. Every dialog builder uses it,
     * and displayRedeemFreeRewardErrorAlert checks it so that a reply arriving after detach shows
     * nothing.
     */
    Context context;
    /**
     * A new receiver is created in each onStart and removed in onStop, so broadcasts are only
     * heard while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Container that receives the downloaded background. It is assigned before the Picasso load
     * starts so the asynchronous callback can reach it.
     */
    FrameLayout frameLayout;


    /**
     * Both attach overloads feed onAttachToContext, so the context is recorded whichever overload
     * the platform calls on this API level.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside RedeemFreeRewardFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside RedeemFreeRewardFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside RedeemFreeRewardFragment onStart...");

        //Listen for App Content Received broadcasts
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is filtered here. onReceive also checks the source extra, so content
        // refreshes started elsewhere in the app are ignored.
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new RedeemFreeRewardFragmentReceiver(this);

        //Register compatible Broadcast Receiver according to version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // On API 33 and above the overload with an export flag is used, and
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }

    }

    /**
     * Pairs with the registration in onStart. Because each start creates a fresh receiver, it must
     * be removed here before the next one is made.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside RedeemFreeRewardFragment onStop...");

        //Unregister our Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside RedeemFreeRewardFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside RedeemFreeRewardFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_redeem_free_reward, container, false);
    }

    /**
     * Everything runs inside one try. A missing styles URL or freereward description throws a
     * JSONException, which is only logged, and every later step (title, back button, redeem
     * listener) is skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside RedeemFreeRewardFragment onViewCreated...");

        try {

            //Set the View's Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Off-screen ImageView that serves only as a Picasso target. Its drawable is copied
            // into the container background, and the view itself is never added to the layout.
            final ImageView backgroundImage = new ImageView(view.getContext());

            //Assign Frame Layout
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_redeem_free_reward_container);

            // Loading is asynchronous, so the title and listeners below are set before the image
            // arrives. onError leaves the container background unchanged.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //Blur the Background Image (if specified)
                    String shouldBlurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The image is blurred when the flag is missing or empty, or is exactly "Y".
                    // Any other value, such as "N" or "y", shows the image unblurred.
                    if(shouldBlurImage.isEmpty() || (!shouldBlurImage.isEmpty() && shouldBlurImage.equals("Y"))) {

                        try {

                            //Take a smaller version of image
                            BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap smallBitmap = drawable.getBitmap();
                            // The blur runs on a quarter-size copy, and the int casts truncate:
                            // 1001x750 becomes 250x187. Scaling that by four after blurring gives
                            // 1000x748, close to the original size.
                            smallBitmap = Bitmap.createScaledBitmap(smallBitmap, (int) (smallBitmap.getWidth() * 0.25), (int) (smallBitmap.getHeight() * 0.25), false);

                            //Blur the Image
                            smallBitmap = AppManager.getInstance().blurImage(smallBitmap);

                            //Scale up Image for Background
                            smallBitmap = Bitmap.createScaledBitmap(smallBitmap, (int) (smallBitmap.getWidth() * 4.0), (int) (smallBitmap.getHeight() * 4.0), false);

                            // setImageBitmap must come first, because the background is read from
                            // the ImageView's drawable; in the wrong order the unblurred download
                            // would be used.
                            backgroundImage.setImageBitmap(smallBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            // Falls back to whatever the ImageView holds at that moment. That is
                            // the unblurred download unless the error struck after setImageBitmap.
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
            TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_redeem_free_reward_title);
            // getArguments() must return a Bundle, so the fragment has to be created with
            // arguments for the title and back-button lookups to work.
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            //Set the View's Back Button
            ImageView backButtonImageView = (ImageView) view.findViewById(R.id.img_redeem_free_reward_back_button);
            // Back always goes to the More screen, wherever this fragment was opened from.
            backButtonImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // The click listener is attached either way. GONE also removes the button's space from
            // the toolbar layout.
            backButtonImageView.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            //Populate the View's Description
            String description = AppManager.getInstance().appContent.getJSONObject("freereward").getString("description");
            TextView description_TextView = (TextView) view.findViewById(R.id.text_redeem_free_reward_description);
            description_TextView.setText(description);

            //Assign Action to REDEEM MY FREE REWARD Button
            Button redeemMyFreeRewardButton = (Button) view.findViewById(R.id.button_redeem_free_reward);
            // A click starts the confirmation chain rather than redeeming directly.
            redeemMyFreeRewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM MY FREE REWARD!");
                    redeemFreeRewardButtonPressed();
                }
            });


        } catch(JSONException e){
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    /**
     * Clearing context lets late network callbacks detect detachment through the null check in
     * displayRedeemFreeRewardErrorAlert.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside RedeemFreeRewardFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * First of three steps: Yes leads to the instructions dialog, and only that dialog's OK sends
     * the request. No just closes.
     */
    private void redeemFreeRewardButtonPressed() {
        Log.i("INFO", "Redeem Free Reward Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        // Built from the stored context, so the fragment must still be attached when the button is
        // clicked.
        AlertDialog redeemFreeRewardAlertDialog = new AlertDialog.Builder(context).create();
        redeemFreeRewardAlertDialog.setTitle("Ready to Redeem?");
        redeemFreeRewardAlertDialog.setMessage("If you are ready to redeem your free reward, just tap the Yes button below... or tap No to redeem it later");
        redeemFreeRewardAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        redeemFreeRewardAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayRedeemFreeRewardInstructions();
            }
        });
        redeemFreeRewardAlertDialog.show();
    }

    private void displayRedeemFreeRewardInstructions() {
        Log.i("INFO", "Display Redeem Free Reward Instructions");

        // optString yields an empty message when freereward has no redeemInstructions key, so the
        // dialog still opens.
        String instructions = AppManager.getInstance().appContent.optJSONObject("freereward").optString("redeemInstructions");
        AlertDialog redeemFreeRewardInstructionsDialog = new AlertDialog.Builder(context).create();
        redeemFreeRewardInstructionsDialog.setTitle("Your Instructions:");
        redeemFreeRewardInstructionsDialog.setMessage(instructions);
        redeemFreeRewardInstructionsDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Pressing OK here is the only path that sends the redemption request.
                redeemFreeReward();
            }
        });
        redeemFreeRewardInstructionsDialog.show();
    }


    /**
     * Sends one uncached GET to the redemption endpoint. The reply is handled asynchronously in
     * the Volley listeners below.
     */
    public void redeemFreeReward() {

        //Get the ID for the Free Reward
        String id = AppManager.getInstance().appContent.optJSONObject("freereward").optString("id");
        Log.i("INFO", "Redeem Free Reward... ID [" + id + "]");

        //Get the Stored User Email Address
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to an empty string when no email is stored, and the request is still sent
        // with an empty email parameter.
        String userEmailAddress = preferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");

        //Send Request to Redeem Reward
        String baseURL = "https://www.app-backend.example/ws/mobile/redeemfreereward.php";
        String wsPath = baseURL + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress)  + "&id=" + id;

        //Handle success response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Redeem Free Reward) = [" + response.toString() + "]");

                try {

                    //Confirm Success (or Error) of Web Service Call
                    boolean error = response.getBoolean("error");
                    // On success nothing is shown here; navigation waits for the receiver to see
                    // content refreshed with SOURCE_FREE_REWARDS_REFRESH. The activity check skips
                    // the refresh if the fragment has already detached.
                    if (error) {

                        //Handle errors
                        String errorMessage = response.getString("errorMessage");
                        displayRedeemFreeRewardErrorAlert(errorMessage);

                    } else {

                        //Refresh App Content
                        if (getActivity() != null) {
                            ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_FREE_REWARDS_REFRESH");
                        }
                    }

                } catch(JSONException je) {
                    Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
                    displayRedeemFreeRewardErrorAlert("An unexpected error occurred while trying to redeem your free reward. Please try again or contact support if the error continues.");
                }
            }
        };

        //Handle error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Redeem Free Reward)... Error Message [" + error.getMessage() + "]");
                // Reached on transport failures, timeouts, error status codes and replies that are
                // not valid JSON, all with the same generic text.
                displayRedeemFreeRewardErrorAlert("An unexpected error occurred while trying to redeem your free reward. Please try again or contact support if the error continues.");
            }
        };

        //Initialize Request
        JsonObjectRequest request = new JsonObjectRequest(wsPath, null, responseListener, errorListener);
        // With caching off, every redemption reaches the server instead of replaying a stored
        // response.
        request.setShouldCache(false);

        //Add Request to Queue
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + wsPath + "]");
    }


    /**
     * Called from the Volley callbacks, which may run after the fragment detaches. In that case
     * context is null and the method returns without showing anything.
     */
    public void displayRedeemFreeRewardErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Redeem Free Reward Error Alert [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        AlertDialog redeemFreeRewardAlertDialog = new AlertDialog.Builder(context).create();
        redeemFreeRewardAlertDialog.setTitle("Error");
        redeemFreeRewardAlertDialog.setMessage(errorMessage);
        redeemFreeRewardAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL , "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        redeemFreeRewardAlertDialog.show();
    }


    /**
     * A non-static inner class, so getArguments() and getActivity() in onReceive refer to the
     * enclosing fragment.
     */
    public class RedeemFreeRewardFragmentReceiver extends BroadcastReceiver {

        private RedeemFreeRewardFragment fragment;

        public RedeemFreeRewardFragmentReceiver(RedeemFreeRewardFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Acts only when both the action and the source extra match, meaning content refreshed
         * after a redemption started here. Other broadcasts with the same action are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "RedeemFreeRewardFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            //Confirm Source of Call
            if ("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction()) && "com.brarivio.BrariVio.SOURCE_FREE_REWARDS_REFRESH".equals(intent.getStringExtra("com.brarivio.BrariVio.SOURCE"))) {

                // Restores the previous screen's title and back-button flag from the arguments
                // map. The flag is stored as a string, and only "Y" counts as true.
                HashMap<String,String> bundleParametersMap =(HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                String previousFeatureName = bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_MENU_ITEM_TITLE");
                String previousIncludeBackButton = bundleParametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_INCLUDE_BACK_BUTTON");

                //Go back to Loyalty fragment
                ((TabsActivity) getActivity()).displayFragment("Loyalty", previousFeatureName, "Y".equals(previousIncludeBackButton), null);
            }
        }
    }

}
