/*
 * Stand-in for the app's back end: the user property service (UserSvcUrl, id 111). Each user's
 * properties (favorites, myshows) are kept in memory, seeded from data/users.json.
 *   GET  /user/user/property/{favorites|myshows} (Token)  PropertyBag{userId, value} (31 none yet)
 *   POST /user/user/property/{favorites|myshows} {value} (Token)
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class UserHandler extends StubServer.Area
{
    /** user id -> property name -> value */
    private final Map<Integer, Map<String, String>> mProps = new HashMap<Integer, Map<String, String>>();

    UserHandler(StubServer pSrv)
    {
        super(pSrv);
        for (JsonElement e : pSrv.load("users.json").getAsJsonArray("users"))
        {
            JsonObject props = e.getAsJsonObject().getAsJsonObject("properties");
            if (props != null)
            {
                for (Map.Entry<String, JsonElement> p : props.entrySet())
                {
                    props(StubServer.num(e.getAsJsonObject(), "id", 0)).put(p.getKey(), p.getValue().getAsString());
                }
            }
        }
    }

    private Map<String, String> props(int pUserId)
    {
        Map<String, String> m = mProps.get(pUserId);
        if (m == null)
        {
            m = new HashMap<String, String>();
            mProps.put(pUserId, m);
        }
        return m;
    }

    void serve(StubServer.Call pCall)
    {
        String name = pCall.seg(3);
        if (!"user".equals(pCall.seg(1)) || !"property".equals(pCall.seg(2)) || pCall.seg.length != 4
                || !("favorites".equals(name) || "myshows".equals(name)))
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
        AuthHandler.User user = mSrv.mAuth.user(pCall);
        if ("POST".equals(pCall.method))
        {
            JsonElement value = pCall.body().get("value");
            if (value == null || value.isJsonNull())
            {
                throw new StubServer.Fail(400, 2, "A value is required");
            }
            props(user.id).put(name, value.isJsonPrimitive() ? value.getAsString() : value.toString());
            pCall.ok(null);
        }
        else
        {
            pCall.require("GET");
            String value = props(user.id).get(name);
            if (value == null)
            {
                throw new StubServer.Fail(404, 31, "No " + name + " stored for this user");
            }
            JsonObject bag = new JsonObject();
            bag.addProperty("userId", user.id);
            bag.addProperty("value", value);
            pCall.ok(bag);
        }
    }
}
