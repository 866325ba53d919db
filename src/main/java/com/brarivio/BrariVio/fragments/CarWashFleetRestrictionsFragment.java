/*
 * Shows a fleet car-wash screen that asks whether the vehicle has restrictions, styled from the
 * shared JSON app content held by AppManager. onViewCreated does all the setup. It loads a
 * background image (blurred by default), the logo and an optional restrictions image with Picasso,
 * colours the question and buttons, wires a help dialog and starts entry animations. Yes and No
 * write "Y" or "N" into the parameters map passed in the arguments and ask TabsActivity to show
 * CarWashFleetSelectProgram. A JSONException from a required key skips all setup after it, so the
 * remaining views keep their layout defaults.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

public class CarWashFleetRestrictionsFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; the logo load, the help dialog and
     * the animations read it, so they depend on the fragment being attached.
     */
    Context context;
    /**
     * Assigned before the Picasso load starts, so the asynchronous success callback can set its
     * background.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Deprecated overload kept alongside onAttach(Context); both route into onAttachToContext,
     * which may run from both for one attach and just assigns the same context again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        try {

            // The "styles" section and this key are required: getJSONObject and getString throw
            // JSONException when either is missing, which jumps to the catch at the end and skips
            // everything below.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Never added to the layout; it only receives the downloaded bitmap so its drawable
            // can be moved onto frameLayout as a background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);

            Picasso.with(view.getContext()).load( backgroundImageUrl ).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // "styles" is known to exist here because the required read above succeeded;
                    // optString gives an empty string when the key is absent.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Reduces to "empty or exactly Y": a missing setting means blur, and any other
                    // value shows the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || ((!viewBackgroundImageBlur.isEmpty()) && viewBackgroundImageBlur.equals("Y"))) {

                        try {
                            // The cast relies on the drawable Picasso placed in the ImageView
                            // being a BitmapDrawable.
                            BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();
                            // Shrinks to a quarter per side before blurring, so blurImage works on
                            // a sixteenth of the pixels; for example 1080x1920 becomes 270x480.
                            double imageScale = 0.25;
                            int width = (int) (bitmap.getWidth() * imageScale);
                            int height = (int) (bitmap.getHeight() * imageScale);
                            Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                            Bitmap blurredSmallerBitmap = AppManager.getInstance().blurImage(smallerBitmap);

                            // Scales back up by 4, so 270x480 returns to 1080x1920; the int
                            // truncation above means a 1081-pixel side comes back as 1080.
                            blurredSmallerBitmap = Bitmap.createScaledBitmap(blurredSmallerBitmap, (int) (blurredSmallerBitmap.getWidth() * 4.0), (int) (blurredSmallerBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(blurredSmallerBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch(OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }

                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    // On failure frameLayout keeps its layout background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            final String appLogoUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
            final ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // Uses the attached context rather than the view's context; no callback, so a failed
            // logo load leaves the view empty.
            Picasso.with(context).load(appLogoUrl).into(appLogoImage);

            // Optional image: loaded only when the value is non-empty and contains "http".
            // Otherwise the ImageView keeps whatever the layout gives it.
            String fleetRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            if ((!fleetRestrictionsImageUrl.isEmpty()) && (fleetRestrictionsImageUrl.indexOf("http") >= 0)) {

                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + fleetRestrictionsImageUrl + "]");
                ImageView fleetRestrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);
                fleetRestrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE skips the memory-cache lookup, so each visit requests the image again
                // instead of reusing an in-memory copy.
                Picasso.with(view.getContext()).load( fleetRestrictionsImageUrl ).memoryPolicy(MemoryPolicy.NO_CACHE).into(fleetRestrictionsImage);
            }

            TextView clickHereForHelpText = (TextView) view.findViewById(R.id.text_car_wash_fleet_restrictions_help);
            clickHereForHelpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");

                    // The ruler drawable is shown as the dialog's custom view below the warning
                    // text; the ImageView is built with the AppManager instance as its Context.
                    ImageView imageView = new ImageView(AppManager.getInstance());
                    imageView.setImageResource(R.drawable.ruler_6_inches);

                    // Built on the fragment's stored context; the single neutral OK button only
                    // dismisses it.
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk." + "\n\n" +
                            "When in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    alertDialog.setView(imageView);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();

                }
            });

            final Button yesButton = (Button) view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");

                    view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    // Requires arguments holding a HashMap under BUNDLE_PARAMETERS_MAP. The key is
                    // written into that same map object, so repeated presses overwrite it and the
                    // last answer wins.
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");

                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            final Button noButton = (Button) view.findViewById(R.id.button_car_wash_fleet_restrictions_no);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");

                    view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    // Mirrors the Yes handler with "N"; both go to the same next screen, so only
                    // this map entry tells the answers apart.
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");

                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            TextView fleetRestrictionsQuestion = (TextView) view.findViewById(R.id.text_car_wash_fleet_restrictions_question);

            // Colours are applied only when the value contains "rgb", which is the form
            // getColorWithRGB is given. Empty or other values keep the layout colours.
            String carWashMembershipTextColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            if ((!carWashMembershipTextColorRGB.isEmpty()) && (carWashMembershipTextColorRGB.indexOf("rgb") >= 0)) {
                int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorRGB);

                fleetRestrictionsQuestion.setTextColor(carWashMembershipTextColor);
            }

            if ((!carWashMembershipButtonColorRGB.isEmpty()) && (carWashMembershipButtonColorRGB.indexOf("rgb") >= 0)) {
                int carWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorRGB);

                // One rounded rectangle with an 8dp radius, converted to pixels, is shared as the
                // background of both buttons.
                GradientDrawable roundedButtonDrawable = new GradientDrawable();
                roundedButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                roundedButtonDrawable.setShape(GradientDrawable.RECTANGLE);
                roundedButtonDrawable.setColor(carWashMembershipButtonColor);

                yesButton.setBackground(roundedButtonDrawable);
                noButton.setBackground(roundedButtonDrawable);
            }

            // Each Animation instance is started on several views, so views sharing an animation
            // move in step: logo from the top, content from the left, buttons from the bottom.
            final Animation slideTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            final Animation slideLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            final Animation slideBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Looked up again because the earlier variable is scoped to the URL branch; it is
            // animated even when no image URL was configured.
            ImageView fleetRestrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);

            appLogoImage.startAnimation(slideTopFadeInAnimation);

            fleetRestrictionsQuestion.startAnimation(slideLeftFadeInAnimation);
            fleetRestrictionsImage.startAnimation(slideLeftFadeInAnimation);
            clickHereForHelpText.startAnimation(slideLeftFadeInAnimation);

            yesButton.startAnimation(slideBottomFadeInAnimation);
            noButton.startAnimation(slideBottomFadeInAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");
        super.onDetach();
        // Drops the reference to the activity; listeners still registered that read context will
        // then see null.
        context = null;
    }

}
