// Stand-in for the app's backend: account and settings paths, the payment
// customer look-ups (stripegetcustomer, openedgegetcustomer, monerisgetcustomer),
// location groups and reminders. Notifications are rows of the app content and of the account.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.State.*;

final class AccountPaths {

    private AccountPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "accountsignup.php", AccountPaths::signUp);
        Backend.on(ws + "deleteaccount.php", AccountPaths::deleteAccount);
        Backend.on(ws + "updatepushnotificationsetting.php", AccountPaths::pushSetting);
        Backend.on(ws + "updatetextmessagesetting.php", AccountPaths::textSetting);
        Backend.on(ws + "stripegetcustomer.php", AccountPaths::stripeCustomer);
        Backend.on(ws + "openedgegetcustomer.php", AccountPaths::openEdgeCustomer);
        Backend.on(ws + "monerisgetcustomer.php", AccountPaths::monerisCustomer);
        Backend.on(ws + "getlocationgroups.php", AccountPaths::locationGroups);
        Backend.on(ws + "getappointments.php", AccountPaths::appointments);
        Backend.on(ws + "addappointment.php", AccountPaths::addAppointment);
        Backend.on(ws + "editappointment.php", AccountPaths::editAppointment);
        Backend.on(ws + "deleteappointment.php", AccountPaths::deleteAppointment);
    }

    // ------------------------------------------------------------ account & settings

    static Object signUp(Backend.Request r) {
        if (!appId().equals(r.p("appid"))) return error("Unknown app");
        String email = r.p("email").trim();
        String password = r.p("password").trim();
        boolean lastNameRequired = "Y".equals(str(map(map(data.get("appContent")).get("app")), "lastNameRequired"));
        if (r.p("firstname").trim().isEmpty()) return error("Please enter your first name.");
        if (lastNameRequired && r.p("lastname").trim().isEmpty()) return error("Please enter your last name.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Please enter a valid email address.");
        if (password.length() < 4) return error("The password must have at least 4 characters.");
        if (account(email) != null) return error("An account with this email address already exists.");

        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("email", email);
        fields.put("password", password);
        fields.put("firstName", r.p("firstname").trim());
        fields.put("lastName", r.p("lastname").trim());
        fields.put("birthday", r.p("birthday"));
        fields.put("phoneNumber", r.p("phone").isEmpty() ? null : r.p("phone"));
        fields.put("locationId", r.p("locationid"));
        fields.put("deviceId", r.p("deviceid"));
        fields.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
        int n = next();
        fields.put("userId", "U" + n);
        fields.put("referralCode", "BV" + n);
        Map<String, Object> a = newAccount(fields);
        accounts().put(email.toLowerCase(), a);
        Map<String, Object> d = device(r.p("deviceid"));
        if (d != null) d.put("email", email);

        Map<String, Object> m = ok();
        m.put("accessToken", str(a, "accessToken"));
        m.put("userId", str(a, "userId"));
        return m;
    }

    static Object deleteAccount(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to delete your account.");
        accounts().remove(str(a, "email").toLowerCase());
        for (Object o : devices().values())
            if (str(map(o), "email").equalsIgnoreCase(str(a, "email"))) map(o).put("email", "");
        return ok();
    }

    static Object pushSetting(Backend.Request r) {
        String enabled = r.p("enabled");
        if (!enabled.equals("Y") && !enabled.equals("N")) return error("Invalid setting");
        Map<String, Object> d = device(r.p("deviceid"));
        if (d == null) return error("Unknown device");
        d.put("enablePushNotifications", enabled);
        return ok();
    }

    static Object textSetting(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        a.put("textMessages", r.p("enabled"));
        return ok();
    }

    // ------------------------------------------------------------ customer look-ups

    /** A Stripe-shaped customer: default_source and sources.data[] {id, brand, last4}. */
    static Object stripeCustomer(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        Map<String, Object> sources = new LinkedHashMap<>();
        sources.put("object", "list");
        sources.put("data", a == null ? new ArrayList<>() : copy(a.get("cards")));
        Map<String, Object> c = ok();
        c.put("object", "customer");
        c.put("id", a == null ? "" : "cus_" + str(a, "userId"));
        c.put("email", r.p("email"));
        c.put("default_source", a == null ? "" : str(a, "defaultCard"));
        c.put("sources", sources);
        return c;
    }

    static Object openEdgeCustomer(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        Map<String, Object> card = a == null ? null : map(a.get("openEdgeCard"));
        Map<String, Object> c = ok();
        c.put("email", r.p("email"));
        c.put("cardBrand", str(card, "cardBrand"));
        c.put("cardMaskedNumber", str(card, "cardMaskedNumber"));
        return c;
    }

    static Object monerisCustomer(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        Map<String, Object> c = ok();
        c.put("email", r.p("email"));
        c.put("customerId", a == null ? "" : "mon_" + str(a, "userId"));
        return c;
    }

    // ------------------------------------------------------------ locations, reminders

    static Object locationGroups(Backend.Request r) {
        List<Object> out = new ArrayList<>();
        for (Object g : list(data.get("locationGroups"))) {
            Map<String, Object> row = map(copy(g));
            int count = 0;
            for (Object l : locations()) if (str(map(l), "groupId").equals(str(row, "groupId"))) count++;
            row.put("locationCount", String.valueOf(count));
            out.add(row);
        }
        return out;
    }

    private static List<Object> appointmentsOf(String email) {
        Map<String, Object> all = map(root.get("appointments"));
        return list(all.computeIfAbsent(email.trim().toLowerCase(), k -> new ArrayList<Object>()));
    }

    static Object appointments(Backend.Request r) {
        List<Object> out = list(copy(appointmentsOf(r.p("email"))));
        out.sort((x, y) -> Double.compare(number(map(x).get("appointmentDateTimeUTC")), number(map(y).get("appointmentDateTimeUTC"))));
        return out;
    }

    private static Map<String, Object> find(List<Object> list, String dateTimeUtc) {
        for (Object o : list) if (str(map(o), "appointmentDateTimeUTC").equals(dateTimeUtc)) return map(o);
        return null;
    }

    private static String fill(Map<String, Object> ap, Backend.Request r) {
        if (!r.p("appointmentdatetimeutc").matches("\\d+") || !r.p("transmitdatetimeutc").matches("\\d+"))
            return "Invalid date";
        ap.put("appointmentDate", r.p("appointmentdate"));
        ap.put("appointmentTime", r.p("appointmenttime"));
        ap.put("appointmentDateTimeUTC", r.p("appointmentdatetimeutc"));
        ap.put("transmitDateTimeUTC", r.p("transmitdatetimeutc"));
        ap.put("locationId", r.p("locationid"));
        return null;
    }

    static Object addAppointment(Backend.Request r) {
        List<Object> list = appointmentsOf(r.p("email"));
        if (find(list, r.p("appointmentdatetimeutc")) != null) return error("You already have an appointment at this time.");
        Map<String, Object> ap = new LinkedHashMap<>();
        String problem = fill(ap, r);
        if (problem != null) return error(problem);
        list.add(ap);
        return ok();
    }

    static Object editAppointment(Backend.Request r) {
        Map<String, Object> ap = find(appointmentsOf(r.p("email")), r.p("initialappointmentdatetimeutc"));
        if (ap == null) return error("Appointment not found");
        Map<String, Object> changed = new LinkedHashMap<>(ap);
        String problem = fill(changed, r);
        if (problem != null) return error(problem);
        ap.putAll(changed);
        return ok();
    }

    static Object deleteAppointment(Backend.Request r) {
        List<Object> list = appointmentsOf(r.p("userid"));
        Map<String, Object> ap = find(list, r.p("datetimeutc"));
        if (ap == null) return error("Appointment not found");
        list.remove(ap);
        return ok();
    }
}
