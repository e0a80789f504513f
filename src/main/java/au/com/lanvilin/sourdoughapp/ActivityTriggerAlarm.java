/*
 * Full-screen alarm screen that shows the triggered alarm's title and recipe name beside a digital
 * clock, and lets the user dismiss the alarm with a button, the back key or, when the profile asks
 * for it, a shake. Intents carrying an "alertServiceCommand" bundle drive it through handleIntent.
 * A triggerAlarm command makes the first trigger current and starts AlertService for it, while
 * later triggers only add to the sorted pendingTriggers list. A dismissCompleted command moves to
 * the head of that list or finishes the activity. loadAlarmProfile fills mRecipe, mAlarm and
 * profileAction from the current mAlarmTrigger, which must be non-null, and the clock and fade
 * runnables repost themselves on their handlers between onResume and onPause.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

// display alarm information and allow it to be dismissed
public class ActivityTriggerAlarm extends Activity
{
    // variables to support updating clock display
    private final Handler clockHandler = new Handler();
    /**
     * Counts the plain one-second ticks left; when it reaches zero, timeTick realigns the next
     * delay to the coming second boundary and sets a new count.
     */
    private long mClockTicksLeft = 0; // ticks left before the clock delay is resynchronised
    private boolean mIs24HourFormat;
    private final static SimpleDateFormat timeFormat12 // h:mm
        = new SimpleDateFormat("h:mm");
    private final static SimpleDateFormat timeFormat24 // HH:mm
        = new SimpleDateFormat("HH:mm");
    private final static SimpleDateFormat timeFormatSecond // ss
        = new SimpleDateFormat("ss");
    private final static SimpleDateFormat timeFormatAmPm // aa
        = new SimpleDateFormat("aa");
    private TextView timeDisplay;
    private TextView secondDisplay;
    private TextView timeAmPmDisplay;
    /**
     * Starts empty so the first updateTime call always writes both labels.
     */
    private String lastTime = "";
    private String lastTimeAmPm = "";

    // variables to support fading in the screen brightness and then the background intensity
    private final Handler brightnessHandler = new Handler();
    private boolean brightnessIncreasing = false;
    private float brightnessLevel = 0;
    /**
     * Placeholder step of 0.1, replaced in onCreate when the profile enables a light fade or when
     * saved state is restored.
     */
    private float brightnessStep = (float).1;
    /**
     * brightnessFader moves this from 1 to 2 and then to 0, which ends the fade.
     */
    private int brightnessFadeType = 0; // 1 = screen brightness, 2 = background intensity, 0 = none

    // other variables used throughout the class
    private Alarm.AlarmTrigger mAlarmTrigger = null; // assigned when first alarm trigger intent received.
    private Recipe mRecipe = null; // will be retrieved in loadAlarmProfile()
    private boolean overrideProfile = false; // if the alarm name contains braces, it will override the recipe profile
    /**
     * After loadAlarmProfile this holds either the braced override profile or the recipe's
     * profile; onCreate's fade setup and the shake listener read it.
     */
    private AlarmProfile profileAction = null;

    /**
     * Root of the inflated layout, as the first child of the content frame; stage 2 of the fade
     * paints its background.
     */
    private ViewGroup rootView;

    private final static BreadUtils.LogMessage logTrigger = new BreadUtils.LogMessage(
        "TRIG_ALARM__001",
        "{0}"
    );

    private final static BreadUtils.LogMessage logServiceIntent = new BreadUtils.LogMessage(
        "TRIG_ALARM__002",
        "Processing received intent for " + ActivityTriggerAlarm.class.getName() + " cmd={0}"
    );

    private final static BreadUtils.LogMessage logServiceCommand = new BreadUtils.LogMessage(
        "TRIG_ALARM__003",
        "Sending command {0} to " + AlertService.class.getName() + " for alarm {1}"
    );

    // called when the activity is instantiated, as well as restored.
    // the accelerometer listener is registered in onResume and unregistered in onPause.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hides the system bar and action bar before the layout is inflated.
        setFullscreen(true);
        BreadUtils.AppLog.log(logTrigger, "onCreate called...");
        BreadUtils.cancelNotification(this, 33);
        Alarm.scheduleAlarm(this);

        setContentView(R.layout.activity_trigger_alarm);
        // Kept so brightnessFader can change the background without looking the view up on every
        // tick.
        rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Initialize a sensor manager and an accelerometer.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mIs24HourFormat = DateFormat.is24HourFormat(this);

        // use a custom font for the digital clock
        Typeface typeface = Typeface.createFromAsset(getAssets(),  "fonts/bitwise.ttf");
        timeDisplay = (TextView) findViewById(R.id.alarm_trigger_time);
        timeDisplay.setTypeface(typeface);
        secondDisplay = (TextView) findViewById(R.id.alarm_trigger_time_seconds);
        secondDisplay.setTypeface(typeface);
        timeAmPmDisplay = (TextView) findViewById(R.id.alarm_trigger_time_am);

        // setup variables used for fade in of the screen
        if (savedInstanceState == null)
        {
            // Only a fresh launch reads the intent; a recreated activity restores the same state
            // from the bundle instead.
            handleIntent();

            // handleIntent can finish the activity, for example when the intent has no command
            // bundle or a dismissCompleted arrives with nothing pending, and profileAction would
            // then not be set.
            if (isFinishing())
            {
                return;
            }
            // setup brightness screen
            if (profileAction.getLightFade())
            {
                // The fade ticks every 250 ms, and half the duration goes to screen brightness and
                // half to background intensity. For a 60-second duration, 60000 / 2 / 250 = 120
                // ticks per stage, so the step is 1/120, about 0.0083.
                brightnessStep = 1f / (profileAction.getLightFadeDuration() * 1000 / 2 / 250L);
                brightnessFadeType = 1;
                brightnessIncreasing = true;
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                // brightnessLevel is still 0 on a fresh create, so the window starts at the lowest
                // brightness.
                layout.screenBrightness = brightnessLevel;
                BreadUtils.AppLog.log(logTrigger, "Initializing screen brightness to " + layout.screenBrightness + " fade increment % is " + brightnessStep);
                getWindow().setAttributes(layout);
                brightnessHandler.post(brightnessFader);
            }
        }
        else
        {
            // restore state
            mAlarmTrigger = savedInstanceState.getParcelable("mAlarmTrigger");
            // Replaces the empty list with the saved queue, so the triggers still waiting survive
            // a recreate.
            pendingTriggers = savedInstanceState.getParcelableArrayList("pendingTriggers");
            brightnessIncreasing = savedInstanceState.getBoolean("mLightFadeActive");
            brightnessLevel = savedInstanceState.getFloat("mLightFadeLevel");
            brightnessStep = savedInstanceState.getFloat("mLightFadeStep");
            brightnessFadeType = savedInstanceState.getInt("mLightFadeType");
            if (brightnessIncreasing)
            {
                brightnessHandler.post(brightnessFader);
                BreadUtils.AppLog.log(logTrigger, "Restarting light fade runner after recreate type=" + brightnessFadeType
                        + " level=" + brightnessLevel + " step=" + brightnessStep);
            }
        }

        // On a restore this is the first load. On a fresh launch handleIntent already loaded the
        // profile, so the cached recipe and alarm are reused while profileAction is chosen again
        // and the notification is reposted.
        loadAlarmProfile();

        // Keeps the screen on, shows the activity over the lock screen and wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        refreshLabels();

        Button btnDismissAlarm = (Button) findViewById(R.id.alarm_trigger_dismiss_button);
        btnDismissAlarm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissAlarm();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The fader does nothing unless brightnessIncreasing is set, so posting here has no effect
        // when no fade is active. onCreate may already have posted it: one runner only, or the fade
        // runs at twice its speed.
        brightnessHandler.removeCallbacks(brightnessFader);
        brightnessHandler.post(brightnessFader);
        // mClockTicksLeft keeps its value across a pause, so after a resume the ticks may run off
        // the second boundary until the count next reaches zero.
        clockHandler.post(timeTick);
        mSensorManager.registerListener(shakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause()
    {
        // Both runnables stop while the activity is paused, but the fade fields keep their values,
        // so onResume carries on from the same level and stage.
        clockHandler.removeCallbacks(timeTick);
        brightnessHandler.removeCallbacks(brightnessFader);
        mSensorManager.unregisterListener(shakeDetector);
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        BreadUtils.AppLog.log(logTrigger, "alarm dismissed via user back button press for alarm: " + mAlarmTrigger.getDescription(this));
        dismissAlarm();

        // if no alarm trigger remains, fall back to the default back behaviour
        if (mAlarmTrigger == null) super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        BreadUtils.AppLog.log(logTrigger, "onNewIntent called...");
        setIntent(intent); // make the new intent the one returned by getIntent()
        // Reads the intent just stored by setIntent.
        handleIntent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads when it restores state.
        outState.putBoolean("mLightFadeActive", brightnessIncreasing);
        outState.putFloat("mLightFadeLevel", brightnessLevel);
        outState.putFloat("mLightFadeStep", brightnessStep);
        outState.putInt("mLightFadeType", brightnessFadeType);
        outState.putParcelable("mAlarmTrigger", mAlarmTrigger);
        outState.putParcelableArrayList("pendingTriggers", pendingTriggers);
    }

    /** processes the alert service command carried by the current intent. */
    private void handleIntent()
    {
        Bundle bundle;
        // The outer extra and the string inside the bundle share the key "alertServiceCommand",
        // the same shape that sendServiceCommand builds for AlertService.
        if ( (bundle = getIntent().getBundleExtra("alertServiceCommand")) == null )
        {
            // no command data, so there is nothing left to show
            dismissAlarm();
            return;
        }

        // Enum.valueOf throws on a name that is not a constant and on a missing string.
        AlertService.AlertCommand cmd = AlertService.AlertCommand.valueOf(bundle.getString("alertServiceCommand"));
        BreadUtils.AppLog.log(logServiceIntent, cmd.name());

        switch (cmd)
        {

            // Snooze is handled exactly like dismiss on this screen.
            case dismiss:
            case snooze:
                dismissAlarm();
                break;

            case triggerAlarm:
                Alarm.AlarmTrigger newTrigger = bundle.getParcelable("alarmTriggerObject");
                if (newTrigger == null)
                {
                    BreadUtils.AppLog.log(logTrigger, "null intent received. Staying with: " + mAlarmTrigger.getDescription(this));
                    break;
                }

                // Only the first trigger becomes current and starts the service. Later triggers
                // are queued, and the else branch reloads the profile for the current trigger, not
                // for the new one.
                if (mAlarmTrigger == null)
                {
                    mAlarmTrigger = newTrigger;
                    BreadUtils.AppLog.log(logTrigger, "starting trigger for alarm: " + mAlarmTrigger.getDescription(this));
                    BreadUtils.AppLog.log(logTrigger, "starting service to do actions for alarm: " + mAlarmTrigger.getDescription(this));

                    loadAlarmProfile();
                    sendServiceCommand(overrideProfile ? AlertService.AlertCommand.triggerAlarmWithOverrideAction : AlertService.AlertCommand.triggerAlarm);
                }
                else
                {
                    loadAlarmProfile();
                    BreadUtils.AppLog.log(logTrigger, "adding trigger for alarm: " + newTrigger.getDescription(this));
                }

                // The list is filled from the alarms returned for the new trigger's time, not from
                // newTrigger itself. Nothing here checks for duplicates, so a repeated trigger for
                // the same time adds its alarms again, and the sort relies on the triggers' own
                // ordering.
                queueTrigger(newTrigger);
                Collections.sort(pendingTriggers);
                refreshLabels();

                break;

            case dismissCompleted:
                // When the queue is not empty, its head after sorting becomes the current trigger
                // and the service is started for it.
                if (pendingTriggers.size() == 0)
                {
                    mAlarmTrigger = null;
                    BreadUtils.cancelNotification(this, 36);
                    finish();
                }
                else
                {
                    mAlarmTrigger = pendingTriggers.get(0); // continue with the first pending trigger
                    loadAlarmProfile();
                    refreshLabels();

                    sendServiceCommand(overrideProfile ? AlertService.AlertCommand.triggerAlarmWithOverrideAction : AlertService.AlertCommand.triggerAlarm);
                }

                break;
        }
    }

    // adds the enabled alarms that share the trigger's alarm time to the pending triggers
    private void queueTrigger(Alarm.AlarmTrigger trigger)
    {
        // The database is opened only for this query and closed straight after. contentProvider
        // must already exist, which holds because both triggerAlarm paths call loadAlarmProfile
        // first.
        ArrayList<Alarm.AlarmTrigger> alarms
            = contentProvider.openDatabase().getEnabledAlarms( trigger.getAlarmTime() );
        contentProvider.closeDatabase();
        if (alarms.size() > 0) pendingTriggers.addAll(alarms);
    }

    private void refreshLabels()
    {
        // The null checks let a layout leave out either label.
        final TextView alarmDescription = (TextView) findViewById(R.id.alarm_trigger_alarm_description);
        if (alarmDescription != null)
        {
            // slide the description in from the left
            alarmDescription.setTranslationX(-2000);
            alarmDescription.setText(mAlarmTrigger.getTitle());
            alarmDescription.animate().translationXBy(2000).start();
        }

        TextView recipeDescription = (TextView) findViewById(R.id.alarm_trigger_recipe_name);

        // only animate the recipe name when it has changed
        if (recipeDescription != null
         && !recipeDescription.getText().toString().equalsIgnoreCase(mRecipe.getTitle())
       )
        {
            recipeDescription.setTranslationX(-2000);
            recipeDescription.setText(mRecipe.getTitle());
            recipeDescription.animate().translationXBy(2000).start();
        }
    }

    private void setFullscreen(boolean fullscreen)
    {
        if (fullscreen)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            ActionBar ab = getActionBar();
            if (ab != null) ab.hide();
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            ActionBar ab = getActionBar();
            if (ab != null) ab.show();
        }

    }

    /** dismisses the current alarm trigger and finishes the activity when no more triggers are pending. */
    private void dismissAlarm()
    {
        // Sent before mAlarmTrigger can be cleared, because sendServiceCommand ignores calls when
        // it is null.
        sendServiceCommand(AlertService.AlertCommand.dismiss);
        brightnessHandler.removeCallbacks(brightnessFader);
        // With this false, the repost from onResume does nothing.
        brightnessIncreasing = false;
        mSensorManager.unregisterListener(shakeDetector);
        BreadUtils.AppLog.log(logTrigger, "Alarm dismissed, callbacks removed from handlers and service notified.");
        if (mAlarmTrigger == null)
        {
            BreadUtils.cancelNotification(this, 36);
            finish();
        }
        else
        {
            // ArrayList.remove(Object) drops only the first equal element, so a duplicated trigger
            // can stay queued.
            pendingTriggers.remove(mAlarmTrigger);

            Alarm.handleTrigger(getApplicationContext(), mAlarmTrigger);

            // When triggers remain, mAlarmTrigger still points at the dismissed trigger until a
            // dismissCompleted command picks the next one.
            if (pendingTriggers.size() == 0)
            {
                mAlarmTrigger = null;
                BreadUtils.cancelNotification(this, 36);
                finish();
            }

        }
    }


    private void loadAlarmProfile()
    {
        // Created lazily on the first call, because queueTrigger also uses this provider after
        // loadAlarmProfile.
        if (contentProvider == null) contentProvider = new ContentProvider(this);

        // A value of 1 means this call opened the database, for the recipe (the profile lookup
        // below then reuses it) or for that lookup, and closes it at the end.
        int openedDatabase = 0;
        // Requires mAlarmTrigger to be non-null. The recipe is read again only when the trigger's
        // recipe id differs from the cached one.
        if (mRecipe == null || mRecipe.getDatabaseId() != mAlarmTrigger.getRecipeId())
        {
            mRecipe = contentProvider.openDatabase().getRecipe(mAlarmTrigger.getRecipeId());
            openedDatabase = 1;
        }

        // When the alarm id is unchanged, overrideProfile and profileAction keep their values from
        // the previous call.
        if (mAlarm == null || mAlarm.getDatabaseId() != mAlarmTrigger.getId())
        {
            mAlarm = mRecipe.findAlarmById(mAlarmTrigger.getId());

            // A non-empty braced part of the alarm name is taken as a profile name and looked up.
            String profileToUse = Alarm.extractBraced(mAlarm.getName());
            overrideProfile = false;
            if (!profileToUse.isEmpty())
            {
                // Opens the database only if the recipe load above did not already open it.
                if (openedDatabase == 0) contentProvider.openDatabase();
                openedDatabase = 1;
                profileAction = contentProvider.getActionByName(profileToUse);
                overrideProfile = profileAction != null;
                BreadUtils.AppLog.log(logTrigger, "Alarm profile override attempted for " + profileToUse + ". Got " + (profileAction == null ? "nothing" : profileAction.getId()));
            }
        }

        // close the database if it was opened above
        if (openedDatabase != 0) contentProvider.closeDatabase();

        profileAction = overrideProfile ? profileAction : mRecipe.getProfile();

        // Uses notification id 36, the same id cancelled whenever the activity finishes.
        BreadUtils.showAlarmNotification(this, getString(R.string.show_alarm_trigger), mAlarm.getName(), mAlarm.getGroupId(), 36);
    }


    // sends a command for the current alarm trigger to the alert service
    private void sendServiceCommand(AlertService.AlertCommand cmd)
    {
        if (mAlarmTrigger == null) BreadUtils.AppLog.log(logTrigger, "service command ignored for null alarm trigger!");
        else
        {
            // Builds the same extras shape that handleIntent reads, with the current trigger
            // attached.
            Intent intent = new Intent(this, AlertService.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("alarmTriggerObject", mAlarmTrigger);
            bundle.putString("alertServiceCommand", cmd.name());
            intent.putExtra("alertServiceCommand", bundle);
            BreadUtils.AppLog.log(logServiceCommand, cmd.name(),
                    mAlarmTrigger == null ? "<null>" : mAlarmTrigger.getDescription(this));
            startService(intent);
        }
    }

    private Runnable timeTick = new Runnable()
    {
        @Override
        public void run()
        {
           // Traced example at hh:mm:23.450 with a count of 0: the delay is 550 ms and timeOffset
           // is 23, so the count ends at 21 after the decrement. Then 21 plain 1000 ms ticks run,
           // and the tick at about :45 realigns again.
           long delayLength = 1000L;

            long currentTime = System.currentTimeMillis();
            updateTime(currentTime);

            // resynchronise the delay once per minute
            if (mClockTicksLeft <= 0)
            {
                delayLength = 1000 - (currentTime % 1000);
                // get the offset and convert to seconds, and remove a second
                long timeOffset = currentTime % 60000;
                timeOffset /= 1000; // seconds
                // At second zero the offset becomes 60, so the count becomes 58 after the
                // decrement.
                if (timeOffset == 0) timeOffset = 60;
                mClockTicksLeft = timeOffset - 1;
            }
            else delayLength = 1000L;

            mClockTicksLeft--;

            clockHandler.postDelayed(timeTick, delayLength);
        }
    };

    // updates the clock display, only changing the time and am/pm texts when they differ
    private void updateTime(long currentTime)
    {
        // clockDate is static and is reused on each tick instead of allocating a new Date.
        clockDate.setTime(currentTime);
        // The 24-hour setting is read once in onCreate, so a change made while the alarm shows is
        // not picked up.
        String newTime = mIs24HourFormat ? timeFormat24.format(clockDate) : timeFormat12.format(clockDate);
        if (!lastTime.equals(newTime))
        {
            lastTime = newTime;
            timeDisplay.setText(newTime);
        }

        String newTimeAmPm = timeFormatAmPm.format(clockDate);
        if (!lastTimeAmPm.equals(newTimeAmPm))
        {
            lastTimeAmPm = newTimeAmPm;
            timeAmPmDisplay.setText(newTimeAmPm);
        }

        // The seconds change every tick, so they are written without a comparison.
        secondDisplay.setText(timeFormatSecond.format(clockDate));
    }

    // first raises the screen brightness to the maximum, then raises the background intensity to white
    private Runnable brightnessFader = new Runnable()
    {
        @Override
        public void run()
        {
            // While brightnessIncreasing is true, each run advances one step and reposts itself
            // 250 ms later.
            if (brightnessIncreasing)
            {
                switch (brightnessFadeType)
                {
                    case 1:
                    {
                        brightnessLevel += brightnessStep;
                        // The window value is clamped to 1, so the comparison below matches
                        // exactly once the level reaches or passes 1.
                        float setTo = brightnessLevel < 1 ? brightnessLevel : 1;
                        WindowManager.LayoutParams layout = getWindow().getAttributes();
                        layout.screenBrightness = setTo;
                        getWindow().setAttributes(layout);
                        BreadUtils.AppLog.log(logTrigger, "Screen brightness level set to " + setTo);
                        if (setTo == 1)
                        {
                            // The level restarts at 0 because stage 2 counts background intensity
                            // from black.
                            brightnessLevel = 0;
                            brightnessFadeType = 2;
                            BreadUtils.AppLog.log(logTrigger, "Screen brightness at max, switching to background intensity.");
                        }
                        break;
                    }
                    case 2:
                    {
                        brightnessLevel += brightnessStep;
                        // For example, a level of 0.5 gives round(127.5) = 128. The stage ends
                        // once the level reaches about 0.998, since round(254.5) is already 255.
                        int colorLevel = Math.round(255f * brightnessLevel);
                        if (colorLevel >= 255) colorLevel = 255;
                        // Opaque grey that goes from black to white as the level rises.
                        rootView.setBackgroundColor(Color.argb(255, colorLevel, colorLevel, colorLevel));
                        BreadUtils.AppLog.log(logTrigger, "Screen background intensity set to " + colorLevel);
                        if (colorLevel == 255)
                        {
                            brightnessIncreasing = false;
                            brightnessFadeType = 0;
                            BreadUtils.AppLog.log(logTrigger, "Screen background intensity at max.");
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (brightnessIncreasing) brightnessHandler.postDelayed(brightnessFader, 250);
                else BreadUtils.AppLog.log(logTrigger, "Light fade terminated after target brightness reached.");
            }
        }
    };

    // Variables and event listener for the accelerometer, which are used only for the shake-to-dismiss feature.
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Alarm mAlarm = null;
    /**
     * Sorted queue of triggers still to handle; it is saved and restored with the instance state.
     */
    private ArrayList<Alarm.AlarmTrigger> pendingTriggers = new ArrayList<>();
    private final static Date clockDate = new Date();
    private ContentProvider contentProvider = null;

    private ShakeDetector shakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener()
    {
        @Override
        public void onShake()
        {
            // Shakes are ignored unless the current profile's dismiss method is Shake_Device.
            // profileAction is set in onCreate before onResume registers this listener.
            if (profileAction.getDismissMethod() == AlarmProfile.DismissMethod.Shake_Device)
            {
                BreadUtils.AppLog.log(logTrigger, "OnShakeDetector enabled for dismissed of " + mAlarm);
                dismissAlarm();
            }
        }
    });
}
