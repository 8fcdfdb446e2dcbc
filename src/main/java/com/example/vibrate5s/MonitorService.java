/*
 * Watches for the phone staying still and, once it has been still past a threshold, vibrates in
 * repeated pulses until it moves again, all inside a foreground service. Each start intent reloads
 * settings from the "settings" preferences and picks a strategy by mode. ECO listens to
 * orientation or wrist-tilt sensors and arms an alarm-clock alarm. LOW, HIGH and SIXTY wake on
 * exact alarms to take short accelerometer samples, and MAX keeps a wake lock with the
 * accelerometer always on. Every path ends in a confirmation window, then either starts the alarm
 * or resumes detection, and all callbacks share the fields below on the main looper.
 */
package com.example.vibrate5s;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.List;

public class MonitorService extends Service {
    /**
     * Actions handled by onStartCommand; any action other than STOP, SAMPLE or ALARM, including
     * START or a null intent after a sticky restart, restarts monitoring from scratch.
     */
    public static final String ACTION_START = "com.example.vibrate5s.action.START";
    public static final String ACTION_STOP = "com.example.vibrate5s.action.STOP";
    public static final String ACTION_ALARM = "com.example.vibrate5s.action.ALARM";
    public static final String ACTION_SAMPLE = "com.example.vibrate5s.action.SAMPLE";

    /**
     * Stored as the "mode" preference; reloadSettings maps each value to a stillness threshold and
     * a sampling interval.
     */
    public static final int MODE_MAX = 3;
    public static final int MODE_ECO = 0;
    public static final int MODE_LOW = 1;
    public static final int MODE_HIGH = 2;
    public static final int MODE_SIXTY = 4;

    /**
     * Set in onCreate and cleared in onDestroy, mirrored by the "running" preference, so other
     * code can see whether the service exists.
     */
    public static volatile boolean RUNNING = false;

    // Raw sensor type ids looked up through findSensor.
    private static final int TYPE_WRIST_TILT_GESTURE = 26;
    private static final int TYPE_DEVICE_ORIENTATION = 27;
    /**
     * Length of one accelerometer sampling window; the confirmation default applies until
     * reloadSettings reads "confirm_sec", and VIBRATE_MS is the length of each pulse.
     */
    private static final long SAMPLE_MS = 2000L;
    private static final long DEFAULT_CONFIRM_MS = 20000L;
    private static final long VIBRATE_MS = 800L;

    private SharedPreferences prefs;
    /**
     * Read once from manifest metadata; when true, ECO always uses accelerometer sampling and the
     * alarm listens to the accelerometer even if orientation or wrist sensors exist.
     */
    private boolean forceEcoFallback;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private Sensor wristSensor;
    private Sensor accelerometer;
    private SensorEventListener listener;
    private Handler handler;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private PendingIntent sampleIntent;
    private PendingIntent showIntent;
    private Vibrator vibrator;
    /**
     * Partial wake lock shared by every phase; baseLock marks that MAX mode holds it with no
     * timeout, which stops releaseLock(false) from dropping it.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean baseLock;

    private int mode = MODE_ECO;
    private int thresholdSec = 180;
    private int amplitude = 255;
    private int intervalSec = 3;

    /**
     * Derived in reloadSettings: 0 for MAX, fixed values for LOW, HIGH and SIXTY, and
     * threshold_sec times 1000 for ECO.
     */
    private long thresholdMs = 180000L;
    private long intervalMs = 3000L;
    private long sampleIntervalMs = 30000L;
    private long confirmMs = DEFAULT_CONFIRM_MS;
    /**
     * Measured with elapsedRealtime, so still time keeps counting through deep sleep and is
     * unaffected by wall-clock changes.
     */
    private long lastMovement;
    /**
     * Sensor events before this time are ignored while the alarm runs, so events arriving just
     * after it starts or pulses, such as those from the vibration itself, do not end it.
     */
    private long alarmGraceUntil;

    /**
     * Phase flags; each entry point checks them so a sample, a confirmation or the alarm is not
     * started twice or on top of another.
     */
    private boolean sampling;
    private boolean confirming;
    private boolean alarmActive;
    /**
     * Chosen per startMonitoring: true when ECO has to fall back to timed accelerometer samples.
     */
    private boolean ecoFallback;

    private Runnable pulseRunnable;
    private Runnable sampleFinishRunnable;
    private Runnable confirmFinishRunnable;
    private Runnable maxCheckRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING = true;
        prefs = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            forceEcoFallback = app.metaData != null
                    && app.metaData.getBoolean("ndz.force_eco_fallback", false);
        } catch (Exception ignored) {
            forceEcoFallback = false;
        }
        // Called before anything else, because the service can be started through
        // getForegroundService and must enter the foreground promptly.
        startInForeground();

        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NDZ:Alarm");
        // Not reference counted, so one release drops the lock however many acquire calls came
        // before.
        wakeLock.setReferenceCounted(false);

        // Sensor callbacks are also delivered on this handler, so listener events, runnables and
        // onStartCommand all run on the main thread and share state without locking.
        handler = new Handler(Looper.getMainLooper());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationSensor = findSensor(TYPE_DEVICE_ORIENTATION);
        wristSensor = findSensor(TYPE_WRIST_TILT_GESTURE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    float squared = x * x + y * y + z * z;
                    // Squared magnitude is compared against a band around gravity (about 96 at
                    // rest); a reading outside 80 to 110, roughly below 8.9 or above 10.5 m/s²,
                    // counts as movement.
                    if (squared > 110f || squared < 80f) {
                        onMovement();
                    }
                } else {
                    // For orientation and wrist-tilt sensors every event counts as movement.
                    onMovement();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };

        pulseRunnable = new Runnable() {
            @Override
            public void run() {
                if (!alarmActive) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Opens a grace window of half the interval clamped to 300..1000 ms; with 3000 ms
                // intervals that is min(1000, 1500) = 1000 ms.
                alarmGraceUntil = now + Math.min(1000L, Math.max(300L, intervalMs / 2L));
                vibrateOnce();
                handler.postDelayed(this, intervalMs);
            }
        };

        sampleFinishRunnable = new Runnable() {
            @Override
            public void run() {
                finishSample();
            }
        };

        confirmFinishRunnable = new Runnable() {
            @Override
            public void run() {
                finishConfirmation();
            }
        };

        maxCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops polling once the mode changed or a confirmation or alarm has taken over.
                if (mode != MODE_MAX || alarmActive || confirming) {
                    return;
                }
                // With MAX's threshold of 0 this is always true, so the first check after one
                // second starts confirmation and the confirmation window alone decides.
                if (SystemClock.elapsedRealtime() - lastMovement >= thresholdMs) {
                    beginConfirmation();
                } else {
                    handler.postDelayed(this, 1000L);
                }
            }
        };

        Intent alarm = new Intent(this, MonitorService.class).setAction(ACTION_ALARM);
        // Both alarms target this service itself with distinct request codes (1, 2, and 3 for the
        // activity), so each can be cancelled and replaced on its own.
        alarmIntent = PendingIntent.getForegroundService(this, 1, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent sample = new Intent(this, MonitorService.class).setAction(ACTION_SAMPLE);
        sampleIntent = PendingIntent.getForegroundService(this, 2, sample,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent show = new Intent(this, MainActivity.class);
        showIntent = PendingIntent.getActivity(this, 3, show,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        prefs.edit().putBoolean(MainActivity.KEY_RUNNING, true).apply();
        // Starts the still timer from service creation, so the first threshold is measured from
        // now.
        lastMovement = SystemClock.elapsedRealtime();
        reloadSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reloadSettings();
        // A null intent, as after a sticky restart, is treated like START.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SAMPLE.equals(action)) {
            handleSampleAlarm();
            return START_STICKY;
        }
        if (ACTION_ALARM.equals(action)) {
            handleAlarm();
            return START_STICKY;
        }
        startMonitoring();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground() {
        NotificationChannel channel = new NotificationChannel(
                "ndz", "NDZ", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Intent show = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, show,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "ndz");
        builder.setContentTitle("NDZ · 监测中")
                .setContentText("静止提醒正在运行")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        // Notification id 1; the same id keeps a single ongoing notification for the service's
        // life.
        startForeground(1, builder.build());
    }

    private Sensor findSensor(int type) {
        if (sensorManager == null) {
            return null;
        }
        // Falls back to the first sensor listed for the type when there is no default one, and
        // returns null when none exists; register then skips it.
        Sensor s = sensorManager.getDefaultSensor(type);
        if (s != null) {
            return s;
        }
        List<Sensor> sensors = sensorManager.getSensorList(type);
        if (sensors != null && !sensors.isEmpty()) {
            return sensors.get(0);
        }
        return null;
    }

    private void reloadSettings() {
        mode = prefs.getInt(MainActivity.KEY_MODE, MODE_ECO);
        thresholdSec = prefs.getInt(MainActivity.KEY_THRESHOLD, 180);
        amplitude = prefs.getInt(MainActivity.KEY_AMPLITUDE, 255);
        intervalSec = prefs.getInt(MainActivity.KEY_INTERVAL, 3);
        // Clamped to 1..60 seconds: 90 gives 60000 ms, 0 gives 1000 ms.
        confirmMs = Math.max(1, Math.min(60, prefs.getInt(MainActivity.KEY_CONFIRM, 20))) * 1000L;
        if (mode == MODE_LOW) {
            thresholdMs = 30000L;
        } else if (mode == MODE_HIGH) {
            thresholdMs = 15000L;
        } else if (mode == MODE_SIXTY) {
            thresholdMs = 60000L;
        } else if (mode == MODE_MAX) {
            // Zero makes every still-time check pass, leaving movement during confirmation as the
            // only thing that prevents the alarm.
            thresholdMs = 0L;
        } else {
            thresholdMs = Math.max(1, thresholdSec) * 1000L;
        }
        intervalMs = intervalSec * 1000L;
        // ECO also gets 15000 here; it is used only when an ECO fallback sample reschedules itself
        // in finishSample.
        if (mode == MODE_SIXTY) {
            sampleIntervalMs = 60000L;
        } else if (mode == MODE_LOW) {
            sampleIntervalMs = 30000L;
        } else {
            sampleIntervalMs = 15000L;
        }
    }

    private void startMonitoring() {
        reloadSettings();
        // Clears every alarm, runnable, sensor, phase and wake lock first, so a repeated START
        // never leaves two detection loops running or a stale phase blocking the new one.
        cancelAll();
        unregisterAll();
        releaseLock(true);
        baseLock = false;
        sampling = false;
        confirming = false;
        alarmActive = false;
        lastMovement = SystemClock.elapsedRealtime();
        ecoFallback = false;

        if (mode == MODE_ECO) {
            // Without orientation or wrist sensors, or when forced, ECO samples every 30 s;
            // otherwise those sensors reset an alarm-clock alarm that fires after thresholdMs.
            if (forceEcoFallback || (orientationSensor == null && wristSensor == null)) {
                ecoFallback = true;
                scheduleSample(30000L);
            } else {
                register(orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                register(wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
                scheduleThresholdAlarm();
            }
        } else if (mode == MODE_LOW || mode == MODE_HIGH || mode == MODE_SIXTY) {
            scheduleSample(sampleIntervalMs);
        } else {
            // MAX holds an untimed wake lock and polls the still time each second instead of using
            // AlarmManager.
            acquireLock();
            baseLock = true;
            register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            handler.postDelayed(maxCheckRunnable, 1000L);
        }
    }

    private void handleSampleAlarm() {
        // Only the sampling modes and ECO fallback react to sample alarms; stale alarms in other
        // modes are ignored.
        if (mode != MODE_LOW && mode != MODE_HIGH && mode != MODE_SIXTY
                && (mode != MODE_ECO || !ecoFallback)) {
            return;
        }
        if (sampling || confirming || alarmActive) {
            return;
        }
        sampling = true;
        // Lock times out after 5000 ms, three seconds past the window, in case finishSample never
        // runs.
        acquireLockFor(SAMPLE_MS + 3000L);
        register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(sampleFinishRunnable, SAMPLE_MS);
    }

    private void finishSample() {
        if (!sampling) {
            return;
        }
        sampling = false;
        unregisterAll();
        releaseLock(false);
        // lastMovement is only updated while a sensor is listening, so still time covers the whole
        // gap since the last detected motion; in LOW a first sample at 30 s with no motion gives
        // about 32000 ≥ 30000 and starts confirmation.
        long still = SystemClock.elapsedRealtime() - lastMovement;
        if (still >= thresholdMs) {
            beginConfirmation();
        } else {
            scheduleSample(sampleIntervalMs);
        }
    }

    private void handleAlarm() {
        // Only ECO arms the alarm-clock alarm, so an ALARM intent in any other mode is ignored.
        if (mode != MODE_ECO || confirming || alarmActive) {
            return;
        }
        beginConfirmation();
    }

    private void beginConfirmation() {
        if (confirming || alarmActive) {
            return;
        }
        confirming = true;
        // Stops whatever detection was running and listens to the accelerometer alone for
        // confirmMs.
        cancelAll();
        unregisterAll();
        if (!baseLock) {
            // Lock outlives the window by at least 10 s: confirmMs 20000 gives 30000, confirmMs
            // 1000 gives 15000.
            acquireLockFor(Math.max(15000L, confirmMs + 10000L));
        }
        register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(confirmFinishRunnable, confirmMs);
    }

    private void finishConfirmation() {
        if (!confirming) {
            return;
        }
        confirming = false;
        unregisterAll();
        if (!baseLock) {
            releaseLock(false);
        }
        // Any movement during the window would already have cleared confirming in onMovement, so
        // reaching here mostly means the phone stayed still.
        long still = SystemClock.elapsedRealtime() - lastMovement;
        if (still >= thresholdMs) {
            startAlarm();
        } else {
            resumeDetection();
        }
    }

    private void onMovement() {
        long now = SystemClock.elapsedRealtime();
        if (alarmActive && now < alarmGraceUntil) {
            return;
        }
        lastMovement = now;
        // Movement ends the alarm or a confirmation and returns to detection; in ECO it only
        // pushes the pending alarm or sample further out, and the sampling modes just record the
        // time.
        if (alarmActive) {
            stopAlarm();
            resumeDetection();
        } else if (confirming) {
            confirming = false;
            handler.removeCallbacks(confirmFinishRunnable);
            unregisterAll();
            if (!baseLock) {
                releaseLock(false);
            }
            resumeDetection();
        } else if (mode == MODE_ECO) {
            if (ecoFallback) {
                scheduleSample(30000L);
            } else {
                scheduleThresholdAlarm();
            }
        }
    }

    private void resumeDetection() {
        if (mode == MODE_ECO) {
            if (ecoFallback) {
                scheduleSample(30000L);
            } else {
                register(orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                register(wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
                scheduleThresholdAlarm();
            }
        } else if (mode == MODE_LOW || mode == MODE_HIGH || mode == MODE_SIXTY) {
            scheduleSample(sampleIntervalMs);
        } else {
            // Re-takes the untimed lock that stopAlarm or a confirmation may have released.
            if (!baseLock) {
                acquireLock();
                baseLock = true;
            }
            register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            handler.removeCallbacks(maxCheckRunnable);
            handler.postDelayed(maxCheckRunnable, 1000L);
        }
    }

    private void startAlarm() {
        confirming = false;
        cancelAll();
        alarmActive = true;
        // Two seconds of grace before the first pulse's interval takes over the window.
        alarmGraceUntil = SystemClock.elapsedRealtime() + 2000L;
        acquireLock();
        // Uses the same movement sensors ECO would use, falling back to the accelerometer when
        // forced or when neither exists.
        if (!forceEcoFallback && (orientationSensor != null || wristSensor != null)) {
            register(orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            register(wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            register(accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        vibrateOnce();
        handler.removeCallbacks(pulseRunnable);
        handler.postDelayed(pulseRunnable, intervalMs);
    }

    private void stopAlarm() {
        alarmActive = false;
        alarmGraceUntil = 0L;
        handler.removeCallbacks(pulseRunnable);
        unregisterAll();
        if (!baseLock) {
            releaseLock(false);
        }
    }

    private void scheduleThresholdAlarm() {
        if (alarmManager == null || alarmIntent == null) {
            return;
        }
        alarmManager.cancel(alarmIntent);
        // Trigger is wall-clock based; each call replaces the pending alarm, so every movement
        // moves it thresholdMs into the future.
        long trigger = System.currentTimeMillis() + thresholdMs;
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(trigger, showIntent);
        alarmManager.setAlarmClock(info, alarmIntent);
    }

    private void scheduleSample(long delayMs) {
        if (alarmManager == null || sampleIntent == null) {
            return;
        }
        alarmManager.cancel(sampleIntent);
        long trigger = System.currentTimeMillis() + delayMs;
        // Exact and allowed while idle, so samples still run during Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, sampleIntent);
    }

    private void acquireLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Has no effect when the lock is already held, so an untimed lock is never shortened to a
     * timeout.
     */
    private void acquireLockFor(long timeoutMs) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(timeoutMs);
        }
    }

    private void releaseLock(boolean force) {
        // Without force, a lock held for MAX's baseLock is kept; force is used when monitoring
        // restarts or the service is destroyed.
        if (wakeLock != null && wakeLock.isHeld() && (force || !baseLock)) {
            wakeLock.release();
        }
    }

    private void register(Sensor sensor, int delay) {
        if (sensorManager != null && sensor != null && listener != null) {
            // Callbacks go to the main-looper handler; registering one listener again for the same
            // sensor does not add a second listener.
            sensorManager.registerListener(listener, sensor, delay, handler);
        }
    }

    private void unregisterAll() {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
        }
    }

    /**
     * Stops pending AlarmManager alarms and handler runnables only; sensors and the wake lock are
     * left for the caller.
     */
    private void cancelAll() {
        if (alarmManager != null) {
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }
            if (sampleIntent != null) {
                alarmManager.cancel(sampleIntent);
            }
        }
        if (handler != null) {
            handler.removeCallbacks(sampleFinishRunnable);
            handler.removeCallbacks(confirmFinishRunnable);
            handler.removeCallbacks(maxCheckRunnable);
            handler.removeCallbacks(pulseRunnable);
        }
    }

    private void vibrateOnce() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Amplitude comes straight from the "amplitude" preference, defaulting to 255.
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, amplitude));
        }
    }

    @Override
    public void onDestroy() {
        RUNNING = false;
        // Clears baseLock before the forced release so nothing keeps the wake lock after the
        // service ends.
        prefs.edit().putBoolean(MainActivity.KEY_RUNNING, false).apply();
        cancelAll();
        unregisterAll();
        baseLock = false;
        releaseLock(true);
        stopForeground(true);
        super.onDestroy();
    }
}
