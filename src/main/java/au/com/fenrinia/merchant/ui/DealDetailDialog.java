/*
 * Shows one coupon's details and lets the merchant redeem or unredeem it. newInstance stores the
 * coupon and a read-only flag in the arguments; onCreateDialog reads them back, fills the fields
 * and wires the buttons, and updateInfo decides which sections and buttons show. Redeem checks the
 * use-by date first and asks for confirmation if it has passed, then RedeemTask calls the web
 * service by barcode; unredeem asks for confirmation, then UnRedeemTask calls it by code. On
 * success the coupon in memory is updated, a history entry is recorded and the dialog closes; on
 * failure the host BaseActivity's showError handles it.
 */
package au.com.fenrinia.merchant.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.fenrinia.merchant.AppSingleton;
import au.com.fenrinia.merchant.AsyncTaskWithProgress;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebService;
import au.com.fenrinia.merchant.data.CouponDetails;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DealDetailDialog extends DialogFragment {
	private AppSingleton app;
	private View refundInfo;
	private CouponDetails coupon;
	private Button redeemBtn;
	private Button unredeemBtn;
	private View redeemInfo;
	private TextView redeemDate;
	private TextView refundedOnDate;
	
	/**
	 * The public factory always makes an editable dialog; the read-only variant is private.
	 */
	public static DealDetailDialog newInstance(CouponDetails coupon) {
		return newInstance(coupon, false);
	}
	
	/**
	 * Values go into the arguments Bundle rather than fields, because arguments survive when the
	 * fragment is recreated.
	 */
	private static DealDetailDialog newInstance(CouponDetails coupon, boolean readonly) {
		DealDetailDialog dlg = new DealDetailDialog();
		
		Bundle args = new Bundle();
		args.putSerializable("coupon", coupon);
		args.putBoolean("readonly", readonly);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set before formatDateRange and updateInfo, which both need the web service's date
		// parser.
		app = (AppSingleton)getActivity().getApplication();
		
		Dialog dlg = new Dialog(getActivity());
		dlg.setTitle(R.string.fenrinia_details);
		dlg.setContentView(R.layout.details_dialog);
		
		// onRedeem and onUnRedeem change this same object.
		coupon = (CouponDetails)getArguments().getSerializable("coupon");
		
		((TextView)dlg.findViewById(R.id.description)).setText(coupon.getShortDescription());
		((TextView)dlg.findViewById(R.id.sku)).setText(coupon.getProductName());
		((TextView)dlg.findViewById(R.id.customer)).setText(coupon.getCustomerName());
		((TextView)dlg.findViewById(R.id.code)).setText(coupon.getFenriniaCode());
		((TextView)dlg.findViewById(R.id.barcode)).setText(coupon.getBarcode());
		((TextView)dlg.findViewById(R.id.period)).setText(formatDateRange(coupon));
		dlg.findViewById(R.id.detail_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.launchDealDetailsApp(getActivity(), coupon);
			}
		});
		
		redeemBtn = ((Button)dlg.findViewById(R.id.redeem_btn));
		unredeemBtn = ((Button)dlg.findViewById(R.id.unredeem_btn));
		redeemInfo = dlg.findViewById(R.id.redeem_info);
		redeemDate = ((TextView)dlg.findViewById(R.id.redemption));
		refundInfo = dlg.findViewById(R.id.refund_info);
		refundedOnDate = ((TextView)dlg.findViewById(R.id.refunded_on));
		
		redeemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				app.trackEvent("uiAction", "buttonPress", "redeemButton");
				checkRedeem();
			}
		});
		unredeemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				app.trackEvent("uiAction", "buttonPress", "unredeemButton");
				showUnredeemAlert();
			}
		});
		
		// Must run after the views above are found and the coupon is read, since it changes their
		// visibility.
		updateInfo();
	
		dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		return dlg;
	}
	
	/**
	 * Parses both dates with the server parser and shows them as "from - to" in the device's short
	 * date format; if either fails to parse the text stays "n/a".
	 */
	private String formatDateRange(CouponDetails coupon) {
		String s = "n/a";
		
		try {
			DateFormat fmt = app.getWebService().getDateParser();
			Date from = coupon.getAvailableOnDate(fmt);
			Date to = coupon.getUseByDate(fmt);
			
			DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
			StringBuilder b = new StringBuilder(32);
			b.append(df.format(from));
			b.append(" - ");
			b.append(df.format(to));
			s = b.toString();
		}
		catch (ParseException e) {
			;
		}
		
		return s;
	}
	
	private void updateInfo() {
		boolean readOnly = getArguments().getBoolean("readonly", false);
		DateFormat fmt = app.getWebService().getDateParser();
		
		// The redeemed and refunded sections are decided independently; a date that fails to parse
		// shows as "n/a".
		if (coupon.isRedeemed()) {
			redeemInfo.setVisibility(View.VISIBLE);
			
			String dt = "n/a";
			
			try {
				dt = formatDate(coupon.getRedeemedOnDate(fmt));
			}
			catch (ParseException e) {
			}
			
			redeemDate.setText(dt);
		}
		else {
			redeemInfo.setVisibility(View.GONE);
		}
		
		if (coupon.isRefunded()) {
			refundInfo.setVisibility(View.VISIBLE);
			
			String dt = "n/a";
			
			try {
				dt = formatDate(coupon.getRefundedOnDate(fmt));
			}
			catch (ParseException e) {
			}
			
			refundedOnDate.setText(dt);
		}
		else {
			refundInfo.setVisibility(View.GONE);
		}
		
		// Redeem shows only when editable, not redeemed and not refunded; unredeem shows only when
		// editable, redeemed and not refunded. For example, a coupon that is redeemed and refunded
		// shows neither button.
		redeemBtn.setVisibility(((!readOnly) && (!coupon.isRedeemed()) && (!coupon.isRefunded())) ? View.VISIBLE : View.GONE);
		unredeemBtn.setVisibility(((!readOnly) && coupon.isRedeemed() && !(coupon.isRefunded())) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Gives "date @ time" in the device's date and time formats.
	 */
	private String formatDate(Date dt) {
		DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(getActivity());
		StringBuilder b = new StringBuilder(32);
		b.append(df.format(dt));
		b.append(" @ ");
		b.append(tf.format(dt));
		
		return b.toString();
	}
	
	private void checkRedeem() {
		try {
			Date now = new Date();
			DateFormat fmt = app.getWebService().getDateParser();
	
			// An expired coupon gets a confirmation whose Continue redeems anyway, and the return
			// stops an immediate redeem. If the use-by date can't be parsed, the check is skipped
			// and redemption goes ahead.
			if (now.after(coupon.getUseByDate(fmt)))  {
				showExpiredAlert();
				
				return;
			}
		}
		catch (ParseException e) {
		}
		
		new RedeemTask().execute(coupon.getBarcode());
	}
	
	private void showExpiredAlert() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm)
		.setMessage(R.string.coupon_redeem_expired)
		.setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				new RedeemTask().execute(coupon.getBarcode());
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	private void showUnredeemAlert() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm)
		.setMessage(R.string.ok_to_unredeem)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				new UnRedeemTask().execute(coupon.getFenriniaCode());
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
	}	

	/**
	 * Returns "ok" on success; onRedeem treats a null response as failure and reads the error from
	 * getError.
	 */
	class RedeemTask extends AsyncTaskWithProgress<String, Void, String> {
		RedeemTask() {
			super(getActivity());
		}
		
		@Override
		protected String doInBackgroundSafe(String... params) throws IOException {
			app.getWebService().redeemByBarcode(params[0]);
			
			return "ok";
		}

		@Override
		protected void onPostExecuteAfterDismiss(String response) {
			onRedeem(response, this.getError());
		}		
	}
	
	class UnRedeemTask extends AsyncTaskWithProgress<String, Void, String> {
		UnRedeemTask() {
			super(getActivity());
		}
		
		@Override
		protected String doInBackgroundSafe(String... params) throws IOException {			
			app.getWebService().unredeemByCode(params[0]);			
			
			return "ok";
		}

		@Override
		protected void onPostExecuteAfterDismiss(String response) {
			onUnRedeem(response, this.getError());
		}		
	}
	
	private void onRedeem(String response, Throwable error) {
		// The activity is null if the dialog was detached before the task ended; then nothing is
		// shown and the coupon is left unchanged. The cast requires the host to be a BaseActivity.
		BaseActivity activity = (BaseActivity)getActivity();
		
		if (activity != null) {
			if (response == null) {
				activity.showError(error);
			}
			else {
				activity.showConfirmation(R.string.redeem_success);
				DateFormat fmt = app.getWebService().getDateParser();
				// Marks the coupon in memory as redeemed at the current time.
				coupon.setRedeemedOn(new Date(), fmt);
				
				// An IOException from writing history is ignored; the server call has already
				// succeeded, so the dialog still closes.
				try {
					app.getWebService().addToHistory(coupon, WebService.HistoryAction.REDEEM);
				}
				catch (IOException e) {
				}
				
				dismiss();
			}
		}		
	}

	private void onUnRedeem(String response, Throwable error) {
		BaseActivity activity = (BaseActivity)getActivity();
		
		if (activity != null) {
			if (response == null) {
				activity.showError(error);
			}
			else {
				activity.showConfirmation(R.string.unredeem_success);
				// Clears the redemption date on the coupon in memory, matching the server-side
				// unredeem.
				coupon.clearRedeemedOn();	
				
				try {
					app.getWebService().addToHistory(coupon, WebService.HistoryAction.UNREDEEM);
				}
				catch (IOException e) {
				}
				
				dismiss();
			}
		}		
	}
}
