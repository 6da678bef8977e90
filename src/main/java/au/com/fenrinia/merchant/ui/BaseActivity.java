/*
 * Base for the app's activities, giving them shared dialogs, error routing, keyboard helpers and a
 * logout signal. onCreate takes the application as AppSingleton and shows an up button unless
 * isTopLevel is overridden to return true. It registers a receiver for a package-scoped logout
 * broadcast, and onDestroy unregisters it. showError sorts failures by type; an unauthorized error
 * leads to a session-expired alert whose OK sends the logout broadcast, and each live BaseActivity
 * then gets onLogoutReceived. Dismiss listeners keep a flag telling whether an alert is on screen.
 */
package au.com.fenrinia.merchant.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import au.com.fenrinia.merchant.AppSingleton;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebMethodError;
import au.com.fenrinia.merchant.WebUnauthorizedException;

import java.net.UnknownHostException;
import java.util.List;

public abstract class BaseActivity extends ActionBarActivity {
	/**
	 * Built from the package name, so it reads as "au.com.fenrinia.merchant.ui.LOGOUT_ACTION"; the
	 * filter and the sent intent both use this one value, so they always match.
	 */
	private static final String LOGOUT_ACTION = BaseActivity.class.getPackage().getName() + ".LOGOUT_ACTION";
	
	protected AppSingleton app;
	private BroadcastReceiver logoutReceiver;
	private boolean optionDialogShowing;
	private boolean alertDialogShowing;
	
	public BaseActivity() {
		super();
		
		// Made in the constructor so it exists before onCreate registers it and onDestroy
		// unregisters it; each activity instance gets its own receiver.
		logoutReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onLogoutReceived();
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onStart, onStop and subclasses use app, so they rely on onCreate having run first.
		app = (AppSingleton)getApplication();
		
		if (!isTopLevel()) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);				
		}
		
		IntentFilter f = new IntentFilter();
		f.addAction(LOGOUT_ACTION);
		// Registered for the activity's whole life, so stopped activities further back in the
		// stack also receive the logout broadcast.
		registerReceiver(logoutReceiver, f);
		
		optionDialogShowing = false;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    app.startAnalytics(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    app.stopAnalytics(this);
	}
	
	/**
	 * Does nothing by default; subclasses override it to react to a logout sent from any activity,
	 * including this one.
	 */
	protected void onLogoutReceived() {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(logoutReceiver);
		
		super.onDestroy();
	}
	
	protected void showAlert(String title, String msg) {
		showAlert(title, msg, true, null);
	}
	
	/**
	 * When onOK is null, OK just closes the dialog. The flag is set before show and cleared by the
	 * dismiss listener, whether the dialog closes by OK, back or cancel.
	 */
	protected void showAlert(String title, String msg, boolean cancellable, DialogInterface.OnClickListener onOK) {				
		AlertDialog dlg = new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(msg)
							.setCancelable(cancellable)
							.setPositiveButton(android.R.string.ok, onOK)
							.create();
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				alertDialogShowing = false;
			}
		});
		
		alertDialogShowing = true;
		dlg.show();
	}
	
	// override to set as a top-level activity, no back button displayed
	protected boolean isTopLevel() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	       // On home, a non-top-level activity finishes and returns to whatever is under it; a
	       // top-level one and any other item go to the default handling.
	       boolean result = true;
	        
	        switch (item.getItemId()) {
	        case android.R.id.home:
	            if (!isTopLevel()) {
	                finish();
	            }
	            else {
	            	result = super.onOptionsItemSelected(item);
	            }
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	        }
	        
	        return result;
	}
	
	protected void showValidationError(String msg) {
		// Not cancellable, so the user must press OK to close it.
		showAlert("Error", msg, false, null);
	}
	
	protected void showConfirmation(int msgResId) {
		Toast.makeText(this, msgResId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The first matching branch wins. Unauthorized starts the session flow, a WebMethodError shows
	 * its own message, and an unknown host shows the no-connection text. Anything else shows the
	 * class name and message, e.g. an IOException with message "timeout" gives "IOException:
	 * timeout".
	 */
	protected void showError(Throwable error) {
		if (error instanceof WebUnauthorizedException) {
			onSessionError();
		}
		else if (error instanceof WebMethodError) {
			showValidationError(error.getMessage());
		}
		else if (error instanceof UnknownHostException) {
			showAlert(getString(R.string.error), getString(R.string.no_connection));
		}
		else {
			showAlert(getString(R.string.error), error.getClass().getSimpleName() + ": " + error.getMessage());
		}
	}
	
	protected void onSessionError() {
		// Not cancellable, so the only way out is OK, which broadcasts logout to every registered
		// activity.
		showAlert(getString(R.string.error), getString(R.string.session_expired), false, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				sendLogoutBroadcast();
			}
		});
		
	}
	
	private void sendLogoutBroadcast() {
		Intent i = new Intent(LOGOUT_ACTION);
		sendBroadcast(i);
	}
	
	public void hideSoftInput(EditText focus) {
		InputMethodManager imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
	
	public void hideSoftInput(View root) {
		InputMethodManager imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
	}
	
	public void showSoftInput(EditText txt) {
		// Focus is requested first so the keyboard attaches to this field.
		txt.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txt, 0);
	}
	
	/**
	 * Passes the message to each fragment in the support manager that implements MessageHandler,
	 * in list order; other fragments are skipped.
	 */
	public void postMessage(MessageHandler.Message m) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        
        for(Fragment f : fragments) {
            if (f instanceof MessageHandler) {
                ((MessageHandler)f).onMessage(m);
            }
        }
	}
	
	/**
	 * The cancel button has no listener, so it only closes the dialog; either way the dismiss
	 * listener clears the flag.
	 */
	public void showOKCancelAlert(int titleId, int msgId, DialogInterface.OnClickListener onOK) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		AlertDialog dlg = b.setTitle(titleId)
							.setMessage(msgId)
							.setPositiveButton(android.R.string.ok, onOK)
							.setNegativeButton(android.R.string.cancel, null)
							.create();
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				alertDialogShowing = false;
			}
		});
		
		dlg.show();
		alertDialogShowing = true;
	}
	
	protected boolean isAlertShowing() {
	    return alertDialogShowing;
	}
	
    /**
     * Only subclasses set this, through the setter below; onCreate resets it to false.
     */
    protected boolean isOptionDialogShowing() {
        return optionDialogShowing;
    }

    protected void setOptionDialogShowing(boolean optionDialogShowing) {
        this.optionDialogShowing = optionDialogShowing;
    }
}
