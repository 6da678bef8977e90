/*
 * Drives MainActivity through its drawer screens and its session handling against the test server.
 * Covered are screen switching with titles and re-creation, logout, and the start-up session check
 * that signs in again with saved credentials. Also covered are expired sessions, the paged deals
 * list with refresh and search, fetch errors, the history list, and the help and contact screens.
 * Session state is seeded and read through the "web" shared preferences. Setting their
 * "next_check" key to 0 makes a check due when the activity starts.
 */
package au.com.fenrinia.merchant.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.com.fenrinia.merchant.AppTestBase;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends AppTestBase {
	private static SharedPreferences webPrefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return app().getSharedPreferences("web", 0);
	}

	@Test
	public void drawerListsTheScreensAndSwitchesWithTitle() throws Exception {
		web().login(EMAIL, PASSWORD);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity a = c.get();
		// Deals is the first screen, and its refresh action is visible while the drawer is closed.
		assertEquals("Deals", a.getActionBar().getTitle());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DealListFragment);
		Menu menu = shadowOf(a).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_refresh).isVisible());

		ListView nav = openDrawer(a);
		assertEquals(6, nav.getCount());
		assertEquals("Logout", nav.getItemAtPosition(5));
		// Opening the drawer refreshes the options menu, and refresh is expected to be hidden
		// then.
		assertFalse(menu.findItem(R.id.action_refresh).isVisible());

		// Position 2 is History in the drawer's order.
		nav.performItemClick(null, 2, 2);
		settleDrawer(a, false);
		idle();
		assertEquals("History", a.getActionBar().getTitle());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);

		// A re-created activity, as on rotation, keeps the chosen screen
		a = c.recreate().get();
		idle();
		assertEquals("History", a.getActionBar().getTitle());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
	}

	@Test
	public void logoutFromDrawerClearsSessionAndCredentials() throws Exception {
		MainActivity a = signedInMain();
		// Position 5 is Logout; the test expects both the session and the saved credentials to be
		// cleared, and login to be shown.
		selectScreen(a, 5);
		assertEquals(LoginActivity.class.getName(), startedClass(a));
		assertTrue(a.isFinishing());
		assertFalse(web().isLoggedIn());
		assertFalse(app().getSavedPreferences().validAuthDetails());
	}

	@Test
	public void withoutSessionGoesToLogin() {
		MainActivity a = startMain();
		assertEquals(LoginActivity.class.getName(), startedClass(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void dueSessionCheckSignsInAgainWithSavedCredentials() throws Exception {
		web().login(EMAIL, PASSWORD);
		app().getSavedPreferences().setUsernamePassword(0, EMAIL, PASSWORD);
		String session = webPrefs().getString("session", null);
		// next_check at 0 makes a session check due, so startMain signs in again and stores a
		// session that differs from the old one.
		webPrefs().edit().putLong("next_check", 0).commit();

		MainActivity a = startMain();
		assertFalse(a.isFinishing());
		assertFalse(web().isSessionCheckNeeded());
		assertNotEquals(session, webPrefs().getString("session", null));
		assertNotNull(web().getCouponByBarcode(FRESH));
	}

	@Test
	public void failedSignInAgainReturnsToLogin() throws Exception {
		web().login(EMAIL, PASSWORD);
		// The saved password differs from the one used to sign in, so the sign-in at start-up
		// fails and an alert is shown.
		app().getSavedPreferences().setUsernamePassword(0, EMAIL, "changed");
		webPrefs().edit().putLong("next_check", 0).commit();

		MainActivity a = startMain();
		assertEquals("Could not automatically update Session.", alertMessage());
		clickAlert(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LoginActivity.class.getName(), startedClass(a));
		assertTrue(a.isFinishing());
		assertFalse(web().isLoggedIn());
	}

	@Test
	public void expiredSessionAlertReturnsToLogin() {
		// Stores a session that the server is expected to reject, with a check due, so start-up
		// shows the session-expired alert.
		webPrefs().edit().putString("session", "session=gone; Path=/").putLong("next_check", 0).commit();
		MainActivity a = startMain();
		assertEquals(a.getString(R.string.session_expired), alertMessage());

		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), startedClass(a));
		assertFalse(web().isLoggedIn());
	}

	@Test
	public void dealsLoadPageByPageAndRefresh() throws Exception {
		MainActivity a = signedInMain();
		ListView list = (ListView)a.findViewById(R.id.list);
		// One page is 5 deals plus a last row that holds the more button.
		assertEquals(5 + 1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("DEAL #1001", text(row.findViewById(R.id.deal_id)));
		assertEquals("Two-course dinner for two with a glass of wine each", text(row.findViewById(R.id.title)));
		assertEquals("Dinner for two", text(row.findViewById(R.id.short_desc)));
		// The stats line joins purchase, redemption and adjustment counts, here 2, 1 and 0.
		assertEquals("2 sold, 1 redeemed, 0 adjusted", text(row.findViewById(R.id.stats)));
		assertTrue(text(row.findViewById(R.id.period)).matches("\\S+ - \\S+"));

		list.getAdapter().getView(5, null, list).findViewById(R.id.more_btn).performClick();
		idle();
		// The second page adds 2 deals, giving 7 plus the button row. A further fetch finds no
		// more deals, and the button row is gone, leaving 7.
		assertEquals(7 + 1, list.getCount());
		list.getAdapter().getView(7, null, list).findViewById(R.id.more_btn).performClick();
		idle();
		assertEquals(7, list.getCount());

		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_refresh));
		// Refresh empties the list down to its single extra row until the fetch runs on idle(),
		// then the first page is back.
		assertEquals(1, list.getCount());
		idle();
		assertEquals(5 + 1, list.getCount());

		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals("https://www.fenrinia.com.au/deals/1002", startedUrl(a));
	}

	@Test
	public void searchFiltersByTitleOrIdUntilClosed() throws Exception {
		MainActivity a = signedInMain();
		ListView list = (ListView)a.findViewById(R.id.list);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_search));
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_panel).getVisibility());

		EditText search = (EditText)a.findViewById(R.id.search_txt);
		// Upper-case text still matches, because the comparison lower-cases both sides, for
		// example "MASSAGE" against a title containing "massage".
		search.setText("MASSAGE");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list.getCount());
		assertEquals(1002, list.getItemIdAtPosition(0));
		// The test expects a deal to be found by its id as well as by its titles.
		search.setText("1004");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list.getCount());
		assertEquals(1004, list.getItemIdAtPosition(0));

		a.findViewById(R.id.search_close).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.search_panel).getVisibility());
		assertEquals(5 + 1, list.getCount());
	}

	@Test
	public void failedDealsFetchShowsTheError() throws Exception {
		MainActivity a = signedInMain();
		// With the server stopped, refresh fails, and the alert is expected to carry the
		// connection error's text.
		server.stop();
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_refresh));
		idle();
		assertTrue(alertMessage(), alertMessage().contains("refused"));
	}

	@Test
	public void historyListsLatestFirstAndTapShowsTheCoupon() throws Exception {
		MainActivity a = signedInMain();
		selectScreen(a, 2);
		TextView none = (TextView)a.findViewById(R.id.history_list_no_activity_text);
		ListView list = (ListView)a.findViewById(R.id.history_list_listview);
		assertEquals(View.VISIBLE, none.getVisibility());

		// Added oldest first: REDEEMED, then FRESH as an un-redeem, then EXPIRED. Newest first,
		// the list therefore shows EXPIRED at row 0 and REDEEMED at row 2.
		String[] barcodes = { REDEEMED, FRESH, EXPIRED };
		for (String barcode : barcodes) {
			web().addToHistory(web().getCouponByBarcode(barcode),
				barcode == FRESH ? WebService.HistoryAction.UNREDEEM : WebService.HistoryAction.REDEEM);
			Thread.sleep(1000); // the history keeps whole seconds
		}
		// Gives posted and delayed work 500 ms of looper time to bring the list up to date with
		// the new entries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, none.getVisibility());
		assertEquals(3, list.getCount());
		assertEquals("Dev Patel", text(list.getAdapter().getView(0, null, list).findViewById(R.id.customer)));
		assertEquals("Bruno Costa", text(list.getAdapter().getView(2, null, list).findViewById(R.id.customer)));
		View row = list.getAdapter().getView(1, null, list);
		TextView action = (TextView)row.findViewById(R.id.action);
		assertEquals("Un-redeemed", text(action));
		// An un-redeem is shown in red and a redeem in green.
		assertEquals(a.getResources().getColor(R.color.corp_red), action.getCurrentTextColor());
		assertEquals("Dinner for two", text(row.findViewById(R.id.title)));
		assertEquals("Two-course dinner, Friday or Saturday", text(row.findViewById(R.id.sku)));
		assertTrue(text(row.findViewById(R.id.when)).contains(" @ "));
		action = (TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.action);
		assertEquals(a.getResources().getColor(R.color.ok_green), action.getCurrentTextColor());

		// Back from the back stack, the new list shows the history too
		FragmentManager fm = a.getSupportFragmentManager();
		// Replacing the screen and popping the back stack rebuilds the history fragment's view,
		// which must show the same three entries.
		fm.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
		idle();
		fm.popBackStack();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		list = (ListView)a.findViewById(R.id.history_list_listview);
		assertEquals(3, list.getCount());

		// Tapping a history row opens the detail dialog for that row's coupon.
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("Alice Nguyen", text(dialog(a, "detail").getDialog().findViewById(R.id.customer)));
	}

	@Test
	public void helpShowsTheHelpCentre() throws Exception {
		MainActivity a = signedInMain();
		ViewGroup help = (ViewGroup)selectScreen(a, 3).getView();
		assertEquals("Help", a.getActionBar().getTitle());
		// The help screen is a web view, and the test checks the page it last loaded.
		assertEquals("https://www.fenrinia.com.au/merchant-help", shadowOf((WebView)help.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void contactUsShowsTheLinkedDetails() throws Exception {
		MainActivity a = signedInMain();
		assertTrue(selectScreen(a, 4) instanceof ContactInfoFragment);
		assertEquals("Contact us", a.getActionBar().getTitle());
		// The contact text is expected to carry a link as its first URL span.
		assertEquals("http://www.fenrinia.com.au", ((TextView)a.findViewById(R.id.text1)).getUrls()[0].getURL());
	}
}
