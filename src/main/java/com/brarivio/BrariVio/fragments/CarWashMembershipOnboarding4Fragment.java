/*
 * Shows the fourth car-wash membership onboarding screen. It fills the inflated layout from the
 * shared JSON app content held by AppManager: a blurred background, a logo, a welcome text, the
 * monthly price of the plan marked primary, optional custom text and button colors, and entry
 * animations. The attached context is kept in a field between onAttach and onDetach, and the logo
 * load and the animations use it. Pressing continue runs swipeLeft, which records in shared
 * preferences that onboarding is complete and then asks the hosting TabsActivity to show the
 * Stripe payment screen.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashMembershipOnboarding4Fragment extends Fragment {

    /**
     * Host context, saved by both onAttach overloads and set to null in onDetach. It is only valid
     * between those calls, a window that includes onViewCreated, where the logo load and the
     * animations read it.
     */
    Context context;
    /**
     * Kept as a field so the asynchronous Picasso callback, which runs after onViewCreated has
     * returned, can still reach the container and set its background.
     */
    FrameLayout frameLayout;

    /**
     * Required empty public constructor
     */
    public CarWashMembershipOnboarding4Fragment() {
    }

    /**
     * Newer platform levels deliver this overload, and older ones deliver only the Activity one.
     * Both route to onAttachToContext, so the context field is filled either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_membership_onboarding4, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onViewCreated...");
        // Each getJSONObject, getString and getJSONArray call below throws JSONException when its
        // key is missing. That jumps to the catch and skips every later setup step, while steps
        // already done, such as a started image load, stay in effect.
        try {

            // Set View Background Image
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Off-screen ImageView used only as the Picasso target. It is never added to the
            // layout; its drawable, blurred or not, is copied to the container background instead.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_onboarding4_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String blurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring happens when viewBackgroundImageBlur is absent or empty, since
                    // optString then yields an empty string, or when it equals Y. Any other value
                    // uses the image as loaded.
                    if (blurImage.isEmpty() || (!blurImage.isEmpty() && blurImage.equals("Y"))) {
                        try {
                            Bitmap b = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // A quarter-size copy is blurred to cut the work, then scaled back up
                            // by four. A 1080x1920 image becomes 270x480, is blurred, and returns
                            // to 1080x1920. A 1081-wide image truncates to 270 and comes back 1080
                            // wide.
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

                // On failure the container keeps whatever background the layout gives it.
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            // Set Logo Image
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(logoImageUrl).into(logoImage);

            // Set Welcome Text 4
            String welcomeText4Value = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText4");
            final TextView welcomeText4 = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_4);
            welcomeText4.setText(welcomeText4Value);

            // Get Pricing
            JSONArray jsonArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            // Stays empty when no subscription has primaryPlan Y. The price line then shows the
            // currency symbol with no amount.
            String monthlyAmountValue = "";

            // Iterate JSON
            for (int i = 0; i < jsonArray.length(); i++) {

                // Get JSONObject at Index
                JSONObject row = jsonArray.getJSONObject(i);
                // Only the first row whose primaryPlan is exactly Y is used. Because of the break,
                // later rows are ignored even if they are also marked Y.
                String primaryPlan = row.optString("primaryPlan");
                if ("Y".equals(primaryPlan)) {
                    monthlyAmountValue = row.optString("monthlyAmountUSD");
                    break;
                }

            }

            // Strips whole-dollar cents for display: 19.00 becomes 19 and 100.00 becomes 100,
            // while 19.50 is left as it is.
            monthlyAmountValue = monthlyAmountValue.replace(".00", "");

            // Set Pricing
            final TextView pricingText = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            pricingText.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyAmountValue + " Per Month");

            // Set Continue Button
            final Button continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);
            // The click delegates to swipeLeft, which reads getView and so relies on the view
            // still existing when the button is pressed.
            continueButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE...");
                    swipeLeft();
                }

            });

            // Check for Text Color
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A color is applied only when the setting is non-empty and contains rgb, the form
            // handed to getColorWithRGB. Other values leave the layout's text color.
            if (!carWashMembershipTextColor.isEmpty()) {
                if (carWashMembershipTextColor.indexOf("rgb") >= 0) {
                    int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                    welcomeText4.setTextColor(textColor);
                }
            }

            // Check for Button Color
            if (!carWashMembershipButtonColor.isEmpty()) {
                if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    // Builds a rectangle with 8 dp corners, converted to pixels for the screen
                    // density and filled with the configured color. It replaces the button's
                    // layout background.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(buttonColor);
                    continueButton.setBackground(shape);
                }
            }

            // Set Animations
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            // The one left-slide animation object is started on both the welcome text and the
            // price, so those two views move in step.
            logoImage.startAnimation(slideInTopFadeInAnimation);
            welcomeText4.startAnimation(slideInLeftFadeInAnimation);
            pricingText.startAnimation(slideInLeftFadeInAnimation);
            continueButton.startAnimation(slideInBottomFadeInAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after detaching.
        context = null;
    }

    /**
     * Marks onboarding as done and moves on to payment. It needs a live view, because it calls
     * getView, and a TabsActivity host, because of the cast below.
     */
    public void swipeLeft() {

        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        // Play Click Sound Effect
        View view = getView();
        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

        // Set Car Wash Membership Onboarding Completed Preference
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true);
        // commit writes synchronously, so the completion flag is stored before the next screen is
        // requested.
        sharedPreferencesEditor.commit();

        // Display CarWashMembershipPaymentStripeFragment
        TabsActivity activity = (TabsActivity) this.getActivity();
        // Asks the host to show the payment screen. null goes in the place where the restrictions
        // screen passes its parameters map.
        activity.displayFragment("CarWashMembershipPaymentStripe", "", false, null);

    }

}
