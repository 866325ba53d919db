/*
 * Displays the About screen inside TabsActivity using AppManager's appContent. It shows a
 * navigation bar titled from the fragment arguments, a background image that loads asynchronously
 * and is optionally blurred, and the image, title and body from the "about" object. The host
 * context is captured on attach and cleared on detach, and onViewCreated uses it for Picasso
 * loads, font assets and AppManager styling. The back button asks TabsActivity to show the More
 * screen.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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

import org.json.JSONException;

/**
 * About Fragment
 *
 */
public class AboutFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and nulled in onDetach, so it is valid only while
     * the fragment is attached.
     */
    Context context;
    /**
     * Assigned before the Picasso request so the asynchronous callback can set the container's
     * background.
     */
    FrameLayout frameLayout;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside AboutFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this Activity overload. Both overloads store the same
     * host, so running both is harmless.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside AboutFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.i("INFO", "Inside AboutFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside AboutFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside AboutFragment onViewCreated...");


        try {

            // getJSONObject and getString throw when a key is missing. The single catch at the end
            // then skips all remaining setup, including the title, back button and about content.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This off-screen ImageView serves only as Picasso's target; its drawable is then
            // copied onto the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_about_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");


                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur applies when the flag is empty or exactly "Y"; any other value, such as
                    // "N", keeps the sharp image.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                        try {

                            // Apply Gaussian Blur, with scaling for quicker results...
                            BitmapDrawable backgroundImageDrawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap originalImage = backgroundImageDrawable.getBitmap();

                            // Blurring a quarter-size copy is cheaper, and the result is scaled
                            // back by 4. For example, 1200x800 becomes 300x200 and returns to
                            // 1200x800, while a 1202-wide image truncates to 300 and comes back
                            // 1200 wide.
                            double scaleFactor = 0.25;

                            int scaledImageWidth = (int) (originalImage.getWidth() * scaleFactor);
                            int scaledImageHeight = (int) (originalImage.getHeight() * scaleFactor);

                            Bitmap scaledImage = Bitmap.createScaledBitmap(originalImage, scaledImageWidth, scaledImageHeight, false);

                            Bitmap scaledBlur = AppManager.getInstance().blurImage(scaledImage);


                            double returnScaleFactor = 1 / scaleFactor;

                            int originalBlurWidth = (int) (scaledBlur.getWidth() * returnScaleFactor);
                            int originalBlurHeight = (int) (scaledBlur.getHeight() * returnScaleFactor);

                            Bitmap originalBlur = Bitmap.createScaledBitmap(scaledBlur, originalBlurWidth, originalBlurHeight, false);


                            backgroundImage.setImageBitmap(originalBlur);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {

                            // If the scaled bitmaps exhaust memory, the unblurred drawable is used
                            // instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {

                    // On failure the container keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });


            TextView navigationBarTitle = (TextView) view.findViewById(R.id.top_toolbar_about_title);
            navigationBarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backBtn = (ImageView) view.findViewById(R.id.img_about_back_button);

            backBtn.setOnClickListener(new View.OnClickListener() {
                // The cast assumes the host is TabsActivity, which is asked to display its More
                // screen.
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) AboutFragment.this.getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // An absent INCLUDE_BACK_BUTTON argument reads as false, which hides the back button.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            backBtn.setVisibility((includeBackButton ? View.VISIBLE : View.GONE));


            AppManager.getInstance().configureBackButtonImage(this.context, backBtn);


            // Set up custom font and colors...

            RelativeLayout navigationBar = (RelativeLayout) view.findViewById(R.id.top_toolbar_about);
            AppManager.getInstance().configureNavigationBarAppearance(this.context, navigationBar, navigationBarTitle, backBtn);


            String imageUrl = AppManager.getInstance().appContent.getJSONObject("about").getString("imageUrl");

            ImageView aboutImage = (ImageView) view.findViewById(R.id.img_about_image);
            // The bundled placeholder shows until the remote image arrives.
            Picasso.with(this.context).load(imageUrl).placeholder(R.drawable.about_image_loading).into(aboutImage);


            String title = AppManager.getInstance().appContent.getJSONObject("about").getString("title");

            TextView aboutTitle = (TextView) view.findViewById(R.id.text_about_title);
            aboutTitle.setText(title);
            // Only the title gets the bundled bold font; the body keeps the layout's typeface.
            aboutTitle.setTypeface(Typeface.createFromAsset(this.context.getAssets(),"fonts/OpenSans-Bold.ttf"));


            String body = AppManager.getInstance().appContent.getJSONObject("about").getString("body");

            TextView aboutBody = (TextView) view.findViewById(R.id.text_about_body);
            aboutBody.setText(body);
        }
        catch (JSONException exception) {

            Log.e("ERROR", "Exception [" +  exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside AboutFragment onDetach...");

        super.onDetach();

        // After this, this.context is null. The Picasso callback does not depend on it, because it
        // reads from the view's own context.
        context = null;
    }
}
