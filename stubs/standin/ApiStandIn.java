/*
 * Answers API requests from in-memory users. handle serves oauth/token and oauth/signup without a
 * bearer token. Any other path needs the Authorization header's token among the issued access
 * tokens, and then reads or edits that user's folders, pages, notes, highlights, records and
 * Kindle data. Tests seed state through addUser, setPremium and the public addRecord, and sign-in,
 * refresh and sign-up all issue tokens through issueTokens. The public methods and handle are
 * synchronized on the instance, so the maps and id counters change under one lock.
 */
package standin;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's API server (base .../api/): users, tokens, folders, pages, notes,
 * highlights, read records, the Kindle address and the premium flag, kept in memory while it
 * runs. oauth/verifyAndroidPurchase always refuses (it stands in for purchase verification);
 * oauth/is_premium answers the stored flag, false unless a test sets it with setPremium.
 */
public class ApiStandIn {

    public static class User {
        public String password, id;
        public final Map<String, String> folders = new LinkedHashMap<>();
        public final List<JsonObject> pages = new ArrayList<>();
        public final Map<String, String> notes = new LinkedHashMap<>();
        public final Map<String, List<String>> highlights = new LinkedHashMap<>();
        public final List<JsonObject> records = new ArrayList<>();
        public String kindle = "";
        public boolean premium;
        public final List<JsonObject> kindleSent = new ArrayList<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> accessTokens = new LinkedHashMap<>();
    private final Map<String, User> refreshTokens = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextUrlId = 100;
    private int nextFolderId = 2;

    private static final String[] CATEGORIES = {"Arts", "Business & Economy", "Health", "Lifestyle", "News",
            "Recreation & Activities", "Science", "Shopping", "Society", "Sports", "Technology", "Education"};
    /** The category ids of read records (the app's StatsConstants.categoryNames), by CATEGORIES. */
    private static final int[] CATEGORY_IDS = {12, 1, 4, 5, 6, 8, 7, 9, 10, 11, 3, 2};

    private static String now(String pattern) {
        return gmt(pattern).format(new Date());
    }

    private static SimpleDateFormat gmt(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** Creates a user directly, as a finished sign-up would. */
    public synchronized User addUser(String email, String password) {
        User user = new User();
        user.password = password;
        user.id = String.valueOf(nextUserId++);
        user.folders.put("1", "Read Later");
        users.put(email, user);
        return user;
    }

    /** Issues a token pair for a user, as oauth/token does. */
    public synchronized JsonObject issueTokens(User user) {
        JsonObject reply = new JsonObject();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        reply.addProperty("access_token", access);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("expires_in", 3600);
        reply.addProperty("user_id", user.id);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("scope", "all");
        return reply;
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    public synchronized void setPremium(String email, boolean premium) {
        users.get(email).premium = premium;
    }

    synchronized void handle(HttpExchange exchange, String path, Params p) throws IOException {
        if (path.equals("oauth/token")) {
            token(exchange, p);
            return;
        }
        if (path.equals("oauth/signup")) {
            signUp(exchange, p);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The token is whatever follows the first space, so "Bearer abc" looks up abc; a header
        // with no space is looked up whole, since indexOf gives -1 and the substring starts at 0.
        User user = auth == null ? null : accessTokens.get(auth.substring(auth.indexOf(' ') + 1));
        if (user == null) {
            StandInServers.reply(exchange, 401, "{\"error\":\"invalid_token\",\"status\":401}");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        switch (path) {
            case "oauth/all":
                reply = all(user);
                break;
            case "oauth/add": {
                JsonObject page = PageReader.describe(p.get("url"), p.get("title"));
                String urlId = String.valueOf(nextUrlId++);
                page.addProperty("urlId", urlId);
                page.addProperty("dateTime", now("EEE, dd MMM yyyy HH:mm:ss ZZZZ"));
                page.addProperty("read", 0);
                page.addProperty("folderId", "1");
                user.pages.add(page);
                addRecord(user, urlId, 0, "", page);
                reply.addProperty("subjectCode", urlId);
                break;
            }
            case "oauth/delete":
                user.pages.removeIf(page -> p.all("urlid").contains(page.get("urlId").getAsString()));
                break;
            case "oauth/move":
                for (JsonObject page : user.pages) {
                    if (p.all("urlid").contains(page.get("urlId").getAsString())) {
                        page.addProperty("folderId", p.get("folderid"));
                    }
                }
                break;
            case "oauth/add_folder": {
                String id = String.valueOf(nextFolderId++);
                user.folders.put(id, decoded(p.get("foldername")));
                reply.addProperty("folderId", id);
                reply.addProperty("folderName", user.folders.get(id));
                break;
            }
            case "oauth/remove_folder":
                user.folders.remove(p.get("folderid"));
                user.pages.removeIf(page -> page.get("folderId").getAsString().equals(p.get("folderid")));
                reply.addProperty("folderId", p.get("folderid"));
                break;
            case "oauth/rename_folder":
                user.folders.put(p.get("folderid"), decoded(p.get("foldername")));
                reply.addProperty("folderId", p.get("folderid"));
                reply.addProperty("folderName", user.folders.get(p.get("folderid")));
                break;
            case "oauth/note":
                for (String urlId : p.all("urlid")) {
                    if (p.get("note").isEmpty()) {
                        user.notes.remove(urlId);
                    } else {
                        user.notes.put(urlId, p.get("note"));
                    }
                }
                break;
            case "oauth/add_highlight":
                user.highlights.computeIfAbsent(p.get("urlid"), k -> new ArrayList<>()).add(decoded(p.get("highlight")));
                break;
            case "oauth/remove_highlight":
                for (String urlId : p.all("urlid")) {
                    List<String> texts = user.highlights.get(urlId);
                    if (texts != null) {
                        p.all("highlight" + urlId).forEach(text -> texts.remove(decoded(text)));
                    }
                }
                break;
            case "oauth/add_read_stats":
                for (JsonObject page : user.pages) {
                    if (page.get("urlId").getAsString().equals(p.get("urlid"))) {
                        page.addProperty("read", 2);
                        addRecord(user, p.get("urlid"), 2, p.get("rt"), page);
                    }
                }
                break;
            case "oauth/stats": {
                JsonArray records = new JsonArray();
                user.records.forEach(records::add);
                reply = new JsonObject();
                reply.add("records", records);
                break;
            }
            case "oauth/stats/word_cloud":
                StandInServers.reply(exchange, 200, "image/png", WordCloudStandIn.draw(user.pages));
                return;
            case "oauth/kindle/email/get":
                reply.addProperty("subjectCode", user.kindle);
                break;
            case "oauth/kindle/email/add":
                user.kindle = p.get("email");
                break;
            case "oauth/kindle/send": {
                JsonObject sent = new JsonObject();
                sent.addProperty("urls", String.join(",", p.all("urls")));
                sent.addProperty("email", String.join(",", p.all("email")));
                sent.addProperty("title", decoded(p.get("title")));
                sent.addProperty("time", p.get("time"));
                sent.addProperty("lang", p.get("lang"));
                user.kindleSent.add(sent);
                break;
            }
            case "oauth/is_premium":
                reply = new JsonObject();
                reply.addProperty("is_premium", user.premium);
                break;
            case "oauth/verifyAndroidPurchase":
                reply.addProperty("status", 0);
                reply.addProperty("success", false);
                reply.addProperty("cancelled", false);
                reply.addProperty("processed", false);
                break;
            default:
                StandInServers.reply(exchange, 404, "{\"error\":\"not_found\",\"status\":404}");
                return;
        }
        StandInServers.reply(exchange, 200, reply.toString());
    }

    private void token(HttpExchange exchange, Params p) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        User user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            if ("refresh_token".equals(p.get("grant_type"))) {
                // remove makes each refresh token usable once: a second refresh with the same
                // token finds no user and gets 400 invalid_grant.
                user = refreshTokens.remove(p.get("refresh_token"));
            } else {
                User known = users.get(p.get("username"));
                user = known != null && known.password.equals(p.get("password")) ? known : null;
            }
        }
        if (user == null) {
            StandInServers.reply(exchange, 400, "{\"error\":\"invalid_grant\",\"status\":400}");
        } else {
            StandInServers.reply(exchange, 200, issueTokens(user).toString());
        }
    }

    private void signUp(HttpExchange exchange, Params p) throws IOException {
        String email = p.get("username");
        int code = 0;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            code = 1020;
        } else if (users.containsKey(email)) {
            code = 1023;
        }
        // Sign-up also needs the RahaSiyam header: without it, a valid new address still gets code
        // 1, while a malformed address gives 1020 and a taken one 1023 whether or not the header
        // is present.
        if (exchange.getRequestHeaders().getFirst("RahaSiyam") == null || code != 0) {
            StandInServers.reply(exchange, 400, "{\"code\":" + (code == 0 ? 1 : code) + "}");
        } else {
            StandInServers.reply(exchange, 200, issueTokens(addUser(email, p.get("password"))).toString());
        }
    }

    private JsonObject all(User user) {
        JsonObject all = new JsonObject();
        all.addProperty("userId", user.id);
        all.add("folders", new Gson().toJsonTree(user.folders));
        JsonObject userUrls = new JsonObject();
        for (String folderId : user.folders.keySet()) {
            JsonArray pages = new JsonArray();
            for (JsonObject page : Lists.reverse(user.pages)) { // newest first, as the app lists them
                if (page.get("folderId").getAsString().equals(folderId)) {
                    pages.add(page);
                }
            }
            userUrls.add(folderId, pages);
        }
        all.add("userurls", userUrls);
        // One entry per page, as the app's own saveHighlight writes them.
        JsonArray highlightList = new JsonArray();
        for (Map.Entry<String, List<String>> entry : user.highlights.entrySet()) {
            JsonArray list = new JsonArray();
            for (String text : entry.getValue()) {
                JsonObject highlight = new JsonObject();
                highlight.addProperty("hitext", text);
                highlight.addProperty("hicolor", "1");
                list.add(highlight);
            }
            JsonObject page = new JsonObject();
            page.add(entry.getKey(), list);
            highlightList.add(page);
        }
        all.add("highlights", highlightList);
        all.add("notes", new Gson().toJsonTree(user.notes));
        return all;
    }

    /**
     * The app URL-encodes folder names, Kindle titles and highlight texts itself before they are
     * sent as parameters; the server decodes them once more. Text that is no such encoding stays.
     */
    private static String decoded(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            return value;
        }
    }

    private static void addRecord(User user, String urlId, int type, String readingTime, JsonObject page) {
        JsonObject record = new JsonObject();
        record.addProperty("articleId", Integer.parseInt(urlId));
        record.addProperty("type", type);
        record.addProperty("date", now("EEE, dd MMM yyyy HH:mm:ss z"));
        record.addProperty("readingTime", readingTime);
        // Example: "Health" is index 2 in CATEGORIES and gives id 4; an empty or unknown category
        // gives 100.
        int category = java.util.Arrays.asList(CATEGORIES).indexOf(page.get("category").getAsString());
        record.addProperty("categoryId", category < 0 ? 100 : CATEGORY_IDS[category]);
        record.addProperty("site", page.get("domain").getAsString());
        user.records.add(record);
    }

    /** Adds a read record with a given date, so that tests can lay out a reading history. */
    public synchronized void addRecord(String email, String urlId, int type, String readingTime, String category,
                                       String site, Date date) {
        JsonObject page = new JsonObject();
        page.addProperty("category", category);
        page.addProperty("domain", site);
        addRecord(users.get(email), urlId, type, readingTime, page);
        // The private addRecord appends, so the last record is the one just made; its current-time
        // date is then replaced with the given one.
        JsonObject record = users.get(email).records.get(users.get(email).records.size() - 1);
        record.addProperty("date", gmt("EEE, dd MMM yyyy HH:mm:ss z").format(date));
    }
}
