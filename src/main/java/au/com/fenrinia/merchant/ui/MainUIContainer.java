package au.com.fenrinia.merchant.ui;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * The activity that holds the main screen's fragments.
 */
public interface MainUIContainer {
	// The screen may refresh what it shows
	public static class RefreshCueMsg implements MessageHandler.Message {
	}

	// A dialog is over the screen
	public static class UIBusyMsg implements MessageHandler.Message {
	}

	// The dialogs are gone again
	public static class UIResumedMsg implements MessageHandler.Message {
	}

	public void popupDialog(DialogFragment dlg, String tag,
			DialogInterface.OnDismissListener dismissListener,
			DialogInterface.OnCancelListener cancelListener);

	public void startCouponFetch(String barcode);
}
