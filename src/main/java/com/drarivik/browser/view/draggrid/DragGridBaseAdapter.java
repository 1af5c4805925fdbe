/*
 * Adapter operations for dragging, reordering, saving and leaving edit mode in a grid.
 */
package com.drarivik.browser.view.draggrid;

public interface DragGridBaseAdapter {
	public void persistItems();
	public void setDragPosition(int pos);
	public void moveItem(int from, int to);
	public boolean isAddItem(int pos);
	public void cancelEdit();
}
