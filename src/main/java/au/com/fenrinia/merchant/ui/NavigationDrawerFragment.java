/*
 * Shows the main screens and logout as a single-choice list in a drawer, and turns each tap into
 * one call on the host activity, which must implement NavigationDrawerCallbacks. The chosen index
 * lives in currentPosition: it is saved across re-creation, checks the matching list row, and
 * gives the action bar its title through getCurrentTitle. The host calls setUp once the fragment's
 * view exists, passing the drawer layout. Before that, selectItem only records and dispatches,
 * since listView and drawerLayout are still null. The ActionBarDrawerToggle built in setUp drives
 * the home button and refreshes the options menu as the drawer opens and closes.
 */
package au.com.fenrinia.merchant.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.fenrinia.merchant.R;

/**
 * The navigation drawer: a list of the main screens, and logout.
 */
public class NavigationDrawerFragment extends Fragment {
	/**
	 * Each title's index is the position that selectItem switches on and that is saved under
	 * STATE_POSITION, so moving an entry means moving its case too; for example, index 5 is the
	 * logout title and calls onLogoutMenuSelected.
	 */
	private static final int[] ITEMS = { R.string.title_deals, R.string.title_scan, R.string.title_history,
		R.string.title_help, R.string.title_contact_us, R.string.title_logout };
	private static final String STATE_POSITION = "position";

	public interface NavigationDrawerCallbacks {
		void onDealsMenuSelected();
		void onScanMenuSelected();
		void onHistoryMenuSelected();
		void onHelpMenuSelected();
		void onContactUsMenuSelected();
		void onLogoutMenuSelected();
	}

	/**
	 * Set in onAttach, which runs before onCreate, so it is already there when onCreate dispatches
	 * the first screen.
	 */
	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView listView;
	private View fragmentContainerView;
	private int currentPosition = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException for a host activity that does not implement
		// NavigationDrawerCallbacks.
		this.callbacks = (NavigationDrawerCallbacks)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A re-created activity keeps its screen; else the first item is the first screen
		if (savedInstanceState != null) this.currentPosition = savedInstanceState.getInt(STATE_POSITION);
		else selectItem(this.currentPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the screen without calling selectItem again, so a re-created
		// activity does not fire its callback a second time.
		outState.putInt(STATE_POSITION, this.currentPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The drawer's toggle handles the home button
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.listView = (ListView)inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Titles are resolved here from the string ids, in the same order as ITEMS, so a list
		// position matches its switch case.
		String[] titles = new String[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++) {
			titles[i] = getString(ITEMS[i]);
		}
		this.listView.setAdapter(new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
		// onCreate's first selectItem ran before this list existed, so the current row is checked
		// here instead.
		this.listView.setItemChecked(this.currentPosition, true);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		return this.listView;
	}

	/**
	 * Gives the string for currentPosition through the caller's context; currentPosition only
	 * comes from 0, a list row or saved state, so it stays within ITEMS.
	 */
	public String getCurrentTitle(Context c) {
		return c.getString(ITEMS[this.currentPosition]);
	}

	public boolean isDrawerOpen() {
		// Stays false until setUp has supplied the drawer layout.
		return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(this.fragmentContainerView);
	}

	/**
	 * Precondition: the activity has a view with fragmentId and is an ActionBarActivity, otherwise
	 * the cast below throws.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		this.fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		ActionBarActivity activity = (ActionBarActivity)getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);

		this.drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.drawable.ic_drawer,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Shows the screen's title and its action items again
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getActivity().supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(this.drawerToggle);
		// Posting defers syncState until the drawer layout's queued work has run, so the toggle's
		// indicator matches the drawer's state.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
	}

	/**
	 * Records the position first, so getCurrentTitle already gives the new title while the
	 * callback runs.
	 */
	private void selectItem(int position) {
		this.currentPosition = position;
		if (this.listView != null) this.listView.setItemChecked(this.currentPosition, true);
		// The drawer is closed before the callback so the new screen is not left behind an open
		// drawer.
		if (this.drawerLayout != null) this.drawerLayout.closeDrawer(this.fragmentContainerView);

		// A position outside 0 to 5 is only recorded and checked; no callback runs.
		switch (position) {
		case 0: this.callbacks.onDealsMenuSelected(); break;
		case 1: this.callbacks.onScanMenuSelected(); break;
		case 2: this.callbacks.onHistoryMenuSelected(); break;
		case 3: this.callbacks.onHelpMenuSelected(); break;
		case 4: this.callbacks.onContactUsMenuSelected(); break;
		case 5: this.callbacks.onLogoutMenuSelected(); break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle is asked first, so a home-button tap opens or closes the drawer; every other
		// item falls through to the default handling.
		return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
