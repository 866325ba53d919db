package com.brarivio.BrariVio.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Score label of one chain. It floats up by one piece width over its 24 frames, then GameView
 * removes it.
 */
public class AnimatedChainScore {
	
	GameView gameView;
	
	float x;
	float y;
	
	int score;
	
	int animationFrameCount;
	
	/**
	 * x and y are the top-left corner of the cell the label starts on. The bitmap (the empty
	 * tile) is not drawn; the score is drawn as text.
	 */
	public AnimatedChainScore(GameView gameView, int x, int y, Bitmap bitmap, int score) {
		this.gameView = gameView;
		this.x = x;
		this.y = y;
		this.score = score;
		
		// Counts frames moved. GameView reads this to remove the label after 24.
		animationFrameCount = 0;
	}
	
	public void update() {
		++animationFrameCount;
		
		// Example: with a 96 px piece the label rises 4 px per frame, 96 px after 24 frames.
		y -= gameView.puzzlePieceWidth / 24F;
	}
	
	/**
	 * The text baseline sits half a cell below y, so the label starts over the middle of the cell.
	 */
	public void draw(Canvas canvas) {
		canvas.drawText(String.valueOf(score), x, y + (gameView.puzzlePieceWidth * 0.5F), gameView.textPaint);
	}
}
