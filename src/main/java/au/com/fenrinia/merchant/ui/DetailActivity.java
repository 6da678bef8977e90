/*
 * Shows one coupon passed in the intent and lets the merchant redeem or unredeem it through the
 * web service. Each button's enabled state follows the coupon's redeemed state, and both are
 * disabled when the readonly extra is set. A redeem tap checks the use-by date, may ask for
 * confirmation, then runs RedeemTask. Unredeem always asks first, then runs UnRedeemTask. Each
 * task reports back to onRedeem or onUnRedeem, which record history and swap which button is
 * enabled.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.fenrinia.merchant.AsyncTaskWithProgress;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebService;
import au.com.fenrinia.merchant.data.CouponDetails;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DetailActivity extends BaseActivity {

	private CouponDetails coupon;
	private boolean readOnly;
	private Button redeemBtn;
	private Button unredeemBtn;

	/**
	 * Read-write launch: without the readonly extra, onCreate defaults it to false.
	 */
	public static void startWith(Activity a, CouponDetails c) {
		Intent i = new Intent(a, DetailActivity.class);
		i.putExtra("coupon", c);
		a.startActivity(i);
	}

	public static void startWithReadonly(Activity a, CouponDetails c) {
		Intent i = new Intent(a, DetailActivity.class);
		i.putExtra("coupon", c);
		i.putExtra("readonly", true);
		a.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_details);
		// Read from the extra set by startWith or startWithReadonly; the views below read from it
		// directly.
		this.coupon = (CouponDetails)getIntent().getSerializableExtra("coupon");

		((TextView)findViewById(R.id.shortDesc)).setText(coupon.getShortDescription());
		((TextView)findViewById(R.id.customer)).setText(coupon.getCustomerName());
		((TextView)findViewById(R.id.code)).setText(coupon.getFenriniaCode());
		((TextView)findViewById(R.id.barcode)).setText(coupon.getBarcode());
		((TextView)findViewById(R.id.redemption)).setText(formatDateRange(coupon));

		this.readOnly = getIntent().getBooleanExtra("readonly", false);
		this.redeemBtn = (Button)findViewById(R.id.redeem_btn);
		this.unredeemBtn = (Button)findViewById(R.id.unredeem_btn);

		// Exactly one button is enabled unless the screen is read-only, in which case neither is.
		this.redeemBtn.setEnabled(!this.readOnly && !this.coupon.isRedeemed());
		this.unredeemBtn.setEnabled(!this.readOnly && this.coupon.isRedeemed());

		this.redeemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkRedeem();
			}
		});
		this.unredeemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUnredeemAlert();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		if (item.getItemId() == R.id.action_clear_session) {
			this.app.getWebService().logout();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * If the use-by date cannot be parsed, the expiry check is skipped and redemption goes ahead.
	 * Example: a use-by date of yesterday shows the expired alert instead of redeeming at once.
	 */
	private void checkRedeem() {
		try {
			Date now = new Date();
			java.text.DateFormat fmt = app.getWebService().getDateParser();
			if (now.after(this.coupon.getUseByDate(fmt))) {
				showExpiredAlert();
				return;
			}
		} catch (ParseException e) {
			// ignore
		}

		new RedeemTask(this).execute(this.coupon.getBarcode());
	}

	private void showExpiredAlert() {
		// Confirming still redeems the expired coupon; cancel does nothing.
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.coupon_redeem_expired)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						new RedeemTask(DetailActivity.this).execute(coupon.getBarcode());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showUnredeemAlert() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.ok_to_unredeem)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Unredeem is keyed by the getFenriniaCode value, while redeem uses the
						// barcode.
						new UnRedeemTask(DetailActivity.this).execute(coupon.getFenriniaCode());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * A null response is the failure case, and error then holds the task's error.
	 */
	private void onRedeem(String response, Throwable error) {
		if (response == null) {
			showError(error);
		} else {
			showConfirmation(R.string.redeem_success);
			// History failures are ignored, so the button swap still happens after a successful
			// redeem.
			try {
				app.getWebService().addToHistory(this.coupon, WebService.HistoryAction.REDEEM);
			} catch (IOException e) {
				// ignore
			}
			this.redeemBtn.setEnabled(false);
			this.unredeemBtn.setEnabled(true);
		}
	}

	private void onUnRedeem(String response, Throwable error) {
		if (response == null) {
			showError(error);
		} else {
			showConfirmation(R.string.unredeem_success);
			try {
				app.getWebService().addToHistory(this.coupon, WebService.HistoryAction.UNREDEEM);
			} catch (IOException e) {
				// ignore
			}
			this.redeemBtn.setEnabled(true);
			this.unredeemBtn.setEnabled(false);
		}
	}

	/**
	 * Parses the coupon's dates with the web service's parser and reformats them in the device's
	 * date format; any ParseException gives "n/a".
	 */
	private String formatDateRange(CouponDetails coupon) {
		String s;

		try {
			java.text.DateFormat fmt = app.getWebService().getDateParser();
			StringBuilder builder = new StringBuilder(32);
			Date from = coupon.getAvailableOnDate(fmt);
			Date to = coupon.getUseByDate(fmt);
			java.text.DateFormat out = android.text.format.DateFormat.getDateFormat(this);

			builder.append(out.format(from));
			builder.append(" - ");
			builder.append(out.format(to));
			s = builder.toString();
		} catch (ParseException e) {
			s = "n/a";
		}

		return s;
	}

	@Override
	protected void onLogoutReceived() {
		finish();
	}

	/**
	 * Static, and given the activity through its constructor instead of holding the outer
	 * instance. The web service is captured in the constructor, on the thread that creates the
	 * task.
	 */
	static class RedeemTask extends AsyncTaskWithProgress<String, Void, String> {

		private final WebService web;

		RedeemTask(DetailActivity a) {
			super(a);
			this.web = a.app.getWebService();
		}

		@Override
		protected String doInBackgroundSafe(String... params) throws IOException {
			this.web.redeemByBarcode(params[0]);
			return "ok"; // convention : return not-null on success
		}

		@Override
		protected void onPostExecuteAfterDismiss(String response) {
			// Skips the callback when no context is available.
			DetailActivity a = (DetailActivity)this.getContext();

			if (a != null) {
				a.onRedeem(response, this.getError());
			}
		}
	}

	static class UnRedeemTask extends AsyncTaskWithProgress<String, Void, String> {

		private final WebService web;

		UnRedeemTask(DetailActivity a) {
			super(a);
			this.web = a.app.getWebService();
		}

		@Override
		protected String doInBackgroundSafe(String... params) throws IOException {
			this.web.unredeemByCode(params[0]);
			return "ok"; // convention : return not-null on success
		}

		@Override
		protected void onPostExecuteAfterDismiss(String response) {
			DetailActivity a = (DetailActivity)this.getContext();
			if (a != null) {
				a.onUnRedeem(response, this.getError());
			}
		}
	}

}
