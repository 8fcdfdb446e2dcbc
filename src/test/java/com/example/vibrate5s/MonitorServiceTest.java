/*
 * These tests run MonitorService under Robolectric with a fake accelerometer, alarm manager, wake
 * locks and vibrator. They drive it by calling onStartCommand directly with start and stop
 * intents, or with the saved intent of the next scheduled alarm. Simulated time moves only when
 * idle() advances the main looper, and the service's wall clock follows it, so inFuture gives an
 * alarm's delay from the current moment. Motion comes in as accelerometer readings: a z value of
 * 9.8 counts as at rest, while 12 or 8 counts as movement. The tests cover each mode's scheduling,
 * the confirmation countdown set by KEY_CONFIRM, the vibration pulses and restarting on a repeated
 * start.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

/**
 * The service, started by the intent that the screen sends and woken by its own alarms. Its
 * package is instrumented so that its wall clock, on which the alarms are set, follows the
 * simulated time as a phone's does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.vibrate5s")
public class MonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private AlarmManager alarms;
    /**
     * controller and service are set only by start(), so fireAlarm and any direct onStartCommand
     * call need start() to run first.
     */
    private ServiceController<MonitorService> controller;
    private MonitorService service;

    @Before
    public void setUp() {
        MonitorService.RUNNING = false;
        prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        alarms = app.getSystemService(AlarmManager.class);
        // Every test gets an accelerometer; the other motion sensors are added only by the tests
        // that need them, so by default they are absent.
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), MonitorService.class).setAction(action);
    }

    private void start(int mode) {
        prefs.edit().putInt(MainActivity.KEY_MODE, mode).commit();
        controller = Robolectric.buildService(MonitorService.class, action(MonitorService.ACTION_START))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    private long inFuture(ScheduledAlarm alarm) {
        // This is the alarm's delay in ms from the simulated now, for example 30000 for MODE_LOW
        // just after start.
        return alarm.triggerAtTime - ShadowSystem.currentTimeMillis();
    }

    /** Hands the next alarm's intent to the service, as AlarmManager would when it goes off. */
    private void fireAlarm() {
        // Unlike peek, getNextScheduledAlarm takes the alarm off the shadow's queue, so one alarm
        // is fired only once.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The PendingIntent's saved intent is delivered straight to the running service instance
        // instead of waiting for AlarmManager.
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build(), sensor);
    }

    private boolean listening(Sensor sensor) {
        // True if any registered listener is registered for this particular sensor.
        return sensors.getListeners().stream().anyMatch(l -> sensors.hasListener(l, sensor));
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /** Reads the amplitude of the last vibration, which ShadowVibrator keeps to its subclasses. */
    private static class LastVibration extends ShadowVibrator {
        static float amplitude() {
            // Casts the first recorded segment to a StepSegment and reads its amplitude on the 0
            // to 1 scale.
            return ((StepSegment) vibrationEffectSegments.get(0)).getAmplitude();
        }
    }

    @Test
    public void runsInTheForegroundUntilStopped() {
        start(MonitorService.MODE_LOW);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must have this title, be ongoing and open MainActivity when
        // tapped.
        assertEquals("NDZ · 监测中",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(MonitorService.RUNNING);
        assertTrue(prefs.getBoolean(MainActivity.KEY_RUNNING, false));

        // 30 s after a LOW start its alarm is due; firing it begins a sample that holds a wake
        // lock while it listens to the accelerometer.
        idle(30000);
        fireAlarm();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld() && listening(accelerometer));

        service.onStartCommand(action(MonitorService.ACTION_STOP), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service must release the sample's wake lock. The extra minute of idling
        // then shows that no listener, alarm or running flag is left behind.
        controller.destroy();
        assertFalse(lock.isHeld());
        idle(60000);
        assertFalse(MonitorService.RUNNING);
        assertFalse(prefs.getBoolean(MainActivity.KEY_RUNNING, true));
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void ecoMovesAnAlarmClockWithEachMotionEventAndConfirmsWhenItFires() {
        // A sensor of type 27 gives ECO a motion source, so it waits on motion events instead of
        // sampling.
        Sensor orientation = addSensor(27);
        prefs.edit().putInt(MainActivity.KEY_THRESHOLD, 60).commit();
        start(MonitorService.MODE_ECO);
        // With a motion sensor, ECO sets an alarm clock (AlarmClockInfo is present) at the
        // threshold: 60 seconds gives 60000 ms.
        assertNotNull(nextAlarm().getAlarmClockInfo());
        assertEquals(60000, inFuture(nextAlarm()));

        idle(10000);
        send(orientation, 1f, 0f, 0f);
        // A motion event at 10 s replaces the alarm rather than adding one, moving it to 60 s
        // after the event.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(60000, inFuture(nextAlarm()));

        fireAlarm();
        // When the alarm fires, the service drops the motion sensor and listens to the
        // accelerometer.
        assertTrue(listening(accelerometer));
        assertFalse(listening(orientation));
    }

    @Test
    public void ecoSamplesTheAccelerometerWithoutMotionSensors() {
        start(MonitorService.MODE_ECO);
        // Without motion sensors, ECO falls back to a plain alarm 30000 ms ahead, the same as LOW
        // sampling.
        assertNull(nextAlarm().getAlarmClockInfo());
        assertEquals(30000, inFuture(nextAlarm()));
        fireAlarm();
        assertTrue(listening(accelerometer));
    }

    @Test
    public void ecoSamplesWhenTheManifestForcesTheFallback() {
        Sensor wrist = addSensor(26);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("ndz.force_eco_fallback", true);
        start(MonitorService.MODE_ECO);
        assertFalse(listening(wrist));
        assertNull(nextAlarm().getAlarmClockInfo());
        assertEquals(30000, inFuture(nextAlarm()));
    }

    @Test
    public void samplingModesWakeOnExactAlarmsAndConfirmAfterAStillSample() {
        start(MonitorService.MODE_LOW);
        ScheduledAlarm alarm = nextAlarm();
        // Sampling alarms use RTC_WAKEUP and are allowed while idle, so they can wake the phone.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        assertEquals(30000, inFuture(alarm));
        int[][] intervals = {{MonitorService.MODE_HIGH, 15000}, {MonitorService.MODE_SIXTY, 60000}};
        for (int[] interval : intervals) {
            prefs.edit().putInt(MainActivity.KEY_MODE, interval[0]).commit();
            // A repeated start re-reads the mode and reschedules: HIGH gives 15000 ms and SIXTY
            // gives 60000 ms.
            service.onStartCommand(action(MonitorService.ACTION_START), 0, 2);
            assertEquals(interval[1], inFuture(nextAlarm()));
        }

        idle(60000);
        fireAlarm();
        assertTrue(listening(accelerometer));
        // A sample lasts 2 s; with no readings outside the band it turns into confirmation.
        idle(2000);
        // Still for the whole minute: confirmation listens on, with no next sample.
        assertTrue(listening(accelerometer));
        assertNull(nextAlarm());
    }

    @Test
    public void movementDuringASampleSchedulesTheNextOne() {
        start(MonitorService.MODE_LOW);
        idle(30000);
        fireAlarm();
        // A z value of 12 is movement, so when the 2 s sample ends the listener is removed and the
        // next LOW alarm is set 30 s out.
        send(accelerometer, 0f, 0f, 12f);
        idle(2000);
        assertFalse(listening(accelerometer));
        assertEquals(30000, inFuture(nextAlarm()));
    }

    @Test
    public void continuousHoldsAWakeLockAndListensUntilConfirmed() {
        start(MonitorService.MODE_MAX);
        // MAX holds a wake lock and listens from the start, with no alarm.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(listening(accelerometer));
        assertNull(nextAlarm());
        // The vibration begins 1000 ms plus the confirmation time after start, here the default 20
        // s.
        idle(1000 + 20000);
        assertTrue(vibrating());
    }

    @Test
    public void confirmationWaitsConfirmSecondsThenStartsTheAlarm() {
        prefs.edit().putInt(MainActivity.KEY_CONFIRM, 5).commit();
        start(MonitorService.MODE_MAX);
        // With KEY_CONFIRM 5 the alarm is silent at 5999 ms and vibrating at 6000 ms, which pins
        // the start time exactly.
        idle(1000 + 4999);
        assertFalse(vibrating());
        idle(1);
        assertTrue(vibrating());
    }

    @Test
    public void onlyReadingsOutsideTheGravityBandAreMovement() {
        prefs.edit().putInt(MainActivity.KEY_CONFIRM, 5).commit();
        start(MonitorService.MODE_MAX);
        idle(1000 + 4000);
        // Above the band: back to detection, and a new confirmation from 6 s to 11 s.
        send(accelerometer, 0f, 0f, 12f);
        idle(1000);
        assertFalse(vibrating());
        idle(4000);
        // Below the band: a new confirmation from 11 s to 16 s.
        send(accelerometer, 0f, 0f, 8f);
        idle(1000);
        assertFalse(vibrating());
        idle(4000);
        // At rest: the confirmation goes on.
        send(accelerometer, 0f, 0f, 9.8f);
        idle(1000);
        assertTrue(vibrating());
    }

    @Test
    public void alarmPulsesUntilMovementAfterTheGraceWindow() {
        prefs.edit().putInt(MainActivity.KEY_CONFIRM, 5).putInt(MainActivity.KEY_AMPLITUDE, 100)
                .putInt(MainActivity.KEY_INTERVAL, 5).commit();
        start(MonitorService.MODE_MAX);
        idle(1000 + 5000);
        assertTrue(vibrating());
        // Each pulse lasts 800 ms, and KEY_AMPLITUDE 100 becomes 100/255 on the vibrator's 0 to 1
        // scale.
        assertEquals(800, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(100 / 255f, LastVibration.amplitude(), 0.001f);

        // Pulses repeat every KEY_INTERVAL seconds, here 5 s.
        idle(5000);
        assertTrue(vibrating());
        // Inside the pulse's one-second grace window: ignored, the next pulse comes.
        idle(500);
        send(accelerometer, 0f, 0f, 12f);
        idle(4500);
        assertTrue(vibrating());

        // After it: the alarm stops and detection listens again.
        idle(1500);
        // Movement 1.5 s after a pulse falls outside the grace window, so the alarm stops before
        // the next pulse is due.
        send(accelerometer, 0f, 0f, 12f);
        idle(3500);
        assertFalse(vibrating());
        assertTrue(listening(accelerometer));
    }

    @Test
    public void startAgainRereadsSettingsAndRestartsDetection() {
        start(MonitorService.MODE_MAX);
        prefs.edit().putInt(MainActivity.KEY_MODE, MonitorService.MODE_HIGH).commit();
        // A null intent is handled as a start: it re-reads HIGH mode, drops MAX's wake lock and
        // listener, and leaves exactly one alarm 15 s out.
        service.onStartCommand(null, 0, 2);
        assertFalse(listening(accelerometer));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(15000, inFuture(nextAlarm()));
    }

    @Test
    public void startDuringASampleLeavesOneWorkingLoop() {
        start(MonitorService.MODE_LOW);
        idle(30000);
        fireAlarm();
        // A start during a sample ends the sample's listening and leaves a single alarm, so two
        // sampling loops never run at once.
        service.onStartCommand(action(MonitorService.ACTION_START), 0, 3);
        assertFalse(listening(accelerometer));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The next sample runs, finds the phone still, and confirmation ends in the alarm.
        idle(30000);
        fireAlarm();
        // This is 2 s of still sampling plus the default 20 s of confirmation.
        idle(2000 + 20000);
        assertTrue(vibrating());
    }
}
