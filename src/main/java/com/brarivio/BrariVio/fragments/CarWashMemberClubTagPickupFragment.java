/*
 * Shows the tag pickup screen: instruction text from the app content styles, an optional barcode
 * image, and an OK button that returns to the summary fragment. Its arguments must carry a HashMap
 * under "BUNDLE_PARAMETERS_MAP", and missing wash code or sale ID values become empty strings.
 * onViewCreated loads the barcode from a server URL when a wash code exists. It also gives the
 * button a vertical gradient when both style colors pass a check and starts three entrance
 * animations. onStart saves the window brightness and raises it to full when both the wash code
 * and the sale ID are present, and onStop writes the saved value back, so the two calls pair up
 * around each visible period.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import java.net.URLEncoder;
import java.util.HashMap;

public class CarWashMemberClubTagPickupFragment extends Fragment {
    /**
     * Set on attach and cleared in onDetach. onViewCreated uses it for Picasso and for loading the
     * animations.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Window brightness saved in onStart and written back in onStop, so the screen returns to its
     * earlier level when the fragment stops.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_tag_pickup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Fails if the arguments lack this map. Missing keys become empty strings here, so the
        // later isEmpty checks work instead of hitting null.
        HashMap bundleParametersMap = (HashMap) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String initialWashCodeId = (bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_INITIAL_WASH_CODE_ID") == null)? "" : (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_INITIAL_WASH_CODE_ID");
        String saleId = (bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_SALE_ID") == null)? "" : (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_SALE_ID");
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onViewCreated... DRB Wash Code ["+initialWashCodeId+"], DRB Sale ID ["+saleId+"]");

        //display tag pickup instructions
        TextView textViewTagPickUpInstructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_tag_pickup_instructions);
        // optString returns an empty string when the entry is missing, and the layout's own text
        // is then left as it is.
        String tagPickupInstructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTagPickupInstructions");
        if (!tagPickupInstructionsText.isEmpty()) {
            textViewTagPickUpInstructions.setText(tagPickupInstructionsText);
        }

        Button buttonOk = (Button) view.findViewById(R.id.button_car_wash_member_club_tag_pickup_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a TabsActivity, or the cast below fails. Pressing OK
                // asks it to show the fragment named "CarWashMemberClubSummary".
                Log.i("INFO", "Pressed OK...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment(
                        "CarWashMemberClubSummary",
                        "",
                        false,
                        null );
            }
        });

        //-- get text and barcode views
        TextView textViewCarWashMemberClubTagPickupScanBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_tag_pickup_scan_barcode);
        ImageView imageViewCarWashMemberClubTagPickupBarcode = (ImageView) view.findViewById(R.id.img_car_wash_member_club_tag_pickup_barcode);

        // The barcode needs only the wash code. The sale ID is not checked here, unlike the
        // brightness change in onStart, which needs both values.
        if (!initialWashCodeId.isEmpty()) {
            //-- barcode
            textViewCarWashMemberClubTagPickupScanBarcode.setVisibility(View.VISIBLE);
            imageViewCarWashMemberClubTagPickupBarcode.setVisibility(View.VISIBLE);

            // URLEncoder.encode with a charset name declares UnsupportedEncodingException, so the
            // URL building sits in a try. Any exception is only logged, which leaves both views
            // visible without a loaded image.
            try {
                //-- barcode image :: encode barcode text and barcode type as url parameters for barcode server
                String barcodeText = "$C" + initialWashCodeId;
                // The "$" is percent-encoded. For example, wash code "1234" gives the text
                // "$C1234", which is sent as "%24C1234".
                String barcodeTextUrlEncoded = URLEncoder.encode(barcodeText, "UTF-8");
                String barcodeSize = "100";
                String barcodeOrientation = "horizontal";
                String barcodeType = "code39";
                int barcodeSizeFactor = 5;
                String barcodeImageUrl = "https://www.app-services.example/lib/barcode/barcode.php?" +
                        "text=" + barcodeTextUrlEncoded +
                        "&size=" + barcodeSize +
                        "&orientation=" + barcodeOrientation +
                        "&codetype=" + barcodeType +
                        "&sizefactor=" + barcodeSizeFactor;
                Log.i("INFO", "Barcode Image URL ["+ barcodeImageUrl +"]");
                // Picasso shows barcode_image_loading until the download finishes, then draws the
                // image into the view asynchronously.
                Picasso
                        .with(context)
                        .load(barcodeImageUrl)
                        .placeholder(R.drawable.barcode_image_loading)
                        .into(imageViewCarWashMemberClubTagPickupBarcode);
            } catch (Exception e) {
                Log.e("ERROR", "Exception Occurred... Message ["+e.getMessage()+"]");
            }

        } else {
            textViewCarWashMemberClubTagPickupScanBarcode.setVisibility(View.GONE);
            imageViewCarWashMemberClubTagPickupBarcode.setVisibility(View.GONE);
        }

        //-- apply styles to button
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean valueExistsForButtonEnabledBackgroundColorTopLeft = true;
        // A color counts only if it is non-null, is not the literal "null" that optString returns
        // for a JSON null, is not empty, and contains "rgb". A value such as "#0080FF" fails, and
        // the button keeps its layout background.
        if (buttonEnabledBackgroundColorTopLeft == null ||
            "null".equals(buttonEnabledBackgroundColorTopLeft) ||
            buttonEnabledBackgroundColorTopLeft.isEmpty() ||
                buttonEnabledBackgroundColorTopLeft.indexOf("rgb")<0) {
            valueExistsForButtonEnabledBackgroundColorTopLeft = false;
        }
        boolean valueExistsForButtonEnabledBackgroundColorBottomRight = true;
        if (buttonEnabledBackgroundColorBottomRight == null ||
                "null".equals(buttonEnabledBackgroundColorBottomRight) ||
                buttonEnabledBackgroundColorBottomRight.isEmpty() ||
                buttonEnabledBackgroundColorBottomRight.indexOf("rgb")<0) {
            valueExistsForButtonEnabledBackgroundColorBottomRight = false;
        }

        // Both colors must pass. A single valid color changes nothing.
        if (valueExistsForButtonEnabledBackgroundColorTopLeft &&
                valueExistsForButtonEnabledBackgroundColorBottomRight) {
            int[] colors = {
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)
            };
            // TOP_BOTTOM puts the first ("TopLeft") color at the top and the second at the bottom,
            // so the gradient is vertical whatever the key names say.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // 8 dp is converted to pixels so the rounding looks the same across screen densities.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonOk.setBackground(gradientDrawable);
        }

        //animate user interface elements:
        Animation slide_in_top_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slide_in_left_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slide_in_bottom_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        ImageView imageViewTagPickUpPhoto = (ImageView) view.findViewById(R.id.img_car_wash_member_club_tag_pickup);

        //start the animations:
        textViewTagPickUpInstructions.startAnimation(slide_in_top_fade_in);
        imageViewTagPickUpPhoto.startAnimation(slide_in_left_fade_in);
        buttonOk.startAnimation(slide_in_bottom_fade_in);

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onStart...");
        super.onStart();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Saved on every start, even when no override follows, so onStop always has a value to
        // restore. By default this field is BRIGHTNESS_OVERRIDE_NONE, meaning the system setting
        // applies.
        currentScreenBrightness = layoutParams.screenBrightness;
        // The arguments are read again here with the same empty-string defaults as in
        // onViewCreated.
        Bundle args = getArguments();
        HashMap bundleParametersMap = (HashMap) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String initialWashCodeId = (bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_INITIAL_WASH_CODE_ID") == null)? "" : (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_INITIAL_WASH_CODE_ID");
        String saleId = (bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_SALE_ID") == null)? "" : (String) bundleParametersMap.get("com.brarivio.BrariVio.KEY_DRB_SALE_ID");

        // Full brightness needs both the wash code and the sale ID, although the barcode itself
        // shows with the wash code alone.
        if (!initialWashCodeId.isEmpty() && !saleId.isEmpty()) {
            //-- change the brightness of the screen
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            // Changed LayoutParams take effect only after they are set back on the window.
            getActivity().getWindow().setAttributes(layoutParams);
        }

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Restores the value saved by the most recent onStart. After a start that made no
        // override, this rewrites the same value.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        context = null;
    }

}
