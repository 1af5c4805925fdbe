package com.drarivik.toolkit;

/**
 * Single-method callback that receives a new int status when it changes.
 */
interface FragmentStatus {
	/**
	 * Callback method for a status change
	 * @param newStatus new status to be set
	 */
	public void onStatusChanged(int newStatus);
}
