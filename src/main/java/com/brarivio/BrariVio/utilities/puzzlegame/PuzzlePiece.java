package com.brarivio.BrariVio.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One cell of the board. GameView swaps these objects in its grid when pieces are swapped, and
 * moves only type and bitmaps between them when holes are filled.
 */
public class PuzzlePiece {
	
	GameView gameView;
	
	// top-left draw position...
	
	float x;
	float y;
	
	// pixels moved per update() frame while swapping...
	
	float xSpeed;
	float ySpeed;
	
	// size of the cell (the puzzle piece width)...
	
	int realWidth;
	
	/**
	 * 0 is outside the board, 1 to 6 are the piece kinds and 11 is a removed piece (a hole).
	 */
	int puzzlePieceType;
	
	boolean isSelected;
	
	/**
	 * 'a' moves left, 'd' right, 'w' up, 's' down; 'x' does not move.
	 */
	char moveDirection;
	
	Bitmap bitmap;
	
	/**
	 * Sixteen frames: 0 to 14 shrink the piece, 15 is the empty tile.
	 */
	Bitmap[] bitmapShrink;
	
	// scratch flag for the chain scans...
	
	boolean wasChanged;
	
	// index of the shrink frame to draw next...
	
	int animationFrameCount;
	boolean isAllowedToAnimateShrinkage;
	
	/**
	 * Cleared while a refilled piece is still falling into place, so only the falling copy shows.
	 */
	boolean isAllowedToDisplay;
	
	public PuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap, Bitmap[] bitmapShrink, int puzzlePieceType) {
		this.gameView = gameView;
		this.x = x;
		this.y = y;
		this.bitmap = bitmap;
		this.bitmapShrink = bitmapShrink;
		this.puzzlePieceType = puzzlePieceType;
		
		// A new piece starts idle: not moving, not shrinking, shown with its full bitmap.
		isSelected = false;
		moveDirection = 'x';
		wasChanged = false;
		animationFrameCount = 0;
		isAllowedToAnimateShrinkage = false;
		isAllowedToDisplay = true;
	}
	
	/**
	 * True when the touch point lies in this piece's square.
	 */
	public boolean onTouch(float touchX, float touchY) {
		// The bounds are half-open, so a touch on the shared edge of two cells belongs only to the
		// right or lower one. realWidth starts at 0, which matches no touch, so it must be set
		// first.
		return (touchX >= x) && (touchX < x + realWidth) && (touchY >= y) && (touchY < y + realWidth);
	}
	
	/**
	 * Moves one step in the move direction; called for 9 frames per swap or undo.
	 */
	public void update() {
		// xSpeed and ySpeed default to 0, so a piece whose speeds were never set stays where it
		// is.
		switch (moveDirection) {
			case 'a':
				x -= xSpeed;
				break;
			case 'd':
				x += xSpeed;
				break;
			case 'w':
				y -= ySpeed;
				break;
			case 's':
				y += ySpeed;
				break;
			default:
				// 'x'; no movement...
				break;
		}
	}
	
	/**
	 * Draws the piece, or the next shrink frame while it is a hole. A piece hidden until its
	 * falling copy lands draws nothing.
	 */
	public void draw(Canvas canvas) {
		if (!isAllowedToDisplay) {
			return;
		}
		
		// Holes filled by fillHoles take another piece's type and bitmaps but keep the flag, so
		// the shrink is only shown while the piece is still a hole.
		if (puzzlePieceType != 11) {
			isAllowedToAnimateShrinkage = false;
		}
		
		if (isAllowedToAnimateShrinkage) {
			// animationFrameCount must stay below bitmapShrink.length, which holds 16 frames.
			Bitmap frame = bitmapShrink[animationFrameCount];
			
			// centre the smaller frame in the cell...
			
			float offsetX = (realWidth - frame.getWidth()) * 0.5F;
			float offsetY = (realWidth - frame.getHeight()) * 0.5F;
			
			canvas.drawBitmap(frame, x + offsetX, y + offsetY, null);
			
			// stay on the last frame (the empty tile) once the shrink has finished...
			
			if (animationFrameCount < bitmapShrink.length - 1) {
				++animationFrameCount;
			}
		} else {
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}
}
