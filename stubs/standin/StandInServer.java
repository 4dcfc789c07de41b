/*
 * Stand-in for the servers the app talks to, which can't be had here: the game server
 * (GS_URL + GS_POST_PATH create/, get/, link/, device_token_regist/, and the GS_TOP_PATH and
 * GS_MYPAGE_PATH pages), the payment server (PAYMENT_URL + "get" / "put") and Google's token
 * check (https://www.googleapis.com/oauth2/v1/tokeninfo). One HTTP server on 127.0.0.1, state in
 * memory, products from products.json beside this file. The token check is served over HTTPS on
 * 127.0.0.1:443 only when the system property standin.keystore names a PKCS12 key store
 * (password "changeit") whose certificate is for www.googleapis.com; the run maps that name to
 * 127.0.0.1 with -Djdk.net.hosts.file and trusts the certificate with -Djavax.net.ssl.trustStore.
 * Plain JDK only: request and answer bodies are read and written by the small JSON code below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final int PORT = 18080;
    public static final String GS_URL = "http://127.0.0.1:18080/";
    public static final String GS_POST_PATH = "api/";
    public static final String GS_TOP_PATH = "top";
    public static final String GS_MYPAGE_PATH = "mypage";
    public static final String PAYMENT_URL = "http://127.0.0.1:18080/payment/";
    private static final String PAYMENT_PATH = "/payment/";
    public static final int HTTPS_PORT = 443;
    public static final String TOKENINFO_PATH = "/oauth2/v1/tokeninfo";

    /** Key store of the HTTPS part (PKCS12); without it only the HTTP part starts. */
    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    /** Product data file; default stubs/standin/products.json under the working folder. */
    public static final String PRODUCTS_PROPERTY = "standin.products";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final int TOKEN_LIFETIME_SECONDS = 3600;
    private static final DateTimeFormatter HISTORY_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Tokyo"));
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String HTML = "text/html;charset=UTF-8";

    private static StandInServer instance;

    /** One player as the game and payment servers know it; tests read and may set its fields. */
    public static final class Player {
        public final String termId;
        public final String authCode;
        public final String invitationCode;
        public String googleId;
        public String facebookId;
        public String deviceToken;
        public int coins;
        /** Sent as entry "status"; above 0 the app refuses to play. */
        public int status;
        /** Reflected purchases as history rows, newest first. */
        public final List<Map<String, Object>> purchases = new ArrayList<>();

        Player(String termId, String authCode, String invitationCode) {
            this.termId = termId;
            this.authCode = authCode;
            this.invitationCode = invitationCode;
        }
    }

    /** Rows in one history answer (a test may lower it to see paging). */
    public volatile int historyPageSize = 20;

    private final HttpServer http;
    private HttpsServer https;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, Object>> products;
    private final List<Player> players = new ArrayList<>();
    private final List<String> receipts = new ArrayList<>();
    private final Set<String> orderIds = new HashSet<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Deque<Integer>> failures = new LinkedHashMap<>();

    private StandInServer(int port) throws Exception {
        products = loadProducts();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        String keyStore = System.getProperty(KEYSTORE_PROPERTY);
        if (keyStore != null && !keyStore.isEmpty()) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext(TOKENINFO_PATH, this::handle);
            https.setExecutor(executor);
        }
    }

    /** Starts the server on 127.0.0.1:port (and 443 with a key store); a second call returns the running one. */
    public static synchronized StandInServer start(int port) {
        if (instance == null) {
            StandInServer server;
            try {
                server = new StandInServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.http.start();
            if (server.https != null) {
                server.https.start();
            }
            instance = server;
            System.out.println("standin: listening on " + GS_URL
                    + (server.https != null ? " and https://127.0.0.1:" + HTTPS_PORT + TOKENINFO_PATH : ""));
        }
        return instance;
    }

    /** Stops the server; state is dropped, so the next start begins empty. */
    public void stop() {
        synchronized (StandInServer.class) {
            http.stop(0);
            if (https != null) {
                https.stop(0);
            }
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * The next request whose path ends with path (e.g. "api/get/", "get/", "payment/put") answers
     * status instead; each call covers one request. Status 0 drops the connection unanswered
     * (the app sees status 0); as the JDK's HttpURLConnection sends a dropped POST once more by
     * itself, that second try is dropped too.
     */
    public synchronized void failNext(String path, int status) {
        Deque<Integer> queue = failures.computeIfAbsent(stripSlash(path), k -> new ArrayDeque<>());
        queue.add(status);
        if (status == 0) {
            queue.add(status);
        }
    }

    /** The token check answers 200 for this token for the next hour, 400 for any other. */
    public synchronized void allowToken(String token) {
        tokens.put(token, System.currentTimeMillis());
    }

    /** Adds a player as if created earlier (e.g. for a returning user whose ids are stored). */
    public synchronized Player addPlayer(String termId, String authCode) {
        Player p = new Player(termId, authCode, newId(8, true));
        players.add(p);
        return p;
    }

    public synchronized List<Player> players() {
        return new ArrayList<>(players);
    }

    public synchronized Player playerByAuthCode(String authCode) {
        for (Player p : players) {
            if (p.authCode.equals(authCode)) {
                return p;
            }
        }
        return null;
    }

    /** The newest player with this termId. */
    public synchronized Player playerByTermId(String termId) {
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).termId.equals(termId)) {
                return players.get(i);
            }
        }
        return null;
    }

    /** Every receipt body received on PAYMENT_URL + "put", in arrival order. */
    public synchronized List<String> receipts() {
        return new ArrayList<>(receipts);
    }

    //=========================================================================
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] reply;
        synchronized (this) {
            Integer forced = takeFailure(path);
            if (forced == null) {
                try {
                    reply = route(method, path, ex.getRequestURI().getRawQuery(), body, ex instanceof HttpsExchange);
                } catch (RuntimeException e) {
                    // The app sets no timeouts, so every request gets an answer.
                    reply = answer(500, obj("error", String.valueOf(e)));
                }
            } else if (forced == 0) {
                reply = null;
            } else {
                reply = answer(forced, obj("error", "failNext"));
            }
        }
        if (reply == null) {
            System.out.println("standin: " + method + " " + path + " -> dropped");
            ex.close();
            return;
        }
        int status = Integer.parseInt(reply[0]);
        System.out.println("standin: " + method + " " + path + " -> " + status);
        byte[] out = reply[2].getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply[1]);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Integer takeFailure(String path) {
        String p = stripSlash(path);
        for (Map.Entry<String, Deque<Integer>> e : failures.entrySet()) {
            if (p.endsWith(e.getKey()) && !e.getValue().isEmpty()) {
                return e.getValue().poll();
            }
        }
        return null;
    }

    /** Returns {status, content type, body}. */
    @SuppressWarnings("unchecked")
    private String[] route(String method, String path, String query, String body, boolean secure) {
        if (path.equals("/" + GS_TOP_PATH) || path.equals("/" + GS_MYPAGE_PATH)) {
            return page(path.substring(1), form(query));
        }
        if (secure) {
            // Reads access_token only from the body, so a GET with ?access_token= in the query,
            // which Google's tokeninfo accepts, gets 400 here.
            return tokenInfo(form(body));
        }
        if (!"POST".equals(method)) {
            return answer(405, obj("error", "POST only"));
        }
        switch (path) {
            case "/" + GS_POST_PATH + "create/":
                return create(form(body));
            case "/" + GS_POST_PATH + "get/":
                return get(form(body));
            case "/" + GS_POST_PATH + "link/":
                return link(form(body));
            case "/" + GS_POST_PATH + "device_token_regist/":
                return registerDeviceToken(form(body));
            case PAYMENT_PATH + "get":
            case PAYMENT_PATH + "put":
                if (path.endsWith("put")) {
                    receipts.add(body);
                }
                Map<String, Object> json;
                try {
                    json = (Map<String, Object>) parseJson(body);
                } catch (RuntimeException e) {
                    return answer(400, obj("error", "bad JSON"));
                }
                return path.endsWith("get") ? paymentGet(json) : paymentPut(json);
            default:
                return answer(404, obj("error", "no such path"));
        }
    }

    //=== game server =========================================================
    private String[] create(Map<String, String> form) {
        String termId = form.get("termId");
        if (empty(termId)) {
            do {
                termId = newId(16, true);
            } while (playerByTermId(termId) != null);
        }
        String authCode;
        do {
            authCode = newId(32, false);
        } while (playerByAuthCode(authCode) != null);
        Player p = addPlayer(termId, authCode);
        attach(p, form.get("googleId"), form.get("facebookId"));
        return answer(201, obj("entry", entry(p)));
    }

    /**
     * A Google or Facebook id sent finds the play that holds it (a Facebook login also sends the
     * stored googleId, so facebookId comes first): an unknown googleId answers 433, an unknown
     * facebookId 404. Without either id the play is found by authCode.
     */
    private String[] get(Map<String, String> form) {
        String googleId = form.get("googleId");
        String facebookId = form.get("facebookId");
        if (!empty(googleId) || !empty(facebookId)) {
            for (Player q : players) {
                if (empty(facebookId) ? googleId.equals(q.googleId) : facebookId.equals(q.facebookId)) {
                    return answer(200, obj("entry", entry(q)));
                }
            }
            return empty(facebookId) ? answer(433, obj("error", "googleId not linked"))
                    : answer(404, obj("error", "no player"));
        }
        Player p = empty(form.get("authCode")) ? null : playerByAuthCode(form.get("authCode"));
        return p == null ? answer(404, obj("error", "no player")) : answer(200, obj("entry", entry(p)));
    }

    private String[] link(Map<String, String> form) {
        Player p = empty(form.get("authCode")) ? playerByTermId(form.get("termId"))
                : playerByAuthCode(form.get("authCode"));
        if (p == null) {
            return answer(404, obj("error", "no player"));
        }
        attach(p, form.get("googleId"), form.get("facebookId"));
        return answer(200, obj("entry", obj("status", String.valueOf(p.status))));
    }

    private String[] registerDeviceToken(Map<String, String> form) {
        Player p = empty(form.get("authCode")) ? playerByTermId(form.get("termId"))
                : playerByAuthCode(form.get("authCode"));
        if (p == null) {
            return answer(404, obj("error", "no player"));
        }
        if (empty(form.get("deviceToken"))) {
            return answer(400, obj("error", "no deviceToken"));
        }
        p.deviceToken = form.get("deviceToken");
        return answer(200, obj());
    }

    private String[] page(String name, Map<String, String> query) {
        Player p = playerByAuthCode(query.get("opensocial_owner_id"));
        if (p == null && query.get("sgp_term_id") != null) {
            p = playerByTermId(query.get("sgp_term_id"));
        }
        String who = p == null ? "No player." : "Player " + p.termId + ": " + p.coins + " coins.";
        String html = "<!DOCTYPE html><html><head><title>" + name + "</title></head><body><h1>"
                + name + "</h1><p>" + who + "</p></body></html>";
        return new String[] {"200", HTML, html};
    }

    /** Gives the ids to p, taking them from any other player. */
    private void attach(Player p, String googleId, String facebookId) {
        for (Player q : players) {
            if (!empty(googleId) && googleId.equals(q.googleId)) {
                q.googleId = null;
            }
            if (!empty(facebookId) && facebookId.equals(q.facebookId)) {
                q.facebookId = null;
            }
        }
        if (!empty(googleId)) {
            p.googleId = googleId;
        }
        if (!empty(facebookId)) {
            p.facebookId = facebookId;
        }
    }

    private static Map<String, Object> entry(Player p) {
        Map<String, Object> e = obj("termId", p.termId, "authCode", p.authCode,
                "invitationCode", p.invitationCode, "status", String.valueOf(p.status));
        if (p.googleId != null) {
            e.put("googleId", p.googleId);
        }
        if (p.facebookId != null) {
            e.put("facebook_id", p.facebookId);
        }
        return e;
    }

    //=== payment server ======================================================
    private String[] paymentGet(Map<String, Object> json) {
        String key = text(json.get("key"));
        if ("productid".equals(key)) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> pr : products) {
                list.add(obj("productId", text(pr.get("productId")), "price", text(pr.get("price")),
                        "coin", text(pr.get("coin")), "status", text(pr.get("status"))));
            }
            return answer(200, obj("entry", list));
        }
        if ("balance".equals(key)) {
            Player p = playerByAuthCode(text(json.get("authCode")));
            return p == null ? answer(404, obj("error", "no player"))
                    : answer(200, obj("entry", obj("balance", String.valueOf(p.coins))));
        }
        if ("history".equals(key)) {
            Player p = playerByTermId(text(json.get("termId")));
            if (p == null || p.purchases.isEmpty()) {
                return answer(404, obj("error", "no history"));
            }
            // One page of rows, newest first; "count" is the player's total, as a paging server gives it.
            List<Object> page = new ArrayList<Object>(p.purchases.subList(0, Math.min(historyPageSize, p.purchases.size())));
            return answer(200, obj("entry", obj("count", p.purchases.size(), "list", page)));
        }
        return answer(400, obj("error", "unknown key"));
    }

    private String[] paymentPut(Map<String, Object> json) {
        Object items = json.get("signatureItems");
        if (!(items instanceof Map)) {
            return answer(437, obj("error", "no signatureItems"));
        }
        Map<?, ?> sig = (Map<?, ?>) items;
        String orderId = text(sig.get("orderId"));
        if (orderId != null && orderIds.contains(orderId)) {
            return answer(430, obj("error", "order already reflected"));
        }
        Player p = playerByAuthCode(text(json.get("authCode")));
        Map<String, Object> product = null;
        for (Map<String, Object> pr : products) {
            if (Objects.equals(text(pr.get("productId")), text(sig.get("productId")))) {
                product = pr;
            }
        }
        if (empty(orderId) || p == null || product == null) {
            return answer(437, obj("error", "unknown order, player or product"));
        }
        orderIds.add(orderId);
        p.coins += Integer.parseInt(text(product.get("coin")));
        Object time = sig.get("purchaseTime");
        long millis = time instanceof BigDecimal ? ((BigDecimal) time).longValue() : System.currentTimeMillis();
        Object name = product.containsKey("name") ? product.get("name") : product.get("productId");
        p.purchases.add(0, obj("invitation_code", p.invitationCode, "order_id", orderId,
                "item_name", text(name), "date", HISTORY_DATE.format(Instant.ofEpochMilli(millis))));
        return answer(201, obj());
    }

    //=== Google token check ==================================================
    private String[] tokenInfo(Map<String, String> form) {
        Long since = tokens.get(form.get("access_token"));
        long left = since == null ? 0 : TOKEN_LIFETIME_SECONDS - (System.currentTimeMillis() - since) / 1000;
        if (left <= 0) {
            return answer(400, obj("error", "invalid_token", "error_description", "Invalid Value"));
        }
        // issued_to, audience and scope are fixed; Google answers with the client the token was
        // issued to and the token's own scopes.
        return answer(200, obj("issued_to", "standin", "audience", "standin",
                "scope", "https://www.googleapis.com/auth/userinfo.profile", "expires_in", left));
    }

    //=== helpers =============================================================
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> loadProducts() throws IOException {
        String file = System.getProperty(PRODUCTS_PROPERTY, "stubs/standin/products.json");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<?>) parseJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))) {
            list.add((Map<String, Object>) o);
        }
        return list;
    }

    private String newId(int length, boolean upper) {
        String chars = upper ? "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" : "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    private static String[] answer(int status, Object json) {
        return new String[] {String.valueOf(status), JSON, toJson(json)};
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String stripSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static String text(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** Form text k=v&k=v (URL-decoded, UTF-8); a bare key gives "". */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null) {
            return m;
        }
        for (String pair : text.trim().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    //=== JSON: objects are LinkedHashMap, arrays ArrayList, numbers BigDecimal =
    static Object parseJson(String s) {
        int[] at = {0};
        Object v = value(s, at);
        if (skip(s, at) < s.length()) {
            throw new IllegalArgumentException("text after JSON at " + at[0]);
        }
        return v;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static boolean accept(String s, int[] at, char c) {
        if (skip(s, at) < s.length() && s.charAt(at[0]) == c) {
            at[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String s, int[] at, char c) {
        if (!accept(s, at, c)) {
            throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        }
    }

    private static Object value(String s, int[] at) {
        if (skip(s, at) >= s.length()) {
            throw new IllegalArgumentException("JSON ends early");
        }
        char c = s.charAt(at[0]);
        if (accept(s, at, '{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!accept(s, at, '}')) {
                do {
                    skip(s, at);
                    String k = string(s, at);
                    expect(s, at, ':');
                    m.put(k, value(s, at));
                } while (accept(s, at, ','));
                expect(s, at, '}');
            }
            return m;
        }
        if (accept(s, at, '[')) {
            List<Object> l = new ArrayList<>();
            if (!accept(s, at, ']')) {
                do {
                    l.add(value(s, at));
                } while (accept(s, at, ','));
                expect(s, at, ']');
            }
            return l;
        }
        if (c == '"') {
            return string(s, at);
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        return new BigDecimal(s.substring(start, at[0]));
    }

    private static String string(String s, int[] at) {
        if (at[0] >= s.length() || s.charAt(at[0]) != '"') {
            throw new IllegalArgumentException("expected string at " + at[0]);
        }
        StringBuilder b = new StringBuilder();
        for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
            char c = s.charAt(at[0]);
            if (c == '\\') {
                c = s.charAt(++at[0]);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                    at[0] += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            b.append(c);
        }
        at[0]++;
        return b.toString();
    }

    static String toJson(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') {
                    b.append(',');
                }
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List<?>) v) {
                if (b.charAt(b.length() - 1) != '[') {
                    b.append(',');
                }
                write(b, o);
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
