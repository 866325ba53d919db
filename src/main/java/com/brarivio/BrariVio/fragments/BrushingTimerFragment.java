/*
 * Runs a two-minute tooth-brushing countdown screen. When the view is created, it loads a
 * background image named in app content and may blur it, sets the toolbar title and back button
 * from the fragment arguments, starts a looping brushing animation and wires the Start/Stop and
 * Reset buttons. Start creates a java.util.Timer whose task ticks once a second on a background
 * thread and passes each tick to the UI thread through decrementTimer. Stop cancels that timer and
 * swaps the animation for a stopwatch image. The fields timer, timerRunning and
 * timeRemainingSeconds are shared by the button handlers, the timer tick and onDetach, and the
 * final tick resets the countdown and shows a dialog with the configured congratulatory message.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BrushingTimerFragment extends Fragment {
    /**
     * Read from the "brushingtimer" section of app content during setup and shown in the
     * completion dialog.
     */
    String sCongratulatoryMessage;
    /**
     * Non-null only while a countdown is scheduled; startTimer creates it, while stopTimer and
     * onDetach cancel it and set it back to null.
     */
    Timer timer;
    /**
     * True while the Start/Stop button shows "Stop"; the button handler flips it and resetTimer
     * clears it.
     */
    boolean timerRunning;
    /**
     * Seconds left in the countdown; resetTimer sets it to 120 and each tick lowers it on the UI
     * thread.
     */
    int timeRemainingSeconds;
    TextView timerLabel;
    ImageView stopwatchImage;
    ImageView animatedBrushingImage;
    /**
     * Stored at attach and cleared in onDetach; the completion dialog is built with it.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BrushingTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both attach overloads store the same context through onAttachToContext, so it does no harm
     * if the platform calls both of them.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BrushingTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BrushingTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BrushingTimerFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_brushing_timer, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BrushingTimerFragment onViewCreated...");

        // All setup sits in this try, so a JSONException from a missing key stops the remaining
        // steps, including button wiring and the first resetTimer.
        try {
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_brushing_timer_container);
            // Picasso loads the image asynchronously into an off-screen ImageView, and the
            // callback then moves its drawable onto the frame layout's background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring is applied when the setting is absent, which makes optString return
                    // an empty string, or when it is exactly "Y"; any other value, such as "N",
                    // uses the image as loaded.
                    if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y"))) {
                        try {
                            BitmapDrawable imageDrawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap imageBitmap = imageDrawable.getBitmap();
                            // The image is shrunk to a quarter of each side before blurring and
                            // enlarged four times afterwards. For example, 800x600 becomes 200x150
                            // and then 800x600 again, while 801 pixels would come back as 800
                            // because of integer truncation.
                            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageBitmap.getWidth() * 0.25), (int) (imageBitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(imageBitmap);
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(blurredBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError memEx) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + memEx.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set the title on the Top Toolbar...
            TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_brushing_timer_title);
            // The fragment must be created with an arguments bundle holding MENU_ITEM_TITLE and
            // INCLUDE_BACK_BUTTON.
            topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Show / hide the back button in the Top Toolbar...
            ImageView backImage = (ImageView) view.findViewById(R.id.img_brushing_timer_back_button);
            backImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    // Going back casts the host to TabsActivity and asks it to show the "More"
                    // fragment, so the fragment only works inside that activity.
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                backImage.setVisibility(View.VISIBLE);
            } else {
                backImage.setVisibility(View.GONE);
            }

            timerLabel = (TextView) view.findViewById(R.id.text_brushing_timer_minutes_seconds);

            stopwatchImage = (ImageView) view.findViewById(R.id.img_brushing_timer_stopwatch);
            animatedBrushingImage = (ImageView) view.findViewById(R.id.img_brushing_timer_animated_brusher);

            // Add drawables to animation
            animatedBrushingImage.setBackgroundResource(R.drawable.animated_tooth_brushing);

            // Get the AnimationDrawable object...
            AnimationDrawable brushingAnimation = (AnimationDrawable) animatedBrushingImage.getBackground();

            // start the animation!
            brushingAnimation.start();

            // Get brushing timer configuration items...
            JSONObject brushingtimerJSONObject = AppManager.getInstance().appContent.getJSONObject("brushingtimer");
            // A missing "brushingtimer" section or message key throws here, after the background
            // and animation are set up but before any button is wired.
            sCongratulatoryMessage = brushingtimerJSONObject.getString("congratulatoryMessage");

            // Set up the button click calls...
            final Button StartStopButton = (Button) view.findViewById(R.id.button_brushing_timer_start_stop);
            StartStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    Drawable buttonDrawable;
                    Log.i("INFO", "Pressed START/STOP!");
                    // Stopping keeps timeRemainingSeconds unchanged, so pressing Start again
                    // resumes from the paused value.
                    if (timerRunning) {
                        timerRunning = false;
                        stopTimer();

                        StartStopButton.setText("Start");

                        buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_green, null);
                        StartStopButton.setBackground(buttonDrawable);
                    } else {
                        timerRunning = true;
                        // The stop path and resetTimer clear any earlier Timer, so each start
                        // begins with timer set to null.
                        startTimer();

                        StartStopButton.setText("Stop");

                        buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_red, null);
                        StartStopButton.setBackground(buttonDrawable);
                    }
                }
            });

            // Set up the button click calls...
            Button ResetButton = (Button) view.findViewById(R.id.button_brushing_timer_reset);
            ResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed RESET!");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    resetTimer();
                }
            });

            // This first reset shows "02:00", a green Start button and the stopwatch image. It
            // must run after the label and both images are looked up, because stopTimer and
            // updateTimerLabel use them.
            resetTimer();
        } catch (JSONException jsonEx) {
            Log.e("ERROR", "Exception Occurred... Message [" + jsonEx.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BrushingTimerFragment onDetach...");
        // Cancelling here stops further ticks once the fragment leaves its activity, where
        // getActivity() would return null.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetach();
        context = null;
    }

    /**
     * Called during setup, by the Reset button and by the final tick. It needs getView() to be
     * non-null, so it only works while the fragment's view exists.
     */
    public void resetTimer() {
        Log.i("INFO", "Reset Timer");
        stopTimer();
        timeRemainingSeconds = 120;
        timerRunning = false;
        updateTimerLabel();
        Button StartStopButton = (Button) getView().findViewById(R.id.button_brushing_timer_start_stop);
        Drawable buttonDrawable;
        StartStopButton.setText("Start");
        buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_timer_green, null);
        StartStopButton.setBackground(buttonDrawable);
    }

    public void startTimer() {
        Log.i("INFO", "Start Timer");
        // The Timer runs its task on its own thread with a one-second delay and a one-second
        // period, so the label first changes one second after Start.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                decrementTimer();
            }
        };
        timer.schedule(timerTask, 1000, 1000);
        animatedBrushingImage.setVisibility(View.VISIBLE);
        stopwatchImage.setVisibility(View.INVISIBLE);
    }

    public void stopTimer() {
        Log.i("INFO", "Stop Timer");
        // The null check lets stopTimer run when no countdown is active, as it does during the
        // first reset.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        animatedBrushingImage.setVisibility(View.INVISIBLE);
        stopwatchImage.setVisibility(View.VISIBLE);
    }

    public void updateTimerLabel() {
        // For example, 75 seconds gives 1 minute and 15 seconds, shown as "01:15", and 120 gives
        // "02:00". The minutes always get a leading zero, so this format suits values below ten
        // minutes.
        int iMinutes = (int) Math.floor((double) timeRemainingSeconds / 60.0);
        int iSeconds = timeRemainingSeconds % 60;
        String sMinutes = "0" + iMinutes;
        String sSeconds = iSeconds < 10 ? "0" + iSeconds : "" + iSeconds;
        timerLabel.setText(sMinutes + ":" + sSeconds);
        Log.i("INFO", "Update Timer Label [" + sMinutes + ":" + sSeconds + "]");
    }

    public void decrementTimer() {
        // Ticks arrive on the Timer thread, so every change to state and views is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count goes down only to 1 and never shows "00:00". Starting from 120, ticks
                // 1 to 119 bring it to 1, and the 120th tick resets the timer and opens the
                // dialog.
                if (timeRemainingSeconds > 1) {
                    timeRemainingSeconds--;
                    updateTimerLabel();
                } else {
                    // Resetting first cancels the timer, so no further ticks arrive while the
                    // dialog is open.
                    resetTimer();
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_brushing_timer_completed, null);
                    alertDialog.setView(dialogLayout);
                    Button okButton = (Button) dialogLayout.findViewById(R.id.button_brushing_timer_completed_ok);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed OK");
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            // The OK button only closes the dialog; the countdown has already been
                            // reset to 02:00 with Start showing.
                            alertDialog.dismiss();
                        }
                    });
                    TextView congratulatoryMessage = (TextView) dialogLayout.findViewById(R.id.text_brushing_timer_congratulatory_message);
                    congratulatoryMessage.setText(sCongratulatoryMessage);
                    alertDialog.show();
                }
            }
        });
    }
}
