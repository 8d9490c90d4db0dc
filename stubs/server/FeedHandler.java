/*
 * Stand-in for the app's back end: the feed service (FeedSvcUrl, id 101), from data/feeds.json.
 *   GET  /feed/feed/{name}/{targets}/{page}/{size}   a page of the named feed, totalCount, [] past the end
 *   GET  /feed/changecount/{name}/{yyyyMMddHHmmss}/{targets}   totalCount = items modified after the date
 *   POST /feed/getfeed                                where-to-watch list (none kept: [])
 *   GET  /feed/segments/{page}/{size}                 segments
 *   GET  /feed/mappin/{id}                            one map pin
 *   GET  /feed/mapobject/{modelDefinitionId}          the feed items of that layout id, all feeds
 * Admin hooks for tests:
 *   POST /admin/feed/{name}/touch/{id}                sets the item's modifiedDate to now
 *   POST /admin/feed/{name}/add   (JSON item)         adds an item at the top (id, dates filled in)
 * Targets: an empty list, "all" or "null" select every item; otherwise the items for everyone (no
 * targetIDs, or target 0) and those with one of the listed ids.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FeedHandler extends StubServer.Area
{
    private final JsonObject mFeeds;
    private final JsonArray mMapPins;
    private final JsonArray mSegments;

    FeedHandler(StubServer pSrv)
    {
        super(pSrv);
        JsonObject data = pSrv.load("feeds.json");
        mFeeds = data.getAsJsonObject("feeds");
        mMapPins = data.getAsJsonArray("mapPins");
        mSegments = data.getAsJsonArray("segments");
    }

    void serve(StubServer.Call pCall)
    {
        if ("admin".equals(pCall.seg(0)))
        {
            admin(pCall);
            return;
        }
        String op = pCall.seg(1);
        if ("feed".equals(op) && pCall.seg.length == 6)
        {
            pCall.require("GET");
            JsonArray items = select(feed(pCall.seg(2)), pCall.seg(3));
            pCall.ok(StubServer.page(items, pCall.segInt(4), pCall.segInt(5)), items.size());
        }
        else if ("changecount".equals(op) && pCall.seg.length == 5)
        {
            pCall.require("GET");
            Date since = StubServer.parseDate(pCall.seg(3));
            if (since == null)
            {
                throw new StubServer.Fail(400, 2, "Unreadable date: " + pCall.seg(3));
            }
            int count = 0;
            for (JsonElement e : select(feed(pCall.seg(2)), pCall.seg(4)))
            {
                Date mod = StubServer.dateOf(e.getAsJsonObject(), "modifiedDate");
                if (mod != null && mod.after(since))
                {
                    count++;
                }
            }
            pCall.ok(null, count);
        }
        else if ("getfeed".equals(op))
        {
            pCall.require("POST");
            pCall.body();
            pCall.ok(new JsonArray());
        }
        else if ("segments".equals(op) && pCall.seg.length == 4)
        {
            pCall.require("GET");
            pCall.ok(StubServer.page(mSegments, pCall.segInt(2), pCall.segInt(3)), mSegments.size());
        }
        else if ("mappin".equals(op) && pCall.seg.length == 3)
        {
            pCall.require("GET");
            int id = pCall.segInt(2);
            for (JsonElement e : mMapPins)
            {
                if (StubServer.num(e.getAsJsonObject(), "id", -1) == id)
                {
                    pCall.ok(e);
                    return;
                }
            }
            throw new StubServer.Fail(404, 702, "No map pin " + id);
        }
        else if ("mapobject".equals(op) && pCall.seg.length == 3)
        {
            pCall.require("GET");
            int modelDef = pCall.segInt(2);
            JsonArray out = new JsonArray();
            Set<Integer> seen = new HashSet<Integer>();
            for (Map.Entry<String, JsonElement> f : mFeeds.entrySet())
            {
                for (JsonElement e : f.getValue().getAsJsonArray())
                {
                    JsonObject item = e.getAsJsonObject();
                    if (StubServer.num(item, "modelDefinitionID", -1) == modelDef && seen.add(StubServer.num(item, "id", -1)))
                    {
                        out.add(item);
                    }
                }
            }
            pCall.ok(out);
        }
        else
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
    }

    /** /admin/feed/{name}/touch/{id} and /admin/feed/{name}/add */
    private void admin(StubServer.Call pCall)
    {
        pCall.require("POST");
        JsonArray items = feed(pCall.seg(2));
        if ("touch".equals(pCall.seg(3)) && pCall.seg.length == 5)
        {
            JsonObject item = find(items, pCall.segInt(4));
            item.addProperty("modifiedDate", mSrv.now());
            pCall.ok(item);
        }
        else if ("add".equals(pCall.seg(3)))
        {
            JsonObject item = pCall.body();
            if (!item.has("id"))
            {
                item.addProperty("id", maxId() + 1);
            }
            else if (findOrNull(items, StubServer.num(item, "id", -1)) != null)
            {
                throw new StubServer.Fail(400, 2, "Item " + item.get("id") + " is already in " + pCall.seg(2));
            }
            if (!item.has("startDate"))
            {
                item.addProperty("startDate", mSrv.now());
            }
            item.addProperty("modifiedDate", mSrv.now());
            JsonArray grown = new JsonArray();
            grown.add(item);
            grown.addAll(items);
            mFeeds.add(pCall.seg(2), grown);
            pCall.ok(item);
        }
        else
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
    }

    private JsonArray feed(String pName)
    {
        JsonElement f = mFeeds.get(pName);
        if (f == null)
        {
            throw new StubServer.Fail(404, 702, "No feed named '" + pName + "'");
        }
        return f.getAsJsonArray();
    }

    private static JsonArray select(JsonArray pItems, String pTargets)
    {
        Set<Integer> wanted = new HashSet<Integer>();
        for (String t : pTargets.split(","))
        {
            try
            {
                if (!t.trim().isEmpty() && !"all".equalsIgnoreCase(t.trim()) && !"null".equals(t.trim()))
                {
                    wanted.add(Integer.parseInt(t.trim()));
                }
            }
            catch (NumberFormatException ex)
            {
                throw new StubServer.Fail(400, 2, "Bad target list: " + pTargets);
            }
        }
        if (wanted.isEmpty())
        {
            return pItems;
        }
        wanted.add(0);
        JsonArray out = new JsonArray();
        for (JsonElement e : pItems)
        {
            JsonArray ids = e.getAsJsonObject().getAsJsonArray("targetIDs");
            boolean match = ids == null || ids.size() == 0;
            for (int i = 0; !match && i < ids.size(); i++)
            {
                match = wanted.contains(ids.get(i).getAsInt());
            }
            if (match)
            {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonObject findOrNull(JsonArray pItems, int pId)
    {
        for (JsonElement e : pItems)
        {
            if (StubServer.num(e.getAsJsonObject(), "id", -1) == pId)
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray pItems, int pId)
    {
        JsonObject item = findOrNull(pItems, pId);
        if (item == null)
        {
            throw new StubServer.Fail(404, 702, "No item " + pId);
        }
        return item;
    }

    private int maxId()
    {
        int max = 0;
        for (Map.Entry<String, JsonElement> f : mFeeds.entrySet())
        {
            for (JsonElement e : f.getValue().getAsJsonArray())
            {
                max = Math.max(max, StubServer.num(e.getAsJsonObject(), "id", 0));
            }
        }
        return max;
    }

    /** The feed item whose detailsURL is the given page path, for the content pages; null if none. */
    JsonObject findByDetailsUrl(String pUrl)
    {
        for (Map.Entry<String, JsonElement> f : mFeeds.entrySet())
        {
            for (JsonElement e : f.getValue().getAsJsonArray())
            {
                if (pUrl.equals(StubServer.str(e.getAsJsonObject(), "detailsURL")))
                {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
