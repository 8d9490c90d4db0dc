/*
 * Performs Twitter retweet, reply and favorite actions through twitter4j, running an OAuth browser
 * login first when no session exists. Each public operation call stores the activity, callback
 * URL, operation and tweet id in fields, then starts a TwitterTask whose background step loads
 * saved credentials on its first run, then either opens the login page or finishes a login from a
 * redirect URI, and, once logged in, runs the stored operation. So a retweet that starts a login
 * is carried out later, when processTwitterLoginResponse delivers the redirect. Token, secret and
 * login flag persist in a preferences file across restarts.
 */
package com.melvoto.android.core.bll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.db.PreferencesManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper
{
    /**
     * Preferences file and keys for the saved session; reset writes empty values under the token
     * keys, and initialize treats empty as absent.
     */
    private final String mTwitterPrefFile = "Twitter";
    private final String PREF_KEY_TWITTER_LOGIN = "logged_in";
    private final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";

    /**
     * Twitter client; null until initialize restores a session or a login starts, and set back to
     * null by reset.
     */
    private Twitter mTwitter;
    private String mCallbackUrl;
    /**
     * Activity used to open the login page in the browser; only the three operation calls set it,
     * and they are also the only callers that can start a login.
     */
    private Activity mActivity;
    private long mTweetId;
    private String mTweetStatus;
    /**
     * Only one pending operation is kept: a later call overwrites operation, tweet id and message,
     * even before an earlier login completes.
     */
    private SocialManager.TwitterOperation mOperation = SocialManager.TwitterOperation.None;

    /**
     * Request tokens keyed by lower-cased callback URL; created in initialize and used from
     * background task threads, hence the concurrent map.
     */
    private Map<String, RequestToken> mTwitterRequestTokens;
    /**
     * Logout does not clear this flag, so later tasks skip initialize and keep the existing token
     * map.
     */
    private boolean mInitialized;
    private boolean mLoggedIn;

    public boolean isLoggedIn()
    {
        return mLoggedIn;
    }

    public void logout()
    {
        reset();
    }

    public void processTwitterLoginResponse(Activity act, String callbackUrl, Uri responseUri)
    {
        mCallbackUrl = callbackUrl;
        // No activity is stored here; finishing a login needs only the callback URL to find the
        // saved request token.
        new TwitterTask(act).execute(responseUri);
    }

    public void retweet(Activity act, String callbackUrl, long tweetId)
    {
        mActivity = act;
        mCallbackUrl = callbackUrl;
        mOperation = SocialManager.TwitterOperation.Retweet;
        mTweetId = tweetId;
        // The cast passes an array holding one null rather than a null array, so doInBackground
        // can read args[0] and take the start-login branch.
        new TwitterTask(act).execute((Uri) null);
    }

    public void reply(Activity act, String callbackUrl, long tweetId, String msg)
    {
        mActivity = act;
        mCallbackUrl = callbackUrl;
        mOperation = SocialManager.TwitterOperation.Reply;
        mTweetId = tweetId;
        mTweetStatus = msg;
        new TwitterTask(act).execute((Uri) null);
    }

    public void addToFav(Activity act, String callbackUrl, long tweetId)
    {
        mActivity = act;
        mCallbackUrl = callbackUrl;
        mOperation = SocialManager.TwitterOperation.AddFav;
        mTweetId = tweetId;
        new TwitterTask(act).execute((Uri) null);
    }

    private void initialize()
    {
        mTwitterRequestTokens = new ConcurrentHashMap<String, RequestToken>();
        // Any one of the stored flag, token or secret is enough to try restoring the session.
        mLoggedIn = getTwitterLoginStatus();
        String token = getTwitterAccessToken();
        String secret = getTwitterAccessTokenSecret();

        if (mLoggedIn || !TextUtils.isEmpty(token) || !TextUtils.isEmpty(secret))
        {
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true);
            cb.setOAuthConsumerKey(getTwitterConsumerKey());
            cb.setOAuthConsumerSecret(getTwitterConsumerSecret());
            cb.setOAuthAccessToken(token);
            cb.setOAuthAccessTokenSecret(secret);
            mTwitter = new TwitterFactory(cb.build()).getInstance();

            try
            {
                // verifyCredentials checks the saved token with a network call; the returned user
                // is only read, not kept.
                User user = mTwitter.verifyCredentials();
                user.getName();
            }
            catch (TwitterException e)
            {
                // A network failure keeps the saved session for a later try, while any other
                // failure, such as rejected credentials, clears it and leaves mLoggedIn false.
                if (!e.isCausedByNetworkIssue())
                {
                    Logger.d("Loaded credentials are not valid, resetting them.");
                    reset();
                }
            }
        }

        // Set even when restoring failed, so later tasks do not repeat this step.
        mInitialized = true;
    }

    private void initiateTwitterLogin() throws TwitterException
    {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getTwitterConsumerKey());
        builder.setOAuthConsumerSecret(getTwitterConsumerSecret());
        Configuration configuration = builder.build();
        TwitterFactory factory = new TwitterFactory(configuration);
        // A fresh client holding only the app's consumer pair, replacing any earlier one; it must
        // stay in mTwitter until the redirect is processed.
        mTwitter = factory.getInstance();

        RequestToken requestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
        // Lower-casing the key lets the later lookup match even if the two calls pass the callback
        // URL with different letter case.
        mTwitterRequestTokens.put(mCallbackUrl.toLowerCase(), requestToken);

        // open the Twitter authentication page in the browser
        Intent authenticationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
        // The task ends here; the operation runs only after the redirect comes back through
        // processTwitterLoginResponse.
        mActivity.startActivity(authenticationIntent);
    }

    private void reset()
    {
        // Empty strings rather than removed keys; initialize checks them with TextUtils.isEmpty,
        // so they count as no session, and the status setter also clears mLoggedIn.
        setTwitterAccessToken("");
        setTwitterAccessTokenSecret("");
        setTwitterLoginStatus(false);
        mTwitter = null;
    }

    private boolean retweet(long tweetId) throws TwitterException
    {
        boolean success = false;
        // Success needs a returned status that reports itself as retweeted; request failures
        // arrive as TwitterException, which the task turns into a message.
        twitter4j.Status status = mTwitter.retweetStatus(tweetId);

        if ((status != null) && status.isRetweeted())
        {
            success = true;
        }
        return success;
    }

    private boolean replyToTweet(long tweetId, String statusMessage) throws TwitterException
    {
        boolean success = true;

        // getting the status of the original tweet
        twitter4j.Status status = mTwitter.showStatus(tweetId);
        if (status != null)
        {
            // creating status message
            StatusUpdate su = new StatusUpdate(String.format("@%s %s", status.getUser().getScreenName(), statusMessage));
            // referencing the original tweet through its id
            su.setInReplyToStatusId(tweetId);
            status = mTwitter.updateStatus(su);
        }

        // Success needs the posted status to point back at tweetId; if the lookup of the original
        // returns null, nothing is posted and this returns false.
        if ((status == null) || (status.getInReplyToStatusId() != tweetId))
        {
            success = false;
        }

        return success;
    }

    private boolean addTweetToFavs(long tweetId) throws TwitterException
    {
        boolean success = false;
        twitter4j.Status status = mTwitter.createFavorite(tweetId);
        // Judged from the returned status: it must read as favorited here, and as not favorited
        // after destroyFavorite below.
        if ((status != null) && status.isFavorited())
        {
            success = true;
        }

        return success;
    }

    private boolean removeTweetFromFavs(long tweetId) throws TwitterException
    {
        boolean success = false;
        twitter4j.Status status = mTwitter.destroyFavorite(tweetId);
        if ((status != null) && !status.isFavorited())
        {
            success = true;
        }

        return success;
    }

    private String getTwitterConsumerKey()
    {
        return Config.Instance.getConfigStrVal(ConfigValue.TwitterConsumerKey);
    }

    private String getTwitterConsumerSecret()
    {
        return Config.Instance.getConfigStrVal(ConfigValue.TwitterConsumerSecret);
    }

    private String getTwitterAccessToken()
    {
        return PreferencesManager.Instance.retrieveValue(String.class, mTwitterPrefFile, PREF_KEY_OAUTH_TOKEN, null);
    }

    private String getTwitterAccessTokenSecret()
    {
        return PreferencesManager.Instance.retrieveValue(String.class, mTwitterPrefFile, PREF_KEY_OAUTH_SECRET, null);
    }

    private boolean getTwitterLoginStatus()
    {
        return PreferencesManager.Instance.retrieveValue(Boolean.class, mTwitterPrefFile, PREF_KEY_TWITTER_LOGIN, false);
    }

    private void setTwitterAccessToken(String token)
    {
        PreferencesManager.Instance.storeKeyValue(String.class, mTwitterPrefFile, PREF_KEY_OAUTH_TOKEN, token);
    }

    private void setTwitterAccessTokenSecret(String secret)
    {
        PreferencesManager.Instance.storeKeyValue(String.class, mTwitterPrefFile, PREF_KEY_OAUTH_SECRET, secret);
    }

    private void setTwitterLoginStatus(boolean loggedIn)
    {
        mLoggedIn = loggedIn;
        PreferencesManager.Instance.storeKeyValue(Boolean.class, mTwitterPrefFile, PREF_KEY_TWITTER_LOGIN, loggedIn);
    }

    private void processTwitterLoginResponse(String callbackUrl, Uri responseUri) throws TwitterException
    {
        // remove makes each request token single-use: a second redirect for the same callback
        // finds nothing and throws.
        RequestToken requestToken = mTwitterRequestTokens.remove(callbackUrl.toLowerCase());
        // A null mTwitter, e.g. after logout, also ends the login here, since the exchange needs
        // the client that asked for the request token.
        if ((requestToken == null) || (mTwitter == null))
        {
            throw new TwitterException("No pending Twitter login request for this callback");
        }

        // The verifier comes from the redirect's oauth_verifier query parameter.
        AccessToken accessToken = mTwitter.getOAuthAccessToken(requestToken, responseUri.getQueryParameter("oauth_verifier"));

        String token = accessToken.getToken();
        String secret = accessToken.getTokenSecret();
        if ((accessToken == null) || TextUtils.isEmpty(token) || TextUtils.isEmpty(secret))
        {
            throw new TwitterException("Twitter logic callback had invalid tokens");
        }

        Logger.d("Twitter OAuth token received.");

        // Saving the status also sets mLoggedIn, which lets doInBackground go straight on to the
        // pending operation in the same task.
        setTwitterAccessToken(token);
        setTwitterAccessTokenSecret(secret);
        setTwitterLoginStatus(true);
    }

    private String handleTwitterException(TwitterException e, SocialManager.TwitterOperation op)
    {
        // HTTP 403 is read as the action being already done or a duplicate: a Retweet failing with
        // 403 shows "You have already retweeted this status.", while any other code gets that
        // operation's generic text.
        int statusCode = e.getStatusCode();
        Logger.e(String.format("[%s] Twitter Exception[%d, %s] ", op.toString(), statusCode, e.getMessage()));
        String errMsg;
        switch (op)
        {
            case Retweet:
                if (statusCode == 403)
                {
                    errMsg = "You have already retweeted this status.";
                }
                else
                {
                    errMsg = "An error occurred while retweeting this status.";
                }
                break;

            case Reply:
                if (statusCode == 403)
                {
                    errMsg = "Error: Your reply is a duplicate.";
                }
                else
                {
                    errMsg = "Error while replying to this status.";
                }
                break;

            case AddFav:
                if (statusCode == 403)
                {
                    errMsg = "You have already favorited this status.";
                }
                else
                {
                    errMsg = "Error while adding tweet to your favorites.";
                }
                break;

            case RemoveFav:
                if (statusCode == 403)
                {
                    errMsg = "Error: This tweet is not in your favorites.";
                }
                else
                {
                    errMsg = "Error while removing tweet from your favorites.";
                }
                break;

            // Reached only for None, the one value without a case.
            default:
                errMsg = "Error: An unsupported Twitter request was made.";
                break;
        }

        return errMsg;
    }

    private String getOperationDisplayText(SocialManager.TwitterOperation op)
    {
        String text;
        switch (op)
        {
            case Retweet:
                text = "Retweeting status...";
                break;

            case Reply:
                text = "Replying to status...";
                break;

            case AddFav:
                text = "Adding to favorites...";
                break;

            case RemoveFav:
                text = "Removing from favorites...";
                break;

            // None gives empty text, which updateStatus would set as the dialog message.
            default:
                text = "";
                break;
        }

        return text;
    }

    ////////////////////////////////////////////////////
    ////////////////////// TASK ///////////////////////
    ///////////////////////////////////////////////////

    private class TwitterTask extends AsyncTask<Uri, Void, TwitterException>
    {
        /**
         * The task's own activity, used for the dialog and toast; it shadows the outer mActivity,
         * which initiateTwitterLogin uses.
         */
        Activity mActivity;
        ProgressDialog mDialog;
        /**
         * Result text for onPostExecute; stays null when a login is only started, so no toast
         * appears.
         */
        String mMsg;

        public TwitterTask(Activity act)
        {
            mActivity = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = null;
            // On the first task mInitialized is false, so the dialog shows even if saved
            // credentials later restore the session.
            if (!mInitialized || !mLoggedIn)
            {
                message = "Initiating Twitter login...";
            }

            if (!TextUtils.isEmpty(message))
            {
                mDialog = new ProgressDialog(mActivity);
                mDialog.setMessage(message);
                mDialog.setIndeterminate(false);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected TwitterException doInBackground(Uri... args)
        {
            Thread.currentThread().setName("TwitterAsyncTask");

            TwitterException twitterException = null;

            // Runs here on the worker thread because restoring a session makes a network call.
            if (!mInitialized)
            {
                initialize();
            }

            boolean updateStatus = false;
            if (!mLoggedIn)
            {
                // A null URI means an operation call with no session: open the browser login and
                // stop, leaving mOperation pending for the redirect.
                if (args[0] == null)
                {
                    try
                    {
                        initiateTwitterLogin();
                    }
                    catch (TwitterException e)
                    {
                        twitterException = e;
                        mMsg = "Twitter login failed.";
                        Logger.d("Error initiating Twitter login: " + e.getErrorMessage());
                    }
                }
                else
                {
                    // A URI means the browser redirected back: exchange it for an access token and
                    // mark that the dialog text should change.
                    try
                    {
                        processTwitterLoginResponse(mCallbackUrl, args[0]);
                        updateStatus = true;
                    }
                    catch (TwitterException e)
                    {
                        twitterException = e;
                        mMsg = "Twitter login failed.";
                        Logger.d("Error in Twitter login : " + e.getErrorMessage());
                    }
                }
            }

            // Reached when a session already existed or right after a successful exchange; with an
            // existing session a passed URI is ignored and the stored operation runs directly.
            if (mLoggedIn)
            {
                if (updateStatus)
                {
                    // After a fresh login the dialog text changes from the login message to the
                    // operation text, e.g. "Retweeting status...".
                    updateStatus(getOperationDisplayText(mOperation));
                }

                boolean success;
                try
                {
                    switch (mOperation)
                    {
                        case Retweet:
                            success = retweet(mTweetId);
                            if (success)
                            {
                                mMsg = "Retweet successful.";
                            }
                            else
                            {
                                mMsg = "Retweet failed.";
                            }
                            break;

                        case Reply:
                            success = replyToTweet(mTweetId, mTweetStatus);
                            if (success)
                            {
                                mMsg = "Successfully replied to status.";
                            }
                            else
                            {
                                mMsg = "Failed to reply to status.";
                            }
                            break;

                        case AddFav:
                            success = addTweetToFavs(mTweetId);
                            if (success)
                            {
                                mMsg = "Successfully added status to favorites.";
                            }
                            else
                            {
                                mMsg = "Failed to add status to favorites.";
                            }
                            break;

                        case RemoveFav:
                            success = removeTweetFromFavs(mTweetId);
                            if (success)
                            {
                                mMsg = "Successfully removed status from favorites.";
                            }
                            else
                            {
                                mMsg = "Failed to remove status from favorites.";
                            }
                            break;

                        // None, e.g. a redirect with no pending operation, becomes an exception so
                        // the catch below produces the default error text.
                        default:
                            throw new TwitterException("Unsupport Twitter operation requested.");
                    }
                }
                catch (TwitterException e)
                {
                    twitterException = e;
                    // Replaces any earlier message with the operation-specific text from
                    // handleTwitterException.
                    mMsg = handleTwitterException(e, mOperation);
                }
            }

            return twitterException;
        }

        @Override
        protected void onPostExecute(TwitterException twitterException)
        {
            if (mDialog != null)
            {
                mDialog.dismiss();
                mDialog = null;
            }

            // After only opening the login page, mMsg is null and no exception was returned, so
            // nothing is shown.
            if (!TextUtils.isEmpty(mMsg) || (twitterException != null))
            {
                Toast.makeText(mActivity, mMsg, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Called from doInBackground on the worker thread, so the dialog change is posted to the
         * UI thread.
         */
        protected void updateStatus(final String msg)
        {
            if (mDialog != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mDialog.setMessage(msg);
                    }
                });
            }
        }
    }
}
