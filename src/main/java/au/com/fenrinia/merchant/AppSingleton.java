/*
 * Application subclass that lazily creates one shared web service (built over a new
 * VolatileDealCache) and one saved-preferences object, and hands them to the rest of the app. Deal
 * and coupon links are resolved through that web service and opened as ACTION_VIEW intents from
 * the calling activity. The analytics methods only write debug log lines under one tag.
 */
package au.com.fenrinia.merchant;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import au.com.fenrinia.merchant.data.CouponDetails;
import au.com.fenrinia.merchant.data.DealDetails;
import au.com.fenrinia.merchant.ext.SavedPreferences;
import au.com.fenrinia.merchant.net.HttpWebService;
import au.com.fenrinia.merchant.net.VolatileDealCache;

public class AppSingleton extends Application {
	private static final String TAG = "Fenrinia";

	private WebService webService;
	private SavedPreferences savedPreferences;

	/**
	 * Synchronized so two threads asking at the same moment still get the same instance; nothing
	 * is created until the first call.
	 */
	public synchronized WebService getWebService() {
		if (webService == null) webService = new HttpWebService(this, new VolatileDealCache());
		return webService;
	}

	public synchronized SavedPreferences getSavedPreferences() {
		if (savedPreferences == null) savedPreferences = new SavedPreferences(this);
		return savedPreferences;
	}

	/**
	 * Returns the versionName from the package manager, or an empty string if the package lookup
	 * fails, so callers never need to catch.
	 */
	public String getVer() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Both overloads go through getWebService(), so either one creates the web service if it does
	 * not exist yet.
	 */
	public void launchDealDetailsApp(Activity a, DealDetails deal) {
		launchUrl(a, getWebService().getDealDetailSiteUrlFrom(deal));
	}

	public void launchDealDetailsApp(Activity a, CouponDetails coupon) {
		launchUrl(a, getWebService().getDealDetailSiteUrlFrom(coupon));
	}

	/**
	 * Runs in the given activity's context; startActivity throws if no installed app can handle
	 * the URL.
	 */
	private void launchUrl(Activity a, String url) {
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// The analytics service is not included in this build: events and page views go to the Android log
	public void trackEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page view " + page);
	}

	public void startAnalytics(Activity a) {
		Log.d(TAG, "analytics start " + a.getClass().getSimpleName());
	}

	public void stopAnalytics(Activity a) {
		Log.d(TAG, "analytics stop " + a.getClass().getSimpleName());
	}
}
