/*
 * Loads a config object from a JSON raw resource in onCreate, before the superclass call, unless
 * one is already set. Subclasses opt in by overriding supportConfig, getConfigJsonResId and
 * getConfigClass; by default nothing loads.
 */
package com.melvoto.android.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.symenix.android.base.config.ConfigLoader;
import com.melvoto.android.core.config.BaseConfig;

public class BaseFragment extends Fragment
{
	protected BaseConfig mConfig;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Load the standard config from json (if necessary)
		if (mConfig == null && supportConfig())
		{
			mConfig = (BaseConfig) ConfigLoader.getConfigObject(getActivity(), getConfigJsonResId(), getConfigClass());
		}

		super.onCreate(savedInstanceState);
	}

	protected boolean supportConfig()
	{
		return false;
	}

	protected int getConfigJsonResId()
	{
		return 0;
	}

	protected Class getConfigClass()
	{
		return BaseConfig.class;
	}
}
