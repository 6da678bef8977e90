/*
 * Shows the merchant's deals as a paged, searchable list. An adapter keeps every loaded deal plus
 * a filtered view of them, and a background task fetches one page at a time from the web service
 * and appends it. A trailing More row and the refresh menu item start further fetches. The search
 * panel narrows the list by text or deal id, and tapping a deal hands it to the application object
 * to open its details. The fragment and its task share the adapter and its fetching flag, which
 * keeps only one page request in flight.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.fenrinia.merchant.AppSingleton;
import au.com.fenrinia.merchant.AsyncTaskWithProgress;
import au.com.fenrinia.merchant.R;
import au.com.fenrinia.merchant.data.DealDetails;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DealListFragment extends Fragment implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MessageHandler {

	/**
	 * Application object, taken in onAttach; used for the web service and to open a deal's
	 * details.
	 */
	private AppSingleton app;
	/**
	 * Rebuilt in each onCreateView, so paging and filter state last only as long as the fragment's
	 * view.
	 */
	private DealListAdapter adapter;
	private View searchPanel;
	private EditText searchTxt;

	public static DealListFragment newInstance() {
		return new DealListFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.app = (AppSingleton)activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this the fragment's refresh and search menu items are not added to the options
		// menu.
		this.setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.deal_list, container, false);
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(this.adapter = new DealListAdapter(getActivity(), inflater));
		list.setOnItemClickListener(this);

		this.searchPanel = v.findViewById(R.id.search_panel);
		this.searchTxt = (EditText)v.findViewById(R.id.search_txt);
		this.searchTxt.setOnEditorActionListener(this);
		// The search panel starts hidden; the search menu item reveals it.
		this.searchPanel.setVisibility(View.GONE);

		v.findViewById(R.id.search_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchPanel.setVisibility(View.GONE);
				((BaseActivity)getActivity()).hideSoftInput(searchTxt);
				// Setting the filter to null restores the full list and brings back the More row.
				adapter.setSearchFilter(null);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter was just created in onCreateView, so this is the first page load for the
		// view; the check avoids fetching when deals are already present.
		if (this.adapter.hasNoDeals())
			this.adapter.doFetch();
	}

	@Override
	public void onMessage(MessageHandler.Message m) {
		// A refresh cue only loads when nothing is shown yet; the refresh menu item is what forces
		// a reload.
		if (m instanceof MainUIContainer.RefreshCueMsg && this.adapter.hasNoDeals()) {
			this.adapter.doFetch();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.deals_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		if (item.getItemId() == R.id.action_refresh) {
			// reset clears the list and returns to page 1 before fetching, so the reload starts
			// fresh rather than appending to the pages already loaded.
			this.adapter.reset();
			this.adapter.doFetch();
			handled = true;
		} else if (item.getItemId() == R.id.action_search) {
			this.searchPanel.setVisibility(View.VISIBLE);
			((BaseActivity)getActivity()).showSoftInput(this.searchTxt);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
		// Runs on any editor action; the filter applies only to the deals loaded so far and sends
		// no new server query.
		this.adapter.setSearchFilter(this.searchTxt.getText().toString());
		((BaseActivity)getActivity()).hideSoftInput(this.searchTxt);
		return false; // event is not consumed, so default handling still runs
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DealDetails deal = (DealDetails)parent.getItemAtPosition(position);

		app.launchDealDetailsApp(getActivity(), deal);
	}

	/**
	 * Keeps all loaded deals in all and the shown rows in items, which is the same list as all
	 * when no filter is set and a filtered copy otherwise. nextPage and hasMoreItems track paging,
	 * and fetching blocks overlapping requests.
	 */
	private class DealListAdapter extends BaseAdapter {
		final LayoutInflater inflater;
		private DateFormat dtFmt;

		List<DealDetails> all;
		List<DealDetails> items;
		private boolean hasMoreItems;
		private int nextPage;
		private String filterTxt;
		private boolean fetching;

		public DealListAdapter(Context c, LayoutInflater inflater) {
			super();
			this.inflater = inflater;
			this.dtFmt = android.text.format.DateFormat.getDateFormat(c);

			this.reset();
		}

		/**
		 * Points items and all at one new empty list. filterTxt is left as it is, so the next
		 * addItems reapplies it.
		 */
		public void reset() {
			this.nextPage = 1;
			this.hasMoreItems = true;
			this.items = this.all = new ArrayList<DealDetails>();
			this.notifyDataSetChanged();
		}

		public boolean hasNoDeals() {
			return this.all.isEmpty();
		}

		public void doFetch() {
			// One page at a time: a second request for the same page would list it twice
			if (this.fetching) return;
			this.fetching = true;
			new FetchTask().execute(this.nextPage);
		}

		/**
		 * An empty page marks the end, which drops the More row. Otherwise the deals are appended
		 * and nextPage advances; for example, after page 1 returns deals, nextPage is 2.
		 * applyFilter then rebuilds items and notifies the list in both cases.
		 */
		public void addItems(DealDetails[] response) {
			if (response.length == 0) {
				this.hasMoreItems = false;
			} else {
				for (DealDetails d : response) {
					this.all.add(d);
				}
				this.nextPage++;
			}
			this.applyFilter();
		}

		public void setSearchFilter(String txt) {
			this.filterTxt = txt;
			this.applyFilter();
		}

		/**
		 * Example: filter "123" keeps deals whose text contains "123" or whose id is 123. Filter
		 * "abc" fails to parse, so searchId is -1 and only the text test applies. A negative
		 * number such as "-5" also matches only as text.
		 */
		private void applyFilter() {
			if (this.filterTxt == null || this.filterTxt.length() == 0) {
				this.items = this.all;
			} else {
				this.items = new ArrayList<DealDetails>();

				for (DealDetails d : all) {
					int searchId;
					try {
						searchId = Integer.parseInt(this.filterTxt);
					} catch (Exception e) {
						searchId = -1;
					}

					if (d.containsText(this.filterTxt) || (searchId > -1 && d.getId() == searchId)) {
						items.add(d);
					}
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int size = this.items.size();
			// Adds one extra row for More while pages remain and filterTxt is null. For example,
			// 20 deals with more to come gives 21 rows, with position 20 being the More row.
			return size + (this.hasMoreItems && this.filterTxt == null ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Positions past the deals map to a placeholder string for the More row, which has
			// view type 1 and id 0.
			return position < this.items.size() ? items.get(position) : "-more-";
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < this.items.size() ? 0 : 1;
		}

		@Override
		public long getItemId(int position) {
			return position < this.items.size() ? items.get(position).getId() : 0;
		}

		@Override
		public boolean hasStableIds() {
			// Deal ids serve as row ids; the More row uses 0.
			return true;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			View v;

			// Deal rows reuse the recycled view, which the two view types keep to deal rows. The
			// More row is inflated fresh each time, so its button comes back enabled after any
			// redraw.
			if (position < this.items.size()) {
				v = this.getDealItemPlainView(position, view, container);
			} else {
				v = this.inflater.inflate(R.layout.more_item, container, false);
				v.findViewById(R.id.more_btn).setOnClickListener(onMoreClick);
			}

			return v;
		}

		/**
		 * Disables the button so repeat taps do nothing until the fetch ends and the list redraws;
		 * doFetch also ignores calls while a fetch runs.
		 */
		private View.OnClickListener onMoreClick = new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				btn.setEnabled(false);
				DealListAdapter.this.doFetch();
			}
		};

		private View getDealItemPlainView(int position, View view, ViewGroup container) {
			if (view == null) {
				view = this.inflater.inflate(R.layout.deal_list_plain_item, container, false);
			}
			DealDetails deal = (DealDetails)getItem(position);

			TextView dealId = (TextView)view.findViewById(R.id.deal_id);
			dealId.setText("DEAL #" + Long.toString(deal.getId()));

			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(deal.getLongTitle());

			TextView desc = (TextView)view.findViewById(R.id.short_desc);
			desc.setText(deal.getShortTitle());

			TextView stats = (TextView)view.findViewById(R.id.stats);
			// stat_fmt receives the purchase, redemption and adjustment counts in that order.
			stats.setText(getResources().getString(R.string.stat_fmt, deal.getPurchaseCount(), deal.getRedemptionCount(), deal.getAdjustmentCount()));

			TextView period = (TextView)view.findViewById(R.id.period);
			period.setText(formatDateRange(deal));

			return view;
		}

		/**
		 * Formats the availability and expiration dates in the device's short date format, joined
		 * by " - ".
		 */
		private String formatDateRange(DealDetails deal) {
			Date from = deal.getAvailabilityDate();
			Date to = deal.getExpirationDate();
			java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
			StringBuilder builder = new StringBuilder(32);

			builder.append(df.format(from));
			builder.append(" - ");
			builder.append(df.format(to));

			return builder.toString();
		}

		@SuppressWarnings("unused")
		@Deprecated
		private View getDealItemView(int position, View view, ViewGroup container) {
			if (view == null) {
				view = this.inflater.inflate(R.layout.deal_list_item, container, false);
			}

			DealDetails deal = (DealDetails)getItem(position);

			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(deal.getShortTitle());
			TextView start = (TextView)view.findViewById(R.id.start_date);
			start.setText(dtFmt.format(deal.getAvailabilityDate()));
			TextView end = (TextView)view.findViewById(R.id.end_date);
			end.setText(dtFmt.format(deal.getExpirationDate()));

			float usedWeight = 0.0f;
			float unusedWeight = 0.0f;
			float expiredWeight = 0.0f;
			Date now = new Date();
			if (!now.before(deal.getAvailabilityDate())) {
				if (now.after(deal.getExpirationDate())) {
					expiredWeight = 1.0f;
				} else {
					long span = deal.getExpirationDate().getTime() - deal.getAvailabilityDate().getTime();
					long elapsed = now.getTime() - deal.getAvailabilityDate().getTime();
					usedWeight = elapsed;
					unusedWeight = span - elapsed;
				}
			}
			View used = view.findViewById(R.id.used_period_rect);
			View unused = view.findViewById(R.id.unused_period_rect);
			View expired = view.findViewById(R.id.expired_rect);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)used.getLayoutParams();
			lp1.weight = usedWeight;
			used.setLayoutParams(lp1);
			LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)unused.getLayoutParams();
			lp2.weight = unusedWeight;
			unused.setLayoutParams(lp2);
			LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams)expired.getLayoutParams();
			lp3.weight = expiredWeight;
			expired.setLayoutParams(lp3);

			TextView sold = (TextView)view.findViewById(R.id.sold_count);
			sold.setText(Integer.toString(deal.getPurchaseCount()) + " Sold");
			View redeemed = view.findViewById(R.id.redeemed_rect);
			View empty = view.findViewById(R.id.empty_rect);
			View adjusted = view.findViewById(R.id.adjusted_rect);
			LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams)redeemed.getLayoutParams();
			lp4.weight = deal.getRedemptionCount();
			redeemed.setLayoutParams(lp4);
			LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams)empty.getLayoutParams();
			lp5.weight = deal.getPurchaseCount() - deal.getAdjustmentCount() - deal.getRedemptionCount();
			empty.setLayoutParams(lp5);
			LinearLayout.LayoutParams lp6 = (LinearLayout.LayoutParams)adjusted.getLayoutParams();
			lp6.weight = deal.getAdjustmentCount();
			adjusted.setLayoutParams(lp6);

			TextView rc = (TextView)view.findViewById(R.id.redeemed_count);
			rc.setText(Integer.toString(deal.getRedemptionCount()));
			TextView ac = (TextView)view.findViewById(R.id.adjusted_count);
			ac.setText(Integer.toString(deal.getAdjustmentCount()));

			return view;
		}
	}

	/**
	 * Fetches one page on a background thread while a progress indicator shows the fetching_data
	 * text.
	 */
	private class FetchTask extends AsyncTaskWithProgress<Integer, Void, DealDetails[]> {

		FetchTask() {
			super(DealListFragment.this.getActivity(), R.string.fetching_data);
		}

		@Override
		protected DealDetails[] doInBackgroundSafe(Integer... params) throws IOException {
			// params[0] is the nextPage value passed by doFetch.
			return app.getWebService().getDealsByPage(params[0]) ;
		}

		@Override
		protected void onPostExecuteAfterDismiss(DealDetails[] response) {
			// Cleared first, before the activity check, so later fetches are not blocked even if
			// the fragment has left its activity.
			adapter.fetching = false;
			BaseActivity a = (BaseActivity)DealListFragment.this.getActivity();
			// getActivity is null once the fragment is detached, and the result is then dropped.
			if (a != null) {
				// A null response means the fetch failed. nextPage and the list stay unchanged, so
				// tapping More retries the same page.
				if (response == null) {
					a.showError(this.getError());
					adapter.notifyDataSetChanged(); // redraws the More button enabled
				} else {
					adapter.addItems(response);
				}
			}
		}
	}
}
