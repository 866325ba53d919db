// Stand-in for the app's backend: the stamp card, the free reward and the kickback points card,
// and the referral codes. The account keeps stampCount, stamps[]
// (the location of each), rewardsRedeemed and referredBy; the staff security codes are
// data.stampCodes; the kickback cards (card number -> pin, lastName, transactions[]) are
// data.kickbackCards.
package backend;

import java.util.ArrayList;
import java.util.Map;

import static backend.State.*;

final class LoyaltyPaths {

    private LoyaltyPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "getstampcount.php", LoyaltyPaths::stampCount);
        Backend.on(ws + "validatestampcode.php", LoyaltyPaths::validateStampCode);
        Backend.on(ws + "redeemreward.php", LoyaltyPaths::redeemReward);
        Backend.on(ws + "redeemfreereward.php", LoyaltyPaths::redeemFreeReward);
        Backend.on(ws + "getkickbackpointstransactions.php", LoyaltyPaths::kickbackTransactions);
        Backend.on(ws + "validatereferralcode.php", LoyaltyPaths::validateReferralCode);
        Backend.on(ws + "processreferralcode.php", LoyaltyPaths::processReferralCode);
        Backend.on(ws + "processreferralcodepurchase.php", LoyaltyPaths::processReferralCode);
    }

    private static int stampsRequired() {
        return (int) number(map(map(data.get("appContent")).get("loyalty")).get("totalStampsRequired"));
    }

    // ------------------------------------------------------------ stamp card, free reward

    static Object stampCount(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (!appId().equals(r.p("appid")) || a == null) return error("Please sign in to see your stamp card.");
        Map<String, Object> m = ok();
        m.put("stampCount", (int) number(a.get("stampCount")));
        return m;
    }

    static Object validateStampCode(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (!appId().equals(r.p("appid")) || a == null) return error("Please sign in to collect stamps.");
        if (!list(data.get("stampCodes")).contains(r.p("stampcode"))) return error("That security code is not valid. Please ask an employee for the current code.");
        int stamps = (int) number(a.get("stampCount"));
        if (stamps >= stampsRequired()) return error("Your stamp card is full. Please redeem your reward first.");
        a.put("stampCount", stamps + 1);
        list(a.computeIfAbsent("stamps", k -> new ArrayList<Object>())).add(r.p("locationid"));
        return ok();
    }

    static Object redeemReward(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (!appId().equals(r.p("appid")) || a == null) return error("Please sign in to redeem your reward.");
        int stamps = (int) number(a.get("stampCount"));
        if (stamps < stampsRequired()) return error("You need " + (stampsRequired() - stamps) + " more stamps to redeem your reward.");
        a.put("stampCount", stamps - stampsRequired());
        a.put("rewardsRedeemed", (int) number(a.get("rewardsRedeemed")) + 1);
        return ok();
    }

    static Object redeemFreeReward(Backend.Request r) {
        Map<String, Object> a = account(r.p("email"));
        if (!appId().equals(r.p("appid")) || a == null) return error("Please sign in to redeem your free reward.");
        String id = str(map(map(data.get("appContent")).get("freereward")), "id");
        if (!id.equals(r.p("id")) || !"Y".equals(str(a, "freeRewardActive"))) return error("This free reward has already been redeemed.");
        a.put("freeRewardActive", "N");
        return ok();
    }

    // ------------------------------------------------------------ kickback points

    /** The card's transactions when the caller is signed in and the card, pin and last name match; else none. */
    static Object kickbackTransactions(Backend.Request r) {
        Map<String, Object> card = map(map(data.get("kickbackCards")).get(r.p("card")));
        if (signedIn(r) == null || card == null || !str(card, "pin").equals(r.p("pin"))
                || !str(card, "lastName").equalsIgnoreCase(r.p("lastname"))) return new ArrayList<>();
        return copy(card.get("transactions"));
    }

    // ------------------------------------------------------------ referral codes

    private static Map<String, Object> referrer(String code) {
        for (Object o : accounts().values())
            if (!code.isEmpty() && str(map(o), "referralCode").equalsIgnoreCase(code)) return map(o);
        return null;
    }

    static Object validateReferralCode(Backend.Request r) {
        Map<String, Object> from = referrer(r.p("referralcode"));
        if (from == null) return error("That referral code is not valid. Please check it and try again.");
        if (str(from, "email").equalsIgnoreCase(r.p("email"))) return error("You cannot use your own referral code.");
        Map<String, Object> a = account(r.p("email"));
        if (a != null && !str(a, "referredBy").isEmpty()) return error("You have already used a referral code.");
        return ok();
    }

    /** processreferralcode / processreferralcodepurchase: the referrer is credited once per new customer. */
    static Object processReferralCode(Backend.Request r) {
        Object invalid = validateReferralCode(r);
        if (Boolean.TRUE.equals(map(invalid).get("error"))) return invalid;
        Map<String, Object> from = referrer(r.p("referralcode"));
        Map<String, Object> a = account(r.p("email"));
        if (a != null) a.put("referredBy", str(from, "referralCode"));
        from.put("referralCount", String.valueOf((int) number(from.get("referralCount")) + 1));
        return ok();
    }
}
