/*
 * Stand-in for ZDA's ZDAEventListener (zoscomm location/messaging SDK). Not the maker's code: the
 * callbacks of ZDAEventService (see its codes).
 */
package com.zoscomm.zda.client.api;

public interface ZDAEventListener
{
    void onAuthenticationComplete(String pAccessToken);

    void onGetIdentitiesResponse(Identity[] pIdentities);

    void onUpdateIdentityResponse(Identity[] pIdentities);

    void onError(int pCode, String pMessage);

    void onComplete(int pCode, String pMessage);

    void onLocationShotResponse(GeoLocation pLocation);

    void onLocationUpdate(GeoLocation pLocation);

    void onMessageNotify(int pTotal, int pUnread, int pNew, int pRead, String[] pGuids);

    void onVersionResponse(String pVersion);

    void onXmlResponse(int pType, String pXml);
}
