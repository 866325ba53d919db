package com.brarivio.BrariVio;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: Robolectric as the app's host runs the launcher against the backend stand-in,
 * lets the looper and the network settle, prints the texts on screen and writes target/start.png.
 * Its screen is a phone's (360 x 640 dp at xxhdpi), drawn again whenever a view was invalidated, as a
 * display does; its media player gives every sound a length (an hour, as the puzzle game's test does).
 * A returning user is the stand-in's seeded driver, signed in on an earlier run.
 * -Dfragment=ID opens that screen afterwards through TabsActivity.displayFragment;
 * -Dreturning=false starts as a new user (onboarding); -Dclick=VIEW_ID taps that view of the screen once it shows;
 * -Dlocation=LATITUDE,LONGITUDE lets the app use the device's location and puts the device there.
 * Before the picture, the views' entry animations end, as they have on a device when it is looked at.
 */
public class Start extends AppTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void run() throws Exception {
        // Every sound lasts 3600000 ms with no preparation delay, so no player finishes while the
        // start runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Anything but the literal "false", including no property at all, means a returning user.
        if (!"false".equals(System.getProperty("returning")))
            signInDriver();
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            // Permission and location mode are set before the start, so the app finds location
            // available from its first check.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        Activity activity = start();
        String fragmentId = System.getProperty("fragment", "");
        // The fragment opens only when the launcher ended on the tabs; onboarding screens ignore
        // it.
        if (!fragmentId.isEmpty() && activity instanceof TabsActivity)
            display((TabsActivity) activity, fragmentId, new java.util.HashMap<>());
        View root = activity.getWindow().getDecorView();
        // The decor view has its size after setup. At xxhdpi, 360 x 640 dp gives a 1080 x 1920
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bitmap);
        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, which matches no view, so the wait
            // below fails after 15 s.
            int clickId = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
            // Dirty views are redrawn while waiting, as a display would, so work driven by drawing
            // still runs.
            waitUntil(() -> { if (root.isDirty()) root.draw(screen); return activity.findViewById(clickId) != null && activity.findViewById(clickId).isShown(); });
            activity.findViewById(clickId).performClick();
        }
        if (!location.isEmpty()) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            // The value must be LATITUDE,LONGITUDE with a comma; a missing part throws.
            here.setLatitude(Double.parseDouble(location.split(",")[0]));
            here.setLongitude(Double.parseDouble(location.split(",")[1]));
            shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(here);
        }
        // After any click or location, the screen gets two more seconds to settle, redrawn as it
        // changes.
        long settle = System.currentTimeMillis() + 2000;
        waitUntil(() -> { if (root.isDirty()) root.draw(screen); return System.currentTimeMillis() > settle; });

        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // Ending the animations before the last draw puts every view at its final place in the
        // picture.
        endAnimations(root);
        root.draw(screen);
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath() + " ==");
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                endAnimations(((ViewGroup) view).getChildAt(i));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
