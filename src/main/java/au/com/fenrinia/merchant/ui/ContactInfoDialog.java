/*
 * Shows contact details as a cancellable dialog: it puts the contact layout into a plain Dialog,
 * sets its title, and turns web and email addresses in its three text views into tappable links.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.widget.TextView;

import au.com.fenrinia.merchant.R;

public class ContactInfoDialog extends DialogFragment {

	public static DialogFragment newInstance() {
		return new ContactInfoDialog();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = new Dialog(getActivity());
		dlg.setTitle(getString(R.string.contact_us));
		dlg.setContentView(R.layout.contact_info_dialog);
		linkify((TextView)dlg.findViewById(R.id.text1));
		linkify((TextView)dlg.findViewById(R.id.text2));
		linkify((TextView)dlg.findViewById(R.id.text3));
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		
		return dlg;
	}
	
	private void linkify(TextView tv) {
		// Linkify scans the text present at the time of the call, so it must run after the layout
		// has set the text.
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}	
}
