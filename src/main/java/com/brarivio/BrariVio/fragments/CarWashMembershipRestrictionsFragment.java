/*
 * Shows the car-wash membership restrictions screen, which asks whether the vehicle carries
 * accessories at risk in the wash. onViewCreated loads the shared background, the logo and an
 * optional restrictions image from AppManager's JSON app content, then applies optional text and
 * button colors and starts entry animations. Tapping the help text opens a warning dialog with a
 * ruler picture. Yes and No each read the parameters map passed in the fragment arguments and add
 * a has-restrictions value of Y or N. They then hand that map to the hosting TabsActivity to
 * display the program selection screen.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashMembershipRestrictionsFragment extends Fragment {

    /**
     * Host context, saved by both onAttach overloads and cleared in onDetach. The logo load, the
     * animations and the help dialog builder all read it, so they only work while the fragment is
     * attached.
     */
    Context context;
    /**
     * Kept as a field so the asynchronous Picasso callback, which fires after onViewCreated
     * returns, can set the container background.
     */
    FrameLayout frameLayout;

    /**
     * Required empty public constructor
     */
    public CarWashMembershipRestrictionsFragment() {
    }

    /**
     * Newer platform levels deliver this overload, and older ones deliver only the Activity one.
     * Both route to onAttachToContext so the context field is always filled.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_membership_restrictions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onViewCreated...");

        // A missing styles, viewBackgroundImageUrl, carwashmembership or carWashLogoImageUrl key
        // throws JSONException, which jumps to the catch. No listeners, colors or animations are
        // then set up.
        try {

            // Set View Background Image
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Off-screen ImageView serving only as the Picasso target. Its drawable is copied to
            // the container background, and the view itself is never added to the layout.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_restrictions_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String blurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when viewBackgroundImageBlur is absent or empty, because optString
                    // returns an empty string then, or when it equals Y. Any other value keeps the
                    // image sharp.
                    if (blurImage.isEmpty() || (!blurImage.isEmpty() && blurImage.equals("Y"))) {
                        try {
                            Bitmap b = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // The image is shrunk to a quarter, blurred, then enlarged four times.
                            // A 720x1280 image becomes 180x320 and returns to 720x1280, while odd
                            // sizes lose pixels to int truncation.
                            Bitmap smallBmp = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * 0.25), (int) (b.getHeight() * 0.25), false);
                            Bitmap bluredImage = AppManager.getInstance().blurImage(smallBmp);
                            bluredImage = Bitmap.createScaledBitmap(bluredImage, (int) (bluredImage.getWidth() * 4.0), (int) (bluredImage.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(bluredImage);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            // Set Logo Image
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(logoImage);

            // Get Car Wash Restrictions Image URL and Set Car Wash Restrictions Image
            final String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // Loads only a non-empty value containing http anywhere in it. Otherwise the view
            // keeps its layout content, though it is still animated further down.
            if (!carWashRestrictionsImageUrl.isEmpty() && carWashRestrictionsImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");
                ImageView restrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_restrictions);
                // FIT_CENTER scales the whole picture to fit inside the view while keeping its
                // aspect ratio, so nothing is cropped.
                restrictionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE makes Picasso skip its memory-cache lookup. Each time the screen is
                // built, the image is not taken from that cache.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(restrictionsImage);
            }

            // Set Restrictions Help Text
            final TextView restrictionsHelpText = (TextView) view.findViewById(R.id.text_car_wash_membership_restrictions_help);
            restrictionsHelpText.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");
                    // A new ImageView is made on every tap, so each dialog gets a view that has no
                    // parent yet before it is set as the dialog content.
                    ImageView ruler6inchesImage = new ImageView(AppManager.getInstance());
                    ruler6inchesImage.setImageResource(R.drawable.ruler_6_inches);
                    // Built from the context field, which is null after onDetach, so this relies
                    // on the tap happening while the fragment is attached.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    alertDialog.setView(ruler6inchesImage);
                    // The single neutral OK button only dismisses the dialog and changes no state.
                    alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }

            });

            // Set Yes Button
            final Button yesButton = (Button) view.findViewById(R.id.button_car_wash_membership_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Pressed YES...");

                    // Play Click Sound Effect
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Requires the fragment arguments to hold a HashMap under
                    // BUNDLE_PARAMETERS_MAP, put there by whoever displayed this screen. The Yes
                    // and No handlers differ only in whether they store Y or N.
                    Bundle bundle = getArguments();
                    HashMap parametersMap = (HashMap) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Set Has Restrictions Parameter
                    parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "Y");

                    // Display CarWashMembershipSelectProgramFragment
                    TabsActivity activity = (TabsActivity) getActivity();
                    // The program selection screen receives the same map object, now carrying the
                    // restrictions answer together with whatever entries it already held.
                    activity.displayFragment("CarWashMembershipSelectProgram", "", false, parametersMap);

                }

            });

            // Set No Button
            final Button noButton = (Button) view.findViewById(R.id.button_car_wash_membership_restrictions_no);
            noButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Pressed NO...");

                    // Play Click Sound Effect
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    Bundle bundle = getArguments();
                    // Same argument lookup as in the Yes handler. The map is updated in place with
                    // N before being forwarded.
                    HashMap parametersMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Set No Restrictions Parameter
                    parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "N");


                    // Display CarWashMembershipSelectProgramFragment

                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashMembershipSelectProgram", "", false, parametersMap);

                }

            });

            // Set Restrictions Question Text

            // Check for Text Color
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // Both style values come from optString, so a missing key gives an empty string and
            // the matching color step is skipped.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Only the question text is recolored, and the help text keeps its layout color.
            final TextView restrictionsQuestionText = (TextView) view.findViewById(R.id.text_car_wash_membership_restrictions_question);
            if (!carWashMembershipTextColor.isEmpty()) {
                // Applied only when the value contains rgb, the form handed to getColorWithRGB.
                // Other values leave the layout color unchanged.
                if (carWashMembershipTextColor.indexOf("rgb") >= 0) {
                    int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                    restrictionsQuestionText.setTextColor(textColor);
                }
            }

            // Check for Button Color
            if (!carWashMembershipButtonColor.isEmpty()) {
                if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    // One shape with 8 dp corners, converted to pixels, and the configured color
                    // becomes the background of both the Yes and the No button.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(buttonColor);
                    yesButton.setBackground(shape);
                    noButton.setBackground(shape);
                }
            }

            // Set Animations
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            // Looked up again because the earlier variable was scoped inside the URL check. It is
            // animated even when no restrictions image was loaded.
            ImageView restrictionsImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_restrictions);
            logoImage.startAnimation(slideInTopFadeInAnimation);
            // The one left-slide animation instance drives the question, the image and the help
            // text, so all three enter together.
            restrictionsQuestionText.startAnimation(slideInLeftFadeInAnimation);
            restrictionsImage.startAnimation(slideInLeftFadeInAnimation);
            restrictionsHelpText.startAnimation(slideInLeftFadeInAnimation);
            yesButton.startAnimation(slideInBottomFadeInAnimation);
            noButton.startAnimation(slideInBottomFadeInAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipRestrictionsFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        context = null;
    }

}
