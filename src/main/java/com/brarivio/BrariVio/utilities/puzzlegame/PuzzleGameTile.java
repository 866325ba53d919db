package com.brarivio.BrariVio.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Background tile of one board cell. Cells outside the board (type 0) are not visible.
 */
public class PuzzleGameTile {
	
	/**
	 * Package-private so GameView can set it; holes (type 11) still count as board cells here.
	 */
	GameView gameView;
	
	float x;
	float y;
	
	Bitmap bitmapTile;
	
	/**
	 * 0 for a cell outside the board, 1 otherwise. fillHoles uses it to skip over gaps.
	 */
	int isVisible;
	
	/**
	 * isBigTile marks the bottom edge of the board. The tile bitmaps are all scaled to the piece
	 * width, so it does not change how the tile is drawn.
	 */
	public PuzzleGameTile(GameView gameView, float x, float y, Bitmap bitmapTile, int puzzlePieceType, boolean isBigTile) {
		this.gameView = gameView;
		this.x = x;
		this.y = y;
		this.bitmapTile = bitmapTile;
		
		// Only type 0 hides the tile, so a hole (type 11) keeps its background drawn under the
		// shrinking piece.
		if (puzzlePieceType == 0) {
			isVisible = 0;
		} else {
			isVisible = 1;
		}
	}
	
	public void draw(Canvas canvas) {
		// The tile is drawn unscaled at its top-left corner; a null Paint is enough for a plain
		// bitmap copy.
		if (isVisible != 0) {
			canvas.drawBitmap(bitmapTile, x, y, null);
		}
	}
}
