/*
 * Stand-in for the app's back end: the auth service (AuthSvcUrl, id 103). Users are kept by auth
 * source and login id (e-mail, anonymous uuid or Facebook id), seeded from data/users.json; every
 * create/login opens a session whose token later calls carry in header "Token". A date of birth is
 * answered in the wire date format, at noon UTC; one sent in the sign-up format (MM/dd/yyyy) is
 * turned into it.
 *   POST /auth/user/create          NewUser -> AuthInfo (5 exists)
 *   POST /auth/user/createexternal  NewExternalUser -> AuthInfo (5 exists)
 *   POST /auth/user/login           LoginInfo -> AuthInfo (6 unknown user, 9 wrong password; Facebook token not checked)
 *   POST /auth/user/edit            EditUser (Token) -> AuthInfo (5 login id taken)
 *   POST /auth/user/resetpassword   {email} (6 unknown e-mail)
 *   POST /auth/user/link|unlink     ExternalAccount (13 already linked, 15 used by another account, 14 not linked)
 *   GET  /auth/user/segments (Token) -> int[]; POST /auth/user/segments/add|update int[]
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

class AuthHandler extends StubServer.Area
{
    static final int FACEBOOK = 1;
    static final int EMAIL = 65536;
    static final int ANONYMOUS = 1073741824;

    /** One account: its own login (authSource + login id) plus linked external logins. */
    static class User
    {
        int id;
        int authSource;
        String email;
        String password;
        String firstName;
        String lastName;
        String dateOfBirth;
        String zipCode;
        String phone;
        final Map<Integer, String> links = new LinkedHashMap<Integer, String>();
        final TreeSet<Integer> segments = new TreeSet<Integer>();
    }

    private final Map<String, User> mByLogin = new HashMap<String, User>();
    private final Map<Integer, User> mById = new HashMap<Integer, User>();
    private final Map<String, User> mByToken = new HashMap<String, User>();
    private int mNextId = 1000;

    AuthHandler(StubServer pSrv)
    {
        super(pSrv);
        for (JsonElement e : pSrv.load("users.json").getAsJsonArray("users"))
        {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = StubServer.num(o, "id", 0);
            u.authSource = StubServer.num(o, "authSource", EMAIL);
            fill(u, o);
            JsonObject links = o.getAsJsonObject("links");
            if (links != null)
            {
                for (Map.Entry<String, JsonElement> l : links.entrySet())
                {
                    u.links.put(Integer.valueOf(l.getKey()), l.getValue().getAsString());
                    mByLogin.put(key(Integer.parseInt(l.getKey()), l.getValue().getAsString()), u);
                }
            }
            if (o.has("segments"))
            {
                for (JsonElement s : o.getAsJsonArray("segments"))
                {
                    u.segments.add(s.getAsInt());
                }
            }
            mByLogin.put(key(u.authSource, u.email), u);
            mById.put(u.id, u);
            mNextId = Math.max(mNextId, u.id + 1);
        }
    }

    private static String key(int pAuthSource, String pLoginId)
    {
        return pAuthSource + "|" + (pLoginId == null ? "" : pLoginId.toLowerCase());
    }

    /** The user of the call's Token header; 401 (8 none, 7 unknown) when missing or stale. */
    User user(StubServer.Call pCall)
    {
        String token = pCall.header("Token");
        if (token == null || token.isEmpty())
        {
            throw new StubServer.Fail(401, 8, "Not logged in: no Token header");
        }
        User u = mByToken.get(token);
        if (u == null)
        {
            throw new StubServer.Fail(401, 7, "Unknown or expired token");
        }
        return u;
    }

    /** The user of the call's Token header, or null. */
    User userOrNull(StubServer.Call pCall)
    {
        String token = pCall.header("Token");
        return token == null ? null : mByToken.get(token);
    }

    void serve(StubServer.Call pCall)
    {
        String op = pCall.seg(2);
        if (!"user".equals(pCall.seg(1)))
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
        if ("segments".equals(op))
        {
            segments(pCall);
            return;
        }
        pCall.require("POST");
        JsonObject body = pCall.body();
        if ("create".equals(op))
        {
            int src = StubServer.num(body, "authSrc", EMAIL);
            String login = StubServer.str(body, "email");
            if (isEmpty(login) || isEmpty(StubServer.str(body, "password")))
            {
                throw new StubServer.Fail(400, 2, "Login id and password are required");
            }
            if (mByLogin.containsKey(key(src, login)))
            {
                throw new StubServer.Fail(400, 5, "A user with that login already exists");
            }
            User u = newUser(src);
            fill(u, body);
            mByLogin.put(key(src, login), u);
            pCall.ok(authInfo(u, src, login, openSession(u)));
        }
        else if ("createexternal".equals(op))
        {
            int src = StubServer.num(body, "authSource", FACEBOOK);
            JsonObject fb = body.getAsJsonObject("facebook");
            String extId = StubServer.str(fb, "id");
            if (isEmpty(extId))
            {
                throw new StubServer.Fail(400, 2, "The external id is required");
            }
            if (mByLogin.containsKey(key(src, extId)))
            {
                throw new StubServer.Fail(400, 5, "A user with that account already exists");
            }
            User u = newUser(src);
            u.email = extId;
            u.password = StubServer.str(fb, "token");
            mByLogin.put(key(src, extId), u);
            pCall.ok(authInfo(u, src, extId, openSession(u)));
        }
        else if ("login".equals(op))
        {
            int src = StubServer.num(body, "authSource", EMAIL);
            String login = StubServer.str(body, "email");
            User u = mByLogin.get(key(src, login));
            if (u == null)
            {
                throw new StubServer.Fail(404, 6, "User not found");
            }
            // an external login (Facebook) is vouched for by its SDK token, which is not checked
            if (src == u.authSource && src != FACEBOOK && (u.password == null || !u.password.equals(StubServer.str(body, "password"))))
            {
                throw new StubServer.Fail(400, 9, "Wrong password");
            }
            pCall.ok(authInfo(u, src, login, openSession(u)));
        }
        else if ("edit".equals(op))
        {
            User u = user(pCall);
            if (body.has("id") && !body.get("id").isJsonNull() && StubServer.num(body, "id", u.id) != u.id)
            {
                throw new StubServer.Fail(401, 7, "The token belongs to another user");
            }
            int src = StubServer.num(body, "authSrc", u.authSource);
            String login = StubServer.str(body, "email");
            if (!isEmpty(login) && !key(src, login).equals(key(u.authSource, u.email)))
            {
                User other = mByLogin.get(key(src, login));
                if (other != null && other != u)
                {
                    throw new StubServer.Fail(400, 5, "That login is taken by another user");
                }
                mByLogin.remove(key(u.authSource, u.email));
                u.authSource = src;
                mByLogin.put(key(src, login), u);
            }
            fill(u, body);
            pCall.ok(authInfo(u, u.authSource, u.email, pCall.header("Token")));
        }
        else if ("resetpassword".equals(op))
        {
            String email = StubServer.str(body, "email");
            if (mByLogin.get(key(EMAIL, email)) == null)
            {
                throw new StubServer.Fail(404, 6, "No user with that e-mail");
            }
            pCall.ok(null);
        }
        else if ("link".equals(op) || "unlink".equals(op))
        {
            int src = StubServer.num(body, "authSource", FACEBOOK);
            String extId = StubServer.str(body, "externalId");
            User u = mById.get(StubServer.num(body, "userId", -1));
            if (u == null)
            {
                throw new StubServer.Fail(404, 6, "User not found");
            }
            if ("link".equals(op))
            {
                if (u.links.containsKey(src))
                {
                    throw new StubServer.Fail(400, 13, "The account is already linked");
                }
                if (isEmpty(extId))
                {
                    throw new StubServer.Fail(400, 2, "The external id is required");
                }
                if (mByLogin.containsKey(key(src, extId)))
                {
                    throw new StubServer.Fail(400, 15, "That account is linked to another user");
                }
                u.links.put(src, extId);
                mByLogin.put(key(src, extId), u);
            }
            else
            {
                String linked = u.links.remove(src);
                if (linked == null)
                {
                    throw new StubServer.Fail(400, 14, "The account is not linked");
                }
                mByLogin.remove(key(src, linked));
            }
            pCall.ok(null);
        }
        else
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
    }

    /** GET /auth/user/segments, POST /auth/user/segments/add, POST /auth/user/segments/update */
    private void segments(StubServer.Call pCall)
    {
        User u = user(pCall);
        String op = pCall.seg(3);
        if (!op.isEmpty())
        {
            pCall.require("POST");
            JsonElement body = pCall.bodyJson();
            if (!body.isJsonArray())
            {
                throw new StubServer.Fail(400, 2, "An array of segment ids is expected");
            }
            if ("update".equals(op))
            {
                u.segments.clear();
            }
            else if (!"add".equals(op))
            {
                throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
            }
            for (JsonElement e : body.getAsJsonArray())
            {
                u.segments.add(e.getAsInt());
            }
        }
        JsonArray ids = new JsonArray();
        for (Integer s : u.segments)
        {
            ids.add(s);
        }
        pCall.ok(ids);
    }

    private User newUser(int pAuthSource)
    {
        User u = new User();
        u.id = mNextId++;
        u.authSource = pAuthSource;
        mById.put(u.id, u);
        return u;
    }

    private String openSession(User pUser)
    {
        String token = UUID.randomUUID().toString().replace("-", "");
        mByToken.put(token, pUser);
        return token;
    }

    /** Copies the profile fields present in the JSON; a null password leaves it unchanged. */
    private static void fill(User pUser, JsonObject pObj)
    {
        if (StubServer.str(pObj, "email") != null) pUser.email = StubServer.str(pObj, "email");
        if (StubServer.str(pObj, "password") != null) pUser.password = StubServer.str(pObj, "password");
        if (StubServer.str(pObj, "firstName") != null) pUser.firstName = StubServer.str(pObj, "firstName");
        if (StubServer.str(pObj, "lastName") != null) pUser.lastName = StubServer.str(pObj, "lastName");
        if (StubServer.str(pObj, "dateOfBirth") != null) pUser.dateOfBirth = birthDate(StubServer.str(pObj, "dateOfBirth"));
        if (StubServer.str(pObj, "zipCode") != null) pUser.zipCode = StubServer.str(pObj, "zipCode");
        if (StubServer.str(pObj, "phone") != null) pUser.phone = StubServer.str(pObj, "phone");
    }

    /** A sign-up date (MM/dd/yyyy) in the wire date format, at noon UTC; any other text as it is. */
    private static String birthDate(String pDate)
    {
        String[] mdy = pDate.split("/");
        if (mdy.length != 3)
        {
            return pDate;
        }
        return String.format("%s-%02d-%02dT12:00:00+00:00", mdy[2], Integer.parseInt(mdy[0]), Integer.parseInt(mdy[1]));
    }

    /** AuthInfo; email is the login id the client used. */
    private static JsonObject authInfo(User pUser, int pAuthSource, String pLoginId, String pToken)
    {
        JsonObject o = new JsonObject();
        o.addProperty("id", pUser.id);
        o.addProperty("email", pLoginId);
        o.addProperty("firstName", pUser.firstName);
        o.addProperty("lastName", pUser.lastName);
        o.addProperty("dateOfBirth", pUser.dateOfBirth);
        o.addProperty("zipCode", pUser.zipCode);
        o.addProperty("phone", pUser.phone);
        o.addProperty("token", pToken);
        o.addProperty("authSource", pAuthSource);
        return o;
    }

    private static boolean isEmpty(String pVal)
    {
        return pVal == null || pVal.isEmpty();
    }
}
