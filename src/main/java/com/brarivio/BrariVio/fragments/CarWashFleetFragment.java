/*
 * Decides what a fleet user sees on arrival and, when no redirect applies, builds a fleet
 * invitation screen with a contact button. In onViewCreated the checks run in a fixed order, each
 * ending with a return. A signed-out user is sent to sign-in with this screen's details saved. A
 * saved fleet wash code leads to the wash code screen. An active fleet member is sent to an
 * activation screen. Otherwise the fragment asks for fresh app content and then styles and
 * animates the view. A receiver registered in onStart and removed in onStop reruns the
 * active-member routing when that refreshed content arrives; the context field lives from attach
 * to detach.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The fields are shared across callbacks: context serves image loading, animations and fonts,
 * broadcastReceiver pairs onStart with onStop, frameLayout is reached from the Picasso callback,
 * and contactUsButton is styled after its listener is set.
 */
public class CarWashFleetFragment extends Fragment {

    //===========
    // Variables
    //===========

    // Context
    Context context;

    // Broadcast Receiver
    BroadcastReceiver broadcastReceiver;

    // Frame Layout
    FrameLayout frameLayout;

    // Buttons
    Button contactUsButton;

    //===================
    // Lifecycle Methods
    //===================

    @Override
    public void onAttach(final Context context) {
        // Both attach overloads funnel into onAttachToContext, so the context field is set
        // whichever of them the platform calls.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform versions only call this Activity overload, so without it the context field
     * would stay null there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The stored context is read in onViewCreated for the logo load, the animations and the button
     * font, and onDetach sets it back to null.
     */
    private void onAttachToContext(Context context) {

        // Assign Context
        this.context = context;
    }

    /**
     * Registration happens here and removal in onStop, so the receiver only listens while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.i("INFO", "Inside CarWashFleetFragment onStart...");

        // Register Broadcast Receiver
        IntentFilter intentFilter = new IntentFilter();

        // onReceive tests this same action string, so the filter and the receiver's check must be
        // changed together.
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // A fresh receiver is built on every start and kept in the field so onStop unregisters the
        // exact instance that was registered; unregistering an instance that was never registered
        // throws IllegalArgumentException.
        broadcastReceiver = new CarWashFleetFragment.CarWashFleetFragmentReceiver(this);

        // From Android 13 onward the overload taking an export flag is used, and
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older levels lack
        // that overload and use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {

            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * onStop must only run after a matching onStart, because it unregisters whatever instance the
     * broadcastReceiver field holds.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.i("INFO", "Inside CarWashFleetFragment onStop...");

        // Unregister Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
    }

    /**
     * The layout is inflated without attaching it to the container, which the fragment framework
     * handles; all routing and styling wait for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
    }

    /**
     * Order matters: the login check comes before any app content is read, and every redirect
     * returns before the view is touched. Any JSONException from a required key, such as a missing
     * carwashfleet object, jumps to the catch block and leaves the rest of the view unstyled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

        // Title Text
        TextView titleTextView;

        // Text
        TextView textView;

        // Image View
        ImageView imageView;

        // Gradient Drawable
        GradientDrawable gradientDrawable;

        // Animations
        Animation topAnimation;
        Animation leftAnimation;
        Animation bottomAnimation;

        // Handle Exception
        try {

            // Shared Preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // User Logged In
            boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

            // Fragment ID
            String fragmentId = getArguments().getString("FRAGMENT_ID");

            // Menu Item Title
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");

            // Include Back Button
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Check Whether User Has Logged In
            if (!userLoggedIn) {

                // The map carries this fragment's id, menu title and back-button flag under
                // pre-login keys, together with a fleet-specific sign-in description, and is
                // handed to displayFragment for the sign-in screen.
                HashMap preLoginData = new HashMap();

                // Populate Pre Login Data
                preLoginData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                preLoginData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The boolean is stored as a string, so includeBackButton true becomes "Y" and
                // false becomes "N".
                preLoginData.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == false) ? "N" : "Y");

                // Sign In Description
                preLoginData.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));

                // Show Sign In Screen
                ((TabsActivity)getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_SIGN_IN"), false, preLoginData);

                // Return
                return;
            }

            // Wash Code Is Not Blank
            if (!sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE_FLEET", "").isEmpty()) {

                // Show Car Wash Fleet Wash Code Fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);

                // Return
                return;
            }

            // Check Active Fleet Member Status
            String activeFleetMemberStatus = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");

            // optString yields an empty string when activeMember is absent, so only the exact
            // value "Y" takes the member branch and anything else falls through to the invitation
            // screen. getJSONObject, by contrast, throws if carwashfleet itself is missing.
            Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMemberStatus + "]");

            // The method only decides the screen while the ignore flag is not "Y". For example,
            // method "lpr" with flag "" opens the LPR instructions, method "attendant" opens the
            // QR scan screen, and with flag "Y" the fleet check-in opens for every method,
            // including an empty one.
            if (activeFleetMemberStatus.equals("Y")) {

                // Fleet Account Ignore Member Activation - Default False
                boolean fleetAccountIgnoreMemberActivation = false;

                // Get Fleet Account Ignore Member Activation Method
                String fleetAccountIgnoreMemberActivationFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountIgnoreMemberActivationMethod");

                // Check Flag
                if (!fleetAccountIgnoreMemberActivationFlag.isEmpty() && (fleetAccountIgnoreMemberActivationFlag.equals("Y")))
                    fleetAccountIgnoreMemberActivation = true;

                // Get Member Activation Method
                String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

                // What Is The Member Activation Method
                if (memberActivationMethod.equals("attendant") && (fleetAccountIgnoreMemberActivation == false)) {

                    // Show Car Wash Scan QR Code Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
                }
                else if (memberActivationMethod.equals("lpr") && (fleetAccountIgnoreMemberActivation == false)) {

                    // Show Car Wash LPR Instructions Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
                }
                else {

                    // Show Car Wash Fleet Check In Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }

                // Return
                return;
            }

            // *** UPDATE APP CONTENT ***

            // Get App Content
            ((BaseActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_CAR_WASH_FLEET_REFRESH");

            // View Background Image URL
            final String viewBackgroundImageURL = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Image View
            final ImageView imageViewViewBackground = new ImageView(view.getContext());

            // Frame Layout
            frameLayout = view.findViewById(R.id.fragment_car_wash_fleet_container);

            // Callback
            Callback callbackViewBackground = new Callback() {
                // Picasso calls this after it has placed the downloaded image into the off-screen
                // ImageView, which serves only as a holder. The drawable is read back from it and
                // becomes the frameLayout background. A blur style that is empty or "Y" turns
                // blurring on, so blur is the default when the key is missing.
                @Override
                public void onSuccess() {

                    // *** BACKGROUND ***

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageURL + "]");

                    // View Background Image Blur
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Check For Blur
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                        // *** BLUR IMAGE START ***

                        Bitmap bitmapViewBackground;

                        // Handle Exception
                        try {

                            // Blurred Bitmap
                            Bitmap blurredBitmap;

                            // Bitmap
                            bitmapViewBackground = ((BitmapDrawable) imageViewViewBackground.getDrawable()).getBitmap();

                            // The image is shrunk to a quarter per side, blurred, then enlarged
                            // four times. A 1080x1920 bitmap is blurred at 270x480, one sixteenth
                            // of the pixels, and comes back at 1080x1920.
                            final int SCALE_TOWARDS_BLUR = 4;
                            final double SCALE_INPUT_IMAGE = 0.25;

                            // The double is truncated by the int cast below, so a width of 1001
                            // becomes 250.25, then 250, and later scales back up to 1000.
                            double resizedWidth = bitmapViewBackground.getWidth() * SCALE_INPUT_IMAGE;
                            double resizedHeight = bitmapViewBackground.getHeight() * SCALE_INPUT_IMAGE;

                            // Scaled Down Bitmap
                            bitmapViewBackground = Bitmap.createScaledBitmap(bitmapViewBackground, (int)resizedWidth, (int)resizedHeight, false);

                            // Blur
                            blurredBitmap = AppManager.getInstance().blurImage(bitmapViewBackground);

                            // Scaled Up Bitmap
                            resizedWidth = blurredBitmap.getWidth() * SCALE_TOWARDS_BLUR;
                            // The scale-up uses the blurred bitmap's own dimensions rather than
                            // the original size, so the result follows whatever size blurImage
                            // returns.
                            resizedHeight = blurredBitmap.getHeight() * SCALE_TOWARDS_BLUR;

                            // Passing false turns off bilinear filtering, so the enlarged pixels
                            // are simply repeated, which hides little since the image is already
                            // blurred.
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)resizedWidth, (int)resizedHeight, false);

                            // Set Image Bitmap
                            imageViewViewBackground.setImageBitmap(blurredBitmap);

                            // Set Background Image
                            frameLayout.setBackground(imageViewViewBackground.getDrawable());
                        }
                        catch (OutOfMemoryError outOfMemoryError) {

                            // Output Message
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

                            // If memory runs out, the ImageView still holds the drawable Picasso
                            // set, so the background falls back to the unblurred image.
                            frameLayout.setBackground(imageViewViewBackground.getDrawable());
                        }

                        // *** BLUR IMAGE END ***
                    }
                    else {
                        // Any other blur value, such as "N", uses the image exactly as Picasso
                        // loaded it.
                        frameLayout.setBackground(imageViewViewBackground.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure nothing is set, so the container keeps whatever background the
                    // inflated layout gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            };

            // Load View Background Image
            Picasso.with(view.getContext()).load(viewBackgroundImageURL).into(imageViewViewBackground, callbackViewBackground);

            // Car Wash Logo Image URL
            final String carWashLogoImageURL = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");

            // Image View
            imageView = view.findViewById(R.id.img_car_wash_fleet_app_logo);

            // Picasso
            Picasso.with(context).load(carWashLogoImageURL).into(imageView);

            // Invitation Text
            String invitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");

            // Text View
            textView = view.findViewById(R.id.text_car_wash_fleet_invitation);

            // Set Text
            textView.setText(invitationText);

            // Button
            contactUsButton = view.findViewById(R.id.button_car_wash_fleet_contact_us);

            // Set On Click Listener
            contactUsButton.setOnClickListener(new View.OnClickListener() {
                // The click only logs and delegates to contactSupport, which reads the contact
                // style at click time, not when the view was built.
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CONTACT US...");

                    // Contact Support
                    contactSupport();
                }
            });

            // *** STYLES START ***

            // *** TEXT COLOR ***

            // Title Text Color
            String titleTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // Text View
            titleTextView = view.findViewById(R.id.text_car_wash_fleet_title);

            // Check Title Text Color
            if (!titleTextColor.isEmpty() && titleTextColor.indexOf("rgb") >= 0) {

                // Color
                int color = AppManager.getInstance().getColorWithRGB(titleTextColor);

                // Set Color
                titleTextView.setTextColor(color);
                // One parsed colour is applied to both the title and the invitation text, and only
                // when the style string contains "rgb"; otherwise both keep their layout colours.
                textView.setTextColor(color);
            }

            // *** BACKGROUND COLOR ***

            // Enabled Button Background Color Top Left
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

            // Enabled Button Background Color Bottom Right
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Button Background Color
            String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Boolean Flags
            boolean topLeftRgb = (buttonEnabledBackgroundColorTopLeft != null) && !("null".equals(buttonEnabledBackgroundColorTopLeft)) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);

            // Each end colour must be non-null, not the literal text "null", non-empty and contain
            // "rgb" before it counts as usable.
            boolean bottomRightRgb = (buttonEnabledBackgroundColorBottomRight != null) && !("null".equals(buttonEnabledBackgroundColorBottomRight)) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

            // Check Top Left And Bottom Right Color Values
            if (topLeftRgb && bottomRightRgb) {

                // The gradient is drawn top to bottom, with the first array entry at the top and
                // the second at the bottom, and its corners are rounded by 8 dp converted to
                // pixels.
                int[] colorArray = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};

                // Gradient Drawable
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);

                // Corner Radius
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

                // Rectangle
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                // The two-colour gradient takes priority over the single button colour. If only
                // one end is usable, for example top-left "rgb(...)" with bottom-right empty, the
                // code falls to the solid-colour branch.
                contactUsButton.setBackground(gradientDrawable);
            }
            else if (!buttonBackgroundColor.isEmpty() && buttonBackgroundColor.indexOf("rgb") >= 0) {

                // Color
                int color = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);

                // Gradient Drawable
                gradientDrawable = new GradientDrawable();

                // Corner Radius
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

                // Rectangle
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                // Set Color
                gradientDrawable.setColor(color);

                // When neither the gradient pair nor the single colour is usable, no background is
                // set and the button keeps its layout styling.
                contactUsButton.setBackground(gradientDrawable);
            }

            // *** STYLES END ***

            // Animations
            topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The animations are loaded through the context field, so this needs the fragment to
            // be attached, because onDetach clears that field.
            leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Start Animations
            imageView.startAnimation(topAnimation);

            // The title and the invitation text share one Animation instance, so they slide in
            // from the left together.
            titleTextView.startAnimation(leftAnimation);
            textView.startAnimation(leftAnimation);

            // The logo comes from the top, the text from the left and the button from the bottom,
            // each fading in.
            contactUsButton.startAnimation(bottomAnimation);

            // Title
            titleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));

            // Contact Us Button
            contactUsButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));
            // The font is configured after the localized text is set, and it uses the context
            // field as well.
            AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
        }
        catch (JSONException jsonException) {

            // Output Message
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetFragment onDetach...");

        super.onDetach();

        // Clearing the field after super.onDetach means no reference to the host context remains
        // once the fragment is detached.
        context = null;
    }

    //=========
    // Methods
    //=========

    // Contact Support
    private void contactSupport() {

        // Contact Method
        String contactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        // Only a contactUsMethod of "email" opens a mail composer. Every other value, including an
        // empty or missing one, falls to the phone dialer below.
        Log.i("INFO", "Contact Support [" + contactMethod + "]");

        // Check Contact Method
        if (!contactMethod.isEmpty() && contactMethod.equals("email")) {

            // Email Address
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // Fleet Account Contact Email
            String fleetAccountContactEmail = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountContactEmail");

            // Check For Fleet Account Contact Email
            if (!fleetAccountContactEmail.isEmpty()) {

                // Check Whether It Is A Valid Email Address
                if (((TabsActivity)getActivity()).isValidEmail(fleetAccountContactEmail)) {

                    // Assign Fleet Account Contact Email
                    emailAddress = fleetAccountContactEmail;
                }
            }

            // The address starts as contact.emailAddress and is replaced only by a non-empty
            // fleetAccountContactEmail that passes isValidEmail; an invalid fleet address leaves
            // the general contact address in place.
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The MIME type given here, together with the chooser below, decides which apps are
            // offered to send the message.
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            // The body opens with twelve blank lines for the user's message, followed by a divider
            // line, the device manufacturer and model, the Android release and a fixed label.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + android.os.Build.VERSION.RELEASE + ", v2.1.0");
            // createChooser makes the system show the app picker instead of using a default
            // handler, and it titles that picker "Send Email".
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
        else {

            // Phone Number
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            // ACTION_DIAL only opens the dialer with the number filled in and places no call, so
            // no call permission is needed. An empty phoneNumber yields just "tel:".
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    // Check Active Fleet Member Status
    private void checkActiveFleetMemberStatus() {

        // Check Active Fleet Member Status
        String activeFleetMemberStatus = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");

        // This repeats the member routing from onViewCreated for content that arrives later. When
        // activeMember is not "Y" nothing happens and the invitation screen stays as it is.
        Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMemberStatus + "]");

        // Here the ignore flag is simply compared with "Y", which gives the same result as the
        // empty-then-"Y" check in onViewCreated.
        if (activeFleetMemberStatus.equals("Y")) {

            // Get Member Activation Method
            String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

            // Fleet Account Ignore Member Activation
            boolean fleetAccountIgnoreMemberActivation = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountIgnoreMemberActivationMethod").equals("Y");

            // What Is The Member Activation Method
            if (memberActivationMethod.equals("attendant") && (fleetAccountIgnoreMemberActivation == false)) {

                // Show Car Wash Scan QR Code Fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
            }
            else if (memberActivationMethod.equals("lpr") && (fleetAccountIgnoreMemberActivation == false)) {

                // Show Car Wash LPR Instructions Fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
            }
            else {

                // Show Car Wash Fleet Check In Fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        }
    }

    //===================
    // Broadcast Receivers
    //===================

    public class CarWashFleetFragmentReceiver extends BroadcastReceiver {

        /**
         * The receiver holds the fragment it was created for, and onReceive calls that fragment's
         * routing check.
         */
        private CarWashFleetFragment carWashFleetFragment;

        // Constructor
        public CarWashFleetFragmentReceiver(CarWashFleetFragment carWashFleetFragment) {
            this.carWashFleetFragment = carWashFleetFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // onReceive runs on the main thread for a receiver registered this way, so the
            // fragment switch it may trigger happens on the UI thread.
            Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Check Action
            if ("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction())) {

                // Check Source
                if ("com.brarivio.BrariVio.SOURCE_CAR_WASH_FLEET_REFRESH".equals(intent.getStringExtra("com.brarivio.BrariVio.SOURCE"))) {

                    // Runs only when the refreshed content was requested with the fleet refresh
                    // source by onViewCreated, so content loads started elsewhere do not re-route
                    // this screen. It reads activeMember with optJSONObject here, unlike
                    // onViewCreated, and checks the ignore-activation style flag in the same way.
                    carWashFleetFragment.checkActiveFleetMemberStatus();
                }
            }
        }
    }
}
