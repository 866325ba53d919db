// Stand-in for the app's backend: the wash club (member club) paths — vehicles and their plans,
// plans and programs, a plan found in the POS by plate and state, a plan changed and paid,
// member wash activations at a bay by QR code and on
// a Nayax machine. Starting data: data.washClub (plans, programs, vehicleMakes,
// posMemberships, washBays). An account's plans are its subscriptions that name a vehicle:
// {vehiclePlanId, vehicleId, planId, planName, locationId, discountPlan, cancelled, memberPosType,
// nextBillingDateTimeUTC, stripeSubscriptionId, paidPlanId}; its washes are kept in "washes".
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.State.*;

final class WashClubPaths {

    private WashClubPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "getvehiclesplans.php", WashClubPaths::vehiclesPlans);
        Backend.on(ws + "getcarwashmemberplans.php", WashClubPaths::plans);
        Backend.on("/ws/getcarwashmemberplans.php", WashClubPaths::plans);
        Backend.on(ws + "getvehicles.php", r -> copy(club().get("vehicleMakes")));
        Backend.on("/ws/smartcar/getvehicles.php", WashClubPaths::smartcarVehicles);
        Backend.on("/ws/drb/sitewatchfindplan.php", r -> findPlan(r, "drb_sitewatch"));
        Backend.on("/ws/drb/patheonfindplan.php", r -> findPlan(r, "drb_patheon"));
        Backend.on(ws + "stripesubscribecustomerupdate.php", WashClubPaths::subscribeUpdate);
        Backend.on(ws + "savesubscriptiondetailsupdate.php", WashClubPaths::saveDetailsUpdate);
        Backend.on(ws + "updatevehicleplan.php", WashClubPaths::updateVehiclePlan);
        Backend.on(ws + "processbillingzipcode.php", WashClubPaths::billingZipCode);
        Backend.on(ws + "processbillingzipcodemissing.php", WashClubPaths::billingZipCode);
        Backend.on(ws + "getcarwashprogramsmember.php", WashClubPaths::programs);
        Backend.on(ws + "processcarwashmenulocationchangeextras.php", WashClubPaths::locationChangeExtras);
        for (String page : new String[] {"iotdevice/automaticwashactivation/", "washddi/automaticwashactivation/", "quest/automaticwashactivation/", "tunneldevice/"})
            Backend.on("/ws/" + page + "processrequestmember.php", WashClubPaths::activateMember);
        Backend.on("/ws/exacta/washbaytriggermember.php", WashClubPaths::triggerMember);
        Backend.on("/ws/unitec/washbaytriggermember.php", WashClubPaths::triggerMember);
        Backend.on("/ws/iotdevice/timeractivation/processrequestmember.php", WashClubPaths::startTimerMember);
        Backend.on("/ws/nayax/notifymember.php", WashClubPaths::notifyMember);
    }

    static Map<String, Object> club() { return map(data.get("washClub")); }

    static Map<String, Object> find(String list, String key, String value) {
        for (Object o : list(club().get(list))) if (str(map(o), key).equalsIgnoreCase(value)) return map(o);
        return null;
    }

    static Map<String, Object> item(Map<String, Object> a, String list, String key, String value) {
        if (a != null) for (Object o : list(a.get(list))) if (str(map(o), key).equals(value)) return map(o);
        return null;
    }

    /** A row of data.washClub without its starting-data fields (locationIds, planIds ...). */
    static Map<String, Object> row(Object o, String... hidden) {
        Map<String, Object> m = map(copy(o));
        for (String h : hidden) m.remove(h);
        return m;
    }

    // ------------------------------------------------------------ vehicles and plans

    static Object vehiclesPlans(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        List<Object> out = new ArrayList<>();
        for (Object o : list(a.get("subscriptions"))) {
            Map<String, Object> s = map(o), v = item(a, "vehicles", "vehicleId", str(s, "vehicleId"));
            if (v == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("vehiclePlanId", str(s, "vehiclePlanId"));
            m.put("vehicleId", str(v, "vehicleId"));
            m.put("emailAddress", str(a, "email"));
            for (String k : new String[] {"make", "model", "color", "licensePlateNumber", "licensePlateStateCode"}) m.put(k, str(v, k));
            for (String k : new String[] {"planId", "planName", "locationId", "discountPlan", "cancelled", "memberPosType"}) m.put(k, str(s, k));
            m.put("cancelledDateTimeUTC", null);
            m.put("nextBillingDateTimeUTC", str(s, "nextBillingDateTimeUTC"));
            m.put("nextMemberWashDateTime", "");
            m.put("manageRfidTagEnabled", "N");
            m.put("rfidTagNumber", "");
            m.put("paymentProcessor", "stripe");
            out.add(m);
        }
        return out;
    }

    /** Plans offered at the location (and group); members with an active plan get the discounted price. */
    static Object plans(Backend.Request r) {
        // The pet wash club asks here with an empty group; the wash club with its group or "null"
        // (its plan change asks at /ws/getcarwashmemberplans.php).
        if (r.path.startsWith("/ws/mobile/") && r.p("groupid").isEmpty() && r.params.containsKey("groupid"))
            return location(r.p("locationid")) == null ? new ArrayList<>() : copy(BooksPaths.pets().get("plans"));
        String group = r.p("groupid").equals("null") ? "" : r.p("groupid");
        List<Object> out = new ArrayList<>();
        for (Object o : list(club().get("plans"))) {
            Map<String, Object> p = map(o);
            if (!list(p.get("locationIds")).contains(r.p("locationid"))) continue;
            if (!group.isEmpty() && !group.equals(str(p, "groupId"))) continue;
            Map<String, Object> m = row(p, "locationIds", "discountMonthlyPrice", "groupId");
            if (r.p("discount").equals("Y")) m.put("planMonthlyPrice", str(p, "discountMonthlyPrice"));
            out.add(m);
        }
        return out;
    }

    static Object smartcarVehicles(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (a == null) return error("Unknown account");
        List<Object> out = new ArrayList<>();
        for (Object o : list(a.get("vehicles"))) {
            Map<String, Object> v = map(o), m = new LinkedHashMap<>();
            m.put("id", str(v, "vehicleId"));
            m.put("make", str(v, "make"));
            m.put("model", str(v, "model"));
            m.put("year", str(v, "year"));
            out.add(m);
        }
        return out;
    }

    /** sitewatch/patheonfindplan.php: links the POS membership of that plate and state (and card) to the account. */
    static Object findPlan(Backend.Request r, String posType) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        for (Object o : list(club().get("posMemberships"))) {
            Map<String, Object> p = map(o);
            if (!str(p, "posType").equals(posType) || !str(p, "plate").equalsIgnoreCase(r.p("plate"))
                    || !str(p, "stateCode").equals(r.p("statecode"))) continue;
            if (posType.equals("drb_sitewatch") && !str(p, "last4").equals(r.p("last4")))
                return error("The card number does not match the membership of this license plate.");
            if (!str(p, "linkedEmail").isEmpty()) return error("This membership is already linked to an app account.");
            p.put("linkedEmail", str(a, "email"));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("vehicleId", "V" + next());
            for (String k : new String[] {"make", "model", "color", "year"}) v.put(k, str(p, k));
            v.put("licensePlateNumber", str(p, "plate"));
            v.put("licensePlateStateCode", str(p, "stateCode"));
            list(a.get("vehicles")).add(v);
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("vehiclePlanId", "VP" + next());
            s.put("vehicleId", str(v, "vehicleId"));
            s.put("planId", str(p, "planId"));
            s.put("planName", str(find("plans", "planId", str(p, "planId")), "planName"));
            s.put("locationId", str(p, "locationId"));
            s.put("discountPlan", "N");
            s.put("cancelled", "N");
            s.put("memberPosType", posType);
            s.put("nextBillingDateTimeUTC", str(p, "nextBillingDateTimeUTC"));
            list(a.get("subscriptions")).add(s);
            return ok();
        }
        return error("We could not find a membership for license plate " + r.p("plate") + " (" + r.p("statecode") + "). Please check the plate and state and try again.");
    }

    // ------------------------------------------------------------ plan change and payment

    /** stripesubscribecustomerupdate.php: pays the new plan with a saved card or a token of the Stripe stand-in. */
    static Object subscribeUpdate(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        Map<String, Object> s = item(a, "subscriptions", "vehiclePlanId", r.p("vehicleplanid"));
        if (s == null) return error("This vehicle plan was not found.");
        if (find("plans", "planId", r.p("planid")) == null) return error("This plan is not available.");
        if (!Backend.takesCardPayments) return error("Your card was declined.");
        String source = r.p("source");
        if (source.startsWith("tok_")) {
            String[] t = source.split("_");   // tok_<brand>_<last4>_<mmyy>_<n>
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("id", "card_" + t[1] + t[2] + "_" + next());
            card.put("object", "card");
            card.put("brand", t[1].substring(0, 1).toUpperCase() + t[1].substring(1));
            card.put("last4", t[2]);
            list(a.get("cards")).add(card);
            a.put("defaultCard", card.get("id"));
        } else if (item(a, "cards", "id", source) == null) {
            return error("Your card was declined.");
        }
        s.put("stripeSubscriptionId", "sub_" + next());
        s.put("paidPlanId", r.p("planid"));
        Map<String, Object> m = ok();
        m.put("stripeSubscriptionId", str(s, "stripeSubscriptionId"));
        return m;
    }

    static Object saveDetailsUpdate(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        Map<String, Object> s = item(a, "subscriptions", "stripeSubscriptionId", r.p("stripesubscriptionid"));
        if (s == null) return error("Unknown subscription");
        s.put("orderId", r.p("orderid"));
        s.put("salesTaxAmount", r.p("salestaxamount"));
        return ok();
    }

    /** updatevehicleplan.php: the vehicle's plan becomes the new one once it is paid. */
    static Object updateVehiclePlan(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        Map<String, Object> s = item(a, "subscriptions", "vehiclePlanId", r.p("vehicleplanid"));
        if (s == null || !str(s, "paidPlanId").equals(r.p("planid"))) return error("The new plan has not been paid.");
        s.put("planId", r.p("planid"));
        s.put("planName", str(find("plans", "planId", r.p("planid")), "planName"));
        return ok();
    }

    static Object billingZipCode(Backend.Request r) {
        if (!r.p("zipcode").matches("\\d{5}")) return error("Please enter a valid 5 digit ZIP code.");
        Map<String, Object> a = signedIn(r), p = find("plans", "planId", r.p("planid"));
        if (a == null) return error("Please sign in again.");
        a.put("billingZipCode", r.p("zipcode"));
        Map<String, Object> m = ok();
        m.put("salesTaxRate", str(club(), "salesTaxRate"));
        m.put("salesTaxAmount", money(number(str(p, "planMonthlyPrice")) * number(club().get("salesTaxRate"))));
        m.put("stripeSubscriptionPlanIdSalesTax", r.p("planid") + "_tax");
        return m;
    }

    // ------------------------------------------------------------ programs and check-in

    static Map<String, Object> program(String id, String locationId) {
        Map<String, Object> p = find("programs", "programId", id);
        return p != null && list(p.get("locationIds")).contains(locationId) ? p : null;
    }

    static Object programs(Backend.Request r) {
        if (signedIn(r) == null) return error("Please sign in again.");
        List<Object> out = new ArrayList<>();
        for (Object o : list(club().get("programs")))
            if (list(map(o).get("locationIds")).contains(r.p("locationid")) && list(map(o).get("planIds")).contains(r.p("planid")))
                out.add(row(o, "locationIds", "planIds"));
        return out;
    }

    static Object locationChangeExtras(Backend.Request r) {
        Map<String, Object> p = program(r.p("programid"), r.p("locationid"));
        Map<String, Object> m = ok();
        m.put("canProceed", p != null);
        m.put("priceAdjustment", false);
        m.put("extras", r.p("extras"));
        m.put("responseMessage", p != null ? "Your wash is available at this location." : "Your selected wash is not available at this location.");
        m.put("activationMethod", p != null ? str(p, "activationMethod") : r.p("method"));
        m.put("posType", p != null ? str(p, "posType") : r.p("postype"));
        return m;
    }

    // ------------------------------------------------------------ member wash activations

    /** Why a member wash cannot start ("" when it can): the plan, the program and the bay or machine. */
    static String refusal(Map<String, Object> a, Backend.Request r, boolean bay) {
        Map<String, Object> s = item(a, "subscriptions", "vehiclePlanId", r.p("vehicleplanid"));
        if (s == null || !str(s, "planId").equals(r.p("planid")) || !str(s, "cancelled").equals("N"))
            return "We could not find an active wash club plan for this vehicle.";
        Map<String, Object> p = program(r.p("programid"), r.p("locationid"));
        if (p == null || !list(p.get("planIds")).contains(r.p("planid"))) return "This wash is not included in your plan at this location.";
        if (!bay) return "";
        Map<String, Object> b = find("washBays", "qrCodeId", r.p("qrcodeid"));
        if (b == null || !str(b, "locationId").equals(r.p("locationid")))
            return "This QR code is not recognized. Please scan the QR code on the wash bay.";
        return "";
    }

    static void recordWash(Map<String, Object> a, Backend.Request r, String where) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("vehiclePlanId", r.p("vehicleplanid"));
        w.put("programId", r.p("programid"));
        w.put("locationId", r.p("locationid"));
        w.put("at", where);
        w.put("date", r.p("localtime"));
        list(a.computeIfAbsent("washes", k -> new ArrayList<Object>())).add(w);
    }

    static Map<String, Object> reply(boolean error, String message) {
        Map<String, Object> m = ok();
        m.put("error", error);
        m.put("responseMessage", message);
        return m;
    }

    /** processrequestmember.php (iotdevice, washddi, quest, tunneldevice): the bay starts at once, or not. */
    static Object activateMember(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (a == null) return reply(true, "Please sign in again.");
        String why = refusal(a, r, true);
        if (why.isEmpty() && !str(find("washBays", "qrCodeId", r.p("qrcodeid")), "online").equals("Y"))
            why = "The wash bay is not responding. Please try again in a moment or see an attendant.";
        if (!why.isEmpty()) return reply(true, why);
        recordWash(a, r, r.p("qrcodeid"));
        return reply(false, "Your wash is starting. Please pull forward when the light turns green.");
    }

    /** washbaytriggermember.php (exacta, unitec): a transaction the app polls until the bay answers. */
    static Object triggerMember(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return reply(true, "Please sign in again.");
        String why = refusal(a, r, true);
        if (!why.isEmpty()) return reply(true, why);
        boolean online = str(find("washBays", "qrCodeId", r.p("qrcodeid")), "online").equals("Y");
        if (online) recordWash(a, r, r.p("qrcodeid"));
        Map<String, Object> m = reply(false, "Contacting the wash bay...");
        m.put("transactionId", transaction(step("transactionComplete", "N", "responseMessage", "Waiting for the wash bay..."),
                online ? step("transactionComplete", "Y", "washActivationSuccess", "Y", "responseMessage", "Your wash is starting. Please pull forward.")
                       : step("transactionComplete", "Y", "washActivationSuccess", "N", "responseMessage", "The wash bay did not respond. Please try again or see an attendant.")));
        return m;
    }

    /** timeractivation/processrequestmember.php: starts the bay's timer; the transaction id names it. */
    static Object startTimerMember(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return reply(true, "Please sign in again.");
        String why = refusal(a, r, true);
        if (!why.isEmpty()) return reply(true, why);
        recordWash(a, r, r.p("qrcodeid"));
        Map<String, Object> m = reply(false, "Your timer has started. Enjoy your wash!");
        m.put("transactionId", transaction(step("transactionComplete", "N", "startedAt", String.valueOf(System.currentTimeMillis()))));
        return m;
    }

    /** nayax/notifymember.php: the machine is told to vend the member's program; the app polls its steps. */
    static Object notifyMember(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        String why = refusal(a, r, false);
        boolean known = false;
        for (Object o : list(map(data.get("appContent")).get("nayaxmachines")))
            known |= str(map(o), "nayaxMachineId").equals(r.p("nayaxid"));
        if (why.isEmpty() && !known) why = "This machine is not available right now.";
        if (!why.isEmpty()) return error(why);
        recordWash(a, r, r.p("nayaxid"));
        Map<String, Object> m = ok();
        m.put("transactionId", transaction(step("currentStep", "NOTIFY_SENT"), step("currentStep", "AUTHORIZATION_RECEIVED"),
                step("currentStep", "SALE_END_NOTIFICATION_RECEIVED")));
        return m;
    }

    // ------------------------------------------------------------ transactions that advance on each poll

    static Map<String, Object> step(String... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** A new transaction (FleetPaths.transaction): its steps are answered one per poll, the last one from then on. */
    @SafeVarargs
    static String transaction(Map<String, Object>... steps) {
        List<Object> answers = new ArrayList<>();
        for (Map<String, Object> step : steps) {
            Map<String, Object> m = ok();
            m.putAll(step);
            answers.add(m);
        }
        return str(FleetPaths.transaction(answers), "transactionId");
    }
}
