/*
 * Builds the second car wash membership onboarding screen, with content and styling read from
 * AppManager's shared JSON. It downloads a background image and blurs it unless the styles flag
 * turns blurring off. It also loads a logo, shows a welcome text, and builds a monthly price line
 * from the first subscription marked as the primary plan. It applies configured colors and
 * entrance animations and prepares a swipe hint toast. The stored context feeds the logo and
 * animation loads, and Continue runs swipeLeft, which asks the host TabsActivity for the screen
 * keyed "CarWashMembershipOnboarding3".
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Car Wash Membership Onboarding2 Fragmenet
 */
@SuppressWarnings("deprecation")
public class CarWashMembershipOnboarding2Fragment extends Fragment
{
    /**
     * Host context, set by either attach overload and set to null in onDetach; onViewCreated reads
     * it for the logo and animations, so it must be non-null there.
     */
    Context context;

    /**
     * Container whose background receives the downloaded image, assigned in onViewCreated and
     * later used from Picasso's success callback.
     */
    FrameLayout frameLayout;

    /**
     * Newer attach entry point; it and the Activity overload both route to onAttachToContext, so
     * whichever the platform calls sets the field.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload; on newer ones the superclass's
     * onAttach(Context) may also reach it, which stores the same reference again.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Called when the fragment attaches to the context
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onCreateView...");

        // The view is not attached to container here because the fragment manager adds it itself;
        // attaching it now would leave it already parented when that happens.
        return inflater.inflate(R.layout.fragment_car_wash_membership_onboarding2, container, false);
    }

    /**
     * At this point, the fragment's view (and its child views) have been created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onViewCreated...");

        // Each getJSONObject, getString and getJSONArray call below throws JSONException on a
        // missing key, and the catch at the end skips everything after the failure; a missing
        // subscriptions array, for example, leaves the price, button handler, colors, animations
        // and toast unset.
        try
        {
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Picasso's download target, kept off screen; only its drawable is used, as the
            // container's background, once the load succeeds.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // container for the background Image
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_onboarding2_container);

            // The load completes asynchronously, so the remaining setup runs before onSuccess
            // applies the background.
            Picasso.with(view.getContext()).load(backgroundImageUrl)
                    .into(backgroundImage, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // check if we are supposed to blur the background Image
                            String blur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            if (blur.isEmpty() || (!blur.isEmpty() && blur.equals("Y")))
                            {
                                try
                                {
                                    // The cast assumes the drawable Picasso placed is a
                                    // BitmapDrawable.
                                    Bitmap original = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                    // nh takes the quarter width and nw the quarter height, used
                                    // in that order: 1080x1920 shrinks to 270x480, so the blur
                                    // runs on one sixteenth of the pixels.
                                    int nh = (int) (original.getWidth() * 0.25);
                                    int nw = (int) (original.getHeight() * 0.25);

                                    Bitmap scaled = Bitmap.createScaledBitmap(original, nh, nw, false);
                                    scaled = AppManager.getInstance().blurImage(scaled);

                                    // Multiplying by 4 brings the size back near the original:
                                    // 270x480 becomes 1080x1920 again, but a 1082-pixel side
                                    // truncates to 270 and returns as 1080, up to 3 pixels short
                                    // per side.
                                    double multiplier = 4;
                                    nh = (int) (scaled.getWidth() * multiplier);
                                    nw = (int) (scaled.getHeight() * multiplier);

                                    // adjust the image size
                                    Bitmap resized = Bitmap.createScaledBitmap(scaled, nh, nw, false);

                                    backgroundImage.setImageBitmap(resized);

                                    // The container and the off-screen ImageView now share one
                                    // drawable, the enlarged blurred bitmap.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError error)
                                {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                                    // oops - just settle for the original background image
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else
                            {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError()
                        {
                            // Only logged; the container keeps the background from its layout.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);

            // Loaded with the stored context, which is valid only while the fragment is attached.
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

            String carWashMembershipWelcome = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText2");
            TextView carWashWelcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_2);
            carWashWelcomeTextView.setText(carWashMembershipWelcome);

            // walk the subscriptions for the base subscription price (primary plan)
            String carWashMembershipMonthlyAmount = "";

            // getJSONArray throws if subscriptions is absent, and getJSONObject(i) throws if an
            // entry is not an object; both end the setup through the catch below.
            JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            for(int i=0; i<subscriptions.length(); i++)
            {
                JSONObject subscription = subscriptions.getJSONObject(i);
                // Only the first entry whose primaryPlan is exactly "Y" counts; the break ignores
                // any later primary plans, and with no match the amount stays an empty string.
                if("Y".equals(subscription.optString("primaryPlan")))
                {
                    carWashMembershipMonthlyAmount = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Removes every ".00" occurrence: "19.00" becomes "19", "19.50" is unchanged and an
            // empty amount stays empty.
            carWashMembershipMonthlyAmount = carWashMembershipMonthlyAmount.replace(".00", "");

            TextView carWashMemberPricingTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            // With an amount of "19" and a currency symbol of "$", the text reads "Just $19 Per
            // Month"; if no primary plan was found, only the symbol appears between "Just " and "
            // Per Month".
            carWashMemberPricingTextView.setText("Just " + AppManager.getInstance().getCurrencySymbol() + carWashMembershipMonthlyAmount + " Per Month");

            // "continue" button
            Button continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);
            // Continue runs swipeLeft, sharing its click sound and navigation.
            continueButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed CONTINUE...");
                    swipeLeft();
                }
            });

            // get the Car Wash Membership colors
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A color string reaches getColorWithRGB only if it contains "rgb": "rgb(20,40,60)"
            // qualifies, while "#14283C" or an empty value is ignored and the layout color stays.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                carWashWelcomeTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
            }

            // Car Wash Membership button color
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
            {
                // The button's whole background is replaced by a filled rectangle; the 8 dp corner
                // radius is converted to pixels by AppManager because setCornerRadius expects
                // pixels.
                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);

                continueButton.setBackground(gradientDrawable);
            }

            // animation for the header elements
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            carWashLogoImageView.startAnimation(slideInTopFadeInAnimation);
            carWashWelcomeTextView.startAnimation(slideInLeftFadeInAnimation);
            // The pricing text reuses the same Animation object as the welcome text, so both views
            // run one shared animation.
            carWashMemberPricingTextView.startAnimation(slideInLeftFadeInAnimation);
            continueButton.startAnimation(slideInBottomFadeInAnimation);

            // The hint toast is built with the AppManager instance as its Context, uses the long
            // duration, and is centered on both axes with zero offsets.
            Toast toast = Toast.makeText(AppManager.getInstance(), "Swipe Left or Tap Continue", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        }
        catch (JSONException jsonException)
        {
            // Any failed required lookup ends here with only a log entry, leaving the remaining
            // views as the layout defines them.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onDetach...");
        super.onDetach();

        // Dropping the reference keeps the detached activity from being held by the fragment;
        // context-based calls after this would get null.
        context = null;
    }

    public void swipeLeft()
    {
        Log.i("INFO", "Swipe Left... [" + toString() + "]");

        // Requires a live fragment view for the click sound and a TabsActivity host for the cast,
        // which otherwise throws ClassCastException; the next screen is then requested by its name
        // key.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipOnboarding3", "", false, null);
    }

}
