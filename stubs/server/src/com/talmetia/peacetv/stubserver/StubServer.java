// Stand-in of the app's backend (the real one can't be had): a small HTTP server on the JDK's
// com.sun.net.httpserver that answers every call of the app's API from the catalogue in
// stubserver/catalogue.json, keeps sessions, the profile, the password, play positions and ratings
// in memory, and serves HLS playlists, placeholder PNGs and the billing stand-in's payment page.
package com.talmetia.peacetv.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's API over HTTP from one catalogue resource read at construction. There,
 * channels, a recording per programme, series, seasons, episodes and trailers are indexed into
 * lists and maps and given image names before the server starts on a cached thread pool. handle()
 * sends media playlists, solid-colour PNGs sized from the path and a fixed payment page, and
 * passes every other path to answer(), which is synchronized so sessions, the user, positions and
 * ratings change under one lock. Any exception becomes errorcode 101 with status 200. Nothing is
 * saved, so each start begins again from the catalogue.
 */
public class StubServer implements HttpHandler {
    private static final Pattern MEDIA = Pattern.compile("media/(?:item(\\d+)|preroll)\\.m3u8");
    private static final Pattern IMAGE = Pattern.compile("img/(.+)-(\\d+)x(\\d+)\\.png");
    private static final String PAYMENT = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>Payment</title></head><body><h3>PeaceTV subscription</h3>"
            + "<p id=\"result\">Not paid: no payment was taken, nothing is subscribed.</p></body></html>";
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JSONObject> channels = new ArrayList<>(), series = new ArrayList<>(), episodes = new ArrayList<>();
    private final Map<Long, JSONObject> items = new HashMap<>(); // channels, recordings, episodes, trailers
    private final Map<Long, JSONObject> seasons = new HashMap<>();
    private final JSONObject data;
    // The store; answer() holds the lock while it reads or changes any of these and the user.
    private final JSONObject user;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Long, Integer> positions = new HashMap<>();
    private final Map<Long, Map<String, Integer>> ratings = new HashMap<>();

    private StubServer(int port) throws Exception {
        data = new JSONObject(new String(StubServer.class.getResourceAsStream("/stubserver/catalogue.json").readAllBytes(), UTF_8));
        user = data.getJSONObject("user");
        Map<Long, JSONObject> genres = new HashMap<>();
        for (JSONObject g : list(data.getJSONArray("genres"))) {
            genres.put(g.getLong("genreId"), g);
        }
        for (JSONObject c : list(data.getJSONArray("channels"))) {
            channels.add(c);
            items.put(c.getLong("id"), c.put("img", "ch" + c.getLong("id") + "-96x96"));
            List<JSONObject> progs = list(c.getJSONArray("programmes"));
            for (int i = 0; i < progs.size(); i++) {
                // one recording per programme, id = channel id * 10 + position (1011 = 101's first)
                long id = c.getLong("id") * 10 + i + 1;
                JSONObject p = progs.get(i).put("rec", id);
                items.put(id, new JSONObject(p.toString()).put("id", id).put("secs", p.getInt("min") * 60)
                        .put("subscription", "Free").put("img", "rec" + id + "-160x90"));
            }
        }
        for (JSONObject s : list(data.getJSONArray("series"))) {
            JSONObject g = genres.get(s.getLong("genreId"));
            series.add(s.put("genre", g.getString("genre")).put("genreOL", g.getString("genreOL")).put("img", "series" + s.getLong("id") + "-120x180"));
            for (JSONObject season : list(s.getJSONArray("seasons"))) {
                seasons.put(season.getLong("id"), season.put("seriesId", s.getLong("id")).put("img", "season" + season.getLong("id") + "-160x90"));
                List<JSONObject> vod = list(season.getJSONArray("episodes"));
                episodes.addAll(vod);
                vod.addAll(list(season.getJSONArray("trailers")));
                for (JSONObject e : vod) {
                    String[] t = e.getString("duration").split(":");
                    items.put(e.getLong("id"), e.put("seriesId", s.getLong("id")).put("seasonId", season.getLong("id"))
                            .put("genre", s.getString("genre")).put("genreOL", s.getString("genreOL")).put("year", s.getInt("year"))
                            .put("preRoll", s.getBoolean("preRoll")).put("img", "ep" + e.getLong("id") + "-160x90")
                            .put("secs", Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2])));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on the port (0 = any free port), fresh from the data file. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stub server at http://localhost:" + s.getPort() + "/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Matcher m;
            if ((m = MEDIA.matcher(path)).matches() && (m.group(1) == null || items.containsKey(Long.valueOf(m.group(1))))) {
                type = "application/vnd.apple.mpegurl";
                body = playlist(m.group(1)).getBytes(UTF_8);
            } else if ((m = IMAGE.matcher(path)).matches()) {
                type = "image/png";
                // The hash is spread so that names one letter apart (banner1_1, banner1_2) look apart.
                body = png(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), 0x303030 + (m.group(1).hashCode() * 0x9E3779B9 & 0x9F9F9F));
            } else if (path.equals("payment")) {
                type = "text/html; charset=utf-8";
                body = PAYMENT.getBytes(UTF_8);
            } else {
                body = answer(path, params(ex), base).toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            body = ("{\"errorcode\":\"101\"}").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Parameters from the query and from an x-www-form-urlencoded body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s != null) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
        }
    }

    private synchronized JSONObject answer(String call, Map<String, String> p, String base) throws Exception {
        String username = sessions.get(p.get("extsessionid"));
        switch (call) {
            case "login": {
                if (!known(p)) {
                    return error(203);
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, p.get("username"));
                return new JSONObject().put("login", new JSONArray().put(error(0).put("session", session).put("hash", UUID.randomUUID())));
            }
            case "getItemList": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject it : "1".equals(p.get("itemType")) ? channels : episodes) {
                    out.add(item(it, "itemid", base));
                }
                return new JSONObject().put("getItemList", range(out, p.get("range")));
            }
            case "searchItems": {
                boolean live = "1".equals(p.get("itemType"));
                String q = p.get("searchString").toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (JSONObject it : live ? channels : episodes) {
                    if (it.getString("title").toLowerCase(Locale.ROOT).contains(q) || it.getString("titleOL").contains(q)
                            || live && "true".equals(p.get("channelNumber")) && q.equals(it.getString("number"))) {
                        found.put(item(it, "itemid", base));
                    }
                }
                return new JSONObject().put("searchItems", new JSONArray().put(new JSONObject()
                        .put("channelid", 808).put("channelname", live ? "Live" : "VOD").put("items", found)));
            }
            case "getSeries": {
                List<JSONObject> list = new ArrayList<>(series);
                if (p.get("filter") != null) {
                    JSONObject f = new JSONObject(p.get("filter")).getJSONObject("filter");
                    JSONArray g = f.optJSONArray("genre");
                    if (g != null && g.length() > 0) {
                        Set<String> ids = new HashSet<>();
                        for (int i = 0; i < g.length(); i++) {
                            ids.add(g.getString(i));
                        }
                        list.removeIf(s -> !ids.contains(s.optString("genreId")));
                    }
                    String sorting = f.optString("sorting");
                    if (sorting.equals("1")) {
                        list.sort(Comparator.comparingInt((JSONObject s) -> -s.optInt("year")));
                    } else if (sorting.equals("2")) {
                        list.sort(Comparator.comparing((JSONObject s) -> s.optString("title")));
                    } else if (sorting.equals("3")) {
                        list.sort(Comparator.comparingDouble((JSONObject s) -> -average(s.optLong("id"))));
                    }
                }
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject s : list) {
                    out.add(thumb(copy(s, "seriesId", "title", "synopsis", "genre"), s, base).put("average", average(s.getLong("id"))));
                }
                return new JSONObject().put("getSeries", range(out, p.get("range")));
            }
            case "getSeason": {
                JSONArray out = new JSONArray();
                for (JSONObject s : series) {
                    if (p.get("seriesId").equals(s.getString("id"))) {
                        for (JSONObject season : list(s.getJSONArray("seasons"))) {
                            out.put(thumb(copy(season, "seasonId", "title", "synopsis"), season, base));
                        }
                    }
                }
                return new JSONObject().put("getSeason", out);
            }
            case "getSeasonItems":
            case "getSeasonTrailer": {
                JSONObject season = seasons.get(Long.valueOf(p.get("seasonId")));
                JSONArray out = new JSONArray();
                if (season != null && season.getString("seriesId").equals(p.get("seriesId"))) {
                    for (JSONObject it : list(season.getJSONArray(call.equals("getSeasonItems") ? "episodes" : "trailers"))) {
                        out.put(item(it, "itemId", base));
                    }
                }
                return call.equals("getSeasonItems") ? new JSONObject().put(call, new JSONObject().put("items", out)) : new JSONObject().put(call, out);
            }
            case "getGenre":
                return new JSONObject().put("getGenre", data.getJSONArray("genres"));
            case "getUrlFree": {
                long id = Long.parseLong(p.get("itemId"));
                JSONObject it = items.get(id);
                if (!"Free".equals(it.getString("subscription"))) {
                    return error(114);
                }
                return new JSONObject().put("url", base + "media/item" + id + ".m3u8")
                        .put("preRoll", it.optBoolean("preRoll") ? base + "media/preroll.m3u8" : "")
                        .put("timeout", it.optInt("timeout")).put("lastPosition", positions.getOrDefault(id, 0));
            }
            case "getTimeline":
            case "getPortalTimeline": {
                SimpleDateFormat f = format("yyyy-MM-dd HH:mm:ss", GMT);
                long from = f.parse(p.get("startdate") + " " + p.get("starttime")).getTime();
                long to = from + Long.parseLong(p.get("duration")) * 60000;
                JSONArray out = new JSONArray();
                if (call.equals("getTimeline")) {
                    return new JSONObject().put(call, out.put(timeline(items.get(Long.valueOf(p.get("itemid"))), from, to, base, false)));
                }
                for (JSONObject c : channels) {
                    out.put(timeline(c, from, to, base, true));
                }
                return new JSONObject().put(call, new JSONArray().put(new JSONObject().put("items", out)));
            }
            case "getBanners": {
                JSONArray sets = new JSONArray();
                List<JSONObject> all = list(data.getJSONArray("banners"));
                for (int j = 0; j < all.size(); j++) {
                    JSONObject b = all.get(j);
                    if (b.getString("level").equals(p.get("level"))) {
                        JSONArray size = new JSONArray();
                        for (int i = 1; i <= b.getInt("count"); i++) {
                            size.put(new JSONObject().put("aspectRatio", b.getDouble("w") / b.getInt("h")).put("level", b.getInt("level"))
                                    .put("playtimeInsec", b.getInt("playtime")).put("link", base)
                                    .put("banner", base + "img/banner" + (j + 1) + "_" + i + "-" + b.getInt("w") + "x" + b.getInt("h") + ".png"));
                        }
                        sets.put(new JSONObject().put("size", size));
                    }
                }
                return new JSONObject().put("banners", sets);
            }
            case "getUserData":
                return username == null ? error(105) : copy(user, null, "username", "firstName", "lastName", "email", "avatar", "phone");
            case "editUserDetails":
                if (username == null) {
                    return error(105);
                }
                for (String k : new String[]{"email", "firstName", "lastName", "phone", "avatar"}) {
                    if (p.containsKey(k)) {
                        user.put(k, p.get(k));
                    }
                }
                return error(0);
            case "changePassword":
                if (!known(p)) {
                    return error(124);
                }
                user.put("password", p.get("newpass"));
                return error(0);
            case "setLastPosition":
                if (username == null) {
                    return error(105);
                }
                positions.put(Long.valueOf(p.get("itemId")), Integer.valueOf(p.get("pos")));
                return error(0);
            case "getUserRatingSeries":
            case "rateSeries": {
                if (username == null) {
                    return error(105);
                }
                long id = Long.parseLong(p.get("seriesId"));
                Map<String, Integer> r = ratings.computeIfAbsent(id, k -> new HashMap<>());
                if (call.equals("getUserRatingSeries")) {
                    return new JSONObject().put("userRating", r.getOrDefault(username, 0));
                }
                r.put(username, Integer.valueOf(p.get("rate")));
                return new JSONObject().put("rateSeries", new JSONObject().put("average", average(id)));
            }
            default:
                return error(201);
        }
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("errorcode", String.valueOf(code));
    }

    /** The user's username and password are the request's. */
    private boolean known(Map<String, String> p) throws JSONException {
        return user.getString("username").equals(p.get("username")) && user.getString("password").equals(p.get("password"));
    }

    /** Mean of the data's ratings and the users' ones, to one decimal (0 for none: round(NaN) is 0). */
    private double average(long seriesId) {
        double sum = 0;
        int n = 0;
        for (JSONObject s : series) {
            if (s.optLong("id") == seriesId) {
                JSONArray r = s.optJSONArray("ratings");
                for (; n < r.length(); n++) {
                    sum += r.optInt(n);
                }
            }
        }
        for (int r : ratings.getOrDefault(seriesId, new HashMap<>()).values()) {
            sum += r;
            n++;
        }
        return Math.round(sum * 10 / n) / 10.0;
    }

    /** An ITEM of the API: a channel (category LIVE) or an episode/trailer (with seriesId, seasonId). */
    private JSONObject item(JSONObject it, String idKey, String base) throws JSONException {
        boolean live = it.has("programmes");
        JSONObject o = new JSONObject().put(idKey, it.getLong("id")).put("contentTitle", it.getString("title"))
                .put("contentTitleOL", it.getString("titleOL")).put("titleOL", it.getString("titleOL"))
                .put("synopsis", it.getString("synopsis")).put("synopsisOL", it.getString("synopsisOL"))
                .put("longsynopsisOL", it.getString("synopsisOL"))
                .put("genre", it.getString("genre")).put("genreOL", it.getString("genreOL"))
                .put("category", live ? "LIVE" : "VOD").put("subscription", it.getString("subscription"))
                .put("availableBitrates", "1;4").put("availableProtocols", "5").put("duration", it.optString("duration"))
                .put("rating", live ? 0 : (int) average(it.getLong("seriesId"))).put("liveChannelNumber", it.optInt("number"))
                .put("year", it.optInt("year"));
        if (!live) {
            o.put("seriesId", it.getLong("seriesId")).put("seasonId", it.getLong("seasonId"));
        }
        return thumb(o, it, base);
    }

    /** Copies the keys and their "OL" twins (idKey, when given, takes "id"). */
    private static JSONObject copy(JSONObject from, String idKey, String... keys) throws JSONException {
        JSONObject o = idKey == null ? new JSONObject() : new JSONObject().put(idKey, from.getLong("id"));
        for (String k : keys) {
            o.put(k, from.get(k));
            if (from.has(k + "OL")) {
                o.put(k + "OL", from.get(k + "OL"));
            }
        }
        return o;
    }

    private static JSONObject thumb(JSONObject o, JSONObject it, String base) throws JSONException {
        return o.put("thumbHD", base + "img/" + it.getString("img") + ".png");
    }

    /** A channel's timeline: its programmes repeat from local midnight in epgTZ; past ones have recordings. */
    private JSONObject timeline(JSONObject c, long from, long to, String base, boolean portal) throws JSONException {
        JSONObject t = new JSONObject();
        if (portal) {
            t.put("itemid", c.getLong("id")).put("channelname", c.getString("title")).put("channelnameOL", c.getString("titleOL"))
                    .put("synopis", c.getString("synopsis")).put("synopisOL", c.getString("synopsisOL"))
                    .put("availableBitrate", "1;4").put("channelThumbnail", base + "img/" + c.getString("img") + ".png");
        }
        TimeZone tz = TimeZone.getTimeZone(c.getString("epgTZ"));
        SimpleDateFormat day = format("yyyy-MM-dd", tz), time = format("HH:mm:ss", tz), length = format("HH:mm:ss", GMT);
        List<JSONObject> progs = list(c.getJSONArray("programmes"));
        long cycle = 0;
        for (JSONObject pr : progs) {
            cycle += pr.getInt("min") * 60000L;
        }
        long zero = -tz.getRawOffset();
        long start = zero + Math.floorDiv(from - zero, cycle) * cycle;
        long now = System.currentTimeMillis();
        JSONArray events = new JSONArray(), recorded = new JSONArray();
        Set<Long> seen = new HashSet<>();
        for (int i = 0; start < to; i = (i + 1) % progs.size()) {
            JSONObject pr = progs.get(i);
            long end = start + pr.getInt("min") * 60000L;
            if (end > from) {
                JSONObject ev = copy(pr, null, "title", "synopsis").put("startdate", day.format(start))
                        .put("starttime", time.format(start)).put("duration", length.format(end - start));
                if (end <= now) {
                    ev.put("recordedItemId", pr.getLong("rec"));
                    if (seen.add(pr.getLong("rec"))) {
                        JSONObject rec = items.get(pr.getLong("rec"));
                        recorded.put(thumb(copy(rec, "itemId", "title", "synopsis"), rec, base));
                    }
                }
                events.put(ev);
            }
            start = end;
        }
        return t.put("epgTZ", c.getString("epgTZ")).put("events", events).put("recordedItems", recorded);
    }

    /** A live item's playlist slides with the clock and has no end; others (and the 8 s pre-roll) end. */
    private String playlist(String id) throws JSONException {
        JSONObject it = id == null ? null : items.get(Long.valueOf(id));
        String name = id == null ? "preroll" : "item" + id;
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        if (it != null && it.has("programmes")) {
            long seq = System.currentTimeMillis() / 10000;
            m.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
            for (long s = seq; s < seq + 3; s++) {
                m.append("#EXTINF:10.0,\n").append(name).append('-').append(s).append(".ts\n");
            }
            return m.toString();
        }
        int secs = it == null ? 8 : it.getInt("secs");
        for (int s = 0; s < secs; s += 10) {
            m.append("#EXTINF:").append(Math.min(10, secs - s)).append(".0,\n").append(name).append('-').append(s / 10).append(".ts\n");
        }
        return m.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A solid-colour PNG. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static SimpleDateFormat format(String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    /** The 1-based inclusive "from-to" part of a list (all when no range is asked). */
    private static JSONArray range(List<JSONObject> list, String range) {
        int from = 0, to = list.size();
        if (range != null) {
            String[] r = range.split("-");
            to = Math.min(Integer.parseInt(r[1]), to);
            from = Math.min(Integer.parseInt(r[0]) - 1, to);
        }
        return new JSONArray(list.subList(from, to));
    }
}
