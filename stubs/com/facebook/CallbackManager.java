/*
 * Stand-in for the Facebook SDK's CallbackManager. Not the maker's code. The stand-in's login
 * answers the registered callback directly (no login screen is started), so onActivityResult has
 * nothing of its own to handle and answers false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
    boolean onActivityResult(int pRequestCode, int pResultCode, Intent pData);

    class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager()
            {
                @Override
                public boolean onActivityResult(int pRequestCode, int pResultCode, Intent pData)
                {
                    return false;
                }
            };
        }
    }
}
