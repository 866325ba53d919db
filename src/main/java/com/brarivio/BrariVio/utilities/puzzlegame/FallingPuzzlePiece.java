package com.brarivio.BrariVio.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Copy of a board cell drawn while the pieces above the holes fall into them (9 frames).
 */
public class FallingPuzzlePiece {
	
	GameView gameView;
	
	float x;
	float y;
	
	float ySpeed;
	
	/**
	 * Number of cells to fall: each of the 9 frames moves ySpeed * speedMultiplier.
	 */
	int speedMultiplier;
	
	boolean isAllowedToMove;
	
	Bitmap bitmap;
	
	public FallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {
		this.gameView = gameView;
		this.x = x;
		this.y = y;
		this.bitmap = bitmap;
		
		speedMultiplier = 0;
		// The piece stays in place until GameView allows movement and sets speedMultiplier. With a
		// multiplier of 0 it would not move anyway.
		isAllowedToMove = false;
	}
	
	public void update() {
		if (isAllowedToMove) {
			// Example: with ySpeed at a ninth of a 90 px cell (10 px) and multiplier 2, the piece
			// moves 20 px per frame and 180 px, two cells, in 9 frames.
			y += ySpeed * speedMultiplier;
		}
	}
	
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, null);
	}
}
