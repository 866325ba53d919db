package com.brarivio.BrariVio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.activities.LoadingActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.fragments.MoreFragment;
import com.brarivio.BrariVio.utilities.AppManager;
import com.android.volley.RequestQueue;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.wallet.Wallet;
import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Runs the app under Robolectric against the backend stand-in, as the start does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** The app's requests not finished yet (queued, on the network, or their answer not delivered). */
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    @Before
    public void startBackend() {
        // The reset comes after the start so every test begins from the same backend data.
        Backend.start();
        Backend.reset();
        // Token issuing and pay readiness begin off; a test that needs either turns it on after
        // this.
        Stripe.setIssuesTokens(false);
        Wallet.setReadyToPay(false);
        connectInternet();
        // The counter relies on every queued request later reporting REQUEST_FINISHED, whether it
        // is answered, fails or is cancelled.
        AppManager.getInstance().httpRequestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                requestsInFlight.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                requestsInFlight.decrementAndGet();
        });
    }

    /**
     * Lets the app's requests on their way be answered, and what their answers start in the
     * background (AsyncTask) come back, until neither has been busy for 0.2 s (at most 5 s), for
     * at least the given time.
     */
    public void settleRequests(long atLeastMillis) {
        // quietSince moves forward whenever anything is busy. The loop ends once both
        // atLeastMillis and 200 ms of quiet have passed, or at 5 s. With atLeastMillis 200 and the
        // last answer at 300 ms, it ends near 500 ms.
        long start = System.currentTimeMillis(), end = start + 5000, quietSince = start;
        while (System.currentTimeMillis() < end && (System.currentTimeMillis() < start + atLeastMillis || System.currentTimeMillis() < quietSince + 200)) {
            // The cast holds because AsyncTask's pool executor is a ThreadPoolExecutor. Queued
            // tasks count as busy, as well as running ones.
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (requestsInFlight.get() > 0 || background.getActiveCount() > 0 || !background.getQueue().isEmpty())
                quietSince = System.currentTimeMillis();
            // Idling by 20 ms also moves the main looper's clock, so delayed messages come due
            // alongside the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A final idle runs whatever the last answers posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen and leaves it for More before its answers arrive; the late answers are let in. */
    public void leaveBeforeItLoads(TabsActivity tabs, String fragmentId, HashMap<String, String> parameters) {
        tabs.displayFragment(fragmentId, fragmentId, true, parameters);
        // The transaction runs now, so the first screen really starts and sends its requests
        // before More replaces it.
        tabs.getFragmentManager().executePendingTransactions();
        tabs.displayFragment("More", "More", false, null);
        tabs.getFragmentManager().executePendingTransactions();
        // The late answers reach a fragment that has already gone. The assert shows they do not
        // bring it back.
        settleRequests(200);
        assertTrue(current(tabs) instanceof MoreFragment);
    }

    /** Hands the same QR code to the camera stand-in twice from the detector's own thread, as two consecutive frames. */
    public static void twoFrames(String qrCode) throws InterruptedException {
        // join returns only after both deliveries, so the caller can then idle the main looper to
        // see what they posted.
        Thread detector = new Thread(() -> { BarcodeDetector.deliverQrCode(qrCode); BarcodeDetector.deliverQrCode(qrCode); });
        detector.start();
        detector.join();
    }

    /** The answers still on their way, and the app's background work, arrive in this test and not in the next one. */
    @After
    public void settle() {
        settleRequests(200);
    }

    /** The host's network: Robolectric's active network has no internet capability of its own. */
    public static void connectInternet() {
        // This runs in every test from startBackend, because Robolectric resets its shadows
        // between tests.
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /**
     * Lets the main looper and the network settle until the condition holds (at most 15 s). The
     * app's clock moves on as the real one does, so that delayed messages (Picasso's batches,
     * the app's own timers) come due.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The looper idles before each check, so waitUntil(() -> true) is how callers just let the
        // main looper run once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
        // array instead of asking twice.
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the launcher and the activity it opens. */
    public static Activity start() {
        // Robolectric does not launch started activities itself. The launcher only starts the next
        // one, and it is built here from its intent.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = nextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Only explicit intents work here; an intent without a component throws a
            // NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's seeded driver, signed in on an earlier run (as the sign-in screen, absent from this source, leaves it). */
    public static void signInDriver() {
        // commit writes synchronously, so the values are stored before the launcher reads them.
        prefs().edit().putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true)
                .putBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", true)
                .putString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "driver@brarivio.example")
                .putString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", "token-driver-0001")
                .putString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "Dana").commit();
    }

    /** A returning user's start: the launcher loads the content and opens the tabs. */
    public static TabsActivity startTabs() {
        // Only the onboarding flag is set: the user is returning but not signed in.
        prefs().edit().putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true).commit();
        return (TabsActivity) start();
    }

    /** Opens a screen through the app's own entry for every fragment and lets it load. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T display(TabsActivity tabs, String fragmentId, HashMap<String, String> parameters) {
        tabs.displayFragment(fragmentId, fragmentId, true, parameters);
        waitUntil(() -> true);
        Fragment fragment = current(tabs);
        assertNotNull(fragment);
        return (T) fragment;
    }

    /** The screen the tabs show, once the main looper has settled. */
    public static Fragment current(Activity tabs) {
        waitUntil(() -> true);
        // This is null when no fragment is in the container.
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) { return (List<Object>) o; }

    /** Waits until the screen shows the list, then clicks the row whose text view shows the name. */
    public static void clickRow(Fragment fragment, int listId, int nameId, String name) {
        ListView list = fragment.getView().findViewById(listId);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds rows outside the list, so the click reaches a listener set on the
            // row view itself, never the list's item-click listener.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, nameId).equals(name)) { row.performClick(); waitUntil(() -> true); return; }
        }
        throw new AssertionError("no row " + name);
    }

    /** Signs a new account up through AccountSignUp, as the sign-in hub would open it, and returns to the given screen. */
    public static void signUp(TabsActivity tabs, String email, String returnFragmentId) {
        HashMap<String, String> parameters = new HashMap<>();
        // The return screen is passed both as fragment id and as menu item title.
        parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", returnFragmentId);
        parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE", returnFragmentId);
        parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", "Y");
        Fragment signUp = display(tabs, "AccountSignUp", parameters);
        View view = signUp.getView();
        ((EditText) view.findViewById(R.id.account_sign_up_input_first_name)).setText("Alex");
        ((EditText) view.findViewById(R.id.account_sign_up_input_last_name)).setText("Driver");
        ((EditText) view.findViewById(R.id.account_sign_up_input_email_address)).setText(email);
        ((EditText) view.findViewById(R.id.account_sign_up_input_email_address_confirm)).setText(email);
        ((EditText) view.findViewById(R.id.account_sign_up_input_password)).setText("secret1");
        ((EditText) view.findViewById(R.id.account_sign_up_input_password_confirm)).setText("secret1");
        view.findViewById(R.id.button_account_sign_up).performClick();
        // Both must hold: the flag shows the account exists, and the changed screen shows sign-up
        // has handed back.
        waitUntil(() -> prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false) && current(tabs) != signUp);
    }
}
