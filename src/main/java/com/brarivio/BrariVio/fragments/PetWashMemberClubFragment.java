/*
 * Shows the pet wash membership invitation screen, or sends the user elsewhere. onViewCreated
 * reads a stored login flag: a logged-out user is sent to the account overview screen with the
 * requested screen's details. A logged-in user is sent to the summary screen when the shared app
 * content marks the membership as purchased. Otherwise the screen is filled from that content, the
 * continue button is disabled, and a content refresh is requested. A receiver registered between
 * onStart and onStop waits for that refresh's broadcast and calls checkPurchasedStatus, which
 * either moves on to the summary or enables the button.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment
{
    /**
     * Assigned only in the logged-in branch of onViewCreated; checkPurchasedStatus dereferences
     * it, so it depends on that branch having run first.
     */
    Button continueButton;
    FrameLayout frameLayout;
    /**
     * Set on attach and cleared in onDetach; Picasso loads the logo image with it.
     */
    Context context;
    /**
     * A new receiver is created in each onStart and is the instance onStop unregisters.
     */
    BroadcastReceiver broadcastReceiver;


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both attach overloads feed the same helper, so the context is stored whichever one the
     * platform calls; if both run, the second assignment stores the same value again.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment.this);

        // From API 33 on, a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // makes it receive only broadcasts from this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        // This pairs with the registration in onStart, so the receiver only listens while the
        // fragment is started. A refresh broadcast that arrives while it is stopped is not seen,
        // and the continue button stays disabled.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        // The flag defaults to false when it was never stored, so a fresh install takes the
        // logged-out path.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

        // The fragment expects an arguments bundle carrying these three keys from whoever
        // displayed it.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        String fragmentTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if(!userLoggedIn)
        {
            // The map holds only strings, so the back-button flag is sent as "Y" or "N" alongside
            // the requested screen's id and title under the pre-login keys.
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            args.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", fragmentTitle);
            args.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

            // These texts customise the account overview, sign-up and sign-in screens for the
            // membership case.
            args.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            args.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            args.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            args.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            args.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, args);
        }
        else
        {
            continueButton = view.findViewById(R.id.button_pet_wash_member_club_continue);

            // optString returns an empty string when the key is absent, so anything other than
            // exactly "Y" counts as not purchased.
            final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

            Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

            // When the membership is already purchased, the summary screen is shown at once and
            // none of the setup below runs.
            if(sPurchasedPetWashMembership.equals("Y"))
            {
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            }
            else
            {
                // The button stays disabled until the refresh requested next reports back. The
                // source tag passed here is the one the receiver matches before calling
                // checkPurchasedStatus.
                continueButton.setEnabled(false);

                ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

                String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
                ImageView appLogoImgView = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
                Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImgView);

                // Get text.
                String sPetWashMemberClubInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
                
                // Set text on text view.
                TextView petWashMemberClubOverviewTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
                // The overview text view is looked up again below under a second name for
                // coloring; both names refer to the same view.
                petWashMemberClubOverviewTextView.setText(sPetWashMemberClubInvitationText);

                continueButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed CONTINUE...");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The value checked here was read when the view was built, not after the
                        // refresh. In this branch it was not "Y", so a click opens the plan
                        // selection screen with PetWashMemberClub as the previous fragment id.
                        if(sPurchasedPetWashMembership.equals("Y"))
                        {
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                        }
                        else
                        {
                            HashMap<String, String> args = new HashMap<String, String>();
                            args.put("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, args);
                        }
                    }
                });

                // Get style colors.
                String petWashMemberClubTextColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                // These two style strings are applied only if they contain "rgb"; otherwise the
                // layout's own colors are kept.
                String petWashMemberClubButtonColorStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                TextView textPetWashMemberClubTitle = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);
                TextView textPetWashMemberClubOverview = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);

                // Get style colors.
                String sGradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                String sGradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                // Both gradient strings must be non-null, not the literal "null", non-empty and
                // contain "rgb". For example, "rgb(0,0,0)" paired with "" gives false, and the
                // solid button color below is tried instead.
                boolean gradientColorSpecified = (sGradientColorTopLeft == null || "null".equals(sGradientColorTopLeft) || sGradientColorTopLeft.isEmpty() || sGradientColorTopLeft.indexOf("rgb") < 0 ? false : true) && (sGradientColorBottomRight == null || "null".equals(sGradientColorBottomRight) || sGradientColorBottomRight.isEmpty() || sGradientColorBottomRight.indexOf("rgb") < 0 ? false : true);

                if (!petWashMemberClubTextColorStr.isEmpty() && petWashMemberClubTextColorStr.indexOf("rgb") >= 0)
                {
                    // getColorWithRGB turns the "rgb" string into a color int, which is applied to
                    // both the title and the overview text.
                    int petWashMemberClubTextColor = AppManager.getInstance().getColorWithRGB(petWashMemberClubTextColorStr);

                    textPetWashMemberClubTitle.setTextColor(petWashMemberClubTextColor);
                    textPetWashMemberClubOverview.setTextColor(petWashMemberClubTextColor);
                }

                if (gradientColorSpecified)
                {
                    // Set color of continue button
                    int gradientColorTopLeft = AppManager.getInstance().getColorWithRGB(sGradientColorTopLeft);
                    int gradientColorBottomRight = AppManager.getInstance().getColorWithRGB(sGradientColorBottomRight);

                    int[] colors = {gradientColorTopLeft, gradientColorBottomRight};

                    // This is a vertical gradient running from the first color at the top to the
                    // second at the bottom, with 8dp rounded corners converted to pixels.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    continueButton.setBackground(gradientDrawable);
                }
                else if (!petWashMemberClubButtonColorStr.isEmpty() && petWashMemberClubButtonColorStr.indexOf("rgb") >= 0)
                {
                    // This is the fallback when no gradient is configured: a solid fill with the
                    // same 8dp corners. If neither style is usable, the button keeps its layout
                    // background.
                    int petWashMemberClubButtonColor = AppManager.getInstance().getColorWithRGB(petWashMemberClubButtonColorStr);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(petWashMemberClubButtonColor);
                    continueButton.setBackground(gradientDrawable);
                }
            }
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");

        super.onDetach();
        // Clearing the context after detach leaves no stored reference to the detached host.
        context = null;
    }

    /**
     * The receiver calls this after the refreshed content arrives. If "purchased" is now "Y", the
     * user goes straight to the summary screen; for any other value, including an empty string,
     * the continue button is enabled.
     */
    private void checkPurchasedStatus()
    {
        final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");

        if(sPurchasedPetWashMembership.equals("Y"))
        {
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        }
        else
        {
            continueButton.setEnabled(true);
        }
    }

    /**
     * The receiver holds an explicit reference to the fragment and calls its private status check
     * through it.
     */
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver
    {
        private PetWashMemberClubFragment fragment;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment)
        {
            this.fragment = fragment;
        }

        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if ("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction()))
            {
                final String sSource = intent.getStringExtra("com.brarivio.BrariVio.SOURCE");

                // Only the refresh this fragment requested triggers the status check; broadcasts
                // carrying any other source are logged and ignored.
                if ("com.brarivio.BrariVio.SOURCE_PET_WASH_MEMBERSHIP_REFRESH".equals(sSource))
                {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
