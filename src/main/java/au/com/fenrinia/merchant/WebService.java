/*
 * Contract for the server access the app needs: site URLs, the login session and its check timer,
 * coupon lookup and redemption by barcode or code, paged deal lists with their cache, and a
 * history of redeem and unredeem actions. Network calls throw IOException. getDateParser supplies
 * a DateFormat, the kind that CouponDetails' date methods take.
 */
package au.com.fenrinia.merchant;

import au.com.fenrinia.merchant.data.CouponDetails;
import au.com.fenrinia.merchant.data.DealDetails;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public interface WebService {
	enum HistoryAction { REDEEM, UNREDEEM }

	/**
	 * One history record: which action was taken, when, and on which coupon. The fields are public
	 * and stay unset until filled.
	 */
	static class HistoryItem {
		public HistoryAction action;
		public Date when;
		public CouponDetails coupon;
	}

	public String getForgotPasswordUrl();
	public String getHelpSiteUrl();
	public String getDealDetailSiteUrlFrom(CouponDetails coupon);
	public String getDealDetailSiteUrlFrom(DealDetails deal);

	public void login(String email, String password) throws IOException;
	public void logout();
	public boolean isLoggedIn();
	public boolean isSessionCheckNeeded();
	public void resetSessionCheckTimer();

	public CouponDetails getCouponByBarcode(String barcode) throws IOException;
	public void redeemByBarcode(String barcode) throws IOException;
	public void unredeemByCode(String code) throws IOException;
	public DealDetails[] getDealsByPage(int page) throws IOException;
	public DealCache getDealCache();

	public DateFormat getDateParser();

	public void addToHistory(CouponDetails coupon, HistoryAction action) throws IOException;
	public HistoryItem[] getHistory();
}
