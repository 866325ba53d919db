/*
 * Builds the third car wash membership onboarding screen, with its content and styling taken from
 * AppManager's shared JSON. It downloads a background image and blurs it unless the styles flag
 * turns blurring off, then loads a logo and shows the third welcome text. A monthly price line
 * comes from the first subscription marked as the primary plan, and configured colors and entrance
 * animations are applied. The context stored between attach and detach is used for the logo and
 * animation loads. Continue runs swipeLeft, which asks the host TabsActivity to show the screen
 * keyed "CarWashMembershipOnboarding4".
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
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipOnboarding3Fragment extends Fragment
{
    /**
     * Host context set on attach and nulled on detach; onViewCreated uses it for the logo and
     * animations, so it must be set by then.
     */
    Context context;

    // container (fragment_car_wash_membership_onboarding3_container) for the background image
    FrameLayout frameLayout;

    /**
     * Both attach overloads lead to onAttachToContext, so the field gets set whichever one the
     * platform invokes.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this Activity overload; newer ones may reach it through the
     * superclass's onAttach(Context) too, which stores the same reference again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onAttach(Activity)...");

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

        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onCreateView...");

        // attachToRoot stays false since the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership_onboarding3, container, false);
    }

    /**
     * At this point, the fragment's view (and its child views) have been created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onViewCreated...");

        // Any getJSONObject, getString or getJSONArray call below throws JSONException on a
        // missing key, and the catch at the end then skips all later steps; a missing
        // carWashWelcomeText3, for example, leaves the price, button handler, colors and
        // animations unset.
        try
        {
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Download target that is kept off screen; only its drawable is used, copied by
            // reference into the container's background when Picasso succeeds.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // container for the background Image
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_onboarding3_container);

            // The download finishes asynchronously, so the code after this call runs before
            // onSuccess applies the background.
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
                                    // The cast depends on Picasso having placed a BitmapDrawable
                                    // in the ImageView.
                                    Bitmap original = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                    // nh gets the quarter width and nw the quarter height, passed
                                    // in that order: 1080x1920 becomes 270x480, cutting the pixels
                                    // blurImage processes to one sixteenth.
                                    int nh = (int) (original.getWidth() * 0.25);
                                    int nw = (int) (original.getHeight() * 0.25);

                                    Bitmap scaled = Bitmap.createScaledBitmap(original, nh, nw, false);
                                    scaled = AppManager.getInstance().blurImage(scaled);

                                    // Enlarging by 4 returns close to the original size: 270x480
                                    // goes back to 1080x1920, while a 1081-pixel side truncates to
                                    // 270 and returns as 1080, so up to 3 pixels per side can be
                                    // lost.
                                    double multiplier = 4;
                                    nh = (int) (scaled.getWidth() * multiplier);
                                    nw = (int) (scaled.getHeight() * multiplier);

                                    // adjust the image size
                                    Bitmap resized = Bitmap.createScaledBitmap(scaled, nh, nw, false);

                                    backgroundImage.setImageBitmap(resized);

                                    // The blurred, enlarged drawable is now shared by the
                                    // off-screen ImageView and the container.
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
                            // Only logged, so the container keeps the background its layout sets.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);

            // Uses the stored context, which is non-null only while the fragment is attached.
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

            String carWashMembershipWelcome = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText3");
            TextView carWashWelcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_3);
            carWashWelcomeTextView.setText(carWashMembershipWelcome);

            // walk the subscriptions for the base subscription price (primary plan)
            String carWashMembershipMonthlyAmount = "";

            // The array lookup throws when subscriptions is missing, as does getJSONObject(i) for
            // an entry that is not an object; either skips the rest of the setup.
            JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            for(int i=0; i<subscriptions.length(); i++)
            {
                JSONObject subscription = subscriptions.getJSONObject(i);
                // Stops at the first entry whose primaryPlan is exactly "Y", so later primary
                // plans are ignored; with no match the amount remains empty.
                if("Y".equals(subscription.optString("primaryPlan")))
                {
                    carWashMembershipMonthlyAmount = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Every ".00" is removed: "29.00" shows as "29", "29.99" is untouched and an empty
            // amount stays empty.
            carWashMembershipMonthlyAmount = carWashMembershipMonthlyAmount.replace(".00", "");

            TextView carWashMemberPricingTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            // With an amount of "29" and a currency symbol of "$", the line reads "Just $29 Per
            // Month"; with no primary plan the amount is blank.
            carWashMemberPricingTextView.setText("Just " + AppManager.getInstance().getCurrencySymbol() + carWashMembershipMonthlyAmount + " Per Month");

            // "continue" button
            Button continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);
            // Continue calls swipeLeft, so it plays the same click sound and leads to the same
            // next screen.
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

            // Only color strings containing "rgb" are converted: "rgb(10,20,30)" passes, while
            // "#0A141E" or an empty string is skipped and the text keeps its layout color.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                carWashWelcomeTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
            }

            // Car Wash Membership button color
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
            {
                // The button background becomes a filled rectangle in this color; setCornerRadius
                // works in pixels, so AppManager converts the 8 dp radius first.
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
            // The pricing text starts the same Animation object as the welcome text, so both views
            // share one animation.
            carWashMemberPricingTextView.startAnimation(slideInLeftFadeInAnimation);
            continueButton.startAnimation(slideInBottomFadeInAnimation);
        }
        catch (JSONException jsonException)
        {
            // Every failed required lookup ends up here, is logged, and leaves views not yet
            // configured as the layout defines them.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMembershipOnboarding3Fragment onDetach...");
        super.onDetach();

        // Releasing the reference means the fragment no longer holds the detached activity;
        // context-based calls after this point would get null.
        context = null;
    }

    public void swipeLeft()
    {
        Log.i("INFO", "Swipe Left... [" + toString() + "]");

        // The click sound needs the fragment's view to still exist, and the host must be a
        // TabsActivity or the cast throws ClassCastException; the next screen is then requested by
        // its name key.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipOnboarding4", "", false, null);
    }
}
