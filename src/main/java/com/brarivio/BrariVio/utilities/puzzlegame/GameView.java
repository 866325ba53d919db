/*
 * Runs a match-three puzzle on a 9×9 board drawn inside an Android View. onTouchEvent turns a
 * press and a swipe into a swap of two neighbouring pieces. onDraw acts as the game clock: each
 * call draws the board and advances every running animation and delay by one step. A swap that
 * forms a chain marks the chained pieces as type 11, scores them and plans how far the pieces
 * above them fall. fillHoles then moves those holes to the top, renewEmptyPuzzlePieces refills
 * them with random pieces, and one of ten frame timers runs detectAllMatches again, so cascades
 * repeat until a round finds nothing. A round with no chain re-enables touch after a delay and
 * looks for any possible move, reshuffling the board if there is none, or ends the game when
 * moveCount has run out.
 */
package com.brarivio.BrariVio.utilities.puzzlegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.fragments.PuzzleGameMainFragment;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view shows only the background until startGame is called. onDraw sizes and loads everything
 * on its first measured frame, but the board, the touch handling and the game loop only work after
 * startGame has built the pieces and set isGameStarted. All state below is shared between the
 * touch handler and the per-frame methods. Both entry points are synchronized on this object, so a
 * touch is never handled halfway through a frame.
 */
public class GameView extends View {
	
	// public variables...
	
	public boolean isInitialized;
	
	// private variables...
	
	int puzzlePieceWidth;
	/**
	 * Per-step speeds handed to every piece and falling copy. initializeGame computes them as
	 * puzzlePieceWidth / 9 using integer division before the result is stored as a float, so a 113
	 * px cell gives 12.0, not 12.56.
	 */
	float xSpeed;
	float ySpeed;
	
	// total rows and columns in the grid...
	
	int totalColumns;
	/**
	 * Both are set to 9 in initializeGame, which matches the fixed 9×9 arrays. Methods use either
	 * one as the bound for either array index, so the two must stay equal to each other and to the
	 * array size.
	 */
	int totalRows;
	
	// total number of unique puzzle pieces...
	
	int uniquePuzzlePieceCount;
	
	// total score, moves and combo-multiplier...
	
	int moveCount;
	/**
	 * Grows by chain length × 60 × comboMultiplier for each scored chain in detectAllMatches.
	 * startGame resets it to 0, and getLeaderboardRank sends its final value.
	 */
	int score;
	/**
	 * Starts at 1 and rises by one after each detection round that removes pieces. It drops back
	 * to 1 when a round finds no chain, so later rounds of one cascade score more per piece.
	 */
	int comboMultiplier;
	
	/**
	 * Set only by checkGameCompletion. While it is true, touches are ignored and onDraw only draws
	 * the static board and runs the touch-unblock countdown.
	 */
	boolean isGameOver;
	
	// store information of touch cells (when player touches the screen)..
	
	int startTouchCellRowIndex;
	/**
	 * The fields named "row" hold the first array index, which createPuzzlePiecesTiles maps to the
	 * x axis, and the fields named "column" hold the second index, mapped to y. A value of -1
	 * means no cell. swapPuzzlePieces and undoSwapPuzzlePieces read these indices when their
	 * animations end, so they must stay set until then.
	 */
	int startTouchCellColumnIndex;
	int finishTouchCellRowIndex;
	int finishTouchCellColumnIndex;
	/**
	 * Screen coordinates of the pressed cell and its swap partner, taken before the swap animation
	 * moves the pieces, so both pieces can be set back on exact cell positions when an animation
	 * ends.
	 */
	float startTouchCellX;
	float startTouchCellY;
	float finishTouchCellX;
	float finishTouchCellY;
	/**
	 * Raw finger position at ACTION_DOWN. ACTION_MOVE measures the swipe distance from this point,
	 * not from the selected piece's position.
	 */
	float fingerTouchStartX;
	float fingerTouchStartY;
	
	// to seamlessly fill puzzlePiece holes, flag the game to first draw the falling puzzle pieces...
	
	int fallingPuzzlePiecesTriggerFlagCount = 0;
	/**
	 * Set by detectAllMatches. drawPuzzlePieces counts 15 frames on it, still drawing the board
	 * pieces (including those just marked to shrink), before it switches to drawing the falling
	 * copies.
	 */
	boolean fallingPuzzlePiecesTriggerFlag = false;
	
	// to animate the falling puzzle pieces...
	
	boolean animateFallingPuzzlePieces = false;
	/**
	 * While animateFallingPuzzlePieces is true, drawPuzzlePieces advances and draws
	 * fallingPuzzlePieces instead of puzzlePieces, for 9 frames.
	 */
	int animateFallingPuzzlePiecesFrameCount = 0;
	
	// to fill the holes left by the removed chains after a delay...
	
	int fillHolesFrameCount;
	/**
	 * Requests one fillHoles pass 15 frames later. It is set after a successful swap, after a
	 * cascade round that removed pieces, and after a reshuffle.
	 */
	boolean fillHoles;
		
	// to leave a time gap before the empty puzzle pieces are renewed (used in the renewEmptyPiecesOrDetectMatches() method)...
	
	int renewEmptyPuzzlePiecesFrameCount = 0;
	
	// flag to determine if there are any moves left...
	
	boolean noMoreMovesPossible = false;
	
	// use frame count to provide a time delay before the puzzle board is reshuffled...
	
	int noMoreMovesPossibleFrameCount = 0;
	
	// flag and frame count to unblock the screen touch after a delay...
	
	boolean isDisplayBlockedTrigger = false;
	/**
	 * Touch is re-enabled 15 frames after this trigger is set. It is set when a detection round
	 * finds no chain and when a rejected swap finishes sliding back.
	 */
	int isDisplayBlockedTriggerFrameCount = 0;
	
	/**
	 * Each of these animations runs for 9 frames of onDraw and calls update() on every piece on
	 * each frame. Its counter is reset to 0 when it ends.
	 */
	boolean swapAnimationInProgress;
	int swapAnimationFrameCount;	
	boolean undoSwapAnimationInProgress;
	int undoSwapAnimationFrameCount;
		
	/**
	 * Set to 1 after a swap along the first index and 2 after a swap along the second.
	 * detectAllMatches scans horizontal runs first only when the value is 1, so both the initial 0
	 * and 2 scan vertical runs first. Cascade rounds set it back to 1.
	 */
	int moveDirection = 0;
		
	/**
	 * When true, the next renewEmptyPiecesOrDetectMatches call refills the type-11 cells instead
	 * of ticking the timers. fillHoles sets it again after each pass, so a refill always comes
	 * before the next timed match check.
	 */
	boolean renewEmptyPuzzlePieces = true;
	/**
	 * Starts true, so touches are ignored until startGame clears it. It is set again for the whole
	 * of a swap, its cascades, a reshuffle or the no-moves countdown.
	 */
	boolean isDisplayBlocked = true;
	
	/**
	 * onDraw draws nothing but the background until startGame sets this flag.
	 */
	boolean isGameStarted = false;
	/**
	 * Makes the fragment's splash screen request run exactly once, on the first frame after
	 * initialization.
	 */
	boolean splashScreenDisplayed = false;
	
	/**
	 * True from a press on a playable piece until a swap starts, the finger lifts, or a second
	 * finger presses down. A second press while it is true cancels the selection instead of
	 * selecting another piece.
	 */
	boolean onePuzzlePieceIsSelected;
	
	/**
	 * 0 while a match is being played. checkGameCompletion sets it to 1 when the game ends.
	 */
	int gameOverStatus;
	
	// 2D array of puzzle pieces...
	
	PuzzlePiece puzzlePieces[][] = new PuzzlePiece[9][9];
	/**
	 * All three grids are indexed [horizontal][vertical], as built in createPuzzlePiecesTiles.
	 * Cells that tileMap marks 0 still hold objects, with type 0, so every index from 0 to 8 is
	 * always filled once a game has started.
	 */
	PuzzleGameTile puzzleGameTiles[][] = new PuzzleGameTile[9][9];   // pre-render all valid tiles at start of puzzle level...
	/**
	 * Copies of the board used only for the falling animation after a match. detectAllMatches
	 * resets their positions and bitmaps each round and sets which of them move and by how much.
	 */
	FallingPuzzlePiece fallingPuzzlePieces[][] = new FallingPuzzlePiece[9][9];
	
	// objects to store animated scores and falling puzzle pieces...
	
	List<AnimatedChainScore> animatedChainScores = new ArrayList<AnimatedChainScore>();
    /**
     * Pieces dropping into refilled or reshuffled cells. Each one is removed after 9 animation
     * frames, and the removal makes every board piece displayable again.
     */
    List<NewFallingPuzzlePiece> newFallingPuzzlePieces = new ArrayList<NewFallingPuzzlePiece>();

    // store the indices of the puzzle pieces that make up the detected chains (these puzzle pieces are eliminated from the grid)...

    List<Integer> chainColumnIndices = new ArrayList<Integer>();
    /**
     * Parallel lists filled by the two scan methods. Entry i of both lists together names one cell
     * to remove (first index, then second). detectAllMatches clears them at the start of each
     * round.
     */
    List<Integer> chainRowIndices = new ArrayList<Integer>();

    // store the chain lengths and coordinates...

    int[] horizontalChainLengths = new int[4];
    /**
     * Up to four chains per direction are tracked in each round. Slot k holds the length of the
     * k-th chain found and the position of its score label. detectAllMatches replaces these arrays
     * with zeroed ones each round.
     */
    int[] horizontalAnimatedChainScoreX = new int[4];
    int[] horizontalAnimatedChainScoreY = new int[4];

    int[] verticalChainLengths = new int[4];
    int[] verticalAnimatedChainScoreX = new int[4];
    int[] verticalAnimatedChainScoreY = new int[4];

    // limit the number of chains to four and keep track of previous chains...

    boolean chain1Done = false;
    /**
     * chainNDone becomes true once slot N-1 holds a chain, so the next chain goes to the next free
     * slot. After four chains in one direction, further chains are still removed but get no score
     * and no label.
     */
    boolean chain2Done = false;
    boolean chain3Done = false;
    boolean chain4Done = false;

    /**
     * Set by a scan whenever it accepts a chain. detectAllMatches then plays the match sound once
     * per round and raises the combo, however many chains were found.
     */
    boolean matchSound = false;
    	
	// FIRST the tile piece codes vs. bitmap values; SECOND the tile piece codes vs. array of bitmap values...
	
	Map<Integer, Bitmap> puzzlePiecesCodeValues = new HashMap<Integer, Bitmap>();
	
	/**
	 * Sixteen frames per piece type. Slots 0 to 14 hold the piece scaled down from 93% to 2% of
	 * the cell, and slot 15 holds a full-size empty tile. scaleBitmaps fills all six arrays.
	 */
	Bitmap[] bitmapPuzzlePiece1Shrink = new Bitmap[16];
	Bitmap[] bitmapPuzzlePiece2Shrink = new Bitmap[16];
	Bitmap[] bitmapPuzzlePiece3Shrink = new Bitmap[16];
	Bitmap[] bitmapPuzzlePiece4Shrink = new Bitmap[16];
	Bitmap[] bitmapPuzzlePiece5Shrink = new Bitmap[16];
	Bitmap[] bitmapPuzzlePiece6Shrink = new Bitmap[16];
	
	/**
	 * Maps piece codes 1 to 6 to their shrink arrays, parallel to puzzlePiecesCodeValues, so both
	 * can be looked up from a piece's type.
	 */
	Map<Integer, Bitmap[]> puzzlePiecesShrinkCodeValues = new HashMap<Integer, Bitmap[]>();
	
	// text font and paint...
	
	Typeface textFont;
	/**
	 * A shared paint for the score, the move count and the no-moves message, built in
	 * initializeGame from a font in the app assets.
	 */
	Paint textPaint;	
	
	// bitmaps...
	
	Bitmap bitmapBackground;
	/**
	 * The background and the title come from the shared bitmap cache, keyed by URLs in the app's
	 * style data. The tile images below come from bundled drawables.
	 */
	Bitmap bitmapGameTitle;
	
	/**
	 * Piece images for types 1 to 6. scaleBitmaps replaces them with square copies of side
	 * puzzlePieceWidth.
	 */
	Bitmap bitmapPuzzlePiece1;
	Bitmap bitmapPuzzlePiece2;
	Bitmap bitmapPuzzlePiece3;
	Bitmap bitmapPuzzlePiece4;
	Bitmap bitmapPuzzlePiece5;
	Bitmap bitmapPuzzlePiece6;
	
	/**
	 * Board backing tiles. createPuzzlePiecesTiles picks a corner variant per cell.
	 * bitmapEmptyTile is also used for cells outside the board shape and for removed pieces.
	 */
	Bitmap bitmapTile;
	Bitmap bitmapEmptyTile;
	Bitmap bitmapTileLeftTop;
	Bitmap bitmapTileRightTop;
	Bitmap bitmapTileLeftBottom;
	Bitmap bitmapTileRightBottom;
	Bitmap bitmapTileMiddleTop;
	Bitmap bitmapTileMiddleLeft;
	Bitmap bitmapTileMiddleRight;
	Bitmap bitmapTileMiddleBottom;	
	
	// tile map data array...
	
	int tileMap[][] = {{0, 1, 1, 0, 0, 0, 1, 1, 0},
                       {1, 1, 1, 1, 1, 1, 1, 1, 1},
                       {1, 1, 1, 1, 1, 1, 1, 1, 1},
                       {1, 1, 1, 1, 1, 1, 1, 1, 1},
                       {0, 0, 1, 1, 1, 1, 1, 0, 0},                                             
                       {1, 1, 1, 1, 1, 1, 1, 1, 1},
                       {1, 1, 1, 1, 1, 1, 1, 1, 1},
                       {1, 1, 1, 1, 1, 1, 1, 1, 1},
                       {0, 1, 1, 0, 0, 0, 1, 1, 0}};
	
	// variables/flags/frameCounts to trigger the delay timers...
	
	boolean timer1WasInvoked = false;
	/**
	 * Ten one-shot delays for cascade rounds. fillHoles starts the first timer whose WasInvoked
	 * flag is false. That timer's Flag makes renewEmptyPiecesOrDetectMatches count 15 frames, and
	 * then detectAllMatches runs once. The WasInvoked flags are cleared only after a successful
	 * swap or when no move remains, so a single swap drives at most ten timed match checks.
	 */
	boolean timer2WasInvoked = false;
	boolean timer3WasInvoked = false;
	boolean timer4WasInvoked = false;
	boolean timer5WasInvoked = false;
	boolean timer6WasInvoked = false;
	boolean timer7WasInvoked = false;
	boolean timer8WasInvoked = false;
	boolean timer9WasInvoked = false;
	boolean timer10WasInvoked = false;
	
	boolean timer1Flag = false;
	boolean timer2Flag = false;
	boolean timer3Flag = false;
	boolean timer4Flag = false;
	boolean timer5Flag = false;
	boolean timer6Flag = false;
	boolean timer7Flag = false;
	boolean timer8Flag = false;
	boolean timer9Flag = false;
	boolean timer10Flag = false;
	
	int timer1FrameCount;
	int timer2FrameCount;
	int timer3FrameCount;
	int timer4FrameCount;
	int timer5FrameCount;
	int timer6FrameCount;
	int timer7FrameCount;
	int timer8FrameCount;
	int timer9FrameCount;
	int timer10FrameCount;
	
	// reference to the PuzzleGameMainFragment that hosts this view...
	
	public PuzzleGameMainFragment puzzleGameFragment;
	
	/**
	 * Renders the view into a hardware layer. The fragment reference may be null here, but drawing
	 * and game-over handling call methods on it, so it must be set before the first initialized
	 * frame.
	 */
	public GameView(Context context, AttributeSet attrs, PuzzleGameMainFragment gameFragment) {		
		super(context, attrs);
		
		// initialize variables...
		
		this.puzzleGameFragment = gameFragment;
		isInitialized = false;
		
		// change the layer type to hardware...
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);		
	}
	
	/**
	 * The inflation constructor leaves puzzleGameFragment null, so the host must assign the public
	 * field before the view is drawn.
	 */
	public GameView(Context context, AttributeSet attrs) {
		
		this(context, attrs, null);		
	}
	
	/**
	 * Always returns true, so the view keeps receiving the rest of the gesture. DOWN selects a
	 * piece, MOVE turns a long enough swipe into a swap request, and UP drops a selection that did
	 * not become a swap. Every branch requires isInitialized, and DOWN and MOVE also require the
	 * game to be running with touch unblocked.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {			
		
		synchronized(event) {			
		
			switch (event.getAction()) {
			
		    	case MotionEvent.ACTION_DOWN:
		    		
		    		Log.i("INFO", "Touch Event: ACTION_DOWN");
		    		
		    		if (isInitialized) {
			    		if (!isGameOver) {
			    			if (!isDisplayBlocked) {			    				
			    				// The swipe origin is recorded before the hit test, so even a
			    				// press that lands on no piece resets it.
			    				fingerTouchStartX = event.getX();
			    				fingerTouchStartY = event.getY();			    				
			    				
					    		for (int row = 0; row < totalRows; ++row) {
									for (int col = 0; col < totalColumns; ++col) {
										boolean isTouched = puzzlePieces[row][col].onTouch(event.getX(), event.getY());									
										
										if (isTouched) {
											// Cells outside the board shape (type 0) and removed
											// pieces (type 11) cannot be selected.
											if ((puzzlePieces[row][col].puzzlePieceType == 0) || (puzzlePieces[row][col].puzzlePieceType == 11)) {
											    // ignore...
											} else {										
												// check if first cell is already selected for a swap (thus 2 fingers are touching the grid)...
												
												if (onePuzzlePieceIsSelected) {													
													Log.i("INFO", "Second Finger Touched Down");
													
													// A second press while a piece is still selected
													// cancels the selection, so a two-finger touch never
													// starts a swap.
													puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
													
													startTouchCellRowIndex = -1;
													startTouchCellColumnIndex = -1;
													
													onePuzzlePieceIsSelected = false;											
												} else {													
													Log.i("INFO", "Finger Touched Down on PuzzlePiece [" + row + ", " + col + "]");
	
													// The selected piece's cell and coordinates become
													// the swap origin for the MOVE events that follow.
													puzzlePieces[row][col].isSelected = true;
													
													// set startTouchCell variables and record the startTouchCell co-ordinates...
													
													startTouchCellRowIndex = row;
													startTouchCellColumnIndex = col;
													startTouchCellX = puzzlePieces[row][col].x;
													startTouchCellY = puzzlePieces[row][col].y;
													
													onePuzzlePieceIsSelected = true;
												}
													
												// This exits only the inner loop; the outer loop
												// still visits the remaining first-index values.
												break;
											}
										}
									}
					    		}
			    			}
			    		} else {
			    			Log.i("INFO", "Game Over... Screen Touched at X [" + event.getX() + "], Y [" + event.getY() + "]");
			    		}
		    		}
		    		
		    		break;
			    		
		    	case MotionEvent.ACTION_MOVE:
		    		
		    		Log.i("INFO", "Touch Event: ACTION_MOVE");	
		    		
		    		if ((isInitialized) && (!isGameOver) && (!isDisplayBlocked)) {
		    			// -1 means the last selection was cleared by a release, a second finger or
		    			// a finished round, so a move without a fresh press does nothing.
		    			if ((startTouchCellRowIndex < 0) || (startTouchCellColumnIndex < 0)) {		    				
		    				return true;
		    			}
		    			
	    				// check in which direction swipe occurred...
	    				
		    			int direction = 120; // no swipe...
		    			
		    			// A swipe counts once the finger is 10% of the view width to the side, or
		    			// 7% of its height up or down. On a 1080×1920 view that is 108 px or 134.4
		    			// px. Sideways movement wins when both are reached. Until one is reached,
		    			// the default case returns without changing anything.
		    			if (event.getX() >= fingerTouchStartX+(0.10*getMeasuredWidth())) {		    				
		    				direction = 97;
		    			} else if (event.getX() <= fingerTouchStartX-(0.10*getMeasuredWidth())) {	    				
		    				direction = 100;
		    			} else if (event.getY() <= fingerTouchStartY-(0.07*getMeasuredHeight())) {	    				
		    				direction = 119;
		    			} else if (event.getY() >= fingerTouchStartY+(0.07*getMeasuredHeight())) {	    				
		    				direction = 115;
		    			}
		    			
		    			// The four codes are used only here. 97 (RIGHT) adds one to the first
		    			// index, 100 (LEFT) subtracts one, 115 (DOWN) adds one to the second
		    			// index, and 119 (UP) subtracts one.
		    			switch (direction) {
		    			
		    				// DOWN...
		    			
		    				case 115:
		    					
		    					finishTouchCellRowIndex = startTouchCellRowIndex;
	                            finishTouchCellColumnIndex = startTouchCellColumnIndex + 1;
	                            break;

	                        // UP...

	                        case 119:

	                            finishTouchCellRowIndex = startTouchCellRowIndex;
	                            finishTouchCellColumnIndex = startTouchCellColumnIndex - 1;
	                            break;

	                        // RIGHT...

	                        case 97:

	                            finishTouchCellRowIndex = startTouchCellRowIndex + 1;
	                            finishTouchCellColumnIndex = startTouchCellColumnIndex;
	                            break;

	                        // LEFT...

	                        case 100:

	                            finishTouchCellRowIndex = startTouchCellRowIndex - 1;
	                            finishTouchCellColumnIndex = startTouchCellColumnIndex;
	                            break;
		    					
		    				default:
		    				
		    					// no swipe yet; nothing to do...
		    					
		    					return true;
		    			}
		    			
		    			// check if finishCell is within the puzzle grid bounds (deselect otherwise)...
		    			
		    			if ((finishTouchCellRowIndex >= 0) && (finishTouchCellRowIndex < totalRows) && (finishTouchCellColumnIndex >= 0) && (finishTouchCellColumnIndex < totalColumns)) {		    				
		    				// The target must be a playable piece. Types 0, 11 and 90 cancel the
		    				// selection but leave the start indices set, so later moves in the
		    				// same gesture do nothing because onePuzzlePieceIsSelected is now
		    				// false.
		    				if ((puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 0) || (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 11) || (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == 90)) {
		    					puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                                onePuzzlePieceIsSelected = false;
                                return true;
		    				}
			    		
				    		// attempt TO swap only if finishTouchCell wasnt already intended for the swap action...
					    	
					    	if ((onePuzzlePieceIsSelected) && (!puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected)) {	
					    		
					    		// store the move direction of both pieces...
					    		
					    		if (startTouchCellRowIndex == finishTouchCellRowIndex+1 && startTouchCellColumnIndex == finishTouchCellColumnIndex) {
	                                // Each pair gets opposite direction letters for its animation.
	                                // moveDirection records the axis for detectAllMatches: 1 when
	                                // the first index differs and 2 when the second index differs.
	                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'a';
	                                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'd';
	                                moveDirection = 1;
	                            }

	                            if (startTouchCellRowIndex == finishTouchCellRowIndex-1 && startTouchCellColumnIndex == finishTouchCellColumnIndex) {
	                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'd';
	                                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'a';
	                                moveDirection = 1;
	                            }

	                            if (startTouchCellRowIndex == finishTouchCellRowIndex && startTouchCellColumnIndex - 1 == finishTouchCellColumnIndex) {
	                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'w';
	                                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 's';
	                                moveDirection = 2;
	                            }

	                            if (startTouchCellRowIndex == finishTouchCellRowIndex && startTouchCellColumnIndex + 1 == finishTouchCellColumnIndex) {
	                                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 's';
	                                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'w';
	                                moveDirection = 2;
	                            }
								
					    		// selectedCell sprite will now swap with deselectedCell sprite...
	                            
	                            puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected = true;
					    		
					    		// record the coordinates of the finishTouchCell...
					    		
					    		finishTouchCellX = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x;
					    		finishTouchCellY = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y;
					    		
	                            // play swap sound...
	                            
	                            puzzleGameFragment.playSound(1);
	
	                            // Blocking touch turns every later DOWN and MOVE into a no-op
	                            // until the swap and any cascades are over, so one swipe gives
	                            // exactly one swap.
	                            isDisplayBlocked = true;

	                            swapAnimationInProgress = true;					    		
					    	}
		    			} else {
		    				// swipe left the puzzle grid; deselect the puzzle piece...
		    				
		    				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
		    				onePuzzlePieceIsSelected = false;
		    			}
		    		}
		    		
		    		break;
		    		
		    	case MotionEvent.ACTION_UP:
		    		
		    		Log.i("INFO", "Touch Event: ACTION_UP");
	                
	                if ((isInitialized) && (!isGameOver)) {				
	                    // While a swap animates, the selection and the start indices are left
	                    // alone, because swapPuzzlePieces still needs them when its 9 frames end.
	                    if ((onePuzzlePieceIsSelected) && (!swapAnimationInProgress)) {						
	                        // deselect the selected puzzle piece...

	                        puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;                                                                           

	                        // remove startCell and finishCell co-ordinates...

	                        startTouchCellRowIndex = -1;
	                        startTouchCellColumnIndex = -1;

	                        onePuzzlePieceIsSelected = false;
	                    }
	                }
		    		
	                break;
	        }								
			
			return true;
		}
	}
	
	/**
	 * Doubles as the game loop. Each call is one frame, and every delay in this class (15, 9, 24
	 * and 50 frames) counts calls to this method, not elapsed time. The first call with a measured
	 * size only initializes and draws nothing.
	 */
	@Override
	public synchronized void onDraw(Canvas canvas) {
		
		if (!isInitialized) {
			// Every bitmap size depends on the measured width, so initialization waits until
			// layout has given the view a nonzero size.
			if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
		        initializeGame();
			}			
	    } else {
	    	// display the background...
	    	
            canvas.drawBitmap(bitmapBackground, 0, 0, null);
            
            // The call order matters. Pieces are drawn before the swap and fill steps change them,
            // and renewEmptyPiecesOrDetectMatches runs last so that holes moved by fillHoles in
            // this frame are refilled in the same frame.
            if (isGameStarted) {
	            // if game is not over...
		    	
		    	if (!isGameOver) {
		    		// draw the title logo...
		    		
		    		drawGameLogoTitle(canvas);
		    		
		    		// display the score and the moves...
		    		
		    		updateScoreMoves(canvas);
		    		
		    		// draw puzzle pieces...
		    		
		    		drawPuzzlePieces(canvas);            
		        
			        // need to run this method every single frame; acts like a timer...
			        
			        swapPuzzlePieces();
			        
			        // if a swap attempt fails, then undo...
			        
			        undoSwapPuzzlePieces();
			        
			        // this method also works on the principle of the swapping puzzle pieces; it needs to be run every single frame...
			        
			        fillHoles();
	
			        // unblock the screen touch after a delay, then check if moves are still possible...
			        
			        if (isDisplayBlockedTrigger) {
			            // 15 frames after a round with no chain, touch is re-enabled and the board
			            // is checked for a possible move. identifyIfMovesPossible may block touch
			            // again and start the no-moves countdown below.
			            ++isDisplayBlockedTriggerFrameCount;
	
			            // check if the application frameCount has reached the delay threshold of 15...
			            
			            if ((float) isDisplayBlockedTriggerFrameCount >= 15) {
			                isDisplayBlocked = false;
	
			                isDisplayBlockedTrigger = false;
			                isDisplayBlockedTriggerFrameCount = 0;  
			                
			                // now, check if moves are possible...
			                
			                identifyIfMovesPossible();
			            }
			        }
			            
			        // need to run this method every single frame; acts like a timer...
			        
			        drawNewFallingPuzzlePieces(canvas);
			        
			        // display animated chain scores...
			        
			        drawAnimatedChainScores(canvas);
			        
			        // at any given instant, the game is either filling up the new empty spaces or it is checking for matches; it cannot do both...
			        
			        renewEmptyPiecesOrDetectMatches();
			        
			        // when no more moves are possible, show a message and reshuffle the puzzle board after a delay...
			        
			        if (noMoreMovesPossible) {  
			        	// The offsets assume the message is about 275 by 22 density-independent
			        	// pixels, which places it roughly in the middle. At density 3 on a
			        	// 1080-wide view, x is (1080 − 825) × 0.5 = 127.5.
			        	canvas.drawText("No More Moves Possible...", (float) ((getMeasuredWidth()-(275*getDisplayDensity()))*0.5), (float) ((getMeasuredHeight()-(22*getDisplayDensity()))*0.5), textPaint);			        	
	
			            // Set again on every frame of the countdown, which overrides the unblock
			            // step earlier in the same frame.
			            isDisplayBlocked = true;
	
			            ++noMoreMovesPossibleFrameCount;
	
			            // The board is reshuffled 50 frames after no move was found.
			            // reshufflePuzzleBoard keeps touch blocked until its own detection round
			            // starts the unblock countdown.
			            if (noMoreMovesPossibleFrameCount >= 50) {
			                noMoreMovesPossible = false;
	
			                // reshuffle the puzzle board...
			                
			                reshufflePuzzleBoard();
			            }
			        }		        
			    } else {
			    	// keep the touch unblocking delay running after the game is over...
			    	
			    	if (isDisplayBlockedTrigger) {
			            // After game over only this countdown and the static drawing continue. No
			            // swaps, fills, falling pieces or score labels are advanced.
			            ++isDisplayBlockedTriggerFrameCount;
	
			            if (isDisplayBlockedTriggerFrameCount >= 15) {
			                isDisplayBlocked = false;
	
			                isDisplayBlockedTrigger = false;
			                isDisplayBlockedTriggerFrameCount = 0;          
			            }
			        }
			    	
			        // draw the title logo...
			        
			        drawGameLogoTitle(canvas);
			        
			        // draw the scores and moves...
			        
			        updateScoreMoves(canvas);
			        
			        // draw puzzle pieces...
			        
			        drawPuzzlePieces(canvas);			        	        
			    }	
	    	}
            
            // Runs once, on the first initialized frame, whether or not the game has started.
            if (!splashScreenDisplayed) {
            	puzzleGameFragment.displaySplashScreen();
            	
            	splashScreenDisplayed = true;
            }
	    }
	}
	
	/**
	 * Sizes everything from the measured width: nine cells plus half a cell of margin. For a 1080
	 * px view, puzzlePieceWidth is (int)(1080 / 9.5) = 113 and both speeds are 113 / 9 = 12.
	 * setBitmaps must run before scaleBitmaps, which replaces each loaded bitmap with a scaled
	 * copy. startGame later overwrites the move count, the score and the piece variety set here.
	 */
	public void initializeGame() {
		Log.i("INFO", "Initialize Game...");
		
		// set puzzle piece width and height...
	    
	    puzzlePieceWidth = (int) (getMeasuredWidth() / 9.5);
	    
	    // set falling speed for puzzlePieces...
	    
	    xSpeed = puzzlePieceWidth/9;
	    ySpeed = puzzlePieceWidth/9;
	    
	    // set total columns and rows for game grid...
	    
	    totalColumns = 9;
	    totalRows = 9;
	    
	    // total unique puzzle pieces...
	    
	    uniquePuzzlePieceCount = 6;
	    
	    // score, moves and combo multiplier...
	    
	    moveCount = 0;
	    score = 0;
	    comboMultiplier = 1;
	    
	    // load and store all the bitmaps...
	    
	    setBitmaps();
	    
	    // scale all the bitmaps...
	    
	    scaleBitmaps();
	    
	    // create Typeface and TextPaint...
	    
	    textFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Giddl.ttf");

        // 22 density-independent pixels, white with a black shadow. The text is left-aligned, so
        // updateScoreMoves measures the moves text itself to right-align it.
        textPaint = new Paint();
        textPaint.setTypeface(textFont);
        textPaint.setTextSize(getDisplayDensity()*22);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(15, 3, 6, Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        
        // initial value of the flag...
        
        onePuzzlePieceIsSelected = false;
        
        // set the initialization status to true...
	    
	    isInitialized = true;						
		
		// garbage collect...
		
		System.gc();
	}
	
	/**
	 * The six piece images, the background and the title must already be in AppManager's bitmap
	 * cache under the URLs read from the styles object of the app content, because scaleBitmaps
	 * scales them immediately afterwards.
	 */
	public void setBitmaps() {		
		// get urls and save bitmaps as properties to the class...
		
		final String bitmapUrlPuzzleGameBackground = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
		final String bitmapUrlPuzzleGameTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
		final String bitmapUrlPuzzleGamePiece1Retina = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
    	final String bitmapUrlPuzzleGamePiece2Retina = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
    	final String bitmapUrlPuzzleGamePiece3Retina = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
    	final String bitmapUrlPuzzleGamePiece4Retina = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
    	final String bitmapUrlPuzzleGamePiece5Retina = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
    	final String bitmapUrlPuzzleGamePiece6Retina = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
		
		bitmapBackground = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGameBackground);
		bitmapGameTitle = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGameTitle);
		
		bitmapPuzzlePiece1 = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGamePiece1Retina);
		bitmapPuzzlePiece2 = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGamePiece2Retina);
		bitmapPuzzlePiece3 = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGamePiece3Retina);
		bitmapPuzzlePiece4 = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGamePiece4Retina);
		bitmapPuzzlePiece5 = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGamePiece5Retina);
		bitmapPuzzlePiece6 = AppManager.getInstance().bitmapCache.get(bitmapUrlPuzzleGamePiece6Retina);
		
		// The ten backing tile images are bundled drawables. They are decoded here at full size
		// and scaled in scaleBitmaps.
		bitmapTile = BitmapFactory.decodeResource(getResources(), R.drawable.backtile);
        bitmapEmptyTile = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_empty);
        
        bitmapTileLeftBottom = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_left_bottom);
        bitmapTileLeftTop = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_left_top);
        bitmapTileRightBottom = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_right_bottom);
        bitmapTileRightTop = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_right_top);
        bitmapTileMiddleBottom = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_bottom);
        bitmapTileMiddleLeft = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_left);
        bitmapTileMiddleRight = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_right);
        bitmapTileMiddleTop = BitmapFactory.decodeResource(getResources(), R.drawable.backtile_middle_top);
	}
	
	/**
	 * Makes every piece and tile a square of side puzzlePieceWidth, makes the background the size
	 * of the view, and builds the shrink frames for each piece type. Both code maps are cleared
	 * and refilled, so codes 1 to 6 resolve to the scaled copies.
	 */
	public void scaleBitmaps() {
		// scale the puzzle pieces bitmaps...
		
		int photoWidth = puzzlePieceWidth;
		int photoHeight = puzzlePieceWidth;
		
		bitmapPuzzlePiece1 = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, photoWidth, photoHeight, false);
		bitmapPuzzlePiece2 = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, photoWidth, photoHeight, false);
		bitmapPuzzlePiece3 = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, photoWidth, photoHeight, false);
		bitmapPuzzlePiece4 = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, photoWidth, photoHeight, false);
		bitmapPuzzlePiece5 = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, photoWidth, photoHeight, false);
		bitmapPuzzlePiece6 = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, photoWidth, photoHeight, false);
		
		// Only codes 1 to 6 are mapped, so the fragment's uniquePuzzlePieceCount must stay between
		// 1 and 6 for every random type to resolve to a bitmap.
		puzzlePiecesCodeValues.clear();
		
		puzzlePiecesCodeValues.put(1, bitmapPuzzlePiece1);
		puzzlePiecesCodeValues.put(2, bitmapPuzzlePiece2);
		puzzlePiecesCodeValues.put(3, bitmapPuzzlePiece3);
		puzzlePiecesCodeValues.put(4, bitmapPuzzlePiece4);
		puzzlePiecesCodeValues.put(5, bitmapPuzzlePiece5);
		puzzlePiecesCodeValues.put(6, bitmapPuzzlePiece6);
		
		// scale the empty tile puzzle bitmaps...
		
		bitmapEmptyTile = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
		
		// scale the tile bitmaps...
		
		bitmapTile = Bitmap.createScaledBitmap(bitmapTile, photoWidth, photoHeight, false);
		bitmapTileLeftBottom = Bitmap.createScaledBitmap(bitmapTileLeftBottom, photoWidth, photoHeight, false);
		bitmapTileLeftTop = Bitmap.createScaledBitmap(bitmapTileLeftTop, photoWidth, photoHeight, false);
		bitmapTileRightBottom = Bitmap.createScaledBitmap(bitmapTileRightBottom, photoWidth, photoHeight, false);
		bitmapTileRightTop = Bitmap.createScaledBitmap(bitmapTileRightTop, photoWidth, photoHeight, false);
		bitmapTileMiddleBottom = Bitmap.createScaledBitmap(bitmapTileMiddleBottom, photoWidth, photoHeight, false);
		bitmapTileMiddleLeft = Bitmap.createScaledBitmap(bitmapTileMiddleLeft, photoWidth, photoHeight, false);
		bitmapTileMiddleRight = Bitmap.createScaledBitmap(bitmapTileMiddleRight, photoWidth, photoHeight, false);
		bitmapTileMiddleTop = Bitmap.createScaledBitmap(bitmapTileMiddleTop, photoWidth, photoHeight, false);
		
		// scale the background bitmap...
		
		bitmapBackground = Bitmap.createScaledBitmap(bitmapBackground, getMeasuredWidth(), getMeasuredHeight(), false);
		
		// scale puzzle piece 1 shrink bitmaps...
		
		bitmapPuzzlePiece1Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.93), (int) (photoHeight*0.93), false);
        // Frames shrink in steps of 7% of the cell down to 23% in slot 10, then to 14%, 7%, 5% and
        // 2%. For a 113 px cell, slot 0 is (int)(113 × 0.93) = 105 px and slot 14 is 2 px. Slot 15
        // is a full-size copy of the empty tile.
        bitmapPuzzlePiece1Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.86), (int) (photoHeight*0.86), false);
        bitmapPuzzlePiece1Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.79), (int) (photoHeight*0.79), false);
        bitmapPuzzlePiece1Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.72), (int) (photoHeight*0.72), false);
        bitmapPuzzlePiece1Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.65), (int) (photoHeight*0.65), false);
        bitmapPuzzlePiece1Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.58), (int) (photoHeight*0.58), false);
        bitmapPuzzlePiece1Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.51), (int) (photoHeight*0.51), false);
        bitmapPuzzlePiece1Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.44), (int) (photoHeight*0.44), false);
        bitmapPuzzlePiece1Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.37), (int) (photoHeight*0.37), false);
        bitmapPuzzlePiece1Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.30), (int) (photoHeight*0.30), false);
        bitmapPuzzlePiece1Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.23), (int) (photoHeight*0.23), false);
        bitmapPuzzlePiece1Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.14), (int) (photoHeight*0.14), false);
        bitmapPuzzlePiece1Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.07), (int) (photoHeight*0.07), false);
        bitmapPuzzlePiece1Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.05), (int) (photoHeight*0.05), false);
        bitmapPuzzlePiece1Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece1, (int) (photoWidth*0.02), (int) (photoHeight*0.02), false);
        bitmapPuzzlePiece1Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
        
        // scale puzzle piece 2 shrink bitmaps...
		
		bitmapPuzzlePiece2Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.93), (int) (photoHeight*0.93), false);
        // The same sixteen-frame sequence is built for piece type 2, and likewise for types 3 to 6
        // below.
        bitmapPuzzlePiece2Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.86), (int) (photoHeight*0.86), false);
        bitmapPuzzlePiece2Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.79), (int) (photoHeight*0.79), false);
        bitmapPuzzlePiece2Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.72), (int) (photoHeight*0.72), false);
        bitmapPuzzlePiece2Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.65), (int) (photoHeight*0.65), false);
        bitmapPuzzlePiece2Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.58), (int) (photoHeight*0.58), false);
        bitmapPuzzlePiece2Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.51), (int) (photoHeight*0.51), false);
        bitmapPuzzlePiece2Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.44), (int) (photoHeight*0.44), false);
        bitmapPuzzlePiece2Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.37), (int) (photoHeight*0.37), false);
        bitmapPuzzlePiece2Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.30), (int) (photoHeight*0.30), false);
        bitmapPuzzlePiece2Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.23), (int) (photoHeight*0.23), false);
        bitmapPuzzlePiece2Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.14), (int) (photoHeight*0.14), false);
        bitmapPuzzlePiece2Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.07), (int) (photoHeight*0.07), false);
        bitmapPuzzlePiece2Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.05), (int) (photoHeight*0.05), false);
        bitmapPuzzlePiece2Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece2, (int) (photoWidth*0.02), (int) (photoHeight*0.02), false);
        bitmapPuzzlePiece2Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
        
        // scale puzzle piece 3 shrink bitmaps...
		
		bitmapPuzzlePiece3Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.93), (int) (photoHeight*0.93), false);
        bitmapPuzzlePiece3Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.86), (int) (photoHeight*0.86), false);
        bitmapPuzzlePiece3Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.79), (int) (photoHeight*0.79), false);
        bitmapPuzzlePiece3Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.72), (int) (photoHeight*0.72), false);
        bitmapPuzzlePiece3Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.65), (int) (photoHeight*0.65), false);
        bitmapPuzzlePiece3Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.58), (int) (photoHeight*0.58), false);
        bitmapPuzzlePiece3Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.51), (int) (photoHeight*0.51), false);
        bitmapPuzzlePiece3Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.44), (int) (photoHeight*0.44), false);
        bitmapPuzzlePiece3Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.37), (int) (photoHeight*0.37), false);
        bitmapPuzzlePiece3Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.30), (int) (photoHeight*0.30), false);
        bitmapPuzzlePiece3Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.23), (int) (photoHeight*0.23), false);
        bitmapPuzzlePiece3Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.14), (int) (photoHeight*0.14), false);
        bitmapPuzzlePiece3Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.07), (int) (photoHeight*0.07), false);
        bitmapPuzzlePiece3Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.05), (int) (photoHeight*0.05), false);
        bitmapPuzzlePiece3Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece3, (int) (photoWidth*0.02), (int) (photoHeight*0.02), false);
        bitmapPuzzlePiece3Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
        
        // scale puzzle piece 4 shrink bitmaps...
		
		bitmapPuzzlePiece4Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.93), (int) (photoHeight*0.93), false);
        bitmapPuzzlePiece4Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.86), (int) (photoHeight*0.86), false);
        bitmapPuzzlePiece4Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.79), (int) (photoHeight*0.79), false);
        bitmapPuzzlePiece4Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.72), (int) (photoHeight*0.72), false);
        bitmapPuzzlePiece4Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.65), (int) (photoHeight*0.65), false);
        bitmapPuzzlePiece4Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.58), (int) (photoHeight*0.58), false);
        bitmapPuzzlePiece4Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.51), (int) (photoHeight*0.51), false);
        bitmapPuzzlePiece4Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.44), (int) (photoHeight*0.44), false);
        bitmapPuzzlePiece4Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.37), (int) (photoHeight*0.37), false);
        bitmapPuzzlePiece4Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.30), (int) (photoHeight*0.30), false);
        bitmapPuzzlePiece4Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.23), (int) (photoHeight*0.23), false);
        bitmapPuzzlePiece4Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.14), (int) (photoHeight*0.14), false);
        bitmapPuzzlePiece4Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.07), (int) (photoHeight*0.07), false);
        bitmapPuzzlePiece4Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.05), (int) (photoHeight*0.05), false);
        bitmapPuzzlePiece4Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece4, (int) (photoWidth*0.02), (int) (photoHeight*0.02), false);
        bitmapPuzzlePiece4Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
        
        // scale puzzle piece 5 shrink bitmaps...
		
		bitmapPuzzlePiece5Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.93), (int) (photoHeight*0.93), false);
        bitmapPuzzlePiece5Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.86), (int) (photoHeight*0.86), false);
        bitmapPuzzlePiece5Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.79), (int) (photoHeight*0.79), false);
        bitmapPuzzlePiece5Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.72), (int) (photoHeight*0.72), false);
        bitmapPuzzlePiece5Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.65), (int) (photoHeight*0.65), false);
        bitmapPuzzlePiece5Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.58), (int) (photoHeight*0.58), false);
        bitmapPuzzlePiece5Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.51), (int) (photoHeight*0.51), false);
        bitmapPuzzlePiece5Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.44), (int) (photoHeight*0.44), false);
        bitmapPuzzlePiece5Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.37), (int) (photoHeight*0.37), false);
        bitmapPuzzlePiece5Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.30), (int) (photoHeight*0.30), false);
        bitmapPuzzlePiece5Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.23), (int) (photoHeight*0.23), false);
        bitmapPuzzlePiece5Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.14), (int) (photoHeight*0.14), false);
        bitmapPuzzlePiece5Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.07), (int) (photoHeight*0.07), false);
        bitmapPuzzlePiece5Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.05), (int) (photoHeight*0.05), false);
        bitmapPuzzlePiece5Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece5, (int) (photoWidth*0.02), (int) (photoHeight*0.02), false);
        bitmapPuzzlePiece5Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
        
        // scale puzzle piece 6 shrink bitmaps...
		
		bitmapPuzzlePiece6Shrink[0] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.93), (int) (photoHeight*0.93), false);
        bitmapPuzzlePiece6Shrink[1] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.86), (int) (photoHeight*0.86), false);
        bitmapPuzzlePiece6Shrink[2] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.79), (int) (photoHeight*0.79), false);
        bitmapPuzzlePiece6Shrink[3] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.72), (int) (photoHeight*0.72), false);
        bitmapPuzzlePiece6Shrink[4] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.65), (int) (photoHeight*0.65), false);
        bitmapPuzzlePiece6Shrink[5] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.58), (int) (photoHeight*0.58), false);
        bitmapPuzzlePiece6Shrink[6] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.51), (int) (photoHeight*0.51), false);
        bitmapPuzzlePiece6Shrink[7] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.44), (int) (photoHeight*0.44), false);
        bitmapPuzzlePiece6Shrink[8] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.37), (int) (photoHeight*0.37), false);
        bitmapPuzzlePiece6Shrink[9] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.30), (int) (photoHeight*0.30), false);
        bitmapPuzzlePiece6Shrink[10] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.23), (int) (photoHeight*0.23), false);
        bitmapPuzzlePiece6Shrink[11] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.14), (int) (photoHeight*0.14), false);
        bitmapPuzzlePiece6Shrink[12] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.07), (int) (photoHeight*0.07), false);
        bitmapPuzzlePiece6Shrink[13] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.05), (int) (photoHeight*0.05), false);
        bitmapPuzzlePiece6Shrink[14] = Bitmap.createScaledBitmap(bitmapPuzzlePiece6, (int) (photoWidth*0.02), (int) (photoHeight*0.02), false);
        bitmapPuzzlePiece6Shrink[15] = Bitmap.createScaledBitmap(bitmapEmptyTile, photoWidth, photoHeight, false);
        
        // store the puzzle shrink pieces arrays to the map...
        
        puzzlePiecesShrinkCodeValues.clear();
        
        // Keyed by the same codes as puzzlePiecesCodeValues, so a piece's bitmap and its shrink
        // frames can always be fetched together from its type.
        puzzlePiecesShrinkCodeValues.put(1, bitmapPuzzlePiece1Shrink);
        puzzlePiecesShrinkCodeValues.put(2, bitmapPuzzlePiece2Shrink);
        puzzlePiecesShrinkCodeValues.put(3, bitmapPuzzlePiece3Shrink);
        puzzlePiecesShrinkCodeValues.put(4, bitmapPuzzlePiece4Shrink);
        puzzlePiecesShrinkCodeValues.put(5, bitmapPuzzlePiece5Shrink);
        puzzlePiecesShrinkCodeValues.put(6, bitmapPuzzlePiece6Shrink);
	}
	
	/**
	 * Starts or restarts a match. It reads the piece variety and the move budget from the host
	 * fragment, builds a fresh board and allows touch. It requires initializeGame to have run,
	 * because createPuzzlePiecesTiles needs the scaled bitmaps and puzzlePieceWidth. resetGame
	 * clears the timers and the animation state before calling it.
	 */
	public synchronized void startGame() {
		Log.i("INFO", "Start Game");
		
		// get values for the number of unique puzzle pieces, total moves and total score...
		
		uniquePuzzlePieceCount = puzzleGameFragment.uniquePuzzlePieceCount;
		moveCount = puzzleGameFragment.moves;
		score = 0;
		
		// create all the puzzle pieces and draw them to the screen...
		
		createPuzzlePiecesTiles();
		
		// reset the game over flag to false...
		
		isGameOver = false;
		
		// touch is not blocked...
		
		isDisplayBlocked = false;
		
		// set the gameOverStatus to default state...
		
		gameOverStatus = 0;
		
		// set isGameStarted flag to true...
		
		isGameStarted = true;
	}
	
	/**
	 * Creates three objects for every cell, all at the same position: the piece, its falling copy
	 * and its backing tile. Existing objects are replaced.
	 */
	public void createPuzzlePiecesTiles() {
		Log.i("INFO", "Create Puzzle Pieces/Tiles");
		
        Bitmap[] bitmapPuzzlePieceShrink = null;

        // The outer loop runs over the first array index and sets x; the inner loop runs over the
        // second index and sets y. So puzzlePieces[a][b] sits in screen column a, row b.
        for (int col = 0; col < totalColumns; ++col) {
            for (int row = 0; row < totalRows; ++row) {
                Bitmap bitmap;
                int puzzlePieceType;
                float tileX;
                float tileY;
                
                Bitmap bitmapTile;
                boolean isBigTile;
                
                // measure puzzle piece location...

                float puzzlePiecePositionX = (float) ((col * puzzlePieceWidth) + (puzzlePieceWidth * 0.27));
                // Cells are puzzlePieceWidth apart, starting 0.27 cell from the left edge and 4.05
                // cells (9 × 0.45) from the top, below the logo and the score line. With a 113 px
                // cell, cell [0][0] sits at (30.51, 457), because y is truncated to an int.
                float puzzlePiecePositionY = (int) ((row * puzzlePieceWidth) + (totalRows * puzzlePieceWidth * 0.45));

                tileX = puzzlePiecePositionX;
                tileY = puzzlePiecePositionY;
                
                // create sprite according to predetermined tile pattern in game grid...
                
                do {
                    // create new sprite of one of the tile types(gems/valuables)...

                    puzzlePieceType = getRandomNumber(1, uniquePuzzlePieceCount);                       
                } while ((col >= 2) && puzzlePieces[col - 1][row].puzzlePieceType == puzzlePieceType && puzzlePieces[col - 2][row].puzzlePieceType == puzzlePieceType || (row >= 2) && puzzlePieces[col][row - 1].puzzlePieceType == puzzlePieceType && puzzlePieces[col][row - 2].puzzlePieceType == puzzlePieceType);
                    
                // The loop just above redraws a random type until it would not make a third equal
                // piece with the two cells before it in either direction, which are already built.
                // So the starting board has no run of three among playable cells. tileMap is read
                // as tileMap[second][first], so its printed rows are screen rows. Cells it marks 0
                // get type 0 and the empty tile.
                if (tileMap[row][col] == 0) {
                    bitmap = bitmapEmptyTile;
                    puzzlePieceType = 0;
                } else {
                    // map the generated tile type (number) to a bitmap and a bitmap array available in the class...

                    bitmap = puzzlePiecesCodeValues.get(puzzlePieceType);

                    bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues.get(puzzlePieceType);
                }
                    
                // These cells are the outer corners of the board shape in tileMap. For example,
                // [1][0] is the left end of the top segment and [0][5] is the first cell below the
                // gap row. They get corner backing tiles; all other cells get the plain tile.
                if ((col == 1 && row == 0) || (col == 6 && row == 0) || (col == 0 && row == 1) || (col == 0 && row == 5)) {
                    // left-top...
                    
                    bitmapTile = bitmapTileLeftTop;
                } else if ((col == 2 && row == 0) || (col == 7 && row == 0) || (col == 8 && row == 1) || (col == 8 && row == 5)) {
                    // right-top...
                    
                    bitmapTile = bitmapTileRightTop;
                } else if ((col == 0 && row == 3) || (col == 0 && row == 7) || (col == 1 && row == 8) || (col == 6 && row == 8)) {
                    // left-bottom...
                    
                    bitmapTile = bitmapTileLeftBottom;
                } else if ((col == 8 && row == 3) || (col == 8 && row == 7) || (col == 2 && row == 8) || (col == 7 && row == 8)) {
                    // right-bottom...
                    
                    bitmapTile = bitmapTileRightBottom;
                } else {
                    // generic tile...
                    
                    bitmapTile = this.bitmapTile;
                }
                
                // Marks the cells with no playable cell below them: every cell of the last row,
                // plus the row-7 cells at first indices 0, 3, 4, 5 and 8, which sit above gaps in
                // tileMap's last row.
                if ((col == 0 && row == 7) || (col == 3 && row == 7) || (col == 4 && row == 7) || (col == 5 && row == 7) || (col == 8 && row == 7) || (row == 8)) {
                	isBigTile = true;
                } else {
                	isBigTile = false;
                }
                
                // register the sprite, the type and the bitmap to the grid array...

                fallingPuzzlePieces[col][row] = new FallingPuzzlePiece(this, puzzlePiecePositionX, puzzlePiecePositionY, bitmap);
                fallingPuzzlePieces[col][row].ySpeed = ySpeed;

                // The tile receives the piece type, which is 0 for cells outside the board shape.
                puzzlePieces[col][row] = new PuzzlePiece(this, tileX, tileY, bitmap, bitmapPuzzlePieceShrink, puzzlePieceType);
                puzzlePieces[col][row].realWidth = puzzlePieceWidth;
                
                puzzlePieces[col][row].xSpeed = xSpeed;
                puzzlePieces[col][row].ySpeed = ySpeed;
                
                puzzleGameTiles[col][row] = new PuzzleGameTile(this, tileX, tileY, bitmapTile, puzzlePieceType, isBigTile);
            }
        }
        
        // garbage collect...
        
        System.gc();  
	}
	
	/**
	 * Draws every tile, then either the board pieces or, during the falling animation, the falling
	 * copies. The falling animation starts 15 frames after detectAllMatches requests it and lasts
	 * 9 frames.
	 */
	public void drawPuzzlePieces(Canvas canvas) {  			
		// display all the valid game tiles on the screen...
		
		for (int col = 0; col < totalColumns; ++col) {
			for (int row = 0; row < totalRows; ++row) {
				// Tiles are drawn first so that the pieces drawn afterwards appear on top of them.
				puzzleGameTiles[col][row].draw(canvas);
	    	}
    	}	
		
		// start the falling puzzle pieces animation after a delay...
		
		if (fallingPuzzlePiecesTriggerFlag) {
			++fallingPuzzlePiecesTriggerFlagCount;
			
			if (fallingPuzzlePiecesTriggerFlagCount >= 15) {
				fallingPuzzlePiecesTriggerFlag = false;
				
				animateFallingPuzzlePieces = true;
				animateFallingPuzzlePiecesFrameCount = 0;
			}
		}
		
		if (!animateFallingPuzzlePieces) {
			// display all the non-destroyed puzzle pieces...
			
			for (int col = 0; col < totalColumns; ++col) {
				for (int row = 0; row < totalRows; ++row) {
					puzzlePieces[col][row].draw(canvas);
		    	}
	    	}	
		} else {
			// display all the falling puzzle pieces...
			
			for (int col = 0; col < totalColumns; ++col) {
				for (int row = 0; row < totalRows; ++row) {
					fallingPuzzlePieces[col][row].update();
					fallingPuzzlePieces[col][row].draw(canvas);
		    	}
	    	}
			
			++animateFallingPuzzlePiecesFrameCount;
			
			// After 9 frames the board pieces are drawn again. By then fillHoles has already moved
			// their data, because its 15-frame delay ends on the same frame as the trigger's
			// delay.
			if (animateFallingPuzzlePiecesFrameCount >= 9) {
				animateFallingPuzzlePieces = false;
			}
			
		}    		    		
	}
	
	/**
	 * The score is left-aligned at the board's margin and the moves are right-aligned with the
	 * same margin, both at y = 3.6 cells. For a 1080 px view with 113 px cells, the margin is
	 * (1080 − 1017) × 0.5 = 31.5 and y is 406.8.
	 */
	private void updateScoreMoves(Canvas canvas) {
		float scoreStartXPosition = (float) ((getMeasuredWidth()-(9*puzzlePieceWidth))*0.5);
        float scoreStartYPosition = (float) ((totalRows*0.40)*puzzlePieceWidth);

        String scoreText = "Score: " + score;
        canvas.drawText(scoreText, scoreStartXPosition, scoreStartYPosition, textPaint);

        String movesText = "Moves: " + moveCount;
        float fontPixels = textPaint.measureText(movesText);

        float movesStartXPosition = getMeasuredWidth() - fontPixels - scoreStartXPosition;
        float movesStartYPosition = scoreStartYPosition;

        canvas.drawText(movesText, movesStartXPosition, movesStartYPosition, textPaint);
	}
	
	/**
	 * Fits the title into a box 9 cells wide and 2.52 cells tall, keeping its aspect ratio,
	 * centred horizontally. For a 600×200 image with 113 px cells the box is 1017 × 284.76. The
	 * width-fitted height of 339 is too tall, so the image is drawn 854.28 × 284.76 at x = (1080 −
	 * 854.28) × 0.5 = 112.86.
	 */
	private void drawGameLogoTitle(Canvas canvas) {
		float logoWidth = (float) (bitmapGameTitle.getWidth());
        float logoHeight = (float) (bitmapGameTitle.getHeight());

        float maxLogoWidth = totalColumns*puzzlePieceWidth;
        float maxLogoHeight = totalRows*0.28F*puzzlePieceWidth;

        // start calculating the approximate logo size...

        float newLogoHeight = (maxLogoWidth*logoHeight)/logoWidth;
        float newLogoWidth;

        if (newLogoHeight > maxLogoHeight) {
            newLogoHeight = maxLogoHeight;
            newLogoWidth = (logoWidth*maxLogoHeight)/logoHeight;
        } else {
            newLogoWidth = maxLogoWidth;
        }

        float logoImageStartPosition = (float) ((getMeasuredWidth()-(9*puzzlePieceWidth))*0.5);

        // centre the logo in the horizontal direction...

        double logoImageXPosition = (getMeasuredWidth()-newLogoWidth)*0.5;

        // centre the logo in the vertical direction...

        double logoImageYPosition = logoImageStartPosition + (maxLogoHeight-newLogoHeight)*0.5;

        Rect logoRect = new Rect((int) logoImageXPosition, (int) logoImageYPosition, (int) (newLogoWidth+logoImageXPosition), (int) (newLogoHeight+logoImageYPosition));
        canvas.drawBitmap(bitmapGameTitle, null, logoRect, null);		
	}
	
	/**
	 * The list is walked backwards so that removing an item does not shift the items still to be
	 * visited. Each label stays for 24 frames.
	 */
	private void drawAnimatedChainScores(Canvas canvas) {
		// traverse list array in reverse order...
		
        for (int index = animatedChainScores.size() - 1; index >= 0; --index) {
            animatedChainScores.get(index).update();
            animatedChainScores.get(index).draw(canvas);

            if (animatedChainScores.get(index).animationFrameCount >= 24) {
            	animatedChainScores.remove(index);
            }
        }
	}
	
	/**
	 * As soon as any falling piece finishes its 9 frames, isAllowedToDisplay is set on every board
	 * piece, not only on the cell where that piece lands.
	 */
	private void drawNewFallingPuzzlePieces(Canvas canvas) {
		// traverse list array in reverse order...

        for (int index = newFallingPuzzlePieces.size() - 1; index >= 0; --index) {
            newFallingPuzzlePieces.get(index).update();
            newFallingPuzzlePieces.get(index).draw(canvas);

            if (newFallingPuzzlePieces.get(index).animationFrameCount >= 9) {              	
            	newFallingPuzzlePieces.remove(index);

                // set the isAllowedToDisplay flag to true for all puzzle pieces...
                
                for (int row = 0; row < totalRows; ++row) {
                    for (int col = 0; col < totalColumns; ++col) {
                        puzzlePieces[row][col].isAllowedToDisplay = true;                                                                                                             
                    }
                }                 
            }
        }
	}
	
	/**
	 * Discards the board and every pending animation and delay, then calls startGame to build a
	 * new board. It must be called after initializeGame, because startGame relies on the scaled
	 * bitmaps.
	 */
	public void resetGame() {
		Log.i("INFO", "Reset Game!");
		
		// clear all the grid arrays...
		
		for (int row = 0; row < totalRows; ++row) {
			for (int col = 0; col < totalColumns; ++col) {
				puzzleGameTiles[row][col] = null;		
				
				puzzlePieces[row][col] = null;
				
				fallingPuzzlePieces[row][col] = null;
			}
		}
		
		// clear falling puzzle pieces...
		
		for (int index = newFallingPuzzlePieces.size() - 1; index >= 0; --index) {
			newFallingPuzzlePieces.remove(index);
        }		
		
		// clear animated chain scores...
		
		for (int index = animatedChainScores.size() - 1; index >= 0; --index) {
			animatedChainScores.remove(index);
        }
		
		// initialize frame count and boolean variables...
		
		fillHolesFrameCount = 0;
		fillHoles = false;
		
		timer1FrameCount = 0;
		timer2FrameCount = 0;
		timer3FrameCount = 0;
		timer4FrameCount = 0;
		timer5FrameCount = 0;
		timer6FrameCount = 0;
		timer7FrameCount = 0;
		timer8FrameCount = 0;
		timer9FrameCount = 0;
		timer10FrameCount = 0;
		
		timer1WasInvoked = false;
		timer2WasInvoked = false;
		timer3WasInvoked = false;
		timer4WasInvoked = false;
		timer5WasInvoked = false;
		timer6WasInvoked = false;
		timer7WasInvoked = false;
		timer8WasInvoked = false;
		timer9WasInvoked = false;
		timer10WasInvoked = false;
		
		timer1Flag = false;
		timer2Flag = false;
		timer3Flag = false;
		timer4Flag = false;
		timer5Flag = false;
		timer6Flag = false;
		timer7Flag = false;
		timer8Flag = false;
		timer9Flag = false;
		timer10Flag = false;
		
		// Restoring the refill flag matches the initial state. The first frame after the restart
		// runs a refill pass, which finds no holes on the fresh board.
		renewEmptyPuzzlePiecesFrameCount = 0;
		renewEmptyPuzzlePieces = true;
		
		isDisplayBlocked = true;
		onePuzzlePieceIsSelected = false;
		
		animateFallingPuzzlePiecesFrameCount = 0;
		animateFallingPuzzlePieces = false;
		fallingPuzzlePiecesTriggerFlagCount = 0;
		fallingPuzzlePiecesTriggerFlag = false;		
		
		noMoreMovesPossible = false;
		noMoreMovesPossibleFrameCount = 0;
		
		// re-instate a new match...
		
		startGame();		
		
		// garbage collect...
		
		System.gc();		
	}
	
	/**
	 * Gives every cell a new random type under the same no-three-in-a-row rule as the first board.
	 * The existing piece objects and their positions are kept. Each piece is hidden, and a falling
	 * copy starts six cells higher with speedMultiplier set to its second index plus 6.
	 */
	public void reshufflePuzzleBoard() {
		Log.i("INFO", "Reshuffle Puzzle Board (No More Moves Possible)");
		
		Bitmap bitmap = null;
        Bitmap[] bitmapPuzzlePieceShrink = null;

        int puzzlePieceType;

        for (int col = 0; col < totalColumns; ++col) {
            for (int row = 0; row < totalRows; ++row) {
                do {
                    // pick a random tile type (gems/valuables)...
                    puzzlePieceType = getRandomNumber(1, uniquePuzzlePieceCount);                   
                } while ((col >= 2) && puzzlePieces[col - 1][row].puzzlePieceType == puzzlePieceType && puzzlePieces[col - 2][row].puzzlePieceType == puzzlePieceType || (row >= 2) && puzzlePieces[col][row - 1].puzzlePieceType == puzzlePieceType && puzzlePieces[col][row - 2].puzzlePieceType == puzzlePieceType);

                if (tileMap[row][col] == 0) {
                    // blank, empty tile...

                    bitmap = bitmapEmptyTile;
                    puzzlePieceType = 0;
                } else {
                    // map the generated tile type (number) to a bitmap and a bitmap array...

                    bitmap = puzzlePiecesCodeValues.get(puzzlePieceType);
                    bitmapPuzzlePieceShrink = puzzlePiecesShrinkCodeValues.get(puzzlePieceType);
                }
                
                puzzlePieces[col][row].bitmap = bitmap;
                puzzlePieces[col][row].bitmapShrink = bitmapPuzzlePieceShrink;
                puzzlePieces[col][row].puzzlePieceType = puzzlePieceType;

                // set the isAllowedToDisplay flag to false until the falling piece has landed...

                puzzlePieces[col][row].isAllowedToDisplay = false;

                // measure puzzle piece location...

                float puzzlePiecePositionX = (float) ((col * puzzlePieceWidth) + (puzzlePieceWidth * 0.27));
                // With a 113 px cell, y is (int)(−678 + 457.65) = −220, above the top edge of the
                // view.
                float puzzlePiecePositionY = (int) ((-6 * puzzlePieceWidth) + (totalRows * puzzlePieceWidth * 0.45));

                // create a new falling puzzle piece object into an array for display...

                NewFallingPuzzlePiece newFallingPuzzlePiece = new NewFallingPuzzlePiece(this, puzzlePiecePositionX, puzzlePiecePositionY, bitmap);
                newFallingPuzzlePiece.ySpeed = ySpeed;
                newFallingPuzzlePiece.speedMultiplier = row + 6;

                // store the object into the array list...

                newFallingPuzzlePieces.add(newFallingPuzzlePiece);
            }
        }
        	        
        // fillHoles finds no type-11 cells after a reshuffle, but its pass still queues a refill
        // and starts a cascade timer, so another detection round follows. The detectAllMatches
        // call just below runs right away. When it finds no chain it resets the combo, checks for
        // game over and starts the touch-unblock countdown.
        fillHoles = true;
        
        // check for any chains...
        
        detectAllMatches();                
        
        // Touch stays blocked until the countdown that detectAllMatches may have just started
        // clears it 15 frames later.
        isDisplayBlocked = true;
                        
        System.gc();
	}
	
	/**
	 * Each frame does one of two things. If a refill is pending it calls renewEmptyPuzzlePieces;
	 * the threshold of 1 means this happens on the first call. Otherwise it advances every running
	 * cascade timer. A timer that reaches 15 frames stops and runs detectAllMatches. If chains
	 * were removed, moveDirection returns to 1 and fillHoles is requested, which later queues the
	 * next refill and starts the next free timer.
	 */
	public void renewEmptyPiecesOrDetectMatches() {
		// either renew the empty puzzle pieces or run the delay timers that detect new matches...
		
		if (renewEmptyPuzzlePieces) {
			++renewEmptyPuzzlePiecesFrameCount;

	        if (renewEmptyPuzzlePiecesFrameCount >= (float) 1) {
	            renewEmptyPuzzlePieces();

	            renewEmptyPuzzlePieces = false;
	        }
	    } else {
	    	if (timer1Flag) {
	    		++timer1FrameCount;
	    		
	    		if ((float) timer1FrameCount >= 15) {
	    	    	timer1Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	// Timers 2 to 10 repeat timer 1 exactly. Which one runs depends on how many rounds
	    	// have passed since the WasInvoked flags were last cleared.
	    	if (timer2Flag) {
	    		++timer2FrameCount;
	    		
	    		if ((float) timer2FrameCount >= 15) {
	    	    	timer2Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer3Flag) {
	    		++timer3FrameCount;
	    		
	    		if ((float) timer3FrameCount >= 15) {
	    	    	timer3Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer4Flag) {
	    		++timer4FrameCount;
	    		
	    		if (timer4FrameCount >= 15) {
	    	    	timer4Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer5Flag) {
	    		++timer5FrameCount;
	    		
	    		if (timer5FrameCount >= 15) {
	    	    	timer5Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer6Flag) {
	    		++timer6FrameCount;
	    		
	    		if (timer6FrameCount >= 15) {
	    	    	timer6Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer7Flag) {
	    		++timer7FrameCount;
	    		
	    		if ((float) timer7FrameCount >= 15) {
	    	    	timer7Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer8Flag) {
	    		++timer8FrameCount;
	    		
	    		if ((float) timer8FrameCount >= 15) {
	    	    	timer8Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer9Flag) {
	    		++timer9FrameCount;
	    		
	    		if ((float) timer9FrameCount >= 15) {
	    	    	timer9Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    	
	    	if (timer10Flag) {
	    		++timer10FrameCount;
	    		
	    		if ((float) timer10FrameCount >= 15) {
	    	    	timer10Flag = false;
	    	                                        	
	    			if (detectAllMatches()) {	    				
	    				// reset the moveDirection variable to its default state (i.e. 1)...
	    				
	    		        moveDirection = 1;
	    		
	    				// continue checking for chains...
	    			
	    				fillHoles = true;
	    			}	    		    			
	        	}
	    	}
	    }
	}
	
	/**
	 * Works on a copy of the piece types, so the board itself is never changed. For each cell it
	 * tries a swap with each of its four neighbours, asks doChainsExist whether the result has a
	 * chain, and swaps back if not. Cells of type 0 never take part. The first swap that works
	 * ends the search. If none works, the cascade timers are freed and onDraw starts the 50-frame
	 * no-moves countdown with touch blocked.
	 */
	public void identifyIfMovesPossible() {
		// an initially empty int 2D array...
		
		int[][] puzzlePieceTypes = new int[totalRows][totalColumns];
		
		// populate the local puzzlePieceTypes array...
		
		for (int row = 0; row < totalRows; ++row) {
			for (int col = 0; col < totalColumns; ++col) {
				puzzlePieceTypes[row][col] = puzzlePieces[row][col].puzzlePieceType;
			}
		}
		
		// make a dummy swap in each puzzle piece locations of the puzzlePieceTypes 2D array...
		
		boolean isSwapPossible = false;
        for (int row = 0; row < totalRows; ++row) {
            for (int col = 0; col < totalColumns; ++col) {
                // swap row with row-1...

                if (row-1 >= 0) {
                    if (puzzlePieceTypes[row-1][col] != 0 && puzzlePieceTypes[row][col] != 0) {
                        // swap now...

                        int temp = puzzlePieceTypes[row][col];
                        puzzlePieceTypes[row][col] = puzzlePieceTypes[row-1][col];
                        puzzlePieceTypes[row-1][col] = temp;

                        // now, check if a swap yielded a chain...

                        if (doChainsExist(puzzlePieceTypes)) {
                            isSwapPossible = true;
                            // This leaves only the inner loop; the check after that loop ends the
                            // outer loop too. The copy keeps the successful swap, which no longer
                            // matters because the search is over.
                            break;
                        } else {
                            // undo the swap...

                            temp = puzzlePieceTypes[row][col];
                            puzzlePieceTypes[row][col] = puzzlePieceTypes[row-1][col];
                            puzzlePieceTypes[row-1][col] = temp;
                        }
                    }                        
                }

                // swap row with row+1...

                if (row+1 < totalRows) {
                    if (puzzlePieceTypes[row+1][col] != 0 && puzzlePieceTypes[row][col] != 0) {
                        // swap now...

                        int temp = puzzlePieceTypes[row][col];
                        puzzlePieceTypes[row][col] = puzzlePieceTypes[row+1][col];
                        puzzlePieceTypes[row+1][col] = temp;

                        // now, check if a swap yielded a chain...

                        if (doChainsExist(puzzlePieceTypes)) {
                            isSwapPossible = true;
                            break;
                        } else {
                            // undo the swap...

                            temp = puzzlePieceTypes[row][col];
                            puzzlePieceTypes[row][col] = puzzlePieceTypes[row+1][col];
                            puzzlePieceTypes[row+1][col] = temp;
                        }
                    }    
                }

                // swap col with col-1...

                if (col-1 >= 0) {
                    if (puzzlePieceTypes[row][col-1] != 0 && puzzlePieceTypes[row][col] != 0) {
                        // swap now...

                        int temp = puzzlePieceTypes[row][col];
                        puzzlePieceTypes[row][col] = puzzlePieceTypes[row][col-1];
                        puzzlePieceTypes[row][col-1] = temp;

                        // now, check if a swap yielded a chain...

                        if (doChainsExist(puzzlePieceTypes)) {
                            isSwapPossible = true;
                            break;
                        } else {
                            // undo the swap...

                            temp = puzzlePieceTypes[row][col];
                            puzzlePieceTypes[row][col] = puzzlePieceTypes[row][col-1];                    
                            puzzlePieceTypes[row][col-1] = temp;
                        }
                    }
                }

                // swap col with col+1...

                if (col+1 < totalColumns) {
                    if (puzzlePieceTypes[row][col+1] != 0 && puzzlePieceTypes[row][col] != 0) {
                        // swap now...

                        int temp = puzzlePieceTypes[row][col];
                        puzzlePieceTypes[row][col] = puzzlePieceTypes[row][col+1];
                        puzzlePieceTypes[row][col+1] = temp;

                        // now, check if a swap yielded a chain...

                        if (doChainsExist(puzzlePieceTypes)) {
                            isSwapPossible = true;
                            break;
                        } else {
                            // undo the swap...

                            temp = puzzlePieceTypes[row][col];
                            puzzlePieceTypes[row][col] = puzzlePieceTypes[row][col+1];                    
                            puzzlePieceTypes[row][col+1] = temp;
                        }
                    }
                }
            }

            if (isSwapPossible) {
                break;
            }
        }

        if (!isSwapPossible) {
            // no more moves possible...
            
            timer1WasInvoked = false;
    		timer2WasInvoked = false;
    		timer3WasInvoked = false;
    		timer4WasInvoked = false;
    		timer5WasInvoked = false;
    		timer6WasInvoked = false;
    		timer7WasInvoked = false;
    		timer8WasInvoked = false;
    		timer9WasInvoked = false;
    		timer10WasInvoked = false;

            noMoreMovesPossible = true;
            noMoreMovesPossibleFrameCount = 0;

            isDisplayBlocked = true;
        }
	}
	
	/**
	 * Reports whether the grid holds a run of three or more equal nonzero types along either
	 * index. The local lists shadow the fields of the same name, so a probe leaves
	 * detectAllMatches' chain lists untouched. Any recorded run adds at least three entries, so
	 * comparing the list size with 3 is enough.
	 */
	public boolean doChainsExist(int[][] puzzlePieceTypes) {
		// store the indices of the puzzle pieces that make up the detected chains...
		
		List<Integer> chainColumnIndices = new ArrayList<Integer>();
        List<Integer> chainRowIndices = new ArrayList<Integer>();
		
		int puzzlePieceType;
		
		boolean isSwapPossible = false;
		
		// horizontal traversal...
		
		for (int row = 0; row < totalRows; ++row) {
				for (int col = 0; col < totalColumns-2; ++col) {
					puzzlePieceType = puzzlePieceTypes[col][row];
					
					if (puzzlePieceType == 0) {
						// point does not refer to a puzzle piece in the grid; just pass it...
						
						continue;
					}
					
					if (puzzlePieceTypes[col+1][row] == puzzlePieceType && puzzlePieceTypes[col+2][row] == puzzlePieceType) {
						
						do {												
							chainColumnIndices.add(col);
				            chainRowIndices.add(row);
							
							++col;
						} while (col < totalColumns && puzzlePieceTypes[col][row] == puzzlePieceType);				
					} else {
						continue;  
					}		
				}
			}				
			
			// vertical traversal...
			
			for (int col = 0; col < totalColumns; ++col) {
				for (int row = 0; row < totalRows-2; ++row) {
					puzzlePieceType = puzzlePieceTypes[col][row];
					
					if (puzzlePieceType == 0) {
						// point does not refer to a puzzle piece in the grid; just pass it...
						
						continue;
					}
					
					if (puzzlePieceTypes[col][row+1] == puzzlePieceType && puzzlePieceTypes[col][row+2] == puzzlePieceType) {
						
						do {												
							chainColumnIndices.add(col);
				            chainRowIndices.add(row);
							
							++row;
						} while (row < totalRows && puzzlePieceTypes[col][row] == puzzlePieceType);				
					} else {
						continue;  
					}		
				}
			}
			
			if (chainColumnIndices.size() >= 3) {
				isSwapPossible = true;
			}
		
		return isSwapPossible;
	}
	
	/**
	 * Scans along the first index for runs of three or more equal pieces, adds each run's cells to
	 * the chain lists and marks them wasChanged. Types 0, 15 to 20 and 90 never start a run. A run
	 * is skipped when any of its first three cells is already marked, so a piece taken by an
	 * earlier chain in this round is not collected twice.
	 */
	public void detectAllMatchesHorizontal() {
	    // check horizontally and mark all the elements as deleted, if they were part of a chain...	    
	     
	    for (int row = 0; row < totalRows; ++row) {
	        for (int col = 0; col < totalColumns-2; ++col) {
	            if ((puzzlePieces[col][row].puzzlePieceType == 0) ||
	                (puzzlePieces[col][row].puzzlePieceType == 15) ||
	                (puzzlePieces[col][row].puzzlePieceType == 16) ||
	                (puzzlePieces[col][row].puzzlePieceType == 17) ||
	                (puzzlePieces[col][row].puzzlePieceType == 18) ||
	                (puzzlePieces[col][row].puzzlePieceType == 19) ||
	                (puzzlePieces[col][row].puzzlePieceType == 20) ||
	                (puzzlePieces[col][row].puzzlePieceType == 90) ||                        
	                ((puzzlePieces[col][row].puzzlePieceType != puzzlePieces[col+1][row].puzzlePieceType) ||
	                 (puzzlePieces[col+1][row].puzzlePieceType != puzzlePieces[col+2][row].puzzlePieceType) ||
	                 (puzzlePieces[col][row].puzzlePieceType != puzzlePieces[col+2][row].puzzlePieceType))) {
	                // point does not start a chain; just pass it...

	                continue;
	            }

	            if ((puzzlePieces[col][row].wasChanged) ||
	                (puzzlePieces[col+1][row].wasChanged) ||
	                (puzzlePieces[col+2][row].wasChanged)) {
	                // point refers to an already deleted puzzle piece; just pass it...

	                continue;
	            } else {
	            	// conditions met; play a sound...
	            	
	            	matchSound = true;
	            }

	            // Collects cells while the next cell has the same type and is unmarked. For types
	            // 2, 2, 2, 2, 5 starting at first index 1, it adds indices 1 to 4 and stops with
	            // col at 5.
	            do {	                               
	                chainColumnIndices.add(col);
	                chainRowIndices.add(row);

	                puzzlePieces[col][row].wasChanged = true;

	                // measure the number of elements in a chain for the current sweep...

	                if (!chain1Done) {
	                    ++horizontalChainLengths[0];
	                    // The label x is half a cell plus (index − 1) cells, and each later cell
	                    // of the run overwrites it. For the run above with a 113 px cell, the
	                    // label ends at 56.5 + 3 × 113 = 395.5, truncated to 395. y is the board
	                    // top at 4.05 cells plus the second index in cells.
	                    horizontalAnimatedChainScoreX[0] = (int) ((0.5*puzzlePieceWidth) + (col-1)*puzzlePieceWidth);
	                    horizontalAnimatedChainScoreY[0] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));
	                } else if (!chain2Done) {
	                    ++horizontalChainLengths[1];
	                    horizontalAnimatedChainScoreX[1] = (int) ((0.5*puzzlePieceWidth) + (col-1)*puzzlePieceWidth);
	                    horizontalAnimatedChainScoreY[1] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));                   
	                } else if (!chain3Done) {
	                    ++horizontalChainLengths[2];
	                    horizontalAnimatedChainScoreX[2] = (int) ((0.5*puzzlePieceWidth) + (col-1)*puzzlePieceWidth);
	                    horizontalAnimatedChainScoreY[2] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));
	                } else if (!chain4Done) {
	                    ++horizontalChainLengths[3];
	                    horizontalAnimatedChainScoreX[3] = (int) ((0.5*puzzlePieceWidth) + (col-1)*puzzlePieceWidth);
	                    horizontalAnimatedChainScoreY[3] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));
	                }

	                ++col;
	            } while ((col < totalColumns) && (puzzlePieces[col][row].puzzlePieceType == puzzlePieces[col - 1][row].puzzlePieceType) && (!puzzlePieces[col][row].wasChanged));

	            // flag the four chains...

	            if (horizontalChainLengths[0] > 0) {
	                // The slot flags are set only after the run is complete, so all cells of one
	                // run count into the same slot and the next run uses the next slot. Afterwards
	                // col is stepped back by one, so the loop's ++col lands on the cell that ended
	                // the run and lets it start a new run.
	                chain1Done = true;
	            }
	            if (horizontalChainLengths[1] > 0) {
	                chain2Done = true;
	            }
	            if (horizontalChainLengths[2] > 0) {
	                chain3Done = true;
	            }
	            if (horizontalChainLengths[3] > 0) {
	                chain4Done = true;
	            }

	            // re-check the piece that ended the chain...

	            --col;
	        }
	    }	            	       		    
	}
	
	/**
	 * Mirrors detectAllMatchesHorizontal along the second index, with the same exclusions, marking
	 * and slots. Only the label x differs: it is the cell's own column (0.5 cell + index cells)
	 * rather than one cell to the left.
	 */
	public void detectAllMatchesVertical() {
	    // check vertically and mark all the elements as deleted, if they were part of a chain...    
	    
	    for (int col = 0; col < totalColumns; ++col) {
	        for (int row = 0; row < totalRows-2; ++row) {
	            if ((puzzlePieces[col][row].puzzlePieceType == 0) ||
	                (puzzlePieces[col][row].puzzlePieceType == 15) ||
	                (puzzlePieces[col][row].puzzlePieceType == 16) ||
	                (puzzlePieces[col][row].puzzlePieceType == 17) ||
	                (puzzlePieces[col][row].puzzlePieceType == 18) ||
	                (puzzlePieces[col][row].puzzlePieceType == 19) ||
	                (puzzlePieces[col][row].puzzlePieceType == 20) ||
	                (puzzlePieces[col][row].puzzlePieceType == 90) ||                        
	                ((puzzlePieces[col][row].puzzlePieceType != puzzlePieces[col][row+1].puzzlePieceType) ||
	                 (puzzlePieces[col][row+1].puzzlePieceType != puzzlePieces[col][row+2].puzzlePieceType) ||
	                 (puzzlePieces[col][row].puzzlePieceType != puzzlePieces[col][row+2].puzzlePieceType))) {
	                // point does not start a chain; just pass it...

	                continue;
	            }

	            if ((puzzlePieces[col][row].wasChanged) ||
	                (puzzlePieces[col][row+1].wasChanged) ||
	                (puzzlePieces[col][row+2].wasChanged)) {
	                // point refers to an already deleted puzzle piece; just pass it...

	                continue;
	            } else {
	            	// conditions met; play a sound...
	            	
	            	matchSound = true;
	            }

	            do {	                               
	                chainColumnIndices.add(col);
	                chainRowIndices.add(row);

	                puzzlePieces[col][row].wasChanged = true;

	                // measure the number of elements in a chain for the current sweep...

	                if (!chain1Done) {
	                    ++verticalChainLengths[0];
	                    verticalAnimatedChainScoreX[0] = (int) (0.5*puzzlePieceWidth) + col*puzzlePieceWidth;
	                    verticalAnimatedChainScoreY[0] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));
	                } else if (!chain2Done) {
	                    ++verticalChainLengths[1];
	                    verticalAnimatedChainScoreX[1] = (int) (0.5*puzzlePieceWidth) + col*puzzlePieceWidth;
	                    verticalAnimatedChainScoreY[1] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));                   
	                } else if (!chain3Done) {
	                    ++verticalChainLengths[2];
	                    verticalAnimatedChainScoreX[2] = (int) (0.5*puzzlePieceWidth) + col*puzzlePieceWidth;
	                    verticalAnimatedChainScoreY[2] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));
	                } else if (!chain4Done) {
	                    ++verticalChainLengths[3];
	                    verticalAnimatedChainScoreX[3] = (int) (0.5*puzzlePieceWidth) + col*puzzlePieceWidth;
	                    verticalAnimatedChainScoreY[3] = (int) ((totalRows*puzzlePieceWidth*0.45) + (row*puzzlePieceWidth));
	                }

	                ++row;
	            } while ((row < totalRows) && (puzzlePieces[col][row].puzzlePieceType == puzzlePieces[col][row-1].puzzlePieceType) && (!puzzlePieces[col][row].wasChanged));

	            // flag the four chains...

	            if (verticalChainLengths[0] > 0) {
	                chain1Done = true;
	            }
	            if (verticalChainLengths[1] > 0) {
	                chain2Done = true;
	            }
	            if (verticalChainLengths[2] > 0) {
	                chain3Done = true;
	            }
	            if (verticalChainLengths[3] > 0) {
	                chain4Done = true;
	            }

	            // re-check the piece that ended the chain...

	            --row;
	        }
	    }            	       		    
	}
	
	/**
	 * One detection round. It clears the lists, slots and flags, runs both scans, scores each
	 * chain, turns the chain cells into type 11 and starts their shrink, then prepares
	 * fallingPuzzlePieces so the pieces above each hole slide down. It returns true when any cell
	 * was removed. Otherwise it checks for game over, resets the combo and starts the
	 * touch-unblock countdown. Either way it resets the touch cell indices to -1.
	 */
	public boolean detectAllMatches() {		
		chainColumnIndices.clear();
        chainRowIndices.clear();
		
		horizontalChainLengths = new int[4];
        horizontalAnimatedChainScoreX = new int[4];
        horizontalAnimatedChainScoreY = new int[4];
        verticalChainLengths = new int[4];
        verticalAnimatedChainScoreX = new int[4];
        verticalAnimatedChainScoreY = new int[4];
        
        // reset all flags...

        chain1Done = false;
        chain2Done = false;
        chain3Done = false;
        chain4Done = false;
        
        matchSound = false;
        		
		// check horizontal and vertical directions (depending on moveDirection variable, perform horizontal or vertical check first)...
        
        if (moveDirection == 1) {
        	// The slot flags are reset between the two scans so the second direction gets its own
        	// four slots. wasChanged is not reset, so cells taken by the first scan stay excluded
        	// from the second.
        	detectAllMatchesHorizontal();
        	
        	// reset all flags...

            chain1Done = false;
            chain2Done = false;
            chain3Done = false;
            chain4Done = false;
        	
        	detectAllMatchesVertical();
        } else {
        	detectAllMatchesVertical();
        	
        	// reset all flags...

            chain1Done = false;
            chain2Done = false;
            chain3Done = false;
            chain4Done = false;
        	
        	detectAllMatchesHorizontal();
        }
               
        // record the score for all the current chains...

        int chainScoreUnit;
        
        // horizontal...
        
        if (horizontalChainLengths[0] > 0) {
        	// Each chain scores its length × 60 × comboMultiplier. A 3-run with combo 1 gives 180;
        	// a 4-run in the next cascade round, with combo 2, gives 480. A floating label showing
        	// the same amount is queued at the slot's position.
        	chainScoreUnit = horizontalChainLengths[0] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, horizontalAnimatedChainScoreX[0], horizontalAnimatedChainScoreY[0], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        if (horizontalChainLengths[1] > 0) {
            chainScoreUnit = horizontalChainLengths[1] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, horizontalAnimatedChainScoreX[1], horizontalAnimatedChainScoreY[1], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        if (horizontalChainLengths[2] > 0) {
            chainScoreUnit = horizontalChainLengths[2] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, horizontalAnimatedChainScoreX[2], horizontalAnimatedChainScoreY[2], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        if (horizontalChainLengths[3] > 0) {
            chainScoreUnit = horizontalChainLengths[3] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, horizontalAnimatedChainScoreX[3], horizontalAnimatedChainScoreY[3], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        // vertical...
        
        if (verticalChainLengths[0] > 0) {
        	chainScoreUnit = verticalChainLengths[0] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, verticalAnimatedChainScoreX[0], verticalAnimatedChainScoreY[0], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        if (verticalChainLengths[1] > 0) {
            chainScoreUnit = verticalChainLengths[1] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, verticalAnimatedChainScoreX[1], verticalAnimatedChainScoreY[1], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        if (verticalChainLengths[2] > 0) {
            chainScoreUnit = verticalChainLengths[2] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, verticalAnimatedChainScoreX[2], verticalAnimatedChainScoreY[2], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }
        
        if (verticalChainLengths[3] > 0) {
            chainScoreUnit = verticalChainLengths[3] * 60 * comboMultiplier;

            score += chainScoreUnit;
            
            AnimatedChainScore animatedChainScore = new AnimatedChainScore(this, verticalAnimatedChainScoreX[3], verticalAnimatedChainScoreY[3], bitmapEmptyTile, chainScoreUnit);
            animatedChainScores.add(animatedChainScore);
        }                       
        
        // set the wasChanged flag to false for all the elements...
        
        for (int row = 0; row < totalRows; row++) {
            // wasChanged only lasts one round. Clearing it here lets the next round consider every
            // cell again.
            for (int col = 0; col < totalColumns; ++col) {
                puzzlePieces[row][col].wasChanged = false;
            }
        }
        
        // mark the chain pieces as deleted (type 11) and start their shrink animation...
                
        for (int point = 0; point < chainColumnIndices.size(); ++point) {
        	// Type 11 marks a removed cell. Touch handling refuses it, and fillHoles and
        	// renewEmptyPuzzlePieces search for it.
        	puzzlePieces[chainColumnIndices.get(point)][chainRowIndices.get(point)].puzzlePieceType = 11;
            
        	puzzlePieces[chainColumnIndices.get(point)][chainRowIndices.get(point)].animationFrameCount = 0;
        	puzzlePieces[chainColumnIndices.get(point)][chainRowIndices.get(point)].isAllowedToAnimateShrinkage = true;        	
        }                                                               
        
        // data transfer to the falling puzzle pieces array...
        
        for (int row = 0; row < totalRows; ++row) {
            for (int col = 0; col < totalColumns; ++col) {
            	// Every falling copy starts at its board piece's position and does not move.
            	// Removed cells get the empty tile bitmap.
            	fallingPuzzlePieces[row][col].x = puzzlePieces[row][col].x;
                fallingPuzzlePieces[row][col].y = puzzlePieces[row][col].y;
                
                fallingPuzzlePieces[row][col].speedMultiplier = 0;
                fallingPuzzlePieces[row][col].isAllowedToMove = false;
                
                if (puzzlePieces[row][col].puzzlePieceType == 11) {
                	fallingPuzzlePieces[row][col].bitmap = bitmapEmptyTile;
                } else {
                	fallingPuzzlePieces[row][col].bitmap = puzzlePieces[row][col].bitmap;
                }
            }
        } 
        
        // for each line, starting from its last hole, mark the pieces before the holes as moving and set how far they travel (up to four runs of holes)...

        for (int row = totalRows - 1; row >= 0; --row) {
            // For each first index (a screen column), the scan goes from the bottom cell upward to
            // the lowest hole and counts the run of holes above it. Every piece above that run, up
            // to the next hole, is set to move with speedMultiplier equal to the holes counted so
            // far. This repeats for up to four runs of holes, adding each run to the total. Only
            // the lowest hole in each column starts this work.
            boolean holeProcessed = false;

            for (int col = totalColumns - 1; col >= 0; --col) {
                if (puzzlePieces[row][col].puzzlePieceType == 11) {
                    // count the first run of holes...

                    int firstHoles = 0;
                    while (true) {
                        int holeIndex = col - firstHoles;
                        if (holeIndex < 0 || puzzlePieces[row][holeIndex].puzzlePieceType != 11) {
                            break;
                        }
                        ++firstHoles;
                    }

                    // For example, with a hole at 7, a piece at 6, a hole at 5 and pieces at 0 to
                    // 4, the piece at 6 gets speedMultiplier 1 and pieces 0 to 4 get 2.
                    int firstOffset = 1;
                    secondRun: while (true) {
                        int index = col - firstHoles - firstOffset + 1;
                        if (index < 0) {
                            break;
                        }

                        if (puzzlePieces[row][index].puzzlePieceType != 11) {
                            fallingPuzzlePieces[row][index].isAllowedToMove = true;
                            fallingPuzzlePieces[row][index].speedMultiplier = firstHoles;
                            ++firstOffset;
                            continue;
                        }

                        // count the second run of holes...

                        int secondHoles = 0;
                        while (true) {
                            int holeIndex = col - secondHoles - firstHoles - firstOffset + 1;
                            if (holeIndex < 0 || puzzlePieces[row][holeIndex].puzzlePieceType != 11) {
                                break;
                            }
                            ++secondHoles;
                        }

                        int secondOffset = 1;
                        int secondRunEnd;
                        int secondIndex;
                        while (true) {
                            secondRunEnd = col - secondHoles;
                            secondIndex = secondRunEnd + 1 - firstHoles - firstOffset + 1 - secondOffset;
                            if (secondIndex < 0) {
                                break secondRun;
                            }
                            if (puzzlePieces[row][secondIndex].puzzlePieceType == 11) {
                                break;
                            }
                            fallingPuzzlePieces[row][secondIndex].isAllowedToMove = true;
                            fallingPuzzlePieces[row][secondIndex].speedMultiplier = firstHoles + secondHoles;
                            ++secondOffset;
                        }

                        // count the third run of holes...

                        int thirdHoles;
                        for (thirdHoles = 0; secondIndex - thirdHoles >= 0
                                && puzzlePieces[row][secondRunEnd - firstHoles - firstOffset + 1 - thirdHoles].puzzlePieceType == 11; ++thirdHoles) {}

                        int thirdOffset = 1;
                        while (true) {
                            int thirdIndex = secondIndex - thirdOffset - thirdHoles + 1;
                            if (thirdIndex < 0) {
                                break;
                            }
                            if (puzzlePieces[row][thirdIndex].puzzlePieceType != 11) {
                                fallingPuzzlePieces[row][thirdIndex].isAllowedToMove = true;
                                fallingPuzzlePieces[row][thirdIndex].speedMultiplier = firstHoles + secondHoles + thirdHoles;
                                ++thirdOffset;
                                continue;
                            }

                            // count the fourth run of holes...

                            int fourthHoles = 0;
                            while (true) {
                                int holeIndex = secondIndex - thirdHoles + 1 - thirdOffset - fourthHoles;
                                if (holeIndex < 0 || puzzlePieces[row][holeIndex].puzzlePieceType != 11) {
                                    break;
                                }
                                ++fourthHoles;
                            }

                            int fourthOffset = 1;
                            while (true) {
                                int fourthIndex = secondIndex - thirdHoles + 1 - thirdOffset - fourthHoles + 1 - fourthOffset;
                                if (fourthIndex < 0 || puzzlePieces[row][fourthIndex].puzzlePieceType == 11) {
                                    break;
                                }
                                fallingPuzzlePieces[row][fourthIndex].isAllowedToMove = true;
                                fallingPuzzlePieces[row][fourthIndex].speedMultiplier = firstHoles + secondHoles + thirdHoles + fourthHoles;
                                ++fourthOffset;
                            }
                            break;
                        }
                        break;
                    }
                    holeProcessed = true;
                }

                if (holeProcessed) {
                    break;
                }
            }
        }
        
        // moving pieces followed by an empty tile (type 0) travel one extra step...

        for (int row = 0; row < totalRows; ++row) {
            for (int col = 0; col < totalColumns; ++col) {
                if (fallingPuzzlePieces[row][col].isAllowedToMove) {
                    if ((col + 1) < totalColumns && puzzlePieces[row][col + 1].puzzlePieceType == 0) {
                        fallingPuzzlePieces[row][col].speedMultiplier += 1;
                    }
                }
            }
        }
        
        // reset touch cell position...
        
        startTouchCellRowIndex = -1;
        startTouchCellColumnIndex = -1;
        finishTouchCellRowIndex = -1;
        finishTouchCellColumnIndex = -1;
        
        // start falling puzzle pieces animation...
        
        fallingPuzzlePiecesTriggerFlagCount = 0;
        fallingPuzzlePiecesTriggerFlag = true;
        
        // report whether chains were found...
        
        if ((chainColumnIndices.size() > 0) && (chainRowIndices.size() > 0)) {      	
        	// matchSound is always true when cells were collected, because both scans set it
        	// before adding any cell. The sound plays once per round and comboMultiplier rises by
        	// one.
        	if (matchSound) {
        		puzzleGameFragment.playSound(3);
        		
        		++comboMultiplier;
        	}
        	
        	return true;      	        	
        } else {
        	// check if game is over...
        	
        	checkGameCompletion();
        	
        	// reset the combo attack...
        	
        	comboMultiplier = 1;        	
        	
        	// unblock screen touch after a delay...
        	
        	isDisplayBlockedTrigger = true;
            // A round without chains means the board has settled. Game over is checked only at
            // this point, so the cascades of a last move finish scoring first. The countdown in
            // onDraw re-enables touch 15 frames later and then looks for a possible move.
            isDisplayBlockedTriggerFrameCount = 0;    
        	
            return false;
        } 
	}
	
	/**
	 * Runs every frame. While a swap animates, it advances all pieces for 9 frames and then
	 * commits the swap in the grid. If either moved piece now forms a chain, the move is spent and
	 * detection starts. Otherwise the references are swapped back, the pieces are left drawn in
	 * their swapped places, and the undo animation carries them home.
	 */
	public void swapPuzzlePieces() {
		// if true, check if swap between puzzle pieces has really occured...
		
		if (swapAnimationInProgress) {
			++swapAnimationFrameCount;
			
			if (swapAnimationFrameCount <= 9) {
				// continue moving the sprites...
				
				for (int col = 0; col < totalColumns; ++col) {
					for (int row = 0; row < totalRows; ++row) {
						puzzlePieces[col][row].update();
					}
				}
			} else {
				// halt all the puzzle pieces...
				
				swapAnimationFrameCount = 0;
				swapAnimationInProgress = false;
				
				// all puzzle pieces are now deselected...
                                    
                onePuzzlePieceIsSelected = false;               
                
                // Both pieces are deselected before the references are swapped, so the flags are
                // cleared on the pieces the player touched.
                puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].isSelected = false;
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].isSelected = false;
                
                // first, swap the actual array positions of the sprites...
				
				PuzzlePiece tempPuzzlePiece = puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex];
				// Swapping the references makes each cell of the array hold the piece now drawn
				// there. Each piece then gets the exact recorded coordinates of its new cell.
				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex] = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex];
				puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex] = tempPuzzlePiece;
				
				// second, reset the sprites to their correct row and column position coordinates...
				
				puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = finishTouchCellX;
				puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = finishTouchCellY;
				
				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = startTouchCellX;
				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = startTouchCellY;
				
				// third, check if a potential swap yields chains...
				
				if (chainExistsStartCell() || chainExistsFinishCell()) {
					// a potential swap yields a chain...
					
					puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'x';
                    puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'x';
                    
                    // A successful swap frees all ten cascade timers for the rounds that follow,
                    // costs one move, and runs detection right away. fillHoles is requested
                    // whatever detection returns.
                    timer1WasInvoked = false;
            		timer2WasInvoked = false;
            		timer3WasInvoked = false;
            		timer4WasInvoked = false;
            		timer5WasInvoked = false;
            		timer6WasInvoked = false;
            		timer7WasInvoked = false;
            		timer8WasInvoked = false;
            		timer9WasInvoked = false;
            		timer10WasInvoked = false;
					
					// decrement the move count...
					
					--moveCount;
					
					// remove the chains and start filling the holes...
					
					detectAllMatches();
					
					fillHoles = true;
				} else {
					// undo the swap...
					
					PuzzlePiece temp = puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex];
					// Puts the references back so each cell holds its original piece again. Each
					// piece gets the coordinates of the other cell, where it is currently drawn,
					// and its direction letter is reversed, so the undo animation carries it home.
					puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex] = puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex];
					puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex] = temp;
					
					// to retain the correct x and y position coordinates, also reset them...
					
					puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = finishTouchCellX;
					puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = finishTouchCellY;
					
					puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = startTouchCellX;
					puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = startTouchCellY;
					
					// switch the moving directions for each sprite...
					
					if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'a') {
						puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'd';
					} else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'd') {
						puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'a';
					} else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 'w') {
						puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 's';
					} else if (puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection == 's') {
						puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'w';
					}
					
					if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'a') {
						puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'd';
					} else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'd') {
						puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'a';
					} else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 'w') {
						puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 's';
					} else if (puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection == 's') {
						puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'w';
					}
					
					// Starts the 9-frame return animation and plays the swap-rejected sound.
					undoSwapAnimationFrameCount = 0;					
					undoSwapAnimationInProgress = true;
					
					puzzleGameFragment.playSound(2);
				}
			}
		}
	}
	
	/**
	 * Counts the start cell plus its unbroken run of equal neighbours along the second index in
	 * both directions, then separately along the first index. Three or more in either line is a
	 * chain. For example, types 4, 4, [4], 5 along the second index count 3 and return true. The
	 * two lines are never added together, so two equal pieces on each axis do not count.
	 */
	public boolean chainExistsStartCell() {
		int currentDisplayChain = 1;
		int depth = 1;
		
		while (startTouchCellColumnIndex-depth >= 0 && puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex-depth].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		depth = 1;
        
		while (startTouchCellColumnIndex+depth < totalColumns && puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex+depth].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		if (currentDisplayChain >= 3) {
			return true;
		} else {
			currentDisplayChain = 1;
			depth = 1;
		}
		
		while (startTouchCellRowIndex-depth >= 0 && puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex-depth][startTouchCellColumnIndex].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		depth = 1;
        
		while (startTouchCellRowIndex+depth < totalColumns && puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].puzzlePieceType == puzzlePieces[startTouchCellRowIndex+depth][startTouchCellColumnIndex].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		if (currentDisplayChain >= 3) {
			return true;
		} else {
			return false;
		}			
	}
	
	/**
	 * The same test for the finish cell, which now holds the piece moved from the start cell.
	 */
	public boolean chainExistsFinishCell() {
		int currentDisplayChain = 1;
		int depth = 1;
		
		while (finishTouchCellColumnIndex-depth >= 0 && puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex-depth].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		depth = 1;
        
		while (finishTouchCellColumnIndex+depth < totalColumns && puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex+depth].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		if (currentDisplayChain >= 3) {
			return true;
		} else {
			currentDisplayChain = 1;
			depth = 1;
		}
		
		while (finishTouchCellRowIndex-depth >= 0 && puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex-depth][finishTouchCellColumnIndex].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		depth = 1;
        
		while (finishTouchCellRowIndex+depth < totalColumns && puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].puzzlePieceType == puzzlePieces[finishTouchCellRowIndex+depth][finishTouchCellColumnIndex].puzzlePieceType) {
			++currentDisplayChain;
			++depth;
		}
		
		if (currentDisplayChain >= 3) {
			return true;
		} else {
			return false;
		}				
	}
	
	/**
	 * Plays the 9-frame return of a rejected swap. It then sets both pieces exactly on their
	 * cells, clears their direction letters and the touch indices, and starts the 15-frame
	 * countdown that re-enables touch.
	 */
	public void undoSwapPuzzlePieces() {
		if (undoSwapAnimationInProgress) {
			++undoSwapAnimationFrameCount;
			
			if (undoSwapAnimationFrameCount <= 9) {
				// continue moving the sprites...
				
				for (int col = 0; col < totalColumns; ++col) {
					for (int row = 0; row < totalRows; ++row) {
						puzzlePieces[col][row].update();
					}
				}
			} else {
				// halt all the puzzle pieces...
				
				undoSwapAnimationFrameCount = 0;
				undoSwapAnimationInProgress = false;
				
				// reset the sprite properties...
				
				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].moveDirection = 'x';
                puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].moveDirection = 'x';
                
                // reset the finish and start touch cell x and y coordinates...
                
				puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].x = finishTouchCellX;
				puzzlePieces[finishTouchCellRowIndex][finishTouchCellColumnIndex].y = finishTouchCellY;
				
				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].x = startTouchCellX;
				puzzlePieces[startTouchCellRowIndex][startTouchCellColumnIndex].y = startTouchCellY;
				
				// set the pointer back to default value...
				
				isDisplayBlocked = true;
				isDisplayBlockedTrigger = true;
				isDisplayBlockedTriggerFrameCount = 0;
				
				startTouchCellRowIndex = -1;
				startTouchCellColumnIndex = -1;
				finishTouchCellRowIndex = -1;
				finishTouchCellColumnIndex = -1;										
			}
		}		
	}
	
	/**
	 * Refills every type-11 cell with a random type, hides it and queues a falling piece that
	 * drops from above the board. It expects fillHoles to have already moved the holes to the top
	 * of each column. The k-th hole found from the bottom gets a piece starting k cells above the
	 * board's top edge. New types are not checked against their neighbours, so a refill can form
	 * chains that the next timed round removes.
	 */
	public void renewEmptyPuzzlePieces() {       
        for (int row = totalRows - 1; row >= 0; --row) {
            // reset the parameters that control the animation of the generated falling puzzle pieces...
            
            boolean firstHole = false;
            int holeCount = 0;
            int fallSpeedMultiplier = 0;

            // Scans from the bottom up, so the first hole found is the lowest one in the column.
            for (int col = totalColumns - 1; col >= 0; --col) {
                // check if pointer is referring to a deleted puzzle piece...

                if (puzzlePieces[row][col].puzzlePieceType == 11) {
                    // a hole was found; generate a new random puzzle piece...

                    int randomPuzzlePieceType = getRandomNumber(1, uniquePuzzlePieceCount);
                    
                    Bitmap bitmap = puzzlePiecesCodeValues.get(randomPuzzlePieceType);
                    Bitmap[] bitmapShrink = puzzlePiecesShrinkCodeValues.get(randomPuzzlePieceType);
                    
                    // update the puzzle piece grid array...

                    puzzlePieces[row][col].puzzlePieceType = randomPuzzlePieceType;
                    puzzlePieces[row][col].bitmap = bitmap;
                    puzzlePieces[row][col].bitmapShrink = bitmapShrink;

                    // hide the new puzzle piece until its falling animation has finished...

                    puzzlePieces[row][col].isAllowedToDisplay = false;

                    // distance of the hole from the last column...

                    int columnsFromEnd = col <= 8 ? 8 - col : 0;

                    // the first hole found decides the falling distance of the whole sequence...

                    if (!firstHole) {
                        // The lowest hole sets the multiplier for the whole column. With col as
                        // the second index this equals col + 1, so if holes fill indices 0 and 1,
                        // both new pieces get 2.
                        fallSpeedMultiplier = totalColumns - columnsFromEnd;
                        firstHole = true;
                    }

                    ++holeCount;

                    // Stacks new pieces upward from the board top. With a 113 px cell, the first
                    // piece starts at (int)(457.65 − 113) = 344 and the second at 231. x comes
                    // from the first index, the same as for board pieces.
                    float animationSpriteY = (int) ((-holeCount * puzzlePieceWidth) + (totalRows * puzzlePieceWidth * 0.45));

                    NewFallingPuzzlePiece fallingPuzzlePiece = new NewFallingPuzzlePiece(this, (float) ((row * puzzlePieceWidth) + (puzzlePieceWidth * 0.27)), animationSpriteY, bitmap);
                    fallingPuzzlePiece.ySpeed = puzzlePieceWidth / 9;
                    fallingPuzzlePiece.speedMultiplier = fallSpeedMultiplier;
                    fallingPuzzlePiece.isTriggered = false;
                    fallingPuzzlePiece.triggerFrameCount = 0;
                    // Trigger thresholds are staggered by hole count: 2 for the first piece, 4 for
                    // the second, and 3 for every later one.
                    fallingPuzzlePiece.triggerFrameCountThreshold = holeCount * 2;

                    // if the hole count reaches three, the trigger threshold is capped at three...

                    if (holeCount >= 3) {
                        fallingPuzzlePiece.triggerFrameCountThreshold = 3;
                    }

                    newFallingPuzzlePieces.add(fallingPuzzlePiece);
                }
            }
        }
	}
	
	/**
	 * 15 frames after being requested, moves every type-11 cell upward in its column. It swaps the
	 * hole's type and bitmaps with the cell above, or with the cell two above when the tile above
	 * has isVisible 0. Only data moves; the piece objects and their coordinates stay put. Because
	 * the scan runs bottom-up, a hole moved up is visited again and keeps climbing. Holes at 6 and
	 * 7 under pieces at 0 to 5 end up at 0 and 7 after one pass and at 0 and 1 after two passes.
	 * The 12 passes lift up to 12 such runs.
	 */
	public void fillHoles() {       
		if (fillHoles) {
			++fillHolesFrameCount;

	        if ((float) fillHolesFrameCount >= 15) {
	            // stop the next time the fillHole is called...

	            fillHolesFrameCount = 0;
	            fillHoles = false;

	            // move the holes upwards by swapping them with the visible cells above...

	            for (int sweep = 0; sweep < 12; ++sweep) {
	                for (int col = totalColumns-1; col >= 0; col--) {
	                    for (int row = totalRows-1; row >= 0; row--) {
	                    	if (puzzlePieces[col][row].puzzlePieceType == 11) {                                   
		                        if (row-1 >= 0) {
		                        	if (puzzleGameTiles[col][row-1].isVisible != 0) {
		                        		int tempGemPieceType = puzzlePieces[col][row].puzzlePieceType;
			                            Bitmap tempBitmap = puzzlePieces[col][row].bitmap;
			                            Bitmap[] tempBitmapShrink = puzzlePieces[col][row].bitmapShrink;
			                            
			                            int aboveGemPieceType = puzzlePieces[col][row-1].puzzlePieceType;
			                            Bitmap aboveBitmap = puzzlePieces[col][row-1].bitmap;
			                            Bitmap[] aboveBitmapShrink = puzzlePieces[col][row-1].bitmapShrink;
			
			                            puzzlePieces[col][row-1].bitmap = tempBitmap;
			                            puzzlePieces[col][row-1].bitmapShrink = tempBitmapShrink;
			                            puzzlePieces[col][row-1].puzzlePieceType = tempGemPieceType;
			
			                            puzzlePieces[col][row].bitmap = aboveBitmap;
			                            puzzlePieces[col][row].bitmapShrink = aboveBitmapShrink;
			                            puzzlePieces[col][row].puzzlePieceType = aboveGemPieceType;
		                        	} else if (row-2 >= 0) {
		                        		if (puzzleGameTiles[col][row-2].isVisible != 0) {
		                        			int tempGemPieceType = puzzlePieces[col][row].puzzlePieceType;
				                            Bitmap tempBitmap = puzzlePieces[col][row].bitmap;
				                            Bitmap[] tempBitmapShrink = puzzlePieces[col][row].bitmapShrink;
				                            
				                            int aboveGemPieceType = puzzlePieces[col][row-2].puzzlePieceType;
				                            Bitmap aboveBitmap = puzzlePieces[col][row-2].bitmap;
				                            Bitmap[] aboveBitmapShrink = puzzlePieces[col][row-2].bitmapShrink;
				
				                            puzzlePieces[col][row-2].bitmap = tempBitmap;
				                            puzzlePieces[col][row-2].bitmapShrink = tempBitmapShrink;
				                            puzzlePieces[col][row-2].puzzlePieceType = tempGemPieceType;
				
				                            puzzlePieces[col][row].bitmap = aboveBitmap;
				                            puzzlePieces[col][row].bitmapShrink = aboveBitmapShrink;
				                            puzzlePieces[col][row].puzzlePieceType = aboveGemPieceType;
		                        		}
		                        	}
		                        }                                    
	                    	}
	                    }
	                }
	            }

	            // reset the renewal of the puzzle pieces...
	            
	            renewEmptyPuzzlePiecesFrameCount = 0;
	            // A refill is queued for the next renewEmptyPiecesOrDetectMatches call, and the
	            // first unused timer is started. If all ten have been used, no timer starts and no
	            // further detection round is scheduled from here.
	            renewEmptyPuzzlePieces = true;

	            if (!timer1WasInvoked) {
	            	timer1WasInvoked = true;    
	                timer1Flag = true;
	                timer1FrameCount = 0;
	            } else if (!timer2WasInvoked) {
	            	timer2WasInvoked = true;    
	                timer2Flag = true;
	                timer2FrameCount = 0;    
	            } else if (!timer3WasInvoked) {
	            	timer3WasInvoked = true;    
	                timer3Flag = true;
	                timer3FrameCount = 0;
	            } else if (!timer4WasInvoked) {
	            	timer4WasInvoked = true;    
	                timer4Flag = true;
	                timer4FrameCount = 0;
	            } else if (!timer5WasInvoked) {
	            	timer5WasInvoked = true;    
	                timer5Flag = true;
	                timer5FrameCount = 0;
	            } else if (!timer6WasInvoked) {
	            	timer6WasInvoked = true;    
	                timer6Flag = true;
	                timer6FrameCount = 0;
	            } else if (!timer7WasInvoked) {
	            	timer7WasInvoked = true;    
	                timer7Flag = true;
	                timer7FrameCount = 0;    
	            } else if (!timer8WasInvoked) {
	            	timer8WasInvoked = true;    
	                timer8Flag = true;
	                timer8FrameCount = 0;
	            } else if (!timer9WasInvoked) {
	            	timer9WasInvoked = true;    
	                timer9Flag = true;
	                timer9FrameCount = 0;
	            } else if (!timer10WasInvoked) {
	            	timer10WasInvoked = true;    
	                timer10Flag = true;
	                timer10FrameCount = 0;
	            }
	        }
	    } 
	}
	
	/**
	 * Ends the game once the move budget is used up. It marks the game over, plays the game-over
	 * sound, requests the leaderboard rank and asks the fragment to show the summary with the
	 * final score. detectAllMatches calls it only when a round finds no chain.
	 */
	public void checkGameCompletion() {
		// check the move count...
		
		if (moveCount <= 0) {
			// set the game to over and update the flags...
			
			gameOverStatus = 1;
			isGameOver = true;
			
			// play a gameOver sound...
			
			puzzleGameFragment.playSound(4);		
			
			Log.i("INFO", "-------------------------");
			Log.i("INFO", "Current Score : " + score);
			Log.i("INFO", "-------------------------");
			
			// get leaderboard rank...
			
			getLeaderboardRank();
			
			// display gameOver screen...
			
			puzzleGameFragment.displayGameSummaryScreen(score);
		} 
	}
	
	/**
	 * Pixels per density-independent pixel, used to size the text and to place the no-moves
	 * message.
	 */
	public float getDisplayDensity() {
		return getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Returns a uniform integer from min to max inclusive. With 1 and 6, Math.random() in [0, 1)
	 * gives 1.0 up to just under 7.0, which floors to 1 through 6.
	 */
	public int getRandomNumber(int min, int max) {
		return (int) Math.floor((Math.random() * (max - min + 1)) + min);
	}
	
	/**
	 * Sends the final score, the app id, and the stored user email and location id as encoded
	 * query parameters in a GET request queued on the shared Volley queue. The reply's rank,
	 * totalScore and dailyHighScore are passed to the fragment as strings. Any parse or network
	 * failure shows three dashes instead.
	 */
	public void getLeaderboardRank() {
		Log.i("INFO", "Get Leaderboard Rank");
		
		// read the saved user preferences to get user's email address and selected locationId...
		
		SharedPreferences sharedPreferences = getContext().getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);			
		String userEmail = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
		String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");			
		
		// formulate a web service URL...
		
		String webServiceUrl = "https://leaderboard.example/ws/mobile/getleaderboardrank.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmail) + "&score=" + score + "&locationid=" + Uri.encode(locationId);
		
		// create volley response listener and error listeners...
		
		Response.Listener<JSONObject> webServiceListener = new Response.Listener<JSONObject>() {
		
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Get Leaderboard Rank) = [" + response.toString() + "]");
				
				// parse the response and update the leaderboard information...
				
				try {					
				    // getInt throws JSONException when a field is missing or not numeric, so an
				    // incomplete reply falls back to the dashes.
				    int mRank = response.getInt("rank");
				    int mScore = response.getInt("totalScore");
				    int mDailyHighScore = response.getInt("dailyHighScore");
					
					puzzleGameFragment.updateLeaderboardStatistics(String.valueOf(mRank), String.valueOf(mScore), String.valueOf(mDailyHighScore));
				} catch (JSONException jsonEx) {
					Log.i("INFO", "Error Parsing JSON (Get Leaderboard Rank)... Message [" + jsonEx.getMessage() + "]");
					
					puzzleGameFragment.updateLeaderboardStatistics("---", "---", "---");
				}
			}
		
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Leaderboard Rank)... Error Message [" + error.getMessage() + "]");
				
				// show blank output...
				
				puzzleGameFragment.updateLeaderboardStatistics("---", "---", "---");
			}
		};
		
		// create a json object request...
		
		JsonObjectRequest objectRequest = new JsonObjectRequest(webServiceUrl, null, webServiceListener, errorListener);
		// Caching is turned off so each game over fetches a fresh rank for the new score.
		objectRequest.setShouldCache(false);
		
		// add this request to the http request queue...
		
		AppManager.getInstance().httpRequestQueue.add(objectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");						
	}
}
