package com.melvoto.android.core.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment whose view slides out of sight while the content under it is scrolled onward, and
 * slides back as soon as the content is scrolled back (a "quick return" bar). The hosting activity
 * forwards the scroll deltas of its lists through its QuickReturnHost methods.
 */
public class QuickReturnFragment extends Fragment
{
    /**
     * Implemented by the activity that hosts a quick return fragment.
     */
    public interface QuickReturnHost
    {
        /**
         * Called when the fragment attaches; scroll deltas are to be passed to it from then on.
         */
        void registerFragment(QuickReturnFragment f);

        /**
         * Called when the fragment detaches.
         */
        void unregisterFragment(QuickReturnFragment f);

        /**
         * Called with the scroll delta of the content; positive when the content moved up.
         */
        void onQuickReturnScrollChanged(float delta);
    }

    private QuickReturnHost mQuickReturnHost;

    /**
     * How far the view is slid out: 0 when fully shown, its height when fully hidden.
     */
    private float mOffset = 0;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (activity instanceof QuickReturnHost)
        {
            mQuickReturnHost = (QuickReturnHost) activity;
            mQuickReturnHost.registerFragment(this);
        }
    }

    @Override
    public void onDetach()
    {
        if (mQuickReturnHost != null)
        {
            mQuickReturnHost.unregisterFragment(this);
            mQuickReturnHost = null;
        }

        super.onDetach();
    }

    /**
     * Slides the view by the scroll delta of the content, within its own height.
     * @param delta The scroll delta; positive when the content moved up, which hides the view.
     */
    public void onQuickReturnScrollChanged(float delta)
    {
        View view = getView();
        if (view != null)
        {
            mOffset = Math.max(0, Math.min(view.getHeight(), mOffset + delta));
            view.setTranslationY(mOffset);
        }
    }

    /**
     * Slides the view fully back into sight.
     */
    public void show()
    {
        mOffset = 0;

        View view = getView();
        if (view != null)
        {
            view.animate().translationY(0);
        }
    }
}
