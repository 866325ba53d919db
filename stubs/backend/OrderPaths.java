// Stand-in for the app's backend: food and drink orders and the food and drink club
// (with saveorderdetails); the referral codes are LoyaltyPaths'.
// The menu itself is appContent.menu / menuOptions of the data file; updatebalance is in AppPaths.
// Orders are kept in the account: orders[{orderId, orderAmount, chargeAmount, itemCount,
// description, locationId, pickupTimeUTC, items[], ...}]; plans in foodDrinkPlans[].
package backend;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.State.*;

final class OrderPaths {

    private OrderPaths() {}

    static void register() {
        String ws = "/ws/mobile/";
        Backend.on(ws + "saveorderdetails.php", OrderPaths::saveOrder);
        Backend.on(ws + "getuserfooddrinkplans.php", r -> {
            Map<String, Object> a = signedIn(r);
            return a == null ? error("Please sign in again.") : copy(list(a.get("foodDrinkPlans")));
        });
    }

    /** saveorderdetails.php: keeps the order (every field sent, orderitems parsed) in the signed-in account. */
    static Object saveOrder(Backend.Request r) {
        Map<String, Object> a = signedIn(r);
        if (a == null) return error("Please sign in again.");
        if (r.p("orderid").isEmpty()) return error("Missing order id");
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderId", r.p("orderid"));
        order.put("orderAmount", money(number(r.p("orderamount"))));
        order.put("chargeAmount", money(number(r.p("chargeamount"))));
        order.put("itemCount", r.p("itemcount"));
        order.put("description", r.p("description"));
        order.put("locationId", r.p("locationid"));
        order.put("pickupTimeUTC", r.p("pickuptimeutc"));
        for (String k : new String[] {"bonus", "balanceamount", "balanceamountupdated", "couponcode", "stripechargeid"})
            if (r.params.containsKey(k)) order.put(k, r.p(k));
        List<Object> items = r.p("orderitems").isEmpty() ? new ArrayList<>()
                : Backend.GSON.fromJson(r.p("orderitems"), new TypeToken<List<Object>>() { }.getType());
        order.put("items", items);
        if (!(a.get("orders") instanceof List)) a.put("orders", new ArrayList<Object>());
        list(a.get("orders")).add(order);
        Map<String, Object> m = ok();
        m.put("orderId", r.p("orderid"));
        return m;
    }
}
