/*
 * Holds only an empty listener interface that declares no methods.
 */
package com.drarivik.browser.model.impl.manager;

public class UpdateGridManager {

	public interface UpdateGridListener {
	}

}
