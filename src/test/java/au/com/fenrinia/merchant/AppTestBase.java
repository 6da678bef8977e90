/*
 * Base for the Robolectric UI tests. Before each test a new server starts with its default port
 * and data, and it is stopped after the test. AsyncTask work runs inline, so a task's result is
 * ready once the main looper has been idled. Helpers sign in, start MainActivity, move the
 * navigation drawer frame by frame, and read back alerts, dialog fragments and started intents.
 * Most helpers idle the main looper after acting, so callers check a settled UI.
 */
package au.com.fenrinia.merchant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.com.fenrinia.merchant.ui.MainActivity;

import fenrinia.server.FenriniaServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Credentials the tests sign in with; the tests expect the server's default data to accept
	 * them.
	 */
	protected static final String EMAIL = "merchant@example.com", PASSWORD = "letmein";
	/**
	 * Barcodes of coupons in the server's default data, in the states their names give; each test
	 * expects these states at its start.
	 */
	protected static final String FRESH = "4006381333931", REDEEMED = "4006381333948", REFUNDED = "4006381333955",
		EXPIRED = "4006381333962";

	protected FenriniaServer server;

	@Before
	public void startServer() throws Exception {
		server = new FenriniaServer(FenriniaServer.DEFAULT_PORT, FenriniaServer.DEFAULT_DATA);
		server.start();
		// With the executor replaced, a task started by the UI finishes during the idle() that
		// follows, instead of on another thread.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static AppSingleton app() {
		return (AppSingleton)RuntimeEnvironment.getApplication();
	}

	protected static WebService web() {
		return app().getWebService();
	}

	/**
	 * Signs in and also saves the credentials, so MainActivity finds both a session and the
	 * details it needs to sign in again.
	 */
	protected static MainActivity signedInMain() throws Exception {
		web().login(EMAIL, PASSWORD);
		app().getSavedPreferences().setUsernamePassword(0, EMAIL, PASSWORD);
		return startMain();
	}

	protected static MainActivity startMain() {
		// setup() takes the activity through create, start and resume; idle() then runs posted
		// work and any fetch it started.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A DrawerLayout only moves while it is drawn
	protected static void settleDrawer(MainActivity a, boolean open) {
		DrawerLayout d = (DrawerLayout)a.findViewById(R.id.drawer_layout);
		View decor = a.getWindow().getDecorView();
		// Each pass draws the window into this bitmap and moves the looper clock on by one 16 ms
		// frame. With at most 100 passes, the drawer has 1.6 seconds of looper time to settle
		// before the assertion fails.
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 100 && d.isDrawerOpen(GravityCompat.START) != open; i++) {
			decor.draw(new Canvas(bm));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		assertTrue(d.isDrawerOpen(GravityCompat.START) == open);
	}

	protected static ListView openDrawer(MainActivity a) {
		((DrawerLayout)a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		settleDrawer(a, true);
		// The drawer fragment's root view holds the list as its first child.
		return (ListView)((ViewGroup)a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).getChildAt(0);
	}

	// Chooses a drawer item as the user does: open the drawer, tap the item, let it close
	protected static Fragment selectScreen(MainActivity a, int position) {
		// The item is clicked with no view and with the position as its id, which is all the
		// drawer's listener reads.
		openDrawer(a).performItemClick(null, position, position);
		settleDrawer(a, false);
		idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected static String text(View v) {
		return ((TextView)v).getText().toString();
	}

	protected static String alertMessage() {
		// Reads the most recent alert dialog, even one that is already dismissed.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static void clickAlert(int which) {
		// Clicks a button such as DialogInterface.BUTTON_POSITIVE, then idles so the handler's
		// follow-up work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	protected static DialogFragment dialog(MainActivity a, String tag) {
		return (DialogFragment)a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected static String startedUrl(Activity a) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
		// the next one that was started.
		return shadowOf(a).getNextStartedActivity().getDataString();
	}

	protected static String startedClass(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}
}
