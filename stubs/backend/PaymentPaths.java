// Stand-in for the app's backend: wallet and card paths (OpenEdge, Stripe customer
// creation and card update, CardConnect/DRB; Nayax purchase; the OpenEdge hosted form page).
//
// The OpenEdge hosted form (/tmp/index.html on mobile-vendor.example) is a small page whose script
// posts the card to /tmp/tokenize.php and console.logs the answer, the JSON the app parses. Tokens
// it issues are kept in root.openEdgeTokens; openedgesavepaymenttoken accepts only those. Every card
// is declined (no token issued, nothing charged) unless a test calls Backend.setTakesCardPayments(true).
// A Nayax purchase takes the machine's vendPrice from the balance first and the rest from the
// stored card; its transaction (FleetPaths) advances NOTIFY_SENT -> AUTHORIZATION_RECEIVED ->
// SALE_RECEIVED on each status poll.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.State.*;

final class PaymentPaths {

    private PaymentPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on("/tmp/index.html", r -> new Backend.Reply(200, "text/html; charset=utf-8", FORM.getBytes(StandardCharsets.UTF_8)));
        Backend.on("/tmp/tokenize.php", PaymentPaths::tokenize);
        Backend.on(ws + "openedgesavepaymenttoken.php", PaymentPaths::saveOpenEdgeToken);
        Backend.on(ws + "openedgechargecustomerbalance.php", PaymentPaths::chargeBalance);
        Backend.on(ws + "stripecreatecustomerid.php", PaymentPaths::stripeCreateCustomer);
        Backend.on(ws + "stripeupdatecard.php", PaymentPaths::stripeUpdateCard);
        Backend.on(ws + "cardconnectgetdefaultaccount.php", r -> cardConnectAccounts(r, true));
        Backend.on(ws + "cardconnectgetaccounts.php", r -> cardConnectAccounts(r, false));
        Backend.on("/ws/drb/sitewatchupdatecard.php", PaymentPaths::drbUpdateCard);
        Backend.on("/ws/drb/patheonupdatecard.php", PaymentPaths::drbUpdateCard);
        Backend.on("/ws/nayax/notifypurchase.php", PaymentPaths::notifyPurchase);
    }

    static final String FORM = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
            + "<form id=\"card\"><input id=\"number\" placeholder=\"Card number\"><input id=\"expiry\" placeholder=\"MM/YY\">"
            + "<input id=\"cvv\" placeholder=\"CVV\"><button>Save Card</button></form><script>"
            + "document.getElementById('card').onsubmit = function (e) { e.preventDefault();"
            + " var v = function (id) { return document.getElementById(id).value; };"
            + " fetch('/tmp/tokenize.php', {method: 'POST', body: JSON.stringify({cardnumber: v('number'), expiry: v('expiry'), cvv: v('cvv')})})"
            + ".then(function (r) { return r.text(); }).then(function (t) { console.log(t); }); };"
            + "</script></body></html>";

    // ------------------------------------------------------------ OpenEdge

    /** The hosted form's tokenization: a Luhn-valid number gets a token, kept with its brand and mask. */
    static Object tokenize(Backend.Request r) {
        String number = r.p("cardnumber").replaceAll("\\s", "");
        if (!luhn(number)) return error("Please enter a valid card number.");
        if (!r.p("expiry").matches("(0[1-9]|1[0-2])/\\d\\d") || !r.p("cvv").matches("\\d{3,4}")) return error("Please check the expiry date and CVV.");
        if (!Backend.takesCardPayments) return error("Your card was declined.");
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("cardBrand", number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : number.startsWith("3") ? "AMEX" : "OTHER");
        card.put("cardMaskedNumber", "*".repeat(number.length() - 4) + number.substring(number.length() - 4));
        String token = "oe_" + next();
        section(root, "openEdgeTokens").put(token, card);
        Map<String, Object> m = ok();
        m.put("cardToken", token);
        m.putAll(card);
        return m;
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return sum % 10 == 0;
    }

    static Object saveOpenEdgeToken(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to save your card.");
        Map<String, Object> card = map(section(root, "openEdgeTokens").get(r.p("token")));
        if (card == null) return error("This card could not be saved. Please enter it again.");
        Map<String, Object> saved = map(copy(card));
        saved.put("token", r.p("token"));
        a.put("openEdgeCard", saved);
        return ok();
    }

    /** Charges the stored OpenEdge card (amount in cents) and loads amount + bonus on the wallet. */
    static Object chargeBalance(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to reload your wallet.");
        Map<String, Object> card = map(a.get("openEdgeCard"));
        if (str(card, "cardMaskedNumber").isEmpty()) return error("Please add a card to reload your wallet.");
        if (!Backend.takesCardPayments) return error("Your card was declined.");
        if (!r.p("amount").matches("\\d+") || Integer.parseInt(r.p("amount")) <= 0) return error("Please select a reload amount.");
        double loaded = Integer.parseInt(r.p("amount")) / 100.0 + number(r.p("bonus"));
        a.put("balance", money(number(a.get("balance")) + loaded));
        int n = next();
        Map<String, Object> m = ok();
        m.put("stripeChargeId", "ch_" + n);
        m.put("stripeBalanceTransactionId", "txn_" + n);
        return m;
    }

    // ------------------------------------------------------------ Stripe customer and card update

    static Object stripeCreateCustomer(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        if (location(r.p("locationid")) == null) return error("Unknown location");
        a.putIfAbsent("stripeCustomerId", "cus_" + str(a, "userId"));
        return ok();
    }

    /** source is a token of the Stripe stand-in, "tok_<brand>_<last4>_<MMYY>_<n>": it becomes the default card. */
    static Object stripeUpdateCard(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to update your card.");
        String[] t = r.p("source").split("_");
        if (t.length != 5 || !t[0].equals("tok") || !t[2].matches("\\d{4}") || !t[3].matches("\\d{4}"))
            return error("Your card could not be updated. Please enter it again.");
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id", "card_" + next());
        card.put("object", "card");
        card.put("brand", t[1].equals("visa") ? "Visa" : t[1].equals("mastercard") ? "MasterCard" : t[1].equals("americanexpress") ? "American Express" : t[1]);
        card.put("last4", t[2]);
        card.put("exp_month", String.valueOf(Integer.parseInt(t[3].substring(0, 2))));
        card.put("exp_year", "20" + t[3].substring(2));
        list(a.get("cards")).add(card);
        a.put("defaultCard", card.get("id"));
        return ok();
    }

    // ------------------------------------------------------------ CardConnect / DRB

    /** The account's CardConnect rows {accountId, accountType, defaultAccount, expirationDateTimeUTC, token}. */
    static Object cardConnectAccounts(Backend.Request r, boolean defaultOnly) {
        Map<String, Object> a = signedIn(r);
        List<Object> out = new ArrayList<>();
        if (a == null) return out;
        for (Object o : list(a.get("cardConnectAccounts")))
            if (!defaultOnly || "Y".equals(str(map(o), "defaultAccount"))) out.add(copy(o));
        return out;
    }

    static Object drbUpdateCard(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to update your card.");
        Map<String, Object> chosen = null;
        for (Object o : list(a.get("cardConnectAccounts")))
            if (str(map(o), "accountId").equals(r.p("acctid"))) chosen = map(o);
        if (chosen == null) return error("This card is not on your account.");
        for (Object o : list(a.get("cardConnectAccounts"))) map(o).put("defaultAccount", o == chosen ? "Y" : "N");
        return ok();
    }

    // ------------------------------------------------------------ Nayax purchase

    static Object notifyPurchase(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to use this machine.");
        Map<String, Object> machine = null;
        for (Object o : list(map(data.get("appContent")).get("nayaxmachines")))
            if (str(map(o), "nayaxMachineId").equals(r.p("nayaxid"))) machine = map(o);
        if (machine == null) return error("This machine is not available. Please select another one.");
        if (str(a, "defaultCard").isEmpty() && number(a.get("balance")) <= 0) return error("Please add a card to your account to use this machine.");
        // The sale is settled now, the balance first and the rest on the card; the status polls
        // (FleetPaths) step through to it.
        double price = number(machine.get("vendPrice")), balance = number(a.get("balance")), applied = Math.min(balance, price);
        if (applied < price && !Backend.takesCardPayments) return error("Your card was declined.");
        a.put("balance", money(balance - applied));
        List<Object> steps = new ArrayList<>();
        steps.add(FleetPaths.step("currentStep", "NOTIFY_SENT", ""));
        steps.add(FleetPaths.step("currentStep", "AUTHORIZATION_RECEIVED", ""));
        Map<String, Object> sale = FleetPaths.step("currentStep", "SALE_RECEIVED", "");
        sale.put("totalAmount", money(price));
        sale.put("chargeAmount", money(price - applied));
        sale.put("accountBalance", money(balance));
        sale.put("accountBalanceUpdated", money(balance - applied));
        steps.add(sale);
        Map<String, Object> m = ok();
        m.put("transactionId", FleetPaths.transaction(steps).get("transactionId"));
        return m;
    }
}
