package au.com.fenrinia.merchant.data;

import java.util.Date;

/**
 * One of the merchant's deals, an item of a deals page.
 */
public class DealDetails {
	private long Id;
	private String LongTitle;
	private String ShortTitle;
	private int PurchaseCount;
	private int RedemptionCount;
	private int AdjustmentCount;
	private Date AvailabilityDate;
	private Date ExpirationDate;

	public long getId() {
		return Id;
	}

	public String getLongTitle() {
		return LongTitle;
	}

	public String getShortTitle() {
		return ShortTitle;
	}

	public int getPurchaseCount() {
		return PurchaseCount;
	}

	public int getRedemptionCount() {
		return RedemptionCount;
	}

	public int getAdjustmentCount() {
		return AdjustmentCount;
	}

	public Date getAvailabilityDate() {
		return AvailabilityDate;
	}

	public Date getExpirationDate() {
		return ExpirationDate;
	}

	// The deal list's search: the text in either title, whatever its case
	public boolean containsText(String txt) {
		String t = txt.toLowerCase();
		return (LongTitle != null && LongTitle.toLowerCase().contains(t))
			|| (ShortTitle != null && ShortTitle.toLowerCase().contains(t));
	}
}
