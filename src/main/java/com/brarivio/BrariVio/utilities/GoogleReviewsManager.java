package com.brarivio.BrariVio.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Manage prompts for Google Reviews and Ratings...
 *
 */
public class GoogleReviewsManager {

    Fragment fragment;
    Context context;


    /**
     * Constructor. Initialize an instance of the Google Review Manager.
     * @param fragment Fragment that this instance is tied to.
     * @param context Context that this instance is tied to.
     */
    public GoogleReviewsManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Google Reviews Manager...");
        this.fragment = fragment;
        this.context = context;
    }


    /**
     * checkDisplayGoogleReviewsRatingsPrompt. Determines whether to display GoogleReviews Rating prompt to user.
     */
    public void checkDisplayGoogleReviewsRatingsPrompt() {
        final int PROMPT_INTERACTION_COUNT_MIN = 5;
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = prefs.getInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = prefs.getBoolean("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false);
        Log.i("INFO", "Check Display Google Reviews Ratings Prompt... Current Interaction Count [" + interactionCount + "], Threshold [" + PROMPT_INTERACTION_COUNT_MIN +"], User Responded [" + userResponded + "]");
        // The prompt shows at counts 5, 10, 15 and so on. A count of 0 is excluded because 0 % 5
        // is also 0.
        if((interactionCount > 0) && (interactionCount % PROMPT_INTERACTION_COUNT_MIN == 0)) {
            //User has interacted with app for the nth time...
            //DO NOT prompt user for Google reviews if he/she already provided feedback prior...
            if(!userResponded) {
                displayGoogleReviewsRatingsPrompt();
            }
        }
    }


    /**
     * displayGoogleReviewsRatingsPrompt. Displays Google Reviews Ratings prompt to the user.
     */
    public void displayGoogleReviewsRatingsPrompt(){
        Log.i("INFO", "Display Google Reviews Ratings Prompt...");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userfirstname = prefs.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        String title = (userfirstname.isEmpty()) ? "How has your experience been so far?" : "How has your experience been so far, " + userfirstname +"?";
        //User has just interacted with app...
        //Increment user interaction count with app in app settings...
        SharedPreferences.Editor editor = prefs.edit();
        // The count only advances when the prompt itself is displayed. If nothing else increments
        // this key, the check above never moves past its starting value.
        int interactionCount = prefs.getInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        interactionCount++;
        editor.putInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", interactionCount);
        // commit writes synchronously, so the new count is stored before the dialog appears.
        editor.commit();
        //Display Google Reviews prompt to user. Ask user to rate the app based on experience so far...
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "It's OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNegativeRatingPrompt();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "It's Great!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPositiveRatingPrompt();
            }
        });
        alertDialog.show();
    }


    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");
        //Negative rating entered...
        //Redirect user to meaningful feedback page... send email to support...
        final String sGoogleReviewsFeedbackUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("googleReviewsFeedbackUrl");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("We'd love to hear more");
        alertDialog.setMessage("Sorry to hear we're not quite meeting your expectations. Would you mind telling us how we can serve you better?");
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Feedback", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any URL containing "http" anywhere is opened in the browser. Otherwise feedback
                // falls back to an email to support.
                if((!sGoogleReviewsFeedbackUrl.isEmpty()) && (sGoogleReviewsFeedbackUrl.indexOf("http") >= 0)){
                    //Open web page in browser...
                    openWebAddressExternally(sGoogleReviewsFeedbackUrl);
                } else {
                    displayFeedbackEmail();
                }
            }
        });
        alertDialog.show();
    }


    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");
        //Positive rating entered...
        //Redirect user to Google Reviews page...
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userFirstName = prefs.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        String alertMessage = (userFirstName.isEmpty()) ? "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on Google Reviews?\n\nYour positive feedback is really important and helps us to serve you better."
                                                        : "So glad you've had a great experience so far, " + userFirstName + "!\n\nWould you mind doing us a small favor and rate us on Google Reviews?\n\nYour positive feedback is really important and helps us to serve you better.";
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Excellent!");
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Rating", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayGoogleReviewsPage();
            }
        });
        alertDialog.show();
    }


    /**
     * displayFeedbackEmail. Display email popup to user...
     */
    private void displayFeedbackEmail() {
        Log.i("INFO", "Display Feedback Email...");
        //USer has clicked on 'Give Feedback' link...
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        //The next time user goes to app, DO NOT ask for reviews again... user already provided feedback
        editor.putBoolean("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true);
        editor.commit();
        //Display email popup to user. Send email pre-filled with some useful information about the version of the app, operating system...
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/email");
        send.putExtra(Intent.EXTRA_EMAIL, new String[] {AppManager.getInstance().getSupportEmailAddress()});
        // The leading blank lines leave room for the user's message above the device details.
        send.putExtra(android.content.Intent.EXTRA_TEXT,  "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER
                + " "
                + android.os.Build.MODEL
                + ", "
                + "Android OS "
                + android.os.Build.VERSION.RELEASE + ", " + "v2.1.0");
        fragment.startActivity(Intent.createChooser(send, "Send Email"));
    }


    /**
     * openWebAddressExternally. User has clicked on link to launch a browser to specified address...
     * @param webAddress Address to load in browser.
     */
    private void openWebAddressExternally(String webAddress) {
        Log.i("INFO", "Open Web Address [" + webAddress + "]");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(webAddress));
        fragment.startActivity(intent);
    }


    /**
     * displayGoogleReviewsPage. User has clicked on Google reviews page link. Open web address externally...
     */
    public void displayGoogleReviewsPage() {
        Log.i("INFO", "Display Google Reviews Page...");
        // An empty URL means nothing happens and the user stays eligible for future prompts.
        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if(!googleReviewsUrl.isEmpty()) {
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            //The next time user goes to app, DO NOT ask for reviews again... user already provided rating...
            editor.putBoolean("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true);
            editor.commit();
            if(!googleReviewsUrl.startsWith("http")) {
                googleReviewsUrl = "http://" + googleReviewsUrl;
            }
            //Trigger URL to open in external browser...
            Log.i("INFO", "Open Browser to Web Address [" + googleReviewsUrl + "]");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(googleReviewsUrl));
            fragment.startActivity(intent);
        }
    }
}
