package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class: CarWashScanQrCodeFragment
 *
 * Fragment Controller for the Car Wash Services Scan QR Code fragment
 */
public class CarWashScanQrCodeFragment extends Fragment {

    Context context;
    BroadcastReceiver broadcastReceiver;

    float currentScreenBrightness;

    TextView qrCodeId;

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is first attached to an Activity Context
     *
     * @param context -- Activity Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
        // Both onAttach overloads route here so the context is stored whichever overload the
        // running platform calls; each just overwrites the same field.
        onAttachToContext(context);
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is first attached to an Activity
     *
     * @param activity -- Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Method: When Fragment is first attached to an Activity Context
     *
     * @param context -- Activity Context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When performing the initial creation of the fragment
     *
     * @param savedInstanceState -- Saved Android Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When fragment is first creating it's view
     *
     * @param inflater -- Layout Inflater
     * @param container -- View Group
     * @param savedInstanceState -- Saved Android Bundle
     * @return View: Root Fragment View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }

    /**
     * Fragment Life Cycle Method:
     *
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely
     * created.  The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view -- Fragment View
     * @param savedInstanceState -- Saved Android Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // Arguments are read before the login check because the redirect needs them to return the
        // user to this screen after signing in. getArguments() must be non-null here.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        //
        // User not logged in -- Redirect to Account Overview
        //
        if (!userLoggedIn) {

            HashMap<String, String> parametersMap = new HashMap<String, String>();

            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The map holds only strings, so the boolean is stored as "Y" or "N".
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ((preLoginIncludeBackButton) ? "Y" : "N"));

            // CUSTOMIZE SIGN UP PAGE
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, parametersMap);

            // Returning here skips all view setup, so qrCodeId stays null and refreshView is never
            // called for a logged-out user.
            return;
        }

        TextView textView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title);
        textView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        String welcomeText = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_WELCOME");
        String userFirstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");

        // An empty stored first name yields just the welcome text and "!", with no trailing comma.
        welcomeText = (userFirstName.isEmpty()) ? welcomeText : welcomeText + ", " + userFirstName;
        welcomeText += "!";

        textView = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_welcome);
        textView.setText(welcomeText);

        // This assumes appContent holds a "carwashmembership" object; if it is missing,
        // optJSONObject returns null and the next line throws.
        JSONObject jsonCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashScanQrCodeInstructions = jsonCarWashMembership.optString("carWashScanQrCodeInstructions");

        textView = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_instructions);
        textView.setText(carWashScanQrCodeInstructions);

        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        // Only the email is URL-encoded; the app id is appended as is. An empty email still
        // produces a request with "email=" blank.
        String qrCodeImageUrl = "https://www.mobile-api.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
        Picasso.with(context).load(qrCodeImageUrl).into(imageView);

        qrCodeId = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id);

        // This runs after qrCodeId is assigned, because refreshView writes into it.
        refreshView();
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is made visible to the user
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
        super.onStart();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // The prior brightness is saved so onStop can restore it. Setting it to 1 drives the
        // window to full brightness, which helps scanners read the code.
        currentScreenBrightness = layoutParams.screenBrightness;
        layoutParams.screenBrightness = 1;
        getActivity().getWindow().setAttributes(layoutParams);

        //
        // Register Broadcast Receiver to Receive Intents matching Intent Filter
        //
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // A new receiver is created on every start and removed in onStop, so registrations stay
        // paired one to one.
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);

        // From API 33 an export flag must be passed for runtime-registered receivers; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is no longer visible to the user
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);

        // This must match the registration in onStart; unregistering a receiver that was never
        // registered throws.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Fragment Life Cycle Method:
     *
     * When Fragment is detached from it's Activity Context.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
        super.onDetach();

        // Clear the Reference to the Activity Context
        context = null;
    }

    /**
     * Method: Handle Click on System Back Button
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        // Play Sound Effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Method: Refresh View
     */
    private void refreshView() {
        Log.i("INFO", "Refresh Scan QR Code View...");

        String userId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");

        // optString turns a JSON null into the text "null", so both cases count as having no user
        // id yet. The app content is then re-requested, tagged with a source that the receiver
        // below watches for.
        if ((userId == null) || ("null".equals(userId))) {
            ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_USER_ID");
            // An empty id is shown until the refresh broadcast arrives and calls this method
            // again.
            userId = "";
        }

        qrCodeId.setText(userId);
    }

    /**
     * Class: CarWashScanQrCodeFragmentReceiver
     *
     * Broadcast Receiver for Car Wash Scan QR Code IntentFilter
     */
    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        /**
         * The receiver keeps an explicit fragment reference so it can call the private
         * refreshView.
         */
        private CarWashScanQrCodeFragment fragment;

        /**
         * Class Constructor
         *
         * @param fragment -- CarWashScanQrCodeFragment
         */
        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Called in Response to receiving an Intent matching the Intent Filter.
         *
         * @param context -- Application Context
         * @param intent -- Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                // This assumes every matching broadcast carries extras with a SOURCE string;
                // without them this throws.
                String source = bundle.getString("com.brarivio.BrariVio.SOURCE");

                // Only the user-id refresh triggered by refreshView is acted on; other app content
                // updates are ignored here.
                if (source.equals("com.brarivio.BrariVio.SOURCE_UPDATED_USER_ID")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
