/*
 * DialogFragment that shows the title and message given as arguments, with Continue and Cancel
 * buttons. Continue dismisses the dialog and then posts a ContinueMsg to the hosting activity,
 * which must be a BaseActivity. Cancel only cancels the dialog and posts nothing.
 */
package au.com.fenrinia.merchant.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import au.com.fenrinia.merchant.R;

public class ConfirmationDialog extends DialogFragment {

	// Posted to the activity when the user chooses to continue
	public static class ContinueMsg implements MessageHandler.Message {
	}

	/**
	 * The texts go into the arguments Bundle, not into fields, so they come back when the fragment
	 * is recreated, for example after a rotation.
	 */
	public static ConfirmationDialog newInstance(String title, String msg) {
		ConfirmationDialog dlg = new ConfirmationDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		dlg.setArguments(args);

		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString("title"))
			.setMessage(getArguments().getString("msg"))
			.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// Read before dismiss() so the reference is held while the fragment is being
					// removed. The cast fails unless the host is a BaseActivity.
					BaseActivity activity = (BaseActivity)getActivity();
					// Leave the back stack before the next dialog goes on it
					dismiss();
					activity.postMessage(new ContinueMsg());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
				}
			})
			.create();
	}
}
