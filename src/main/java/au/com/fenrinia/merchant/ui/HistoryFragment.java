package au.com.fenrinia.merchant.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.fenrinia.merchant.AppSingleton;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.WebService;
import au.com.fenrinia.merchant.WebService.HistoryAction;
import au.com.fenrinia.merchant.WebService.HistoryItem;

import java.text.DateFormat;

/**
 * Lists the web service's history and polls it every 500 ms while resumed. Tapping an entry asks
 * the container to fetch that entry's coupon by barcode.
 */
public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
  private MainUIContainer container; // Holds the activity (must implement the container)
  private WebService web; // Web service of the app, source of the history
  private HistoryListAdapter adapter;
  private Handler handler;
  private Runnable updateList;

  public static Fragment newInstance() {
    return new HistoryFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // onItemClick calls the container, so an activity without it is rejected at attach time rather
    // than on the first tap.
    if (!(activity instanceof MainUIContainer)) {
      throw new IllegalArgumentException("Activity must implement MainUIContainer interface!");
    }
    
    this.container = ((MainUIContainer)activity);
    AppSingleton app = (AppSingleton) activity.getApplication();
    this.web = app.getWebService();
    this.handler = null;
    this.updateList = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.history_list, container, false);
    ListView mainListView = (ListView) v.findViewById(R.id.history_list_listview);
    TextView noActivityText = (TextView) v.findViewById(R.id.history_list_no_activity_text);
    this.adapter = new HistoryListAdapter(getActivity(), inflater, mainListView, noActivityText);
    mainListView.setAdapter(adapter);
    mainListView.setOnItemClickListener(this);
    this.updateList = null; // The new adapter needs a runnable that has not seen the history yet
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (this.handler == null) this.handler = new Handler();
    // The runnable is reused across pause and resume, so its remembered length survives. A fresh
    // runnable starts at zero, so its first run fills a new adapter.
    if (this.updateList == null) this.updateList = new Runnable() {
      private int historyListLen = 0; // Remember the last list size we had, if changed then update the list
      @Override 
      public void run() {
        
        // Only a longer history calls setItems. A history of the same or shorter length leaves the
        // adapter as it is.
        if (HistoryFragment.this.web.getHistory().length > this.historyListLen) {
          // Update the list if the size has changed
          this.historyListLen = HistoryFragment.this.web.getHistory().length;
          // setItems sorts the array it is given in place before storing it.
          HistoryFragment.this.adapter.setItems(HistoryFragment.this.web.getHistory());
        }
        
        // Post this again quickly to catch any updates!
        HistoryFragment.this.handler.postDelayed(this, 500);
      }
    };
    // Runs once straight away. The runnable then reposts itself every 500 ms until onPause removes
    // it.
    this.handler.post(this.updateList);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Stops the polling loop; onResume posts it again.
    this.handler.removeCallbacks(this.updateList);
  }
  
  @Override
  public void onItemClick(AdapterView<?> av, View view, int i, long l) {
    HistoryItem item = (HistoryItem) av.getItemAtPosition(i);
    this.container.startCouponFetch(item.coupon.getBarcode());
  }
  
  @Override
  public void onDetach() {
    this.container = null;
    // handler is first created in onResume, so it is still null if the fragment detaches without
    // ever resuming.
    if (this.handler != null) this.handler.removeCallbacks(this.updateList);
    super.onDetach();
  }
  
  private class HistoryListAdapter extends BaseAdapter {
		private HistoryItem[] items;
    private final LayoutInflater inflater;
    private final DateFormat fmt, tfmt;
    private ListView mainListView;
    private TextView noActivityText;

    HistoryListAdapter(Context c, LayoutInflater inflater, ListView mainListView, TextView noActivityText) {
    		this.inflater = inflater;
      fmt = android.text.format.DateFormat.getDateFormat(c);
      tfmt = android.text.format.DateFormat.getTimeFormat(c);
      this.mainListView = mainListView;
      this.noActivityText = noActivityText;
    }
  
    /**
     * A null or empty array hides the list and shows the "no activity" text instead.
     */
    public void setItems(HistoryItem[] items) {
      sortItems(items); // Sort the history items in time, latest first
      
  		this.items = items;
    		this.notifyDataSetChanged();
    		
    		if (items == null || items.length == 0)
    		{
    			setActiveView(false);
    		}
    		else
    		{
    			setActiveView(true);
    		}
    }
    /**
     * Sorter!
     * Takes an array and sorts it based on the Date info. Array order is based on latest date hits first.
     * @param items Array of items, each static HistoryItem's attribute "when" is used to determine sorting order
     */
    private void sortItems(HistoryItem[] items) {
      if (items != null && items.length > 1) { // Only sort if there is a list
        // Selection sort: move the oldest unsorted item to the end of the unsorted part
        int tLen = items.length;
        // Each pass moves the oldest remaining item into slot i, so the array ends latest first.
        // Example with times 3, 1, 2: the pass for i=2 swaps 1 to the end, giving 3, 2, 1; the
        // pass for i=1 keeps 2 in place.
        for (int i=tLen-1; i>0; i--) {
          int first = 0; // index of the oldest unsorted item found so far
          for (int j=1; j<=i; j++) {
            // before is strict, so among equal times the first one found is moved. Items with
            // equal times do not keep their original order.
            if (items[j].when.before(items[first].when)) first = j; // If it is older, remember it instead
          }
          // Swap the oldest item found into the last unsorted slot
          HistoryItem temp = items[first];
          items[first] = items[i];
          items[i] = temp;
        }
      }
    }

    private void setActiveView(boolean displayActive)
    {
    		if (displayActive)
    		{
    			mainListView.setVisibility(View.VISIBLE);
    			noActivityText.setVisibility(View.GONE);
    		}
    		else
    		{
    			mainListView.setVisibility(View.GONE);
    			noActivityText.setVisibility(View.VISIBLE);
    		}
    }
    
    @Override
    public int getCount() {
  		return items == null ? 0 : items.length;
    }
  
    @Override
    public Object getItem(int i) {
  		return items[i];
    }
  
    @Override
    public long getItemId(int i) {
  		// The position doubles as the id, so an item's id changes whenever the list is re-sorted.
  		return i;
    }
  
  @Override
  public View getView(int i, View cv, ViewGroup parent) {
    // Recycled rows are reused; a row is inflated only when none is passed in.
    if (cv == null) cv = inflater.inflate(R.layout.history_list_item, parent, false);
    HistoryItem item = (HistoryItem) getItem(i);
    TextView act = (TextView) cv.findViewById(R.id.action);
    // Any action other than REDEEM is shown as unredeemed, in the red colour.
    act.setText(HistoryAction.REDEEM.equals(item.action) ? R.string.redeemed : R.string.unredeemed);
    act.setTextColor(getColor(HistoryAction.REDEEM.equals(item.action) ? R.color.ok_green : R.color.corp_red));
    TextView title = (TextView) cv.findViewById(R.id.title);
    title.setText(item.coupon.getShortDescription());
    TextView sku = (TextView) cv.findViewById(R.id.sku);
    sku.setText(item.coupon.getProductName());
    TextView customer = (TextView) cv.findViewById(R.id.customer);
    customer.setText(item.coupon.getCustomerName());
    TextView when = (TextView) cv.findViewById(R.id.when);
    when.setText(fmt.format(item.when) + " @ " + tfmt.format(item.when));
    return cv;
    }
  }
  // Helper to get color
  @SuppressWarnings("deprecation")
	private int getColor(int resid)
	{
		return getResources().getColor(resid);
	}
}
