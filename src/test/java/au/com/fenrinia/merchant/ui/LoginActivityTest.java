package au.com.fenrinia.merchant.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import au.com.fenrinia.merchant.AppTestBase;
import au.com.fenrinia.merchant.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestBase {
	private static LoginActivity loginWith(String email, String password) {
		// setupActivity takes the activity through create, start and resume before the fields are
		// filled in.
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		((EditText)a.findViewById(R.id.email)).setText(email);
		((EditText)a.findViewById(R.id.password)).setText(password);
		return a;
	}

	@Test
	public void signInOpensMainSavesCredentialsAndRemembersEmail() {
		LoginActivity a = loginWith(EMAIL, PASSWORD);
		a.findViewById(R.id.login).performClick();
		// The sign-in task finishes only once the main looper is idled.
		idle();

		assertEquals(MainActivity.class.getName(), startedClass(a));
		assertTrue(a.isFinishing());
		assertTrue(web().isLoggedIn());
		assertArrayEquals(new String[] { EMAIL, PASSWORD }, app().getSavedPreferences().getUsernamePassword(0));
		assertEquals(0, app().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP); // the saved credentials stay out of backups
		// A later login screen is prefilled with the saved email but never the password.
		LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(EMAIL, text(next.findViewById(R.id.email)));
		assertEquals("", text(next.findViewById(R.id.password)));
	}

	@Test
	public void refusedSignInShowsTheServersReasonAndStays() {
		LoginActivity a = loginWith(EMAIL, "wrong");
		a.findViewById(R.id.login).performClick();
		idle();
		assertEquals("The email or password is incorrect.", alertMessage());

		((EditText)a.findViewById(R.id.email)).setText("");
		a.findViewById(R.id.login).performClick();
		idle();
		assertEquals("Please enter your email and password.", alertMessage());

		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertFalse(web().isLoggedIn());
	}

	@Test
	public void doneKeyOnPasswordSignsInBehindAProgressDialog() {
		LoginActivity a = loginWith(EMAIL, PASSWORD);
		((EditText)a.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The dialog is checked before idling, while the sign-in task is still pending.
		ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Signing in…", shadowOf(progress).getMessage().toString());
		idle();
		// The dialog is dismissed when the sign-in completes.
		assertFalse(progress.isShowing());
		assertEquals(MainActivity.class.getName(), startedClass(a));
	}

	@Test
	public void forgotPasswordOpensTheResetPage() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.forgot).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost:8086/reset-password", i.getDataString());
	}

	@Test
	public void aboutShowsTheVersionAndContactUsTheLinkedDetails() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.about).performClick();
		idle();
		assertEquals("Fenrinia Merchant, version 1.0", text(ShadowDialog.getLatestDialog().findViewById(R.id.text)));

		a.findViewById(R.id.help).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("mailto:merchants@fenrinia.com.au", ((TextView)d.findViewById(R.id.text2)).getUrls()[0].getURL());
		// The contact text carries exactly one link.
		assertEquals(1, ((TextView)d.findViewById(R.id.text1)).getUrls().length);
	}
}
