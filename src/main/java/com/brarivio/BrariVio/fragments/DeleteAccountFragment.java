/*
 * Runs the account deletion screen: the user must type the email saved locally as their registered
 * address and confirm it before the delete button is enabled. The email row opens a dialog that
 * checks the typed address's format and compares it, ignoring case, with the saved email. A yes/no
 * confirmation then stores the address in verifiedAccountEmail and calls refreshView, which
 * enables the button only while that field is set. Pressing delete POSTs app id, saved email and
 * device id through the shared Volley queue. Success clears the saved sign-in data and leads back
 * to Settings; an error reply resets the button through refreshView. The context field is set on
 * attach and cleared on detach, and the success and error alerts return early when it is null.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform's android.app.Fragment, so getActivity, getArguments and getView come from
 * that class and the host is expected to be a TabsActivity that also extends BaseActivity.
 */
public class DeleteAccountFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and cleared in onDetach; dialogs and animations are built
     * from it, so it must be non-null whenever those run.
     */
    Context context;

    // Layout
    FrameLayout frameLayout;
    /**
     * Shows either the verified email in white or a yellow prompt, as set by refreshView; tapping
     * it opens the email dialog.
     */
    TextView accountEmail;
    ImageView accountEmailButton;
    /**
     * Its label and enabled state are rewritten by refreshView, by the click handler while a
     * request is pending, and by the success path.
     */
    Button deleteAccountButton;

    // Data
    String verifiedAccountEmail = null;

    /**
     * Both overloads pass the host into onAttachToContext, so the field is set whichever one the
     * platform invokes; a second call just overwrites it with the same host.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside DeleteAccountFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The Activity overload is deprecated in the framework, which is why its warning is
     * suppressed; it stores the activity as the context just like the Context overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside DeleteAccountFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside DeleteAccountFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside DeleteAccountFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would add it twice.
        View view  = inflater.inflate(R.layout.fragment_delete_account, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Expects an arguments bundle holding "BUNDLE_PARAMETERS_MAP" and an app content object
        // with a "styles" section; getArguments or styles being null would throw here. Listeners
        // are wired before refreshView because refreshView writes to accountEmail and
        // deleteAccountButton, which are looked up below.
        Log.i("INFO", "Inside DeleteAccountFragment onViewCreated...");

        // Parameters
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get App Content
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");

        // Background Image
        String backgroundImageUrl = styles.optString("viewBackgroundImageUrl");

        // Views
        final ImageView backgroundImage = new ImageView(view.getContext());
        // Picasso decodes the background into an ImageView that is never added to the layout; only
        // on success is its drawable copied to the frame's background, so a failed load leaves the
        // layout's own background in place.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_delete_account_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
        {
            @Override
            public void onSuccess()
            {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError()
            {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Get Custom Body Text Color
        String sBodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        // Falls back to black; only a non-empty value containing "rgb" is handed to
        // getColorWithRGB, so an empty string or a hex code keeps the default.
        int bodyTextColor = Constants.COLOR_BLACK;
        if ((!sBodyTextColor.isEmpty()) && (sBodyTextColor.indexOf("rgb") >= 0))
        {
            bodyTextColor = AppManager.getInstance().getColorWithRGB(sBodyTextColor);
        }

        ImageView backButton = (ImageView) view.findViewById(R.id.img_delete_account_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns to Settings with the same parameters map this screen received, unlike
                // displayNextView, which passes null.
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("Settings", "", false, parametersMap);
            }
        });

        // The email text and the chevron beside it both open the same dialog, so either tap target
        // works.
        accountEmail = (TextView) view.findViewById(R.id.text_delete_account_email);
        accountEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = (ImageView) view.findViewById(R.id.img_chevron_delete_account_email);
        // Tints the chevron white regardless of the configured body text color.
        accountEmailButton.setColorFilter(Color.rgb(255,255,255));
        accountEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        deleteAccountButton = (Button) view.findViewById(R.id.button_delete_account);
        deleteAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CANCEL PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The label changes and the button is disabled before the request starts, so
                // further taps cannot send another delete while one is pending; refreshView later
                // restores both on failure.
                deleteAccountButton.setText("Processing");
                deleteAccountButton.setEnabled(false);
                deleteAccount();
            }
        });


        // Initialize View
        refreshView();

        // Animate Views
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        // Loaded from the context field, which onAttach has already set by the time the view is
        // created.
        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // The bottom block slides in from below while the overview text slides in from the left.
        RelativeLayout page2 = (RelativeLayout) view.findViewById(R.id.delete_account_bottom_container);
        TextView overviewText = (TextView) view.findViewById(R.id.text_delete_account_overview);

        overviewText.startAnimation(slideInLeft);
        page2.startAnimation(slideInBottom);

        // Apply Styling
        overviewText.setTextColor(bodyTextColor);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside DeleteAccountFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside DeleteAccountFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside DeleteAccountFragment onDetach...");
        super.onDetach();
        context = null;
    }

    // Fragment Methods

    private void refreshView()
    {
        // Rebuilds the email row and the delete button purely from verifiedAccountEmail, so it can
        // be called again after a failed request to undo the "Processing" state.
        Log.i("", "Refresh View...");

        // Initialize Variables
        String sAccountEmail = (verifiedAccountEmail != null) ? verifiedAccountEmail : "Enter account email";
        // Verified email is shown in white; the prompt is shown in yellow to draw attention.
        int textColor = (verifiedAccountEmail != null) ? Color.rgb(255,255,255) : Color.rgb(255,255,0);

        // Set Account Email
        accountEmail.setText(sAccountEmail);
        accountEmail.setTextColor(textColor);


        // Enabled
        boolean enabled = false;

        // The button is enabled only after an email has passed both dialog checks and the user has
        // confirmed it.
        if (verifiedAccountEmail != null)
        {
            enabled = true;
        }

        // Define Background Drawable
        Drawable backgroundButtonEnabled = null;
        // The disabled drawable is loaded on every call. The enabled one starts as a drawable
        // resource and is replaced by a gradient only when both configured colors are usable.
        Drawable backgroundButtonDisabled =  AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (enabled)
        {
            backgroundButtonEnabled =  AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            String gradientTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String gradientBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Check For Gradient Colors
            boolean validGradientProperties = false;

            boolean validGradientTopLeft = false;
            boolean validGradientBottomRight = false;

            // A style value counts only if it is non-empty, not the literal text "null", and
            // contains "rgb"; for example "" or "#FF0000" leaves the flag false.
            if ((gradientTopLeft != null) && !"null".equals(gradientTopLeft) && (!gradientTopLeft.isEmpty()))
            {
                if (gradientTopLeft.indexOf("rgb") >= 0)
                {
                    validGradientTopLeft = true;
                }
            }

            if ((gradientBottomRight != null) && !"null".equals(gradientBottomRight) && (!gradientBottomRight.isEmpty()))
            {
                if (gradientBottomRight.indexOf("rgb") >= 0)
                {
                    validGradientBottomRight = true;
                }
            }

            // Both corners are required; if either one fails, the plain enabled drawable resource
            // is used unchanged.
            if ((validGradientTopLeft) && (validGradientBottomRight))
            {
                validGradientProperties = true;
            }

            // Customize Background Drawable
            if (validGradientProperties)
            {
                // Gradient Background
                int[] colors = {AppManager.getInstance().getColorWithRGB(gradientTopLeft),  AppManager.getInstance().getColorWithRGB(gradientBottomRight)};
                // With TOP_BOTTOM, colors[0] (the "top left" value) is drawn at the top and
                // colors[1] at the bottom, so the gradient is vertical rather than diagonal.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                backgroundButtonEnabled = gradient;
                // An 8dp radius is converted to pixels for the current screen density before it is
                // applied.
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
            }
        }


        // The disabled drawable is chosen whenever enabled is false, which is the only case where
        // backgroundButtonEnabled could still be null.
        Drawable backgroundButton = enabled ? backgroundButtonEnabled : backgroundButtonDisabled;


        // Set Button Data
        deleteAccountButton.setText("Delete Account");


        // Update Button
        deleteAccountButton.setEnabled(enabled);
        deleteAccountButton.setBackground(backgroundButton);
    }

    /**
     * Shows a custom dialog for entering the registered email. Done runs the format check, then
     * the match against the saved email, then a yes/no confirmation; only a Yes changes
     * verifiedAccountEmail.
     */
    private void enterAccountEmailButtonPressed()
    {
        Log.i("INFO", "Enter Account Email Button Pressed");
        // getView is non-null here because this is only reached from click listeners on views
        // inside this fragment's layout.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_account_email, null);
        alertDialog.setView(alertView);

        // Views
        final EditText accountEmailInput = (EditText) alertView.findViewById(R.id.input_delete_account_email);

        // Populate Account Email
        String currentAccountEmail = verifiedAccountEmail;
        // Prefills the input with an email that was already confirmed, so reopening the dialog
        // shows the current choice.
        if (currentAccountEmail != null)
        {
            accountEmailInput.setText(currentAccountEmail);
        }

        Button cancelButton = (Button) alertView.findViewById(R.id.button_delete_account_email_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) alertView.findViewById(R.id.button_delete_account_email_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Get Registered Email
                SharedPreferences sp =  AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Defaults to "" when nothing is saved, and an empty saved value can never match
                // because empty input is rejected first.
                String registeredEmail = sp.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

                // Validate
                if ((sAccountEmail.isEmpty()) || (!((BaseActivity) getActivity()).isValidEmail(sAccountEmail)))
                {
                    displayInvalidAccountEmailAlert();
                }
                else if (!sAccountEmail.toLowerCase().equals(registeredEmail.toLowerCase()))
                {
                    displayInvalidAccountEmailAlert();
                }
                else
                {
                    // Confirm Dialog
                    String confirmMessage = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this account is registered.";

                    AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
                    confirmDialog.setTitle(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_IS_THIS_EMAIL_CORRECT"));
                    confirmDialog.setMessage(confirmMessage);

                    // No closes only the confirmation and leaves the input dialog open so the
                    // email can be edited.
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_NO"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    // Yes closes both dialogs, stores the trimmed email, and calls refreshView,
                    // which enables the delete button.
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_YES"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            alertDialog.dismiss();

                            // Apply Account Email
                            verifiedAccountEmail = sAccountEmail;

                            // Refresh View
                            refreshView();
                        }
                    });
                    confirmDialog.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown for an empty email, a badly formatted one, or one that differs from the saved address.
     */
    private void displayInvalidAccountEmailAlert()
    {
        Log.i("INFO", "Display Invalid Account Email Alert");

        String message = "Please enter the email address under which your account was registered. We will validate this email prior to deleting your account.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);

        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Called from the response listener after a reply without an error. The saved sign-in values
     * are cleared before the detach check, so the user is signed out locally even if the fragment
     * is gone when the reply arrives.
     */
    private void displayDeleteAccountSuccessAlert()
    {
        Log.i("INFO", "Display Delete Account Success Alert");

        // Set Button Text
        deleteAccountButton.setText("Deletion Successful");

        // Sign Out User
        SharedPreferences sp =  AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // commit writes synchronously, so the signed-out state is saved before app content is
        // refreshed below.
        spe.putBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
        spe.putBoolean("com.brarivio.BrariVio.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        spe.putString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        spe.putString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        spe.commit();

        // Refresh App Content
        BaseActivity ba = (BaseActivity) getActivity();
        // Stops here when the fragment has been detached, because both the activity call and the
        // dialog need a live host.
        if ((ba == null) || (context == null))
        {
            return;
        }
        // Asks the activity to reload app content, tagged with the sign-out refresh source.
        ba.getAppContent("com.brarivio.BrariVio.SOURCE_SIGN_OUT_REFRESH");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Account Deletion Complete!");
        alertDialog.setMessage("Your account is now deleted and you are no longer signed into any account on this app.");

        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Navigation back to Settings waits until the user acknowledges the message.
                displayNextView();
            }
        });
        alertDialog.show();
    }
    
    /**
     * Returns without showing anything when the reply arrives after onDetach has cleared context.
     */
    private void displayErrorAlert(String errorMessage)
    {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");
        if (context == null)
        {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Passes null parameters to the Settings fragment, unlike the back button, which forwards the
     * original map.
     */
    public void displayNextView()
    {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity) getActivity()).displayFragment("Settings", "", false, null);
    }

    // JSONPost Methods

    private void deleteAccount()
    {
        // Sends the email read from shared preferences rather than verifiedAccountEmail. The two
        // can differ only in case, because verification compared the typed address against this
        // same saved value.
        Log.i("INFO", "Delete Account");

        // Get Email Address
        SharedPreferences sp =  AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sp.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // URL
        String url = "https://mobile-backend.example/ws/mobile/deleteaccount.php";

        // Parameters (Map to JSON String)
        Map<String, String> params = new HashMap<String, String>();
        // The map is converted to a JSON object body below, so all three values are sent as
        // strings.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("deviceid", AppManager.getInstance().getAppDeviceId());

        // Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Delete Account) = [" + response.toString() + "]");
                try
                {
                    // Check for Error
                    Boolean error = (Boolean) response.getBoolean("error");

                    if (error == true)
                    {
                        // Get Error Message
                        String errorMessage = response.getString("errorMessage");

                        // The server's message is shown first, then refreshView re-enables the
                        // button and restores its label so the user can try again.
                        displayErrorAlert(errorMessage);

                        // Reset button with stored data
                        refreshView();
                    }
                    else
                    {
                        // Display Success Message
                        displayDeleteAccountSuccessAlert();
                    }

                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Delete Account)... Message [" + e.getMessage() + "]");

                    String sErrorMessage = "An unexpected error occurred when processing your request. Please try again or contact our support if this issue persists.";
                    displayErrorAlert(sErrorMessage);

                    // Reset button with stored data
                    refreshView();
                }
            }
        };

        // Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            // Called by Volley for network and HTTP failures; it only restores the button through
            // refreshView.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Delete Account)... Error Message [" + error.getMessage() + "]");

                // Reset button with stored data
                refreshView();
            }
        };

        // Because a non-null JSON body is passed, Volley sends this as a POST. getHeaders is
        // overridden to supply the access-token header for each request.
        JsonObjectRequest jsonReq = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<String, String>();

                // Submit Access Token
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headers;
            }
        };
        // Caching is turned off so a delete reply is never answered from Volley's cache.
        jsonReq.setShouldCache(false);
        // Sets the request's initial timeout and retry count explicitly, keeping Volley's default
        // backoff multiplier.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared request queue runs the request, and Volley delivers both listeners back on
        // the main thread, which is where they update views and show dialogs.
        AppManager.getInstance().httpRequestQueue.add(jsonReq);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
