// Stand-in for the app's backend: single-wash purchase, light shows, rain checks and usage,
// the IoT/QR wash activation of a purchase, vehicles, and
// the QR and barcode images. Services, programs, light shows and the wash bays' QR codes
// are per location in data.carWash; an account's rain checks are in its rainChecks.
//
// The activation logic is kept in small static methods that the membership, wash club, fleet and
// wash book paths call as well: bayError (a scanned code is one of the location's bays),
// orderError (a paid order activates once), reply (the one-shot answer), trigger (a transaction
// whose status advances on each poll of the status paths registered here), startTimer (a bay
// timer that runs until stoptimer) and usageRow/recordUsage (the usage history lists every wash
// activated).
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import static backend.State.*;

final class WashPaths {

    private WashPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "getcarwashservicespurchase.php", WashPaths::services);
        Backend.on(ws + "getcarwashprogramspurchase.php", WashPaths::programs);
        Backend.on(ws + "getlightshows.php", WashPaths::lightShows);
        Backend.on(ws + "getcarwashpostype.php", WashPaths::posType);
        Backend.on(ws + "processcarwashmenulocationchange.php", WashPaths::locationChange);
        Backend.on(ws + "getcarwashcoderaincheck.php", WashPaths::rainCheckCode);
        Backend.on("/ws/app/getcarwashusage.php", WashPaths::usage);
        Backend.on(ws + "getuservehicles.php", WashPaths::userVehicles);
        for (String p : new String[] {"/ws/iotdevice/automaticwashactivation/", "/ws/washddi/automaticwashactivation/",
                "/ws/quest/automaticwashactivation/", "/ws/tunneldevice/"})
            Backend.on(p + "processrequestpurchase.php", r -> purchase(r, false));
        Backend.on("/ws/exacta/washbaytriggerpurchase.php", r -> purchase(r, true));
        Backend.on("/ws/unitec/washbaytriggerpurchase.php", r -> purchase(r, true));
        Backend.on("/ws/exacta/getwashbaytriggertransactionstatus.php", WashPaths::transactionStatus);
        Backend.on("/ws/unitec/gettransactionstatus.php", WashPaths::transactionStatus);
        for (String p : new String[] {"/ws/iotdevice/", "/ws/washddi/", "/ws/quest/"})
            Backend.on(p + "timeractivation/processrequestpurchase.php", WashPaths::timerPurchase);
        Backend.on("/ws/iotdevice/timeractivation/gettransactionstatus.php", WashPaths::timerStatus);
        Backend.on("/ws/iotdevice/timeractivation/stoptimer.php", WashPaths::stopTimer);
        Backend.on(ws + "getqrcode.php", r -> {
            Map<String, Object> a = account(r.p("email"));
            return a == null ? new Backend.Reply(404, "image/png", new byte[0]) : image(BarcodeFormat.QR_CODE, str(a, "userId"));
        });
        Backend.on("/lib/qrcode/getqrcode.php", r -> image(BarcodeFormat.QR_CODE, r.p("code")));
        Backend.on("/lib/barcode/barcode.php", r -> image("code128".equals(r.p("codetype")) ? BarcodeFormat.CODE_128 : BarcodeFormat.CODE_39, r.p("text")));
    }

    // ------------------------------------------------------------ menu per location

    static Map<String, Object> carWash() { return map(data.get("carWash")); }

    /** The programs of a service offered at a location, each as the app reads it (the location's price). */
    static List<Map<String, Object>> programsAt(String serviceId, String locationId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(carWash().get("programs"))) {
            Map<String, Object> p = map(o);
            if (serviceId != null && !str(p, "serviceId").equals(serviceId)) continue;
            if (list(p.get("locations")).contains(locationId)) out.add(programRow(p, locationId));
        }
        return out;
    }

    static Map<String, Object> programRow(Map<String, Object> p, String locationId) {
        Map<String, Object> row = map(copy(p));
        String price = str(map(p.get("locationPrices")), locationId);
        if (!price.isEmpty()) { row.put("price", price); row.put("discountPrice", price); }
        row.remove("locations");
        row.remove("locationPrices");
        return row;
    }

    /** A program at a location, or null when the location does not offer it. */
    static Map<String, Object> program(String programId, String locationId) {
        for (Map<String, Object> p : programsAt(null, locationId)) if (str(p, "programId").equals(programId)) return p;
        return null;
    }

    static Object services(Backend.Request r) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(carWash().get("services"))) {
            List<Map<String, Object>> programs = programsAt(str(map(o), "serviceId"), r.p("locationid"));
            if (programs.isEmpty()) continue;
            Map<String, Object> row = map(copy(o));
            if (programs.size() == 1) row.putAll(programs.get(0));
            row.put("programCount", String.valueOf(programs.size()));
            out.add(row);
        }
        return out;
    }

    static Object programs(Backend.Request r) { return programsAt(r.p("serviceid"), r.p("locationid")); }

    static Object lightShows(Backend.Request r) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(carWash().get("lightShows"))) {
            if (!list(map(o).get("locations")).contains(r.p("locationid"))) continue;
            Map<String, Object> row = map(copy(o));
            row.remove("locations");
            out.add(row);
        }
        return out;
    }

    static Object posType(Backend.Request r) {
        Map<String, Object> p = program(r.p("programid"), r.p("locationid"));
        if (p == null) return error("This wash is not offered at this location.");
        Map<String, Object> m = ok();
        m.put("posType", str(p, "posType"));
        return m;
    }

    /** processcarwashmenulocationchange.php: the chosen program re-priced at the new location. */
    static Object locationChange(Backend.Request r) {
        Map<String, Object> loc = location(r.p("locationid"));
        Map<String, Object> p = program(r.p("programid"), r.p("locationid"));
        Map<String, Object> m = ok();
        m.put("error", loc == null);
        m.put("canProceed", p != null);
        m.put("priceAdjustment", p != null && number(str(p, "price")) != number(r.p("price")));
        m.put("programPrice", p == null ? r.p("price") : str(p, "price"));
        m.put("extras", r.p("extras"));
        m.put("programSalesTaxAmount", p == null ? r.p("salestaxamount") : str(p, "salesTaxAmount"));
        m.put("activationMethod", p == null ? r.p("method") : str(p, "activationMethod"));
        m.put("posType", p == null ? r.p("postype") : str(p, "posType"));
        m.put("responseMessage", loc == null ? "Unknown location."
                : p == null ? "Your wash is not offered at " + str(loc, "locationName") + ". Please choose your wash again."
                : (boolean) m.get("priceAdjustment") ? "At " + str(loc, "locationName") + " your wash is $" + str(p, "price") + "."
                : "");
        return m;
    }

    static Object rainCheckCode(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        for (Object o : list(a.get("rainChecks"))) {
            Map<String, Object> rc = map(o);
            if (!str(rc, "rainCheckWashId").equals(r.p("raincheckwashid"))) continue;
            if (str(rc, "washCode").isEmpty()) rc.put("washCode", String.valueOf(100000 + next() * 7919 % 900000));
            Map<String, Object> m = ok();
            m.put("washCode", str(rc, "washCode"));
            m.put("barcodeValue", "RC" + str(rc, "washCode"));
            return m;
        }
        return error("This rain check could not be found. Please contact support.");
    }

    static Object usage(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        List<Object> out = new ArrayList<>();
        if (a != null) for (Object o : list(a.get("usage"))) out.add(0, copy(o));
        return out;
    }

    // ------------------------------------------------------------ vehicles

    static Object userVehicles(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        List<Object> out = new ArrayList<>();
        if (a == null) return out;
        for (Object o : list(a.get("vehicles"))) {
            Map<String, Object> row = map(copy(o));
            int plans = 0;
            for (Object s : list(a.get("subscriptions"))) if (str(map(s), "vehicleId").equals(str(row, "vehicleId"))) plans++;
            row.put("licensePlateStateCode", str(row, "licensePlateStateCode"));
            row.put("allocatedPlanCount", String.valueOf(plans));
            out.add(row);
        }
        return out;
    }

    // ------------------------------------------------------------ activation, shared

    /** Why a scanned code does not start a bay at the location, or null when it is one of its bays. */
    static String bayError(String qrCodeId, String locationId) {
        for (Object o : list(carWash().get("bays"))) {
            Map<String, Object> bay = map(o);
            if (!str(bay, "qrCodeId").equals(qrCodeId)) continue;
            return str(bay, "locationId").equals(locationId) ? null
                    : "This wash bay belongs to another location. Please scan the QR code of a bay at " + str(location(locationId), "locationName") + ".";
        }
        return "This QR code is not recognized. Please scan the QR code shown at the wash bay.";
    }

    /** Why an order cannot activate a wash (not one of data.carWash.paidOrders, or used), or null; a good order is marked used. */
    static String orderError(String orderId) {
        List<Object> used = list(root.computeIfAbsent("usedOrders", k -> new ArrayList<Object>()));
        if (!list(carWash().get("paidOrders")).contains(orderId)) return "No paid order was found for this wash.";
        if (used.contains(orderId)) return "This order has already been used to activate a wash.";
        used.add(orderId);
        return null;
    }

    /** The one-shot answer of an activation: the message is shown in both cases. */
    static Map<String, Object> reply(boolean error, String message) {
        Map<String, Object> m = ok();
        m.put("error", error);
        m.put("responseMessage", message);
        return m;
    }

    /** A usage row (source PURCHASE, MEMBER, FLEET, ...) to be recorded with recordUsage. */
    static Map<String, Object> usageRow(String email, String programName, String source, String locationId, String price) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("email", email);
        u.put("programName", programName);
        u.put("source", source);
        u.put("locationName", str(location(locationId), "locationName"));
        u.put("price", price);
        return u;
    }

    /** Adds the wash to its account's usage history, dated now. */
    static void recordUsage(Map<String, Object> usage) {
        Map<String, Object> a = account(str(usage, "email"));
        if (a == null) return;
        Map<String, Object> u = map(copy(usage));
        u.remove("email");
        u.put("createDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        List<Object> history = list(a.get("usage"));
        history.add(u);
        a.put("usage", history);
    }

    /** Starts a bay transaction; its status advances on each poll and the usage is recorded when the wash starts. */
    static Map<String, Object> trigger(Map<String, Object> usage) {
        Map<String, Object> t = new LinkedHashMap<>();
        String id = "T" + next();
        t.put("polls", 0);
        t.put("usage", usage);
        section(root, "transactions").put(id, t);
        Map<String, Object> m = reply(false, "Contacting the wash bay...");
        m.put("transactionId", id);
        return m;
    }

    static final String[] STEPS = {"Contacting the wash bay...", "The wash bay is getting ready...", "Your wash has started. Please pull forward slowly."};

    static Object transactionStatus(Backend.Request r) {
        Map<String, Object> t = map(section(root, "transactions").get(r.p("id")));
        Map<String, Object> m = new LinkedHashMap<>();
        if (t == null) {
            m.put("transactionComplete", "Y");
            m.put("responseMessage", "This transaction could not be found.");
            m.put("washActivationSuccess", "N");
            return m;
        }
        if (t.containsKey("steps")) return FleetPaths.advance(t);
        int polls = (int) number(t.get("polls")) + 1;
        t.put("polls", polls);
        boolean complete = polls >= STEPS.length;
        if (polls == STEPS.length) recordUsage(map(t.get("usage")));
        m.put("transactionComplete", complete ? "Y" : "N");
        m.put("responseMessage", STEPS[Math.min(polls, STEPS.length) - 1]);
        m.put("washActivationSuccess", complete ? "Y" : "N");
        return m;
    }

    /** processrequestpurchase (sync) and washbaytriggerpurchase (async): a paid single wash at a bay. */
    static Object purchase(Backend.Request r, boolean async) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return reply(true, "Please sign in again.");
        Map<String, Object> p = program(r.p("programid"), r.p("locationid"));
        if (p == null) return reply(true, "This wash is not offered at this location.");
        String err = bayError(r.p("qrcodeid"), r.p("locationid"));
        if (err == null) err = orderError(r.p("orderid"));
        if (err != null) return reply(true, err);
        Map<String, Object> usage = usageRow(r.p("email"), str(p, "programName"), "PURCHASE", r.p("locationid"), str(p, "price"));
        if (async) return trigger(usage);
        recordUsage(usage);
        return reply(false, "Your wash has started. Please pull forward slowly.");
    }

    // ------------------------------------------------------------ timer bays

    /** timeractivation/processrequestpurchase: the bay's timer runs from now until stopped (keyed by the pre-authorisation id, one of data.carWash.preAuthorizations). */
    static Object timerPurchase(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return reply(true, "Please sign in again.");
        Map<String, Object> p = program(r.p("programid"), r.p("locationid"));
        if (p == null) return reply(true, "This wash is not offered at this location.");
        String err = bayError(r.p("qrcodeid"), r.p("locationid"));
        if (err == null && !r.p("transactionid").isEmpty() && !list(carWash().get("preAuthorizations")).contains(r.p("transactionid")))
            err = "No pre-authorization was found for this wash.";
        if (err == null) err = orderError(r.p("orderid"));
        if (err != null) return reply(true, err);
        Map<String, Object> usage = usageRow(r.p("email"), str(p, "programName"), "PURCHASE", r.p("locationid"), "");
        if (r.p("transactionid").isEmpty()) { recordUsage(usage); return reply(false, "Your bay is on."); }
        startTimer(r.p("transactionid"), str(p, "price"), usage);
        return reply(false, "Your bay is on. The timer runs until you stop it.");
    }

    /** Starts a bay timer under an id; gettransactionstatus counts it up and stoptimer charges it. */
    static void startTimer(String id, String perMinute, Map<String, Object> usage) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("start", System.currentTimeMillis());
        t.put("perMinute", perMinute);
        t.put("usage", usage);
        section(root, "timers").put(id, t);
    }

    static Object timerStatus(Backend.Request r) {
        Map<String, Object> t = map(section(root, "timers").get(r.p("id")));
        if (t == null) {
            Map<String, Object> m = error("This timer could not be found.");
            m.put("transactionComplete", "Y");
            return m;
        }
        Map<String, Object> m = ok();
        m.put("transactionComplete", t.containsKey("stop") ? "Y" : "N");
        if (!t.containsKey("stop")) {
            m.put("timeElapsedSeconds", String.valueOf((System.currentTimeMillis() - (long) number(t.get("start"))) / 1000));
            return m;
        }
        for (String k : new String[] {"totalAmount", "chargeAmount", "couponAmount", "accountBalance", "accountBalanceUpdated"}) m.put(k, str(t, k));
        return m;
    }

    /** stoptimer.php: the time is charged by the started minute, from the wallet balance first, then the card. */
    static Object stopTimer(Backend.Request r) {
        Map<String, Object> t = map(section(root, "timers").get(r.p("id")));
        if (t == null) return error("This timer could not be found.");
        if (t.containsKey("stop")) return error("This timer has already stopped.");
        long now = System.currentTimeMillis();
        long minutes = Math.max(1, (now - (long) number(t.get("start")) + 59999) / 60000);
        double total = minutes * number(t.get("perMinute"));
        Map<String, Object> usage = map(t.get("usage"));
        Map<String, Object> a = account(str(usage, "email"));
        double balance = a == null ? 0 : number(a.get("balance"));
        double applied = Math.min(balance, total);
        if (applied < total && !Backend.takesCardPayments) return error("Your card was declined.");
        if (a != null) a.put("balance", money(balance - applied));
        t.put("stop", now);
        t.put("totalAmount", money(total));
        t.put("chargeAmount", money(total - applied));
        t.put("couponAmount", "0.00");
        t.put("accountBalance", money(balance));
        t.put("accountBalanceUpdated", money(balance - applied));
        usage.put("price", money(total));
        recordUsage(usage);
        return ok();
    }

    // ------------------------------------------------------------ images

    /** A PNG of the code made from the text asked for. */
    static Backend.Reply image(BarcodeFormat format, String text) throws Exception {
        if (text.isEmpty()) return new Backend.Reply(404, "image/png", new byte[0]);
        BitMatrix bits = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 200 : 400, format == BarcodeFormat.QR_CODE ? 200 : 100);
        BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bits.getHeight(); y++)
            for (int x = 0; x < bits.getWidth(); x++) img.setRGB(x, y, bits.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Backend.Reply(200, "image/png", out.toByteArray());
    }
}
