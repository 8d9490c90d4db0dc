/*
 * Shows the navigation drawer's menu as a list and routes taps to NavigationMenuHelper.
 * onActivityCreated loads the menu config, wires the drawer toggle to the activity's DrawerLayout,
 * and then installs an empty adapter. The items are filled in only when the drawer opens, by
 * populateMenu. Both list-row clicks and direct view clicks read a NavMenuItem from the clicked
 * view's tag and pass it, together with the hosting activity, to the helper.
 */
package com.melvoto.android.core.nocompat.fragment;

import android.app.ActionBar;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.R;
import com.melvoto.android.core.adapter.NavMenuListAdapter;
import com.melvoto.android.core.ui.NavMenuItem;
import com.melvoto.android.core.ui.NavigationMenuHelper;

import java.util.ArrayList;

public class NavMenuFragment extends ListFragment implements View.OnClickListener {

	/**
	 * Created in setupNavigationDrawer; it is null until onActivityCreated runs, which
	 * onOptionsItemSelected checks.
	 */
	private ActionBarDrawerToggle mDrawerListener;
	private NavMenuListAdapter mListAdapter;
	
	private NavigationMenuHelper mHelper = new NavigationMenuHelper();

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows must carry their NavMenuItem as the view tag; the list position and id are not
        // used.
        NavMenuItem mnuItem = (NavMenuItem)v.getTag();
        mHelper.handleItemClick(getActivity(), mnuItem);
    }

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupMenu must run before the drawer can open, since populateMenu uses the adapter that
		// setupMenu creates.
		mHelper.loadMenuConfig(getActivity());
		setupNavigationDrawer();
		setupMenu();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		// Once the toggle exists, every item is reported as handled whatever the toggle returns,
		// so the superclass never sees the selection.
		if (mDrawerListener != null) {
			mDrawerListener.onOptionsItemSelected(item);
			retVal = true;
		}
		else {
			retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}
	
	@Override
	public void onClick(View v) {
		NavMenuItem mnuItem = (NavMenuItem) v.getTag();
		mHelper.handleItemClick(getActivity(), mnuItem);
	}

	private void setupNavigationDrawer() {
		ActionBar actionBar = null;
		// The action bar is read only while the fragment is attached; without one, the home-as-up
		// setup is skipped.
		if (isAdded()) {
			actionBar = getActivity().getActionBar();
		}
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		mHelper.setDrawerLayout(drawerLayout);
		
		// The activity hosts the toggle, and the open and close strings serve as its accessibility
		// descriptions.
		mDrawerListener = new ActionBarDrawerToggle(this.getActivity(), drawerLayout, R.string.open_menu, R.string.close_menu) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if (isAdded()) {
					NavMenuFragment.this.getActivity().invalidateOptionsMenu();
				}
			}

			public void onDrawerOpened(android.view.View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					NavMenuFragment.this.getActivity().invalidateOptionsMenu();
				}
				// The list is rebuilt on each open, so menu changes made since the last open
				// appear without recreating the fragment.
				populateMenu();
			};
		};		

		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		
		// Set the drawer toggle as the drawer listener
		drawerLayout.setDrawerListener(mDrawerListener);

		// syncState aligns the toggle indicator with the drawer's current open or closed state.
		mDrawerListener.syncState();
	}

	private void setupMenu() {
		// Set the adapter for the list view
		ListView lv = getListView();
		if (lv != null) {
			lv.setVerticalScrollBarEnabled(false);
			lv.setHorizontalScrollBarEnabled(false);
			// Stop any scroll momentum on every scroll event
			if (Config.Instance.getConfigBoolVal(ConfigValue.GridNavbarNotScroll)) {
				// When the GridNavbarNotScroll flag is off, no listener is installed and the list
				// scrolls normally.
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						view.smoothScrollBy(0, 0);
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						view.smoothScrollBy(0, 0);
					}
				});    			        
			}
		}

		// The adapter starts empty and the drawer-open callback fills it; the fragment is passed
		// as the click listener that onClick serves.
		mListAdapter = new NavMenuListAdapter(getActivity(), new ArrayList<NavMenuItem>(), this);
		setListAdapter(mListAdapter);
	}

	private void populateMenu() {
		// Clearing first keeps items from being duplicated across repeated opens.
		mListAdapter.clear();
		mListAdapter.addAll(mHelper.getMenuItems(getActivity()));
		mListAdapter.notifyDataSetChanged();
	}
}
