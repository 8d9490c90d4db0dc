/*
 * Runs a navigation drawer menu as a list fragment. After the activity is created, it loads the
 * menu config through NavigationMenuHelper, ties an ActionBarDrawerToggle to the activity's drawer
 * layout, and installs an empty adapter. The list is refilled from the helper each time the drawer
 * opens. Row taps and child-view clicks both hand the NavMenuItem stored in the view's tag to the
 * helper. The host must be an ActionBarActivity whose layout contains R.id.drawer_layout.
 */
package com.melvoto.android.core.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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

public class NavigationMenuFragment extends ListFragment implements View.OnClickListener {
    public static final String HTC = "HTC";

    private NavMenuListAdapter mListAdapter;
    private NavigationMenuHelper mHelper = new NavigationMenuHelper();
    private ActionBarDrawerToggle mDrawerListener;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Relies on each row's tag holding a NavMenuItem, since any other tag type makes the cast
        // throw.
        mHelper.handleItemClick(getActivity(), (NavMenuItem)v.getTag());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the list view already exists by this point. The config is loaded
        // before the drawer and the list are set up.
        mHelper.loadMenuConfig(getActivity());
        setupNavigationDrawer();
        setupMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Once the toggle exists, every item is reported as handled, whatever the toggle's own
        // result.
        boolean handled = true;
        if (mDrawerListener != null) {
            mDrawerListener.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        mHelper.handleItemClick(getActivity(), (NavMenuItem)v.getTag());
    }

    private void setupNavigationDrawer() {
        ActionBar actionBar = null;

        // The cast to ActionBarActivity is guarded by isAdded, but findViewById below is not.
        if (isAdded()) {
            actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        }

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mHelper.setDrawerLayout(drawerLayout);

        mDrawerListener = new ActionBarDrawerToggle(
            getActivity(),       /* host Activity */
            drawerLayout,         /* DrawerLayout object */
            R.string.open_menu,       /* "open drawer" description for accessibility */
            R.string.close_menu   /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the activity's options menu so the action bar matches the closed
                // drawer.
                if (isAdded()) {
                    ActivityCompat.invalidateOptionsMenu(NavigationMenuFragment.this.getActivity());
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    ActivityCompat.invalidateOptionsMenu(NavigationMenuFragment.this.getActivity());
                }
                // Refills the items on every open, so the menu reflects what the helper returns at
                // that moment.
                populateMenu();
            }
        };

        final ListView lv = getListView();
        lv.setDivider(null);
        lv.setDividerHeight(0);

        drawerLayout.setDrawerListener(mDrawerListener);
        // Makes the indicator match whether the drawer is already open or closed.
        mDrawerListener.syncState(); // sync the toggle indicator with the drawer state
    }

    /**
     * NewApi is suppressed because scrollListBy is reached only behind the KITKAT version check.
     */
    @SuppressLint("NewApi")
    private void setupMenu() {
        ListView lv = getListView();
        if (lv != null) {
            lv.setVerticalScrollBarEnabled(false);
            lv.setHorizontalScrollBarEnabled(false);
            // With this flag set, scroll callbacks push the list back. Each onScroll starts a
            // smooth scroll of -100, and a change in scroll state either calls scrollListBy(0) on
            // KITKAT and later or does the same -100 smooth scroll.
            if (Config.Instance.getConfigBoolVal(ConfigValue.GridNavbarNotScroll)) {
                final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.scrollListBy(0);
                        } else {
                            view.smoothScrollBy(-100, -100);
                        }
                    }

                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                        view.smoothScrollBy(-100, -100);

                    }
                };
                lv.setOnScrollListener(mOnScrollListener);
            }
        }
        // The adapter starts empty and gets items only from populateMenu, which runs when the
        // drawer opens. It receives this fragment as its click listener.
        mListAdapter = new NavMenuListAdapter(getActivity(), new ArrayList<NavMenuItem>(), this);
        setListAdapter(mListAdapter);
    }

    private void populateMenu() {
        mListAdapter.clear();
        mListAdapter.addAll(mHelper.getMenuItems(getActivity()));
        // Called after clear and addAll so the list redraws once with the new items.
        mListAdapter.notifyDataSetChanged();
    }
}
