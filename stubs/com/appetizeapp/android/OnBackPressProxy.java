/*
 * Stand-in for Appetize's OnBackPressProxy (payment SDK). Not the maker's code: tells the app that
 * the user went back from one of the SDK's screens.
 */
package com.appetizeapp.android;

import android.app.Activity;

import java.io.Serializable;

public interface OnBackPressProxy extends Serializable
{
    void onBackPress(Activity pActivity);
}
