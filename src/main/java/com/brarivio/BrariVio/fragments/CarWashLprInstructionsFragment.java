/*
 * Routes the LPR instructions screen by login state. onViewCreated reads the logged-in flag from
 * the app's private shared preferences. A logged-out user is redirected to AccountOverview with a
 * map recording this screen's arguments plus fixed account texts. A logged-in user gets a
 * personalised welcome, instructions from the app content, a localised toolbar title and a back
 * arrow to CarWashMemberClubSummary. The FRAGMENT_ID, MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON
 * arguments are read in both cases, so arguments must be set before display.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

public class CarWashLprInstructionsFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; here only configureBackButtonImage uses it.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onViewCreated...");

        // A missing logged-in flag defaults to false, so a fresh install takes the sign-up
        // redirect.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean userLoggedIn = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // getArguments must not be null. INCLUDE_BACK_BUTTON defaults to false when absent, and
        // the two strings may be null.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {

            // The redirect map stores this screen's id, title and back-button flag under the
            // pre-login keys, together with the wording for the overview, sign-up and sign-in
            // screens.
            HashMap<String, String> parametersMap = new HashMap<String, String>();

            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the boolean is encoded as "Y" or "N".
            parametersMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true ? "Y" : "N"));

            String accountOverviewTitle = "Your Benefits Await";
            // Embedded newlines break the description over three lines exactly as written.
            String accountOverviewDescription = "Sign up to enable in-app payments and" + "\n" +
                    "enjoy the convenience and hassle-free" + "\n" +
                    "clean car experience.";
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", accountOverviewTitle);
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", accountOverviewDescription);

            String accountSignUpToolbarTitle = "Account Sign Up";
            String accountSignUpDescription = "Just enter your info below so you" + "\n" +
                    "can start making in-app purchases.";
            String accountSignInDescription = "Just enter your login info below" + "\n" +
                    "to access your account.";
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", accountSignUpToolbarTitle);
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", accountSignUpDescription);
            parametersMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", accountSignInDescription);

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);

        } else {
            // Going back always shows CarWashMemberClubSummary with no title, no back button and a
            // null parameters map, whatever screen led here.
            final ImageView backArrow = (ImageView) view.findViewById(R.id.img_car_wash_lpr_back_button);
            backArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            });

            AppManager.getInstance().configureBackButtonImage(context, backArrow);

            String welcomeMessage = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");

            // With a localised greeting W and a stored first name N the text becomes "W, N!"; with
            // no stored name it is just "W!".
            String userFirstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
            if (!userFirstName.isEmpty()) {
                welcomeMessage += ", " + userFirstName;
            }

            welcomeMessage += "!";

            TextView welcomeField = (TextView) view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);
            welcomeField.setText(welcomeMessage);

            // Shows an empty string when the key is absent from the "carwashmembership" section.
            String lprInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLprInstructions");

            TextView lprInstructionsField = (TextView) view.findViewById(R.id.text_car_wash_lpr_instructions_description);
            lprInstructionsField.setText(lprInstructions);

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);
            String toolbarTitleString = AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE");
            toolbarTitle.setText(toolbarTitleString);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onDetach...");
        super.onDetach();
        // Clears the stored context so the fragment keeps no reference to the activity after
        // detach.
        context = null;
    }

}
