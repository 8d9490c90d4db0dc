/*
 * Plugs the social feed into the shared list/grid fragment: it supplies the social feed manager,
 * loader id and ad destination, turns on Twitter and Instagram, and gives a content block title.
 */
package com.melvoto.android.core.fragment;

import android.text.TextUtils;

import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.SocialFeedManager;
import com.melvoto.android.core.interfaces.AdDestination;

public class SocialFeedFragment extends ListGridFragment {

	@Override
	public SocialFeedManager getFeedManager() {
		return SocialFeedManager.getInstance();
	}
	
	@Override
	public int getLoaderId() {
		return StatsBaseFragment.LoaderID.SocialFeed.getValue();
	}

	@Override
	public AdDestination getAdDestination() {
		return AdDestination.SocialFeed;
	}

	@Override
	protected boolean supportTwitter() {
		return true;
	}

	@Override
	protected boolean supportInstagram() {
		return true;
	}
	
    @Override
    protected String getContentBlockTargetTitle() {
        String title = "";

        // When detached this returns an empty string; when attached, an empty resource string
        // becomes null.
        if (this.isAdded()) {
            title = getString(R.string.SocialContentBlockTargetActivityTitle);
            if (TextUtils.isEmpty(title))
                title = null;
        }
        return title;
    }
	
}
