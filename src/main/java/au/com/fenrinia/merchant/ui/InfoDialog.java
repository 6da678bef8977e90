/*
 * Shows a cancellable dialog with a title and a text body. newInstance packs both strings into the
 * fragment arguments, and onCreateDialog reads them back when the dialog is built, so they are
 * still there if the fragment is recreated.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import au.com.fenrinia.merchant.R;

public class InfoDialog extends DialogFragment {
    public static InfoDialog newInstance(String title, String body) {
        InfoDialog dlg = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("body", body);
        dlg.setArguments(args);
        return dlg;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = new Dialog(getActivity());
        dlg.setTitle(getArguments().getString("title"));
        dlg.setContentView(R.layout.info_dialog);
        TextView tv = (TextView) dlg.findViewById(R.id.text);
        String body = getArguments().getString("body");
        tv.setText(body);
        // Both the Back button and a touch outside the dialog close it.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }
}
