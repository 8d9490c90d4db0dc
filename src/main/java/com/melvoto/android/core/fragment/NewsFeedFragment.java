package com.melvoto.android.core.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.melvoto.android.core.bll.NewsFeedManager;
import com.melvoto.android.core.interfaces.AdDestination;

/**
 * Fragment that shows the news feed items
 */
public class NewsFeedFragment extends ListGridFragment {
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

    /**
     * An opened push starts the main screen with the id of the item it names ("id"). The first
     * load with rows opens that item as a tap on it would, when the feed holds it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        String itemId = intent == null ? null : intent.getStringExtra("id");
        if (itemId != null && mIDArr != null) {
            intent.removeExtra("id");
            for (int i = 0; i < mIDArr.length; i++) {
                if (itemId.equals(String.valueOf(mIDArr[i]))) {
                    onItemClick(mListView, mAdapter.getView(i, null, mListView), i, mAdapter.getItemId(i));
                    break;
                }
            }
        }
    }

}
