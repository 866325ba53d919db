package com.brarivio.BrariVio.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Manage prompts for Yelp Reviews and Ratings...
 *
 */
public class YelpReviewManager {

    /**
     * The fragment starts the email, browser and Yelp activities. The context builds the dialogs.
     */
    Fragment fragment;
    Context context;


    /**
     * Constructor. Initialize an instance of the Yelp Review Manager.
     * @param fragment Fragment that this instance is tied to.
     * @param context Context that this instance is tied to.
     */
    public YelpReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Yelp Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }


    /**
     * checkDisplayYelpRatingsPrompt. Determines whether to display Yelp Rating prompt to user.
     */
    public void checkDisplayYelpRatingsPrompt() {
        final int PROMPT_INTERACTION_COUNT_MIN = 5;
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The count is raised by one for every completed wash that is not a vacuum program.
        int interactionCount = prefs.getInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        // This flag is set by the feedback email and by opening a non-empty Yelp URL. Opening the
        // feedback web page leaves it false.
        boolean userResponded = prefs.getBoolean("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);
        Log.i("INFO", "Check Display Yelp Ratings Prompt... Current Interaction Count [" + interactionCount + "], Threshold [" + PROMPT_INTERACTION_COUNT_MIN +"], User Responded [" + userResponded + "]");
        // The prompt shows at counts 5, 10, 15 and so on. A count of 0 is excluded because 0 % 5
        // is also 0.
        if((interactionCount > 0) && (interactionCount % PROMPT_INTERACTION_COUNT_MIN == 0)) {
            //User has interacted with app for the nth time...
            //DO NOT prompt user for Yelp reviews if he/she already provided feedback prior...
            if(!userResponded) {
                displayYelpRatingsPrompt();
            }
        }
    }


    /**
     * displayYelpRatingsPrompt. Displays Yelp Ratings prompt to the user.
     */
    private void displayYelpRatingsPrompt(){
        // Unlike the App Store prompt, these strings are fixed English text, not localized.
        Log.i("INFO", "Display Yelp Ratings Prompt...");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userfirstname = prefs.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        // An empty stored first name gives the generic title.
        String title = (userfirstname.isEmpty()) ? "How has your experience been so far?" : "How has your experience been so far, " + userfirstname +"?";
        //Increment user interaction count with app in app settings...
        //The count moves past the multiple of 5, so the prompt is not shown again on the next
        //check-in before another wash is completed.
        SharedPreferences.Editor editor = prefs.edit();
        // Example: at count 5 the prompt shows and 6 is stored, so the check at 6 skips. The
        // prompt returns at 10, after four more counted washes.
        int interactionCount = prefs.getInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        interactionCount++;
        editor.putInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount);
        // The count is saved before the dialog shows, so closing it without answering still moves
        // past the multiple.
        editor.commit();
        //Display Yelp prompt to user. Ask user to rate the car wash based on experience so far...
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
        //The feedback page configured for review prompts is shared with the Google Reviews prompt.
        final String sFeedbackUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("googleReviewsFeedbackUrl");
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
                // Any value containing "http" anywhere counts as a web address. Anything else,
                // including "", falls back to the email.
                if((!sFeedbackUrl.isEmpty()) && (sFeedbackUrl.indexOf("http") >= 0)){
                    //Open web page in browser...
                    openWebAddressExternally(sFeedbackUrl);
                } else {
                    // This path also sets the responded flag.
                    displayFeedbackEmail();
                }
            }
        });
        alertDialog.show();
    }


    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");
        //Positive rating entered...
        //Redirect user to Yelp page...
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userFirstName = prefs.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        // An empty first name gives the message without the name.
        String alertMessage = (userFirstName.isEmpty()) ? "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on Yelp?\n\nYour positive feedback is really important and helps us to serve you better."
                                                        : "So glad you've had a great experience so far, " + userFirstName + "!\n\nWould you mind doing us a small favor and rate us on Yelp?\n\nYour positive feedback is really important and helps us to serve you better.";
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
                displayYelpPage();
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
        SharedPreferences.Editor editor = prefs.edit();
        //The next time user goes to app, DO NOT ask for reviews again... user already provided feedback
        editor.putBoolean("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
        editor.commit();
        //Display email popup to user. Send email pre-filled with some useful information about the version of the app, operating system...
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/email");
        send.putExtra(Intent.EXTRA_EMAIL, new String[] {AppManager.getInstance().getSupportEmailAddress()});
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
        // Records no response, so the user stays eligible for later prompts.
        Log.i("INFO", "Open Web Address [" + webAddress + "]");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(webAddress));
        fragment.startActivity(intent);
    }


    /**
     * displayYelpPage. User has clicked on Yelp page link. Open web address externally...
     */
    private void displayYelpPage() {
        Log.i("INFO", "Display Yelp Page...");
        String yelpUrl = getYelpUrl();
        // An empty URL does nothing and leaves the flag unset.
        if(!yelpUrl.isEmpty()) {
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            //The next time user goes to app, DO NOT ask for reviews again... user already provided rating...
            editor.putBoolean("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
            editor.commit();
            if(!yelpUrl.startsWith("http")) {
                yelpUrl = "http://" + yelpUrl;
            }
            //Trigger URL to open in external browser...
            Log.i("INFO", "Open Browser to Web Address [" + yelpUrl + "]");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(yelpUrl));
            fragment.startActivity(intent);
        }
    }


    /**
     * getYelpUrl. Yelp page of the car wash, from "yelp.yelpUrl" in the app content, as
     * "googlereviews.googleReviewsUrl" holds the Google Reviews page.
     * @return The Yelp page address, or "" when none is configured.
     */
    private String getYelpUrl() {
        // A missing "yelp" object gives "" instead of an exception. optString also gives "" when
        // "yelpUrl" is absent.
        JSONObject yelp = AppManager.getInstance().appContent.optJSONObject("yelp");
        if (yelp == null) {
            return "";
        }
        return yelp.optString("yelpUrl");
    }
}
