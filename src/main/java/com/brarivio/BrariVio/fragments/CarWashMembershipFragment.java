/*
 * Shows the car wash membership welcome screen, or sends the user to the screen that fits their
 * account state. When the view is created, it reads the login flag, a saved wash code and the
 * cached app content, then forwards to sign-in, wash code, check-in or payment screens as needed.
 * Otherwise it fills in the background, logo, welcome text and primary plan price, and disables
 * the continue button while it asks the activity to refresh app content. A receiver registered in
 * onStart and unregistered in onStop waits for that refresh reply and calls checkPurchasedStatus,
 * which either moves on to check-in or re-enables the button.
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
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {
    
    /**
     * Host context stored when attached and cleared in onDetach; used for Picasso logo loading and
     * animation loading.
     */
    Context context;
    /**
     * Assigned only on the logged-in path; onStart and checkPurchasedStatus read its enabled
     * state, so it stays null until that path runs.
     */
    Button continueButton;
    FrameLayout frameLayout;
    BroadcastReceiver broadcastReceiver;
    /**
     * True between onStop and the next onStart; it tells onStart that a refresh reply may have
     * been missed while the receiver was unregistered.
     */
    boolean stopped;
    
    
    /**
     * Both onAttach overloads funnel into onAttachToContext, so the context field is set whichever
     * one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    
    @Override
    public void onStart() {
        // Registered on every start and unregistered in onStop, so the receiver is live only while
        // the fragment is visible; a refresh reply that arrives after onStop is lost, so the
        // refresh is requested again on restart while the continue button is still disabled.
        super.onStart();
        
        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        
        broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
        
        // The not-exported flag exists only from API 33; there it limits delivery of this action
        // to broadcasts from within the app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(broadcastReceiver, filter);
        }
        
        if (stopped && continueButton != null && !continueButton.isEnabled()) {
            ((BaseActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
        }
        stopped = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        Log.i("INFO","Inside CarWashMembershipFragment onStop...");
        
        // Pairs with the registration in onStart; each start builds a new receiver, so the one
        // unregistered here is always the latest.
        getActivity().unregisterReceiver(broadcastReceiver);
        stopped = true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");
        
        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing key reads as false, so a fresh install is treated as logged out.
            boolean loggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
            
            // The creator must supply these arguments; they are passed on unchanged so the sign-in
            // flow can come back to this screen.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            
            if (!loggedIn) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                data.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The back button flag is stored as the string "Y" or "N", not as a boolean.
                data.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                
                data.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                data.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                data.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                data.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                data.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
                
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, data);
            } else {
                continueButton = view.findViewById(R.id.button_car_wash_membership_continue);
                
                // A saved wash code takes priority over every other state, including the purchased
                // flag.
                String washCode = sharedPreferences.getString("com.brarivio.BrariVio.KEY_WASH_CODE", "");
                if (!washCode.isEmpty()) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
                    return;
                }
                
                // optString gives "" when "purchased" is absent, which counts as not purchased,
                // but a missing "carwashmembership" object throws and skips the rest of setup.
                String purchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");
                Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
                if (purchased.equals("Y")) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    return;
                }
                
                // The button stays disabled until the refresh reply reaches checkPurchasedStatus,
                // so the user cannot continue on stale purchase data.
                continueButton.setEnabled(false);
                ((BaseActivity)getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
                
                // The refresh has already been requested at this point, even when the user is sent
                // straight on to payment.
                boolean completedOnBoarding = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);
                if (completedOnBoarding) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
                    return;
                }
                
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                
                // This ImageView is never added to the layout; it only serves as Picasso's target
                // so its drawable can become the frame's background.
                ImageView backgroundImage = new ImageView(view.getContext());
                
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        
                        String blurBackground = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        
                        // The condition reduces to "non-empty and not Y": "N" uses the image as
                        // loaded, while "Y" or an empty value both go to the blur branch.
                        if (!blurBackground.isEmpty() && (blurBackground.isEmpty() || !blurBackground.equals("Y"))) {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } else {
                            try {
                                // blur the image
                                BitmapDrawable drawable = (BitmapDrawable)backgroundImage.getDrawable();
                                Bitmap bitmap = drawable.getBitmap();
                                // Blurring a quarter-size copy costs less; for example 1080x1920
                                // becomes 270x480, is blurred, then scaled by 4 back to 1080x1920,
                                // and a width of 1082 comes back as 1080 because of the integer
                                // truncation.
                                Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*0.25), (int)(bitmap.getHeight()*0.25), false);
                                Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallBitmap);
                                backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth()*4, blurredBitmap.getHeight()*4, false));
                                
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } catch (OutOfMemoryError e) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }
                    
                    @Override
                    public void onError() {
                        // On failure the frame keeps whatever background the layout gives it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });
                
                String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
                ImageView appImage = view.findViewById(R.id.img_car_wash_membership_app_logo);
                // Unlike the background load, this uses the stored context field rather than the
                // view's context.
                Picasso.with(context).load(carWashLogoImageUrl).into(appImage);
                
                String carWashWelcomeText = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
                TextView welcomeTextView = view.findViewById(R.id.text_car_wash_membership_welcome_1);
                welcomeTextView.setText(carWashWelcomeText);

                // get the monthly price of the primary subscription plan
                String primaryPlanPrice = "";
                // The first subscription flagged primaryPlan "Y" wins; if none is flagged, the
                // price stays empty and the label shows the currency symbol followed directly by "
                // Per Month".
                JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
                for (int i=0; i<subscriptions.length(); i++) {
                    JSONObject subscription = subscriptions.getJSONObject(i);
                    if ("Y".equals(subscription.optString("primaryPlan"))) {
                        primaryPlanPrice = subscription.optString("monthlyAmountUSD");
                        break;
                    }
                }

                // Trims whole-dollar prices, so "9.00" becomes "9" while "19.99" stays unchanged.
                primaryPlanPrice = primaryPlanPrice.replace(".00", "");
                TextView subscriptionTextView = view.findViewById(R.id.text_car_wash_membership_pricing);
                subscriptionTextView.setText("Just " + AppManager.getInstance().getCurrencySymbol() + primaryPlanPrice + " Per Month");
                
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CONTINUE...");
                        swipeLeft();
                    }
                });
                
                // style the text and the continue button
                String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                
                // Only values containing "rgb" are converted with getColorWithRGB; any other
                // format is ignored and the layout's color stays.
                if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
                    welcomeTextView.setTextColor(AppManager.getInstance().getColorWithRGB(textColor));
                }
                
                if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
                    int saveButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonColor);
                    
                    GradientDrawable drawable = new GradientDrawable();
                    // The 8dp corner radius is converted to pixels because GradientDrawable takes
                    // pixel values.
                    drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setColor(saveButtonBackgroundColor);
                    continueButton.setBackground(drawable);
                }
                
                // The left-slide animation is shared by the welcome and pricing text, so both move
                // in together.
                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation fadeIn2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation fadeIn3 = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
                
                appImage.startAnimation(fadeIn);
                welcomeTextView.startAnimation(fadeIn2);
                subscriptionTextView.startAnimation(fadeIn2);
                continueButton.startAnimation(fadeIn3);
            }
        } catch (JSONException e) {
            // Any missing required JSON key ends setup here, leaving the remaining views at their
            // layout defaults; if this happens after the refresh request, the button stays
            // disabled until the receiver re-enables it.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }
    
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMembershipFragment onDetach...");
        super.onDetach();
        // Dropping the reference avoids keeping the host activity alive after detach.
        context = null;
    }
    
    /**
     * Opens the second onboarding screen after a click sound; it needs the fragment's view to
     * exist, since it plays the sound through getView.
     */
    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        
        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }
    
    /**
     * Runs when the refresh reply arrives, by then with fresh app content: a purchase goes
     * straight to check-in, otherwise the continue button that onViewCreated disabled is enabled
     * again.
     */
    private void checkPurchasedStatus() {
        String carWashMembershipPurchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        
        Log.i("INFO","Check Purchased Status... Purchased [" + carWashMembershipPurchased + "]");
        
        if (carWashMembershipPurchased.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
        } else {
            continueButton.setEnabled(true);
        }
    }
    
    /**
     * Created in onStart with the fragment it should notify; it reacts only to refresh replies
     * meant for this screen.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {
        
        private CarWashMembershipFragment fragment;
        
        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment) {
            this.fragment = fragment;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The intent filter already limits delivery to this action; the check guards against
            // any other action reaching this method.
            if ("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction())) {
                Bundle data = intent.getExtras();
                // A broadcast without extras carries no source tag, so it is ignored.
                if (data == null) {
                    return;
                }
                String source = data.getString("com.brarivio.BrariVio.SOURCE");
                // Refresh replies requested by other screens carry a different source and are
                // ignored, so only this screen's own request reaches checkPurchasedStatus.
                if ("com.brarivio.BrariVio.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH".equals(source)) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
