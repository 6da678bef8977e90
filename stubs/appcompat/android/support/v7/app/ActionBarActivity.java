/*
 * Stand-in for appcompat-v7's ActionBarActivity, which can't be had here: a support-v4
 * FragmentActivity whose support action bar forwards to the platform action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		// Never null here, unlike appcompat, which returns null when the activity has no action
		// bar.
		if (supportActionBar == null) supportActionBar = new ActionBar(getActionBar());
		return supportActionBar;
	}
}
