/*
 * Stand-in for the app's back end: the rewards services (RewardListSvcUrl 107, RewardsSvcUrl 108),
 * from data/rewards.json; each user's points and redemptions are kept in memory.
 *   GET  /rewardlist/rewards/{all|available|redeemed}/{page}/{size}   Reward[] (current ones), totalCount
 *   GET  /rewards/account (Token)                 Account{totalPointsAvailable, totalPointsEarned, points}
 *   GET  /rewards/history/{page}/{size} (Token)   Redemption[] newest first
 *   POST /rewards/redeempromo {promoCode} (Token)  Account, points = awarded (24 unknown, 25 used)
 *   POST /rewards/redeemreward {rewardId, vendorPassword} (Token)  Account, points = spent
 *        (26 invalid reward, 27 already redeemed, 28 wrong vendor code, 29 too few points)
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RewardsHandler extends StubServer.Area
{
    /** One user's points and redemptions (newest first). */
    private static class Account
    {
        int earned;
        int available;
        final List<JsonObject> history = new ArrayList<JsonObject>();
    }

    private final JsonObject mData;
    private final Map<Integer, Account> mAccounts = new HashMap<Integer, Account>();
    private final Set<String> mSpentSingleUse = new HashSet<String>();
    private int mNextRedemption = 5000;

    RewardsHandler(StubServer pSrv)
    {
        super(pSrv);
        mData = pSrv.load("rewards.json");
        for (JsonElement e : mData.getAsJsonArray("accounts"))
        {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.earned = StubServer.num(o, "earned", 0);
            a.available = StubServer.num(o, "available", 0);
            for (JsonElement h : o.getAsJsonArray("history"))
            {
                JsonObject r = h.getAsJsonObject();
                int rewardId = StubServer.num(r, "rewardId", 0);
                JsonObject reward = rewardId == 0 ? null : rewardOrNull(rewardId);
                String code = StubServer.str(r, "promoCode");
                a.history.add(0, redemption(rewardId, reward, StubServer.num(r, "points", reward == null ? 0 : cost(reward)),
                        StubServer.str(r, "date"), code != null ? code : StubServer.str(reward, "promocode")));
            }
            mAccounts.put(StubServer.num(o, "userId", 0), a);
        }
    }

    void serve(StubServer.Call pCall)
    {
        if ("rewardlist".equals(pCall.seg(0)))
        {
            listing(pCall);
            return;
        }
        AuthHandler.User user = mSrv.mAuth.user(pCall);
        Account acct = account(user.id);
        String op = pCall.seg(1);
        if ("account".equals(op) && pCall.seg.length == 2)
        {
            pCall.require("GET");
            pCall.ok(answer(acct, 0));
        }
        else if ("history".equals(op) && pCall.seg.length == 4)
        {
            pCall.require("GET");
            JsonArray all = new JsonArray();
            for (JsonObject r : acct.history)
            {
                all.add(r);
            }
            pCall.ok(StubServer.page(all, pCall.segInt(2), pCall.segInt(3)), all.size());
        }
        else if ("redeempromo".equals(op))
        {
            pCall.require("POST");
            String code = StubServer.str(pCall.body(), "promoCode");
            JsonObject promo = null;
            for (JsonElement e : mData.getAsJsonArray("promoCodes"))
            {
                if (code != null && code.trim().equalsIgnoreCase(StubServer.str(e.getAsJsonObject(), "code")))
                {
                    promo = e.getAsJsonObject();
                }
            }
            if (promo == null)
            {
                throw new StubServer.Fail(404, 24, "Invalid promo code");
            }
            String name = StubServer.str(promo, "code");
            boolean singleUse = promo.has("singleUse") && promo.get("singleUse").getAsBoolean();
            if (mSpentSingleUse.contains(name) || usedBy(acct, name))
            {
                throw new StubServer.Fail(400, 25, "The promo code has already been used");
            }
            if (singleUse)
            {
                mSpentSingleUse.add(name);
            }
            int points = StubServer.num(promo, "points", 0);
            acct.earned += points;
            acct.available += points;
            acct.history.add(0, redemption(0, null, points, mSrv.now(), name));
            pCall.ok(answer(acct, points));
        }
        else if ("redeemreward".equals(op))
        {
            pCall.require("POST");
            JsonObject body = pCall.body();
            JsonObject reward = rewardOrNull(StubServer.num(body, "rewardId", -1));
            if (reward == null || !current(reward))
            {
                throw new StubServer.Fail(404, 26, "Invalid reward");
            }
            int id = StubServer.num(reward, "id", 0);
            for (JsonObject r : acct.history)
            {
                if (StubServer.num(r, "rewardId", 0) == id)
                {
                    throw new StubServer.Fail(400, 27, "The reward has already been redeemed");
                }
            }
            if (!StubServer.str(reward, "vendorPassword").equals(StubServer.str(body, "vendorPassword")))
            {
                throw new StubServer.Fail(400, 28, "Wrong vendor code");
            }
            int points = cost(reward);
            if (acct.available < points)
            {
                throw new StubServer.Fail(400, 29, "Not enough points");
            }
            acct.available -= points;
            acct.history.add(0, redemption(id, reward, points, mSrv.now(), StubServer.str(reward, "promocode")));
            pCall.ok(answer(acct, points));
        }
        else
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
    }

    /** GET /rewardlist/rewards/{filter}/{page}/{size} */
    private void listing(StubServer.Call pCall)
    {
        if (!"rewards".equals(pCall.seg(1)) || pCall.seg.length != 5)
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
        pCall.require("GET");
        String filter = pCall.seg(2);
        Account acct = null;
        if (!"all".equalsIgnoreCase(filter))
        {
            if (!"available".equalsIgnoreCase(filter) && !"redeemed".equalsIgnoreCase(filter))
            {
                throw new StubServer.Fail(400, 2, "Unknown reward filter '" + filter + "'");
            }
            acct = account(mSrv.mAuth.user(pCall).id);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("rewards"))
        {
            JsonObject r = e.getAsJsonObject();
            boolean redeemed = false;
            for (int i = 0; acct != null && i < acct.history.size(); i++)
            {
                redeemed |= StubServer.num(acct.history.get(i), "rewardId", 0) == StubServer.num(r, "id", -1);
            }
            if (current(r) && (acct == null || redeemed == "redeemed".equalsIgnoreCase(filter)))
            {
                list.add(shown(r));
            }
        }
        pCall.ok(StubServer.page(list, pCall.segInt(3), pCall.segInt(4)), list.size());
    }

    private Account account(int pUserId)
    {
        Account a = mAccounts.get(pUserId);
        if (a == null)
        {
            a = new Account();
            a.earned = a.available = StubServer.num(mData, "startingPoints", 0);
            mAccounts.put(pUserId, a);
        }
        return a;
    }

    private static boolean usedBy(Account pAcct, String pCode)
    {
        for (JsonObject r : pAcct.history)
        {
            if (StubServer.num(r, "rewardId", 0) == 0 && pCode.equalsIgnoreCase(StubServer.str(r, "promoCode")))
            {
                return true;
            }
        }
        return false;
    }

    private JsonObject rewardOrNull(int pId)
    {
        for (JsonElement e : mData.getAsJsonArray("rewards"))
        {
            if (StubServer.num(e.getAsJsonObject(), "id", -1) == pId)
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Started and not yet ended. */
    private static boolean current(JsonObject pReward)
    {
        Date now = new Date();
        Date start = StubServer.dateOf(pReward, "startDate");
        Date end = StubServer.dateOf(pReward, "endDate");
        return (start == null || !start.after(now)) && (end == null || end.after(now));
    }

    private static int cost(JsonObject pReward)
    {
        return Integer.parseInt(StubServer.str(pReward, "points"));
    }

    /** The reward as the app sees it: without the vendor's code. */
    private static JsonObject shown(JsonObject pReward)
    {
        JsonObject r = pReward.deepCopy();
        r.remove("vendorPassword");
        return r;
    }

    private JsonObject redemption(int pRewardId, JsonObject pReward, int pPoints, String pDate, String pPromoCode)
    {
        JsonObject r = new JsonObject();
        r.addProperty("id", mNextRedemption++);
        r.addProperty("rewardId", pRewardId);
        r.addProperty("points", pPoints);
        r.addProperty("redemptionDate", pDate);
        r.addProperty("modifiedDate", pDate);
        r.addProperty("promoCode", pPromoCode);
        r.add("reward", pReward == null ? JsonNull.INSTANCE : shown(pReward));
        return r;
    }

    private static JsonObject answer(Account pAcct, int pPoints)
    {
        JsonObject o = new JsonObject();
        o.addProperty("totalPointsAvailable", pAcct.available);
        o.addProperty("totalPointsEarned", pAcct.earned);
        o.addProperty("points", pPoints);
        return o;
    }
}
