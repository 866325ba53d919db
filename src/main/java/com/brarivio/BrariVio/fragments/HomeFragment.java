/*
 * Builds the home screen from the app content JSON held by AppManager. It shows a Picasso-loaded
 * background (optionally blurred), the app name with an optional asset font, the slogan, optional
 * header or full-screen images, and, when no full-screen image is shown, a carousel of the "home"
 * images. Each carousel image reports to checkCarouselImageLoadingCompletion when it finishes
 * loading. Once every image is accounted for, that method shows the first one and starts a Timer
 * that calls updateCarouselImage every three seconds. The carousel is sized after the first layout
 * pass, a free reward popup may appear, and onDetach cancels the timer and clears the stored
 * context.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the ImageSwitcher's view factory, so makeView supplies the switcher's child
 * views.
 */
public class HomeFragment extends Fragment implements ViewSwitcher.ViewFactory {

    TextView appName, appSlogan;
    ImageView homeViewImage, homeViewFullScreenImage;
    ImageSwitcher carouselImages;
    FrameLayout frameLayout;

    /**
     * Holds carousel drawables in the order their loads succeed, not their order in the JSON
     * array; updateCarouselImage indexes into this list.
     */
    ArrayList<Drawable> carouselDrawables = new ArrayList<>();

    /**
     * Created only when the carousel starts; onDetach cancels it so the repeating task stops.
     */
    Timer timer;
    /**
     * Index of the next drawable to show; updateCarouselImage wraps it back to 0 after the last
     * image.
     */
    int currentImageIndex = 0;
    /**
     * Starts as the number of "home" entries and is decremented for each failed load, so it ends
     * equal to the number of drawables that can be shown.
     */
    int carouselImageCount = 0;

    /**
     * Set in onAttach and used for fonts, animations, dialogs and makeView; it is null again after
     * onDetach.
     */
    Context context;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside HomeFragment onAttach(Context)...");
        // Both onAttach overloads call the same helper, so context is stored whichever one the
        // platform invokes.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside HomeFragment onAttach(Activity)...");
        // Same effect as the Context overload; kept for platforms that call only the Activity
        // form.
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside HomeFragment onCreateView...");
        // Passing false for attachToRoot leaves attaching the inflated view to the fragment
        // machinery.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeFragment onViewCreated...");

        // getJSONObject and getString throw when a key is missing, which jumps to the catch and
        // skips every later step in this block, including the carousel and the reward popup.
        try {
            // Get Background Image from Style Object
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // An off-screen ImageView used only as a Picasso target, so the loaded bitmap can be
            // read and turned into the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Define Container
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_container);

            // Load Background
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                    // An empty value (absent key) enables blur just like "Y"; any
                                    // other value uses the image unblurred.
                                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                                        try {
                                            // 1. Get the background image
                                            ImageView getImage = backgroundImage;
                                            // Assumes Picasso placed a BitmapDrawable in the
                                            // target view.
                                            Bitmap bitmap = ((BitmapDrawable) getImage.getDrawable()).getBitmap();

                                            /**
                                             * Scale Bitmap down before blurring
                                             */
                                            float size1 = 0.25F; // 25%

                                            // Blurring a quarter-size bitmap keeps the blur cheap,
                                            // e.g. 1000x800 becomes 250x200; the int cast
                                            // truncates, so 1001 wide becomes 250.
                                            int scaledWidth1Up = (int) (bitmap.getWidth() * size1);
                                            int scaledHeight1Up = (int) (bitmap.getHeight() * size1);

                                            // The false argument turns off bilinear filtering
                                            // during the downscale.
                                            Bitmap smallSizeBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth1Up, scaledHeight1Up, false);

                                            // 2. Blur the background
                                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallSizeBitmap);

                                            /**
                                             * Scale Blurred Bitmap up
                                             */
                                            float size2 = 4F; // 400%

                                            // Scaling the blurred bitmap back up by 4 restores
                                            // roughly the original size, e.g. 250x200 becomes
                                            // 1000x800, but 1001 would come back as 1000.
                                            int scaledWidth2Up = (int) (blurredBitmap.getWidth() * size2);
                                            int scaledHeight2Up = (int) (blurredBitmap.getHeight() * size2);

                                            Bitmap largeSizeBitmap = Bitmap.createScaledBitmap(blurredBitmap, scaledWidth2Up, scaledHeight2Up, false);

                                            // 3. Set blurred background
                                            getImage.setImageBitmap(largeSizeBitmap);

                                            // The drawable is read back from the view because
                                            // setImageBitmap wraps the bitmap, and that drawable
                                            // then becomes the container's background.
                                            Drawable backgroundDrawable = getImage.getDrawable();
                                            frameLayout.setBackground(backgroundDrawable);
                                        } catch (OutOfMemoryError oomError) {
                                            // If any scaling or blur step runs out of memory,
                                            // whatever drawable the target view currently holds is
                                            // used as the background instead.
                                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oomError.getMessage() + "]");
                                            Drawable backgroundDrawable = backgroundImage.getDrawable();
                                            frameLayout.setBackground(backgroundDrawable);
                                        }
                                    } else {
                                        Drawable backgroundDrawable = backgroundImage.getDrawable();
                                        frameLayout.setBackground(backgroundDrawable);
                                    }
                                }

                                @Override
                                public void onError() {
                                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                }
                            }
                    );

            //Retrieve Application Data
            String appNameText = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            //Initialize Application Name
            appName = (TextView) view.findViewById(R.id.text_home_app_name);
            appName.setText(appNameText);
            //Initialize Application Name Font
            String viewFontCode = AppManager.getInstance().appContent.getJSONObject("styles").optString("appNameFont");
            // getFontFileName maps the style code to an asset file name; a null result keeps the
            // TextView's default typeface.
            String fontFileName = AppManager.getInstance().getFontFileName(viewFontCode);
            if(fontFileName != null) {
                Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                appName.setTypeface(customFont);
            }

            //Retrieve Application Data
            String appSloganText = AppManager.getInstance().appContent.getJSONObject("app").getString("slogan");
            //Initialize Application Slogan
            appSlogan = (TextView) view.findViewById(R.id.text_home_app_slogan);
            appSlogan.setText(appSloganText);

            // Check for Home View Image URL
            final String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
            //Initialize Home View Image
            homeViewImage = (ImageView) view.findViewById(R.id.img_home_view);
            homeViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is used only if the URL is non-empty and contains "http" anywhere.
            // NO_CACHE skips Picasso's memory cache for this request.
            if (!homeViewImageUrl.isEmpty() && homeViewImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Home View Image URL [" + homeViewImageUrl + "]");
                Picasso.with(view.getContext())
                        .load(homeViewImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(homeViewImage);

                // Hide Slogan Container Area
                RelativeLayout container_app_name_slogan = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
                // A header image replaces the name and slogan area.
                container_app_name_slogan.setVisibility(View.GONE);
            }

            // Check for Home View Full Screen Image URL
            final String homeViewFullScreenImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewFullScreenImageUrl");
            //Initialize Home View Full Screen Image
            homeViewFullScreenImage = (ImageView) view.findViewById(R.id.img_home_view_full_screen);
            homeViewFullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Same URL check as the header image. When it passes, the full-screen image hides both
            // the slogan area and the header image.
            if (!homeViewFullScreenImageUrl.isEmpty() && homeViewFullScreenImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Home View Full Screen Image URL [" + homeViewFullScreenImageUrl + "]");
                Picasso.with(view.getContext())
                        .load(homeViewFullScreenImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(homeViewFullScreenImage);

                // Hide Slogan Container Area
                RelativeLayout container_app_name_slogan = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
                container_app_name_slogan.setVisibility(View.GONE);

                // Hide Home View Scroll Image
                homeViewImage.setVisibility(View.GONE);
                homeViewFullScreenImage.setVisibility(View.VISIBLE);
            } else {
                // Without a full-screen image this view stays GONE, and its visibility later
                // decides whether the carousel is loaded.
                homeViewFullScreenImage.setVisibility(View.GONE);
            }

            // Set up Carousel
            carouselDrawables.clear();

            carouselImages = (ImageSwitcher) view.findViewById(R.id.img_carousel_images);
            // setFactory asks this fragment's makeView for the switcher's child views, so context
            // must already be set here.
            carouselImages.setFactory(this);

            // Each image change slides the new image in from the left while the old one slides out
            // to the right.
            Animation in = AnimationUtils.loadAnimation(context,android.R.anim.slide_in_left);
            carouselImages.setInAnimation(in);
            carouselImages.setOutAnimation(AnimationUtils.loadAnimation(context,
                    android.R.anim.slide_out_right));

            // The carousel images are loaded only when no full-screen image is shown; otherwise
            // the switcher stays empty and no timer starts.
            if (homeViewFullScreenImage.getVisibility() == View.GONE) {
                final Transformation transformation;
                String includeCarouselImageBorder = AppManager.getInstance().appContent.getJSONObject("styles").optString("includeCarouselImageBorder");
                // Only an exact "N" drops the border; an empty or any other value gets a
                // half-transparent white 2dp border. Both variants round corners by 4dp.
                if (includeCarouselImageBorder.equals("N")) {
                    transformation = new RoundedTransformationBuilder()
                            .cornerRadiusDp(4)
                            .oval(false)
                            .build();

                } else {
                    transformation = new RoundedTransformationBuilder()
                            .borderColor(Color.argb(128, 255, 255, 255))
                            .borderWidthDp(2)
                            .cornerRadiusDp(4)
                            .oval(false)
                            .build();
                }
                // Get Carousel Images
                JSONArray carouselImages = AppManager.getInstance().appContent.getJSONArray("carouselImages");
                // The count is taken before any load starts so that asynchronous callbacks can
                // compare against the full total.
                carouselImageCount = 0;
                for (int index = 0; index < carouselImages.length(); index++) {
                    if (carouselImages.getJSONObject(index).getString("carouselId").equals("home")) {
                        carouselImageCount++;
                    }
                }
                // Each matching entry gets its own off-screen ImageView that Picasso loads with
                // the shared rounding transformation.
                for (int index = 0; index < carouselImages.length(); index++) {
                    JSONObject carouselImage = carouselImages.getJSONObject(index);
                    if (carouselImage.getString("carouselId").equals("home")) {

                        final String carouselImageUrl = carouselImage.getString("imageUrl");
                        final ImageView carouselImageView = new ImageView(view.getContext());
                        carouselImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Load Carousel Image
                        Picasso.with(view.getContext())
                                .load(carouselImageUrl)
                                .transform(transformation)
                                .into(carouselImageView,
                                        new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                Log.i("INFO", "Loaded Carousel Image with Picasso...");
                                                // Passes the view whose drawable should be kept;
                                                // success and failure both report here, so every
                                                // image is counted once.
                                                checkCarouselImageLoadingCompletion(carouselImageView);
                                            }

                                            @Override
                                            public void onError() {
                                                Log.i("INFO", "Failed to Load Carousel Image with Picasso...");
                                                // Passing null marks a failed load, which lowers the
                                                // expected image count.
                                                checkCarouselImageLoadingCompletion(null);
                                            }
                                        }
                                );
                    }
                }
            }

            // Check For Active FreeReward
            String activeFreeReward = AppManager.getInstance().appContent.getJSONObject("freereward").getString("active");
            // The popup appears only for an exact "Y", and it appears on every creation of this
            // view while the reward stays active.
            if ("Y".equals(activeFreeReward)) {
                // Set Reward Title
                String rewardTitle = AppManager.getInstance().appContent.getJSONObject("freereward").getString("title");
                //Set Loyalty Menu Tab Name
                JSONArray menuItems = AppManager.getInstance().menuItems;
                String loyaltyTabName = "Loyalty";
                // If several menu items have fragmentId "Loyalty", the last one's featureName
                // wins; with none, the text stays "Loyalty".
                for (int index = 0; index < menuItems.length(); index++) {
                    JSONObject menuItem = menuItems.optJSONObject(index);
                    if (menuItem.optString("fragmentId").equals("Loyalty")) {
                        loyaltyTabName = menuItem.optString("featureName");
                    }
                }
                // Set Popup Title
                String popupTitle = "Your Free Reward Is Waiting!";
                // Set Popup Message
                String popupMessage = "Are you ready to redeem your " + rewardTitle + "?\n\n" +
                        "Just click on the \"" + loyaltyTabName + "\" menu button for your instructions.";
                // Show Popup
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(popupTitle);
                alertDialog.setMessage(popupMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Display Popup
                alertDialog.show();
            }
        } catch (JSONException e) {
            // Logs the failure only; anything set up before the failing key stays in place.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

        // Size Carousel Once the Content Container Has Been Laid Out
        final RelativeLayout contentContainer = (RelativeLayout) view.findViewById(R.id.fragment_home_content_container);
        // The carousel size depends on the container's measured width, which is known only after
        // layout, so sizing waits for a global layout pass.
        ViewTreeObserver vto = contentContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Set Image Switcher Width, Height
                int width;
                String fullWidthCarouselImages = AppManager.getInstance().appContent.optJSONObject("styles").optString("fullWidthCarouselImages");
                // Only "Y" uses the full width; otherwise 80% is used, e.g. a 1080px container
                // gives width 864.
                if (fullWidthCarouselImages.equals("Y")) {
                    width = contentContainer.getWidth();
                } else {
                    width = (int) (contentContainer.getWidth() * 0.8);
                }
                // Fixed height-to-width ratio: width 864 gives height 771 and width 1080 gives
                // 964, after the int cast truncates.
                int height = (int) (width * 0.8928571428571429);
                Log.i("INFO", "Setting Image Switcher Dimensions... " +
                        "Width [" + width + "], Height [" + height + "]... " +
                        "Parent Width [" + contentContainer.getWidth() + "], " +
                        "Height [" + contentContainer.getHeight() + "]");
                // The switcher's existing layout params are changed in place rather than replaced.
                carouselImages.getLayoutParams().width = width;
                carouselImages.getLayoutParams().height = height;

                // Clean Up Layout
                ViewTreeObserver obs = contentContainer.getViewTreeObserver();
                // Removing the listener makes the sizing run once instead of on every later layout
                // pass.
                obs.removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside HomeFragment onDetach...");

        // Cancel Timer
        if (timer != null) {
            // Cancelling stops future timer runs, and nulling the field lets a later check see
            // that no carousel timer is active.
            timer.cancel();
            timer = null;
        }

        // Clean Up
        super.onDetach();
        // context is cleared after super.onDetach so no later callback keeps using the detached
        // activity.
        context = null;
    }

    @Override
    public View makeView() {
        // Child views fill the switcher, and FIT_CENTER shows each whole image within that area.
        ImageView returnedImageView = new ImageView(context);
        returnedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        returnedImageView.setLayoutParams(new
                ViewSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return returnedImageView;
    }

    public void checkCarouselImageLoadingCompletion(ImageView carouselImageView) {
        Log.i("INFO", "Checking Carousel Image Loading Completion...");
        // A non-null view means a successful load, so its drawable joins the carousel list.
        if (carouselImageView != null) {
            carouselDrawables.add(carouselImageView.getDrawable());
        } else {
            // Example: 3 "home" images with one failure brings the count to 2, so the carousel
            // starts after the other two succeed.
            carouselImageCount--;
        }
        // Starts the carousel once every "home" image has either loaded or failed. A failed load
        // is removed from carouselImageCount, so the count matches the loaded drawables.
        if (carouselImageCount > 0 && carouselDrawables.size() == carouselImageCount) {
            updateCarouselImage();

            // Start Carousel Timer
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    updateCarouselImage();
                }
            };
            // TimerTask runs on a background thread, which is why updateCarouselImage posts its
            // work to the UI thread.
            timer.schedule(task, 3000, 3000);
        }
    }


    public void updateCarouselImage() {
        // Returns early once the fragment has no activity, so timer runs after detaching change
        // nothing.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("INFO", "Update Carousel Image... Image Index [" + currentImageIndex + "]");
                // Index and list are read on the UI thread, where the callbacks that fill
                // carouselDrawables also run.
                carouselImages.setImageDrawable(carouselDrawables.get(currentImageIndex));
                currentImageIndex++;
                // Wraps at carouselImageCount, e.g. with 3 images the order is 0, 1, 2, 0.
                currentImageIndex = (currentImageIndex >= carouselImageCount) ? 0 : currentImageIndex;
            }
        });
    }
}
