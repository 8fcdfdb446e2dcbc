/*
 * Builds a settings screen in code for a monitoring service: radio buttons pick a mode, and
 * numeric fields set the Eco threshold, vibration amplitude, vibration interval and confirmation
 * time, with start and stop buttons. Stored values are loaded from SharedPreferences into fields
 * before the views are built, so the inputs open showing them. Any edit to a field or mode
 * schedules a save 600 ms later on the main looper, and each new edit pushes that save back. The
 * save clamps the inputs and writes them to preferences, and while MonitorService.RUNNING is set
 * it sends the START action to the service again. The buttons start or stop the foreground service
 * and mirror the result in that static flag, a preference and the status and button UI.
 */
package com.example.vibrate5s;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * Preference file name and keys under which saveSettings writes values and startMonitor or
     * stopMonitor write the running flag; they are public so other classes can use the same names.
     */
    public static final String PREFS = "settings";
    public static final String KEY_MODE = "mode";
    public static final String KEY_THRESHOLD = "threshold_sec";
    public static final String KEY_AMPLITUDE = "amplitude";
    public static final String KEY_INTERVAL = "interval_sec";
    public static final String KEY_CONFIRM = "confirm_sec";
    public static final String KEY_RUNNING = "running";

    /**
     * View IDs set by hand because the layout has no XML; the mode IDs do not follow the mode
     * numbers, so selectMode and selectedMode translate between the two.
     */
    private static final int ID_MODE_ECO = 2017;
    private static final int ID_MODE_LOW = 2018;
    private static final int ID_MODE_HIGH = 2019;
    private static final int ID_MODE_MAX = 2020;
    private static final int ID_MODE_SIXTY = 2021;
    private static final int ID_THRESHOLD = 2001;
    private static final int ID_AMPLITUDE = 2002;
    private static final int ID_INTERVAL = 2003;
    private static final int ID_CONFIRM = 2004;

    /**
     * The shared click listener in onCreate dispatches on these button IDs.
     */
    public static final int ID_START = 1001;
    public static final int ID_STOP = 1002;

    private TextView statusView;
    private TextView thresholdLabel;
    private TextView modeHint;
    private EditText thresholdInput;
    private EditText amplitudeInput;
    private EditText intervalInput;
    private EditText confirmInput;
    private RadioGroup modeGroup;
    private Button startButton;
    private Button stopButton;

    private SharedPreferences prefs;
    /**
     * Created near the end of onCreate, so the other methods null-check them before posting or
     * cancelling.
     */
    private Handler autoSaveHandler;
    private Runnable autoSaveRunnable;

    // Modes: 0 = Eco, 1 = low power (30 s), 2 = high frequency (15 s), 3 = continuous, 4 = one minute (60 s)
    private int mode = MonitorService.MODE_ECO;
    /**
     * These defaults match the fallbacks in loadSettings and saveSettings.
     */
    private int thresholdSec = 180;
    private int amplitude = 255;
    private int intervalSec = 3;
    private int confirmSec = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be assigned before loadSettings reads it, and loadSettings must run before
        // makeInput so the fields are filled with stored values rather than defaults.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        loadSettings();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.BLACK);
        scrollView.setFillViewport(true);
        scrollView.setPadding(30, 24, 30, 24);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = makeLabel("NDZ", 30, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        add(layout, title);

        TextView subtitle = makeLabel("别睡 · 静止提醒", 15, Color.parseColor("#B0BEC5"));
        subtitle.setGravity(Gravity.CENTER);
        add(layout, subtitle);

        statusView = makeLabel("已关闭", 20, Color.parseColor("#90A4AE"));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 14, 0, 8);
        add(layout, statusView);

        TextView modeLabel = makeLabel("监测模式", 14, Color.parseColor("#B0BEC5"));
        modeLabel.setPadding(0, 8, 0, 2);
        add(layout, modeLabel);

        // The on-screen order differs from the mode numbers: the sixty-second mode (4) is listed
        // second.
        modeGroup = new RadioGroup(this);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        modeGroup.addView(makeMode("Eco · 事件驱动", ID_MODE_ECO));
        modeGroup.addView(makeMode("一分钟 · 60 秒采样", ID_MODE_SIXTY));
        modeGroup.addView(makeMode("低功耗 · 30 秒采样", ID_MODE_LOW));
        modeGroup.addView(makeMode("高频 · 15 秒采样", ID_MODE_HIGH));
        modeGroup.addView(makeMode("持续 · 最灵敏", ID_MODE_MAX));
        add(layout, modeGroup);

        modeHint = makeLabel("", 13, Color.parseColor("#90A4AE"));
        modeHint.setGravity(Gravity.CENTER);
        modeHint.setPadding(0, 4, 0, 4);
        add(layout, modeHint);

        // Besides returning the field, makeInput stores this field's label in thresholdLabel so
        // updateModeUi can hide both outside Eco mode.
        thresholdInput = makeInput(layout, "Eco 判定时间（秒，1-999）", thresholdSec, ID_THRESHOLD);

        TextView commonLabel = makeLabel("通用设置", 14, Color.parseColor("#B0BEC5"));
        commonLabel.setPadding(0, 10, 0, 2);
        add(layout, commonLabel);

        amplitudeInput = makeInput(layout, "震动强度（1-255）", amplitude, ID_AMPLITUDE);
        intervalInput = makeInput(layout, "震动间隔（秒，1-30）", intervalSec, ID_INTERVAL);
        confirmInput = makeInput(layout, "二次确认（秒，1-60）", confirmSec, ID_CONFIRM);

        startButton = makeButton("开启监测", ID_START, Color.parseColor("#1565C0"));
        add(layout, startButton);

        stopButton = makeButton("关闭监测", ID_STOP, Color.parseColor("#333333"));
        add(layout, stopButton);

        scrollView.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == ID_START) startMonitor();
                else if (id == ID_STOP) stopMonitor();
            }
        };
        startButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);

        autoSaveHandler = new Handler(Looper.getMainLooper());
        autoSaveRunnable = new Runnable() {
            public void run() {
                autoSave();
            }
        };

        // The stored mode is checked before the change listener is attached, so restoring it does
        // not schedule a save.
        selectMode(mode);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateModeUi();
                scheduleAutoSave();
            }
        });
        // Watchers are attached after makeInput has set the initial text, so filling the fields
        // triggers no save.
        addAutoSave(thresholdInput);
        addAutoSave(amplitudeInput);
        addAutoSave(intervalInput);
        addAutoSave(confirmInput);
        // Called directly because the listener was not yet attached when selectMode checked the
        // stored mode.
        updateModeUi();
        updateRunningUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the static flag again each time the screen returns, so the buttons and status show
        // its current value rather than the value at creation.
        updateRunningUi();
    }

    @Override
    protected void onPause() {
        // Flushes any pending save right away instead of waiting out the 600 ms; it cancels the
        // posted runnable first so the save does not run a second time. Because autoSave re-sends
        // START when the flag is set, every pause while running sends it again.
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
            autoSave();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only cancels the pending save; onPause has already saved.
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
        }
        super.onDestroy();
    }

    /**
     * Eco mode (0) shows the threshold label and field; the other modes hide them with GONE, which
     * also removes their space. The hint uses the confirmSec field, which holds the last loaded or
     * saved value rather than the text being typed, and clamps it to 1-60 because values loaded
     * from preferences are not clamped. For example, mode 1 with confirm 20 shows 30 → 20 and
     * about 50 seconds.
     */
    private void updateModeUi() {
        boolean eco = selectedMode() == MonitorService.MODE_ECO;
        int visibility = eco ? View.VISIBLE : View.GONE;
        if (thresholdLabel != null) thresholdLabel.setVisibility(visibility);
        if (thresholdInput != null) thresholdInput.setVisibility(visibility);
        if (modeHint != null) {
            int confirm = Math.max(1, Math.min(60, confirmSec));
            if (eco) {
                modeHint.setText("事件驱动 · 判定时间可调 · 静止后 " + confirm + " 秒确认");
            } else if (selectedMode() == MonitorService.MODE_SIXTY) {
                modeHint.setText("固定策略 · 60 秒采样 → " + confirm + " 秒确认（约 " + (60 + confirm) + " 秒）");
            } else if (selectedMode() == MonitorService.MODE_LOW) {
                modeHint.setText("固定策略 · 30 秒采样 → " + confirm + " 秒确认（约 " + (30 + confirm) + " 秒）");
            } else if (selectedMode() == MonitorService.MODE_HIGH) {
                modeHint.setText("固定策略 · 15 秒采样 → " + confirm + " 秒确认（约 " + (15 + confirm) + " 秒）");
            } else {
                modeHint.setText("固定策略 · 连续监测 → " + confirm + " 秒确认（约 " + confirm + " 秒）");
            }
        }
    }

    private void addAutoSave(EditText input) {
        if (input == null) return;
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                scheduleAutoSave();
            }
        });
    }

    /**
     * Cancelling and reposting means typing "120" saves only once, 600 ms after the last
     * keystroke.
     */
    private void scheduleAutoSave() {
        if (autoSaveHandler != null && autoSaveRunnable != null) {
            autoSaveHandler.removeCallbacks(autoSaveRunnable);
            autoSaveHandler.postDelayed(autoSaveRunnable, 600);
        }
    }

    /**
     * The service is started again only when the static flag says it is running, so editing while
     * stopped only saves.
     */
    private void autoSave() {
        saveSettings();
        if (MonitorService.RUNNING) restartMonitor();
    }

    /**
     * Values are taken as stored, without clamping; they are clamped only when saveSettings reads
     * them back from the fields.
     */
    private void loadSettings() {
        mode = prefs.getInt(KEY_MODE, MonitorService.MODE_ECO);
        thresholdSec = prefs.getInt(KEY_THRESHOLD, 180);
        amplitude = prefs.getInt(KEY_AMPLITUDE, 255);
        intervalSec = prefs.getInt(KEY_INTERVAL, 3);
        confirmSec = prefs.getInt(KEY_CONFIRM, 20);
    }

    /**
     * Any number other than 1-4 falls back to the Eco button.
     */
    private void selectMode(int selectedMode) {
        int id = ID_MODE_ECO;
        if (selectedMode == MonitorService.MODE_LOW) id = ID_MODE_LOW;
        else if (selectedMode == MonitorService.MODE_HIGH) id = ID_MODE_HIGH;
        else if (selectedMode == MonitorService.MODE_MAX) id = ID_MODE_MAX;
        else if (selectedMode == MonitorService.MODE_SIXTY) id = ID_MODE_SIXTY;
        modeGroup.check(id);
    }

    /**
     * Inverse of selectMode; with no button checked (-1), or an unknown ID, it returns 0 (Eco).
     */
    private int selectedMode() {
        int id = modeGroup.getCheckedRadioButtonId();
        if (id == ID_MODE_LOW) return MonitorService.MODE_LOW;
        if (id == ID_MODE_HIGH) return MonitorService.MODE_HIGH;
        if (id == ID_MODE_MAX) return MonitorService.MODE_MAX;
        if (id == ID_MODE_SIXTY) return MonitorService.MODE_SIXTY;
        return MonitorService.MODE_ECO;
    }

    /**
     * Each field is parsed with a fallback and then clamped, for example an amplitude of "300"
     * stores 255, an empty threshold stores 180 and an interval of "0" stores 1. The fields are
     * not rewritten, so one can keep showing "300" while 255 is stored. apply writes to disk
     * asynchronously.
     */
    private void saveSettings() {
        thresholdSec = clamp(readInt(thresholdInput, 180), 1, 999);
        amplitude = clamp(readInt(amplitudeInput, 255), 1, 255);
        intervalSec = clamp(readInt(intervalInput, 3), 1, 30);
        confirmSec = clamp(readInt(confirmInput, 20), 1, 60);
        mode = selectedMode();
        prefs.edit()
                .putInt(KEY_MODE, mode)
                .putInt(KEY_THRESHOLD, thresholdSec)
                .putInt(KEY_AMPLITUDE, amplitude)
                .putInt(KEY_INTERVAL, intervalSec)
                .putInt(KEY_CONFIRM, confirmSec)
                .apply();
        updateModeUi();
    }

    /**
     * Saves first so the preferences hold the current inputs before the service is started.
     */
    private void startMonitor() {
        saveSettings();
        Intent service = new Intent(this, MonitorService.class);
        service.setAction(MonitorService.ACTION_START);
        startForegroundService(service);
        // The flag and the preference are set at once, without waiting for the service to confirm
        // that it started.
        MonitorService.RUNNING = true;
        prefs.edit().putBoolean(KEY_RUNNING, true).apply();
        updateRunningUi();
        Toast.makeText(this, "监测已开启", Toast.LENGTH_SHORT).show();
    }

    private void stopMonitor() {
        // Clearing the flag also stops autoSave from sending START after later edits.
        stopService(new Intent(this, MonitorService.class));
        MonitorService.RUNNING = false;
        prefs.edit().putBoolean(KEY_RUNNING, false).apply();
        updateRunningUi();
        Toast.makeText(this, "监测已关闭", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as startMonitor without the save or the toast; autoSave has already saved when it
     * calls this.
     */
    private void restartMonitor() {
        Intent service = new Intent(this, MonitorService.class);
        service.setAction(MonitorService.ACTION_START);
        startForegroundService(service);
        MonitorService.RUNNING = true;
        prefs.edit().putBoolean(KEY_RUNNING, true).apply();
        updateRunningUi();
    }

    /**
     * Only one button is enabled at a time: start while stopped and stop while running.
     */
    private void updateRunningUi() {
        if (MonitorService.RUNNING) {
            statusView.setText("已开启");
            statusView.setTextColor(Color.parseColor("#69F0AE"));
            startButton.setText("已开启");
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
        } else {
            statusView.setText("已关闭");
            statusView.setTextColor(Color.parseColor("#90A4AE"));
            startButton.setText("开启监测");
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
        }
    }

    private RadioButton makeMode(String text, int id) {
        RadioButton button = new RadioButton(this);
        button.setText(text);
        button.setId(id);
        button.setTextSize(14);
        button.setTextColor(Color.WHITE);
        button.setPadding(6, 2, 6, 2);
        return button;
    }

    private TextView makeLabel(String text, float size, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        return label;
    }

    /**
     * Adds a label and then the field to the layout, so the calls in onCreate set the on-screen
     * order. The number-only input type limits the keyboard, while readInt still handles text that
     * is not a number.
     */
    private EditText makeInput(LinearLayout layout, String label, int value, int id) {
        TextView hint = makeLabel(label, 14, Color.parseColor("#B0BEC5"));
        hint.setPadding(0, 10, 0, 2);
        add(layout, hint);
        if (id == ID_THRESHOLD) thresholdLabel = hint;

        EditText input = new EditText(this);
        input.setId(id);
        input.setText(String.valueOf(value));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setTextSize(18);
        input.setTextColor(Color.WHITE);
        input.setGravity(Gravity.CENTER);
        input.setBackgroundColor(Color.parseColor("#1A1A1A"));
        input.setPadding(8, 6, 8, 6);
        add(layout, input);
        return input;
    }

    private Button makeButton(String text, int id, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setId(id);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(24);
        button.setBackground(drawable);
        button.setPadding(24, 10, 24, 10);

        // The button gets its own margins here; add replaces these layout params when it adds the
        // button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 6, 0, 6);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Every view is given full width, content height and 2-pixel top and bottom margins.
     */
    private void add(LinearLayout layout, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 2, 0, 2);
        layout.addView(view, params);
    }

    /**
     * Empty text, text that is not a number, or a number beyond int range such as "99999999999"
     * makes the parse throw, so the fallback is returned.
     */
    private int readInt(EditText input, int fallback) {
        try {
            return Integer.parseInt(input.getText().toString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Both bounds are inclusive: clamp(0, 1, 30) gives 1 and clamp(45, 1, 30) gives 30.
     */
    private int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
