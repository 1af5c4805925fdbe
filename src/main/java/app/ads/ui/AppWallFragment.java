/*
 * Runs the base fragment setup on creation, then records this instance as the shared fragment and
 * sets type code 3.
 */
package app.ads.ui;

import android.os.Bundle;

public class AppWallFragment extends BaseAdFragment
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        fragmentInstance = this;
        fragmentType = 3;
	}
}
