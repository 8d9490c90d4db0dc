package com.melvoto.android.core.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;

/**
 * The tab bar of the main activity: one tab per entry of main_activity_tabs, labelled from
 * main_activity_title_for_tabs. A tapped tab becomes the active one and is reported to the host
 * through TabbarHost.onTabClicked. The bar slides away while lists scroll (see QuickReturnFragment).
 */
public class TabbarFragment extends QuickReturnFragment implements View.OnClickListener
{
    /**
     * Implemented by the activity that hosts the tab bar.
     */
    public interface TabbarHost
    {
        /**
         * Called when a tab is tapped.
         * @param v The tab view; it is already shown as selected.
         * @param newIndex The index of the tab in main_activity_tabs.
         */
        void onTabClicked(View v, int newIndex);
    }

    /**
     * Alpha of the tabs that are not active.
     */
    private static final float INACTIVE_TAB_ALPHA = 0.6f;

    private TabbarHost mTabbarHost;
    private LinearLayout mTabContainer;
    private int mActiveTab = 0;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mTabbarHost = (TabbarHost) activity;
        }
        catch (ClassCastException e)
        {
            Logger.d("Hosting activity should implement TabbarHost to receive the tab clicks.");
        }
    }

    @Override
    public void onDetach()
    {
        mTabbarHost = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tabbar, container, false);
        mTabContainer = (LinearLayout) view.findViewById(R.id.tabbarTabs);

        int tabCount = getResources().getIntArray(R.array.main_activity_tabs).length;
        String[] titleArr = getResources().getStringArray(R.array.main_activity_title_for_tabs);

        for (int i = 0; i < tabCount; i++)
        {
            TextView tab = (TextView) inflater.inflate(R.layout.tabbar_tab, mTabContainer, false);
            tab.setText(i < titleArr.length ? titleArr[i] : "");
            tab.setTag(i);
            tab.setOnClickListener(this);
            mTabContainer.addView(tab);
        }

        showActiveTab();

        return view;
    }

    @Override
    public void onClick(View v)
    {
        int newIndex = (Integer) v.getTag();

        setActiveTab(newIndex);

        if (mTabbarHost != null)
            mTabbarHost.onTabClicked(v, newIndex);
    }

    /**
     * Shows the tab at the index as the active one.
     * @param index The index of the tab in main_activity_tabs.
     */
    public void setActiveTab(int index)
    {
        mActiveTab = index;
        showActiveTab();
    }

    /**
     * @return the height of the tab bar; 0 before it is laid out.
     */
    public int getHeight()
    {
        View view = getView();
        return (view == null) ? 0 : view.getHeight();
    }

    /**
     * Marks the active tab selected and dims the others.
     */
    private void showActiveTab()
    {
        if (mTabContainer != null)
        {
            for (int i = 0; i < mTabContainer.getChildCount(); i++)
            {
                View tab = mTabContainer.getChildAt(i);
                tab.setSelected(i == mActiveTab);
                tab.setAlpha(i == mActiveTab ? 1f : INACTIVE_TAB_ALPHA);
            }
        }
    }
}
