/*
 * Reads a parameter map from the fragment arguments, saves the discount club and member extras
 * identifiers into shared preferences, and then shows a screen with a logo, the program name,
 * instructions and a scan button. Pressing the button asks the hosting TabsActivity to show the
 * "CarWashMemberClubQrCodeAutomaticScan" fragment with the same map, whose member extras reference
 * has first been replaced with the value held in preferences. The logo URL, button colours,
 * instruction text and spoken text all come from the AppManager appContent JSON. The context is
 * stored on attach, used for Picasso and animation loading while the view is built, and cleared on
 * detach.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Shows the member club program and lets the user start the QR code scan at the payment kiosk.
 */
public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    //---instance variables
    //---context that owns this fragment
    Context context;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads route to onAttachToContext, so the context is stored whichever one
     * the platform calls; calling it twice just stores the same object again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        //---setup everything else
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The stored context is what onViewCreated hands to Picasso and AnimationUtils, so the view
     * must be built while the fragment is attached.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---log event
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");
        View view;

        // The container is not passed as the parent here because the fragment manager adds the
        // returned view itself.
        view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        //---get the parameters
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments must hold a serializable HashMap under "BUNDLE_PARAMETERS_MAP" before this
        // runs, and the map must contain the discount club flag, because that flag is compared
        // with "Y" below.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //---potential members of the parameters
        String programId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String programName = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
        String planId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID");
        String vehicleId = parametersMap.get("com.brarivio.BrariVio.KEY_VEHICLE_ID");
        String orderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String discountClub = parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String posType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");
        // Starting from an empty string lets the isEmpty check below treat an absent key and an
        // empty value the same way.
        String memberExtrasOrderReferenceId = "";
        if (parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null)
            memberExtrasOrderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");

        //---only store the discount club details when this is a discount club
        if (discountClub.equals("Y")) {
            //---save the parameters in preferences
            SharedPreferences.Editor editor = prefs.edit();
            // These six values are only written when the discount club flag is exactly "Y"; commit
            // writes them synchronously before the screen continues.
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", programId);
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", programName);
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            editor.commit();
        }
        // A non-empty incoming reference replaces the stored one, while an absent or empty one
        // keeps the stored value; the map is then given the stored value, so the scan screen gets
        // the last saved reference, or "" if none was ever saved.
        if (!memberExtrasOrderReferenceId.isEmpty()) {
            //---save the parameters in preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", memberExtrasOrderReferenceId);
            editor.commit();
        }

        //---using preferences read the member extras order reference id
        parametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", prefs.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

        //---member club logo
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView imageViewLogo = view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso loads the image asynchronously into the view, so the logo may appear after the
        // screen is drawn.
        Picasso.with(context).load(logoImageUrl).into(imageViewLogo);
        //---program name
        TextView textViewProgramName = view.findViewById(R.id.text_car_wash_member_club_program_name);
        textViewProgramName.setText(programName);
        //---button for qr code scanner
        Button buttonScanQrCode = view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The click plays the key click sound and swaps to the scan fragment, passing the same
        // parametersMap; the cast requires the host activity to be a TabsActivity.
        buttonScanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                //---click sound effect
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                ((TabsActivity)CarWashMemberClubQrCodeAutomaticFragment.this.getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        //---styles
        String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean validColors = false;
        // Both colours must be non-empty, must not be the literal text "null" and must contain
        // "rgb"; for example "rgb(0,120,255)" passes while "#0078FF" fails, and then the button
        // keeps the background from its layout.
        if (topLeftColor != null && !"null".equals(topLeftColor) && !topLeftColor.isEmpty() && topLeftColor.indexOf("rgb") >= 0 && bottomRightColor != null && !"null".equals(bottomRightColor) && !bottomRightColor.isEmpty() && bottomRightColor.indexOf("rgb") >= 0)
            validColors = true;
        //---gradient to use
        if (validColors) {
            // AppManager converts the rgb strings to colour ints; the gradient then runs from the
            // first colour at the top to the second at the bottom, with 8dp corners turned into
            // pixels.
            int topLeftColorInt = AppManager.getInstance().getColorWithRGB(topLeftColor);
            int bottomRightColorInt = AppManager.getInstance().getColorWithRGB(bottomRightColor);
            int [] colors ={topLeftColorInt, bottomRightColorInt};
            //---need to create a gradient
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            buttonScanQrCode.setBackground(gd);
        }

        //---animation
        final Animation slideInTopFadeIn = AnimationUtils.loadAnimation (context, R.anim.slide_in_top_fade_in);
        final Animation slideInLeftFadeIn = AnimationUtils.loadAnimation (context, R.anim.slide_in_left_fade_in);
        final Animation slideInBottomFadeIn = AnimationUtils.loadAnimation (context, R.anim.slide_in_bottom_fade_in);

        //---set the static text items
        TextView textView = view.findViewById(R.id.text_car_wash_member_club_thank_you);
        // From here on textView is the instructions view; the thank-you view is looked up again
        // further down for its animation.
        textView = view.findViewById(R.id.text_car_wash_member_club_instructions);
        String qrCodeActivationInstructionsWashClub = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");
        // optString gives an empty string when the key is missing, which selects the built-in
        // fallback text.
        if (!qrCodeActivationInstructionsWashClub.isEmpty())
            textView.setText(qrCodeActivationInstructionsWashClub);
        else {
            //---alternate text
            textView.setText("Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk");
        }

        //---start at top
        imageViewLogo.startAnimation(slideInTopFadeIn);
        //---start at left
        textView = view.findViewById(R.id.text_car_wash_member_club_thank_you);
        // Starting the same Animation instance on the thank-you, program name and instructions
        // views makes all three slide in from the left in step.
        textView.startAnimation(slideInLeftFadeIn);
        textView = view.findViewById(R.id.text_car_wash_member_club_program_name);
        textView.startAnimation(slideInLeftFadeIn);
        textView = view.findViewById(R.id.text_car_wash_member_club_instructions);
        textView.startAnimation(slideInLeftFadeIn);
        //---start from the bottom
        buttonScanQrCode.startAnimation(slideInBottomFadeIn);

        //---speak the text
        String controlSpeakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");
        // Text is spoken only when the style content supplies a non-empty phrase for this screen.
        if (!controlSpeakText.isEmpty())
            AppManager.getInstance().speakText(controlSpeakText);
    }

    /**
     * onStart and onStop only log the lifecycle event before passing control to the superclass.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Clearing the reference means the fragment no longer holds the activity after detach; it
        // is set again on the next attach.
        this.context = null;
    }
}
