/*
 * Hosts the navigation drawer, swaps the main screen fragment for each menu choice, and runs the
 * scan-to-redeem flow. A scanned barcode starts FetchDetailsTask, and its result returns to
 * onFetch. onFetch then shows an error, a refunded or redeemed confirmation, or the deal details
 * in a dialog pushed onto the back stack. Back stack changes become busy and resumed messages
 * after a 500 ms delay, and shouldScanningPause reports when scanning should wait. On resume, a
 * user who is not logged in is sent to login; otherwise the session is checked and refreshed when
 * the web service says a check is due.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import au.com.fenrinia.merchant.AsyncTaskWithProgress;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebMethodError;
import au.com.fenrinia.merchant.WebService;
import au.com.fenrinia.merchant.WebUnauthorizedException;
import au.com.fenrinia.merchant.data.CouponDetails;
import au.com.fenrinia.merchant.ext.SavedPreferences;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * This activity holds the NavigationDrawer and is the main activity container for all the main screen fragments.
 */
public class MainActivity extends BaseActivity
  implements NavigationDrawerFragment.NavigationDrawerCallbacks,
  MainUIContainer, ScanFragment.ScanPauser, FragmentManager.OnBackStackChangedListener {
  /**
   * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
   */
  private NavigationDrawerFragment mNavigationDrawerFragment;

  /**
   * Used to store the last screen title. For use in {@link #restoreActionBar()}.
   */
  private CharSequence mTitle;
  
  /**
   * Non-null while a barcode fetch is running. shouldScanningPause uses it to hold scanning, and
   * onFetch or onFetchCancelled clear it.
   */
  private AsyncTask<String, Void, CouponDetails> fetchTask;
  /**
   * Holds a refunded or redeemed coupon while its confirmation dialog is up, so a ContinueMsg can
   * open its details afterwards.
   */
  private CouponDetails scannedCoupon;
  
  private DialogInterface.OnDismissListener optionDialogDismissListener;
  private DialogInterface.OnCancelListener optionDialogCancelListener;
  
  private Handler handler;
  /**
   * Posted by onBackStackChanged after a delay. Both runnables go through postMessage, which
   * passes these messages on to the base class.
   */
  private Runnable uiBusy = new Runnable() {
    @Override
    public void run() {
      postMessage(new UIBusyMsg());
    }
  };
  private Runnable uiSettled = new Runnable() {
    @Override
    public void run() {
      postMessage(new UIResumedMsg());
    }
  };
  
  public static void start(Activity curr) {
    Intent i = new Intent(curr, MainActivity.class);
    curr.startActivity(i);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	// Enable hardware acceleration for this window
  	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
  	
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mNavigationDrawerFragment = (NavigationDrawerFragment)
    		getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    // Gives restoreActionBar a title before any switchTo call has set one.
    mTitle = mNavigationDrawerFragment.getCurrentTitle(this);

    // Set up the drawer.
    mNavigationDrawerFragment.setUp(
      R.id.navigation_drawer,
      (DrawerLayout) findViewById(R.id.drawer_layout));
    
    handler = new Handler();
    // Both listeners only clear the option-dialog flag, so scanning can resume once the dialog
    // goes away.
    optionDialogDismissListener = new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        setOptionDialogShowing(false);
      }
    };
    optionDialogCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        setOptionDialogShowing(false);
      }
    };
  }
  
  @Override
  protected boolean isTopLevel() {
      return true;
  }
  
  @SuppressWarnings("deprecation")
	@Override
  protected void onResume() {
    super.onResume();
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    // A lost login skips the session check and goes straight to the same logout path the menu
    // uses.
    if (!app.getWebService().isLoggedIn()) {
      onLogoutMenuSelected();
    } else {
        // Check that the session is initialised by seeing if the cache is up to date,
        // if not we can pre-render the deals list! (Why not, we have time. And, the
        // view needs refreshing anyway!)
        WebService web = app.getWebService();
        if (web.isSessionCheckNeeded()) {
            new SessionCheckTask().execute();
            // Runs alongside the check only when the stored credentials are valid, and logs in
            // again with them in the background.
            if (app.getSavedPreferences().validAuthDetails()) new RefreshSessionAsyncTask(web, this).execute();
        } else {
            // No check needed, just cue a refresh
            postMessage(new RefreshCueMsg());
        }
    }
  }
  
  @Override
  public void popupDialog(DialogFragment dlg, String tag,
      DialogInterface.OnDismissListener dismissListener,
      DialogInterface.OnCancelListener cancelListener) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // Adding to the back stack makes the dialog count in onBackStackChanged, which switches the
    // screen to busy while the dialog is up.
    ft.addToBackStack(null);
    dlg.show(ft, tag);
    // Run the transaction now so the dialog exists before the listeners are attached
    getSupportFragmentManager().executePendingTransactions();
    if (dismissListener != null) dlg.getDialog().setOnDismissListener(dismissListener);
    if (cancelListener != null) dlg.getDialog().setOnCancelListener(cancelListener);
  }
  
  @SuppressWarnings("all")
	@Override
  protected void onPause() {
  	getSupportFragmentManager().removeOnBackStackChangedListener(this);
    super.onPause();
  }
  
  @Override public void onBackStackChanged() {
    FragmentManager fm = getSupportFragmentManager();
    // Example: one dialog pushed by popupDialog gives a count of 1, so a pending resume is
    // cancelled and uiBusy fires 500 ms later. Popping back to 0 cancels any busy post not yet run
    // and posts uiSettled. Cancelling the opposite runnable keeps a quick open and close from
    // ending in the wrong state.
    int count = fm.getBackStackEntryCount();
    if (count == 0) {
      handler.removeCallbacks(uiBusy);
      // We might need to give a little time to settle before resuming it!
      handler.postDelayed(uiSettled, 500);
    } else if (count > 0) {
      handler.removeCallbacks(uiSettled);
      // We might need to give a little time for things to settle
      // when going into "busy" mode!
      handler.postDelayed(uiBusy, 500);
    }
  }
  
  /**
   * A failed check other than an authorization error is ignored and the timer is left as it is.
   * Only an authorization error reaches showError.
   */
  private void onCheckResponse(Throwable error) {
    // Skips everything once the activity is finishing, since the task can complete after the user
    // has left.
    if (!isFinishing()) {
      if (error == null) {
        // Positive response! set the timer for another one in the future!
        app.getWebService().resetSessionCheckTimer();
      } else if (error instanceof WebUnauthorizedException) {
        super.showError(error);
      } else {
        // Just ignore it
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
        
  @Override
  public void onDealsMenuSelected() {
    app.trackPageView("/my-deals");
    switchTo(R.string.title_deals, DealListFragment.newInstance());
  }
  @Override
  @SuppressWarnings("deprecation")
	public void onScanMenuSelected() {
    app.trackPageView("/scanner");
    switchTo(R.string.title_scan, ScanFragment.newInstance());
  }
  @Override
  public void onHistoryMenuSelected() {
    app.trackPageView("/history");
    switchTo(R.string.title_history, HistoryFragment.newInstance());
  }
  @Override
  public void onHelpMenuSelected() {
    app.trackPageView("/help");
    switchTo(R.string.title_help, HelpFragment.newInstance());
  }
  @Override
  public void onContactUsMenuSelected() {
    app.trackPageView("/contact_us");
    switchTo(R.string.title_contact_us, ContactInfoFragment.newInstance());
  }
  /**
   * Blanks the stored credentials as well as ending the session, then replaces this activity with
   * the login screen.
   */
  @Override
  public void onLogoutMenuSelected() {
      app.getWebService().logout();
      app.getSavedPreferences().setUsernamePassword(SavedPreferences.LOGIN_DETAILS_DEF_KEY, "", "");
            
      // Change back to LoginActivity
      Intent i = new Intent(MainActivity.this, LoginActivity.class);
      startActivity(i);
      finish();
  }
  @SuppressWarnings("all")
	@Override
  protected void onLogoutReceived() {
    onLogoutMenuSelected();
  }
  
  /**
   * Replaces whatever fragment is in the container without adding to the back stack, so menu
   * switches do not change the busy state or what Back does.
   */
  private void switchTo(int titleResId, Fragment f) {
    mTitle = getString(titleResId);
    getSupportFragmentManager().beginTransaction()
      .replace(R.id.container, f)
      .commit();
  }

  public void restoreActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setTitle(mTitle);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // With the drawer open, the title is left alone and the keyboard is hidden from the main
    // container.
    if (!mNavigationDrawerFragment.isDrawerOpen()) {
      // Only show items in the action bar relevant to this screen
      // if the drawer is not showing. Otherwise, let the drawer
      // decide what to show in the action bar.
      restoreActionBar();
    } else {
      View vg = findViewById(R.id.container);
      hideSoftInput(vg);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Every action bar item is hidden while the drawer is open and shown otherwise.
    for (int i=0; i<menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      item.setVisible(!mNavigationDrawerFragment.isDrawerOpen());
    }
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean shouldScanningPause() {
    // Pauses on any of four conditions: the drawer is open, an alert is up, a fetch is running, or
    // an option dialog is showing.
    if (mNavigationDrawerFragment.isDrawerOpen() || isAlertShowing() || (fetchTask != null) || isOptionDialogShowing()) return true;
    return false;
  }

  @Override
  public void startCouponFetch(final String barcode) {
    // The task is stored before it runs, so shouldScanningPause sees the fetch at once.
    fetchTask = new FetchDetailsTask(this);
    fetchTask.execute(barcode);
  }
  
  private void onFetchCancelled() {
    fetchTask = null;
  }
  
  private void onFetch(CouponDetails c, Throwable error) {
    fetchTask = null;
    // With no coupon, authorization and not-found errors are tracked separately before the error
    // is shown. Other errors are shown without tracking.
    if (c == null) {
      if(error instanceof WebUnauthorizedException) {
          app.trackEvent("error", "fetchFenrinia", "authError");
      } else if (error instanceof WebMethodError) {
          app.trackEvent("error", "fetchFenrinia", "notFound");
      }
      showError(error);
    } else {
      DateFormat fmt = app.getWebService().getDateParser();
      // Set before any dialog appears, so scanning stays paused while the user decides.
      setOptionDialogShowing(true);
      // Refunded is tested before redeemed, so a coupon that is both gets the refunded message. A
      // date that fails to parse stays null and shows as n/a.
      if (c.isRefunded()) {
        Date rd = null;
        try {
          rd = c.getRefundedOnDate(fmt);
        } catch (ParseException ex) {}
        scannedCoupon = c;
        DialogFragment dlg = ConfirmationDialog
            .newInstance(getString(R.string.refunded_fenrinia),
                getFormattedMsg(R.string.was_refunded_on_x, rd));
        // Only a cancel listener is passed here, since continuing is handled by the ContinueMsg
        // path in postMessage.
        popupDialog(dlg, "confirm", null, optionDialogCancelListener);
      } else if (c.isRedeemed()) {
        Date rd = null;
        try {
          rd = c.getRedeemedOnDate(fmt);
        } catch (ParseException ex) {}
        scannedCoupon = c;
        DialogFragment dlg = ConfirmationDialog
            .newInstance(getString(R.string.redeemed_fenrinia),
                getFormattedMsg(R.string.was_redeemed_on_x, rd));
        popupDialog(dlg, "confirm", null, optionDialogCancelListener);
      } else {
        DialogFragment dlg = DealDetailDialog.newInstance(c);
        popupDialog(dlg, "detail", optionDialogDismissListener, optionDialogCancelListener);
      }
    }
  }
  
  @Override
  public void postMessage(MessageHandler.Message m) {
    // Continuing from a refunded or redeemed confirmation opens that coupon's details.
    // scannedCoupon is cleared before the dialog shows, so a second ContinueMsg falls through to
    // the base class.
    if (m instanceof ConfirmationDialog.ContinueMsg && scannedCoupon != null) {
      setOptionDialogShowing(true);
      DialogFragment dlg = DealDetailDialog.newInstance(scannedCoupon);
      scannedCoupon = null;
      popupDialog(dlg, "detail", optionDialogDismissListener, optionDialogCancelListener);
    } else {
      super.postMessage(m);
    }
  }

  private String getFormattedMsg(int resId, Date d) {
    String tm;
    String dt;
    // Example: a null date makes both arguments "n/a", while a real date is split into the
    // device's locale date and time formats as the two arguments.
    if (d == null) {
      tm = dt = "n/a";
    } else {
      dt = android.text.format.DateFormat.getDateFormat(this).format(d);
      tm = android.text.format.DateFormat.getTimeFormat(this).format(d);
    }
    return getString(resId, dt, tm);
  }

  /**
   * Static, and reaches the activity only through getContext, dropping the result when that
   * returns null.
   */
  static class FetchDetailsTask extends AsyncTaskWithProgress<String, Void, CouponDetails> {
    private WebService web;
    
    FetchDetailsTask(MainActivity a) {
      super(a, R.string.fetching_data);
      web = a.app.getWebService();
    }
    
    @Override
    protected CouponDetails doInBackgroundSafe(String... params) throws IOException {
      String barcode = params[0];
      return web.getCouponByBarcode(barcode);
    }
    
		/**
		 * Cancellation only clears fetchTask, so scanning can resume without anything being shown.
		 */
		@Override
    protected void onCancelled() {
      MainActivity a = (MainActivity) getContext();
      if (a != null) a.onFetchCancelled();
    }

    @Override
    protected void onPostExecuteAfterDismiss(CouponDetails c) {
      MainActivity a = (MainActivity) getContext();
      if (a != null) a.onFetch(c, getError());
    }
  }
  /**
   * Replaces the current session with a fresh login from the stored credentials. Missing
   * credentials or any exception count as failure.
   */
  private class RefreshSessionAsyncTask extends AsyncTask<Void, Void, Void> {
    private boolean succeeded;
    private WebService webService;
    private Context drawContext;

    public RefreshSessionAsyncTask(WebService webService, Context drawContext) {
      this.webService = webService;
      this.drawContext = drawContext;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Logs out first so the login below starts a new session.
        webService.logout();
        try {
            String[] authInfo = app.getSavedPreferences().getUsernamePassword(SavedPreferences.LOGIN_DETAILS_DEF_KEY);
            if (authInfo != null) {
                webService.login(authInfo[0], authInfo[1]);
                this.succeeded = true;
            } else {
            	this.succeeded = false;
            }
        } catch (Exception e) {
        	this.succeeded = false;
        }
      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      // On failure the user is told, and after OK is sent to the login screen while this activity
      // finishes.
      if (!this.succeeded) {
        DialogInterface.OnClickListener defaultOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            drawContext.startActivity(new Intent(drawContext, LoginActivity.class));
            MainActivity.this.finish();
          }
        };
        new ErrorDialog().customErrorDialog(drawContext, "Error", "Could not automatically update Session.", defaultOk);
      }
    }
  }
  /**
   * Checks the session by requesting deal page 1 straight from the API, then reports only the
   * error, if any, to onCheckResponse.
   */
  private class SessionCheckTask extends AsyncTaskWithProgress<Void, Void, String> {
    SessionCheckTask() {
      super(MainActivity.this, R.string.fetching_data);
    }
    
    @Override
    protected String doInBackgroundSafe(Void... params)
        throws IOException {
      // Just in case, invalidate the cache
      app.getWebService().getDealCache().invalidate();
      // Make a request direct to the API (bypass the cache)
      app.getWebService().getDealsByPage(1);
      // Any non-null value will do, since only getError is read afterwards.
      return "ok";
    }
    
    @Override
    protected void onPostExecuteAfterDismiss(String response) {
      onCheckResponse(getError());
    }
  }
}
