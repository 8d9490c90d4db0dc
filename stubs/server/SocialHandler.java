/*
 * Stand-in for the Twitter and Instagram services the app calls (TwitterHelper through twitter4j,
 * pointed here by src/main/resources/twitter4j.properties; InstagramHelper through config ids
 * 105/106), from data/social.json. Signatures are not checked; tokens are.
 * Twitter (answers in the shapes twitter4j parses):
 *   POST /twitter/oauth/request_token        oauth_token, oauth_token_secret, oauth_callback_confirmed
 *   GET  /twitter/oauth/authenticate|authorize?oauth_token=  redirects to the callback with oauth_verifier
 *   POST /twitter/oauth/access_token         oauth_token, oauth_token_secret, user_id, screen_name
 *   GET  /twitter/1.1/account/verify_credentials.json            the user
 *   GET  /twitter/1.1/statuses/show/{id}.json                     a status
 *   POST /twitter/1.1/statuses/update.json (status, in_reply_to_status_id)   the new status
 *   POST /twitter/1.1/statuses/retweet/{id}.json                  the retweet (403 when done before)
 *   POST /twitter/1.1/favorites/create.json|destroy.json (id)     the status (403 when done before)
 * Instagram:
 *   GET  /instagram/oauth/authorize/?client_id=&redirect_uri=&response_type=token  redirects to
 *        redirect_uri#access_token=...
 *   POST|DELETE /instagram/v1/media/{id}/likes?access_token=   {meta:{code:200}}; a bad token gives
 *        error_type OAuthParameterException
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SocialHandler extends StubServer.Area
{
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final JsonObject mTwitter;
    private final Map<Long, JsonObject> mStatuses = new LinkedHashMap<Long, JsonObject>();
    /** request token -> {secret, callback, verifier} */
    private final Map<String, String[]> mRequestTokens = new HashMap<String, String[]>();
    private final Map<String, Long> mAccessTokens = new HashMap<String, Long>();
    private final Map<Long, Set<Long>> mFavorites = new HashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> mRetweets = new HashMap<Long, Set<Long>>();
    private long mNextStatus;
    private final Set<String> mMedia = new HashSet<String>();
    private final Set<String> mInstagramTokens = new HashSet<String>();
    private final Map<String, Set<String>> mLikes = new HashMap<String, Set<String>>();

    SocialHandler(StubServer pSrv)
    {
        super(pSrv);
        JsonObject data = pSrv.load("social.json");
        mTwitter = data.getAsJsonObject("twitter");
        for (JsonElement e : mTwitter.getAsJsonArray("statuses"))
        {
            long id = e.getAsJsonObject().get("id").getAsLong();
            mStatuses.put(id, e.getAsJsonObject());
            mNextStatus = Math.max(mNextStatus, id + 1);
        }
        for (JsonElement e : data.getAsJsonObject("instagram").getAsJsonArray("media"))
        {
            mMedia.add(e.getAsString());
        }
    }

    void serve(StubServer.Call pCall)
    {
        boolean twitter = "twitter".equals(pCall.seg(0));
        try
        {
            if (twitter)
            {
                twitter(pCall);
            }
            else
            {
                instagram(pCall);
            }
        }
        catch (StubServer.Fail f)
        {
            JsonObject err = new JsonObject();
            if (twitter)
            {
                JsonArray errors = new JsonArray();
                JsonObject one = new JsonObject();
                one.addProperty("code", f.code);
                one.addProperty("message", f.getMessage());
                errors.add(one);
                err.add("errors", errors);
            }
            else
            {
                JsonObject meta = new JsonObject();
                meta.addProperty("code", f.status);
                meta.addProperty("error_type", f.code == 7 ? "OAuthParameterException" : f.code == 2 ? "APIInvalidParametersError" : "APINotFoundError");
                meta.addProperty("error_message", f.getMessage());
                err.add("meta", meta);
            }
            pCall.json(f.status, err);
        }
    }

    /*======================================================================
     * Twitter
     *======================================================================*/

    private void twitter(StubServer.Call pCall)
    {
        Map<String, String> oauth = oauthParams(pCall);
        String rest = pCall.path.substring("/twitter/".length());
        if ("oauth/request_token".equals(rest))
        {
            pCall.require("POST");
            String token = "rt" + random();
            String secret = random();
            String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob";
            mRequestTokens.put(token, new String[] { secret, callback, null });
            form(pCall, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        }
        else if ("oauth/authenticate".equals(rest) || "oauth/authorize".equals(rest))
        {
            String token = pCall.params.get("oauth_token");
            String[] rt = token == null ? null : mRequestTokens.get(token);
            if (rt == null)
            {
                throw new StubServer.Fail(401, 89, "Invalid or expired token.");
            }
            // Twitter shows the user a sign-in and consent page before issuing a verifier, but
            // this stub issues one straight away and redirects, or shows the PIN, with no user
            // step.
            rt[2] = random().substring(0, 10);
            if ("oob".equals(rt[1]))
            {
                pCall.send(200, "text/html; charset=utf-8", ("<html><body><p>PIN: <code>" + rt[2] + "</code></p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                redirect(pCall, rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + rt[2]);
            }
        }
        else if ("oauth/access_token".equals(rest))
        {
            pCall.require("POST");
            String token = oauth.get("oauth_token");
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : pCall.params.get("oauth_verifier");
            String[] rt = token == null ? null : mRequestTokens.get(token);
            if (rt == null || rt[2] == null || !rt[2].equals(verifier))
            {
                throw new StubServer.Fail(401, 89, "Invalid request token or verifier.");
            }
            mRequestTokens.remove(token);
            // The access token always belongs to the loginUser of social.json, whoever took part
            // in the handshake, whereas Twitter issues it for the account that signed in.
            long userId = mTwitter.get("loginUser").getAsLong();
            String access = userId + "-" + random();
            mAccessTokens.put(access, userId);
            form(pCall, "oauth_token=" + access + "&oauth_token_secret=" + random() + "&user_id=" + userId
                    + "&screen_name=" + StubServer.str(twitterUser(userId), "screen_name"));
        }
        else
        {
            Long me = mAccessTokens.get(oauth.get("oauth_token"));
            if (me == null)
            {
                throw new StubServer.Fail(401, 89, "Invalid or expired token.");
            }
            Matcher m = Pattern.compile("1\\.1/(?:statuses/(show|retweet)/(\\d+)\\.json|(account/verify_credentials|statuses/update|favorites/create|favorites/destroy)\\.json)").matcher(rest);
            if (!m.matches())
            {
                throw new StubServer.Fail(404, 34, "Sorry, that page does not exist.");
            }
            String op = m.group(1) != null ? m.group(1) : m.group(3);
            if ("account/verify_credentials".equals(op))
            {
                pCall.json(200, userJson(me));
            }
            else if ("show".equals(op))
            {
                pCall.json(200, statusJson(status(Long.parseLong(m.group(2))), me));
            }
            else if ("statuses/update".equals(op))
            {
                pCall.require("POST");
                String text = pCall.params.get("status");
                // Only a missing or empty status is refused. Unlike Twitter, this stub accepts
                // text over the length limit and a repeat of a recent status.
                if (text == null || text.isEmpty())
                {
                    throw new StubServer.Fail(403, 170, "Missing required parameter: status.");
                }
                JsonObject s = newStatus(me, text);
                if (pCall.params.containsKey("in_reply_to_status_id"))
                {
                    JsonObject to = status(Long.parseLong(pCall.params.get("in_reply_to_status_id")));
                    s.add("inReplyTo", to.get("id"));
                }
                pCall.json(200, statusJson(s, me));
            }
            else if ("retweet".equals(op))
            {
                pCall.require("POST");
                JsonObject orig = status(Long.parseLong(m.group(2)));
                if (!mark(mRetweets, me, orig.get("id").getAsLong(), true))
                {
                    throw new StubServer.Fail(403, 327, "You have already retweeted this Tweet.");
                }
                JsonObject s = newStatus(me, "RT @" + StubServer.str(twitterUser(orig.get("user").getAsLong()), "screen_name") + ": " + StubServer.str(orig, "text"));
                s.add("retweetOf", orig.get("id"));
                pCall.json(200, statusJson(s, me));
            }
            else
            {
                pCall.require("POST");
                boolean create = "favorites/create".equals(op);
                JsonObject s = status(parseId(pCall.params.get("id")));
                if (!mark(mFavorites, me, s.get("id").getAsLong(), create))
                {
                    throw new StubServer.Fail(create ? 403 : 404, create ? 139 : 144,
                            create ? "You have already favorited this status." : "No status found with that ID.");
                }
                pCall.json(200, statusJson(s, me));
            }
        }
    }

    /** The OAuth parameters of the Authorization header (and of the form, for clients that send them there). */
    private static Map<String, String> oauthParams(StubServer.Call pCall)
    {
        Map<String, String> out = new HashMap<String, String>();
        for (Map.Entry<String, String> p : pCall.params.entrySet())
        {
            if (p.getKey().startsWith("oauth_"))
            {
                out.put(p.getKey(), p.getValue());
            }
        }
        String auth = pCall.header("Authorization");
        if (auth != null && auth.startsWith("OAuth "))
        {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find())
            {
                out.put(m.group(1), StubServer.Call.decode(m.group(2)));
            }
        }
        return out;
    }

    private static long parseId(String pId)
    {
        try
        {
            return Long.parseLong(pId);
        }
        catch (NumberFormatException ex)
        {
            throw new StubServer.Fail(404, 144, "No status found with that ID.");
        }
    }

    /** Adds (or removes) the status to the user's set; false when nothing changes. */
    private static boolean mark(Map<Long, Set<Long>> pSets, long pUser, long pStatus, boolean pAdd)
    {
        Set<Long> set = pSets.get(pUser);
        if (set == null)
        {
            set = new HashSet<Long>();
            pSets.put(pUser, set);
        }
        return pAdd ? set.add(pStatus) : set.remove(pStatus);
    }

    private JsonObject status(long pId)
    {
        JsonObject s = mStatuses.get(pId);
        if (s == null)
        {
            throw new StubServer.Fail(404, 144, "No status found with that ID.");
        }
        return s;
    }

    private JsonObject newStatus(long pUser, String pText)
    {
        JsonObject s = new JsonObject();
        s.addProperty("id", mNextStatus++);
        s.addProperty("text", pText);
        s.addProperty("user", pUser);
        s.addProperty("created_at", mSrv.now());
        mStatuses.put(s.get("id").getAsLong(), s);
        return s;
    }

    private JsonObject twitterUser(long pId)
    {
        for (JsonElement e : mTwitter.getAsJsonArray("users"))
        {
            if (e.getAsJsonObject().get("id").getAsLong() == pId)
            {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("social.json names unknown user " + pId);
    }

    private static String twitterDate(String pDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = StubServer.parseDate(pDate);
        return sdf.format(d == null ? new Date() : d);
    }

    private JsonObject userJson(long pId)
    {
        JsonObject u = twitterUser(pId).deepCopy();
        u.addProperty("id_str", String.valueOf(pId));
        u.addProperty("created_at", twitterDate(StubServer.str(u, "created_at")));
        int count = 0;
        for (JsonObject s : mStatuses.values())
        {
            count += s.get("user").getAsLong() == pId ? 1 : 0;
        }
        u.addProperty("statuses_count", count);
        return u;
    }

    /** A status as twitter4j reads it, favorited/retweeted as seen by the viewer. */
    private JsonObject statusJson(JsonObject pStatus, long pViewer)
    {
        long id = pStatus.get("id").getAsLong();
        JsonObject out = new JsonObject();
        out.addProperty("created_at", twitterDate(StubServer.str(pStatus, "created_at")));
        out.addProperty("id", id);
        out.addProperty("id_str", String.valueOf(id));
        out.add("text", pStatus.get("text"));
        // The source and lang values are fixed here, whereas Twitter reports the posting client
        // and the language detected in the text.
        out.addProperty("source", "web");
        out.addProperty("truncated", false);
        if (pStatus.has("inReplyTo"))
        {
            JsonObject to = status(pStatus.get("inReplyTo").getAsLong());
            out.add("in_reply_to_status_id", to.get("id"));
            out.addProperty("in_reply_to_status_id_str", to.get("id").getAsString());
            out.add("in_reply_to_user_id", to.get("user"));
            out.addProperty("in_reply_to_screen_name", StubServer.str(twitterUser(to.get("user").getAsLong()), "screen_name"));
        }
        out.add("user", userJson(pStatus.get("user").getAsLong()));
        out.addProperty("retweet_count", StubServer.num(pStatus, "retweet_count", 0) + count(mRetweets, id));
        out.addProperty("favorite_count", StubServer.num(pStatus, "favorite_count", 0) + count(mFavorites, id));
        out.addProperty("favorited", mFavorites.containsKey(pViewer) && mFavorites.get(pViewer).contains(id));
        // the viewer's own retweet shows as retweeted, as the original does
        long original = pStatus.has("retweetOf") ? pStatus.get("retweetOf").getAsLong() : id;
        out.addProperty("retweeted", mRetweets.containsKey(pViewer) && mRetweets.get(pViewer).contains(original));
        out.addProperty("lang", "en");
        if (pStatus.has("retweetOf"))
        {
            out.add("retweeted_status", statusJson(status(pStatus.get("retweetOf").getAsLong()), pViewer));
        }
        return out;
    }

    private static int count(Map<Long, Set<Long>> pSets, long pStatus)
    {
        int n = 0;
        for (Set<Long> s : pSets.values())
        {
            n += s.contains(pStatus) ? 1 : 0;
        }
        return n;
    }

    /*======================================================================
     * Instagram
     *======================================================================*/

    private void instagram(StubServer.Call pCall)
    {
        if ("oauth".equals(pCall.seg(1)) && "authorize".equals(pCall.seg(2)))
        {
            String redirect = pCall.params.get("redirect_uri");
            // Any client_id is accepted and response_type is never read. Instagram checks the
            // client id against registered apps and shows a login and consent page before it
            // redirects.
            if (redirect == null || pCall.params.get("client_id") == null)
            {
                throw new StubServer.Fail(400, 2, "client_id and redirect_uri are required");
            }
            String token = "ig" + random();
            mInstagramTokens.add(token);
            redirect(pCall, redirect + "#access_token=" + token);
        }
        else if ("v1".equals(pCall.seg(1)) && "media".equals(pCall.seg(2)) && "likes".equals(pCall.seg(4)) && pCall.seg.length == 5)
        {
            String token = pCall.params.get("access_token");
            if (token == null || !mInstagramTokens.contains(token))
            {
                throw new StubServer.Fail(400, 7, "The access_token provided is invalid.");
            }
            String media = pCall.seg(3);
            if (!mMedia.contains(media))
            {
                throw new StubServer.Fail(400, 702, "invalid media id");
            }
            Set<String> likes = mLikes.get(token);
            if (likes == null)
            {
                likes = new HashSet<String>();
                mLikes.put(token, likes);
            }
            if ("DELETE".equals(pCall.method))
            {
                likes.remove(media);
            }
            else
            {
                pCall.require("POST");
                likes.add(media);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("code", 200);
            JsonObject out = new JsonObject();
            out.add("meta", meta);
            out.add("data", null);
            pCall.json(200, out);
        }
        else
        {
            throw new StubServer.Fail(404, 702, "No such call: " + pCall.path);
        }
    }

    /*======================================================================
     * Helpers
     *======================================================================*/

    private static String random()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void form(StubServer.Call pCall, String pText)
    {
        pCall.send(200, "text/plain; charset=utf-8", pText.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(StubServer.Call pCall, String pLocation)
    {
        pCall.ex.getResponseHeaders().set("Location", pLocation);
        pCall.send(302, "text/plain; charset=utf-8", ("Redirecting to " + pLocation).getBytes(StandardCharsets.UTF_8));
    }
}
