package com.melvoto.android.core.fragment.cuisine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvoto.android.core.R;

/**
 * Fragment that shows up to three content blocks, each launching its configured intent when clicked.
 *
 */
public class CuisineFragment extends Fragment {

    /**
     * Read from the "tabHeight" argument, which the system keeps when it recreates the fragment.
     * Stays 0 without it, so block 4 then gets no minimum height.
     */
    private int mTabHeight;

    private String[] mLaunchIntentArr;

    /**
     * Constructor.
     */
    public CuisineFragment() {
        // required
    }

    /**
     * Constructor.
     * @param tabHeight The height of the bottom tab bar. This is set to placeholder so that the
     *                  last block has room to scroll and not be covered by the tabs.
     */
    public CuisineFragment(int tabHeight) {
        Bundle args = new Bundle();
        args.putInt("tabHeight", tabHeight);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTabHeight = getArguments().getInt("tabHeight");
        }

        // The array needs at least three entries, because blocks 1 to 3 read indices 0 to 2.
        mLaunchIntentArr = getResources().getStringArray(R.array.cuisine_fragment_launch_intents);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cuisine, container, false);

        // hook up click listener for the cuisine buttons
        View tab = view.findViewById(R.id.rlContent1);
        // Only blocks the layout leaves visible get a listener. Hidden blocks never read their
        // array entry.
        if(tab.getVisibility() == View.VISIBLE) {
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContent1Clicked();
                }
            });
        }
        tab = view.findViewById(R.id.rlContent2);
        if(tab.getVisibility() == View.VISIBLE) {
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContent2Clicked();
                }
            });
        }
        tab = view.findViewById(R.id.rlContent3);
        if(tab.getVisibility() == View.VISIBLE) {
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContent3Clicked();
                }
            });
        }

        // set size of content 4 (this is just a placeholder to make sure the fragment scrolls to
        // the end of content once the bottom tab bar is added in)
        tab = view.findViewById(R.id.rlContent4);
        // Block 4 is at least as tall as the tab bar, so block 3 can scroll clear of the tabs.
        tab.setMinimumHeight(mTabHeight);

        return view;
    }

    /**
     * Called when content 1 is clicked.
     */
    protected void onContent1Clicked() {
        launchIntent(mLaunchIntentArr[0]);
    }

    /**
     * Called when content 2 is clicked.
     */
    protected void onContent2Clicked() {
        launchIntent(mLaunchIntentArr[1]);
    }

    /**
     * Called when content 3 is clicked.
     */
    protected void onContent3Clicked() {
        launchIntent(mLaunchIntentArr[2]);
    }

    /**
     * Launches a view intent for the given uri.
     * @param uri The uri to launch.
     */
    private void launchIntent(String uri) {
        if(isAdded()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("%s", uri)));
            // CLEAR_TOP with SINGLE_TOP reuses an existing target activity in the task, which
            // receives onNewIntent, and closes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivity(intent);
        }
    }

}
