// Stand-in for the app's backend: one HTTPS server on 127.0.0.1:443 that answers every path the
// app calls, whatever the host (the path is the key). It keeps its state in memory (see State) and
// reads its starting data from stubs/backend-data.json. The paths are registered by area files
// (AppPaths, AccountPaths, ...), listed once in register() below.
//
// Use: Backend.start() once (tests, start command), Backend.reset() before each test (card payments
// declined again), Backend.setTakesCardPayments(true) for a test that pays by card,
// Backend.requests(path) to see what the app sent; java backend.Backend to run it alone.
//
// Robolectric loads this class once per sandbox class loader, while only one copy can own port
// 443. The copy that started the server marks a parked daemon thread "backend-owner" with its class
// loader; the static calls of every other copy are forwarded to the owner by reflection and return
// plain JDK types (maps, lists, strings) so that they cross class loaders.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** One path's answer: request in, JSON out (a Map/List/JsonElement, or Reply for another status). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An answer with an explicit status and content type (e.g. 404, an image). */
    public static final class Reply {
        final int status; final String type; final byte[] body;
        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    public static final String PASSWORD = "changeit";
    static final String OWNER_THREAD = "backend-owner";
    /** A string literal is interned, so it is one lock for every class loader of the JVM. */
    private static final String START_LOCK = "backend.Backend.start";

    /** Gson that keeps JSON nulls (settings.phoneNumber, geofence) and reads whole numbers as longs. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static final List<Map<String, Object>> LOG = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;
    private static boolean owner;
    private static boolean registering;
    /** Whether the stand-in takes money from a card or issues a card token (else it declines): off until a test's own call. */
    static volatile boolean takesCardPayments;

    private Backend() {}

    /** The one list of areas; a later area adds its file and one line here. */
    private static void register() {
        AppPaths.register();
        AccountPaths.register();
        OrderPaths.register();
        FleetPaths.register();
        LoyaltyPaths.register();
        MembershipPaths.register();
        WashPaths.register();
        WashClubPaths.register();
        PaymentPaths.register();
        BooksPaths.register();
    }

    /** Adds or replaces the handler of a path (e.g. "/ws/mobile/getappcontent.php"). */
    public static void on(String path, Handler handler) {
        ROUTES.put(path, handler);
        if (!owner && !registering && ownerClass() != null)
            System.err.println("backend: on(" + path + ") registered in a copy that does not own the server");
    }

    // ---------------------------------------------------------------- start, reset, records

    /** Starts the server once per JVM (daemon threads). Never throws when port 443 is taken. */
    public static void start() {
        synchronized (START_LOCK) {
            if (owner || ownerClass() != null) return;
            try {
                registering = true;
                register();
                registering = false;
                State.reset();
                SSLContext ssl = SSLContext.getInstance("TLS");
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(locate("backend.jks"))) { ks.load(in, PASSWORD.toCharArray()); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                ssl.init(kmf.getKeyManagers(), null, null);
                // The address the hosts file gives the app's hosts (127.0.0.1 in stubs/hosts).
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("www.webservice.example"), 443);
                HttpsServer s = HttpsServer.create(address, 50);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-worker");
                    t.setDaemon(true);
                    return t;
                }));
                s.createContext("/", Backend::serve);
                Thread starter = new Thread(s::start);   // the dispatcher thread inherits daemon
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
                owner = true;
                Thread mark = new Thread(() -> { while (true) LockSupport.park(); }, OWNER_THREAD);
                mark.setDaemon(true);
                mark.setContextClassLoader(Backend.class.getClassLoader());
                mark.start();
                System.err.println("backend: listening on https:/" + address + " with " + ROUTES.size() + " paths");
            } catch (BindException e) {
                System.err.println("backend: port 443 already bound, using the server already there");
            } catch (Exception e) {
                System.err.println("backend: could not start: " + e);
            }
        }
    }

    /** Restores the starting state from the data file and clears the request record. */
    public static void reset() {
        if (!owner) { forward("reset"); return; }
        State.reset();
        LOG.clear();
        takesCardPayments = false;
    }

    /** Lets the card payments through (true) or declines them (false, the default after reset). */
    public static void setTakesCardPayments(boolean on) {
        if (!owner) { forward("setTakesCardPayments", on); return; }
        takesCardPayments = on;
    }

    /** Parameter maps of the requests received on a path, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> requests(String path) {
        if (!owner) { Object r = forward("requests", path); return r == null ? new ArrayList<>() : (List<Map<String, String>>) r; }
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (LOG) {
            for (Map<String, Object> e : LOG)
                if (path.equals(e.get("path"))) out.add((Map<String, String>) e.get("params"));
        }
        return out;
    }

    /** The live state (devices, accounts, appointments, scores; see State), plain maps and lists. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state() {
        if (!owner) return (Map<String, Object>) forward("state");
        return State.root;
    }

    /** The starting data (appContent, menuItems, ...) until the next reset: a test may change it for a branch. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> data() {
        if (!owner) return (Map<String, Object>) forward("data");
        return State.data;
    }

    /** The account of an email (balance, cards, vehicles, subscriptions, ...) or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> account(String email) {
        if (!owner) return (Map<String, Object>) forward("account", email);
        return State.account(email);
    }

    /** The device a createappuserdevice made, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> device(String deviceId) {
        if (!owner) return (Map<String, Object>) forward("device", deviceId);
        return State.device(deviceId);
    }

    /** Runs the stand-in alone until killed. */
    public static void main(String[] args) throws Exception {
        start();
        if (!owner) System.exit(1);
        Thread.currentThread().join();
    }

    private static Class<?> ownerClass() {
        if (owner) return Backend.class;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (OWNER_THREAD.equals(t.getName()) && t.isAlive()) {
                try { return Class.forName(Backend.class.getName(), true, t.getContextClassLoader()); }
                catch (ClassNotFoundException e) { return null; }
            }
        }
        return null;
    }

    private static Object forward(String name, Object... args) {
        Class<?> c = ownerClass();
        if (c == null || c == Backend.class) {
            System.err.println("backend: " + name + "() called but no server runs in this JVM (call Backend.start())");
            return null;
        }
        try {
            for (Method m : c.getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(null, args);
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException("backend: forwarding " + name + " failed", e);
        }
    }

    /** Finds a file of stubs/: in the trust store's folder (the build points it at stubs/), else in ./stubs. */
    static File locate(String name) {
        List<String> dirs = new ArrayList<>();
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust != null && new File(trust).getParentFile() != null) dirs.add(new File(trust).getParent());
        dirs.add("stubs");
        for (String d : dirs) {
            File f = new File(d, name);
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("backend: " + name + " not found in " + dirs);
    }

    // ---------------------------------------------------------------- serving

    private static void serve(HttpExchange ex) {
        try {
            Request req = Request.read(ex);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("path", req.path);
            entry.put("params", req.params);
            LOG.add(entry);

            Handler h = ROUTES.get(req.path);
            Object out;
            if (h == null && req.path.startsWith("/img/")) {
                out = new Reply(200, "image/png", image(req.path));
            } else if (h == null) {
                System.err.println("backend: unknown path " + req.method + " " + req.path + " " + req.params);
                out = new Reply(404, "application/json", "{\"error\":true,\"errorMessage\":\"Unknown path\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (State.class) { out = h.handle(req); }
            }
            Reply reply = out instanceof Reply ? (Reply) out
                    : new Reply(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (Throwable t) {
            System.err.println("backend: " + ex.getRequestURI() + " failed: " + t);
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** The answer for every /img/... path (the image URLs of the data file): a small PNG of one colour made from its name. */
    static byte[] image(String path) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.6f, 0.35f));
        g.fillRect(0, 0, 64, 64);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One request: path, method, the query and JSON-body fields in one map, and the token header. */
    public static final class Request {
        public final String path;
        public final String method;
        public final Map<String, String> params;
        public final String token;

        Request(String path, String method, Map<String, String> params, String token) {
            this.path = path; this.method = method; this.params = params; this.token = token;
        }

        /** A parameter, "" when absent or JSON null. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        static Request read(HttpExchange ex) throws Exception {
            Map<String, String> params = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(decode(k), decode(v));
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                JsonElement el = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    for (String k : o.keySet()) {
                        JsonElement v = o.get(k);
                        params.put(k, v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            }
            return new Request(ex.getRequestURI().getPath(), ex.getRequestMethod(), params,
                    ex.getRequestHeaders().getFirst("X-Beacon-Mobile-Access-Token"));
        }

        /** Percent-decoding only: raw e-mails keep a literal '+'. */
        private static String decode(String s) {
            try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); }
            catch (Exception e) { return s; }
        }
    }
}
