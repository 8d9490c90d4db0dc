package com.melvoto.android.core.interfaces;

/**
 * Implemented by activities that host a list or grid fragment, so the fragment can report scrolling
 * and taps on empty content and ask for the tab bar to be shown again.
 */
public interface IListGridHost {
	/**
	 * delta is the vertical scroll change in pixels since the previous call.
	 */
	void onListScrollChanged(float delta);

	void onEmptyContentClicked();

	void showTabbar();
}
