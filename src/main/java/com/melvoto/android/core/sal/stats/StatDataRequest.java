package com.melvoto.android.core.sal.stats;

import java.util.List;

/**
 * Body of a stats request: the sport and team, the kind of data (req) and its id (param).
 */
public class StatDataRequest {
    public String sport;
    public String team;
    public String req;
    public String param;
    public List<String> data;

    public StatDataRequest() {
    }
}
