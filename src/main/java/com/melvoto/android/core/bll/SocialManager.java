/*
 * Single entry point, as the enum constant Instance, for the app's social features: it shares
 * plain text through the system chooser, runs Facebook Graph place searches, and passes Twitter
 * and Instagram actions on to one TwitterHelper and one InstagramHelper that it owns. initialize
 * must run before any Twitter or Instagram call, since it sets up the Facebook SDK and creates
 * both helpers; until then the helper fields are null. The nested enums name sources and
 * operations, and the private Facebook methods map an operation to the permission list it needs.
 */
package com.melvoto.android.core.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;

import java.util.Arrays;
import java.util.List;

public enum SocialManager
{
    /**
     * Enum singleton: the JVM creates this one constant when the enum class loads, so every caller
     * shares the same helpers.
     */
    Instance;

    public enum SourceType
    {
        Unknown(0),
        Twitter(1),
        Facebook(2),
        Instagram(3);

        private final int id;

        private SourceType(int id) {
            this.id = id;
        }

        /**
         * Returns the id given in the constructor, not the ordinal, e.g. Facebook gives 2 and
         * Unknown gives 0.
         */
        public int getValue()
        {
            return id;
        }
    }

    public enum TwitterOperation
    {
        None,
        Retweet,
        Reply,
        AddFav,
        RemoveFav
    }

    public enum FacebookOperation
    {
        None,
        DetermineSessionState,
        Login,
        Logoff,
        RequestPermission,
        POI,
        Like,
        UnLike,
        Deauthorize,
        MeInfo,
        UpdateStatus
    }

    public enum InstagramOperation
    {
        None,
        Like,
        Unlike;
    }

    /**
     * Fixed-size lists from Arrays.asList, each holding one Facebook permission name;
     * getPermissionStr picks one per operation.
     */
    private final List<String> mLoginPermission = Arrays.asList("email");
    private final List<String> mLikePermission = Arrays.asList("publish_actions");
    private final List<String> mPOIPermission = Arrays.asList("user_location");

    private TwitterHelper mTwitterHelper;
    private InstagramHelper mInstagramHelper;

    /**
     * Calling this again replaces both helpers, so any pending in-memory Twitter state is dropped,
     * while preferences saved by the old helper remain.
     */
    public void initialize(Context appContext)
    {
        FacebookSdk.sdkInitialize(appContext);
        mTwitterHelper = new TwitterHelper();
        mInstagramHelper = new InstagramHelper();
    }

    public void shareText(Activity act, String shareUrl, String title)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.setType("text/plain");
        // createChooser makes the system show its app picker each time; the URL travels in
        // EXTRA_TEXT and the title in EXTRA_SUBJECT.
        act.startActivity(Intent.createChooser(sendIntent, "Share with..."));
    }

    public void getPlacesOfInterest(final AccessToken session,
                                    final Location location,
                                    final int radiusToSearch,
                                    final int maxResultsToReturn,
                                    final String searchText,
                                    final GraphRequest.GraphJSONArrayCallback callback)
    {
        // The request runs on a GraphRequestAsyncTask, so this returns at once and the places
        // arrive later through callback as a JSON array.
        GraphRequest request = GraphRequest.newPlacesSearchRequest(
                session,
                location,
                radiusToSearch,
                maxResultsToReturn,
                searchText,
                callback);
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(request);
        task.execute();
    }

    /////////////////////////////////////////////////////////
    ////////////////////// TWITTER //////////////////////////
    /////////////////////////////////////////////////////////

    public boolean isLoggedIntoTwitter()
    {
        return mTwitterHelper.isLoggedIn();
    }

    public void logoutFromTwitter()
    {
        mTwitterHelper.logout();
    }

    /**
     * Hands the browser redirect back after Twitter authorization; the helper finishes the login
     * and then runs whichever operation was left pending.
     */
    public void processTwitterCallback(Activity act, String callbackUrl, Uri responseUri)
    {
        mTwitterHelper.processTwitterLoginResponse(act, callbackUrl, responseUri);
    }

    public void retweet(Activity act, String callbackUrl, long tweetId)
    {
        mTwitterHelper.retweet(act, callbackUrl, tweetId);
    }

    public void replyToTweet(Activity act, String callbackUrl, long tweetId, String msg)
    {
        mTwitterHelper.reply(act, callbackUrl, tweetId, msg);
    }

    public void addTweetToFavs(Activity act, String callbackUrl, long tweetId)
    {
        mTwitterHelper.addToFav(act, callbackUrl, tweetId);
    }

    /////////////////////////////////////////////////////////
    /////////////////////// INSTAGRAM ///////////////////////
    /////////////////////////////////////////////////////////

    public void processInstagramCallback(Activity act, String callbackUrl, Uri responseUri)
    {
        mInstagramHelper.processLoginResponse(act, callbackUrl, responseUri);
    }

    public void likeOnInstagram(Activity act, String callbackUrl, String instagramId)
    {
        mInstagramHelper.like(act, callbackUrl, instagramId);
    }

    /////////////////////////////////////////////////////////
    ////////////////////// FACEBOOK /////////////////////////
    /////////////////////////////////////////////////////////

    private List<String> getPermissionStr(FacebookOperation op)
    {
        // Operations with no case below, such as Logoff or MeInfo, return null.
        List<String> permission = null;

        switch (op)
        {
            case Login:
                permission = mLoginPermission;
                break;

            // Like and UpdateStatus share the publish permission, and isPublishPermission marks
            // exactly these two as publish operations.
            case Like:
            case UpdateStatus:
                permission = mLikePermission;
                break;

            case POI:
                permission = mPOIPermission;
                break;
        }

        return permission;
    }

    private boolean isPublishPermission(FacebookOperation op)
    {
        boolean isPublish = false;

        switch (op)
        {
            case Like:
            case UpdateStatus:
                isPublish = true;
                break;
        }

        return isPublish;
    }
}
