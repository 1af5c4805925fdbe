/*
 * Contract for a runtime patch that PatchManager checks for availability, stores by id, applies
 * and reverts.
 */
package com.drarivik.browser.patchs;

import android.content.Context;

public interface Patch {
	public boolean isAvailable(Context context);

	public void apply(Context context, Object[] params);

	public boolean revert(Context context);

	public int getId();
}
