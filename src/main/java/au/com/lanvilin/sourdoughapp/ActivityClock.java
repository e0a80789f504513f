/*
 * Runs a full-screen bedside clock with three modes: wall clock with a metronome chime and
 * upcoming-alarm notes, countdown timer, and stopwatch. A Handler posts one of three
 * self-reposting tickers, chosen by the current mode, and each tick calls updateDisplay, which
 * redraws the view for the active mode. While the timer runs, timerStartTime and timerEndTime hold
 * absolute epoch times. While it is stopped, timerStartTime is 0 and timerEndTime holds the
 * remaining duration. That pair is saved through ActivitySettings and backed by an AlarmManager
 * broadcast and notification 39. When the countdown fires, an intent flagged
 * countdownTimerTriggered starts the AlertService sound, and window flags plus a delayed runnable
 * decide how long the screen stays on.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import au.com.lanvilin.sourdoughapprentice.R;

public class ActivityClock extends Activity
{
    /**
     * Shared tag passed to every AppLog.log call in this class.
     */
    private static final BreadUtils.LogMessage logTag = new BreadUtils.LogMessage("ON_TRIG_RCV_001", "{0}");

    /**
     * The ordinal of the active mode is saved in the instance state and mapped back through
     * values(), so reordering these constants changes how saved state is restored.
     */
    enum ClockFunction
    {
        clock,
        timer,
        stopwatch
    }

    /**
     * These formats are used only by updateClock. "h:mm" gives an hour without a leading zero, so
     * 9:05 rather than 09:05, and "ss" always gives two digits.
     */
    private final static SimpleDateFormat twelveHourFormat = new SimpleDateFormat("h:mm");
    private final static SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("H:mm");
    private final static SimpleDateFormat secondsFormat = new SimpleDateFormat("ss");
    private final static SimpleDateFormat amPmFormat = new SimpleDateFormat("aa");

    /**
     * A single static Date is reset with setTime on every clock tick instead of allocating one
     * each second. Being static, it is shared by every instance of this activity.
     */
    private final static Date now = new Date();
    private View layoutRoot;

    private Button minutesButton;

    private ImageButton lightButton;

    private ImageButton timerStopButton;
    private ImageView startOrPauseButton;
    private ImageView resetButton;

    private MediaPlayer alarmPlayer;
    private TextView timeText;
    private TextView secondsText;
    private TextView amText;
    private TextView dateText;
    private TextView metronomeIntervalText;
    private CheckBox metronomeCheckBox;
    private boolean is24Hour;

    /**
     * These caches hold the last text written to each view, so setText runs only when the
     * formatted value changes. lastTime is shared by the clock, timer and stopwatch displays.
     */
    private String lastDate = "";
    private String lastTime = "";
    private String lastAmPm = "";
    /**
     * The chime interval in milliseconds, changed in steps of 5000 and kept between 0 and
     * 359,940,000 (99 h 59 min) by adjustMetronomeInterval. A value of 0 disables the chime.
     */
    private long metronomeInterval = 0L;

    private boolean metronomeTicking = false;
    /**
     * A start of 0 means the stopwatch has never run or was reset. A nonzero pause time means it
     * is paused and the display is frozen at that instant.
     */
    private long stopwatchStartTime = 0L;
    private long stopwatchPauseTime = 0L;
    private boolean stopwatchTicking = false;
    /**
     * The light level is cycled 0, 1, 2 by the light button: 0 is dimmest, 1 follows the system
     * brightness (the default), and 2 is full brightness with dark text on white.
     */
    private int clockLightState = 1;

    private ClockFunction clockFunction;
    private View timerControls;
    private View clockControls;
    private View timerStopwatchControls;
    private View alarmNotesView;
    private TextView alarmNote1Text;
    private TextView alarmNote2Text;
    private View alarmNoteDivider;
    private Button clockTabButton;
    private Button timerTabButton;
    private Button stopwatchTabButton;
    private Button timerHoursTensButton;
    private Button timerHoursButton;
    private Button timerMinutesTensButton;

    /**
     * Time of the last refresh of the alarm notes made by updateClock. onResume resets it to 0 so
     * the next clock tick refreshes at once.
     */
    private long lastAlarmCheck = 0L;

    /**
     * See the overview for the two forms of this pair: absolute times while running, and 0 plus a
     * duration while stopped. Every method touching these fields must check timerStartTime or
     * timerRunning to know which form it holds.
     */
    private long timerStartTime = 0L;
    private long timerEndTime = 0L;
    private boolean timerRunning = false;
    /**
     * Created with the activity, so every ticker and delayed runnable runs on its thread, and
     * removeCallbacks on this one handler cancels them.
     */
    private final Handler handler = new Handler();
    /**
     * Clock-mode ticker, resynchronised to the wall clock so that display updates land just after
     * each second boundary.
     */
    private final Runnable clockTicker = new Runnable()
    {
        // Number of fixed one-second ticks left before the delay is recomputed from the wall
        // clock.
        private long remainingSeconds = 0L;

        public void run()
        {
            long delay = DateUtils.SECOND_IN_MILLIS;
            long start = System.currentTimeMillis();

            updateDisplay(start);

            // Once the counter runs out, the delay and counter are recomputed from the wall clock.
            // At 17.250 s into a minute, the next tick is posted 750 ms later and the counter
            // drops to 15, so the next 15 ticks use the fixed 1000 ms delay. At second 0 the
            // counter starts from 60.
            if (remainingSeconds <= 0L)
            {
                delay = DateUtils.SECOND_IN_MILLIS - start % DateUtils.SECOND_IN_MILLIS;
                remainingSeconds = start % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;
                if (remainingSeconds == 0L)
                    remainingSeconds = 60L;
                --remainingSeconds;
            }
            --remainingSeconds;

            // The ticker reposts itself on each run, so the loop keeps going until updateTicker
            // removes it.
            handler.postDelayed(clockTicker, delay);
        }
    };

    /**
     * While the timer runs, timerEndTime is absolute. Once the current time passes it, the ticker
     * draws a final frame, which updateTimer clamps to zero, and stops reposting itself.
     */
    private final Runnable timerTicker = new Runnable()
    {
        public void run()
        {
            long now = System.currentTimeMillis();

            updateDisplay(now);

            if (timerEndTime >= now)
                handler.postDelayed(timerTicker, DateUtils.SECOND_IN_MILLIS);
        }
    };

    /**
     * Passes 0 so updateDisplay substitutes the current time. Ticks are a plain 1000 ms apart with
     * no alignment to the second.
     */
    private final Runnable stopwatchTicker = new Runnable()
    {
        public void run()
        {
            updateDisplay(0L);

            handler.postDelayed(stopwatchTicker, DateUtils.SECOND_IN_MILLIS);
        }
    };

    /**
     * Inactivity time in milliseconds before the screen may turn off, 45 minutes until onCreate
     * and onResume replace it from settings.
     */
    private long screenTimeout = 45 * 60 * 1000L;

    /**
     * Posted by keepScreenOn(true) and cancelled by every later keepScreenOn call, so it runs only
     * after a full stretch with no touch.
     */
    private final Runnable screenOffRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            keepScreenOn(false);
        }
    };
    /**
     * Stops the alert when posted. stopAlertService removes any pending copy of it.
     */
    private final Runnable stopAlertRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopAlertService();
        }
    };

    /**
     * The setup order matters: the settings and views are loaded first, because setClockFunction
     * in the startup branch below reads metronomeInterval and touches the views. That branch also
     * gives clockFunction a value before the final updateDisplay uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        screenTimeout = ActivitySettings.getScreenLockTime(this);

        // Fullscreen is requested before setContentView, and the window flags come later from
        // keepScreenOn in onResume.
        setFullscreen(true);
        is24Hour = DateFormat.is24HourFormat(this);

        setContentView(R.layout.activity_clock);

        layoutRoot = findViewById(R.id.activity_clock_layout);
        // Any touch or generic motion event restarts the screen-off countdown. Returning false
        // leaves the event unconsumed, so the child views still get their clicks.
        layoutRoot.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                keepScreenOn(true);
                return false;
            }
        });
        layoutRoot.setOnGenericMotionListener(new View.OnGenericMotionListener()
        {
            @Override
            public boolean onGenericMotion(View view, MotionEvent motionEvent)
            {
                keepScreenOn(true);
                return false;
            }
        });
        layoutRoot.setBackgroundColor(this.getResources().getColor(R.color.black));


        clockControls = findViewById(R.id.activity_clock_clock_controls);
        timerControls = findViewById(R.id.activity_clock_timer_controls);
        timerStopwatchControls = findViewById(R.id.activity_clock_timer_stopwatch_controls);

        // The font is loaded from assets once here and shared by the time, seconds and metronome
        // views.
        final Typeface textVcrFont = Typeface.createFromAsset(getAssets(), "fonts/bitwise.ttf");

        timeText = (TextView) findViewById(R.id.activity_clock_time);
        timeText.setTypeface(textVcrFont);
        secondsText = (TextView) findViewById(R.id.activity_clock_time_seconds);
        secondsText.setTypeface(textVcrFont);
        secondsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Like the other digit buttons, the seconds step only a stopped timer.
                if (clockFunction == ClockFunction.timer && !timerRunning)
                    adjustTimerDigit(4);
                updateDisplay(0L);
            }
        });
        amText = (TextView) findViewById(R.id.activity_clock_time_am);
        dateText = (TextView) findViewById(R.id.activity_clock_date);
        metronomeIntervalText = (TextView) findViewById(R.id.activity_clock_clock_metronome_interval);
        metronomeIntervalText.setTypeface(textVcrFont);
        metronomeCheckBox = (CheckBox) findViewById(R.id.activity_clock_clock_metronome);

        alarmNotesView = findViewById(R.id.activity_clock_alarm_notes);

        startOrPauseButton = (ImageView) findViewById(R.id.activity_clock_timer_start_or_pause);
        resetButton = (ImageView) findViewById(R.id.activity_clock_timer_or_stopwatch_reset);

        alarmNote1Text = (TextView) findViewById(R.id.activity_clock_alarm_note1);
        alarmNote2Text = (TextView) findViewById(R.id.activity_clock_alarm_note2);
        alarmNoteDivider = (View) findViewById(R.id.activity_clock_alarm_note_divider);

        // Must be read before setClockFunction(clock), whose adjustMetronomeInterval(0) shows this
        // value.
        metronomeInterval = ActivitySettings.getMetronomeInterval(this);

        clockTabButton = (Button) findViewById(R.id.activity_clock_clock_button);
        timerTabButton = (Button) findViewById(R.id.activity_clock_timer_button);
        stopwatchTabButton = (Button) findViewById(R.id.activity_clock_stopwatch_button);

        timerHoursTensButton = (Button) findViewById(R.id.activity_clock_timer_hours_tens);
        timerHoursButton = (Button) findViewById(R.id.activity_clock_timer_hours);
        timerMinutesTensButton = (Button) findViewById(R.id.activity_clock_timer_minutes_tens);
        minutesButton = (Button) findViewById(R.id.activity_clock_timer_minutes);
        timerStopButton = (ImageButton) findViewById(R.id.activity_clock_timer_notification_stop);
        // The alert stop button stays hidden until setAlertStopButtonVisible(true) swaps it in for
        // the start and reset buttons.
        timerStopButton.setVisibility(View.GONE);
        timerStopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stopAlertService();
            }
        });

        lightButton = (ImageButton) findViewById(R.id.activity_clock_light);

        // There are three start paths: a fresh launch by the countdown trigger, which skips
        // restoring because handleIntent zeroes the timer anyway; a fresh launch, which opens the
        // timer tab only if the saved timer is still running; and recreation, which restores the
        // timer from settings and the rest from the bundle.
        if (savedInstanceState == null && getIntent().getBooleanExtra("countdownTimerTriggered", false))
        {
            BreadUtils.AppLog.log(logTag, "Started clock with timer running intent.");

            handleIntent(getIntent());
        }
        else if (savedInstanceState == null)
        {
            // restoreTimerState returns true only for a running timer whose end is still ahead.
            // setClockFunction(timer) then reschedules its alarm and notification through
            // setTimerRunning.
            if (restoreTimerState())
                setClockFunction(ClockFunction.timer);
            else
                setClockFunction(ClockFunction.clock);
        }
        else
        {
            // Restoring the timer must come before setClockFunction, which calls
            // setTimerRunning(timerRunning) for the timer tab and currentTicker for the running
            // state.
            restoreTimerState();
            metronomeTicking = savedInstanceState.getBoolean("metronomeTicking", false);
            clockLightState = savedInstanceState.getInt("clockLightState", 1);
            stopwatchTicking = savedInstanceState.getBoolean("stopwatchTicking", false);
            stopwatchStartTime = savedInstanceState.getLong("stopwatchStartTime", 0L);
            stopwatchPauseTime = savedInstanceState.getLong("stopwatchPauseTime", 0L);
            setClockFunction(ClockFunction.values()[savedInstanceState.getInt("clockFunction", ClockFunction.clock.ordinal())]);
        }

        clockTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setClockFunction(ClockFunction.clock);
            }
        });
        timerTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setClockFunction(ClockFunction.timer);
            }
        });
        stopwatchTabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setClockFunction(ClockFunction.stopwatch);
            }
        });

        // The restored state is set before the listener is attached, so restoring does not fire
        // it.
        metronomeCheckBox.setChecked(metronomeTicking);
        metronomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                metronomeTicking = isChecked;
            }
        });

        View upButton = findViewById(R.id.activity_clock_clock_metronome_up);
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each tap moves the interval by 5 s. A step that would leave the allowed range is
                // ignored rather than clamped.
                adjustMetronomeInterval(5000L);
            }
        });
        upButton.setOnTouchListener(new RepeatTouchListener(upButton));

        View downButton = findViewById(R.id.activity_clock_clock_metronome_down);
        downButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adjustMetronomeInterval(-5000L);
            }
        });
        downButton.setOnTouchListener(new RepeatTouchListener(downButton));

        // The digit buttons pass indices 3, 2, 1, 0 for hours tens, hours, minutes tens and
        // minutes. setTimerRunning disables these buttons while the timer runs, so these clicks
        // only edit a stopped duration.
        timerHoursTensButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adjustTimerDigit(3);
                updateDisplay(0L);
            }
        });

        timerHoursButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adjustTimerDigit(2);
                updateDisplay(0L);
            }
        });

        timerMinutesTensButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adjustTimerDigit(1);
                updateDisplay(0L);
            }
        });

        minutesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adjustTimerDigit(0);
                updateDisplay(0L);
            }
        });

        timerHoursTensButton.setOnTouchListener(new RepeatTouchListener(timerHoursTensButton));
        timerHoursButton.setOnTouchListener(new RepeatTouchListener(timerHoursButton));
        timerMinutesTensButton.setOnTouchListener(new RepeatTouchListener(timerMinutesTensButton));
        minutesButton.setOnTouchListener(new RepeatTouchListener(minutesButton));

        // Toggles the timer or stopwatch. In clock mode nothing happens, because these controls
        // are hidden there.
        startOrPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (clockFunction)
                {
                    case timer:
                        if (timerRunning)
                        {
                            setTimerRunning(false);
                        }
                        else
                        {
                            setTimerRunning(true);
                        }
                        break;
                    case stopwatch:
                        if (stopwatchTicking)
                        {
                            setStopwatchRunning(false);
                        }
                        else
                        {
                            setStopwatchRunning(true);
                        }
                        break;
                }
            }
        });

        // Reset stops the timer or stopwatch first, then clears the stored times, so the display
        // shows 00:00.
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (clockFunction)
                {
                    case timer:
                        // Stopping first converts the timer to its stopped form and cancels its
                        // alarm and notification. Clearing both fields afterwards leaves a zero
                        // duration.
                        setTimerRunning(false);
                        timerStartTime = 0L;
                        timerEndTime = timerStartTime;
                        break;
                    case stopwatch:
                        setStopwatchRunning(false);
                        stopwatchPauseTime = 0L;
                        stopwatchStartTime = 0L;
                        break;
                }
                updateDisplay(0L);
            }
        });

        lightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cycles 1 → 2 → 0 → 1.
                clockLightState = (clockLightState + 1) % 3;
                applyLightState();
            }
        });

        updateDisplay(0L);
    }

    /**
     * The screen timeout is read again so a changed setting takes effect.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        screenTimeout = ActivitySettings.getScreenLockTime(this);
        // If the countdown notification is still running, the timer tab opens with the stop button
        // in place of start and reset.
        if (ActivitySettings.isCountdownNotificationRunning(this))
        {
            setClockFunction(ClockFunction.timer);
            setAlertStopButtonVisible(true);
        }
        // With lastAlarmCheck at 0, the first clock tick's check 0 + 60,500 < now holds, so the
        // alarm notes refresh at once.
        lastAlarmCheck = 0L;
        updateTicker(true);
        keepScreenOn(true);
    }

    /**
     * Stops every ticker and the pending screen-off release while the activity is not in the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        updateTicker(false);
        handler.removeCallbacks(screenOffRunnable);
    }

    /**
     * UI state goes into the bundle. The timer goes to persistent settings instead, because every
     * start path except the trigger intent reads it back from there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("clockFunction", clockFunction.ordinal());
        outState.putBoolean("metronomeTicking", metronomeTicking);
        outState.putInt("clockLightState", clockLightState);
        outState.putBoolean("stopwatchTicking", stopwatchTicking);
        outState.putLong("stopwatchStartTime", stopwatchStartTime);
        outState.putLong("stopwatchPauseTime", stopwatchPauseTime);

        // At this point timerEndTime may hold an absolute end or a stopped duration;
        // restoreTimerState tells the two apart by timerStartTime.
        saveTimerState();
    }

    /**
     * Writes both fields as they are, in whichever form they currently hold.
     */
    private void saveTimerState()
    {
        ActivitySettings.setCountdownStartTime(this, timerStartTime);
        ActivitySettings.setCountdownEndTime(this, timerEndTime);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Reacts only to the countdown-fired flag. It starts the alert sound, resets the timer to a
     * stopped zero, saves it, and shows the timer tab.
     */
    private void handleIntent(Intent intent)
    {
        if (intent.getBooleanExtra("countdownTimerTriggered", false))
        {
            keepScreenOn(true);
            startAlertService();
            // timerRunning must be false before setClockFunction, whose setTimerRunning(false)
            // then cancels the alarm and clears notification 39.
            timerStartTime = timerEndTime = 0L;
            timerRunning = false;
            saveTimerState();
            setClockFunction(ClockFunction.timer);
            // Clears the flag on this Intent object, so reading the same object again does not
            // report another trigger.
            intent.putExtra("countdownTimerTriggered", false);
        }
    }

    /**
     * Holds the screen on and, when not charging, schedules screenOffRunnable so the screen can
     * turn off after screenTimeout of inactivity. Any earlier pending release is removed first, so
     * each call restarts the countdown.
     */
    private void keepScreenOn(boolean on)
    {
        handler.removeCallbacks(screenOffRunnable);

        if (on)
        {
            // While charging, no release is scheduled, so the keep-on flag stays until
            // keepScreenOn(false) runs.
            if (!BreadUtils.isCharging(this))
            {
                // The system's own screen-off timeout is subtracted because it still runs after
                // the flag is cleared. With 45 min here and a 1 min system timeout, the flag is
                // released after 44 min and the screen goes off a minute later. If the setting is
                // missing, getInt returns 0 and the whole screenTimeout is used.
                long delay = screenTimeout - Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);

                if (delay > 0)
                {
                    handler.postDelayed(screenOffRunnable, delay);
                }
                else
                {
                    // When the system timeout already equals or exceeds screenTimeout, the keep-on
                    // flags are cleared and not added, leaving the system timeout in charge.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    return;
                }
            }

            // Also shows the window over the lock screen, turns the screen on, and keeps it
            // fullscreen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        else
        {
            // Only the keep-on and turn-on flags are cleared here. The fullscreen and
            // show-when-locked flags set above stay.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Saves the timer and sends the alert stop command before leaving, even if nothing is
     * sounding.
     */
    @Override
    public void onBackPressed()
    {
        saveTimerState();
        stopAlertService();
        super.onBackPressed();
    }

    /**
     * Loads the saved timer and returns true only when it is running with an end still in the
     * future. For example, start 0 with end 300,000 is a stopped 5-minute timer; it is kept and
     * the method returns false. A running timer whose end has passed is cleared to zero.
     */
    private boolean restoreTimerState()
    {
        boolean result = true;

        timerStartTime = ActivitySettings.getCountdownStartTime(this);
        timerEndTime = ActivitySettings.getCountdownEndTime(this);
        long now = System.currentTimeMillis();

        // A stopped duration is always far below the current epoch time, so end > now together
        // with a nonzero start marks a live running timer.
        if (timerStartTime != 0L && timerEndTime > now)
        {
            timerRunning = true;
            BreadUtils.AppLog.log(logTag, "Timer in profile is usable.");
        }
        else
        {
            timerRunning = false;
            // With no usable running timer, a stored end beyond the current time cannot be a
            // stopped duration, nor can the passed end of a running timer; either is dropped. The
            // cleared state is written back.
            if (timerEndTime > now || timerStartTime != 0L)
            {
                timerEndTime = 0L;
                BreadUtils.AppLog.log(logTag, "Timer in profile is out of date, ignoring it.");
            }
            timerStartTime = 0L;
            saveTimerState();
            result = false;
        }

        return result;
    }

    /**
     * Hides the status bar through the decor view's system UI flags and hides the action bar when
     * there is one. The false branch restores both.
     */
    private void setFullscreen(boolean on)
    {
        if (on)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.show();
        }
    }

    /**
     * Switches the visible mode: it redraws for the new mode first, then sets tab colours, shows
     * or hides controls, and starts the matching ticker.
     */
    private void setClockFunction(ClockFunction clockFunction)
    {
        this.clockFunction = clockFunction;

        // lastTime is shared between modes, so this immediate redraw replaces the previous mode's
        // text before the next tick.
        updateDisplay(0L);

        switch (this.clockFunction)
        {
            case clock:
                clockTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_showing));
                timerTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_hidden));
                stopwatchTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_hidden));

                updateTicker(true);

                amText.setVisibility(is24Hour ? View.GONE : View.VISIBLE);
                dateText.setVisibility(View.VISIBLE);
                clockControls.setVisibility(View.VISIBLE);
                alarmNotesView.setVisibility(View.VISIBLE);
                timerStopwatchControls.setVisibility(View.GONE);
                lightButton.setVisibility(View.VISIBLE);
                // A zero step only refreshes the interval text and does not save the setting.
                adjustMetronomeInterval(0);
                updateAlarmNotes();
                applyLightState();
                break;
            case timer:
                clockTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_hidden));
                timerTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_showing));
                stopwatchTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_hidden));

                amText.setVisibility(View.GONE);
                dateText.setVisibility(View.GONE);
                clockControls.setVisibility(View.GONE);
                alarmNotesView.setVisibility(View.GONE);
                lightButton.setVisibility(View.INVISIBLE);
                timerStopwatchControls.setVisibility(View.VISIBLE);
                timerControls.setVisibility(View.VISIBLE);
                // Passing the current state back in resyncs the play/pause icon, the digit
                // buttons, the ticker and the AlarmManager entry. A stopped timer with a zero
                // duration simply stays stopped.
                setTimerRunning(timerRunning);
                setColorScheme(false);
                break;
            case stopwatch:
                clockTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_hidden));
                timerTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_hidden));
                stopwatchTabButton.setTextColor(getResources().getColor(R.color.clock_tab_text_showing));

                amText.setVisibility(View.GONE);
                dateText.setVisibility(View.VISIBLE);
                clockControls.setVisibility(View.GONE);
                alarmNotesView.setVisibility(View.GONE);
                lightButton.setVisibility(View.INVISIBLE);
                timerStopwatchControls.setVisibility(View.VISIBLE);
                timerControls.setVisibility(View.GONE);
                // When the stopwatch is paused, updateTicker is not called here. A ticker already
                // posted keeps running and, since updateDisplay dispatches on the current mode,
                // redraws the stopwatch view.
                if (stopwatchTicking)
                {
                    startOrPauseButton.setImageResource(R.drawable.ic_media_pause);
                    updateTicker(true);
                }
                else
                {
                    startOrPauseButton.setImageResource(R.drawable.ic_media_play);
                }
                setColorScheme(false);
                break;
        }
    }

    /**
     * Builds up to two notes, the running timer first and then the next alarm, and lays them out.
     * The alarm note uses the no-duration string when the remaining-time text trims to empty.
     */
    private void updateAlarmNotes()
    {
        Alarm.AlarmTrigger nextAlarm = Alarm.loadNextAlarm(this);
        int notesToShow = 0;
        String[] notes = new String[2];

        // The timer title and description assume the absolute form, which holds whenever
        // timerRunning is true.
        if (timerRunning)
            notes[notesToShow++] = timerNotificationTitle() + "\n" + timerNotificationDescription();
        if (nextAlarm != null)
        {
            String duration = nextAlarm.getRemainingText(this).trim();
            notes[notesToShow++] =
                nextAlarm.getFullTitle() + "\n" +
                    ( duration.equals("") ?
                            getString(R.string.alarm_trigger_in_clock_no_duration, nextAlarm.getTimeText(this)) :
                            getString(R.string.alarm_trigger_in_clock, nextAlarm.getTimeText(this), nextAlarm.getRemainingText(this)));
        }

        // A single note always goes into the second text view, with the first view and the divider
        // hidden. No notes hides the whole panel, even though setClockFunction has just shown it.
        switch (notesToShow)
        {
            case 0:
                alarmNotesView.setVisibility(View.GONE);
                break;
            // notes[0] is whichever note was built first: the timer note if the timer runs,
            // otherwise the alarm note.
            case 1:
                alarmNotesView.setVisibility(View.VISIBLE);
                alarmNote1Text.setVisibility(View.GONE);
                alarmNoteDivider.setVisibility(View.GONE);
                alarmNote2Text.setVisibility(View.VISIBLE);
                alarmNote2Text.setText(notes[0]);
                break;
            case 2:
                alarmNotesView.setVisibility(View.VISIBLE);
                alarmNote1Text.setVisibility(View.VISIBLE);
                alarmNoteDivider.setVisibility(View.VISIBLE);
                alarmNote2Text.setVisibility(View.VISIBLE);
                alarmNote1Text.setText(notes[0]);
                alarmNote2Text.setText(notes[1]);
                break;
        }
    }

    /**
     * Starts or pauses the stopwatch by moving its start time rather than summing intervals. The
     * display then always computes elapsed time as now minus start, or pause time minus start
     * while paused.
     */
    private void setStopwatchRunning(boolean run)
    {
        stopwatchTicking = run;

        if (stopwatchTicking)
        {
            startOrPauseButton.setImageResource(R.drawable.ic_media_pause);
            if (stopwatchStartTime == 0L)
            {
                stopwatchStartTime = System.currentTimeMillis();
            }
            else
            {
                // Shifts the start forward by the paused gap. Started at 10,000, paused at 25,000
                // (15 s elapsed) and resumed at 40,000, the new start is 25,000, so counting
                // continues from 15 s.
                stopwatchStartTime = System.currentTimeMillis() - (stopwatchPauseTime - stopwatchStartTime);
            }
            stopwatchPauseTime = 0L;
            updateTicker(true);
        }
        else
        {
            // updateStopwatch freezes on this instant until the stopwatch is resumed or reset.
            stopwatchPauseTime = System.currentTimeMillis();
            startOrPauseButton.setImageResource(R.drawable.ic_media_play);
            updateTicker(false);
        }
    }

    /**
     * Starts or stops the countdown. It first works out the remaining duration from whichever form
     * the timer fields hold, then converts the fields, updates the digit buttons and ticker, and
     * schedules or cancels the AlarmManager broadcast and notification 39.
     */
    private void setTimerRunning(boolean run)
    {
        long timerDuration = 0L;

        // In the stopped form the start is 0, so this subtraction just yields the stored duration.
        if (timerStartTime == 0L)
        {
            timerDuration = timerEndTime - timerStartTime;
        }
        else
        {
            timerDuration = timerEndTime - System.currentTimeMillis();
            if (timerDuration < 0)
            {
                timerDuration = timerEndTime - timerStartTime;
            }
        }

        // A zero or negative duration can never run, so asking to start an empty timer leaves it
        // stopped.
        timerRunning = run && timerDuration > 0;

        if (timerRunning)
        {
            startOrPauseButton.setImageResource(R.drawable.ic_media_pause);
            timerHoursTensButton.setEnabled(false);
            timerHoursButton.setEnabled(false);
            timerMinutesTensButton.setEnabled(false);
            minutesButton.setEnabled(false);
        }
        else
        {
            startOrPauseButton.setImageResource(R.drawable.ic_media_play);
            // Stored in the stopped form: a duration with start 0. Stopping at 120,000 ms into a
            // 300,000 ms run leaves timerEndTime at 180,000.
            timerEndTime = timerDuration;
            timerStartTime = 0L;
            saveTimerState();
            timerHoursTensButton.setEnabled(true);
            timerHoursButton.setEnabled(true);
            timerMinutesTensButton.setEnabled(true);
            minutesButton.setEnabled(true);
        }

        // handler.post queues the ticker to run after this method returns. The ticker therefore
        // sees the absolute end set just below, not the duration.
        updateTicker(timerRunning);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getPackageName() + "countdownTimerTrigger", null, this, OnTriggerReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action, so only the
        // latest end time stays scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only a start from the stopped form converts to absolute times. A start of T with a
        // 300,000 ms duration gives timerEndTime T + 300,000. An already running timer keeps its
        // times.
        if (timerRunning && timerStartTime == 0)
        {
            timerStartTime = System.currentTimeMillis();
            timerEndTime += timerStartTime;
            saveTimerState();
        }

        if (!timerRunning)
        {
            BreadUtils.AppLog.log(logTag, "Cancelling countdown timer alarm.");
            BreadUtils.cancelNotification(this, 39);
            alarmManager.cancel(pendingIntent);
        }
        else
        {
            // From KitKat on, set() may be delivered inexactly, so setExact is used there for an
            // on-time RTC_WAKEUP at the absolute end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timerEndTime, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, timerEndTime, pendingIntent);
            BreadUtils.showAlarmNotification(this, timerNotificationTitle(), timerNotificationDescription(), 0L, 39);
            BreadUtils.AppLog.log(logTag, "Countdown timer alarm set: " + timerNotificationDescription());
        }
    }

    /**
     * end − start is the total length in either form, because start is 0 when stopped.
     */
    private String timerNotificationTitle()
    {
        return getString(R.string.countdown_timer_notification_title, Alarm.formatDuration(this, timerEndTime - timerStartTime, false));
    }

    /**
     * Formats timerEndTime as a trigger time. It is an absolute time only while the timer runs.
     */
    private String timerNotificationDescription()
    {
        return getString(R.string.countdown_timer_notification_description, Alarm.formatTriggerTime(this, timerEndTime, true));
    }

    /**
     * Every ticker is removed first, so at most one stays queued. Then, if asked, the current
     * mode's ticker is posted to run on the next loop pass.
     */
    private void updateTicker(boolean start)
    {
        handler.removeCallbacks(clockTicker);
        handler.removeCallbacks(timerTicker);
        handler.removeCallbacks(stopwatchTicker);
        if (start)
        {
            Runnable newTicker = currentTicker();
            if (newTicker != null)
                handler.post(newTicker);
        }
    }

    /**
     * Returns null for a stopped timer or a paused stopwatch, so updateTicker posts nothing for
     * them.
     */
    private Runnable currentTicker()
    {
        Runnable result = null;

        switch (clockFunction)
        {
            case clock:
                result = clockTicker;
                break;
            case timer:
                if (timerRunning)
                    result = timerTicker;
                break;
            case stopwatch:
                if (stopwatchTicking)
                    result = stopwatchTicker;
                break;
        }
        return result;
    }

    /**
     * Shows the stop button and sends a start command to AlertService. The log line uses the timer
     * values as they are before handleIntent clears them.
     */
    private void startAlertService()
    {
        BreadUtils.AppLog.log(logTag, "sending alert service command to starting media player for timer " + timerNotificationTitle() + " - " + timerNotificationDescription());

        setAlertStopButtonVisible(true);

        Intent serviceIntent = new Intent(ActivityClock.this, AlertService.class);

        Bundle bundle = new Bundle();
        bundle.putString("alertServiceCommand", AlertService.AlertCommand.timerNotificationStart.name());

        // The command name is wrapped in a Bundle stored under the same extra key, so the service
        // must read the Bundle first and then the string inside it.
        serviceIntent.putExtra("alertServiceCommand", bundle);
        startService(serviceIntent);
    }

    /**
     * Restores the start and reset buttons, cancels any pending stopAlertRunnable, releases a
     * local player if present, and always sends the stop command to AlertService.
     */
    private void stopAlertService()
    {
        BreadUtils.AppLog.log(logTag, "sending alert service command to stop media player for timer " + timerNotificationTitle() + " - " + timerNotificationDescription());

        setAlertStopButtonVisible(false);

        handler.removeCallbacks(stopAlertRunnable);

        if (alarmPlayer != null)
        {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }

        Intent serviceIntent = new Intent(ActivityClock.this, AlertService.class);

        Bundle bundle = new Bundle();
        bundle.putString("alertServiceCommand", AlertService.AlertCommand.timerNotificationStop.name());

        serviceIntent.putExtra("alertServiceCommand", bundle);
        startService(serviceIntent);
    }

    /**
     * True swaps start and reset for the single stop button, and false swaps them back.
     */
    private void setAlertStopButtonVisible(boolean alertSounding)
    {
        if (alertSounding)
        {
            startOrPauseButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            timerStopButton.setVisibility(View.VISIBLE);
        }
        else
        {
            startOrPauseButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            timerStopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the notification sound chosen in settings once, through a new Ringtone created for
     * each chime.
     */
    private void playMetronomeChime()
    {
        Uri chimeUri = Uri.parse(ActivitySettings.getMetronomeNotificationUri(this));
        Ringtone ringtonePlayer = RingtoneManager.getRingtone(getApplicationContext(), chimeUri);
        ringtonePlayer.play();
    }

    /**
     * Applies a signed step in milliseconds only if the result stays within 0 to 359,940,000. At
     * 0, a −5000 step is ignored, not clamped.
     */
    private void adjustMetronomeInterval(long interval)
    {
        if (metronomeInterval + interval <= 359940000L && metronomeInterval + interval >= 0L)
        {
            this.metronomeInterval += interval;

            metronomeIntervalText.setText(formatDuration(metronomeInterval, true));
            // Only real changes are saved, so the zero-step refresh from setClockFunction costs no
            // write.
            if (interval != 0)
                ActivitySettings.setMetronomeInterval(this, this.metronomeInterval);
        }
    }

    /**
     * Steps one digit of the set duration, where 0 is minutes, 1 is ten-minutes, 2 is hours, 3 is
     * ten-hours and 4 is ten-seconds, and rebuilds timerEndTime from the parts.
     */
    private void adjustTimerDigit(int digit)
    {
        // The duration is split into digits. For 1:23:45 (5,025,000 ms): tenHours 0, hoursUnit 1,
        // tenMinutes 2, minutesUnit 3, tenSeconds 4, and seconds keeps the remaining 5,000 ms.
        long duration = timerEndTime - timerStartTime;
        // Only two hour digits are kept, so a duration of 100 hours or more loses its hundreds
        // when rebuilt.
        long tenHours = (duration / DateUtils.HOUR_IN_MILLIS / 10) % 10;
        long hoursUnit = duration % (DateUtils.HOUR_IN_MILLIS * 10) / DateUtils.HOUR_IN_MILLIS;
        long minutes = duration % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
        long tenMinutes = minutes / 10;
        long minutesUnit = minutes % 10;
        long tenSeconds = (duration % DateUtils.HOUR_IN_MILLIS) % DateUtils.MINUTE_IN_MILLIS / 10000;
        // Keeps the part below ten seconds, milliseconds included, so a digit step leaves it
        // unchanged.
        long seconds = ((duration % DateUtils.HOUR_IN_MILLIS) % DateUtils.MINUTE_IN_MILLIS) % 10000;

        // Each digit wraps without carrying into its neighbour: units and tens of hours go 9 → 0,
        // ten-minutes and ten-seconds go 5 → 0. A timer at 00:59 with the minutes unit tapped
        // becomes 00:50.
        switch (digit)
        {
            case 0:
                minutesUnit = minutesUnit == 9 ? 0 : minutesUnit + 1;
                break;
            case 1:
                tenMinutes = tenMinutes == 5 ? 0 : tenMinutes + 1;
                break;
            case 2:
                hoursUnit = hoursUnit == 9 ? 0 : hoursUnit + 1;
                break;
            case 3:
                tenHours = tenHours == 9 ? 0 : tenHours + 1;
                break;
            case 4:
                tenSeconds = tenSeconds == 5 ? 0 : tenSeconds + 1;
                break;

        }
        // Adding timerStartTime keeps the result in the same form as before: a plain duration when
        // start is 0.
        timerEndTime = (minutesUnit * DateUtils.MINUTE_IN_MILLIS) + (tenMinutes * 600000) + (hoursUnit * DateUtils.HOUR_IN_MILLIS) + (tenHours * DateUtils.HOUR_IN_MILLIS * 10) + seconds + (tenSeconds * 10000) + timerStartTime;
        saveTimerState();
    }

    /**
     * A time of 0 stands for "now". Tickers pass their own timestamp, and click handlers pass 0.
     */
    private void updateDisplay(long time)
    {
        if (time == 0)
            time = System.currentTimeMillis();

        switch (clockFunction)
        {
            case clock:
                updateClock(time);
                break;
            case timer:
                updateTimer(time);
                break;
            case stopwatch:
                updateStopwatch(time);
                break;
        }
    }

    /**
     * Sets window brightness and the colour scheme for the light state, and swaps the light
     * button's icon to match.
     */
    private void applyLightState()
    {
        WindowManager.LayoutParams params;
        switch (clockLightState)
        {
            case 0:
                params = getWindow().getAttributes();
                lightButton.setBackgroundResource(R.drawable.clock_dim);

                params.screenBrightness = 0f;
                BreadUtils.AppLog.log(logTag, "Light switch setting screen brightness to " + params.screenBrightness);
                getWindow().setAttributes(params);

                setColorScheme(false);
                break;
            case 1:
                params = getWindow().getAttributes();
                lightButton.setBackgroundResource(R.drawable.clock_normal);

                // Any negative screenBrightness tells the window to use the user's preferred
                // brightness instead of an override.
                params.screenBrightness = -0.1f;
                BreadUtils.AppLog.log(logTag, "Light switch setting screen brightness to " + params.screenBrightness);
                getWindow().setAttributes(params);

                setColorScheme(false);
                break;
            case 2:
                params = getWindow().getAttributes();
                lightButton.setBackgroundResource(R.drawable.clock_bright);

                params.screenBrightness = 1.0f;
                BreadUtils.AppLog.log(logTag, "Light switch setting screen brightness to " + params.screenBrightness);
                getWindow().setAttributes(params);

                setColorScheme(true);
                break;
        }
    }

    /**
     * True gives black text on white, and false gives the themed clock colours on black.
     */
    private void setColorScheme(boolean brighten)
    {
        if (brighten)
        {
            layoutRoot.setBackgroundColor(this.getResources().getColor(R.color.white));

            timeText.setTextColor(this.getResources().getColor(R.color.black));
            amText.setTextColor(this.getResources().getColor(R.color.black));
            dateText.setTextColor(this.getResources().getColor(R.color.black));
            secondsText.setTextColor(this.getResources().getColor(R.color.black));
            metronomeIntervalText.setTextColor(this.getResources().getColor(R.color.black));
            metronomeCheckBox.setTextColor(this.getResources().getColor(R.color.black));
        }
        else
        {
            layoutRoot.setBackgroundColor(this.getResources().getColor(R.color.black));

            timeText.setTextColor(this.getResources().getColor(R.color.clock_text_face));
            amText.setTextColor(this.getResources().getColor(R.color.clock_text_am));
            dateText.setTextColor(this.getResources().getColor(R.color.clock_text));
            secondsText.setTextColor(this.getResources().getColor(R.color.clock_text_seconds));
            metronomeIntervalText.setTextColor(this.getResources().getColor(R.color.clock_text));
            metronomeCheckBox.setTextColor(this.getResources().getColor(R.color.clock_text));
        }
    }

    /**
     * Draws the wall clock, chimes the metronome on matching seconds, and refreshes the alarm
     * notes about once a minute.
     */
    private void updateClock(long time)
    {
        // The AM/PM text is formatted even in 24-hour mode, where setClockFunction keeps it
        // hidden.
        now.setTime(time);

        String newFormat;
        if (is24Hour)
            newFormat = twentyFourHourFormat.format(now);
        else
            newFormat = twelveHourFormat.format(now);
        if (!lastTime.equals(newFormat))
        {
            lastTime = newFormat;
            timeText.setText(newFormat);
        }

        newFormat = amPmFormat.format(now);
        if (!lastAmPm.equals(newFormat))
        {
            lastAmPm = newFormat;
            amText.setText(newFormat);
        }

        newFormat = DateUtils.formatDateTime(this, now.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        if (!lastDate.equals(newFormat))
        {
            lastDate = newFormat;
            dateText.setText(newFormat);
        }

        secondsText.setText(secondsFormat.format(now));

        // Floors to the whole second. For example, 1,234,567 becomes 1,234,000.
        long nowRounded = (time / DateUtils.SECOND_IN_MILLIS) * DateUtils.SECOND_IN_MILLIS;

        // Chimes when the floored epoch time is a multiple of the interval: with 60,000 ms, at
        // each whole minute of epoch time. This relies on clockTicker firing once in every second,
        // so a skipped tick misses that chime.
        if (metronomeTicking && metronomeInterval > 0 && (nowRounded % metronomeInterval) == 0L)
        {
            playMetronomeChime();
        }

        // After a check at 100,000, the next one comes once nowRounded passes 160,500, that is at
        // 161,000.
        if (lastAlarmCheck + DateUtils.MINUTE_IN_MILLIS + 500L < nowRounded || (nowRounded % DateUtils.MINUTE_IN_MILLIS) == 1L)
        {
            lastAlarmCheck = nowRounded;
            updateAlarmNotes();
        }
    }

    /**
     * A running timer shows the time left until its absolute end, and a stopped one shows its
     * stored duration. Negative values are clamped to 0.
     */
    private void updateTimer(long time)
    {
        // Branches on timerRunning rather than timerStartTime to tell the two field forms apart.
        if (timerRunning)
            time = timerEndTime - time;
        else
            time = timerEndTime;

        if (time < 0)
            time = 0L;

        String newFormat = formatDuration(time, false);
        if (!lastTime.equals(newFormat))
        {
            lastTime = newFormat;
            timeText.setText(newFormat);
        }
        // Zero-pads by prefixing "00" and keeping the last two characters: 7 s gives "007" and
        // then "07".
        newFormat = "00" + (time % DateUtils.HOUR_IN_MILLIS % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS);
        secondsText.setText(newFormat.substring(newFormat.length() - 2));
    }

    /**
     * Shows elapsed time: now minus start while running, pause time minus start while paused, and
     * 0 before the first start.
     */
    private void updateStopwatch(long time)
    {
        // The pause time is used instead of the current time, so a paused stopwatch stays frozen
        // across ticks.
        if (stopwatchPauseTime != 0L)
            time = stopwatchPauseTime;
        if (stopwatchStartTime != 0L)
            time = time - stopwatchStartTime;
        else
            time = 0L;

        String newFormat = formatDuration(time, false);
        if (!lastTime.equals(newFormat))
        {
            lastTime = newFormat;
            timeText.setText(newFormat);
        }
        newFormat = "00" + (time % DateUtils.HOUR_IN_MILLIS % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS);
        secondsText.setText(newFormat.substring(newFormat.length() - 2));
    }

    /**
     * Formats milliseconds as HH:MM, or HH:MM:SS when seconds are included. 5,025,000 gives
     * "01:23" or "01:23:45".
     */
    private String formatDuration(long duration, boolean includeSeconds)
    {
        // Padding keeps only the last two characters, so 125 hours shows as "25".
        String newFormat = "00" + (duration / DateUtils.HOUR_IN_MILLIS);
        String result = newFormat.substring(newFormat.length() - 2);
        newFormat = "00" + (duration % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
        result = result + ":" + newFormat.substring(newFormat.length() - 2);
        if (includeSeconds)
        {
            newFormat = "00" + (duration % DateUtils.HOUR_IN_MILLIS % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS);
            result = result + ":" + newFormat.substring(newFormat.length() - 2);
        }
        return result;
    }
}
