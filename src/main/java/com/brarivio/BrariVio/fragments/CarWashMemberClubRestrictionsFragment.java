package com.brarivio.BrariVio.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Screen that asks whether the vehicle has restricted accessories and records the answer as "Y" or
 * "N" under KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS before moving on to
 * CarWashMemberClubSelectProgram.
 */
public class CarWashMemberClubRestrictionsFragment extends Fragment {

    Context context;

    FrameLayout frameLayout;

    /* ---------------------------------------------------------------------------------------------
     * When ACTIVITY is at API Level 23 and above, this method is used to tell FRAGMENT that
     * it has been ATTACHED to ACTIVITY... Saves reference to the CONTEXT (activity) for later
     * use by FRAGMENT
     * ---------------------------------------------------------------------------------------------
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onAttach(Context)...");

        onAttachToContext(context);

    } // end method onAttach

    /* ---------------------------------------------------------------------------------------------
     * When ACTIVITY is at API Level lower than 23, this method is used to tell FRAGMENT that
     * it has been ATTACHED to ACTIVITY... Saves reference to the CONTEXT (activity) for later
     * use by FRAGMENT
     * ---------------------------------------------------------------------------------------------
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onAttach(Activity)...");

        onAttachToContext(activity);

    } // end method onAttach

    /* ---------------------------------------------------------------------------------------------
     * Saves reference to the CONTEXT (activity) for later
     * use by FRAGMENT
     * ---------------------------------------------------------------------------------------------
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    } // end method onAttachToContext

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onCreate...");

    } // end method onCreate

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onCreateView...");

        View view = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_restrictions, viewGroup, false);

        return view;

    } // end method onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onViewCreated...");

        try {
            // Set background image for Restrictions View...
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView imageView = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_restrictions_container);
            // The ImageView is never added to the layout; it only holds the loaded drawable, which
            // is then used as the frame layout's background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // See if we are supposed to show a blurred background image (blurred unless set to something other than "Y")...
                    String blurImageBackground = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // An empty or missing "viewBackgroundImageBlur" still gets the blurred path;
                    // only a non-empty value other than "Y" shows the plain image.
                    if (!blurImageBackground.isEmpty() && !blurImageBackground.equals("Y")) {
                        // The frame layout is read inside the callback, so it must be assigned
                        // before load() is called, since the callback may run as soon as the image
                        // is ready.
                        frameLayout.setBackground(imageView.getDrawable());
                        return;
                    }
                    try {
                        // Display a BLURRED image as the background image...
                        Bitmap finalBitmap;
                        ImageView blurImageView = imageView;
                        // This cast assumes Picasso put a BitmapDrawable into the view; any other
                        // drawable type would throw ClassCastException, which the OutOfMemoryError
                        // handler does not catch.
                        BitmapDrawable drawable = (BitmapDrawable) blurImageView.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();

                        // Resize the bitmap...
                        double scaleWidth = 0.25;
                        double scaleHeight = 0.25;
                        // Shrinking to a quarter before blurring keeps the blur cheap, for example
                        // 1080x1920 becomes 270x480. A source under 4 pixels on a side truncates
                        // to 0, which createScaledBitmap rejects.
                        int width = (int) (scaleWidth * bitmap.getWidth());
                        int height = (int) (scaleHeight * bitmap.getHeight());
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        // Apply blur effect to the bitmap...
                        bitmap = AppManager.getInstance().blurImage(bitmap);
                        // Scaling back up by 4 restores roughly the original size, though
                        // truncation can lose up to 3 pixels, for example 1081 wide becomes 270
                        // and then 1080.
                        width = (int) (4.0 * bitmap.getWidth());
                        height = (int) (4.0 * bitmap.getHeight());
                        finalBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                        blurImageView.setImageBitmap(finalBitmap);
                        frameLayout.setBackground(blurImageView.getDrawable());
                    } catch (OutOfMemoryError error) {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                        frameLayout.setBackground(imageView.getDrawable());
                    }
                } // end method onSuccess()
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                } // end method onError()
            });

            // Load the app logo image...
            String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
            Picasso.with(context).load(appLogoImageUrl).into(imgAppLogo);

            // Load the car wash restrictions image...
            String restrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // Only values containing "http" are loaded, so an unset style keeps whatever image the
            // layout already defines.
            if (!restrictionsImageUrl.isEmpty() && restrictionsImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + restrictionsImageUrl + "]");
                ImageView restrictions = (ImageView) view.findViewById(R.id.img_car_wash_member_club_restrictions);
                restrictions.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(view.getContext()).load(restrictionsImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(restrictions);
            }

            // Configure the CLICK FOR HELP link...
            TextView textClickForHelp = (TextView) view.findViewById(R.id.text_car_wash_member_club_restrictions_help);
            textClickForHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");
                    // Set up a View for the Alert Dialog...
                    ImageView imageView = new ImageView(AppManager.getInstance());
                    imageView.setImageResource(R.drawable.ruler_6_inches);
                    // Display the Alert Dialog...
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle("Vehicle Accessories Warning");
                    dialog.setMessage(
                            "Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk." +
                            "\n\n" +
                            "When in doubt, leave it out, otherwise you may be liable for damage to our wash " +
                            "equipment caused by vehicle accessories.");
                    dialog.setView(imageView);
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                } // end method onClick
            });

            // Configure the YES Button...
            Button buttonYes = (Button) view.findViewById(R.id.button_car_wash_member_club_restrictions_yes);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");
                    // Play system click sound...
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Save the car wash member membership info in the parameters map...
                    HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "Y");
                    // Continue on with the Car Wash Member Club flow...
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);
                }
            });

            // Configure the NO Button...
            Button buttonNo = (Button) view.findViewById(R.id.button_car_wash_member_club_restrictions_no);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");
                    // Play system click sound...
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Save the car wash member membership info in the parameters map...
                    HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "N");
                    // Continue on with the Car Wash Member Club flow...
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);
                }
            });

            // Style and configure the question heading...
            TextView textQuestion = (TextView) view.findViewById(R.id.text_car_wash_member_club_restrictions_question);
            String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMemberSignupButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Colors are applied only when the string contains "rgb", the format getColorWithRGB
            // is given.
            if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
                // Set the color of the text...
                textQuestion.setTextColor(AppManager.getInstance().getColorWithRGB(textColor));
            }

            // See if we should have the buttons configured with a Gradient Color...
            String topLeftGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String bottomRightGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // See if we have the elements needed to draw a vertical gradient...
            boolean validTopLeftColor = false;
            boolean validBottomRightColor = false;
            // optString returns "" for a missing key, but a stored JSON null can come back as the
            // text "null", so that is rejected too.
            if (topLeftGradientColor != null && !"null".equals(topLeftGradientColor) && !topLeftGradientColor.isEmpty() &&
                    topLeftGradientColor.indexOf("rgb") >= 0) {
                validTopLeftColor = true;
            }
            if (bottomRightGradientColor != null && !"null".equals(bottomRightGradientColor) && !bottomRightGradientColor.isEmpty() &&
                    bottomRightGradientColor.indexOf("rgb") >= 0) {
                validBottomRightColor = true;
            }
            // Draw a vertical gradient...
            if (validTopLeftColor && validBottomRightColor) {
                int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(topLeftGradientColor), AppManager.getInstance().getColorWithRGB(bottomRightGradientColor) };
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                // Both buttons share one drawable instance, so a change to its state affects both.
                buttonYes.setBackground(gradient);
                buttonNo.setBackground(gradient);
            } else if (!carWashMemberSignupButtonColor.isEmpty() && carWashMemberSignupButtonColor.indexOf("rgb") >= 0) {
                // Get the background button color...
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMemberSignupButtonColor);
                // Adjust the background color of the button for rounded corners...
                GradientDrawable gradient = new GradientDrawable();
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                gradient.setColor(buttonColor);
                buttonYes.setBackground(gradient);
                buttonNo.setBackground(gradient);
            }

            Animation slideTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Set animation...
            ImageView imgRestrictions = (ImageView) view.findViewById(R.id.img_car_wash_member_club_restrictions);
            imgAppLogo.startAnimation(slideTopAnimation);
            textQuestion.startAnimation(slideLeftAnimation);
            // One Animation object drives three views, so they run in step.
            imgRestrictions.startAnimation(slideLeftAnimation);
            textClickForHelp.startAnimation(slideLeftAnimation);
            buttonYes.startAnimation(slideBottomAnimation);
            buttonNo.startAnimation(slideBottomAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

    } // end method onViewCreated

    /* ---------------------------------------------------------------------------------------------
     * When FRAGMENT is DETACHED from ACTIVITY, sets the reference to the CONTEXT (activity) to
     * null
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment does not hold the activity after detach. Code that runs later
        // must not rely on the saved context.
        this.context = null;

    } // end method onDetach

} // end class CarWashMemberClubRestrictionsFragment
