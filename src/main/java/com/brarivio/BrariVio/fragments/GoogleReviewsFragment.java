/*
 * Shows a reviews screen with a toolbar title, an optional back button and a background image,
 * then starts the reviews flow through GoogleReviewsManager. The host passes the title and
 * back-button flag in the arguments, and the background URL and flags come from the "styles"
 * object of AppManager's shared appContent. Picasso loads the image asynchronously, and its
 * callback may blur it before setting it as the container background. The context kept from
 * onAttach is used by the toolbar helpers and by continueTapped, and onDetach clears it.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.GoogleReviewsManager;

import org.json.JSONException;

public class GoogleReviewsFragment extends Fragment {

    /***** Properties *****/
    Context context;
    /**
     * Assigned in onViewCreated before the Picasso load starts, so the asynchronous callback can
     * set its background.
     */
    FrameLayout frameLayout;

    /***** Methods *****/
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Log.i("INFO", "Inside GoogleReviewsFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    /**
     * Both attach overloads feed onAttachToContext, so the context is stored whichever one the
     * platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside GoogleReviewsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GoogleReviewsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Log
        Log.i("INFO", "Inside GoogleReviewsFragment onCreateView...");

        // Create and Return the View
        View view = inflater.inflate(R.layout.fragment_google_reviews, container, false);
        return view;

    }

    @Override
    public void onViewCreated(final View currentView, Bundle savedInstanceState){

        // Log
        Log.i("INFO", "Inside GoogleReviewsFragment onViewCreated...");

        try {

            // Get the Background Image URL String
            final String backgroundImageUrl = AppManager.getInstance().appContent.
                    getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Initialize the Background Image View
            final ImageView bkgdImageView    = new ImageView(currentView.getContext());

            frameLayout = currentView.findViewById(R.id.fragment_google_reviews_container);

            // Use Picasso to Load the Background Image
            Picasso.with(currentView.getContext()).load(backgroundImageUrl).into(bkgdImageView, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Set the View's Background Image (blurred unless blurring is turned off)
                    String backgroundImageBlur = AppManager.getInstance().appContent.
                            optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // True when the flag is missing (optString gives "") or exactly "Y", so
                    // blurring is on by default; a value such as "N" uses the unblurred image.
                    if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y")))
                    {

                        try {

                            // Get the Source Bitmap
                            ImageView imgv = bkgdImageView;
                            // The cast relies on Picasso having placed a BitmapDrawable in the
                            // view.
                            BitmapDrawable drawable = (BitmapDrawable) imgv.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();

                            // Scale the Bitmap
                            double DOWNSCALE_FACTOR = 0.25;
                            // Blurring a quarter-size copy needs less work. A 1080x1920 image
                            // becomes 270x480 and returns to 1080x1920, but int truncation can
                            // trim up to 3 pixels per side (1081 gives 270, then 1080).
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    (int) (bitmap.getWidth() * DOWNSCALE_FACTOR),
                                    (int) (bitmap.getHeight() * DOWNSCALE_FACTOR), false);

                            // Create the Blurred Bitmap
                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scale the Blurred Bitmap Back Up
                            double UPSCALE_FACTOR = 4;
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    (int) (bitmap.getWidth() * UPSCALE_FACTOR),
                                    (int) (bitmap.getHeight() * UPSCALE_FACTOR), false);
                            imgv.setImageBitmap(bitmap);

                            // Set the Image View as the Layout Background
                            Drawable bkgd = imgv.getDrawable();
                            // The view's drawable now wraps the blurred bitmap set just above.
                            frameLayout.setBackground(bkgd);

                        }
                        catch (OutOfMemoryError e)
                        {
                            // Falls back to whatever the image view holds, which is the original
                            // image if memory ran out before setImageBitmap.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(bkgdImageView.getDrawable());
                        }

                    }
                    else
                    {
                        frameLayout.setBackground(bkgdImageView.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    // On failure the container keeps the background from its layout.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            // Set the Toolbar Title
            TextView textMenuTitle = currentView.findViewById(R.id.top_toolbar_google_reviews_title);
            // The caller must supply the title under MENU_ITEM_TITLE in the arguments bundle.
            textMenuTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Set the Back Button On Tapped Listener
            ImageView backButton = currentView.findViewById(R.id.img_google_reviews_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Button Tapped
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) GoogleReviewsFragment.this.getActivity()).displayFragment("More", "More", false, null);

                }

            });

            // Hide/Show the Back Button based on the Arguments
            int buttonVisibility = getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE;
            // A missing INCLUDE_BACK_BUTTON key reads as false, so the button is hidden.
            backButton.setVisibility(buttonVisibility);

            // Configure the Back Button Image
            AppManager.getInstance().configureBackButtonImage(context, backButton);

            // Configure the Navigation Bar Appearance
            RelativeLayout layoutToolbar = currentView.findViewById(R.id.top_toolbar_google_reviews);
            AppManager.getInstance().
                    configureNavigationBarAppearance(context, layoutToolbar, textMenuTitle, backButton);

            // Get the Google Reviews Continue Message View
            final TextView textView = (TextView) currentView.findViewById(R.id.text_google_reviews_continue_message);

            // Set Text View On Tapped Listener Action
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Display the Google Reviews
                    Log.i("INFO", "Tapped on Google Reviews Continue Button!");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // Tapping the message reruns the same flow that already started automatically
                    // when the view was created.
                    continueTapped();

                }

            });

            // Continue Tapped
            continueTapped();

        }
        catch (JSONException e) {
            // The styles lookups at the top of the try block run first, so a missing styles object
            // or background URL skips the title, buttons and reviews flow.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onDetach(){
        Log.i("INFO", "Inside GoogleReviewsFragment onDetach...");
        super.onDetach();
        // After detach, context is null, and anything still calling continueTapped would hand null
        // to GoogleReviewsManager.
        context = null;
    }

    /***** Helpers *****/
    private void continueTapped()
    {

        Log.i("INFO", "Continue Tapped");
        // A new manager is built on each call, with this fragment and the attached context.
        GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);

        String includeGoogleReviewsFilter = AppManager.getInstance().appContent.
                optJSONObject("styles").optString("includeGoogleReviewsFilter");

        // Only an exact "Y" shows the ratings prompt first; a missing or empty flag goes straight
        // to the reviews page, unlike the blur flag, where empty means on.
        if (includeGoogleReviewsFilter.equals("Y"))
        {
            googleReviewsManager.displayGoogleReviewsRatingsPrompt();
        }
        else
        {
            googleReviewsManager.displayGoogleReviewsPage();
        }

    }

}
