/*
 * Builds the welcome screen for a new car wash member from the shared JSON content held by
 * AppManager. It downloads a background image and blurs it unless the styles flag turns blurring
 * off, and it shows a logo, a welcome text, optional text and button colors and entrance
 * animations. The logo load and the animations use the context stored between attach and detach,
 * so the view setup relies on running while the fragment is attached. Tapping Continue goes
 * through swipeLeft, which asks the host TabsActivity to show the screen keyed
 * "CarWashMembershipCheckIn".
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

import org.json.JSONException;

public class CarWashMembershipNewMemberFragment extends Fragment
{
    /**
     * Host context, stored on attach and cleared in onDetach; it is null outside that window, so
     * any code reading it must run while the fragment is attached.
     */
    Context context;

    // container (fragment_car_wash_membership_new_member_container) for the background image
    FrameLayout frameLayout;

    /**
     * Both attach overloads funnel into onAttachToContext, so the field is set whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload; on newer ones the superclass's
     * onAttach(Context) may call it as well, which just stores the same reference a second time.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onAttach(Activity)...");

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

        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here would give the view a parent before that later add.
        return inflater.inflate(R.layout.fragment_car_wash_membership_new_member, container, false);
    }

    /**
     * At this point, the fragment's view (and its child views) have been created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onViewCreated...");

        // Every getJSONObject and getString call in this block throws JSONException when its key
        // is missing, and the single catch at the end then skips the rest; without
        // carWashLogoImageUrl, for example, the welcome text, button handler, colors and
        // animations are never set.
        try
        {
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Off-screen ImageView that serves only as Picasso's download target; it is not added
            // to the layout, and its drawable becomes the container's background once loading
            // succeeds.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // container for the background Image
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_new_member_container);

            // Loading is asynchronous, so the rest of onViewCreated runs first and the background
            // appears later in onSuccess.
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
                                    // The cast relies on the drawable Picasso put into the
                                    // ImageView being a BitmapDrawable.
                                    Bitmap original = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                    // Despite the names, nh holds the quarter width and nw the
                                    // quarter height, passed in that order; a 1080x1920 image
                                    // becomes 270x480, so blurImage handles 129,600 pixels instead
                                    // of 2,073,600.
                                    int nh = (int) (original.getWidth() * 0.25);
                                    int nw = (int) (original.getHeight() * 0.25);

                                    Bitmap scaled = Bitmap.createScaledBitmap(original, nh, nw, false);
                                    scaled = AppManager.getInstance().blurImage(scaled);

                                    // Scaling by 4 restores about the original size: 270x480
                                    // returns to 1080x1920, but a 1083-pixel side truncates to 270
                                    // and comes back as 1080, so each side can lose up to 3
                                    // pixels.
                                    double multiplier = 4;
                                    nh = (int) (scaled.getWidth() * multiplier);
                                    nw = (int) (scaled.getHeight() * multiplier);

                                    // adjust the image size
                                    Bitmap resized = Bitmap.createScaledBitmap(scaled, nh, nw, false);

                                    // The ImageView now holds the blurred full-size bitmap, and
                                    // the container takes that drawable in the next step.
                                    backgroundImage.setImageBitmap(resized);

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
                            // On failure only this log happens, so the container keeps whatever
                            // background its layout gives it.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);

            // This call uses the stored context rather than the view's, so it needs the fragment
            // to be attached at this point.
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

            String carWashMembershipNewMemberWelcome = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashNewMemberWelcome");
            TextView carWashNewMemberWelcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_new_member_welcome);
            carWashNewMemberWelcomeTextView.setText(carWashMembershipNewMemberWelcome);

            // "continue" button
            Button continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);
            // Continue leads to swipeLeft, so it triggers the same click sound and navigation.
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

            // Only values containing "rgb" reach getColorWithRGB: "rgb(0,128,255)" passes, while
            // "#0080FF" or an empty string fails the check and the layout's own text color stays.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                carWashNewMemberWelcomeTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
            }

            // Car Wash Membership button color
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
            {
                // Replaces the button's whole background with a filled rectangle in this color;
                // setCornerRadius takes pixels, so the 8 dp radius is converted by AppManager
                // first.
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
            carWashNewMemberWelcomeTextView.startAnimation(slideInLeftFadeInAnimation);
            continueButton.startAnimation(slideInBottomFadeInAnimation);
        }
        catch (JSONException jsonException)
        {
            // Any required lookup that fails lands here and is only logged, so every view not yet
            // configured keeps the values from its layout.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onDetach...");
        super.onDetach();

        // Clearing the reference stops the fragment from holding the detached activity; any later
        // context-based call would receive null.
        context = null;
    }

    public void swipeLeft()
    {
        Log.i("INFO", "Swipe Left... [" + toString() + "]");

        // getView() is non-null only while the fragment's view exists, and the host must be a
        // TabsActivity or the cast throws ClassCastException; the click sound plays before the
        // next screen is requested by its name key.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
    }
}
