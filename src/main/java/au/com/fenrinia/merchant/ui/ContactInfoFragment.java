/*
 * Shows the same contact layout as the contact dialog, but as an ordinary embedded fragment rather
 * than a dialog, turning web and email addresses in its three text views into links.
 */
package au.com.fenrinia.merchant.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.fenrinia.merchant.R;

public class ContactInfoFragment extends Fragment {
	private ProgressBar progress;

	public static ContactInfoFragment newInstance() {
		return new ContactInfoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.contact_info_dialog, container, false);
		linkify((TextView) rootView.findViewById(R.id.text1));
		linkify((TextView) rootView.findViewById(R.id.text2));
		linkify((TextView) rootView.findViewById(R.id.text3));
		
		return rootView;
	}
	
	private void linkify(TextView tv) {
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}	
}
