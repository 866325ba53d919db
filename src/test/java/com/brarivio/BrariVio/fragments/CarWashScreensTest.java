/*
 * Tests car-wash screens that several flows share, each started as the driver account through
 * helpers from CarWashServicesTest. A test shows one fragment with display() and an argument map
 * from params(), then checks what the screen renders: the user's QR code id and image, the vehicle
 * handed back to the screen named in the arguments, a rain-check wash code and its text size, or
 * the error dialog for an unknown rain check. The rain-check tests compare against the wash code
 * recorded in Backend's account data.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.CarWashServicesTest.DRIVER;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.K;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.arguments;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.click;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.dialogMessage;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.params;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.startAsDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** The shared car-wash screens: member QR code, vehicles, plate-recognition instructions, rain check. */
public class CarWashScreensTest extends AppTest {

    @Test
    public void myQrCodeShowsTheUsersCodeAndItsImage() {
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashScanQrCode", null);
        // The id arrives asynchronously, so the test polls until it reads U1.
        waitUntil(() -> text(current(tabs), R.id.text_car_wash_scan_qr_code_id).equals("U1"));

        ImageView image = current(tabs).getView().findViewById(R.id.img_car_wash_scan_qr_code);
        // Picasso hands its results on after a short batch delay on the app's clock, which Robolectric moves only when told.
        waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); return image.getDrawable() instanceof BitmapDrawable; });
    }

    @Test
    public void vehiclesListTheUsersVehiclesAndHandTheChoiceBack() {
        TabsActivity tabs = startAsDriver();
        // PRE_VEHICLES_FRAGMENT_ID names the screen that DONE returns to; the chosen vehicle
        // reaches it as arguments.
        display(tabs, "CarWashVehicles", params("PRE_VEHICLES_FRAGMENT_ID", "CarWashLprInstructions", "WASH_CLUB_VEHICLES", "N"));
        CarWashServicesTest.clickRow(tabs, R.id.listview_vehicles, R.id.text_vehicle_description, "Toyota Corolla Blue");
        click(tabs, R.id.button_car_wash_vehicles_done);

        assertTrue(current(tabs) instanceof CarWashLprInstructionsFragment);
        Map<String, String> chosen = arguments(current(tabs));
        assertEquals("V1", chosen.get(K + "VEHICLE_ID"));
        // The description passed back is the vehicle's name followed by its plate in parentheses.
        assertEquals("Toyota Corolla Blue (BRV123)", chosen.get(K + "VEHICLE_DESCRIPTION"));
        assertEquals("Drive up slowly; the camera reads your plate.", text(current(tabs), R.id.text_car_wash_lpr_instructions_description));
    }

    @Test
    public void aRainCheckShowsTheCodeIssuedForIt() {
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashRainCheckWashCode", params("RAIN_CHECK_WASH_ID", "RC1", "RAIN_CHECK_WASH_PACKAGE_NAME", "Ultimate Shine"));
        // The wash code is stored in preferences once it has been issued; it must match the code
        // recorded on the account's first rain check.
        waitUntil(() -> !prefs().getString(K + "WASH_CODE_RAIN_CHECK", "").isEmpty());

        String issued = (String) ((Map<?, ?>) ((List<?>) Backend.account(DRIVER).get("rainChecks")).get(0)).get("washCode");
        assertEquals(issued, text(current(tabs), R.id.text_car_wash_rain_check_wash_code));
        assertEquals("Ultimate Shine", text(current(tabs), R.id.text_car_wash_rain_check_program_name));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aRainCheckCodeForAPayStationIsThirtyDpHigh() {
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashRainCheckWashCode", params("RAIN_CHECK_WASH_ID", "RC1", "RAIN_CHECK_WASH_PACKAGE_NAME", "Ultimate Shine", "RAIN_CHECK_POS_TYPE", "drb"));
        // With a pay-station type of drb the code text is 30dp; at xxhdpi, a density of 3, that is
        // 90 px, with 0.5 px of tolerance.
        assertEquals(90f, ((TextView) current(tabs).getView().findViewById(R.id.text_car_wash_rain_check_wash_code)).getTextSize(), 0.5f);
    }

    @Test
    public void anUnknownRainCheckIsRefused() {
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashRainCheckWashCode", params("RAIN_CHECK_WASH_ID", "RC9", "RAIN_CHECK_WASH_PACKAGE_NAME", "Ultimate Shine"));
        // RC9 matches no rain check on the account, so the screen must show the support message
        // instead of a code.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "This rain check could not be found. Please contact support.".equals(dialogMessage()));
    }
}
