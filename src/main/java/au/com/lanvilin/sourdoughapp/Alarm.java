/*
 * Models one timed action of a recipe and schedules the next one with the Android alarm service.
 * Each alarm stores relativeTime as milliseconds from Sunday 00:00 of the current week, plus an
 * optional seven-bit day mask with Sunday as bit 1 and Saturday as bit 64. toCalendar,
 * toWeekOffset and toRelativeTrigger convert between these week offsets and real calendar times.
 * AlarmTrigger turns a stored offset into an absolute epoch time and is parcelled into the
 * broadcast intent that scheduleAlarm registers. handleTrigger may switch a recipe's alarms off
 * and then calls scheduleAlarm again. Changes go through setters that mark the owning Recipe
 * dirty, and the JSON and Parcel paths copy the same columns.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.JsonReader;

import au.com.lanvilin.sourdoughapp.BreadUtils.AppLog;
import au.com.lanvilin.sourdoughapp.BreadUtils.LogMessage;
import au.com.lanvilin.sourdoughapprentice.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm
        extends IngredientBase
        implements Parcelable, Comparable {
    /**
     * Casts without checking, so comparing against anything but an Alarm throws
     * ClassCastException; ordering comes from compareAlarm.
     */
    @Override
    public int compareTo(Object o) {
        return compareAlarm((Alarm)o);
    }

    /**
     * Snapshot of one alarm as it will next fire: a database row, its recipe, display titles, the
     * stored week offset and the resolved absolute time.
     */
    public static class AlarmTrigger implements Parcelable, Comparable {
        @Override
        public int compareTo(Object o) {
            // Orders by absolute trigger time only, so two triggers at the same millisecond
            // compare equal even when equals returns false.
            return compareTriggerTime((AlarmTrigger)o);
        }

        private long id = 0;
        private long recipeId = 0;
        private String title = "";
        private String subtitle = "";
        /**
         * Absolute epoch milliseconds of the next firing, always derived from alarmTime in the
         * constructor.
         */
        private long triggerTime = 0;
        /**
         * Week offset in milliseconds as stored on the Alarm, kept so equality does not depend on
         * which week triggerTime resolved to.
         */
        private long alarmTime = 0;

        public static final Parcelable.Creator<AlarmTrigger> CREATOR = new Parcelable.Creator<AlarmTrigger>() {
            public AlarmTrigger createFromParcel(Parcel in) {
                return new AlarmTrigger(in);
            }

            public AlarmTrigger[] newArray(int size) {
                return new AlarmTrigger[size];
            }
        };

        /**
         * The argument order swaps roles: alarmTitle becomes subtitle and recipeTitle becomes
         * title, and getFullTitle prints them as "recipe (alarm)".
         */
        public AlarmTrigger(long alarmId, long recipeId, String alarmTitle, String recipeTitle, long alarmTime) {
            this.id = alarmId;
            this.recipeId = recipeId;
            this.subtitle = alarmTitle;
            this.title = recipeTitle;
            this.alarmTime = alarmTime;
            // toCalendar places the offset in the current week; for example, offset 118800000
            // becomes Monday 09:00 of this week.
            this.triggerTime = toCalendar(alarmTime).getTimeInMillis();
            // find the next time the alarm rolls over
            if (triggerTime < System.currentTimeMillis()) {
                // A time already passed this week moves exactly seven days ahead, so for a Monday
                // 09:00 offset read on Monday at 10:00, the trigger is next Monday 09:00.
                triggerTime = triggerTime + MILLIS_IN_WEEK;
            }
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them: two longs, two
         * strings, then two longs.
         */
        public AlarmTrigger(Parcel in) {
            this.id = in.readLong();
            this.recipeId = in.readLong();
            this.subtitle = in.readString();
            this.title = in.readString();
            this.triggerTime = in.readLong();
            this.alarmTime = in.readLong();
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;

            if (obj instanceof AlarmTrigger) {
                AlarmTrigger otherAlarm = (AlarmTrigger)obj;

                // Titles and triggerTime are left out, so a trigger rebuilt a week later still
                // equals the earlier one for the same alarm row, recipe and offset.
                if ((otherAlarm.id == this.id) &&
                        (otherAlarm.alarmTime == this.alarmTime) &&
                        (otherAlarm.recipeId == this.recipeId)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        public boolean isRecipeAlarm() {
            // Lower-cases only the subtitle before matching, so the prefix constant has to be
            // lower case to match.
            return subtitle.toLowerCase().startsWith(Recipe.alarmPrefix);
        }

        public String getTitle() {
            return title;
        }

        public String getFullTitle() {
            return title + " (" + subtitle + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(recipeId);
            dest.writeString(subtitle);
            dest.writeString(title);
            dest.writeLong(triggerTime);
            dest.writeLong(alarmTime);
        }

        public String getTimeText(Context context) {
            return formatTriggerTime(context, triggerTime, true);
        }

        public String getRemainingText(Context context) {
            // The remaining time is measured against the clock at call time, so a trigger that has
            // already passed gives a negative duration.
            return formatDuration(context, (triggerTime - System.currentTimeMillis()), false);
        }

        public long getAlarmTime() {
            return alarmTime;
        }

        public long getRecipeId() {
            return recipeId;
        }

        public long getId() {
            return id;
        }

        public String getDescription(Context context) {
            return formatTriggerTime(context, triggerTime, false) + " - " + title;
        }

        public int compareTriggerTime(AlarmTrigger triggerTwo) {
            // Uses explicit comparisons rather than subtracting the longs, which could overflow an
            // int.
            return ((triggerTime == triggerTwo.triggerTime) ? 0 : ((triggerTime > triggerTwo.triggerTime) ? 1 : -1));
        }
    }

    /**
     * Rebuilds an Alarm through the Parcel constructor, which restores only id, relativeTime,
     * name, enabled and daysOfWeek.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    private static final LogMessage NO_TRIGGER_MESSAGE = new LogMessage("ALARM_______001", "No alarm triggers found! Cancelling trigger and status notification.");
    private static final LogMessage TRIGGER_SET_MESSAGE = new LogMessage("ALARM_______002", "Alarm {0} for {1}");
    private static final LogMessage LOG_TEMPLATE = new LogMessage("ALARM_______003", "{0}");
    /**
     * Greedy match: the text runs from the first opening brace to the last closing brace, not to
     * the nearest one.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{.*\\}");

    /**
     * A week of 7 × 86400000 ms; week offsets are reduced modulo this value.
     */
    private static long MILLIS_IN_WEEK = 604800000;
    private static long MILLIS_IN_DAY = 86400000;

    /**
     * -1 marks an alarm with no database row yet; copyToGroup, clearId and JSON import all reset
     * to it.
     */
    private long id = -1;
    /**
     * Owning recipe; notifyChanged, getGroupBaseTime and removeFromGroup dereference it, so it
     * must be set before those are called.
     */
    private Recipe group = null;
    private long relativeTime = 0;
    private String name = "Unassigned action!";
    private boolean enabled = true;
    /**
     * Bit mask of repeat days, Sunday = 1 up to Saturday = 64; 0 means a one-off alarm placed by
     * relativeTime alone.
     */
    private int daysOfWeek = 0;

    public Alarm(long id, Recipe group, long relativeTime, String name, boolean enabled, int daysOfWeek) {
        super();
        this.id = id;
        this.group = group;
        this.relativeTime = relativeTime;
        this.name = name;
        this.enabled = enabled;
        this.daysOfWeek = daysOfWeek;
    }

    /**
     * group stays null here because it is not parcelled; callers must call setGroup before
     * anything that marks the group dirty.
     */
    public Alarm(Parcel in) {
        this.id = in.readLong();
        this.relativeTime = in.readLong();
        this.name = in.readString();
        this.enabled = (in.readInt() != 0 );
        this.daysOfWeek = in.readInt();
    }

    /**
     * Each JSON key is matched by name to an AlarmColumn constant, and matching keys are read
     * through readProperty; names that are not constants are logged and skipped.
     */
    public Alarm(JsonReader reader, Recipe alarmGroup) throws IOException {
        String propertyName;

        group = alarmGroup;

        reader.beginObject();
        while (reader.hasNext()) {
            propertyName = reader.nextName();
            AppLog.log(LOG_TEMPLATE, "Alarm: " + propertyName + " property read from JSON file.");
            try {
                ContentProvider.AlarmColumn column = ContentProvider.AlarmColumn.valueOf(propertyName);
                readProperty(column, reader);
            }
            catch (java.lang.IllegalArgumentException e) {
                AppLog.log(LOG_TEMPLATE, "Ignoring unknown property " + propertyName);
            }
        }
        reader.endObject();
    }

    /**
     * Leaves daysOfWeek at 0, so alarms made here start as one-off week-offset alarms.
     */
    public Alarm(Recipe alarmGroup, long relativeTime, String name, boolean enabled) {
        this.id = -1;
        group = alarmGroup;
        this.relativeTime = relativeTime;
        this.name = name;
        this.enabled = enabled;

        AppLog.log(LOG_TEMPLATE, "Alarm created: " + formatTime(this.relativeTime) + " - " + this.name);
    }

    public static String formatTime(long timeInMillis) {
        return formatTimeWithPattern(timeInMillis, "h:mm a EEE");
    }

    public static String formatTimeWithPattern(long relativeTime, String pattern) {
        SimpleDateFormat sdf;
        Calendar calendar = toCalendar(relativeTime);

        sdf = new SimpleDateFormat(pattern);
        return sdf.format(calendar.getTime());
    }

    /**
     * Turns a week offset back into a Calendar in the current week, dropping seconds and
     * milliseconds.
     */
    public static Calendar toCalendar(long relativeTime) {
        Calendar calendar;
        long timeInMillis;
        int hour;
        int minute;

        calendar = GregorianCalendar.getInstance();
        // Whole days pick the weekday; for example, offset 118800000 gives 1 + SUNDAY = MONDAY.
        // Offsets of a week or more would step past SATURDAY and leave the lenient Calendar to
        // roll the value.
        calendar.set(Calendar.DAY_OF_WEEK, (int)(relativeTime / MILLIS_IN_DAY) + Calendar.SUNDAY);

        // The remainder within the day becomes hour and minute; 32400000 gives 9:00.
        timeInMillis = relativeTime % MILLIS_IN_DAY;
        hour = (int)(timeInMillis / DateUtils.HOUR_IN_MILLIS);
        minute = (int)((timeInMillis % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public void readProperty(ContentProvider.AlarmColumn column, JsonReader reader) throws IOException {
        switch (column) {
            case _id:
                // The stored id is consumed from the stream but discarded, so imported alarms get
                // new rows when saved.
                id = -1; // do not read in IDs
                reader.nextLong();
                break;
            case name:
                name = reader.nextString();
                break;
            case enabled:
                enabled = reader.nextBoolean();
                break;
            case relativeTime:
                relativeTime = reader.nextLong();
                break;
            case daysOfWeek:
                daysOfWeek = reader.nextInt();
                break;
        }
    }

    /**
     * Rounds the current time up to the start of the next hour and returns that as a week offset,
     * which can be used as a default time for a new alarm.
     */
    public static long nextHourMillis() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return toWeekOffset(calendar);
    }

    /**
     * Measures the calendar from Sunday 00:00 of the current week as the Calendar resolves it, and
     * clears the calendar's seconds and milliseconds as a side effect.
     */
    public static long toWeekOffset(Calendar calendar) {
        Calendar weekStartDate = GregorianCalendar.getInstance();
        weekStartDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        weekStartDate.set(Calendar.HOUR_OF_DAY, 0);
        weekStartDate.set(Calendar.MINUTE, 0);
        weekStartDate.set(Calendar.SECOND, 0);
        weekStartDate.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Adding each side's DST offset measures wall-clock time: if clocks spring forward on
        // Sunday night, Monday 09:00 is 32 real hours after week start, but the result is still 33
        // hours.
        return ((calendar.getTimeInMillis() + calendar.get(Calendar.DST_OFFSET)) -
                (weekStartDate.getTimeInMillis() + weekStartDate.get(Calendar.DST_OFFSET)));
    }

    /**
     * Converts an absolute epoch time into the same Sunday-based week offset.
     */
    public static long weekOffsetOf(long nextTime) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(nextTime);
        return toWeekOffset(calendar);
    }

    /**
     * day is a Calendar DAY_OF_WEEK constant, resolved inside the current week.
     */
    public static Calendar calendarForDay(int day, int hour, int minute) {
        Calendar today = GregorianCalendar.getInstance();
        today.set(Calendar.DAY_OF_WEEK, day);
        today.set(Calendar.HOUR_OF_DAY, hour);
        today.set(Calendar.MINUTE, minute);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        return today;
    }

    /**
     * Called when an alarm fires. It reads the trigger's recipe and decides whether that was the
     * recipe's final alarm.
     */
    public static void handleTrigger(Context context, AlarmTrigger trigger) {
        ContentProvider cp = new ContentProvider(context);
        cp.openDatabase();

        Recipe recipe = cp.getRecipe(trigger.getRecipeId());
        ArrayList<Alarm> alarms = recipe.getAlarms();
        // Switches the recipe's alarms off only when the recipe asks for this, the fired alarm is
        // the last one in the recipe's alarm list, and the recipe has no alarm prefix.
        if (recipe.isAlarmsOffWhenFinished() &&
                (alarms.size() > 0) &&
              ((alarms.get(alarms.size() - 1)).getDatabaseId() == trigger.getId()) &&
              (!recipe.hasAlarmPrefix())) {
            cp.updateRecipeField(recipe, recipe.fieldId(ContentProvider.RecipeColumn.alarmsEnabled, null), "0");
            cp.closeDatabase();
            context.getContentResolver().notifyChange(ContentProvider.getRecipesUri(), null);

            // The database is closed and the change is broadcast before rescheduling, because
            // scheduleAlarm opens its own ContentProvider to find the next trigger.
            scheduleAlarm(context);
        }
        else {
            cp.closeDatabase();
        }
    }

    @Override
    public long getDatabaseId() {
        return id;
    }

    /**
     * Registers a single pending broadcast for the next trigger and keeps the ongoing notification
     * with id 33 in step with it. With no trigger, or one already past, it cancels both.
     */
    public static void scheduleAlarm(Context context) {
        AlarmTrigger trigger = loadNextAlarm(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getPackageName() + ".alarmTrigger", null, context, OnTriggerReceiver.class);
        // The trigger is marshalled to raw bytes and sent as a byte-array extra; the receiver has
        // to unmarshall it and rebuild it through the Parcel constructor. With no trigger, the
        // bytes are empty.
        Parcel parcel = Parcel.obtain();
        if (trigger != null) {
            trigger.writeToParcel(parcel, 0);
        }
        // Rewinds the parcel to its start before marshalling it.
        parcel.setDataPosition(0);
        intent.putExtra("alarmTriggerObject", parcel.marshall());
        parcel.recycle();

        // Request code 0 with FLAG_CANCEL_CURRENT means each call replaces the earlier pending
        // broadcast, and the cancel branch below removes that same registration.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if ((trigger != null) && (trigger.triggerTime >= System.currentTimeMillis())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent alarmClockIntent = new Intent(context, ActivityRecipeDetail.class);
                alarmClockIntent.putExtra("recipeID", trigger.recipeId);
                // Recipe-prefixed alarms open the detail screen with fragmentAction 6 and all
                // others with 3.
                if (trigger.isRecipeAlarm()) {
                    alarmClockIntent.putExtra("fragmentAction", 6);
                }
                else {
                    alarmClockIntent.putExtra("fragmentAction", 3);
                }
                PendingIntent clockInfo= PendingIntent.getActivity(context, 0, alarmClockIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // setAlarmClock gives an exact wake-up and lets the system show the next alarm;
                // clockInfo is what opens when the user taps that alarm.
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(trigger.triggerTime, clockInfo), pendingIntent);
                AppLog.log(LOG_TEMPLATE, "alarm manager setAlarmClock for: " + trigger.triggerTime + " current time: " + System.currentTimeMillis());
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Versions from KitKat up to Lollipop use setExact, because on those versions
                // plain set may be batched and fire late.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger.triggerTime, pendingIntent);
                AppLog.log(LOG_TEMPLATE, "alarm manager setExact for: " + trigger.triggerTime + " current time: " + System.currentTimeMillis());
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, trigger.triggerTime, pendingIntent);
                AppLog.log(LOG_TEMPLATE, "alarm manager set for: " + trigger.triggerTime + " current time: " + System.currentTimeMillis());
            }
            AppLog.log(TRIGGER_SET_MESSAGE, DateUtils.getRelativeTimeSpanString(trigger.triggerTime, System.currentTimeMillis(), 0), trigger.getFullTitle());

            // update notification
            BreadUtils.showAlarmNotification(context, trigger.getFullTitle(), trigger.getDescription(context), trigger.getRecipeId(), 33);
        }
        else {
            // Runs both when there is no trigger and when the first trigger is already past.
            BreadUtils.cancelNotification(context, 33);
            alarmManager.cancel(pendingIntent);
            AppLog.log(NO_TRIGGER_MESSAGE);
        }
    }

    /**
     * Returns the first trigger from the provider's list, or null when the list is empty; it
     * relies on getAllAlarms to put the soonest trigger first.
     */
    public static AlarmTrigger loadNextAlarm(Context context) {
        ArrayList<AlarmTrigger> triggers;
        AlarmTrigger trigger = null;
        ContentProvider cp = new ContentProvider(context);
        cp.openDatabase();

        // The database is closed straight after the read, so the list returned is a detached copy
        // to work from.
        triggers = cp.getAllAlarms();
        cp.closeDatabase();

        if (triggers.size() > 0) {
            trigger = triggers.get(0);
            AppLog.log(LOG_TEMPLATE, "Found trigger: " + trigger.getDescription(context));
        }

        return trigger;
    }

    @Override
    public void setDatabaseId(long id) {
        this.id = id;
    }

    /**
     * Turns a time-of-day offset plus a day bitmask into the weekly offset of the next matching
     * day. A mask of 0 returns timeOfDay unchanged.
     */
    public static long toRelativeTrigger(long timeOfDay, int alarmDaysOfWeek) {
        Calendar now;
        Calendar trigger;
        // A zero mask takes the early return path, with timeOfDay passed through untouched.
        long result = timeOfDay;


        if (alarmDaysOfWeek != 0) {
            int dayOfWeek;
            now = new GregorianCalendar();
            // Adding dayOfWeek days below assumes this calendar sits on Sunday, meaning
            // timeOfDay is under one day. shiftRelativeTime keeps day-of-week alarms that
            // way.
            trigger = toCalendar(timeOfDay);

            dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1; // get zero base day of week
            for (int i = 0; i <= 7; i++) { // need <= so we roll over one day too if current time is past target time
                // Checks bit 2^dayOfWeek of the mask, so Sunday is bit 1 and Saturday bit 64.
                if ((alarmDaysOfWeek & (int)Math.pow(2, dayOfWeek * 1.0)) == (int)Math.pow(2, dayOfWeek * 1.0)) {
                    trigger.add(Calendar.DAY_OF_WEEK, dayOfWeek);
                    // On the first pass, only a time still ahead today is accepted; any later
                    // match is accepted even if it is today's weekday again. For example, with
                    // mask 2 (Monday) on Monday at 10:00 and timeOfDay 09:00, the loop wraps round
                    // and returns 118800000, and AlarmTrigger then moves it a week ahead.
                    if ((trigger.getTimeInMillis() > now.getTimeInMillis()) || (i > 0)) {
                        result = toWeekOffset(trigger);
                        return result;
                    }
                    else {
                        // reset back to first try for day of week
                        trigger.add(Calendar.DAY_OF_WEEK, -dayOfWeek);
                    }
                }

                // if moving through each day of the week increment
                // otherwise on the last checked day reset to 0 for next cycle
                if (dayOfWeek == Calendar.SATURDAY - 1) {
                    dayOfWeek = 0;
                }
                else {
                    dayOfWeek++;
                }
            }
            // Reached only if no bit from 0 to 6 is set, for example a mask that uses only higher
            // bits; the unchanged timeOfDay is returned.
            AppLog.log(LOG_TEMPLATE, "Failed to convert day of week alarm to relative time trigger! DOW=" + alarmDaysOfWeek + " relative time: " + timeOfDay);
        }

        return result;
    }

    /**
     * Splits a millisecond span into days, hours, minutes and seconds, then picks a combined
     * string resource from which of those parts are present. The arithmetic assumes a non-negative
     * duration.
     */
    public static String formatDuration(Context context, long duration, boolean colonFormat) {
        long days = ((duration / MILLIS_IN_DAY));
        long hours = (((duration % MILLIS_IN_DAY) / DateUtils.HOUR_IN_MILLIS));
        long minutes = ((((duration % MILLIS_IN_DAY) % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS));
        long seconds = (((((duration % MILLIS_IN_DAY) % DateUtils.HOUR_IN_MILLIS) % DateUtils.MINUTE_IN_MILLIS) / DateUtils.SECOND_IN_MILLIS));

        String daysText;
        String hoursText;
        String minutesText;
        int totalTextKey;

        int builderValue = 0;

        // seconds are dropped once the duration reaches an hour
        if ((days > 0) || (hours > 0)) {
            seconds = 0;
        }

        // The 1 versus many choice picks the singular or plural resource; for example, 90061000 ms
        // gives 1 day, 1 hour, 1 minute, and its second is dropped.
        daysText = (days == 0) ? "" : context.getString((days == 1) ? R.string.alarm_trigger_duration_day : R.string.alarm_trigger_duration_days, days);
        hoursText = (hours == 0) ? "" : context.getString((hours == 1) ? R.string.alarm_trigger_duration_hour : R.string.alarm_trigger_duration_hours, hours);
        if (!colonFormat) {
            minutesText = (minutes == 0) ? "" : context.getString((minutes == 1) ? R.string.alarm_trigger_duration_minute : R.string.alarm_trigger_duration_minutes, "" + minutes);
        }
        else {
            // Adding 100 and taking two characters zero-pads the value: 5 minutes gives "105",
            // which becomes "05", and 7 seconds add ":07", giving "05:07".
            minutesText = ((minutes == 0) && (seconds == 0)) ? "" : context.getString(((minutes == 1) && (seconds == 0)) ? R.string.alarm_trigger_duration_minute : R.string.alarm_trigger_duration_minutes,
                            ("" + (minutes + 100)).substring(1, 3) + ((seconds == 0) ? "" : ":" + ("" + (seconds + 100)).substring(1, 3)));
        }

        // max value = 7
        builderValue += daysText.equals("") ? 0 : 4;
        // Days, hours and minutes set weights 4, 2 and 1, so every mix of present parts maps to
        // one case.
        builderValue += hoursText.equals("") ? 0 : 2;
        builderValue += minutesText.equals("") ? 0 : 1;

        switch(builderValue) {
            case 1: // minutes only
                totalTextKey = R.string.alarm_trigger_duration_total_minutes;
                break;
            case 2: // hours only
                totalTextKey = R.string.alarm_trigger_duration_total_hours;
                break;
            case 3: // hours and minutes
                totalTextKey = R.string.alarm_trigger_duration_total_hours_minutes;
                break;
            case 4: // days only
                totalTextKey = R.string.alarm_trigger_duration_total_days;
                break;
            case 5: // days and minutes
                totalTextKey = R.string.alarm_trigger_duration_total_days_minutes;
                break;
            case 6: // days and hours
                totalTextKey = R.string.alarm_trigger_duration_total_days_hours;
                break;
            // Also covers a sum of 0, such as a duration under one minute in non-colon format,
            // where the full template is filled with three empty strings.
            default: // all three
                totalTextKey = R.string.alarm_trigger_duration_total_days_hours_minutes;
                break;
        }
        return context.getString(totalTextKey, daysText, hoursText, minutesText);
    }

    /**
     * Chooses between the weekday, today and tomorrow patterns from the string resources, each in
     * a 12-hour or 24-hour variant.
     */
    public static String formatTriggerTime(Context context, long triggerTime, boolean formatRelative) {
        long currentTime = System.currentTimeMillis();
        GregorianCalendar alarmCalendar = new GregorianCalendar();
        GregorianCalendar currentCalendar = new GregorianCalendar();

        alarmCalendar.setTimeInMillis(triggerTime);
        currentCalendar.setTimeInMillis(currentTime);

        // Stays 12 when the system has no 12/24 setting; only a stored value of 24 selects the
        // 24-hour patterns.
        int timeFormat = 12;

        try {
            timeFormat = Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24);
        } catch (Settings.SettingNotFoundException e) {
        }

        // The weekday pattern is used when relative text is off, when the trigger is two or more
        // days away, or when its weekday is neither today nor tomorrow. The modulo 7 lets Saturday
        // (7) followed by Sunday (1) count as tomorrow.
        if (!formatRelative || (triggerTime >= (currentTime + MILLIS_IN_DAY * 2)) ||
                ((alarmCalendar.get(Calendar.DAY_OF_WEEK) != currentCalendar.get(Calendar.DAY_OF_WEEK)) &&
                 ((alarmCalendar.get(Calendar.DAY_OF_WEEK) % 7) != ((currentCalendar.get(Calendar.DAY_OF_WEEK) + 1) % 7)))) {
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString((timeFormat == 24) ? R.string.alarm_trigger_within_week_24 : R.string.alarm_trigger_within_week));
            return sdf.format(new Date(triggerTime));
        }
        else if (alarmCalendar.get(Calendar.DAY_OF_WEEK) == currentCalendar.get(Calendar.DAY_OF_WEEK)) {
            // A trigger that is not on a whole minute uses the pattern with seconds, and one on an
            // exact minute uses the pattern without them.
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString((alarmCalendar.getTimeInMillis() % DateUtils.MINUTE_IN_MILLIS != 0) ? ((timeFormat == 24) ? R.string.alarm_trigger_today_24 : R.string.alarm_trigger_today) : ((timeFormat == 24) ? R.string.alarm_trigger_today_no_seconds_24 : R.string.alarm_trigger_today_no_seconds)));
            return sdf.format(alarmCalendar.getTime());
        }

        // Only reached for a trigger on the next weekday and less than two days away.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString((timeFormat == 24) ? R.string.alarm_trigger_tomorrow_24 : R.string.alarm_trigger_tomorrow));
        return sdf.format(alarmCalendar.getTime());
    }

    /**
     * Returns the text inside the braces, or an empty string when there is no match. For "a {x} b
     * {y}", the greedy pattern gives "x} b {y".
     */
    public static String extractBraced(String message) {
        Matcher matcher = Alarm.PLACEHOLDER_PATTERN.matcher(message);
        String braced = "";
        try {
            if (matcher.find()) {
                braced = matcher.group(0);
                // Drops the opening and closing brace characters themselves.
                braced = braced.substring(1, braced.length() - 1);
            }
        } catch (Exception ignored) {

        }
        return braced;
    }

    /**
     * The copy gets id -1 so saving it inserts a new row instead of overwriting the source alarm.
     */
    public Alarm copyToGroup(Recipe recipe) {
        return new Alarm(-1, recipe, getRelativeTime(), getName(), isEnabled(), getDaysOfWeek());
    }

    public long getRelativeTime() {
        return relativeTime;
    }

    /**
     * Marks the group dirty only on a real change, so writing the same value again leaves the
     * recipe clean.
     */
    public void setRelativeTime(long time) {
        if (relativeTime != time) {
            relativeTime = time;
            notifyChanged();
        }
    }

    /**
     * Throws NullPointerException when no group is set, for example right after the Parcel
     * constructor.
     */
    public void notifyChanged() {
        group.setDirty(true);
    }

    public String getName() {
        return name;
    }

    /**
     * Calls equals on the current name, which is never null unless a constructor, readProperty or
     * setField stored null.
     */
    public void setName(String name) {
        if (!this.name.equals(name)) {
            this.name = name;
            notifyChanged();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(int daysOfWeek) {
        if (this.daysOfWeek != daysOfWeek) {
            this.daysOfWeek = daysOfWeek;
            notifyChanged();
        }
    }

    /**
     * Unlike the other setters, it does not mark the group dirty.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor; enabled is stored as an int of 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.relativeTime);
        dest.writeString(this.name);
        dest.writeInt((this.enabled) ? 0x01 : 0x00);
        dest.writeInt(this.daysOfWeek);
    }

    /**
     * Repeating alarms sort before one-off alarms. Two one-off alarms, or two with the same mask,
     * sort by time from the group base and then by name. Different masks sort by their lowest
     * differing day bit.
     */
    public int compareAlarm(Alarm otherAlarm) {
        int result;

        if ((daysOfWeek == 0) && (otherAlarm.daysOfWeek == 0)) {
            result = compareByRelativeTime(otherAlarm);
        }
        else if ((daysOfWeek > 0) && (otherAlarm.daysOfWeek > 0)) {
            if (daysOfWeek == otherAlarm.daysOfWeek) {
                result = compareByRelativeTime(otherAlarm);
            }
            else {
                int current = 1;
                boolean isActiveThis;
                boolean isActiveOther;

                // Defaults to 1, so if the first differing bit is set only on the other alarm,
                // this alarm sorts after it. For example, this=2 (Monday) and other=1 (Sunday)
                // gives 1.
                result = 1;
                // compare by consecutive days of week bit by bit
                do {
                    // Walks bits 1 to 64, Sunday to Saturday; the first bit set on only one side
                    // decides the order.
                    isActiveThis = ((daysOfWeek & current) == current);
                    isActiveOther = ((otherAlarm.daysOfWeek & current) == current);
                    if (isActiveThis && !isActiveOther) {
                        result = -1;
                        break;
                    } else if (!isActiveThis && isActiveOther) {
                        break;
                    }
                    current *= 2;
                } while (current < 128);

                // Reached only if all seven bits match, which for different masks means they
                // differ only above bit 64; the name then decides.
                if (current >= 128) {
                    result = name.compareTo(otherAlarm.name);
                }
            }
        }
        else if (daysOfWeek == 0) {
            // place after alarms which have a days of week defined
            result = 1;
        }
        else {
            result = -1;
        }

        return result;
    }

    private int compareByRelativeTime(Alarm otherAlarm) {
        int result;
        // Uses this alarm's group base as the reference for both offsets, on the assumption that
        // both alarms share a recipe.
        long groupBaseTime = getGroupBaseTime();

        result = compareWeekOffsets(groupBaseTime, getRelativeTime(), otherAlarm.getRelativeTime());
        if (result == 0) {
            result = name.compareTo(otherAlarm.name);
        }
        return result;
    }

    /**
     * Rotates both offsets so that reference becomes zero, then compares them. For example, with
     * reference 5 days, target 1 day becomes 3 days and other 6 days becomes 1 day, so target
     * sorts later.
     */
    public static int compareWeekOffsets(long reference, long target, long other)  {
        int result;
        // compare by time of day
        target = target - reference;
        if (target < 0) {
            // Wraps a negative difference into the week, so an offset before the reference counts
            // as coming later in the cycle.
            target = MILLIS_IN_WEEK - Math.abs(target);
        }
        other = other - reference;
        if (other < 0) {
            other = MILLIS_IN_WEEK - Math.abs(other);
        }

        result = ((target < other) ? -1 : ((target == other) ? 0 : 1));
        return result;
    }

    public long getGroupBaseTime() {
        return group.getAlarmBaseTimeMillis();
    }

    public boolean hasDaysOfWeek() {
        return daysOfWeek > 0;
    }

    /**
     * fieldIndex is the ordinal of an AlarmColumn as text. Values that do not parse, or an
     * out-of-range index, throw.
     */
    public Object setField(String fieldIndex, String value) {
        int index = Integer.parseInt(fieldIndex);
        ContentProvider.AlarmColumn column = ContentProvider.AlarmColumn.values()[index];

        switch (column) {
            case name:
                name = value;
                break;
            case daysOfWeek:
                daysOfWeek = Integer.parseInt(value);
                break;
            case relativeTime:
                // The leading "0" makes an empty value parse as 0 and leaves other digits
                // unchanged.
                relativeTime = Long.parseLong("0" + value);
                break;
            case enabled:
                // Any value other than 1 disables the alarm.
                enabled = (Integer.parseInt(value) == 1);
                break;
        }

        // The group is marked dirty on every call, even when nothing changed or the column is not
        // handled above.
        notifyChanged();

        return this;
    }

    public void clearId() {
        id = -1;
    }

    public void removeFromGroup() {
        group.removeAlarm(this);
    }

    /**
     * -1 stands for "no group", the same marker used for an alarm with no database id.
     */
    public long getGroupId() {
        return (group == null) ? -1 : group.getDatabaseId();
    }

    public Recipe getGroup() {
        return group;
    }

    public void setGroup(Recipe recipe) {
        group = recipe;
    }

    /**
     * Moves the alarm by offset and keeps the result inside one week, or inside one day for
     * repeating alarms. For example, 01:00 shifted by -2 hours gives Saturday 23:00 for a one-off
     * alarm, or 23:00 for a repeating one.
     */
    public void shiftRelativeTime(long offset) {
        long result = (relativeTime + offset) % MILLIS_IN_WEEK;

        if (daysOfWeek != 0) { // strip leftover days of week specific to the old interval.
            // Repeating alarms keep only the time of day; the day comes from the mask.
            result = result % MILLIS_IN_DAY;
        }

        if (result < 0) {
            // Java's % keeps the sign of the dividend, so a negative remainder is wrapped by
            // subtracting its size from a day or a week.
            result = (daysOfWeek != 0 ? MILLIS_IN_DAY : MILLIS_IN_WEEK) - Math.abs(result);
        }

        relativeTime = result;
    }

    public boolean isActive() {
        return enabled;
    }

    public static class AlarmLabel {
        public String text;
        public long time;

        public AlarmLabel(long timeOffset, String timeText) {
            text = timeText;
            time = timeOffset;
        }
    }

    /**
     * Formats the stored offset as a date in the current week, so the pattern may use weekday and
     * time fields.
     */
    public String formatWith(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(getRelativeCalendar().getTime());
    }

    public Calendar getRelativeCalendar() {
        return toCalendar(relativeTime);
    }

    /**
     * A one-off alarm shows its weekday name. A repeating alarm shows seven letters from Sunday to
     * Saturday, with "-" for unset days; mask 34 gives "-M---F-".
     */
    public String getDaysLabel() {
        if (daysOfWeek == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            return sdf.format(getRelativeCalendar().getTime()); // get single day of week text
        }
        else {
            return ((daysOfWeek & 1) == 1 ? "S" : "-") + // Sunday
                    ((daysOfWeek & 2) == 2 ? "M" : "-") + // Monday
                    ((daysOfWeek & 4) == 4 ? "T" : "-") + // Tuesday
                    ((daysOfWeek & 8) == 8 ? "W" : "-") + // Wednesday
                    ((daysOfWeek & 16) == 16 ? "T" : "-") + // Thursday
                    ((daysOfWeek & 32) == 32 ? "F" : "-") + // Friday
                    ((daysOfWeek & 64) == 64 ? "S" : "-"); // Saturday
        }
    }

    /**
     * Writes every AlarmColumn in enum order through putField.
     */
    public JSONObject toJson() throws JSONException {
        ContentProvider.AlarmColumn columns[] = ContentProvider.AlarmColumn.values();
        JSONObject alarm = new JSONObject();

        for (int i = 0; i < columns.length; i++) {
            alarm = putField(alarm, columns[i]);
        }

        return alarm;
    }

    public JSONObject putField(JSONObject alarm, ContentProvider.AlarmColumn column) throws JSONException {
        switch (column) {
            case _id:
                // Always exports -1 instead of the real id, matching readProperty, which never
                // imports ids.
                alarm = alarm.put(column.toString(), -1);
                break;
            case name:
                alarm = alarm.put(column.toString(), name);
                break;
            case relativeTime:
                alarm = alarm.put(column.toString(), relativeTime);
                break;
            case daysOfWeek:
                alarm = alarm.put(column.toString(), daysOfWeek);
                break;
            // enabled is written as a JSON boolean, which is the form readProperty reads with
            // nextBoolean.
            case enabled:
                alarm = alarm.put(column.toString(), enabled);
                break;
        }
        return alarm;
    }
}
