// Stand-in for the app's backend: app content, menu, device and session paths.
// The app content is built per request from the starting data and the
// state of the caller's device and account.
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.State.*;

final class AppPaths {

    private AppPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "getappcontent.php", AppPaths::appContent);
        Backend.on(ws + "getmenuitems.php", r -> copy(data.get("menuItems")));
        Backend.on(ws + "getpushnotificationhistory.php", AppPaths::pushHistory);
        Backend.on(ws + "getnetworkappcontent.php", r -> copy(data.get("networkAppContent")));
        Backend.on(ws + "createappuserdevice.php", AppPaths::createDevice);
        Backend.on(ws + "logaccess.php", r -> withDevice(r, d -> d.put("accessCount", (int) number(d.get("accessCount")) + 1)));
        Backend.on(ws + "recorduseraction.php", r -> withDevice(r, d -> list(d.get("actions")).add(r.p("actionid"))));
        Backend.on(ws + "savelocationid.php", AppPaths::saveLocation);
        Backend.on(ws + "testinternetconnection.php", r -> ok());
        Backend.on(ws + "savedevicetokenplayerid.php", r -> withDevice(r, d -> {
            d.put("devicetoken", r.p("devicetoken"));
            d.put("playerid", r.p("playerid"));
        }));
        Backend.on(ws + "senddebugmessage.php", r -> {
            System.err.println("backend: debug message from the app: " + r.p("debugmessage"));
            return ok();
        });
        Backend.on(ws + "processnfctag.php", r -> withDevice(r, d -> d.put("lastNfcId", r.p("nfcid"))));
        Backend.on(ws + "requestgeonotification.php", r -> withDevice(r, d -> list(d.get("geoNotifications")).add(r.p("locationid"))));
        Backend.on(ws + "updatebalance.php", AppPaths::updateBalance);
        Backend.on(ws + "getleaderboardrank.php", AppPaths::leaderboardRank);
    }

    interface DeviceChange { void apply(Map<String, Object> device); }

    /** Applies a change to the request's device; an unknown device id is an error. */
    static Object withDevice(Backend.Request r, DeviceChange change) {
        Map<String, Object> d = device(r.p("deviceid"));
        if (d == null) return error("Unknown device");
        change.apply(d);
        return ok();
    }

    /** getappcontent.php: the starting app content with the caller's device and account state. */
    static Object appContent(Backend.Request r) {
        if (!appId().equals(r.p("appid"))) return error("Unknown app");
        Map<String, Object> ac = map(copy(data.get("appContent")));
        Map<String, Object> settings = section(ac, "settings");
        Map<String, Object> d = device(r.p("deviceid"));
        if (d != null) settings.put("enablePushNotifications", str(d, "enablePushNotifications"));
        Map<String, Object> a = account(r.p("email"));
        if (a != null) {
            boolean member = !list(a.get("subscriptions")).isEmpty();
            settings.put("activeSubscription", member ? "Y" : "N");
            settings.put("userId", str(a, "userId"));
            settings.put("phoneNumber", a.get("phoneNumber"));
            Map<String, Object> balance = section(ac, "balance");
            balance.put("balanceAmount", money(number(a.get("balance"))));
            balance.put("downloadCredit", money(number(a.get("downloadCredit"))));
            balance.put("downloadCreditReceived", money(number(a.get("downloadCreditReceived"))));
            section(ac, "carwashmembership").put("purchased", member ? "Y" : "N");
            section(ac, "freereward").put("active", str(a, "freeRewardActive"));
            section(ac, "loyaltypoints").put("balance", str(a, "loyaltyPoints"));
            Map<String, Object> referral = section(ac, "referralcode");
            referral.put("referralCode", str(a, "referralCode"));
            referral.put("referralCount", str(a, "referralCount"));
            FleetPaths.appContent(ac, a);
        }
        return ac;
    }

    /** getpushnotificationhistory.php: the brand's messages, then those sent to this account. */
    static Object pushHistory(Backend.Request r) {
        List<Object> out = list(copy(data.get("pushNotificationHistory")));
        Map<String, Object> a = account(r.p("email"));
        if (a != null) out.addAll(list(copy(a.get("messages"))));
        return out;
    }

    static Object createDevice(Backend.Request r) {
        if (!appId().equals(r.p("appid"))) return error("Unknown app");
        String id = "D" + next();
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("deviceId", id);
        d.put("ostype", r.p("ostype"));
        d.put("osversion", r.p("osversion"));
        d.put("appversion", r.p("appversion"));
        d.put("devicemodel", r.p("devicemodel"));
        d.put("email", "");
        d.put("locationId", "");
        d.put("enablePushNotifications", str(map(map(data.get("appContent")).get("settings")), "enablePushNotifications"));
        d.put("accessCount", 0);
        d.put("actions", new ArrayList<Object>());
        d.put("geoNotifications", new ArrayList<Object>());
        devices().put(id, d);
        Map<String, Object> m = ok();
        m.put("deviceId", id);
        return m;
    }

    static Object saveLocation(Backend.Request r) {
        Map<String, Object> d = device(r.p("deviceid"));
        if (d == null) return error("Unknown device");
        if (location(r.p("locationid")) == null) return error("Unknown location");
        d.put("locationId", r.p("locationid"));
        Map<String, Object> a = account(r.p("email"));
        if (a != null) a.put("locationId", r.p("locationid"));
        return ok();
    }

    /** updatebalance.php: sets the absolute balance when the hash matches (HMAC-SHA256, key appid). */
    static Object updateBalance(Backend.Request r) throws Exception {
        String blueprint = r.p("deviceid") + "." + r.p("appid") + "." + r.p("email") + ".2.1.0." + r.p("amount");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(r.p("appid").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hash = Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
        if (!hash.equals(r.p("hash"))) return error("Invalid request");
        Map<String, Object> a = account(r.p("email"));
        if (a == null) return error("Unknown account");
        a.put("balance", money(number(r.p("amount"))));
        Map<String, Object> m = ok();
        m.put("balanceAmount", str(a, "balance"));
        return m;
    }

    /** getleaderboardrank.php: records the score, answers the caller's rank among best scores. */
    static Object leaderboardRank(Backend.Request r) {
        String email = r.p("email").toLowerCase();
        String today = LocalDate.now().toString();
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("email", email);
        s.put("score", (long) number(r.p("score")));
        s.put("day", today);
        s.put("locationId", r.p("locationid"));
        List<Object> scores = list(root.get("scores"));
        scores.add(s);
        Map<String, Long> best = new LinkedHashMap<>();
        long total = 0, daily = 0;
        for (Object o : scores) {
            Map<String, Object> x = map(o);
            long v = (long) number(x.get("score"));
            best.merge(str(x, "email"), v, Math::max);
            if (str(x, "email").equals(email)) {
                total += v;
                if (today.equals(str(x, "day"))) daily = Math.max(daily, v);
            }
        }
        int rank = 1;
        for (long v : best.values()) if (v > best.get(email)) rank++;
        Map<String, Object> m = ok();
        m.put("rank", rank);
        m.put("totalScore", total);
        m.put("dailyHighScore", daily);
        return m;
    }
}
