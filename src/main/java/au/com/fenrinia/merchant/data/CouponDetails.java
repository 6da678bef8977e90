/*
 * Serializable coupon record that holds a success flag and an error message next to the coupon's
 * data. No constructor or setter here fills the fields, apart from RedeemedOn. Whether a coupon is
 * redeemed or refunded is derived from whether those date strings are null. The date getters parse
 * the stored text with a DateFormat supplied by the caller.
 */
package au.com.fenrinia.merchant.data;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * A customer's Fenrinia as the server sends it; the dates stay the server's text.
 */
public class CouponDetails implements Serializable {
	/**
	 * Fixed at 1 so the serialized form keeps the same id as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private boolean Success;
	private String ErrorMessage;
	private String DealIdPath;
	private String ShortDescription;
	private String ProductName;
	private String CustomerName;
	private String FenriniaCode;
	private String Barcode;
	private String AvailableOn;
	private String UseBy;
	private String RedeemedOn;
	private String RefundedOn;

	public boolean isSuccess() {
		return Success;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public String getDealIdPath() {
		return DealIdPath;
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public String getProductName() {
		return ProductName;
	}

	public String getCustomerName() {
		return CustomerName;
	}

	public String getFenriniaCode() {
		return FenriniaCode;
	}

	public String getBarcode() {
		return Barcode;
	}

	/**
	 * Counts as redeemed whenever the text is non-null, even if it is empty or cannot be parsed.
	 */
	public boolean isRedeemed() {
		return RedeemedOn != null;
	}

	public boolean isRefunded() {
		return RefundedOn != null;
	}

	/**
	 * Each date getter passes the raw field straight to fmt.parse, so check isRedeemed or
	 * isRefunded before reading those two dates.
	 */
	public Date getAvailableOnDate(DateFormat fmt) throws ParseException {
		return fmt.parse(AvailableOn);
	}

	public Date getUseByDate(DateFormat fmt) throws ParseException {
		return fmt.parse(UseBy);
	}

	public Date getRedeemedOnDate(DateFormat fmt) throws ParseException {
		return fmt.parse(RedeemedOn);
	}

	public Date getRefundedOnDate(DateFormat fmt) throws ParseException {
		return fmt.parse(RefundedOn);
	}

	/**
	 * Stored as text formatted with fmt, so reading it back needs the same format; a date-only
	 * pattern, for example, drops the time of day.
	 */
	public void setRedeemedOn(Date when, DateFormat fmt) {
		RedeemedOn = fmt.format(when);
	}

	public void clearRedeemedOn() {
		RedeemedOn = null;
	}
}
