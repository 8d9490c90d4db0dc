/*
 * Stand-in for the app's back end: the server config service (ConfigSvcUrl, id 102).
 * GET /config/configex/{channel}/{destination} answers the keys of data/config.json, the
 * channel/destination overrides on top; "{base}" in a value is this server's own address, so the
 * five base URLs point back at it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class ConfigHandler extends StubServer.Area
{
    private final JsonObject mConfig;

    ConfigHandler(StubServer pSrv, JsonObject pConfig)
    {
        super(pSrv);
        mConfig = pConfig;
    }

    void serve(StubServer.Call pCall)
    {
        // /config/configex/{channel}/{destination}
        if (!"configex".equals(pCall.seg(1)) || pCall.seg.length != 4)
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
        pCall.require("GET");
        Map<String, JsonElement> keys = new LinkedHashMap<String, JsonElement>();
        for (Map.Entry<String, JsonElement> e : mConfig.getAsJsonObject("keys").entrySet())
        {
            keys.put(e.getKey(), e.getValue());
        }
        JsonObject over = mConfig.getAsJsonObject("overrides").getAsJsonObject(pCall.seg(2) + "/" + pCall.seg(3));
        if (over != null)
        {
            for (Map.Entry<String, JsonElement> e : over.entrySet())
            {
                keys.put(e.getKey(), e.getValue());
            }
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonElement> e : keys.entrySet())
        {
            JsonObject item = new JsonObject();
            item.addProperty("key", e.getKey());
            item.add("value", e.getValue());
            item.addProperty("Key", e.getKey());
            item.add("Value", e.getValue());
            data.add(item);
        }
        pCall.ok(data);
    }
}
