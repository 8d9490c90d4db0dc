/*
 * Stand-in for Appetize's ActionBarProxy (payment SDK). Not the maker's code: lets the app style the
 * action bar of the SDK's screens.
 */
package com.appetizeapp.android;

public interface ActionBarProxy
{
    void setupActionBar(ActionBarSettings pSettings);
}
