/*
 * Holds a drag's start and offset coordinates and an active flag for one BoardView.
 */
package com.ixvozo.vault.main;

class DragState {
	
	DragState(BoardView boardView) {
		this.boardView = boardView;
		active = false;
	}
	
	float startX, startY;
	float offsetX, offsetY;
	boolean active;
	
	final BoardView boardView;
}
