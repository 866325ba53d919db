package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

/**
 * Shows the chosen program and a button to open the QR scan screen for a timer order; it also
 * saves the order details to shared preferences for later fragments.
 */
public class CarWashServicesQrCodeTimerFragment extends Fragment {

    Context context;

    FrameLayout frameLayout;


    // ***************************************************************************************************************
    // FRAGMENT'S LIFE CYCLE ***

    /**
     * This is called when the Fragment is first attached to its context.
     * onCreate() will be called after this.
     **/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        // Both attach overloads may run on some API levels; storing the same context twice is
        // harmless.
        onAttachToContext(context);
    }


    /**
     * Deprecated in API level 23.
     * This method was deprecated in API level 23 but was the main onAttach method before that. It is
     * recommended that onAttach(Context) now be used.
     **/
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    /**
     * onAttachToContext() is called by onAttach(Context) and by onAttach(Activity).
     * @param context
     */
    private void onAttachToContext(Context context) {
        // Both onAttach overloads route here, so the context is captured on platforms that call
        // only the Activity version and on those that call only the Context version.
        this.context = context;
    }


    /**
     * This is called to do initial creation of the Fragment.
     * onCreateView() will be called after this.
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");

    }


    /**
     * This is called to do the initial creation of the Fragment's from the assigned XML's layouts.
     * onViewCreated() will be called after this.
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
    }


    /**
     * This is called after onCreateView().
     * Stores the received parameters, then initializes and animates the widgets of the layout.
     **/
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // ****** INITIALIZATION / PROGRAM'S LOGIC ******

        // Retrieving the different parameters received from previous task if any...
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Any key absent from the map yields null here, and that null is written as-is to
        // preferences and to the program name text below.
        final String orderReferenceId = parametersMap.get("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID");
        final String selectedProgramId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        final String selectedProgramName = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");
        final String posTransactionId = parametersMap.get("com.brarivio.BrariVio.KEY_TRANSACTION_ID");
        final String posType = parametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        // Saving parameters for later use within other fragments
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // These keys are separate from the incoming bundle keys, so this screen's values do not
        // overwrite values other fragments store under the bundle key names.
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_ID", selectedProgramId);
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramName);
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", posTransactionId);
        editor.putString("com.brarivio.BrariVio.KEY_QR_CODE_TIMER_POS_TYPE", posType);
        // commit() writes synchronously, so the values are on disk before the scan fragment is
        // shown and reads them back.
        editor.commit();


        // Widget's initialisation...
        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(appLogoImageUrl).into(appLogoImageView);

        TextView programNameTextView = view.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextView.setText(selectedProgramName);

        Button scanQrCodeButton = view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Accessing the parent activity
                TabsActivity parentActivity = (TabsActivity) getActivity();

                // The same parametersMap received in the arguments is passed on unchanged, so the
                // scan fragment gets every key this screen received, not only the five copied into
                // preferences.
                parentActivity.displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });


        // Animations...
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Despite its variable name, this view is the thank-you text, animated with the other
        // left-sliding views.
        TextView customerRewardPointsEarnedTextView = view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionTextView = view.findViewById(R.id.text_car_wash_services_instructions);

        // slideInLeftFadeIn is one Animation instance shared by three views, so those three move
        // as one and restarting it on any one of them restarts it for all.
        appLogoImageView.startAnimation(slideInTopFadeIn);
        customerRewardPointsEarnedTextView.startAnimation(slideInLeftFadeIn);
        programNameTextView.startAnimation(slideInLeftFadeIn);
        instructionTextView.startAnimation(slideInLeftFadeIn);
        scanQrCodeButton.startAnimation(slideInBottomFadeIn);

    }


    /**
     * onStart() is called after onViewCreated(), when the Fragment becomes visible.
     **/
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }


    /**
     * This is not data or view destruction method, just a life-cycle method call that the Fragment will
     * be stopped.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }


    /**
     * This is called when the fragment is no longer attached to its activity.
     * This is called after onDestroy().
     **/
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Cleared here so the fragment does not keep the Activity reachable after detaching; any
        // use of context after this point receives null.
        context = null;
    }

    // *** END OF FRAGMENT'S LIFE CYCLE
    // ***************************************************************************************************************

}
