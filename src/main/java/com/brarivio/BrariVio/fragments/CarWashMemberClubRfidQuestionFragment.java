package com.brarivio.BrariVio.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.HashMap;

/**
 * Asks whether the member has an RFID tag. Yes goes to tag entry; No skips to plan-group or plan
 * selection, depending on how many plan groups are configured.
 */
public class CarWashMemberClubRfidQuestionFragment extends Fragment {

    Context context;

    FrameLayout frameLayout;

    /* ---------------------------------------------------------------------------------------------
     * When ACTIVITY is at API Level 23 and above, this method is used to tell FRAGMENT that
     * it has been ATTACHED to ACTIVITY... Saves reference to the CONTEXT (activity) for later
     * use by FRAGMENT
     * ---------------------------------------------------------------------------------------------
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onAttach(Context)...");

        onAttachToContext(context);

    } // end method onAttach

    /* ---------------------------------------------------------------------------------------------
     * When ACTIVITY is at API Level lower than 23, this method is used to tell FRAGMENT that
     * it has been ATTACHED to ACTIVITY... Saves reference to the CONTEXT (activity) for later
     * use by FRAGMENT
     * ---------------------------------------------------------------------------------------------
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onAttach(Activity)...");

        onAttachToContext(activity);

    } // end method onAttach

    /* ---------------------------------------------------------------------------------------------
     * Saves reference to the CONTEXT (activity) for later
     * use by FRAGMENT
     * ---------------------------------------------------------------------------------------------
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    } // end method onAttachToContext

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onCreate...");

    } // end method onCreate

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onCreateView...");

        View view = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_rfid_question, viewGroup, false);

        return view;

    } // end method onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onViewCreated...");

        ImageView buttonBack = (ImageView) view.findViewById(R.id.img_car_wash_member_club_rfid_question_back_button);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                // Play system click sound...
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Figure out where we were sent here from...
                HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // The back target comes from KEY_PREVIOUS_FRAGMENT_ID, which whoever opened this
                // screen must set. Going back passes null instead of the parameters map, so the
                // collected values are not forwarded.
                String previousFragmentId = parametersMap.get("com.brarivio.BrariVio.KEY_PREVIOUS_FRAGMENT_ID");
                // Continue on with the Car Wash Member Club flow...
                ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
            }
        });

        // Style and configure the question heading...
        TextView textQuestion = (TextView) view.findViewById(R.id.text_car_wash_member_club_rfid_question);
        String question = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionText");
        // An empty or missing "washClubRfidQuestionText" keeps the text from the layout.
        if (!question.isEmpty()) {
            textQuestion.setText(question);
        }

        // Configure the YES Button...
        Button buttonYes = (Button) view.findViewById(R.id.button_car_wash_member_club_rfid_question_yes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed YES...");
                // Play system click sound...
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Get the parameters map to pass along...
                HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // Continue on with the Car Wash Member Club flow...
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidTagEntry", "", false, parametersMap);
            }
        });

        // Configure the NO Button...
        Button buttonNo = (Button) view.findViewById(R.id.button_car_wash_member_club_rfid_question_no);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");
                // Play system click sound...
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Get the parameters map to pass along...
                HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // Figure out which page to go to next, based on how many plan groups are configured...
                String strPlanGroupCount = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount");
                // "planGroupCount" must hold an integer string. If it is missing, optString gives
                // "" and Integer.valueOf throws NumberFormatException inside the click handler.
                int planGroupCount = Integer.valueOf(strPlanGroupCount).intValue();
                // If we have more than one plan GROUP, go to the Select Plan GROUP page next...
                if (planGroupCount > 1) {
                    // Continue on with the Car Wash Member Club flow...
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                } else {
                    // Continue on with the Car Wash Member Club flow...
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                }
            }
        });

        // See if we should have the buttons configured with a Gradient Color...
        String topLeftGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomRightGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // See if we have the elements needed to draw a vertical gradient...
        boolean validTopLeftColor = false;
        boolean validBottomRightColor = false;
        // optString returns "" for a missing key, and a stored JSON null can arrive as the text
        // "null", so both are excluded before the color is parsed.
        if (topLeftGradientColor != null && !"null".equals(topLeftGradientColor) && !topLeftGradientColor.isEmpty() &&
                topLeftGradientColor.indexOf("rgb") >= 0) {
            validTopLeftColor = true;
        }
        if (bottomRightGradientColor != null && !"null".equals(bottomRightGradientColor) && !bottomRightGradientColor.isEmpty() &&
                bottomRightGradientColor.indexOf("rgb") >= 0) {
            validBottomRightColor = true;
        }
        // Draw a vertical gradient...
        if (validTopLeftColor && validBottomRightColor) {
            int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(topLeftGradientColor), AppManager.getInstance().getColorWithRGB(bottomRightGradientColor) };
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);
            // Only the Yes button gets the gradient here. There is no single-color fallback, so
            // without both colors the layout's backgrounds stay.
            buttonYes.setBackground(gradient);
        }

        // The animations load with the context saved in onAttach, so this must run while the
        // fragment is attached.
        Animation slideTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Set animation...
        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_rfid_question);
        textQuestion.startAnimation(slideTopAnimation);
        imageView.startAnimation(slideLeftAnimation);
        buttonYes.startAnimation(slideBottomAnimation);
        buttonNo.startAnimation(slideBottomAnimation);

    } // end method onViewCreated

    /* ---------------------------------------------------------------------------------------------
     * When FRAGMENT is DETACHED from ACTIVITY, sets the reference to the CONTEXT (activity) to
     * null
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onDetach...");
        super.onDetach();
        // Released on detach so the activity is not held after the fragment leaves it.
        this.context = null;

    } // end method onDetach

} // end class CarWashMemberClubRfidQuestionFragment
