/*
 * Stand-in for the app's back end: the stats service (StatSvcUrl, id 104), from data/stats.json.
 *   POST /stats/stat/get  StatDataRequest{sport, team, req, param, data}; team = a team's name, id
 *        or abbreviation. By req: TeamInfo (team, standings, roster), Standings (Standing[]),
 *        Schedule (GameBase[]), Player (param = playerId), MetaData, GameState (param = gameId,
 *        else the live game, else the next one, else the last one).
 * A game before now is Final with its data score, a later one Future; standings add the Final
 * games of the schedule to the records in the data.
 * Admin hook for tests:
 *   POST   /admin/game/{gameId|next}  {gameStatus, homeScore, awayScore, period, clock, gameStatusStr}
 *          sets a game's live state (gameStatus "HasStarted" = in progress, "Final" = over);
 *   DELETE /admin/game/{gameId}       back to the data.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StatsHandler extends StubServer.Area
{
    private final JsonArray mTeams;
    private final JsonArray mPlayers;
    private final JsonArray mGames;
    private final JsonObject mMetaData;
    /** Live state set through the admin hook, by game id. */
    private final Map<String, JsonObject> mLive = new HashMap<String, JsonObject>();

    StatsHandler(StubServer pSrv)
    {
        super(pSrv);
        JsonObject data = pSrv.load("stats.json");
        mTeams = data.getAsJsonArray("teams");
        mPlayers = data.getAsJsonArray("players");
        mGames = data.getAsJsonArray("games");
        mMetaData = data.getAsJsonObject("metaData");
    }

    void serve(StubServer.Call pCall)
    {
        if ("admin".equals(pCall.seg(0)))
        {
            admin(pCall);
            return;
        }
        if (!"stat".equals(pCall.seg(1)) || !"get".equals(pCall.seg(2)) || pCall.seg.length != 3)
        {
            throw new StubServer.Fail(404, 12, "No such call: " + pCall.path);
        }
        pCall.require("POST");
        JsonObject req = pCall.body();
        JsonObject team = team(StubServer.str(req, "team"));
        String kind = StubServer.str(req, "req");
        String param = StubServer.str(req, "param");
        if ("TeamInfo".equals(kind))
        {
            JsonObject info = new JsonObject();
            for (String f : new String[] { "teamId", "teamName", "teamAbbr", "teamLogo", "league" })
            {
                info.add(f, team.get(f));
            }
            info.add("standings", standings(team));
            info.add("roster", roster(team));
            pCall.ok(info);
        }
        else if ("Standings".equals(kind))
        {
            pCall.ok(standings(team));
        }
        else if ("Schedule".equals(kind))
        {
            JsonArray games = new JsonArray();
            for (JsonObject g : gamesOf(team))
            {
                games.add(game(g));
            }
            pCall.ok(games);
        }
        else if ("Player".equals(kind))
        {
            pCall.ok(player(param));
        }
        else if ("MetaData".equals(kind))
        {
            pCall.ok(mMetaData);
        }
        else if ("GameState".equals(kind))
        {
            pCall.ok(game(param != null ? gameById(param) : current(team)));
        }
        else
        {
            throw new StubServer.Fail(400, 2, "Unsupported stats request '" + kind + "'");
        }
    }

    /** POST /admin/game/{gameId|next} with the live fields; DELETE /admin/game/{gameId} */
    private void admin(StubServer.Call pCall)
    {
        String id = pCall.seg(2);
        if ("next".equals(id))
        {
            // the first team of stats.json is the app's own
            id = StubServer.str(current(mTeams.get(0).getAsJsonObject()), "gameId");
        }
        JsonObject g = gameById(id);
        if ("DELETE".equals(pCall.method))
        {
            mLive.remove(id);
        }
        else
        {
            pCall.require("POST");
            JsonObject live = pCall.body();
            if (StubServer.str(live, "gameStatus") == null)
            {
                live.addProperty("gameStatus", "HasStarted");
            }
            mLive.put(id, live);
        }
        pCall.ok(game(g));
    }

    private JsonObject team(String pName)
    {
        for (JsonElement e : mTeams)
        {
            JsonObject t = e.getAsJsonObject();
            for (String f : new String[] { "teamName", "teamId", "teamAbbr" })
            {
                if (pName != null && pName.equalsIgnoreCase(StubServer.str(t, f)))
                {
                    return t;
                }
            }
        }
        throw new StubServer.Fail(404, 702, "No team '" + pName + "'");
    }

    private JsonObject teamById(String pId)
    {
        for (JsonElement e : mTeams)
        {
            if (pId.equals(StubServer.str(e.getAsJsonObject(), "teamId")))
            {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("stats.json names unknown team " + pId);
    }

    /*======================================================================
     * Games
     *======================================================================*/

    private JsonObject gameById(String pId)
    {
        for (JsonElement e : mGames)
        {
            if (StubServer.str(e.getAsJsonObject(), "gameId").equals(pId))
            {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.Fail(404, 702, "No game '" + pId + "'");
    }

    /** The team's games by time. */
    private List<JsonObject> gamesOf(JsonObject pTeam)
    {
        String id = StubServer.str(pTeam, "teamId");
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : mGames)
        {
            JsonObject g = e.getAsJsonObject();
            if (id.equals(StubServer.str(g, "home")) || id.equals(StubServer.str(g, "away")))
            {
                out.add(g);
            }
        }
        Collections.sort(out, (a, b) -> StubServer.dateOf(a, "time").compareTo(StubServer.dateOf(b, "time")));
        return out;
    }

    private String status(JsonObject pGame)
    {
        JsonObject live = mLive.get(StubServer.str(pGame, "gameId"));
        if (live != null)
        {
            return StubServer.str(live, "gameStatus");
        }
        return StubServer.dateOf(pGame, "time").before(new Date()) ? "Final" : "Future";
    }

    /** The live game, else the next one, else the last one. */
    private JsonObject current(JsonObject pTeam)
    {
        List<JsonObject> games = gamesOf(pTeam);
        if (games.isEmpty())
        {
            throw new StubServer.Fail(404, 702, "No games");
        }
        for (JsonObject g : games)
        {
            String s = status(g);
            if ("HasStarted".equalsIgnoreCase(s) || "PreGame".equalsIgnoreCase(s))
            {
                return g;
            }
        }
        for (JsonObject g : games)
        {
            if ("Future".equals(status(g)))
            {
                return g;
            }
        }
        return games.get(games.size() - 1);
    }

    /** GameBase: status from the time or the live state; scores only once the game has started. */
    private JsonObject game(JsonObject pGame)
    {
        String status = status(pGame);
        JsonObject live = mLive.get(StubServer.str(pGame, "gameId"));
        boolean started = !"Future".equalsIgnoreCase(status) && !"PreGame".equalsIgnoreCase(status);
        JsonObject out = new JsonObject();
        out.add("gameId", pGame.get("gameId"));
        out.addProperty("gameStatus", status);
        out.addProperty("gameStatusStr", live == null ? null : StubServer.str(live, "gameStatusStr"));
        out.addProperty("gameTimeUtc", mSrv.formatDate(StubServer.dateOf(pGame, "time")));
        out.add("arenaName", pGame.get("arenaName"));
        out.addProperty("clock", live == null ? null : StubServer.str(live, "clock"));
        out.addProperty("period", StubServer.num(live, "period", "Final".equalsIgnoreCase(status) ? 4 : started ? 1 : 0));
        out.add("ticketMasterId", "Future".equals(status) ? pGame.get("ticketMasterId") : null);
        out.add("homeTeam", gameTeam(pGame, "home", started, live));
        out.add("awayTeam", gameTeam(pGame, "away", started, live));
        return out;
    }

    private JsonObject gameTeam(JsonObject pGame, String pSide, boolean pStarted, JsonObject pLive)
    {
        JsonObject t = teamById(StubServer.str(pGame, pSide));
        JsonObject out = new JsonObject();
        for (String f : new String[] { "teamId", "teamName", "teamAbbr", "teamLogo", "teamLeftLogo", "teamRightLogo" })
        {
            out.add(f, t.get(f));
        }
        out.addProperty("teamRank", StubServer.str(standing(t), "confRank"));
        int score = pLive != null ? StubServer.num(pLive, pSide + "Score", 0) : StubServer.num(pGame, pSide + "Score", 0);
        out.addProperty("score", pStarted ? score : 0);
        out.addProperty("penalty", pLive != null ? StubServer.num(pLive, pSide + "Penalty", 0) : 0);
        return out;
    }

    /*======================================================================
     * Standings, roster, players
     *======================================================================*/

    /** The standing of every team of the team's league: data record plus the schedule's Final games. */
    private JsonArray standings(JsonObject pTeam)
    {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonElement e : mTeams)
        {
            JsonObject t = e.getAsJsonObject();
            if (StubServer.str(pTeam, "league").equals(StubServer.str(t, "league")))
            {
                rows.add(record(t));
            }
        }
        rank(rows, "divName", "dseed", null);
        rank(rows, "confName", "seed", "confRank");
        JsonArray out = new JsonArray();
        for (JsonObject r : rows)
        {
            out.add(r);
        }
        return out;
    }

    private JsonObject standing(JsonObject pTeam)
    {
        for (JsonElement e : standings(pTeam))
        {
            if (StubServer.str(pTeam, "teamId").equals(StubServer.str(e.getAsJsonObject(), "teamId")))
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject record(JsonObject pTeam)
    {
        String id = StubServer.str(pTeam, "teamId");
        int won = StubServer.num(pTeam, "won", 0);
        int lost = StubServer.num(pTeam, "lost", 0);
        for (JsonElement e : mGames)
        {
            JsonObject g = e.getAsJsonObject();
            boolean home = id.equals(StubServer.str(g, "home"));
            if ((home || id.equals(StubServer.str(g, "away"))) && "Final".equalsIgnoreCase(status(g)))
            {
                JsonObject live = mLive.get(StubServer.str(g, "gameId"));
                JsonObject src = live != null ? live : g;
                int mine = StubServer.num(src, home ? "homeScore" : "awayScore", 0);
                int theirs = StubServer.num(src, home ? "awayScore" : "homeScore", 0);
                if (mine > theirs)
                {
                    won++;
                }
                else if (mine < theirs)
                {
                    lost++;
                }
            }
        }
        JsonObject r = new JsonObject();
        for (String f : new String[] { "teamId", "teamName", "teamAbbr", "teamLogo", "divName", "confName", "streak", "L10" })
        {
            r.add(f, pTeam.get(f));
        }
        r.addProperty("won", won);
        r.addProperty("lost", lost);
        r.addProperty("games", won + lost);
        r.addProperty("otlosses", -1);
        r.addProperty("solosses", -1);
        r.addProperty("points", 2 * won + lost);
        r.addProperty("per", won + lost == 0 ? ".000" : String.format("%.3f", (double) won / (won + lost)).replaceFirst("^0", ""));
        return r;
    }

    /** Ranks the rows by winning share within each group; the first team of a group gets 1. */
    private static void rank(List<JsonObject> pRows, String pGroup, String pSeedField, String pRankField)
    {
        Collections.sort(pRows, (a, b) -> {
            int g = StubServer.str(a, pGroup).compareToIgnoreCase(StubServer.str(b, pGroup));
            if (g != 0)
            {
                return g;
            }
            int c = Double.compare(share(b), share(a));
            return c != 0 ? c : StubServer.num(b, "won", 0) - StubServer.num(a, "won", 0);
        });
        String group = null;
        int seed = 0;
        JsonObject leader = null;
        for (JsonObject r : pRows)
        {
            if (!StubServer.str(r, pGroup).equalsIgnoreCase(group))
            {
                group = StubServer.str(r, pGroup);
                seed = 0;
                leader = r;
            }
            seed++;
            r.addProperty(pSeedField, seed);
            if (pRankField != null)
            {
                r.addProperty(pRankField, String.valueOf(seed));
                r.addProperty("dgb", ((StubServer.num(leader, "won", 0) - StubServer.num(r, "won", 0))
                        + (StubServer.num(r, "lost", 0) - StubServer.num(leader, "lost", 0))) / 2.0);
            }
        }
    }

    private static double share(JsonObject pRow)
    {
        int games = StubServer.num(pRow, "games", 0);
        return games == 0 ? 0 : (double) StubServer.num(pRow, "won", 0) / games;
    }

    private JsonArray roster(JsonObject pTeam)
    {
        JsonArray out = new JsonArray();
        for (JsonElement e : mPlayers)
        {
            JsonObject p = e.getAsJsonObject();
            if (StubServer.str(pTeam, "teamId").equals(StubServer.str(p, "teamId")))
            {
                JsonObject r = new JsonObject();
                for (String f : new String[] { "playerId", "fname", "lname", "num", "pos", "height", "player_hs" })
                {
                    r.add(f, p.get(f));
                }
                r.addProperty("weight", StubServer.num(p, "weight", 0) + "lb");
                out.add(r);
            }
        }
        return out;
    }

    private JsonObject player(String pId)
    {
        if (pId == null)
        {
            throw new StubServer.Fail(400, 2, "A player id (param) is required");
        }
        for (JsonElement e : mPlayers)
        {
            JsonObject p = e.getAsJsonObject();
            if (pId.equals(StubServer.str(p, "playerId")))
            {
                JsonObject info = new JsonObject();
                for (String f : new String[] { "playerId", "num", "fname", "lname", "pos", "height", "weight", "dobmmddyyy", "hcc", "player_hs", "player_ps" })
                {
                    info.add(f, p.get(f));
                }
                JsonObject out = new JsonObject();
                out.add("player", info);
                out.add("stats", p.get("stats"));
                return out;
            }
        }
        throw new StubServer.Fail(404, 702, "No player '" + pId + "'");
    }
}
