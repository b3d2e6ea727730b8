/*
 * Drives the side navigation drawer: a list of menu titles taken from MenuEntry, where a tap runs
 * the matching entry and moves the highlighted selection. onCreate builds the title list and picks
 * the start position from saved state or from the default entry, and onCreateView puts those
 * titles in a list adapter. The host must then call setUp with the drawer layout before the toggle
 * is used. The chosen position survives recreation through onSaveInstanceState, and onResume
 * replays selectItem for it, while each options-menu event rewrites three titles with live counts.
 */
package br.com.brilaria.smobileresponder.view.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.manager.CredentialsManager;
import br.com.brilaria.smobileresponder.manager.EventsManager;
import br.com.brilaria.smobileresponder.manager.MessagesManager;
import br.com.brilaria.smobileresponder.view.MenuEntry;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Bundle key under which the current position is saved and then read back in onCreate.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView listView;
	private View mFragmentContainerView;

	private int currentSelectedPosition = 0;
	private int defaultPosition = 0;
	private ArrayList<MenuEntry> menuItems;
	/**
	 * Kept in the same order as menuItems, so one list position indexes both. The adapter shows
	 * this list itself, so later set calls appear after notifyDataSetChanged.
	 */
	private ArrayList<String> menuTitles = new ArrayList<String>();

	private ArrayAdapter<String> listAdapter;

	public NavigationDrawerFragment() {
	}

	public void invalidateSelection() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Turns on options-menu callbacks for this fragment, which is what makes
		// onOptionsItemSelected run and refresh the counts.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.menuItems = MenuEntry.getMenuItems();

		if (this.menuItems != null) {
			for (int i = 0; i < this.menuItems.size(); i++) {
				this.menuTitles.add(this.menuItems.get(i).getMenuTitle());
				// When several entries are flagged default the later one wins, because the loop
				// keeps overwriting. When none is flagged, position 0 is used.
				if (this.menuItems.get(i).getIsDefault()) {
					this.defaultPosition = i;
				}
			}
		}

		if (savedInstanceState != null) {
			currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		} else {
			currentSelectedPosition = defaultPosition;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is the ListView itself, and that list is also returned as the
		// fragment's view.
		listView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectItem(position);

			}
		});

		listAdapter =
			new ArrayAdapter<String>(getActionBar().getThemedContext(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, menuTitles);
		listView.setAdapter(listAdapter);

		return listView;
	}

	/**
	 * Links the fragment to its drawer. fragmentId names the view that closeDrawer targets, and
	 * onConfigurationChanged and onOptionsItemSelected use the toggle built here, so this must be
	 * called before either of them.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		String loggedUnit = CredentialsManager.getLoggedUnit();
		actionBar.setTitle("SMobile - SAMU 192 Recife" + " / " + loggedUnit);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer,
			R.string.navigationdrawer_open, R.string.navigationdrawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The callback can arrive after the fragment is detached, when getActivity would
				// give null, so the menu is rebuilt only while the fragment is added.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu();
			}
		};

		// Sync the toggle once the drawer layout has been laid out
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Closes the drawer, runs the entry's action, then fixes the highlight. A selectable entry
	 * becomes checked and current; otherwise it is unchecked and the previous current entry is
	 * rechecked. Example: with 2 current, tapping a non-selectable 3 leaves 2 highlighted and
	 * still current.
	 */
	private void selectItem(int position) {
		// Null until setUp has run.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		if (this.menuItems != null && position < this.menuItems.size()) {
			MenuEntry selectedItem = this.menuItems.get(position);
			selectedItem.execute();
		}

		boolean itemSelectable = this.menuItems.get(position).isSelectable();
		if (listView != null) {
			listView.setItemChecked(position, itemSelectable);
			if (!itemSelectable) {
				listView.setItemChecked(currentSelectedPosition, true);
			}
		}
		if (itemSelectable) {
			currentSelectedPosition = position;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Overwrites titles 0, 1 and 4 with counts, so at least five menu entries are needed. The
		// first title shows 0 or 1, depending on whether a dispatched event exists.
		this.menuTitles.set(
			0,
			SMobileApplication.getStringResource(R.string.navigation_dispatchedevent)
				+ " ("
				+ ((EventsManager.getDispatchedEvent() == null) ? "0" : "1") + ")");

		this.menuTitles.set(1,
			SMobileApplication.getStringResource(R.string.navigation_dispatchedevents) + " ("
				+ EventsManager.getDispatchedEvents().size() + ")");

		this.menuTitles.set(4,
			SMobileApplication.getStringResource(R.string.navigation_messages) + " ("
				+ MessagesManager.getMessages().size() + ")");

		listAdapter.notifyDataSetChanged();

		// After the refresh, the toggle gets the first chance at the item, which covers the home
		// button that opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs the current entry's action again on each resume, not just its highlight.
		selectItem(currentSelectedPosition);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
}
