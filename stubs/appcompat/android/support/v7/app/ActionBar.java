/*
 * Stand-in for appcompat-v7's ActionBar, which can't be had here: the members the app calls,
 * forwarded to the platform android.app.ActionBar.
 */
package android.support.v7.app;

@SuppressWarnings("deprecation")
public class ActionBar {
	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

	/**
	 * Unlike appcompat's abstract ActionBar, this stub only forwards these calls to the platform
	 * bar. The tests therefore read the title from getActionBar().
	 */
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}
}
