/*
 * Stand-in for ZDA's WebInboxEventListener (zoscomm location/messaging SDK). Not the maker's code:
 * what WebInboxFragment tells its host.
 */
package com.zoscomm.zda.client;

public interface WebInboxEventListener
{
    void inboxLoaded();

    void inboxFailedToLoad();

    void messageCountsUpdated(int pTotalMessages, int pUnreadMessages);
}
