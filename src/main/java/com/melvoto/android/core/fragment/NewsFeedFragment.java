package com.melvoto.android.core.fragment;

import com.melvoto.android.core.bll.NewsFeedManager;
import com.melvoto.android.core.interfaces.AdDestination;

/**
 * Fragment that shows the news feed items
 */
public class NewsFeedFragment extends ListGridFragmentFragment {
    @Override
    public NewsFeedManager getFeedManager() {
        return NewsFeedManager.getInstance();
    }

    @Override
    public int getLoaderId() {
        // Each feed fragment uses its own loader ID.
        return StatsBaseFragment.LoaderID.NewsFeed.getValue();
    }

    @Override
    public AdDestination getAdDestination () {
        return AdDestination.NewsFeed;
    }

    /**
     * Enables Twitter and Instagram items in this feed.
     */
    @Override
    public boolean supportTwitter() { return true;}

    @Override
    public boolean supportInstagram() { return true;}

}
