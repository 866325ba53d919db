// Stand-in for the app's backend: wash books and their redemption at the bay;
// the pet wash club (its plans and notifymemberpet). The
// books, programs and pet plans are data.washBooks / data.petWash. The washes bought are rows of
// root.washBookWashes (made from data.washBooks.washes, one row per wash); a wash is redeemed once,
// by a wash code (kept in root.washCodes) or at a bay whose QR code data.fleet.bays lists. A pet
// plan is subscribed through stripesubscribecustomer (a Stripe token or a saved card), then saved
// in the account's subscriptions and petPlans; MembershipPaths and WashClubPaths hand the pet
// plans' requests of their shared paths to subscribe, saveSubscription and pets(). Transactions and their status paths are FleetPaths'.
package backend;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.State.*;

final class BooksPaths {

    private BooksPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "getcarwashbooks.php", r -> location(r.p("locationid")) == null ? new ArrayList<>() : copy(books().get("books")));
        Backend.on(ws + "getuserwashbookwashes.php", BooksPaths::washesOf);
        Backend.on(ws + "getcarwashprogramswashbooks.php", r -> location(r.p("locationid")) == null ? new ArrayList<>()
                : withKey(list(books().get("programs")), "washBookId", r.p("washbookid")));
        Backend.on(ws + "getcarwashcodewashbook.php", BooksPaths::washCode);
        for (String pos : new String[] {"iotdevice", "washddi", "quest"})
            Backend.on("/ws/" + pos + "/automaticwashactivation/processrequestwashbook.php", BooksPaths::activate);
        Backend.on("/ws/exacta/washbaytriggerwashbook.php", BooksPaths::trigger);
        Backend.on("/ws/unitec/washbaytriggerwashbook.php", BooksPaths::trigger);

        Backend.on(ws + "savepetplan.php", BooksPaths::savePetPlan);
        Backend.on(ws + "getpetsplans.php", BooksPaths::petPlans);
        Backend.on("/ws/nayax/notifymemberpet.php", BooksPaths::notifyPet);
    }

    static Map<String, Object> books() { return map(data.get("washBooks")); }

    static Map<String, Object> pets() { return map(data.get("petWash")); }

    /** The rows of a list whose key has the value (the rows themselves, not copies). */
    static List<Object> withKey(List<Object> rows, String key, String value) {
        List<Object> out = new ArrayList<>();
        for (Object o : rows) if (str(map(o), key).equalsIgnoreCase(value)) out.add(o);
        return out;
    }

    // ------------------------------------------------------------ wash books

    /** Every wash bought, one row each: washId is the order's reference and the wash's index. */
    static List<Object> washes() {
        if (root.get("washBookWashes") == null) {
            List<Object> rows = new ArrayList<>();
            for (Object o : list(books().get("washes"))) {
                Map<String, Object> bought = map(o);
                int total = (int) number(bought.get("totalWashes"));
                for (int i = 1; i <= total; i++) {
                    Map<String, Object> w = new LinkedHashMap<>();
                    w.put("washId", str(bought, "orderReferenceId") + "-" + i);
                    for (String k : new String[] {"email", "washBookId", "washBookItemName", "totalWashes", "orderReferenceId", "purchaseDateTimeUTC"})
                        w.put(k, str(bought, k));
                    w.put("washIndex", String.valueOf(i));
                    boolean used = i <= (int) number(bought.get("redeemedWashes"));
                    w.put("redeemed", used ? "Y" : "N");
                    // A wash redeemed already was redeemed the day after the purchase, at noon.
                    w.put("redeemedDateTimeUTC", used ? String.valueOf((long) number(bought.get("purchaseDateTimeUTC")) + 129600000L) : null);
                    rows.add(w);
                }
            }
            root.put("washBookWashes", rows);
        }
        return list(root.get("washBookWashes"));
    }

    static Object washesOf(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        return withKey(washes(), "email", str(a, "email"));
    }

    /** Why the caller cannot redeem this wash for this program (at this bay when qr), or null. */
    static String refusal(Backend.Request r, boolean qr) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return "Please sign in again.";
        Map<String, Object> wash = wash(r);
        if (wash == null) return "This wash is not in your wash books.";
        if ("Y".equals(str(wash, "redeemed"))) return "This wash has already been redeemed. Please select another wash.";
        if (withKey(withKey(list(books().get("programs")), "programId", r.p("programid")), "washBookId", str(wash, "washBookId")).isEmpty()
                || location(r.p("locationid")) == null)
            return "This wash is not available for your wash book at this location.";
        if (qr && withKey(withKey(list(FleetPaths.fleet().get("bays")), "qrCodeId", r.p("qrcodeid")), "locationId", r.p("locationid")).isEmpty())
            return "This QR code is not recognized at this location. Please scan the code posted at the wash bay.";
        return null;
    }

    static Map<String, Object> wash(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        for (Object o : washes())
            if (a != null && str(map(o), "washId").equals(r.p("washid")) && str(map(o), "email").equalsIgnoreCase(str(a, "email"))) return map(o);
        return null;
    }

    static void redeem(Backend.Request r) {
        Map<String, Object> wash = wash(r);
        wash.put("redeemed", "Y");
        wash.put("redeemedDateTimeUTC", String.valueOf(System.currentTimeMillis()));
        wash.put("programId", r.p("programid"));
    }

    static Object washCode(Backend.Request r) {
        String refusal = refusal(r, false);
        if (refusal != null) return error(refusal);
        redeem(r);
        Map<String, Object> code = new LinkedHashMap<>();
        code.put("washCode", String.valueOf(10000 + next() * 7 % 90000));
        code.put("barcodeValue", "B" + code.get("washCode"));
        code.put("washId", r.p("washid"));
        section(root, "washCodes").put(str(code, "washCode"), new LinkedHashMap<>(code));
        Map<String, Object> m = ok();
        m.putAll(code);
        return m;
    }

    static Object activate(Backend.Request r) {
        String refusal = refusal(r, true);
        if (refusal != null) return FleetPaths.answer(true, refusal);
        redeem(r);
        return FleetPaths.answer(false, "Your wash book wash is activated. Please pull forward into the bay.");
    }

    static Object trigger(Backend.Request r) {
        String refusal = refusal(r, true);
        if (refusal != null) return FleetPaths.answer(true, refusal);
        redeem(r);
        List<Object> steps = new ArrayList<>();
        steps.add(FleetPaths.step("transactionComplete", "N", "Contacting the wash bay..."));
        Map<String, Object> done = FleetPaths.step("transactionComplete", "Y", "Your wash has started. Please pull forward.");
        done.put("washActivationSuccess", "Y");
        steps.add(done);
        Map<String, Object> m = map(FleetPaths.answer(false, "Contacting the wash bay..."));
        m.put("transactionId", FleetPaths.transaction(steps).get("transactionId"));
        return m;
    }

    // ------------------------------------------------------------ pet wash club

    static Map<String, Object> plan(String id) {
        List<Object> found = withKey(list(pets().get("plans")), "planId", id);
        return found.isEmpty() ? null : map(found.get(0));
    }

    /** A subscription to a pet plan paid by a Stripe token or one of the account's saved cards. */
    static Object subscribe(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        if (plan(r.p("planid")) == null) return error("This plan is no longer available.");
        if (!Backend.takesCardPayments || (!r.p("source").startsWith("tok_") && withKey(list(a.get("cards")), "id", r.p("source")).isEmpty()))
            return error("Your card was declined.");
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("stripeSubscriptionId", "sub_" + next());
        s.put("planId", r.p("planid"));
        s.put("source", r.p("source"));
        list(a.computeIfAbsent("stripeSubscriptions", k -> new ArrayList<Object>())).add(s);
        Map<String, Object> m = ok();
        m.put("stripeSubscriptionId", s.get("stripeSubscriptionId"));
        return m;
    }

    /** The caller's Stripe subscription of the request, or null. */
    static Map<String, Object> subscription(Backend.Request r, Map<String, Object> a) {
        List<Object> found = withKey(list(a.get("stripeSubscriptions")), "stripeSubscriptionId", r.p("stripesubscriptionid"));
        return found.isEmpty() ? null : map(found.get(0));
    }

    static Object saveSubscription(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null || subscription(r, a) == null) return error("Unknown subscription");
        Map<String, Object> s = new LinkedHashMap<>();
        for (String k : new String[] {"orderid", "planid", "locationid", "discount", "stripesubscriptionid", "couponcode", "transactionid"})
            s.put(k, r.p(k));
        list(a.get("subscriptions")).add(s);
        return ok();
    }

    static Object savePetPlan(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        Map<String, Object> plan = plan(r.p("planid"));
        if (a == null || plan == null || subscription(r, a) == null) return error("Unknown subscription");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("petId", r.p("petid").isEmpty() ? "PET" + next() : r.p("petid"));
        p.put("planId", str(plan, "planId"));
        p.put("planName", str(plan, "planName"));
        p.put("discountPlan", r.p("discount").isEmpty() ? "N" : r.p("discount"));
        p.put("stripeSubscriptionId", r.p("stripesubscriptionid"));
        p.put("washes", new ArrayList<Object>());
        list(a.computeIfAbsent("petPlans", k -> new ArrayList<Object>())).add(p);
        return ok();
    }

    /** The washes of a pet plan in the current month. */
    static int usedThisMonth(Map<String, Object> petPlan) {
        int n = 0;
        for (Object t : list(petPlan.get("washes")))
            if (YearMonth.now(ZoneOffset.UTC).toString().equals(String.valueOf(t).substring(0, 7))) n++;
        return n;
    }

    static Object petPlans(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        List<Object> out = new ArrayList<>();
        for (Object o : list(a.get("petPlans"))) {
            Map<String, Object> row = map(copy(o));
            row.remove("washes");
            row.put("planLimits", str(plan(str(row, "planId")), "planLimits"));
            row.put("planUsage", usedThisMonth(map(o)) + " washes used this month");
            out.add(row);
        }
        return out;
    }

    /** notifymemberpet.php (no token header): a member's pet wash, counted against the plan's monthly washes. */
    static Object notifyPet(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        List<Object> mine = a == null ? new ArrayList<>() : withKey(withKey(list(a.get("petPlans")), "petId", r.p("petid")), "planId", r.p("planid"));
        if (mine.isEmpty()) return error("This pet wash plan is not active on your account.");
        List<Object> programs = withKey(withKey(list(pets().get("programs")), "programId", r.p("programid")), "nayaxMachineId", r.p("nayaxid"));
        if (programs.isEmpty() || !str(map(programs.get(0)), "locationId").equals(r.p("locationid")))
            return error("This machine is not available. Please choose another one.");
        Map<String, Object> petPlan = map(mine.get(0));
        int limit = (int) number(plan(r.p("planid")).get("washesPerMonth"));
        if (limit > 0 && usedThisMonth(petPlan) >= limit)
            return error("You have used all " + limit + " washes of your plan this month.");
        list(petPlan.get("washes")).add(java.time.LocalDate.now(ZoneOffset.UTC).toString());
        List<Object> steps = new ArrayList<>();
        steps.add(FleetPaths.step("currentStep", "NOTIFY_SENT", ""));
        steps.add(FleetPaths.step("currentStep", "AUTHORIZATION_RECEIVED", "Your pet wash is ready. Press start on the tub."));
        steps.add(FleetPaths.step("currentStep", "SALE_END_NOTIFICATION_RECEIVED", ""));
        Map<String, Object> m = ok();
        m.put("transactionId", FleetPaths.transaction(steps).get("transactionId"));
        return m;
    }
}
