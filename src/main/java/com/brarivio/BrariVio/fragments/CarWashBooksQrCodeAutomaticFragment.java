/*
 * Shows the confirmation screen for an automatic wash program: the logo comes from the app
 * content's carwashservices section and the program name comes from the arguments map. The views
 * slide in, and the scan button takes its style from the shared style colours. The context stored
 * by onAttach is what Picasso and AnimationUtils use in onViewCreated, and onDetach clears it.
 * Pressing the scan button passes the same parameters map to the host TabsActivity and asks it for
 * the CarWashBooksQrCodeAutomaticScan fragment.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashBooksQrCodeAutomaticFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach, so it is only usable between those
     * two calls.
     */
    Context context;

    // Controls
    FrameLayout frameLayout;
    /**
     * Kept as a field rather than a local so refreshView can set its background after
     * onViewCreated has looked it up.
     */
    private Button scanQrCodeButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onAttach(Context)...");
        // Whichever overload the platform calls, both store the same context through
        // onAttachToContext, so running both only reassigns the field.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_books_qr_code_automatic, container, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onViewCreated...");

        // Get the values that were passed to this fragment in its arguments
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the value for Selected Program Name
        String selectedProgramName = (String) parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");

        // Get the App Logo URL
        JSONObject appCarWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        // optJSONObject returns null when appContent has no carwashservices object, so that
        // section must be present. optString gives an empty string for a missing logo URL.
        String carWashLogoImageUrl = appCarWashServices.optString("carWashLogoImageUrl");

        // Load the App Logo (using Picasso)
        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_books_app_logo);
        // Picasso loads asynchronously, so the logo may appear after its slide-in animation below
        // has already started.
        Picasso.with(context).load(carWashLogoImageUrl).into(imageView);

        // Update the Program Name
        TextView textViewProgramName = (TextView) view.findViewById(R.id.text_car_wash_books_program_name);
        textViewProgramName.setText(selectedProgramName);

        // Handle pressing the SCAN QR CODE button
        scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_books_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                // Go to the scan
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Forwards the whole parameters map, so the scan screen receives the selected
                // program name along with every earlier entry.
                tabsActivity.displayFragment("CarWashBooksQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Load the Slide In/Fade In Top animation for the App Logo
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);

        // Load the Slide In/Fade In Left animations for the texts
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

        // Load the Slide in/Fade In Bottom animation for the button
        Animation slideInFadeInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Reference the other views
        TextView textViewThankYou = (TextView) view.findViewById(R.id.text_car_wash_books_thank_you);
        TextView textViewInstructions = (TextView) view.findViewById(R.id.text_car_wash_books_instructions);

        // Start the animations
        imageView.startAnimation(slideInTopFadeInAnimation); // App Logo
        textViewThankYou.startAnimation(slideInLeftFadeInAnimation); // Thank You
        // One Animation instance drives all three text views, so they move in step.
        textViewProgramName.startAnimation(slideInLeftFadeInAnimation); // Program Name
        textViewInstructions.startAnimation(slideInLeftFadeInAnimation); // Instructions
        scanQrCodeButton.startAnimation(slideInFadeInBottomAnimation); // Scan QR Code

        // Refresh the View
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashBooksQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Picks the scan button background. By default it is the enabled drawable from resources,
     * replaced by a rounded top-to-bottom gradient when both button colours in the styles section
     * are usable. For example, a top colour containing "rgb" with an empty bottom colour fails the
     * second check, so the default drawable is kept.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");
        Drawable scanQrCodeButtonDrawable;

        // Default Enabled Drawable for Button
        scanQrCodeButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

        // Get the Button Background Color values from the App Content (if available)
        String backgroundTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String backgroundBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean hasCustomBackgroundColors = true;
        // A value counts only if it is not null, not the text "null" (which optString can return
        // for a JSON null), not empty, and contains "rgb". Either colour failing turns the
        // gradient off.
        if (backgroundTopColor == null
                || "null".equals(backgroundTopColor) || backgroundTopColor.isEmpty()
                || backgroundTopColor.indexOf("rgb") < 0
                ) {
            hasCustomBackgroundColors = false;
        }
        if (backgroundBottomColor == null
                || "null".equals(backgroundBottomColor) || backgroundBottomColor.isEmpty()
                || backgroundBottomColor.indexOf("rgb") < 0
                ) {
            hasCustomBackgroundColors = false;
        }

        // If there are Custom Background Colors, then generate a new Gradient Drawable using these two colors
        if (hasCustomBackgroundColors) {
            // Each colour string is turned into a colour int by AppManager.getColorWithRGB. The
            // first becomes the top of the gradient and the second the bottom.
            int colors[] = {AppManager.getInstance().getColorWithRGB(backgroundTopColor), AppManager.getInstance().getColorWithRGB(backgroundBottomColor)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // Corner radius comes from AppManager.getPixelValueFromDpValue(8), the 8 dp radius
            // used for these buttons.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            scanQrCodeButtonDrawable = gradientDrawable;
        }

        scanQrCodeButton.setBackground(scanQrCodeButtonDrawable);
    }

}
