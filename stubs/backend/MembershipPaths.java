// Stand-in for the app's backend: the car wash membership paths. The Stripe subscription, its
// order details and coupon codes (referral codes are LoyaltyPaths', the ZIP code WashClubPaths'), the
// member services and programs of a location, and a member's wash on a Nayax machine.
// A subscription bought makes the account a member (AppPaths reads account.subscriptions).
//
// State kept: account.subscriptions[{stripeSubscriptionId, planId, planName, monthlyAmount,
// locationId, source, billingZipCode, orderId, transactionId, couponCode}], account.couponsUsed[],
// account.referredBy, account.billingZipCode; Nayax transactions are FleetPaths.transaction()s.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.State.*;

final class MembershipPaths {

    private MembershipPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "stripesubscribecustomer.php", MembershipPaths::subscribe);
        Backend.on(ws + "savesubscriptiondetails.php", MembershipPaths::saveSubscription);
        Backend.on(ws + "validatecouponcode.php", r -> checkCoupon(r, false));
        Backend.on(ws + "processcouponcode.php", r -> checkCoupon(r, true));
        Backend.on(ws + "getcarwashservices.php", MembershipPaths::services);
        Backend.on(ws + "getcarwashprograms.php", r -> programs(service(r.p("locationid"), r.p("serviceid"))));
        Backend.on("/ws/nayax/notify.php", MembershipPaths::notifyNayax);
    }

    // ------------------------------------------------------------ Stripe subscription

    static Map<String, Object> plan(String planId) {
        for (Object o : list(map(data.get("appContent")).get("subscriptions")))
            if (str(map(o), "stripeSubscriptionPlanId").equals(planId)) return map(o);
        return null;
    }

    /** stripesubscribecustomer.php: a token (tok_brand_last4_...) adds its card; a card id must be the account's. */
    static Object subscribe(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        Map<String, Object> plan = plan(r.p("planid"));
        if (plan == null) return BooksPaths.subscribe(r);   // a pet wash plan
        if (location(r.p("locationid")) == null) return error("Please choose your car wash location first.");
        if (!list(a.get("subscriptions")).isEmpty()) return error("You already have an active membership.");
        // Every card is declined in this stub while Backend.takesCardPayments is false, whatever
        // card is sent; Stripe accepts or declines each card and charge on its own.
        if (!Backend.takesCardPayments) return error("Your card was declined.");
        String source = r.p("source");
        String[] token = source.split("_");
        // In this stub a source such as tok_visa_4242_x is read as tok_brand_last4 and saved as a
        // card whose id is card_visa_4242_x, brand Visa and last4 4242. Stripe tokens are opaque,
        // so Stripe never reads the brand, last four digits or card id from the token text.
        if (source.startsWith("tok_") && token.length >= 3) {
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("id", "card_" + source.substring(4));
            card.put("object", "card");
            card.put("brand", token[1].substring(0, 1).toUpperCase(Locale.US) + token[1].substring(1));
            card.put("last4", token[2]);
            list(a.get("cards")).add(card);
            a.put("defaultCard", card.get("id"));
            source = str(card, "id");
        } else if (!hasCard(a, source)) {
            return error("Your card was declined.");
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("stripeSubscriptionId", "sub_" + next());
        s.put("planId", r.p("planid"));
        s.put("planName", str(plan, "planName"));
        s.put("monthlyAmount", money(number(plan.get("monthlyAmountUSD"))));
        s.put("locationId", r.p("locationid"));
        s.put("source", source);
        s.put("billingZipCode", r.p("billingzipcode"));
        list(a.get("subscriptions")).add(s);
        Map<String, Object> m = ok();
        m.put("stripeSubscriptionId", s.get("stripeSubscriptionId"));
        return m;
    }

    static boolean hasCard(Map<String, Object> a, String id) {
        for (Object c : list(a.get("cards"))) if (!id.isEmpty() && str(map(c), "id").equals(id)) return true;
        return false;
    }

    /** savesubscriptiondetails.php: the order of the subscription just bought; a coupon lowers its price. */
    static Object saveSubscription(Backend.Request r) {
        if (!r.p("stripesubscriptionid").isEmpty()) return BooksPaths.saveSubscription(r);   // a pet wash plan
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        for (Object o : list(a.get("subscriptions"))) {
            Map<String, Object> s = map(o);
            if (!str(s, "planId").equals(r.p("planid")) || s.containsKey("orderId")) continue;
            s.put("orderId", r.p("orderid"));
            s.put("transactionId", r.p("transactionid"));
            s.put("couponCode", r.p("couponcode"));
            Map<String, Object> coupon = coupon(r.p("couponcode"));
            if (coupon != null) {
                double price = number(s.get("monthlyAmount"));
                double off = coupon.containsKey("percentOff") ? price * number(coupon.get("percentOff")) / 100 : number(coupon.get("amountOff"));
                s.put("monthlyAmount", money(Math.max(0, price - off)));
            }
            return ok();
        }
        return error("No subscription to save");
    }

    // ------------------------------------------------------------ coupon and referral codes

    static Map<String, Object> coupon(String code) {
        for (Object o : list(data.get("coupons")))
            if (!code.isEmpty() && str(map(o), "couponCode").equalsIgnoreCase(code)) return map(o);
        return null;
    }

    /** A coupon the stand-in holds, for its source, once per account; process marks it used. */
    static Object checkCoupon(Backend.Request r, boolean process) {
        Map<String, Object> coupon = coupon(r.p("couponcode"));
        if (coupon == null) return error("Sorry, that coupon code is not valid.");
        if (!str(coupon, "source").equals(r.p("source"))) return error("Sorry, that coupon code cannot be used for this purchase.");
        Map<String, Object> a = account(r.p("email"));
        if (a == null) return error("Please sign in again.");
        List<Object> used = list(a.computeIfAbsent("couponsUsed", k -> new ArrayList<Object>()));
        if (used.contains(str(coupon, "couponCode"))) return error("Sorry, you have already used that coupon code.");
        if (process) used.add(str(coupon, "couponCode"));
        return ok();
    }

    // ------------------------------------------------------------ member services

    static Map<String, Object> service(String locationId, String serviceId) {
        for (Object o : list(data.get("memberServices"))) {
            Map<String, Object> s = map(o);
            if (str(s, "serviceId").equals(serviceId) && list(s.get("locationIds")).contains(locationId)) return s;
        }
        return null;
    }

    /** getcarwashservices.php: the location's services; a one-program service carries its program. */
    static Object services(Backend.Request r) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(data.get("memberServices"))) {
            Map<String, Object> s = map(o);
            if (!list(s.get("locationIds")).contains(r.p("locationid"))) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : new String[] {"serviceId", "serviceName", "checkRestrictions", "comingSoon"}) row.put(k, str(s, k));
            List<Object> programs = list(s.get("programs"));
            row.put("programCount", String.valueOf(programs.size()));
            Map<String, Object> first = programs.isEmpty() ? null : map(programs.get(0));
            for (String k : new String[] {"programId", "programName", "activationMethod", "nayaxMachineId"}) row.put(k, str(first, k));
            out.add(row);
        }
        return out;
    }

    static Object programs(Map<String, Object> service) {
        return service == null ? new ArrayList<>() : copy(service.get("programs"));
    }

    // ------------------------------------------------------------ Nayax

    /** notify.php: a member's wash on the machine of a program at the location; answers a transaction id. */
    static Object notifyNayax(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (a == null || list(a.get("subscriptions")).isEmpty()) return error("An active membership is required to start a member wash.");
        Map<String, Object> program = null;
        for (Object o : list(programs(service(r.p("locationid"), r.p("serviceid")))))
            if (str(map(o), "programId").equals(r.p("programid")) && str(map(o), "nayaxMachineId").equals(r.p("nayaxid"))) program = map(o);
        if (program == null) return error("This machine is not available at your location.");
        List<Object> steps = new ArrayList<>();
        for (String step : new String[] {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SALE_END_NOTIFICATION_RECEIVED"})
            steps.add(FleetPaths.step("currentStep", step, ""));
        Map<String, Object> m = ok();
        m.put("transactionId", FleetPaths.transaction(steps).get("transactionId"));
        return m;
    }
}
