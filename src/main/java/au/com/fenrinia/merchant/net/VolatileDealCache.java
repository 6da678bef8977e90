/*
 * Holds deal pages in memory, keyed by page number, for the life of this object. Every method is
 * synchronized on the instance, so threads that read and write pages share one consistent map.
 */
package au.com.fenrinia.merchant.net;

import au.com.fenrinia.merchant.DealCache;
import au.com.fenrinia.merchant.data.DealDetails;

import java.util.HashMap;
import java.util.Map;

public class VolatileDealCache implements DealCache {

	Map<Integer, DealDetails[]> pages = new HashMap<Integer, DealDetails[]>();
	
	@Override
	public synchronized void invalidate() {
		pages.clear();
	}

	@Override
	public synchronized boolean containsPage(int page) {
		return pages.containsKey(page);
	}

	@Override
	public synchronized DealDetails[] getPage(int page) {
		return pages.get(page);
	}

	@Override
	public synchronized void putPage(int page, DealDetails[] items) {
		pages.put(page, items);
	}

}
