/*
 * Shows error messages as an alert with a title and a single OK button. newInstance stores the
 * message in the fragment's arguments and onCreateDialog reads it back, so the text survives the
 * fragment being recreated. customErrorDialog builds and shows a separate dialog directly.
 */
package au.com.fenrinia.merchant.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import au.com.fenrinia.merchant.R;

public class ErrorDialog extends DialogFragment {

	public static ErrorDialog newInstance(String msg) {
		ErrorDialog dlg = new ErrorDialog();

		Bundle args = new Bundle();
		args.putSerializable("msg", msg);
		dlg.setArguments(args);

		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setTitle(R.string.error);
		b.setMessage(getArguments().getString("msg"));
		b.setPositiveButton(android.R.string.ok, null);

		return b.create();
	}

	/**
	 * Returns the shown dialog, or null if creating or showing it threw.
	 */
	public AlertDialog customErrorDialog(Context drawContext, String dlgTitle, String dlgMsg,
			DialogInterface.OnClickListener okListener) {
		AlertDialog dialog = null;
		try {
			dialog = new AlertDialog.Builder(drawContext).create();
			dialog.setTitle(dlgTitle);
			dialog.setMessage(dlgMsg);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", okListener);

			dialog.show();
		} catch (Exception e) {
			dialog = null;
		}
		return dialog;
	}

}
