/*
 * Stores and reads the app's user settings in the default SharedPreferences, and hosts the screen
 * that edits them. Static helpers get each preference key from a string resource. They then read
 * the value with a default, or write it with apply(), so other screens can query units, tips,
 * timers, metronome and screen-lock settings without this activity running. The unit choice is
 * cached in a static field that isMetric and isGrams fill lazily and the settings listener
 * refreshes. The nested SettingsFragment shows the preference XML and keeps summaries in step with
 * values. It also turns some checkboxes into actions that open confirm or file dialogs, whose
 * results come back through onActivityResult with request codes 2 to 5.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.Html;
import android.widget.Toast;

import au.com.lanvilin.sourdoughapprentice.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity whose only own job is to show SettingsFragment; the static methods are called without
 * any instance.
 */
public class ActivitySettings extends Activity {
    private static final BreadUtils.LogMessage LOG_MESSAGE = new BreadUtils.LogMessage("ACT_SETTINGS001",
            "{0}");
    /**
     * Reads the hidden flag that updateCrackProgress flips; it reads false until it has been
     * stored.
     */
    public static boolean isCracked(Context context)
    {
        boolean retVal = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(crackedKey(context), false);
        return retVal;
    }
    /**
     * Counts toward flipping the hidden flag stored under crackedKey. With debugCount below 15 it
     * only shows progress toasts and returns false. At 15 or more it flips the stored flag, shows
     * a welcome toast and returns true, so a later call at 15 or more would flip it back.
     */
    public static boolean updateCrackProgress(Context context, long debugCount)
    {
        boolean retVal = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean wasCracked = sharedPreferences.getBoolean(crackedKey(context), false);
        // Example: with the flag off, debugCount 12 shows the progress toast with 15 - 12 = 3
        // steps left, 14 shows the last-step toast, and 15 flips the flag.
        long max = 15;
        if (debugCount < max)
        {
            if (wasCracked)
            {
                // With the flag already on, counts 11 to 14 show how many steps remain to turn it
                // off, using the same limit of 15.
                if (debugCount > 10)
                    Toast.makeText(context, context.getString(R.string.cracking_toast_un_crack, max - debugCount), Toast.LENGTH_LONG).show();
            }
            else
            {
                if (debugCount > 10 && debugCount < 14)
                    Toast.makeText(context, context.getString(R.string.cracking_toast, max - debugCount), Toast.LENGTH_LONG).show();
                if (debugCount == 14)
                    Toast.makeText(context, context.getString(R.string.cracking_toast_last), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Written with apply(), so the disk write is asynchronous, but later reads through the
            // same SharedPreferences see the new value at once.
            boolean cracked = !wasCracked;
            sharedPreferences.edit().putBoolean(crackedKey(context), cracked).apply();
            Toast.makeText(context, context.getString(wasCracked ? R.string.cracking_toast_welcome_back : R.string.cracking_toast_welcome_to_twilight_zone), Toast.LENGTH_LONG).show();
            retVal = true;
        }
        return retVal;
    }
    /**
     * The same resource strings are the keys that SettingsFragment passes to findPreference, so
     * the XML entries and these helpers share one name.
     */
    private static String crackedKey(Context context)
    {
        return context.getString(R.string.cracked_preference_name);
    }
    /**
     * Opens TipsDialog for the fragment, at most about once a day and only when tips are enabled,
     * recording the time shown before opening it.
     */
    public static void showTipsIfNeeded(Fragment fragment)
    {
        Activity activity = fragment.getActivity();
        boolean enabled = ActivitySettings.areTipsEnabled(activity);
        if (enabled)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            long lastTime = sharedPreferences.getLong(lastTipKey(activity), 0);
            GregorianCalendar calendar = new GregorianCalendar();
            GregorianCalendar lastTimeCalendar = new GregorianCalendar();
            lastTimeCalendar.setTimeInMillis(lastTime);
            // Shows the tip when the clock reads earlier than the last time, when more than 24
            // hours have passed, or when the day of month differs. The first run reads 0, so the
            // gap is huge and the tip shows. Example: last shown at 23:00 on the 5th and now 08:00
            // on the 6th is only 9 hours apart, but the day differs, so it shows.
            if (calendar.before(lastTimeCalendar) || calendar.getTimeInMillis() - lastTime > 24 * 60 * 60 * 1000
            || calendar.get(Calendar.DAY_OF_MONTH) != lastTimeCalendar.get(Calendar.DAY_OF_MONTH))
            {
                // Saved before opening, so a second call on the same day does not open another
                // dialog.
                sharedPreferences.edit().putLong(lastTipKey(activity), calendar.getTimeInMillis()).apply();
                TipsDialog.open(fragment);
            }
        }
    }
    public static boolean areTipsEnabled(Context context)
    {
        boolean retVal = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Tips count as enabled until the user turns them off; SettingsFragment uses the same true
        // default when it sets the summary.
        retVal = sharedPreferences.getBoolean(showTipsKey(context), true);
        return retVal;
    }
    static private String lastTipKey(Context context)
    {
        return context.getString(R.string.last_time_tip_shown_preference_name);
    }
    static private String showTipsKey(Context context)
    {
        return context.getString(R.string.show_tips_preference_name);
    }
    /**
     * Moves the stored tip index by offset, wrapping to the other end when it leaves the array,
     * then stores and returns it. The wrap snaps to 0 or to the last index instead of taking a
     * modulo, so with 10 tips a stored 8 plus 3 gives 0, not 1.
     */
    public static int advanceTip(Context context, int offset)
    {
        Resources res = context.getResources();
        String[] tips = res.getStringArray(R.array.tips);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When no index is stored it reads as -1, so the first call with offset 1 yields tip 0,
        // while offset 0 on that first call yields -1 and wraps to the last tip.
        int storedTip = sharedPreferences.getInt(currentTipKey(context), -1) + offset;
        if (storedTip >= tips.length)
            storedTip = 0;
        else if (storedTip < 0)
            storedTip = tips.length - 1;
        // The result is stored before returning, so the next call moves on from it.
        sharedPreferences.edit().putInt(currentTipKey(context), storedTip).apply();
        return storedTip;
    }
    private static String currentTipKey(Context context)
    {
        return context.getString(R.string.current_tip_preference_name);
    }
    /**
     * Used with advanceTip and getTipText so callers stay within the tips array.
     */
    public static int getTipCount(Context context)
    {
        Resources res = context.getResources();
        String[] tips = res.getStringArray(R.array.tips);
        return tips.length;
    }
    public static CharSequence getTipText(Context context, int index)
    {
        Resources res = context.getResources();
        String[] tips = res.getStringArray(R.array.tips);
        // Tip strings hold HTML markup, and index must lie between 0 and getTipCount minus 1.
        return Html.fromHtml(tips[index]);
    }
    /**
     * Returns the chosen timer sound as a URI string, falling back to the system default
     * notification sound when none is stored.
     */
    public static String getTimerNotificationUri(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUri = sharedPreferences.getString(timerNotificationKey(context),
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        return soundUri;
    }
    private static String timerNotificationKey(Context context)
    {
        return context.getString(R.string.timer_notification_preference_name);
    }
    /**
     * Reads the flag written by setCountdownNotificationRunning; it is false when never written.
     */
    public static boolean isCountdownNotificationRunning(Context context)
    {
        boolean retVal = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        retVal = sharedPreferences.getBoolean(countdownRunningKey(context), false);
        return retVal;
    }
    private static String countdownRunningKey(Context context)
    {
        return context.getString(R.string.countdown_timer_notification_running_preference_name);
    }
    /**
     * Same fallback as the timer sound: the system default notification URI when nothing is
     * stored.
     */
    public static String getMetronomeNotificationUri(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUri = sharedPreferences.getString(metronomeNotificationKey(context),
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        return soundUri;
    }
    private static String metronomeNotificationKey(Context context)
    {
        return context.getString(R.string.metronome_notification_preference_name);
    }
    /**
     * Interval between metronome notifications in milliseconds; when unset it is 5 * 60 * 1000 =
     * 300000.
     */
    public static long getMetronomeInterval(Context context)
    {
        long retVal = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        retVal = sharedPreferences.getLong(metronomeIntervalKey(context), 5 * 60 * 1000); //5min default
        return retVal;
    }
    private static String metronomeIntervalKey(Context context)
    {
        return context.getString(R.string.metronome_interval_preference_name);
    }
    public static void setMetronomeInterval(Context context, long millis)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(metronomeIntervalKey(context), millis).apply();
    }
    /**
     * Countdown times are plain millisecond values, and 0 means none has been stored.
     */
    public static long getCountdownStartTime(Context context)
    {
        long retVal = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        retVal = sharedPreferences.getLong(countdownStartKey(context), 0);
        return retVal;
    }
    private static String countdownStartKey(Context context)
    {
        return context.getString(R.string.countdown_timer_start_time_preference_name);
    }
    public static long getCountdownEndTime(Context context)
    {
        long retVal = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        retVal = sharedPreferences.getLong(countdownEndKey(context), 0);
        return retVal;
    }
    private static String countdownEndKey(Context context)
    {
        return context.getString(R.string.countdown_timer_end_time_preference_name);
    }
    /**
     * Reads the trace level, stored as a string because the ListPreference that edits it keeps
     * string values. Any number outside 0 to 1 becomes 1, so "2" returns 1. If the stored text
     * does not parse, "0" is written back and 0 is returned, so the next read succeeds.
     */
    public static int getTraceSetting(Context context)
    {
        int retVal = 0;
        try
        {
            String trace = PreferenceManager.getDefaultSharedPreferences(context).getString(traceSettingKey(context), "0");
            retVal = Integer.parseInt(trace);
            if (retVal < 0 || retVal > 1)
                retVal = 1;
        }
        catch (Exception e)
        {
            setTraceSetting(context, 0);
            retVal = 0;
        }
        return retVal;
    }
    private static String traceSettingKey(Context context)
    {
        return context.getString(R.string.trace_setting_preference_name);
    }
    public static void setTraceSetting(Context context, int setting)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(traceSettingKey(context), "" + setting).apply();
    }
    /**
     * Screen-lock time in milliseconds, stored as a string for the ListPreference; the default is
     * 45 * 60 * 1000 = 2700000.
     */
    public static long getScreenLockTime(Context context)
    {
        long retVal = 45 * 60 * 1000;
        try
        {
            String lockTime = PreferenceManager.getDefaultSharedPreferences(context).getString(screenLockTimeKey(context), "" + retVal);
            retVal = Long.parseLong(lockTime);
        }
        catch (Exception e)
        {
            // An unparsable value is overwritten with the default, and retVal still holds that
            // default because parseLong threw before assigning it.
            setScreenLockTime(context, retVal);
        }
        return retVal;
    }
    private static String screenLockTimeKey(Context context)
    {
        return context.getString(R.string.screen_lock_time_preference_name);
    }
    public static void setScreenLockTime(Context context, long millis)
    {
        // The number is stored as text so that the ListPreference's string values can match it in
        // findIndexOfValue.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(screenLockTimeKey(context), "" + millis).apply();
    }
    public static void setCountdownStartTime(Context context, long millis)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(countdownStartKey(context), millis).apply();
    }
    public static void setCountdownEndTime(Context context, long millis)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(countdownEndKey(context), millis).apply();
    }
    public static void setCountdownNotificationRunning(Context context, boolean flag)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(countdownRunningKey(context), flag).apply();
    }
    /**
     * This key and the next two name checkboxes that SettingsFragment uses only to start an
     * action: reset, diagnostics and export.
     */
    private static String resetRecipesKey(Context context)
    {
        return context.getString(R.string.reset_default_recipes_preference_name);
    }
    private static String sendDiagnosticsKey(Context context)
    {
        return context.getString(R.string.send_diagnostics_preference_name);
    }

    private static String exportRecipesKey(Context context)
    {
        return context.getString(R.string.export_recipes_preference_name);
    }
    /**
     * Appends a space and the unit string from getTemperatureUnit to the rounded value.
     */
    public static String formatTemperature(double value, Context context)
    {
        String retString = formatTempValue(value, context);
        retString += " " + getTemperatureUnit(context);
        return retString;
    }
    /**
     * Input is Celsius and is converted by BreadUtils.celsiusToFahrenheit only when isMetric is
     * false, then rounded to a whole number. Example under metric: 25.4 prints "25" and 25.5
     * prints "26", since Math.round rounds halves up.
     */
    public static String formatTempValue(double value, Context context)
    {
        if (!isMetric(context))
            value = BreadUtils.celsiusToFahrenheit(value);
        return "" + Math.round(value);
    }
    public static String getTemperatureUnit(Context context)
    {
        return (context.getString(isMetric(context) ? R.string.celsius : R.string.fahrenheit));
    }
    /**
     * Cached unit code: -1 until loaded, then 1 for "metric", 2 for "metricf" and 3 for "us".
     * Being static, it lasts for the process and changes only through applyUnitSystem.
     */
    private static int unitSystem = -1; //cache for unit system
    /**
     * True only for code 1, so "metricf" (code 2) gives Fahrenheit temperatures while isGrams
     * still returns true for it.
     */
    public static boolean isMetric(Context context)
    {
        boolean retVal = true;
        // Any code outside 1 to 3, including the initial -1, makes it load the choice from
        // preferences.
        if (unitSystem <= 0 || unitSystem > 3)
            // set from preference as none have been set yet
            loadUnitSystem(context);
        retVal = unitSystem == 1;
        return retVal;
    }
    public static void setTipsEnabled(Context context, boolean enabled)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(showTipsKey(context), enabled).apply();
    }
    public static boolean showAllFinalDough(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(showAllFinalDoughKey(context), false);
    }
    private static String showAllFinalDoughKey(Context context)
    {
        return context.getString(R.string.show_all_final_dough_preference_name);
    }
    public static boolean showLossFactorsInView(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(showLossFactorsKey(context), false);
    }
    private static String showLossFactorsKey(Context context)
    {
        return context.getString(R.string.show_loss_factors_in_view_preference_name);
    }
    public static boolean alwaysShowPercentInView(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(alwaysShowPercentKey(context), false);
    }

    private static String alwaysShowPercentKey(Context context)
    {
        return context.getString(R.string.always_show_percent_in_view_preference_name);
    }
    /**
     * Grams print as a whole number. For "us" the value is converted to ounces, rounded to three
     * decimals and printed with three places in the default locale's number format.
     */
    public static String formatWeight(double grams, Context context)
    {
        String retString = "";
        if (isGrams(context))
            retString += "" + Math.round(grams);
        else
            retString = String.format("%.3f", BreadUtils.roundDecimal(BreadUtils.gramsToOunces(grams), 3));
        return retString;
    }
    public static boolean isGrams(Context context)
    {
        if (unitSystem <= 0 || unitSystem > 3)
            // set from preference as none have been set yet
            loadUnitSystem(context);
        // Only "us" (code 3) uses ounces; both metric variants weigh in grams.
        return (unitSystem != 3);
    }
    private static void loadUnitSystem(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default "metric" gives code 1.
        String value = sharedPreferences.getString(unitSystemKey(context), "metric");
        applyUnitSystem(value);
    }
    private static String unitSystemKey(Context context)
    {
        return context.getString(R.string.unit_system_preference_name);
    }
    /**
     * Maps the preference value to the cached code; any unknown text falls to the default branch
     * and counts as metric.
     */
    private static void applyUnitSystem(String name)
    {
        switch (name)
        {
            case "metricf":
                unitSystem = 2;
                break;
            case "us":
                unitSystem = 3;
                break;
            case "metric":
            default:
                unitSystem = 1;
                break;
        }
    }
    /**
     * In grams mode it prints a whole number, as formatWeight does.
     */
    public static String formatWeightDecimal(double grams, Context context)
    {
        String retString = "";
        if (isGrams(context))
            retString += "" + Math.round(grams);
        else
            retString = String.format("%.3f", grams, 3);
        return retString;
    }
    /**
     * Numeric counterpart of formatWeight: whole grams, or for "us" ounces rounded to three
     * decimals.
     */
    public static double roundWeight(double grams, Context context)
    {
        if (isGrams(context))
            return Math.round(grams);
        else
            return BreadUtils.roundDecimal(BreadUtils.gramsToOunces(grams), 3);
    }
    public static String getWeightUnit(Context context)
    {
        return (context.getString(isGrams(context) ? R.string.grams : R.string.ounces));
    }
    /**
     * Looks up the display title of the sound at the given URI, for use as a preference summary.
     */
    private static String getRingtoneTitle(Context context, String uri)
    {
        return RingtoneManager.getRingtone(context, Uri.parse(uri)).getTitle(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A new SettingsFragment replaces the activity's content each time onCreate runs.
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
    /**
     * Settings screen built from R.xml.preferences. Keys are resolved once in onCreate, and the
     * shared-preference listener matches each changed key against them to refresh a summary or
     * start an action. The two ringtone preferences report through onPreferenceChange instead,
     * because their values are URIs that need a title lookup.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {
        /**
         * These key strings are filled in onCreate, which runs before onResume registers the
         * listener, so comparisons in the listener never see null.
         */
        private String unitKey;
        private String showAllKey;
        private String lossKey;
        private String percentKey;
        private String tipsKey;
        private String timerRingtoneKey;
        private String metronomeRingtoneKey;
        private String traceKey;
        private String screenLockKey;
        private String resetKey;
        private String diagnosticsKey;
        private String exportKey;
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            // After the fragment is recreated, dialogs still shown under these tags are pointed
            // back at this instance so their results reach onActivityResult here.
            FilePathChooserDialog fileChooser = (FilePathChooserDialog) getFragmentManager().findFragmentByTag("file_path_chooser");
            if (fileChooser != null)
                fileChooser.setTargetFragment(this, 0);
            MessageDialog messageDialog = (MessageDialog) getFragmentManager().findFragmentByTag("Frag_Dialog_Message");
            if (messageDialog != null)
                messageDialog.setTargetFragment(this, 0);
        }
        @Override
        public void onResume()
        {
            super.onResume();
            // The listener is active only while the fragment is resumed; keeping it in a field
            // means the same object is registered and unregistered.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPrefsListener);

        }
        @Override
        public void onPause()
        {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
        }
        /**
         * Reacts to each saved change on this screen. For list and checkbox settings it rewrites
         * the summary, and the unit and trace entries also update app state. The reset,
         * diagnostics and export checkboxes act as buttons: when ticked they open a dialog and are
         * unticked at once. That untick arrives here again as a change with isChecked false, which
         * does nothing.
         */
        SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                // Each branch casts the found Preference to the type it expects for that key.
                Preference preference = findPreference(key);
                if (key.equals(unitKey))
                {
                    preference.setSummary(((ListPreference) preference).getEntry());
                    // Refreshes the static unit cache so isMetric and isGrams reflect the new
                    // choice without reloading it.
                    applyUnitSystem(((ListPreference) preference).getValue());

                }
                else if (key.equals(showAllKey))
                {
                    preference.setSummary(getString(((CheckBoxPreference) preference).isChecked() ? R.string.setting_show_all_final_dough_summary_on : R.string.setting_show_all_final_dough_summary_off));
                }
                else if (key.equals(lossKey))
                {
                    preference.setSummary(getString(((CheckBoxPreference) preference).isChecked() ? R.string.setting_show_loss_factors_in_view_summary_on : R.string.setting_show_loss_factors_in_view_summary_off));
                }
                else if (key.equals(percentKey))
                {
                    preference.setSummary(getString(((CheckBoxPreference) preference).isChecked() ? R.string.setting_always_show_percent_in_view_summary_on : R.string.setting_always_show_percent_in_view_summary_off));
                }
                else if (key.equals(tipsKey))
                {
                    preference.setSummary(getString(((CheckBoxPreference) preference).isChecked() ? R.string.setting_show_tips_summary_on : R.string.setting_show_tips_summary_off));
                }
                else if (key.equals(traceKey))
                {
                    preference.setSummary(((ListPreference) preference).getEntry());
                    // The trace list values are numeric strings, parsed and passed on as the app
                    // mode.
                    MainApp.setAppMode(Integer.parseInt(((ListPreference) preference).getValue()));
                }
                else if (key.equals(screenLockKey))
                {
                    // Set summary to be the user-description for the selected value
                    preference.setSummary(((ListPreference) preference).getEntry());
                }
                else if (key.equals(resetKey))
                {
                    if (((CheckBoxPreference) preference).isChecked())
                    {
                        // Uses request code 2; in onActivityResult a resultCode of 0 starts
                        // ResetRecipesTask.
                        MessageDialog.showConfirm(getString(R.string.setting_reset_default_recipes_dialog_title),
                                                  getString(R.string.setting_reset_default_recipes_dialog_message),
                                                  getString(R.string.ok),
                                                  "",
                                                  getString(R.string.cancel),
                                                  true,
                                                  SettingsFragment.this,
                                                  2);
                        ((CheckBoxPreference) preference).setChecked(false);
                    }
                }
                else if (key.equals(diagnosticsKey))
                {
                    if (((CheckBoxPreference) preference).isChecked())
                    {
                        String title = getString(R.string.dialog_confirm_show_send_diagnostics_title);
                        String message = getString(R.string.dialog_confirm_show_send_diagnostics_message);
                        String okLabel = getString(R.string.ok);
                        String optionalLabel = "";
                        String cancelLabel = getString(R.string.cancel);
                        // Uses request code 3; confirming runs the database integrity check and
                        // then sends the diagnostics email.
                        MessageDialog.showConfirmWithContext(title,
                                                  message,
                                                  okLabel,
                                                  optionalLabel,
                                                  cancelLabel,
                                                  true,
                                                  SettingsFragment.this,
                                                  new Bundle(),
                                                  3);
                        ((CheckBoxPreference) preference).setChecked(false);
                    }
                }
                else if (key.equals(exportKey))
                {
                    if (((CheckBoxPreference) preference).isChecked())
                    {
                        // Opens the folder chooser with request code 5. The chosen path then goes
                        // through a second confirm with code 4 before the export runs.
                        FilePathChooserDialog.showFileChooser(SettingsFragment.this, true, "", 5);
                        ((CheckBoxPreference) preference).setChecked(false);
                    }
                }
            }
        };
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Keys must be set before the findPreference lookups below, since those lookups use
            // them.
            unitKey = unitSystemKey(getActivity());
            showAllKey = showAllFinalDoughKey(getActivity());
            lossKey = showLossFactorsKey(getActivity());
            percentKey = alwaysShowPercentKey(getActivity());
            tipsKey = showTipsKey(getActivity());
            timerRingtoneKey = timerNotificationKey(getActivity());
            metronomeRingtoneKey = metronomeNotificationKey(getActivity());
            traceKey = traceSettingKey(getActivity());
            screenLockKey = screenLockTimeKey(getActivity());
            resetKey = resetRecipesKey(getActivity());
            diagnosticsKey = sendDiagnosticsKey(getActivity());
            exportKey = exportRecipesKey(getActivity());
            addPreferencesFromResource(R.xml.preferences);
            // ... then tweak things
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ListPreference listPref;
            // set summary for list preference
            listPref = (ListPreference) findPreference(unitKey);
            if (listPref != null)
            {
                CharSequence listPrefEntries[] = listPref.getEntries();
                int idx = listPref.findIndexOfValue(sharedPrefs.getString(unitKey, "metric"));
                // If the stored value is not in the list, the summary falls back to the
                // preference's toString text.
                listPref.setSummary(idx < 0 ? listPref.toString() : listPrefEntries[idx]);
            }
            ((CheckBoxPreference) findPreference(showAllKey)).setSummary(getString(sharedPrefs.getBoolean(showAllKey, false) ? R.string.setting_show_all_final_dough_summary_on : R.string.setting_show_all_final_dough_summary_off));
            ((CheckBoxPreference) findPreference(lossKey)).setSummary(getString(sharedPrefs.getBoolean(lossKey, false) ? R.string.setting_show_loss_factors_in_view_summary_on : R.string.setting_show_loss_factors_in_view_summary_off));
            ((CheckBoxPreference) findPreference(percentKey)).setSummary(getString(sharedPrefs.getBoolean(percentKey, false) ? R.string.setting_always_show_percent_in_view_summary_on : R.string.setting_always_show_percent_in_view_summary_off));
            ((CheckBoxPreference) findPreference(tipsKey)).setSummary(getString(sharedPrefs.getBoolean(tipsKey, true) ? R.string.setting_show_tips_summary_on : R.string.setting_show_tips_summary_off));
            // Ringtone changes go through onPreferenceChange so the summary can show the title of
            // the newly picked sound.
            RingtonePreference rPref = (RingtonePreference) findPreference(timerRingtoneKey);
            rPref.setSummary(getRingtoneTitle(getActivity(), sharedPrefs.getString(timerRingtoneKey, Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
            rPref.setOnPreferenceChangeListener(this);
            rPref = (RingtonePreference) findPreference(metronomeRingtoneKey);
            rPref.setSummary(getRingtoneTitle(getActivity(), sharedPrefs.getString(metronomeRingtoneKey, Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
            rPref.setOnPreferenceChangeListener(this);
            listPref = (ListPreference) findPreference(screenLockKey);
            // The stored lock time must be one of the list's values. Otherwise it is reset to 45
            // minutes and looked up again, and that default must itself be a list value for index
            // to be valid.
            long lockTime = getScreenLockTime(getActivity());
            int index = listPref.findIndexOfValue("" + lockTime);
            if (index < 0)
            {
                lockTime = 45 * 60 * 1000;
                setScreenLockTime(getActivity(), lockTime);
                index = listPref.findIndexOfValue("" + lockTime);
            }
            listPref.setSummary(listPref.getEntries()[index]);
            // Sets the list's value so its selection matches the value just used for the summary.
            listPref.setValue("" + lockTime);
            // set summary for list preference
            listPref = (ListPreference) findPreference(traceKey);
            if (listPref != null)
            {
                CharSequence listPrefEntries[] = listPref.getEntries();
                int idx = listPref.findIndexOfValue(sharedPrefs.getString(traceKey, "0"));
                // A value that is not found falls back to the first entry's text.
                listPref.setSummary(listPrefEntries[(idx >= 0 && idx <= listPrefEntries.length) ? idx : 0]);
            }
        }
        /**
         * Handles results from the dialogs opened by the listener, keyed by request code; in each
         * case a resultCode of 0 is taken as the confirming choice.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode)
            {
                case 2:
                {
                    if (resultCode == 0)
                    {
                        new ResetRecipesTask(getActivity()).execute();
                    }
                    break;
                }
                case 3:
                {
                    if (resultCode == 0)
                    {
                        ContentProvider contentProvider = new ContentProvider(getActivity());
                        contentProvider.checkDatabaseIntegrity(false);
                        BreadUtils.sendDiagnosticsEmail(getActivity(), false);
                    }
                    break;
                }
                case 4:
                {
                    if (resultCode == 0)
                    {
                        // The chosen folder comes back under "selectedPath" inside the
                        // dialogContext bundle, which is the same bundle case 5 passed into the
                        // confirm dialog.
                        Bundle args = data.getExtras();
                        Bundle dialogContext = args.getBundle("dialogContext");
                        String path = dialogContext.getString("selectedPath");
                        new ExportRecipesTask(getActivity(), path).execute();
                    }
                    break;
                }
                case 5:
                {
                    if (resultCode == 0)
                    {
                        Bundle args = data.getExtras();
                        Bundle dialogContext = args.getBundle("dialogContext");
                        String path = dialogContext.getString("selectedPath");
                        // The displayed path swaps the external-storage root prefix for a label.
                        // Root "/storage/emulated/0" and path "/storage/emulated/0/Bread" give the
                        // label followed by "/Bread". The path is expected to start with the root.
                        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String messagePath = getString(R.string.dialog_file_chooser_root) + path.substring((root.length()));
                        // Forwards dialogContext so that case 4 gets the same selected path back.
                        MessageDialog.showConfirmWithContext(getString(R.string.setting_export_recipes_confirm_title),
                                                             getString(R.string.setting_export_recipes_confirm_message, messagePath),
                                                             getString(R.string.ok),
                                                             "",
                                                             getString(R.string.cancel),
                                                             true,
                                                             SettingsFragment.this,
                                                             dialogContext,
                                                             4);
                    }
                    break;
                }
            }
        }
        /**
         * Returning true lets the new URI be saved; only the summary is changed here.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            if (preference.getKey().equals(timerRingtoneKey))
            {
                preference.setSummary(getRingtoneTitle(getActivity(), (String) newValue));
            }
            else if (preference.getKey().equals(metronomeRingtoneKey))
            {
                preference.setSummary(getRingtoneTitle(getActivity(), (String) newValue));
            }
            return true;
        }

        /**
         * Writes recipes to path off the UI thread. The String that BreadUtils.exportRecipes
         * returns is the message shown as a toast on the UI thread when the work is done.
         */
        private class ExportRecipesTask extends AsyncTask<Void, Void, String>
        {
            Context context;
            String path;
            ExportRecipesTask(Context context, String path)
            {
                this.context = context;
                this.path = path;
            }
            @Override
            protected void onPreExecute()
            {
                Toast.makeText(context, getString(R.string.toast_export_in_progress), Toast.LENGTH_LONG).show();
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... param)
            {
                // Runs on a worker thread, so only the context and path fields are used here.
                return BreadUtils.exportRecipes(context, path);
            }
            @Override
            protected void onPostExecute(String result)
            {
                showResult(result);
            }
            /**
             * Called from onPostExecute on the UI thread, where showing a toast is allowed.
             */
            protected void showResult(String output)
            {
                super.onPostExecute(null);
                Toast.makeText(context, output, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Resets the recipe database on a worker thread, then notifies observers of the recipes
         * URI, showing toasts at start and finish.
         */
        private class ResetRecipesTask extends AsyncTask<Void, Void, Void>
        {
            Context context;
            String message = "";
            ResetRecipesTask(Context context)
            {
                this.context = context;
            }
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // The completion text is read here on the UI thread while the fragment is
                // attached, because getString goes through the fragment and is needed again after
                // the background work.
                message = getString(R.string.toast_reset_default_recipes_completed);
                Toast.makeText(context, getString(R.string.toast_reset_default_recipes_started), Toast.LENGTH_LONG).show();
            }
            @Override
            protected Void doInBackground(Void... param)
            {
                ContentProvider contentProvider = new ContentProvider(context);
                // openDatabase returns the provider to use from here on, and the database is
                // closed once the reset is done.
                contentProvider = contentProvider.openDatabase();
                contentProvider.resetDatabase();
                contentProvider.closeDatabase();
                if (context != null)
                {
                    ContentResolver resolver = context.getContentResolver();
                    if (resolver != null)
                        resolver.notifyChange(ContentProvider.getRecipesUri(), null);

                }
                return null;
            }
            /**
             * Runs on the UI thread after the reset and shows the completion message read in
             * onPreExecute.
             */
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(null);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            }
        }
    }
}
