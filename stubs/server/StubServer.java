/*
 * Stand-in for the app's back end: a small HTTP server (JDK com.sun.net.httpserver + Gson) that
 * answers the config, feed, auth, stats, rewards, ads and user calls, the image and page files,
 * and the few Twitter and Instagram calls, from the data files in stubs/server/data. State is
 * kept in memory. See README.md in this folder.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server: {@link #start(int)} binds it on localhost and {@link #stop()} ends it.
 */
public class StubServer
{
    public static final int DEFAULT_PORT = 8089;
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)d(?: (\\d{1,2}):(\\d{2}))?");

    final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    final File mDataDir;
    final TimeZone mZone;
    final AuthHandler mAuth;
    final FeedHandler mFeed;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;

    private StubServer(int pPort) throws IOException
    {
        mDataDir = new File(System.getProperty("server.data", "stubs/server/data"));
        JsonObject config = load("config.json");
        mZone = TimeZone.getTimeZone(config.get("timeZone").getAsString());
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        mAuth = new AuthHandler(this);
        mFeed = new FeedHandler(this);
        StatsHandler stats = new StatsHandler(this);
        RewardsHandler rewards = new RewardsHandler(this);
        AdsHandler ads = new AdsHandler(this);
        FileHandler files = new FileHandler(this);
        SocialHandler social = new SocialHandler(this);
        mServer.createContext("/", new Area(this)
        {
            void serve(Call pCall)
            {
                throw new Fail(404, 12, "No such call: " + pCall.path);
            }
        });
        mServer.createContext("/config", new ConfigHandler(this, config));
        mServer.createContext("/feed", mFeed);
        mServer.createContext("/admin/feed", mFeed);
        mServer.createContext("/auth", mAuth);
        mServer.createContext("/stats", stats);
        mServer.createContext("/admin/game", stats);
        mServer.createContext("/rewardlist", rewards);
        mServer.createContext("/rewards", rewards);
        mServer.createContext("/ads", ads);
        mServer.createContext("/adreport", ads);
        mServer.createContext("/admin/adreports", ads);
        mServer.createContext("/user", new UserHandler(this));
        for (String area : new String[] { "/images", "/static", "/audio", "/video", "/pages" })
        {
            mServer.createContext(area, files);
        }
        mServer.createContext("/twitter", social);
        mServer.createContext("/instagram", social);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * Starts a server on localhost at the given port (0 picks a free one) with the data from the
     * folder named by system property server.data (default stubs/server/data).
     */
    public static StubServer start(int pPort)
    {
        try
        {
            return new StubServer(pPort);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /** Starts a server at the port of system property server.port, default 8089. */
    public static StubServer start()
    {
        return start(Integer.getInteger("server.port", DEFAULT_PORT));
    }

    public void stop()
    {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] pArgs)
    {
        StubServer server = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : Integer.getInteger("server.port", DEFAULT_PORT));
        System.out.println("Stub back end at http://localhost:" + server.getPort() + "/ (data " + server.mDataDir.getAbsolutePath() + ")");
    }

    /*======================================================================
     * Data and dates
     *======================================================================*/

    /**
     * Reads a data file; a string of the form "@-3d 19:30" (days from today, optional local time)
     * becomes a date in the server's zone, so the data stays current.
     */
    JsonObject load(String pName)
    {
        try
        {
            String text = new String(Files.readAllBytes(new File(mDataDir, pName).toPath()), StandardCharsets.UTF_8);
            return (JsonObject) resolveDates(JsonParser.parseString(text));
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("Cannot read data file " + pName, ex);
        }
    }

    private JsonElement resolveDates(JsonElement pElem)
    {
        if (pElem.isJsonObject())
        {
            for (Map.Entry<String, JsonElement> e : pElem.getAsJsonObject().entrySet())
            {
                e.setValue(resolveDates(e.getValue()));
            }
        }
        else if (pElem.isJsonArray())
        {
            JsonArray arr = pElem.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++)
            {
                arr.set(i, resolveDates(arr.get(i)));
            }
        }
        else if (pElem.isJsonPrimitive() && pElem.getAsJsonPrimitive().isString())
        {
            Matcher m = RELATIVE_DATE.matcher(pElem.getAsString());
            if (m.matches())
            {
                Calendar cal = Calendar.getInstance(mZone);
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
                if (m.group(2) != null)
                {
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
                    cal.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
                }
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return new JsonPrimitive(formatDate(cal.getTime()));
            }
        }
        return pElem;
    }

    String formatDate(Date pDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(mZone);
        return sdf.format(pDate);
    }

    String now()
    {
        return formatDate(new Date());
    }

    /** Reads a wire date; also takes yyyyMMddHHmmss (UTC) and milliseconds. Null when unreadable. */
    static Date parseDate(String pVal)
    {
        if (pVal == null || pVal.isEmpty())
        {
            return null;
        }
        try
        {
            return new SimpleDateFormat(DATE_FORMAT).parse(pVal);
        }
        catch (ParseException ex)
        {
            // try the other forms
        }
        try
        {
            if (pVal.matches("\\d{14}"))
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(pVal);
            }
            if (pVal.matches("\\d{9,13}"))
            {
                return new Date(Long.parseLong(pVal));
            }
        }
        catch (ParseException ex)
        {
            // unreadable
        }
        return null;
    }

    static Date dateOf(JsonObject pObj, String pField)
    {
        JsonElement e = pObj.get(pField);
        return (e == null || e.isJsonNull()) ? null : parseDate(e.getAsString());
    }

    static String str(JsonObject pObj, String pField)
    {
        JsonElement e = pObj == null ? null : pObj.get(pField);
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    static int num(JsonObject pObj, String pField, int pDefault)
    {
        JsonElement e = pObj == null ? null : pObj.get(pField);
        try
        {
            return (e == null || e.isJsonNull()) ? pDefault : e.getAsInt();
        }
        catch (NumberFormatException ex)
        {
            throw new Fail(400, 2, "Field " + pField + " is not a number");
        }
    }

    /** Page {@code pPage} (1-based) of {@code pAll}; empty past the end. */
    static JsonArray page(JsonArray pAll, int pPage, int pSize)
    {
        if (pPage < 1 || pSize < 1)
        {
            throw new Fail(400, 2, "Page and size must be 1 or more");
        }
        JsonArray out = new JsonArray();
        long from = (long) (pPage - 1) * pSize;
        for (long i = from; i < pAll.size() && i < from + pSize; i++)
        {
            out.add(pAll.get((int) i));
        }
        return out;
    }

    /*======================================================================
     * Calls and answers
     *======================================================================*/

    /** An error answer: HTTP status plus the app's error code. */
    static class Fail extends RuntimeException
    {
        final int status;
        final int code;

        Fail(int pStatus, int pCode, String pMsg)
        {
            super(pMsg);
            status = pStatus;
            code = pCode;
        }
    }

    /** One request: method, path segments, query and form parameters, body, and the answer. */
    static class Call
    {
        final HttpExchange ex;
        final String method;
        final String path;
        /** Path segments after the leading '/', empty ones kept (an empty targets CSV gives ""). */
        final String[] seg;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final String base;
        final String bodyText;
        private final Gson mGson;

        Call(HttpExchange pEx, Gson pGson) throws IOException
        {
            ex = pEx;
            mGson = pGson;
            method = pEx.getRequestMethod().toUpperCase();
            path = pEx.getRequestURI().getRawPath();
            String[] raw = path.substring(1).split("/", -1);
            seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++)
            {
                seg[i] = decode(raw[i]);
            }
            String host = pEx.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + pEx.getLocalAddress().getPort());
            bodyText = readAll(pEx.getRequestBody());
            parseForm(pEx.getRequestURI().getRawQuery());
            String type = pEx.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            {
                parseForm(bodyText);
            }
        }

        private static String readAll(InputStream pIn) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = pIn.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        static String decode(String pVal)
        {
            try
            {
                return URLDecoder.decode(pVal.replace("+", "%2B"), "UTF-8");
            }
            catch (Exception ex)
            {
                return pVal;
            }
        }

        private static String formDecode(String pVal)
        {
            try
            {
                return URLDecoder.decode(pVal, "UTF-8");
            }
            catch (Exception ex)
            {
                return pVal;
            }
        }

        private void parseForm(String pText)
        {
            if (pText == null || pText.isEmpty())
            {
                return;
            }
            for (String pair : pText.split("&"))
            {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(formDecode(k), formDecode(v));
            }
        }

        /** Segment i, or "" when the path is shorter. */
        String seg(int i)
        {
            return i < seg.length ? seg[i] : "";
        }

        int segInt(int i)
        {
            try
            {
                return Integer.parseInt(seg(i));
            }
            catch (NumberFormatException ex)
            {
                throw new Fail(400, 2, "Not a number in the path: '" + seg(i) + "'");
            }
        }

        String header(String pName)
        {
            return ex.getRequestHeaders().getFirst(pName);
        }

        void require(String pMethod)
        {
            if (!pMethod.equals(method))
            {
                throw new Fail(405, 2, pMethod + " expected for " + path);
            }
        }

        /** The JSON body, an object; 400 (code 2) when absent or not JSON. */
        JsonObject body()
        {
            JsonElement e = bodyJson();
            if (!e.isJsonObject())
            {
                throw new Fail(400, 2, "A JSON object body is expected");
            }
            return e.getAsJsonObject();
        }

        JsonElement bodyJson()
        {
            try
            {
                JsonElement e = JsonParser.parseString(bodyText);
                if (e.isJsonNull())
                {
                    throw new Fail(400, 2, "A JSON body is expected");
                }
                return e;
            }
            catch (RuntimeException ex)
            {
                if (ex instanceof Fail)
                {
                    throw ex;
                }
                throw new Fail(400, 2, "The body is not JSON");
            }
        }

        /** The success envelope with {@code data}; totalCount is the array length, or 1 for an object. */
        void ok(JsonElement pData)
        {
            int total = pData == null || pData.isJsonNull() ? 0 : pData.isJsonArray() ? pData.getAsJsonArray().size() : 1;
            ok(pData, total);
        }

        void ok(JsonElement pData, int pTotal)
        {
            JsonObject env = new JsonObject();
            env.addProperty("isSuccess", true);
            env.addProperty("errorCode", 0);
            env.add("errorMsg", JsonNull.INSTANCE);
            env.addProperty("totalCount", pTotal);
            env.add("data", pData == null ? JsonNull.INSTANCE : pData);
            json(200, env);
        }

        void error(int pStatus, int pCode, String pMsg)
        {
            JsonObject env = new JsonObject();
            env.addProperty("isSuccess", false);
            env.addProperty("errorCode", pCode);
            env.addProperty("errorMsg", pMsg);
            json(pStatus, env);
        }

        /** Sends JSON; "{base}" in any string becomes this server's own address. */
        void json(int pStatus, JsonElement pBody)
        {
            send(pStatus, "application/json; charset=utf-8", mGson.toJson(pBody).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        }

        void send(int pStatus, String pType, byte[] pBody)
        {
            try
            {
                ex.getResponseHeaders().set("Content-Type", pType);
                ex.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
                OutputStream out = ex.getResponseBody();
                out.write(pBody);
                out.close();
            }
            catch (IOException ioe)
            {
                // the client went away
            }
        }
    }

    /** A service area: each call runs under the server's lock; a Fail becomes the error envelope. */
    abstract static class Area implements HttpHandler
    {
        final StubServer mSrv;

        Area(StubServer pSrv)
        {
            mSrv = pSrv;
        }

        abstract void serve(Call pCall) throws IOException;

        public void handle(HttpExchange pEx) throws IOException
        {
            Call call = new Call(pEx, mSrv.mGson);
            try
            {
                synchronized (mSrv)
                {
                    serve(call);
                }
            }
            catch (Fail f)
            {
                call.error(f.status, f.code, f.getMessage());
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
                call.error(500, 12, "Server error: " + ex);
            }
            finally
            {
                pEx.close();
            }
        }
    }
}
