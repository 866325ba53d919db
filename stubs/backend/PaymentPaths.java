// Stand-in for the app's backend: wallet and card paths (gaps/backend.md §1.3 OpenEdge, Stripe customer
// creation and card update, CardConnect/DRB; §1.9 Nayax purchase; §4 the OpenEdge hosted form page).
//
// The OpenEdge hosted form (/tmp/index.html on mobile-vendor.example) is a small page whose script
// posts the card to /tmp/tokenize.php and console.logs the answer, the JSON the app parses. Tokens
// it issues are kept in root.openEdgeTokens; openedgesavepaymenttoken accepts only those. A card
// ending 0002 (the processors' test card 4000 0000 0000 0002) is declined when charged.
// Nayax transactions are kept in root.nayaxTransactions {id -> {email, price, step, ...}}; each
// status poll advances NOTIFY_SENT -> AUTHORIZATION_RECEIVED -> SALE_RECEIVED, where the machine's
// vendPrice is taken from the balance first and the rest from the stored card.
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
        Backend.on(ws + "saveorderdetails.php", PaymentPaths::saveOrder);
        Backend.on(ws + "stripecreatecustomerid.php", PaymentPaths::stripeCreateCustomer);
        Backend.on(ws + "stripeupdatecard.php", PaymentPaths::stripeUpdateCard);
        Backend.on(ws + "cardconnectgetdefaultaccount.php", r -> cardConnectAccounts(r, true));
        Backend.on(ws + "cardconnectgetaccounts.php", r -> cardConnectAccounts(r, false));
        Backend.on("/ws/drb/sitewatchupdatecard.php", PaymentPaths::drbUpdateCard);
        Backend.on("/ws/drb/patheonupdatecard.php", PaymentPaths::drbUpdateCard);
        Backend.on("/ws/nayax/notifypurchase.php", PaymentPaths::notifyPurchase);
        Backend.on("/ws/nayax/gettransactionstatus.php", PaymentPaths::nayaxStatus);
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
        if (str(card, "cardMaskedNumber").endsWith("0002")) return error("Your card was declined.");
        if (!r.p("amount").matches("\\d+") || Integer.parseInt(r.p("amount")) <= 0) return error("Please select a reload amount.");
        double loaded = Integer.parseInt(r.p("amount")) / 100.0 + number(r.p("bonus"));
        a.put("balance", money(number(a.get("balance")) + loaded));
        int n = next();
        Map<String, Object> m = ok();
        m.put("stripeChargeId", "ch_" + n);
        m.put("stripeBalanceTransactionId", "txn_" + n);
        return m;
    }

    /** Records the order on the account (both the wallet-reload and the food-order variants). */
    static Object saveOrder(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        list(a.computeIfAbsent("orders", k -> new ArrayList<Object>())).add(new LinkedHashMap<String, Object>(r.params));
        return ok();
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

    // ------------------------------------------------------------ Nayax purchase (§1.9)

    static Object notifyPurchase(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again to use this machine.");
        Map<String, Object> machine = null;
        for (Object o : list(map(data.get("appContent")).get("nayaxmachines")))
            if (str(map(o), "nayaxMachineId").equals(r.p("nayaxid"))) machine = map(o);
        if (machine == null) return error("This machine is not available. Please select another one.");
        if (str(a, "defaultCard").isEmpty() && number(a.get("balance")) <= 0) return error("Please add a card to your account to use this machine.");
        Map<String, Object> t = new LinkedHashMap<>();
        String id = "NX-" + next();
        t.put("email", str(a, "email"));
        t.put("nayaxId", r.p("nayaxid"));
        t.put("price", number(machine.get("vendPrice")));
        t.put("step", 0);
        section(root, "nayaxTransactions").put(id, t);
        Map<String, Object> m = ok();
        m.put("transactionId", id);
        return m;
    }

    static final String[] STEPS = {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SALE_RECEIVED"};

    /** Each poll moves the transaction one step; the sale settles once, later polls repeat it. */
    static Object nayaxStatus(Backend.Request r) {
        Map<String, Object> t = map(section(root, "nayaxTransactions").get(r.p("id")));
        if (t == null) return error("Unknown transaction");
        int step = Math.min((int) number(t.get("step")), STEPS.length - 1);
        t.put("step", step + 1);
        if (STEPS[step].equals("SALE_RECEIVED") && !t.containsKey("totalAmount")) {
            Map<String, Object> a = account(str(t, "email"));
            double price = number(t.get("price")), balance = number(a.get("balance"));
            double applied = Math.min(balance, price);
            a.put("balance", money(balance - applied));
            t.put("totalAmount", money(price));
            t.put("chargeAmount", money(price - applied));
            t.put("accountBalance", money(balance));
            t.put("accountBalanceUpdated", money(balance - applied));
        }
        Map<String, Object> m = ok();
        m.put("currentStep", STEPS[step]);
        m.put("responseMessage", "");
        for (String k : new String[] {"totalAmount", "chargeAmount", "accountBalance", "accountBalanceUpdated"})
            if (t.containsKey(k)) m.put(k, t.get(k));
        return m;
    }
}
