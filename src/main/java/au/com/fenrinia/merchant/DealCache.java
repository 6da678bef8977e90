/*
 * Page-number-keyed store of deal arrays, which can be wiped all at once.
 */
package au.com.fenrinia.merchant;

import au.com.fenrinia.merchant.data.DealDetails;

public interface DealCache {
	public void invalidate();
	public boolean containsPage(int page);
	public DealDetails[] getPage(int page);
	public void putPage(int page, DealDetails[] items);
}
