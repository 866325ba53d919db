package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** The wash club: a member's vehicles and plans, plan choice and change, member wash activation. */
public class CarWashMemberClubTest extends AppTest {

    static final String EMAIL = "member@brarivio.example";
    static final String K = "com.brarivio.BrariVio.KEY_";

    @SuppressWarnings("unchecked")
    static Map<String, Object> washClubContent() {
        return (Map<String, Object>) ((Map<String, Object>) Backend.data().get("appContent")).get("carwashmembership");
    }

    static Fragment shown(TabsActivity tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the row of a list whose text view shows the text. */
    static void clickRow(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) row(list, i).findViewById(textId)).getText().toString().equals(text)) {
                row(list, i).performClick();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(K + keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Looks a plan up in the POS (DRB SiteWatch) by plate, state and card. */
    static CarWashMemberClubLprPlateEntryFragment findPlan(TabsActivity tabs, String plate, String state, String last4) {
        CarWashMemberClubLprPlateEntryFragment entry = display(tabs, "CarWashMemberClubLprPlateEntry", params());
        View view = entry.getView();
        view.findViewById(R.id.text_license_plate_state_code).performClick();
        clickRow(latestDialog().findViewById(R.id.listview_license_plate_states), R.id.text_license_plate_state_name, state);
        ((EditText) view.findViewById(R.id.input_lpr_plate_number)).setText(plate);
        ((EditText) view.findViewById(R.id.input_credit_card_last_four)).setText(last4);
        assertTrue(view.findViewById(R.id.button_car_wash_member_club_lpr_plate_number_continue).isEnabled());
        view.findViewById(R.id.button_car_wash_member_club_lpr_plate_number_continue).performClick();
        waitUntil(() -> !Backend.requests("/ws/drb/sitewatchfindplan.php").isEmpty() && latestDialog().isShowing() && latestDialog().findViewById(R.id.listview_license_plate_states) == null);
        return entry;
    }

    /** A signed-up member at L1 whose POS membership (plate WASH42, Texas) is linked; the summary shows. */
    static TabsActivity member() {
        washClubContent().put("memberPosType", "drb_sitewatch");
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "More");
        findPlan(tabs, "WASH 42", "Texas", "4242");
        assertEquals("Success!", String.valueOf(shadowOf(latestDialog()).getTitle()));
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> shown(tabs) instanceof CarWashMemberClubSummaryFragment
                && shown(tabs).getView().findViewById(R.id.listview_vehicles_plans).getVisibility() == View.VISIBLE);
        return tabs;
    }

    @Test
    public void aPlanFoundByPlateAndStateIsLinkedAndTheSummaryListsTheVehicleAndPlan() {
        TabsActivity tabs = member();
        View summary = shown(tabs).getView();
        ListView plans = summary.findViewById(R.id.listview_vehicles_plans);
        assertEquals(1, plans.getAdapter().getCount());
        View plan = row(plans, 0);
        assertEquals("Honda Civic Red", text(plan, R.id.text_vehicle_description));
        assertTrue(text(plan, R.id.text_license_plate_number).endsWith("# WASH42 (TX)"));
        assertEquals("Premium Wash Club", text(plan, R.id.text_membership_plan));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.image_selected_checkmark).getVisibility());
        assertTrue(summary.findViewById(R.id.button_car_wash_member_club_start_washing).isEnabled());
        assertEquals("Y", prefs().getString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }
}
