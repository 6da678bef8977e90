/*
 * Lets a merchant sign in with email and password, and also offers password recovery in the
 * browser, an about box and a contact dialog. The login button and the keyboard's done action both
 * start a SignInTask, whose result comes back on the UI thread through onResponse. On success the
 * email is remembered in the activity's private preferences, the password field is cleared and
 * MainActivity replaces this screen. On failure the error is shown and the user stays here.
 */
package au.com.fenrinia.merchant.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import au.com.fenrinia.merchant.AsyncTaskWithProgress;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebService;
import au.com.fenrinia.merchant.ext.SavedPreferences;

import java.io.IOException;

public class LoginActivity extends BaseActivity {
  private EditText email;
  private EditText password;
  private SharedPreferences prefs;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.prefs = getPreferences(MODE_PRIVATE);
    setContentView(R.layout.activity_login);
    
    email = (EditText) findViewById(R.id.email);
    password = (EditText) findViewById(R.id.password);
    // Prefills the last email that signed in successfully; it is empty on first run.
    String val = this.prefs.getString("prev_email", "");
    email.setText(val);
    
    final View.OnClickListener loginClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        app.trackEvent("uiAction", "buttonPress", "loginButton");
        // Save the entered username and password to our saved preferences
        app.getSavedPreferences().setUsernamePassword(SavedPreferences.LOGIN_DETAILS_DEF_KEY, email.getText().toString(), password.getText().toString());
  			// Email goes in as params[0] and password as params[1], which is the order
  			// doInBackgroundSafe unpacks them in.
  			new SignInTask(LoginActivity.this).execute(email.getText().toString(),
  					password.getText().toString());
			}
		};
    findViewById(R.id.login)
    	.setOnClickListener(loginClickListener);
    
    // Register event handlers
   password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
     @Override
     public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
       // The keyboard's done key on the password field acts exactly like a tap on the login
       // button.
       if (actionId == EditorInfo.IME_ACTION_DONE) {
         loginClickListener.onClick(view);
         return true; // consume.
       }
       return false; // pass on to other listeners.
     }
});
    
    findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(app.getWebService().getForgotPasswordUrl()));
		    startActivity(i);
			}
		});

    findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.trackEvent("uiAction", "buttonPress", "about");
            
            DialogFragment dlg = InfoDialog.newInstance(getString(R.string.about_app),
            		getString(R.string.about_text, app.getVer()));
            dlg.show(getSupportFragmentManager(), "info");
        }
    });
    findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.trackEvent("uiAction", "buttonPress", "contactUs");

            DialogFragment dlg = ContactInfoDialog.newInstance();
            dlg.show(getSupportFragmentManager(), "info");
        }
    });

		app.trackEvent("appFlow", "launch", "normal");
  }
  
  @Override
  protected void onResume() {
	  super.onResume();
    app.trackPageView("/login");
    // Runs after a 300 ms delay so the layout is in place before the keyboard is requested. With a
    // prefilled email, focus goes to the password; otherwise it goes to the email.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Find the focus, which field should have focus?
        EditText field;
        String val = email.getText().toString();
        if (val.length() > 0) {
          field = password;
        } else {
          field = email;
        }
        showSoftInput(field);
      }
    }, 300);
  }
  
	@Override
  protected boolean isTopLevel() {
		return true;
  }

  private void onResponse(String response, Throwable error) {
    // A null response means the task failed, and error holds the reason.
    if (response == null) {
      showError(error);
    } else {
    	// The email is saved only after a successful login, so a mistyped address does not replace
    	// the stored one.
    	SharedPreferences.Editor e = prefs.edit();
    	e.putString("prev_email", email.getText().toString());
    	e.commit();
      password.setText(""); // Clear the password field after a successful login
      MainActivity.start(LoginActivity.this); //Redirect to MainActivity
      // Finishing removes the login screen, so Back from MainActivity does not return here.
      finish();
    }
  }
  
  /**
   * Static, so it holds no hidden reference to the activity. The activity is reached through
   * getContext, and the result is dropped when that returns null.
   */
  static class SignInTask extends AsyncTaskWithProgress<String, Void, String> {
    private final WebService web;
    SignInTask(LoginActivity a) {
      super(a, R.string.signingin);
      this.web = a.app.getWebService();
    }
    
    @Override
    protected String doInBackgroundSafe(String... params) throws IOException {
      // Unpack the arguments from the "execute" method
      String email = params[0];
      String password = params[1];
      
      // If login throws, the return below is not reached.
      this.web.login(email, password);
      // A non-null result tells onResponse that the login succeeded
      return "ok";
    }
    
    @Override
    protected void onPostExecuteAfterDismiss(String response) {
      LoginActivity a = (LoginActivity) getContext();
      if (a != null) a.onResponse(response, getError());
    }
  }
}
