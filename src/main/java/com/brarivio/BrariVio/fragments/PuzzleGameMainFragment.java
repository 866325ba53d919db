/*
 * Hosts a puzzle game drawn by a GameView, but only after two gates pass: a stored logged-in flag,
 * and all eight game images already sitting in the app's bitmap cache. When both pass,
 * onViewCreated stacks the GameView, a splash overlay and a summary overlay in one FrameLayout,
 * and loads four sound effects into a SoundPool. While the fragment is started, a Handler loop
 * invalidates the view every 25 ms, and looping background music plays from onStart until onStop.
 * The fragment passes itself to the GameView and exposes public methods to show the overlays, fill
 * in leaderboard figures and play sounds. Those methods need onViewCreated to have finished its
 * full path first.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.AppStoreReviewManager;
import com.brarivio.BrariVio.utilities.puzzlegame.GameView;

import java.util.HashMap;

public class PuzzleGameMainFragment extends Fragment implements View.OnClickListener
{
    /**
     * Set on attach and cleared in onDetach; it is used to create the media player and sounds, to
     * build the GameView and to load images with Picasso.
     */
    Context                          context;
    /**
     * A fresh player is created in every onStart and released and nulled in every onStop, so a
     * player never outlives one start/stop cycle.
     */
    MediaPlayer                      mediaPlayer;
    SoundPool                        soundPool;
    /**
     * Sample ids returned by SoundPool.load; playSound maps its codes 1 to 4 onto these four ids.
     */
    int                              sound_swap, sound_swap_invalid, sound_swap_match, sound_level_won;
    GameView                         gameView;
    /**
     * Public settings that this class never reads itself; the default of 6 pieces matches the six
     * piece images that gameGraphicsLoaded checks.
     */
    public int                       moves                      = 15;
    public int                       uniquePuzzlePieceCount     = 6;

    /**
     * Inflated in onCreateView without a parent and added to frameLayout only in onViewCreated,
     * after the game view, so they draw on top of it when visible.
     */
    private View                     splashScreenView, gameSummaryView;
    FrameLayout                      frameLayout;

    /**
     * Built when the fragment is constructed, so it posts to the looper of the constructing
     * thread; the frame loop and the one-second start both run there.
     */
    Handler                          frameHandler             = new Handler();
    private Runnable frameUpdate = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // Clearing any queued copy before posting keeps at most one frame callback pending, so
            // calls to initializeHandler that overlap the loop never double the redraw rate.
            frameHandler.removeCallbacks(frameUpdate);
            gameView.invalidate();
            // Re-posting every 25 ms redraws the game at roughly 40 frames per second. The loop
            // runs until its callbacks are removed, which onStop does; onStart posts it again.
            frameHandler.postDelayed(frameUpdate, 25);
        }
    };


    /*
    ****************************************************************************************************
    * Lifecycle Methods
    ****************************************************************************************************
    */

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PuzzleGameMainFragment onAttach(Context)...");
        // On platforms that call both onAttach overloads, this runs twice; it only stores the
        // context, so the repeat does no harm.
        onAttachToContext(context);
    }

    //If onAttach(Context) is not called the method below handles calling it for pre-Marshmallow
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside PuzzleGameMainFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    //Called when Fragment is added to a layout
    private void onAttachToContext(Context context)
    {
        // The stored context is the attaching activity and stays valid until onDetach clears it.
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("INFO", "Inside PuzzleGameMainFragment onStart...");

        //Play background music
        mediaPlayer = MediaPlayer.create(context, R.raw.mining_by_moonlight);
        // Looping keeps the track playing until onStop stops and releases the player.
        mediaPlayer.setLooping(true);

        //Adjust background music volume
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume     = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music stream's level becomes a 0 to 1 ratio for setVolume; for example, with the
        // stream at 9 of 15 steps, both channels get 0.6.
        float volume        = currentVolume / maxVolume;

        mediaPlayer.setVolume(volume, volume);

        mediaPlayer.start();

        // gameView stays null when onViewCreated returned early (not logged in, or graphics
        // missing), so no frame loop starts then. On a restart after onStop, this call resumes the
        // loop that onStop cancelled.
        if(gameView != null)
        {
            initializeHandler();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO", "Inside PuzzleGameMainFragment onStop...");

        // Passing null removes every pending callback: the frame loop and also the one-second
        // start posted by onViewCreated, so nothing redraws while the fragment is stopped.
        frameHandler.removeCallbacksAndMessages(null);

        mediaPlayer.stop();
        // The player is released and nulled here; onStart always creates a new one instead of
        // reusing it.
        mediaPlayer.release();
        mediaPlayer     = null;
    }

    //Called when creating the Fragment
    //The following are guaranteed to be called before onCreateView(): onAttach(Activity), onCreate(Bundle)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PuzzleGameMainFragment onCreate...");
    }

    //Called when creating the View
    //The following are guaranteed to be called before onViewCreated(Bundle): onAttach(Activity), onCreate(Bundle), onCreateView(LayoutInflater, ViewGroup, Bundle)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PuzzleGameMainFragment onCreateView...");

        //Inflate the splash screen and game summary screen views
        splashScreenView        = inflater.inflate(R.layout.dialog_puzzle_game_splash,    container, false);
        // Both overlay layouts are inflated with attachToRoot false; only the game layout is
        // returned as the fragment's view.
        gameSummaryView         = inflater.inflate(R.layout.dialog_puzzle_game_summary,   container, false);

        View rootView = inflater.inflate(R.layout.fragment_puzzle_game_main, container, false);

        return rootView;
    }

    //Called after onCreateView completes, for registering listeners and fetching data to display
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PuzzleGameMainFragment onViewCreated...");

        // A missing flag reads as false, so a user with no stored login state is sent to the
        // account screens.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
        // The fragment expects these three arguments; they are handed back unchanged so the
        // account flow can return to this screen after login.
        String nextFragmentId           = getArguments().getString("FRAGMENT_ID");
        String nextMenuItemTitle        = getArguments().getString("MENU_ITEM_TITLE");
        boolean nextIncludeBackButton   = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if(!userLoggedIn)
        {
            //Pass back through the original fragment and menu item values that were passed in to this fragment
            HashMap<String, String> argumentsMap = new HashMap<String, String>();
            argumentsMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID",                 nextFragmentId);
            argumentsMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE",             nextMenuItemTitle);
            // The map holds only strings, so the boolean travels as "Y" or "N".
            argumentsMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",         nextIncludeBackButton ? "Y" : "N");

            //User invalid. Forward to Login/Sign Up screen.
            argumentsMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE",                "Ready to Play?");
            argumentsMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",          "Create your own game account\nand see where you stack up\non the global leaderboard.");
            argumentsMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",         "Game Account Sign Up");
            argumentsMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",           "Just enter your info below to\ncreate your account and start playing.");
            argumentsMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",           "Just enter your login info below\nto start playing.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", nextIncludeBackButton, argumentsMap);

            // Returning here leaves gameView, soundPool and the overlays uninitialised; onStart's
            // null check then skips the frame loop.
            return;
        }

        //Ensure game graphics are loaded before continuing
        if(!gameGraphicsLoaded())
        {
            // Falls back to the activity when no context has been stored, so the dialog still has
            // a window to attach to.
            Context dialogContext = context == null ? getActivity() : context;

            AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
            alertDialog.setTitle("Game Not Loaded");
            alertDialog.setMessage("Please either come back to this screen or exit the app, reopen it, and wait a few seconds before returning to this screen to ensure it loads properly.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            //Forward to home screen
                            ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
                        }
                    });
            alertDialog.show();

            // Same early exit as the login gate: nothing below runs until the user comes back
            // after the images are cached.
            return;
        }

        //Enable hardware acceleration for the window
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        //Initialize frame layout
        frameLayout = (FrameLayout) rootView.findViewById(R.id.fragment_puzzle_game);

        //Initialize sound pool
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Up to 10 effects can sound at once; each load returns the id that playSound later passes
        // to play.
        soundPool       = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(10).build();
        sound_swap      = soundPool.load(context, R.raw.sfx_swap, 1);
        sound_swap_invalid = soundPool.load(context, R.raw.sfx_swap_invalid, 1);
        sound_swap_match = soundPool.load(context, R.raw.sfx_swap_match_bubbles, 1);
        sound_level_won = soundPool.load(context, R.raw.sfx_level_won, 1);

        //Create game view
        gameView = new GameView(context, null, PuzzleGameMainFragment.this);
        gameView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A hardware layer on the view goes with the window flag set above; MATCH_PARENT makes the
        // game fill the frame.
        gameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Added first, so the splash and summary views added later sit above it in drawing order.
        frameLayout.addView(gameView);

        //Set the game title image via a URL
        String gameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");

        ImageView titleImageView = (ImageView)splashScreenView.findViewById(R.id.img_puzzle_game_logo);
        titleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Picasso loads the title image into the splash logo asynchronously; gameGraphicsLoaded
        // has already confirmed this URL is in the app's bitmap cache.
        Picasso.with(context).load(gameTitleImageUrl).into(titleImageView);

        //Initialize the splash screen view
        Button playButton = (Button)splashScreenView.findViewById(R.id.button_puzzle_game_play);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Clicked Play Button...");

                // The splash is hidden before the game starts so it no longer covers the board.
                splashScreenView.setVisibility(View.GONE);

                gameView.startGame();
            }
        });

        frameLayout.addView(splashScreenView);
        // Both overlays begin hidden; displaySplashScreen and displayGameSummaryScreen are the
        // only places in this class that make them visible again.
        splashScreenView.setVisibility(View.GONE);

        //Initialize the game summary screen view
        final AppStoreReviewManager appStoreReviewManager = new AppStoreReviewManager(this, context);

        final Button playAgainButton = (Button)gameSummaryView.findViewById(R.id.button_puzzle_game_play_again);
        playAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Clicked Play Again Button...");

                gameSummaryView.setVisibility(View.GONE);

                gameView.resetGame();

                // Runs after the reset, on each Play Again click, and may show a ratings prompt.
                appStoreReviewManager.checkDisplayAppStoreRatingsPrompt();
            }
        });

        frameLayout.addView(gameSummaryView);
        gameSummaryView.setVisibility(View.GONE);

        //Initialize the game handler after 1 second
        frameHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts the frame loop one second after the view is built. If onStart has already
                // started it, removeCallbacks inside initializeHandler keeps only one loop
                // running.
                initializeHandler();
            }
        }, 1000);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PuzzleGameMainFragment onDetach...");
        super.onDetach();
        // After detach the context is null, so any later use of it must go through a newly
        // attached instance.
        context = null;
    }

    /**
     * Restarts the frame loop by dropping any queued frame and scheduling the first redraw 25 ms
     * later. It is safe to call repeatedly, and it shares the fragment lock with playSound.
     */
    public synchronized void initializeHandler()
    {
        frameHandler.removeCallbacks(frameUpdate);
        frameHandler.postDelayed(frameUpdate, 25);
    }

    //Button Click Listener
    @Override
    public void onClick(View view)
    {
        Log.i("INFO", "Clicked View ID [" + view.getId() + "]");
    }

    public void displaySplashScreen()
    {
        Log.i("INFO", "Display Splash Screen");
        splashScreenView.setVisibility(View.VISIBLE);
    }

    public void displayGameSummaryScreen(int score)
    {
        Log.i("INFO", "Display Game Summary Screen... Score [" + score + "]");

        //Update the game summary screen with the current score
        TextView scoreValueText = (TextView)gameSummaryView.findViewById(R.id.text_puzzle_game_summary_score_value);
        // The integer score is shown in plain decimal form.
        scoreValueText.setText(String.valueOf(score));

        // Showing the summary overlay over the game is the only step the view itself needs; the
        // rest of the method updates a stored counter.
        gameSummaryView.setVisibility(View.VISIBLE);

        //Increment the app store review prompt counter
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Counts finished games toward the review prompt, starting from 0 when unset; for example,
        // a stored 2 becomes 3.
        int promptInteractionCount = sharedPreferences.getInt("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        ++promptInteractionCount;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", promptInteractionCount);
        // commit writes synchronously, so the new count is stored before this method returns.
        editor.commit();
    }

    public void updateLeaderboardStatistics(String rank, String totalScore, String dailyHighScore)
    {
        // The values arrive as strings and are shown as given, with no formatting.
        Log.i("INFO", "Update Leaderboard Statistics... Rank [" + rank + "], Total Score [" + totalScore + "]");

        TextView rankValueTextView = (TextView)gameSummaryView.findViewById(R.id.text_puzzle_game_summary_global_rank_value);
        rankValueTextView.setText(rank);

        TextView totalScoreTextView = (TextView)gameSummaryView.findViewById(R.id.text_puzzle_game_summary_cumulative_score_value);
        totalScoreTextView.setText(totalScore);

        TextView dailyHighScoreTextView = (TextView)gameSummaryView.findViewById(R.id.text_puzzle_game_summary_daily_high_score);
        // Only the daily high score gets a sentence around it; rank and total score are set as
        // bare values.
        dailyHighScoreTextView.setText("Current daily high score is " + dailyHighScore);
    }

    /**
     * Plays one of four effects by code: 1 swap, 2 invalid swap, 3 match, 4 level won. Any other
     * code plays nothing but is still logged. Each effect uses the music stream's level as its
     * volume; for example, at 9 of 15 both channels get 0.6. Each plays once at normal rate with
     * priority 1.
     */
    public synchronized void playSound(int soundId)
    {
        //Get the music volume
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        float music_current_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float music_max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float music_volume = music_current_volume / music_max_volume;

        if(soundId == 1) soundPool.play(sound_swap, music_volume, music_volume, 1, 0, 1f);
        if(soundId == 2) soundPool.play(sound_swap_invalid, music_volume, music_volume, 1, 0, 1f);
        if(soundId == 3) soundPool.play(sound_swap_match, music_volume, music_volume, 1, 0, 1f);
        if(soundId == 4) soundPool.play(sound_level_won, music_volume, music_volume, 1, 0, 1f);

        Log.i("INFO", "Playing Sound ID [" + soundId + "], Volume [" + music_volume + "], Actual Volume [" + music_current_volume + "], Max Volume [" + music_max_volume + "]");
    }

    //Returns true if all game graphics are loaded and cached, false otherwise
    private boolean gameGraphicsLoaded()
    {
        //Check if all game graphics are loaded and cached
        String backgroundImageUrl       = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        // All eight URLs come from the same styles object of the app content; the title URL is
        // also the one Picasso loads in onViewCreated.
        String titleImageUrl            = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String piece1ImageUrl           = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String piece2ImageUrl           = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String piece3ImageUrl           = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String piece4ImageUrl           = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String piece5ImageUrl           = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String piece6ImageUrl           = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // The non-short-circuit &= performs all eight cache lookups even after one misses; the
        // result is true only if every image is cached.
        boolean allGraphicsCached = true;
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(backgroundImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(titleImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(piece1ImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(piece2ImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(piece3ImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(piece4ImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(piece5ImageUrl);
        allGraphicsCached &= AppManager.getInstance().bitmapCacheContainsImage(piece6ImageUrl);

        Log.i("INFO", "Game Graphics Loaded [" + allGraphicsCached + "]");

        return allGraphicsCached;
    }
}
