// Stand-in for the app's backend: the state it keeps in memory, and the starting data it reads
// from stubs/backend-data.json. Everything is plain maps and lists (LinkedHashMap, ArrayList,
// String) so that tests in any Robolectric sandbox can read it (Backend.state()).
//
// root = {
//   devices:      deviceId -> {deviceId, osversion, appversion, devicemodel, email, locationId,
//                              enablePushNotifications, devicetoken, playerid, accessCount, actions[],
//                              geoNotifications[locationId]}
//   accounts:     email -> {email, password, firstName, lastName, birthday, phoneNumber, accessToken,
//                           userId, locationId, balance, downloadCredit, downloadCreditReceived,
//                           loyaltyPoints, referralCode, referralCount, freeRewardActive,
//                           textMessages, messages[], cards[{id,brand,last4}], defaultCard,
//                           openEdgeCard{cardBrand,cardMaskedNumber}, cardConnectAccounts[],
//                           vehicles[], subscriptions[], ...}   (defaults: data.newAccount)
//   appointments: email -> [{appointmentDate, appointmentTime, appointmentDateTimeUTC,
//                            transmitDateTimeUTC, locationId}]
//   scores:       [{email, score, day, locationId}]
// }
package backend;

import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class State {

    /** The starting data as read from the file (never changed). */
    static Map<String, Object> data;
    /** The live state. */
    static Map<String, Object> root;
    private static int seq;

    private State() {}

    static synchronized void reset() {
        try (Reader in = Files.newBufferedReader(Backend.locate("backend-data.json").toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> read = Backend.GSON.fromJson(in, new TypeToken<Map<String, Object>>() { }.getType());
            data = map(copy(read));
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot read backend-data.json: " + e, e);
        }
        root = new LinkedHashMap<>();
        root.put("devices", new LinkedHashMap<String, Object>());
        Map<String, Object> accounts = new LinkedHashMap<>();
        for (Object a : list(data.get("accounts"))) {
            Map<String, Object> acct = newAccount(map(a));
            accounts.put(str(acct, "email").toLowerCase(), acct);
        }
        root.put("accounts", accounts);
        root.put("appointments", new LinkedHashMap<String, Object>());
        root.put("scores", new ArrayList<Object>());
        seq = 1000;
    }

    /** A fresh number for ids (devices, users, charges ...). */
    static int next() { return ++seq; }

    // ------------------------------------------------------------ look-ups

    static String appId() { return str(data, "appId"); }

    static Map<String, Object> devices() { return map(root.get("devices")); }

    static Map<String, Object> accounts() { return map(root.get("accounts")); }

    static Map<String, Object> device(String id) {
        return id == null || id.isEmpty() ? null : map(devices().get(id));
    }

    static Map<String, Object> account(String email) {
        return email == null || email.isEmpty() ? null : map(accounts().get(email.trim().toLowerCase()));
    }

    /** The account of the request's email whose access token the request's header carries, or null. */
    static Map<String, Object> signedIn(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (a == null || r.token == null || !r.token.equals(str(a, "accessToken"))) return null;
        return a;
    }

    /** A new account: data.newAccount defaults overlaid with the given fields. */
    static Map<String, Object> newAccount(Map<String, Object> fields) {
        Map<String, Object> a = map(copy(data.get("newAccount")));
        a.putAll(map(copy(fields)));
        return a;
    }

    static List<Object> locations() { return list(map(data.get("appContent")).get("locations")); }

    static Map<String, Object> location(String id) {
        for (Object o : locations())
            if (str(map(o), "locationId").equals(id)) return map(o);
        return null;
    }

    // ------------------------------------------------------------ answers

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", false);
        return m;
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", true);
        m.put("errorMessage", message);
        return m;
    }

    static String money(double v) { return String.format(java.util.Locale.US, "%.2f", v); }

    static double number(Object v) {
        try { return Double.parseDouble(String.valueOf(v)); } catch (Exception e) { return 0; }
    }

    // ------------------------------------------------------------ plain-collection helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

    /** A value as text ("" when absent or null). */
    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** Deep copy into LinkedHashMap / ArrayList (JDK types only). */
    static Object copy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) o) l.add(copy(x));
            return l;
        }
        return o;
    }

    /** The object at a path of keys inside m, created empty when missing. */
    static Map<String, Object> section(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Map)) { v = new LinkedHashMap<String, Object>(); m.put(key, v); }
        return map(v);
    }
}
