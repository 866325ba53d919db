package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

/** Shows the selected fleet program and leads to the QR code scan screen. */
public class CarWashFleetQrCodeAutomaticFragment extends Fragment
{
   // Class Variables
   Context context;
   /**
    * Declared but never assigned in this class.
    */
   FrameLayout frameLayout;   // Container Layout

   /**
    * Called when a fragment is first attached to its context.
    * onCreate(Bundle) will be called after this.
    * @param context
    */
   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Context)...");
      // Both onAttach overloads forward here so that the context is stored on every API level.
      onAttachToContext(context);
   }

   /**
    * Deprecated in API 23 but must maintain compatibility with apps using API below 23.
    *
    * @param activity
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Activity)...");

      onAttachToContext(activity);
   }

   private void onAttachToContext(Context context)
   {
      this.context = context;
   }

   /**
    * Called to do initial creation of a fragment.
    * Has access to any saved state in savedInstanceState for the fragment.
    * onCreateView(LayoutInflater, ViewGroup, Bundle) will be called after this.
    *
    * @param savedInstanceState Contains data most recently supplied in onSaveInstanceState(Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreate...");
   }

   /**
    * Called to have the fragment instantiate its user interface view.
    * onViewCreated(View, Bundle) will be called after this.
    *
    * @param inflater Used to inflate any views in the fragment
    * @param container Parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view
    * @param savedInstanceState Contains data most recently supplied in onSaveInstanceState(Bundle)
    * @return Returns View for the fragment's UI, or null.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreateView...");

      return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic, container, false);
   }

   /**
    * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
    * onStart() will be called after this.
    *
    * @param view The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle)
    * @param savedInstanceState Contains data most recently supplied in onSaveInstanceState(Bundle)
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onViewCreated...");

      // Get data passed by the calling screen.
      final HashMap<String, String> hashMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
      String programName = hashMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME");

      // Get the logo & insert into the view.
      String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
      ImageView myImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);

      // context comes from onAttach, which always runs before onViewCreated.
      Picasso.with(context).load(carWashLogoImageUrl).into(myImageView);

      // Set program name.
      TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);
      programNameTextView.setText(programName);

      // Set up button to display the QR code scan screen.
      Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);
      scanQrCodeButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            Log.i("INFO", "Pressed SCAN QR CODE...");

            // Play click sound.
            view.playSoundEffect(SoundEffectConstants.CLICK);

            // Display QR code scan screen.
            ((TabsActivity)getActivity()).displayFragment("CarWashFleetQrCodeAutomaticScan", "", false, hashMap);
         }
      });

      // Set up animations.
      Animation fadeInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
      Animation fadeInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
      Animation fadeInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

      // Get views.
      TextView thankYou = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
      TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

      // Apply animations to views.
      myImageView.startAnimation(fadeInTop);
      thankYou.startAnimation(fadeInLeft);
      programNameTextView.startAnimation(fadeInLeft);
      instructions.startAnimation(fadeInLeft);
      scanQrCodeButton.startAnimation(fadeInBottom);
   }

   @Override
   public void onStart()
   {
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStart...");

      super.onStart();
   }

   @Override
   public void onStop()
   {
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStop...");

      super.onStop();
   }

   /**
    * Called when the fragment is no longer attached to its context.
    */
   @Override
   public void onDetach()
   {
      Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onDetach...");

      super.onDetach();

      // The stored context is cleared so the fragment does not keep a reference to the detached
      // activity.
      context = null;
   }
}
