/*
 * Drives the Reminder screen as a signed-up user: it adds an appointment through the date and time
 * picker dialog, edits it and deletes it, and checks both the list rows and the appointments the
 * backend stores. Each test first calls openReminders, which starts the tabs, signs up with EMAIL
 * and waits for the empty-list message; pick then fills and confirms whichever dialog opened last.
 * The second test reads the add-appointment request back and compares its epoch-millisecond fields
 * with the local date and time that were picked. The third test checks that a past date brings an
 * "Invalid Date" dialog and sends no request.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.ContentScreensTest.answer;
import static com.brarivio.BrariVio.fragments.ContentScreensTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.Backend;

public class ReminderFragmentTest extends AppTest {

    static final String EMAIL = "reminders@brarivio.example";
    /**
     * Read once from the clock when the class loads, so a picked date in NEXT_YEAR is always in
     * the future and NEXT_YEAR - 2 is always in the past.
     */
    static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /** Signs up from the Reminder screen (as its sign-in hand-off would) and waits for the empty list. */
    static View openReminders() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "Reminder");
        View view = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Waits for the error text to become visible and then checks its two-line wording, so
        // every test starts with no appointments.
        waitUntil(() -> view.findViewById(R.id.text_reminder_error_message).getVisibility() == View.VISIBLE);
        assertEquals("No Appointments\nEntered", text(view, R.id.text_reminder_error_message));
        return view;
    }

    /** Sets the picker of the latest dialog and presses DONE. */
    static void pick(int year, int month, int day, int hour, int minute) {
        // The latest dialog is the one that the add or edit click just opened. DatePicker months
        // count from zero like the Calendar constants, so Calendar.JANUARY is 0.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_time_picker_date)).updateDate(year, month, day);
        ((TimePicker) dialog.findViewById(R.id.date_time_picker_time)).setCurrentHour(hour);
        ((TimePicker) dialog.findViewById(R.id.date_time_picker_time)).setCurrentMinute(minute);
        dialog.findViewById(R.id.button_date_time_picker_done).performClick();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> stored() {
        // Looks up the backend's "appointments" map, keyed by email, and returns the list of
        // appointment maps stored for EMAIL.
        return (List<Map<String, Object>>) ((Map<String, Object>) Backend.state().get("appointments")).get(EMAIL);
    }

    @Test
    public void reminderIsAddedEditedAndDeleted() {
        View view = openReminders();
        ListView list = view.findViewById(R.id.listview_reminder);

        view.findViewById(R.id.button_add_appointment).performClick();
        pick(NEXT_YEAR, Calendar.JANUARY, 5, 14, 30);
        // Waits for exactly one row after DONE is pressed.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // The row shows the day, the full month name and the year, and the time in 12-hour form
        // with AM or PM.
        assertEquals("5 January " + NEXT_YEAR, text(row(list, 0), R.id.text_reminder_appointment_date));
        assertEquals("2:30 PM", text(row(list, 0), R.id.text_reminder_appointment_time));

        row(list, 0).findViewById(R.id.text_reminder_edit).performClick();
        pick(NEXT_YEAR, Calendar.JANUARY, 6, 9, 15);
        // The wait is on the date text because an edit leaves the row count at 1.
        waitUntil(() -> text(row(list, 0), R.id.text_reminder_appointment_date).equals("6 January " + NEXT_YEAR));
        assertEquals("9:15 AM", text(row(list, 0), R.id.text_reminder_appointment_time));
        // The edit replaced the stored appointment instead of adding a second one.
        assertEquals(1, stored().size());

        row(list, 0).findViewById(R.id.text_reminder_delete).performClick();
        answer("Yes");
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("No Appointments\nEntered", text(view, R.id.text_reminder_error_message));
        // The backend list is emptied too, not only the screen.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void reminderSendsTheDateAndTimeAsPickedAndTheReminderDaysBefore() {
        View view = openReminders();
        view.findViewById(R.id.button_add_appointment).performClick();
        pick(NEXT_YEAR, Calendar.MARCH, 9, 8, 5);
        waitUntil(() -> !Backend.requests("/ws/mobile/addappointment.php").isEmpty());

        Map<String, String> sent = Backend.requests("/ws/mobile/addappointment.php").get(0);
        // appointmentdatetimeutc carries epoch milliseconds. Formatted in the default time zone,
        // they must give back the picked fields: Calendar.MARCH is 2, but the pattern prints it as
        // "03", giving NEXT_YEAR-03-09 08:05.
        long at = Long.parseLong(sent.get("appointmentdatetimeutc"));
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(at);
        assertEquals(NEXT_YEAR + "-03-09 08:05", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(picked.getTime()));
        assertEquals("9 March " + NEXT_YEAR, sent.get("appointmentdate"));
        assertEquals("8:05 AM", sent.get("appointmenttime"));
        picked.add(Calendar.DATE, -1);   // reminder.daysPrior of the app content
        // The transmit time is one calendar day before the appointment in local time, so 9 March
        // 08:05 becomes 8 March 08:05, sent as a string of milliseconds.
        assertEquals(String.valueOf(picked.getTimeInMillis()), sent.get("transmitdatetimeutc"));
        assertEquals(EMAIL, sent.get("email"));
    }

    @Test
    public void reminderInThePastIsRefused() {
        View view = openReminders();
        view.findViewById(R.id.button_add_appointment).performClick();
        // Two years back is in the past whatever today's date is.
        pick(NEXT_YEAR - 2, Calendar.JUNE, 1, 10, 0);

        assertEquals("Invalid Date", shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
        waitUntil(() -> true);
        // No add request was recorded after the refusal.
        assertTrue(Backend.requests("/ws/mobile/addappointment.php").isEmpty());
    }

    static String shadowTitle(AlertDialog dialog) {
        // The Robolectric shadow exposes the dialog title, which AlertDialog itself has no getter
        // for.
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }
}
