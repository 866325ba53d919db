/*
 * Plays the puzzle game on a fixed phone configuration. A signed-in user opens it from More, the
 * test waits for the splash and presses Play, and then drives GameView with synthetic swipes.
 * Between swipes it advances the main looper in 25 ms frames and draws the view onto an off-screen
 * canvas whenever it was invalidated. findSwap searches the 9 by 9 board of piece types for an
 * adjacent swap that does or does not make a chain, judged by the game's own doChainsExist; move
 * performs the swap and plays on until the board accepts touches again. Tests cover a scoring
 * swap, an undone swap, a full game ending in the summary and rank, and a game that fails to load.
 */
package com.brarivio.BrariVio.utilities.puzzlegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.fragments.HomeDashboardFragment;
import com.brarivio.BrariVio.fragments.MoreFragment;
import com.brarivio.BrariVio.fragments.PuzzleGameMainFragment;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** The puzzle game on a phone-sized screen (the shrink frames need a piece of 50 px or more). */
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class PuzzleGameTest extends AppTest {

    static final String EMAIL = "player@brarivio.example";
    /**
     * 360 dp and 740 dp at xxhdpi's factor of 3 give the 1080 by 2220 bitmap that frames draws
     * into.
     */
    static final Canvas SCREEN = new Canvas(Bitmap.createBitmap(1080, 2220, Bitmap.Config.ARGB_8888));

    /** A signed-in user opens the game from the More list; the music is given an hour's length (Robolectric multiplies a looping player's completions). */
    static TabsActivity openFromMore() {
        // Every media source reports a duration of 3600000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "More");
        // Also waits for the game images, since an uncached one keeps the game from loading.
        waitUntil(() -> current(tabs) instanceof MoreFragment && gameImagesServedAreCached());
        ListView list = current(tabs).getView().findViewById(R.id.listview_more);
        // Clicks the row titled "Puzzle Game"; the loop goes on to the end rather than stopping
        // there.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.text_more_menu_item_title);
            if (title.getText().toString().equals("Puzzle Game"))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        waitUntil(() -> current(tabs) instanceof PuzzleGameMainFragment);
        return tabs;
    }

    /** The game images that the app preloads at its start and the stand-in serves are in the app's cache. */
    static boolean gameImagesServedAreCached() {
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        for (java.util.Iterator<String> keys = styles.keys(); keys.hasNext(); ) {
            String key = keys.next(), url = styles.optString(key);
            // Only puzzle-game image URLs containing "/img/" must be cached; other URLs are
            // ignored, so openFromMore still returns when one of them is missing.
            if (key.startsWith("puzzleGame") && key.endsWith("ImageUrl") && url.contains("/img/") && !AppManager.getInstance().bitmapCache.containsKey(url))
                return false;
        }
        return true;
    }

    /** Opens the game, waits for its splash and presses Play. */
    static GameView play() {
        FrameLayout frame = current(openFromMore()).getView().findViewById(R.id.fragment_puzzle_game);
        GameView game = (GameView) frame.getChildAt(0);
        View playButton = frame.findViewById(R.id.button_puzzle_game_play);
        // Runs at most 100 frames, 2.5 seconds of looper time, waiting for the Play button to
        // show.
        for (int i = 0; i < 100 && !playButton.isShown(); i++) frames(game, 1);
        playButton.performClick();
        return game;
    }

    /** Ticks of the fragment's frame timer; the display draws the view each time the timer invalidated it. */
    static void frames(GameView game, int count) {
        for (int i = 0; i < count; i++) {
            // Advances the main looper's clock by 25 ms and runs what falls due, then draws only
            // if the view was invalidated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (game.isDirty()) game.draw(SCREEN);
        }
    }

    static int[][] types(GameView game) {
        // Indexed by column then row, like puzzlePieces; type 0 marks an empty cell.
        int[][] t = new int[9][9];
        for (int x = 0; x < 9; x++) for (int y = 0; y < 9; y++) t[x][y] = game.puzzlePieces[x][y].puzzlePieceType;
        return t;
    }

    /** A swap of a cell with its right or lower neighbour that makes a chain, or makes none. */
    static int[] findSwap(GameView game, boolean chain) {
        for (int x = 0; x < 9; x++) for (int y = 0; y < 9; y++) for (int d = 0; d < 2; d++) {
            // d = 0 pairs a cell with its right neighbour, and d = 1 with the cell below; for
            // example (3,4) with d = 1 gives (3,5).
            int x2 = x + 1 - d, y2 = y + d;
            // A fresh copy for each candidate, because the swap below changes it in place.
            int[][] t = types(game);
            // Skips neighbours off the board, empty cells and equal types, since swapping equal
            // types changes nothing.
            if (x2 > 8 || y2 > 8 || t[x][y] == 0 || t[x2][y2] == 0 || t[x][y] == t[x2][y2]) continue;
            int a = t[x][y]; t[x][y] = t[x2][y2]; t[x2][y2] = a;
            if (game.doChainsExist(t) == chain) return new int[] {x, y, x2, y2};
        }
        throw new AssertionError("no such swap");
    }

    /** Swipes the finger from the first cell towards the second, then plays until the board takes touches again. */
    static void move(GameView game, int[] swap) {
        PuzzlePiece piece = game.puzzlePieces[swap[0]][swap[1]];
        float x = piece.x + piece.realWidth / 2f, y = piece.y + piece.realWidth / 2f;
        // The finger moves 20% of the width for a horizontal swap, or 10% of the height for a
        // vertical one; on a 1080 px wide view a horizontal swipe is 216 px.
        float toX = x + (swap[2] - swap[0]) * 0.2f * game.getWidth(), toY = y + (swap[3] - swap[1]) * 0.1f * game.getHeight();
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
        frames(game, 1);
        // Plays at most 1000 more frames while the board is blocked and the game is not over.
        for (int i = 0; i < 1000 && game.isDisplayBlocked && !game.isGameOver; i++) frames(game, 1);
    }

    @Test
    public void aSwapThatMakesARowScoresAndTheBoardIsRefilled() {
        GameView game = play();
        move(game, findSwap(game, true));

        // At least 3 pieces at 60 points each.
        assertTrue(game.score >= 3 * 60);
        // One move used; the undone swap below leaves the count at 15.
        assertEquals(14, game.moveCount);
        for (int x = 0; x < 9; x++) for (int y = 0; y < 9; y++) {
            PuzzlePiece piece = game.puzzlePieces[x][y];
            assertTrue(piece.puzzlePieceType <= 6 && piece.isAllowedToDisplay);
            // A tile is visible (1) exactly when its piece is not empty.
            assertEquals(piece.puzzlePieceType == 0 ? 0 : 1, game.puzzleGameTiles[x][y].isVisible);
        }
        assertTrue(game.newFallingPuzzlePieces.isEmpty() && game.animatedChainScores.isEmpty());
        // The refill left no chain on the settled board.
        assertTrue(!game.doChainsExist(types(game)));
    }

    @Test
    public void aSwapThatMakesNoMatchIsUndone() {
        GameView game = play();
        int[][] before = types(game);
        int[] swap = findSwap(game, false);
        float x = game.puzzlePieces[swap[0]][swap[1]].x, y = game.puzzlePieces[swap[0]][swap[1]].y;
        move(game, swap);

        assertArrayEquals(before, types(game));
        // A delta of 0 means the piece is back at exactly its starting position.
        assertEquals(x, game.puzzlePieces[swap[0]][swap[1]].x, 0);
        assertEquals(y, game.puzzlePieces[swap[0]][swap[1]].y, 0);
        assertEquals(0, game.score);
        assertEquals(15, game.moveCount);
    }

    @Test
    public void theSummarySendsTheScoreAndShowsTheRankAmongAllScores() {
        @SuppressWarnings("unchecked")
        List<Object> scores = (List<Object>) Backend.state().get("scores");
        // Seeds a top score and a bottom score, so the player's score lands between them and ranks
        // 2.
        scores.add(score("best@brarivio.example", 1000000));
        scores.add(score("last@brarivio.example", 1));
        // Seeded at 4, so the rating prompt checked at the end comes from this game's summary.
        prefs().edit().putInt("com.brarivio.BrariVio.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 4).commit();
        GameView game = play();
        // Swaps a chain each turn until the game ends; while the board is blocked or has no moves,
        // only frames are run.
        while (!game.isGameOver) {
            if (game.isDisplayBlocked || game.noMoreMovesPossible) frames(game, 1);   // a reshuffle
            else move(game, findSwap(game, true));
        }

        View summary = game.puzzleGameFragment.getView();
        TextView rank = summary.findViewById(R.id.text_puzzle_game_summary_global_rank_value);
        // The rank is filled in after the leaderboard request, so the test waits for any text.
        waitUntil(() -> rank.getText().length() > 0);
        assertTrue(summary.findViewById(R.id.text_puzzle_game_summary_score_value).isShown());
        assertEquals(String.valueOf(game.score), text(summary, R.id.text_puzzle_game_summary_score_value));
        Map<String, String> sent = Backend.requests("/ws/mobile/getleaderboardrank.php").get(0);
        assertEquals(String.valueOf(game.score), sent.get("score"));
        assertEquals(EMAIL, sent.get("email"));
        assertEquals("2", rank.getText().toString());
        assertEquals(String.valueOf(game.score), text(summary, R.id.text_puzzle_game_summary_cumulative_score_value));
        assertEquals("Current daily high score is " + game.score, text(summary, R.id.text_puzzle_game_summary_daily_high_score));

        // The fifth summary asks for a rating after Play Again.
        summary.findViewById(R.id.button_puzzle_game_play_again).performClick();
        assertTrue(!summary.findViewById(R.id.button_puzzle_game_play_again).isShown());
        assertEquals(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void gameNotLoadedWhenItsImagesAreNotCachedAndOkGoesHome() {
        @SuppressWarnings("unchecked")
        Map<String, Object> styles = (Map<String, Object>) ((Map<String, Object>) Backend.data().get("appContent")).get("styles");
        // The new URL lacks "/img/", so openFromMore does not wait for it; because it is not
        // cached, the game does not load.
        styles.put("puzzleGamePiece6RetinaImageUrl", "https://www.webservice.example/missing/puzzleGamePiece6Retina.png");
        TabsActivity tabs = openFromMore();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game Not Loaded", shadowOf(dialog).getTitle().toString());
        // No GameView was added to the frame.
        assertEquals(0, ((FrameLayout) current(tabs).getView().findViewById(R.id.fragment_puzzle_game)).getChildCount());
        // The neutral button returns to the home dashboard.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> current(tabs) instanceof HomeDashboardFragment);
    }

    static Map<String, Object> score(String email, long score) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("email", email);
        s.put("score", score);
        // Today's ISO date, so the seeded scores count as today's.
        s.put("day", LocalDate.now().toString());
        return s;
    }
}
