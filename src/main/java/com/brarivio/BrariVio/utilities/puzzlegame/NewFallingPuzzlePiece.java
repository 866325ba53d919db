package com.brarivio.BrariVio.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * New piece dropping into the board from above, after a refill or a reshuffle. It lands after 9
 * moving frames, and GameView then removes it.
 */
public class NewFallingPuzzlePiece {
	
	GameView gameView;
	
	float x;
	float y;
	
	float ySpeed;
	
	/**
	 * Number of cells to fall: each of the 9 moving frames moves ySpeed * speedMultiplier.
	 */
	int speedMultiplier;
	
	/**
	 * A refill starts each piece after a short delay of triggerFrameCountThreshold frames. A
	 * reshuffle sets none of these, so the piece moves at once.
	 */
	boolean isTriggered;
	int triggerFrameCount;
	int triggerFrameCountThreshold;
	
	// number of frames moved so far...
	
	int animationFrameCount;
	
	Bitmap bitmap;
	
	public NewFallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {
		this.gameView = gameView;
		this.x = x;
		this.y = y;
		this.bitmap = bitmap;
		
		speedMultiplier = 0;
		// By default the piece is triggered with a threshold of 0, so it moves on its first
		// update. A refill clears isTriggered to add a delay.
		isTriggered = true;
		triggerFrameCount = 0;
		triggerFrameCountThreshold = 0;
		animationFrameCount = 0;
	}
	
	public void update() {
		if (!isTriggered) {
			++triggerFrameCount;
			
			// Because the test is >=, thresholds of 0 and 1 both start the piece after one waiting
			// update.
			if (triggerFrameCount >= triggerFrameCountThreshold) {
				isTriggered = true;
			}
		} else {
			y += ySpeed * speedMultiplier;
			
			// Only moving frames are counted. GameView uses this count to detect landing after 9.
			++animationFrameCount;
		}
	}
	
	/**
	 * Draws nothing while the piece waits for its start delay.
	 */
	public void draw(Canvas canvas) {
		// No bitmap is drawn until the delay ends, so waiting pieces stay invisible above the
		// board.
		if (isTriggered) {
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}
}
