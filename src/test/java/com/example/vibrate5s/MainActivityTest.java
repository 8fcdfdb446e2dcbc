/*
 * These tests launch MainActivity under Robolectric from the package's launcher intent and check
 * the screen against the shared preferences file and MonitorService's static RUNNING flag. A test
 * seeds preferences or RUNNING before launch, reads and types into views by their fixed ids, and
 * advances the main looper so the delayed save can run. Rows that have no id are reached by their
 * position in the threshold field's parent, so the assertions depend on the layout's child order.
 * Service starts and stops are read back from the application's shadow.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen, launched from the package's launcher intent as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // View ids that MainActivity sets by hand.
    private static final int THRESHOLD = 2001, AMPLITUDE = 2002, INTERVAL = 2003, CONFIRM = 2004;
    /**
     * Mode radio buttons; the tests pair them with stored modes as ECO 0, LOW 1, HIGH 2, MAX 3 and
     * SIXTY 4.
     */
    private static final int ECO = 2017, LOW = 2018, HIGH = 2019, MAX = 2020, SIXTY = 2021;

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The activity reads this static flag for its status, so it is reset before each test; the
        // screen then opens stopped unless a test sets it.
        MonitorService.RUNNING = false;
        // This is the same preferences file the activity uses, so values written here before
        // launch are what it shows, and its saves can be read back here.
        prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
    }

    private ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry resolves to MainActivity, so a broken launcher
        // declaration fails every test.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist and it
        // has already read RUNNING.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The screen's views in order: title, subtitle, status, mode label, modes, hint, ... */
    private static View row(Activity activity, int index) {
        // Assumes THRESHOLD is a direct child of the screen's container: index 2 is the status
        // text, 5 the mode hint and 6 the row hidden along with the threshold field.
        return ((ViewGroup) activity.findViewById(THRESHOLD).getParent()).getChildAt(index);
    }

    private static String status(Activity activity) {
        return ((TextView) row(activity, 2)).getText().toString();
    }

    private static void assertRunningUi(Activity activity, boolean running) {
        // The first string is expected when running and the second when stopped; the start and
        // stop buttons must always be enabled as an opposite pair.
        assertEquals(running ? "已开启" : "已关闭", status(activity));
        assertEquals(!running, activity.findViewById(MainActivity.ID_START).isEnabled());
        assertEquals(running, activity.findViewById(MainActivity.ID_STOP).isEnabled());
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every delayed message due
        // by then; the 600 ms save delay is only observable through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void opensShowingStoredSettingsAndRunningState() {
        // Mode 2 should check the HIGH button.
        prefs.edit().putInt(MainActivity.KEY_MODE, 2).putInt(MainActivity.KEY_THRESHOLD, 90)
                .putInt(MainActivity.KEY_AMPLITUDE, 128).putInt(MainActivity.KEY_INTERVAL, 5)
                .putInt(MainActivity.KEY_CONFIRM, 30).commit();
        MonitorService.RUNNING = true;
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        assertTrue(((RadioButton) activity.findViewById(HIGH)).isChecked());
        assertEquals("90", text(activity, THRESHOLD));
        assertEquals("128", text(activity, AMPLITUDE));
        assertEquals("5", text(activity, INTERVAL));
        assertEquals("30", text(activity, CONFIRM));
        assertRunningUi(activity, true);

        MonitorService.RUNNING = false;
        // The status changes only after resume, so the screen must re-read RUNNING when it comes
        // back to the foreground.
        controller.pause().resume();
        assertRunningUi(activity, false);
    }

    @Test
    public void opensOnDefaultsAndEcoForAnUnknownMode() {
        // 7 lies outside modes 0 to 4, so the screen falls back to ECO, and the fields show their
        // defaults of 180, 255, 3 and 20.
        prefs.edit().putInt(MainActivity.KEY_MODE, 7).commit();
        MainActivity activity = launch().get();

        assertTrue(((RadioButton) activity.findViewById(ECO)).isChecked());
        assertEquals("180", text(activity, THRESHOLD));
        assertEquals("255", text(activity, AMPLITUDE));
        assertEquals("3", text(activity, INTERVAL));
        assertEquals("20", text(activity, CONFIRM));
    }

    @Test
    public void eachModeButtonStoresItsModeAndShowsItsHint() {
        MainActivity activity = launch().get();
        // These are parallel arrays: clicking buttons[i] must store modes[i] and show a hint that
        // contains sampling[i].
        int[] buttons = {SIXTY, LOW, HIGH, MAX, ECO};
        int[] modes = {4, 1, 2, 3, 0};
        String[] sampling = {"60 秒采样", "30 秒采样", "15 秒采样", "连续监测", "事件驱动"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            idle(600);
            assertEquals(modes[i], prefs.getInt(MainActivity.KEY_MODE, -1));
            // Only mode 0 (ECO) shows the threshold field and row 6; every other mode hides both.
            int shown = modes[i] == 0 ? View.VISIBLE : View.GONE;
            assertEquals(shown, row(activity, 6).getVisibility());
            assertEquals(shown, activity.findViewById(THRESHOLD).getVisibility());
            String hint = ((TextView) row(activity, 5)).getText().toString();
            // Every hint also states the default confirmation time of 20 seconds.
            assertTrue(hint, hint.contains(sampling[i]) && hint.contains("20 秒确认"));
        }
    }

    @Test
    public void editsAreClampedAndSaved600msAfterTheLastOne() {
        MainActivity activity = launch().get();
        // Worked clamps: 0 is raised to 1, 300 is cut to 255, and an empty or non-numeric entry
        // falls back to the default of 3 or 20.
        type(activity, THRESHOLD, "0");
        type(activity, AMPLITUDE, "300");
        type(activity, INTERVAL, "");
        type(activity, CONFIRM, "abc");
        // Nothing is stored at 599 ms and everything is stored at 600 ms, so the delay runs from
        // the last edit.
        idle(599);
        assertFalse(prefs.contains(MainActivity.KEY_AMPLITUDE));

        idle(1);
        assertEquals(1, prefs.getInt(MainActivity.KEY_THRESHOLD, 0));
        assertEquals(255, prefs.getInt(MainActivity.KEY_AMPLITUDE, 0));
        assertEquals(3, prefs.getInt(MainActivity.KEY_INTERVAL, 0));
        assertEquals(20, prefs.getInt(MainActivity.KEY_CONFIRM, 0));
        // Stopped: saving sends nothing to the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pauseSavesAtOnceAndSendsStartAgainWhileRunning() {
        MonitorService.RUNNING = true;
        ActivityController<MainActivity> controller = launch();
        type(controller.get(), CONFIRM, "45");
        // Pausing writes the pending edit without waiting 600 ms, and because RUNNING is true it
        // sends ACTION_START so the service re-reads the settings.
        controller.pause();

        assertEquals(45, prefs.getInt(MainActivity.KEY_CONFIRM, 0));
        assertEquals(MonitorService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void startSavesAndStartsTheService() {
        MainActivity activity = launch().get();
        type(activity, AMPLITUDE, "100");
        // The click saves the unsaved amplitude edit before the service is started, so the service
        // starts with 100.
        activity.findViewById(MainActivity.ID_START).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        assertEquals(MonitorService.ACTION_START, started.getAction());
        assertEquals(100, prefs.getInt(MainActivity.KEY_AMPLITUDE, 0));
        assertTrue(MonitorService.RUNNING);
        assertTrue(prefs.getBoolean(MainActivity.KEY_RUNNING, false));
        assertRunningUi(activity, true);
        assertEquals("监测已开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopStopsTheService() {
        MainActivity activity = launch().get();
        // Start comes first so that the stop button is enabled and a running service exists to
        // stop.
        activity.findViewById(MainActivity.ID_START).performClick();
        activity.findViewById(MainActivity.ID_STOP).performClick();

        assertEquals(MonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MonitorService.RUNNING);
        assertFalse(prefs.getBoolean(MainActivity.KEY_RUNNING, true));
        assertRunningUi(activity, false);
        assertEquals("监测已关闭", ShadowToast.getTextOfLatestToast());
    }
}
