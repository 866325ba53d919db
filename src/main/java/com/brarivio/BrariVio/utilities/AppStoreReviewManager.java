package com.brarivio.BrariVio.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Manage prompts for App Store (Google Play) Reviews and Ratings...
 *
 */
public class AppStoreReviewManager {

    /**
     * The fragment starts the email chooser and the Play Store page. The context builds every
     * dialog, so it must be able to show windows, for example an Activity.
     */
    Fragment fragment;
    Context context;


    /**
     * Constructor. Initialize an instance of the App Store Review Manager.
     * @param fragment Fragment that this instance is tied to.
     * @param context Context that this instance is tied to.
     */
    public AppStoreReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating App Store Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }


    /**
     * checkDisplayAppStoreRatingsPrompt. Determines whether to display App Store Rating prompt to user.
     */
    public void checkDisplayAppStoreRatingsPrompt() {
        final int PROMPT_INTERACTION_COUNT_MIN = 5;
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The count is raised by one each time a puzzle game ends (game summary screen).
        int interactionCount = prefs.getInt("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        // This flag becomes true only after "Give Feedback" or after "Give Rating" with a
        // non-empty store URL. "Not Now", or closing a dialog, leaves it false, so the prompt
        // returns at the next multiple of 5.
        boolean userResponded = prefs.getBoolean("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false);
        Log.i("INFO", "Check Display App Store Ratings Prompt... Current Interaction Count [" + interactionCount + "], Threshold [" + PROMPT_INTERACTION_COUNT_MIN +"], User Responded [" + userResponded + "]");
        // The prompt shows at counts 5, 10, 15 and so on. A count of 0 is excluded because 0 % 5
        // is also 0.
        if((interactionCount > 0) && (interactionCount % PROMPT_INTERACTION_COUNT_MIN == 0)) {
            //User has interacted with app for the nth time...
            //DO NOT prompt user for a rating if he/she already provided feedback prior...
            if(!userResponded) {
                // The count is only read here, never changed. The caller decides when it moves on.
                displayAppStoreRatingsPrompt();
            }
        }
    }


    /**
     * displayAppStoreRatingsPrompt. Displays App Store Ratings prompt to the user.
     */
    public void displayAppStoreRatingsPrompt() {
        // This method is public and does no threshold or flag check of its own. Calling it
        // directly always shows the prompt.
        Log.i("INFO", "Display App Store Ratings Prompt...");
        //Display prompt to user. Ask user to rate the app based on experience so far...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // A "?" is added after the localized text, so the string should not carry its own question
        // mark.
        alertDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?");
        // Neither first-step button records a response. Only the follow-up actions write the flag.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNegativeRatingPrompt();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPositiveRatingPrompt();
            }
        });
        alertDialog.show();
    }


    /**
     * Shown after "It's OK". "Not Now" only closes the dialog, so the user stays eligible for
     * later prompts.
     */
    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");
        //Negative rating entered...
        //Redirect user to send an email to support...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_RATE_LOVE_TO_HEAR_MORE"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_NEGATIVE_RATING_PROMPT_BODY"));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_GIVE_FEEDBACK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayFeedbackEmail();
            }
        });
        alertDialog.show();
    }


    /**
     * Shown after "It's Great". "Not Now" only closes the dialog and records nothing.
     */
    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");
        //Positive rating entered...
        //Redirect user to the app page on the Google Play Store...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_EXCELLENT"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_POSITIVE_RATING_PROMPT_BODY"));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_GIVE_RATING"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayGooglePlayStorePage();
            }
        });
        alertDialog.show();
    }


    /**
     * displayFeedbackEmail. Display email popup to user...
     */
    private void displayFeedbackEmail() {
        Log.i("INFO", "Display Feedback Email...");
        //User has clicked on 'Give Feedback' link...
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The flag is committed before the chooser opens. Cancelling the chooser still counts as a
        // response, and commit() writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        //The next time user goes to app, DO NOT ask for a rating again... user already provided feedback
        editor.putBoolean("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
        editor.commit();
        //Display email popup to user. Send email pre-filled with some useful information about the version of the app, operating system...
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/email");
        send.putExtra(Intent.EXTRA_EMAIL, new String[] {AppManager.getInstance().getSupportEmailAddress()});
        // The leading blank lines leave room for the user's message above the device footer.
        // "v2.1.0" is a fixed literal and does not follow the build version.
        send.putExtra(android.content.Intent.EXTRA_TEXT,  "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER
                + " "
                + android.os.Build.MODEL
                + ", "
                + "Android OS "
                + android.os.Build.VERSION.RELEASE + ", " + "v2.1.0");
        // Fragment.startActivity needs the fragment to be attached to an activity.
        fragment.startActivity(Intent.createChooser(send, "Send Email"));
    }


    /**
     * displayGooglePlayStorePage. User has clicked on 'Give Rating'. Open the app page on the Google Play Store...
     */
    private void displayGooglePlayStorePage() {
        Log.i("INFO", "Display Google Play Store Page...");
        // An empty URL means nothing happens and the user stays eligible for future prompts.
        String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
        // optString returns "" when "googlePlayStoreUrl" is absent, which takes the empty branch.
        if(!googlePlayStoreUrl.isEmpty()) {
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            //The next time user goes to app, DO NOT ask for a rating again... user already provided rating...
            editor.putBoolean("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
            editor.commit();
            //Trigger URL to open in the Play Store app or the browser...
            Log.i("INFO", "Open Google Play Store at Web Address [" + googlePlayStoreUrl + "]");
            // ACTION_VIEW lets the system pick the handler for the URL's scheme, either the store
            // app or a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(googlePlayStoreUrl));
            fragment.startActivity(intent);
        }
    }
}
