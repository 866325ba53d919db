// Stand-in for the app's backend: fleet account paths, the fleet wash
// activations at the bay and on a Nayax machine. A fleet member is an account whose
// email a fleet account of data.fleet.accounts lists; what a member's wash costs is charged to the
// fleet account (root.fleetCharges); the wash codes it made are held in root.washCodes until used.
// Activations get a transaction (root.transactions) whose status advances on each poll (advance);
// a timer started at a bay is kept from its start (root.timers).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.State.*;

final class FleetPaths {

    private FleetPaths() {}

    static void register() {
        Backend.on("/ws/mobile/getcarwashservicesfleet.php", FleetPaths::services);
        Backend.on("/ws/mobile/getcarwashprogramsfleet.php", FleetPaths::programs);
        Backend.on("/ws/mobile/getcarwashcodefleet.php", FleetPaths::washCode);
        Backend.on("/ws/exacta/gettransactionstatus.php", FleetPaths::washCodeStatus);
        for (String pos : new String[] {"iotdevice/automaticwashactivation", "washddi/automaticwashactivation",
                "quest/automaticwashactivation", "tunneldevice"})
            Backend.on("/ws/" + pos + "/processrequestfleet.php", FleetPaths::activate);
        Backend.on("/ws/exacta/washbaytriggerfleet.php", FleetPaths::trigger);
        Backend.on("/ws/unitec/washbaytriggerfleet.php", FleetPaths::trigger);
        Backend.on("/ws/iotdevice/timeractivation/processrequestfleet.php", FleetPaths::startTimer);
        Backend.on("/ws/nayax/notifyfleet.php", FleetPaths::notifyNayax);
        Backend.on("/ws/nayax/gettransactionstatus.php", r -> status(r, "currentStep", "CANCEL_RECEIVED"));
    }

    // ------------------------------------------------------------ members (app content)

    static Map<String, Object> fleet() { return map(data.get("fleet")); }

    /** The fleet account that lists the email, or null. */
    static Map<String, Object> fleetAccount(String email) {
        for (Object o : list(fleet().get("accounts")))
            for (Object m : list(map(o).get("members")))
                if (String.valueOf(m).equalsIgnoreCase(email.trim())) return map(o);
        return null;
    }

    /** getappcontent.php: carwashfleet of the caller's account. */
    static void appContent(Map<String, Object> ac, Map<String, Object> account) {
        Map<String, Object> f = fleetAccount(str(account, "email"));
        if (f == null) return;
        Map<String, Object> content = section(ac, "carwashfleet");
        content.put("activeMember", "Y");
        content.put("fleetAccountId", str(f, "fleetAccountId"));
        content.put("companyName", str(f, "companyName"));
    }

    /** The signed-in caller's fleet account, or null. */
    static Map<String, Object> member(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        return a == null ? null : fleetAccount(str(a, "email"));
    }

    static Map<String, Object> program(String id) {
        for (Object o : list(fleet().get("programs")))
            if (str(map(o), "programId").equals(id)) return map(o);
        return null;
    }

    static void charge(Map<String, Object> f, String email, Map<String, Object> program, double amount) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("fleetAccountId", str(f, "fleetAccountId"));
        c.put("email", email);
        c.put("programId", str(program, "programId"));
        c.put("amount", money(amount));
        list(root.computeIfAbsent("fleetCharges", k -> new ArrayList<Object>())).add(c);
    }

    // ------------------------------------------------------------ services, programs, wash codes

    static Object services(Backend.Request r) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> f = member(r);
        if (f == null || !str(f, "fleetAccountId").equals(r.p("fleetaccountid")) || location(r.p("locationid")) == null) return out;
        for (Object s : list(fleet().get("services"))) {
            Map<String, Object> row = map(copy(s));
            List<Object> programs = programsOf(str(row, "serviceId"));
            row.put("programCount", String.valueOf(programs.size()));
            if (programs.size() == 1)
                for (Map.Entry<String, Object> e : map(programs.get(0)).entrySet()) row.putIfAbsent(e.getKey(), e.getValue());
            out.add(row);
        }
        return out;
    }

    static List<Object> programsOf(String serviceId) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(fleet().get("programs")))
            if (str(map(o), "serviceId").equals(serviceId)) out.add(copy(o));
        return out;
    }

    static Object programs(Backend.Request r) {
        for (Object o : list(fleet().get("accounts")))
            if (str(map(o), "fleetAccountId").equals(r.p("fleetaccountid")) && location(r.p("locationid")) != null)
                return programsOf(r.p("serviceid"));
        return new ArrayList<>();
    }

    /** A wash code for the kiosk; with a pre-authorization amount the wash is timed by a transaction. */
    static Object washCode(Backend.Request r) {
        Map<String, Object> f = member(r);
        Map<String, Object> program = program(r.p("programid"));
        if (f == null) return error("Your account is not linked to an active fleet account. Please contact your fleet manager.");
        if (program == null || !str(program, "serviceId").equals(r.p("serviceid")) || location(r.p("locationid")) == null)
            return error("This wash is not available at this location.");
        Map<String, Object> code = new LinkedHashMap<>();
        code.put("washCode", String.valueOf(10000 + next() * 7 % 90000));
        code.put("barcodeValue", "F" + code.get("washCode"));
        code.put("transactionId", "");
        if (!r.p("preauthamount").isEmpty()) {
            List<Object> steps = new ArrayList<>();
            for (String complete : new String[] {"N", "N", "Y"}) steps.add(step("transactionComplete", complete, ""));
            Map<String, Object> t = transaction(steps);
            t.put("email", r.p("email"));
            t.put("programId", str(program, "programId"));
            t.put("preAuthorizationAmount", r.p("preauthamount"));
            t.put("startedAt", System.currentTimeMillis());
            t.put("washCode", code.get("washCode"));
            code.put("transactionId", t.get("transactionId"));
        } else {
            charge(f, r.p("email"), program, number(program.get("price")));
        }
        section(root, "washCodes").put(str(code, "washCode"), new LinkedHashMap<>(code));
        Map<String, Object> m = ok();
        m.putAll(code);
        return m;
    }

    /** exacta/gettransactionstatus.php: the timed wash ends on the third poll, charged per started minute up to the pre-authorization. */
    static Object washCodeStatus(Backend.Request r) {
        Map<String, Object> t = map(section(root, "transactions").get(r.p("id")));
        if (t == null || !t.containsKey("washCode")) {
            Map<String, Object> m = error("Transaction not found.");
            m.put("transactionComplete", "N");
            return m;
        }
        Map<String, Object> s = advance(t);
        if ("Y".equals(str(s, "transactionComplete")) && !t.containsKey("totalAmount")) {
            Map<String, Object> program = program(str(t, "programId"));
            long minutes = Math.max(1, (System.currentTimeMillis() - (long) number(t.get("startedAt")) + 59999) / 60000);
            double total = Math.min(number(t.get("preAuthorizationAmount")), minutes * number(program.get("perMinute")));
            t.put("totalAmount", money(total));
            charge(fleetAccount(str(t, "email")), str(t, "email"), program, total);
            map(root.get("washCodes")).remove(str(t, "washCode"));
        }
        if (t.containsKey("totalAmount")) s.put("totalAmount", str(t, "totalAmount"));
        return s;
    }

    // ------------------------------------------------------------ transactions

    static Map<String, Object> step(String key, String value, String message) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put(key, value);
        s.put("responseMessage", message);
        return s;
    }

    /** A new transaction with the answers of its polls, first to last. */
    static Map<String, Object> transaction(List<Object> steps) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("transactionId", "T" + next());
        t.put("steps", steps);
        t.put("at", 0);
        section(root, "transactions").put(str(t, "transactionId"), t);
        return t;
    }

    /** A transaction's status advances on each poll: answers the current step, then moves on (the last step stays). */
    static Map<String, Object> advance(Map<String, Object> t) {
        List<Object> steps = list(t.get("steps"));
        int at = (int) number(t.get("at"));
        t.put("at", Math.min(at + 1, steps.size() - 1));
        return map(copy(steps.get(at)));
    }

    /** A status path: the transaction's next step; an id the stand-in does not hold ends as the given final step. */
    static Object status(Backend.Request r, String key, String end) {
        Map<String, Object> t = map(section(root, "transactions").get(r.p("id")));
        return t != null ? advance(t) : step(key, end, "Transaction not found.");
    }

    // ------------------------------------------------------------ activation at the bay

    /** Why the caller cannot wash this program at this bay, or null. */
    static String refusal(Backend.Request r, Map<String, Object> f, Map<String, Object> program) {
        if (f == null) return "Your account is not linked to an active fleet account. Please contact your fleet manager.";
        if (program == null) return "This wash is not available at this location.";
        for (Object b : list(fleet().get("bays")))
            if (str(map(b), "qrCodeId").equals(r.p("qrcodeid")) && str(map(b), "locationId").equals(r.p("locationid"))) return null;
        return "This QR code is not recognized at this location. Please scan the code posted at the wash bay.";
    }

    static Object answer(boolean error, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("responseMessage", message);
        return m;
    }

    static Object activate(Backend.Request r) {
        Map<String, Object> f = member(r);
        Map<String, Object> program = program(r.p("programid"));
        String refusal = refusal(r, f, program);
        if (refusal != null) return answer(true, refusal);
        charge(f, r.p("email"), program, number(program.get("price")));
        return answer(false, "Your " + str(program, "programName") + " is activated. Please pull forward into the bay.");
    }

    static Object trigger(Backend.Request r) {
        Map<String, Object> f = member(r);
        Map<String, Object> program = program(r.p("programid"));
        String refusal = refusal(r, f, program);
        if (refusal != null) return answer(true, refusal);
        List<Object> steps = new ArrayList<>();
        steps.add(step("transactionComplete", "N", "Contacting the wash bay..."));
        steps.add(step("transactionComplete", "N", "Starting your " + str(program, "programName") + "..."));
        Map<String, Object> done = step("transactionComplete", "Y", "Your " + str(program, "programName") + " has started. Please pull forward.");
        done.put("washActivationSuccess", "Y");
        steps.add(done);
        charge(f, r.p("email"), program, number(program.get("price")));
        Map<String, Object> m = map(answer(false, "Contacting the wash bay..."));
        m.put("transactionId", transaction(steps).get("transactionId"));
        return m;
    }

    /** timeractivation/processrequestfleet.php: a per-minute program counts up (U) until stopped; others are done (D). */
    static Object startTimer(Backend.Request r) {
        Map<String, Object> f = member(r);
        Map<String, Object> program = program(r.p("programid"));
        String refusal = refusal(r, f, program);
        Map<String, Object> timers = section(root, "timers");
        if (refusal == null && timers.containsKey(r.p("transactionid"))) refusal = "This timer is already running.";
        Map<String, Object> m = map(answer(refusal != null, refusal != null ? refusal : "Your bay is on. The timer has started."));
        m.put("timerMode", refusal != null ? "" : str(program, "perMinute").isEmpty() ? "D" : "U");
        if (refusal != null) return m;
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("email", r.p("email"));
        t.put("programId", str(program, "programId"));
        t.put("qrCodeId", r.p("qrcodeid"));
        t.put("startedAt", System.currentTimeMillis());
        t.put("running", "U".equals(m.get("timerMode")));
        timers.put(r.p("transactionid"), t);
        return m;
    }

    // ------------------------------------------------------------ Nayax machine

    static Object notifyNayax(Backend.Request r) {
        Map<String, Object> f = member(r);
        Map<String, Object> program = program(r.p("programid"));
        if (f == null) return error("Your account is not linked to an active fleet account. Please contact your fleet manager.");
        if (program == null || !str(program, "nayaxMachineId").equals(r.p("nayaxid")) || location(r.p("locationid")) == null)
            return error("This machine is not available. Please choose another one.");
        List<Object> steps = new ArrayList<>();
        steps.add(step("currentStep", "NOTIFY_SENT", ""));
        steps.add(step("currentStep", "AUTHORIZATION_RECEIVED", ""));
        Map<String, Object> sale = step("currentStep", "SALE_RECEIVED", "");
        sale.put("chargeAmount", money(number(program.get("price"))));
        steps.add(sale);
        charge(f, r.p("email"), program, number(program.get("price")));
        Map<String, Object> m = ok();
        m.put("transactionId", transaction(steps).get("transactionId"));
        return m;
    }
}
