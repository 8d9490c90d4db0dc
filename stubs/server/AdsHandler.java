/*
 * Stand-in for the app's back end: the ad services (AdSvcUrl 109, AdReportingUrl 110), from
 * data/ads.json; the reports the app posts are kept in memory.
 *   GET  /ads/ads/{destinationId}/{page}/{size}  the current ads of that destination (an ad without
 *        destinations goes everywhere), totalCount
 *   POST /adreport/report  {adId, action (1 click, 2 view, 3 close), eventName, page, position, timestamp}
 * Admin hook for tests:
 *   GET  /admin/adreports  the reports received so far, oldest first
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

class AdsHandler extends StubServer.Area
{
    private final JsonArray mAds;
    private final JsonArray mReports = new JsonArray();

    AdsHandler(StubServer pSrv)
    {
        super(pSrv);
        mAds = pSrv.load("ads.json").getAsJsonArray("ads");
    }

    void serve(StubServer.Call pCall)
    {
        String area = pCall.seg(0);
        if ("ads".equals(area) && "ads".equals(pCall.seg(1)) && pCall.seg.length == 5)
        {
            pCall.require("GET");
            int dest = pCall.segInt(2);
            Date now = new Date();
            JsonArray list = new JsonArray();
            for (JsonElement e : mAds)
            {
                JsonObject ad = e.getAsJsonObject();
                JsonArray dests = ad.getAsJsonArray("destinations");
                boolean here = dests == null || dests.size() == 0;
                for (int i = 0; !here && i < dests.size(); i++)
                {
                    here = dests.get(i).getAsInt() == dest;
                }
                Date start = StubServer.dateOf(ad, "startDate");
                Date end = StubServer.dateOf(ad, "endDate");
                if (here && (start == null || !start.after(now)) && (end == null || end.after(now)))
                {
                    list.add(ad);
                }
            }
            pCall.ok(StubServer.page(list, pCall.segInt(3), pCall.segInt(4)), list.size());
        }
        else if ("adreport".equals(area) && "report".equals(pCall.seg(1)))
        {
            pCall.require("POST");
            JsonObject report = pCall.body();
            int adId = StubServer.num(report, "adId", -1);
            int action = StubServer.num(report, "action", -1);
            boolean known = false;
            for (JsonElement e : mAds)
            {
                known |= StubServer.num(e.getAsJsonObject(), "id", -2) == adId;
            }
            if (!known)
            {
                throw new StubServer.Fail(404, 702, "No ad " + adId);
            }
            if (action < 1 || action > 3)
            {
                throw new StubServer.Fail(400, 2, "Action must be 1 (click), 2 (view) or 3 (close)");
            }
            report.addProperty("receivedDate", mSrv.now());
            mReports.add(report);
            pCall.ok(null);
        }
        else if ("admin".equals(area))
        {
            pCall.require("GET");
            pCall.ok(mReports);
        }
        else
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
    }
}
