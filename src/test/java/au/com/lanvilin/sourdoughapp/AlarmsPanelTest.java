/*
 * Drives a recipe's alarms panel through Robolectric as a user would, and checks each change
 * against what is then read back from the database. open saves a default recipe (and optionally an
 * alarm profile), opens it through Screen, and keeps the detail activity and panel view in fields
 * that every helper uses, so each test calls open first. The helpers find dialog fragments by tag,
 * type into the field-edit dialog, pick times, choose list items and run row pop-up menus, calling
 * Screen.idle after each step before anything is checked. rows and shown render the table and a
 * list of alarms in the same text form, so the screen and the model compare directly.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import au.com.lanvilin.sourdoughapprentice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The alarms panel under a recipe's detail, reached from the recipe list. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsPanelTest {
	/**
	 * One week in milliseconds; shifted relative alarm times wrap modulo this.
	 */
	private static final long WEEK = 604800000L;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open: the saved recipe's id, its detail activity and the alarms fragment's view.
	 */
	private long recipeId;
	private Activity detail;
	private View panel;

	/** Saves a recipe through the model, then opens it from the list as a user does. */
	private void open(String title, AlarmProfile profile) {
		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle(title);
		ContentProvider cp = new ContentProvider(app).openDatabase();
		// The profile is saved before the recipe that refers to it, and the recipe's database id
		// is read only after saveRecipe has run.
		if (profile != null) {
			cp.saveAction(profile);
			recipe.setProfile(profile);
		}
		cp.saveRecipe(recipe);
		cp.closeDatabase();
		recipeId = recipe.getDatabaseId();
		// The recipe is opened from the list by its title, so titles must match what was saved.
		detail = Screen.openRecipe(title);
		Screen.idle();
		panel = detail.getFragmentManager().findFragmentByTag("alarmsFragment").getView();
	}

	private Recipe saved() {
		// Reads a fresh copy from the database on every call, so assertions see what the panel
		// stored rather than an object held in memory.
		ContentProvider cp = new ContentProvider(app).openDatabase();
		Recipe recipe = cp.getRecipe(recipeId);
		cp.closeDatabase();
		return recipe;
	}

	private TableLayout table() {
		return panel.findViewById(R.id.frag_recipe_alarms_edit_alarm_table);
	}

	/** Each alarm row as the user reads it: time, day and description. */
	private List<String> rows() {
		List<String> out = new ArrayList<>();
		// Child 0 of the table is not an alarm row; row i+1 holds alarm i, so the loop starts at
		// 1.
		for (int i = 1; i < table().getChildCount(); i++) {
			out.add(String.join(" ", Screen.texts(table().getChildAt(i))));
		}
		return out;
	}

	private static List<String> shown(List<Alarm> alarms) {
		List<String> out = new ArrayList<>();
		for (Alarm alarm : alarms) {
			// Gives the same text as a table row: 12-hour time, then the days label for a
			// repeating alarm or the weekday name for a one-off, then the name.
			out.add(alarm.formatWith("h:mm a") + " " + (alarm.hasDaysOfWeek() ? alarm.getDaysLabel() : alarm.formatWith("EEEE")) + " " + alarm.getName());
		}
		return out;
	}

	private View row(int index, int id) {
		return table().getChildAt(index).findViewById(id);
	}

	private Dialog dialog(String tag) {
		// Idles first, so that a dialog fragment just requested is attached before it is looked up
		// by tag.
		Screen.idle();
		return ((DialogFragment) detail.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private void click(int id) {
		panel.findViewById(id).performClick();
		Screen.idle();
	}

	private void typeAndOk(String text) {
		Dialog edit = dialog("dialog_field_edit");
		((EditText) edit.findViewById(R.id.fdb_edit_field_value)).setText(text);
		edit.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
	}

	private void pickTime(int day, int hour, int minute) {
		Dialog time = dialog("dialog_field_edit_time");
		// A negative day leaves the day spinner as it was, for edits that change only the time.
		if (day >= 0) ((Spinner) time.findViewById(R.id.fdb_edit_field_day_spinner)).setSelection(day);
		((TimePicker) time.findViewById(R.id.fdb_edit_timePicker)).setCurrentHour(hour);
		((TimePicker) time.findViewById(R.id.fdb_edit_timePicker)).setCurrentMinute(minute);
		time.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
	}

	private static void pickItem(AlertDialog dialog, String item) {
		ListView list = dialog.getListView();
		// Finds the item's position by its visible text and clicks that position.
		int i = Screen.texts(list).indexOf(item);
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		Screen.idle();
	}

	private static AlertDialog latest() {
		Screen.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void rowMenu(int index, int item) {
		// A long click on the row's action cell opens its pop-up menu; the item is then run by its
		// id rather than tapped.
		row(index, R.id.row_alarm_table_action).performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		Screen.idle();
	}

	@Test
	public void regeneratingShowsTheModelsScheduleAndCancelOrBackKeepsTheAlarms() {
		open("My rye", null);
		click(R.id.frag_recipe_alarms_edit_show_settings);
		click(R.id.frag_recipe_alarms_edit_re_generate_alarms_button);
		Dialog generate = dialog("generate alarms");
		((Spinner) generate.findViewById(R.id.dialog_generate_alarms_day_spinner)).setSelection(4);
		((TimePicker) generate.findViewById(R.id.dialog_generate_alarms_timePicker)).setCurrentHour(7);
		((TimePicker) generate.findViewById(R.id.dialog_generate_alarms_timePicker)).setCurrentMinute(15);
		generate.findViewById(R.id.dialog_generate_alarms_ok_button).performClick();
		Screen.idle();

		Recipe model = saved();
		// The expected alarms come from the model itself, from the stored recipe after
		// refreshStarter, so the test restates no times.
		model.refreshStarter();
		ArrayList<Alarm> expected = new ArrayList<>();
		model.getCurrentStage().buildSchedule(app, Alarm.calendarForDay(Calendar.THURSDAY, 7, 15).getTimeInMillis(), expected);
		assertEquals(shown(expected), rows());
		assertEquals(shown(expected), shown(saved().getAlarms()));
		// The recipe's base time follows the first generated alarm.
		assertEquals(expected.get(0).getRelativeTime(), saved().getAlarmBaseTimeMillis());
		// A toast names the recipe that got the new alarms.
		assertEquals("New alarms made for My rye", ShadowToast.getTextOfLatestToast());

		// Cancel and then back in the generate dialog must both leave the table and the stored
		// alarms as they were.
		click(R.id.frag_recipe_alarms_edit_re_generate_alarms_button);
		dialog("generate alarms").findViewById(R.id.dialog_generate_alarms_cancel_button).performClick();
		click(R.id.frag_recipe_alarms_edit_re_generate_alarms_button);
		dialog("generate alarms").onBackPressed();
		Screen.idle();
		assertEquals(shown(expected), rows());
		assertEquals(shown(expected), shown(saved().getAlarms()));
	}

	@Test
	public void enablingAlarmsAsksFirstThenSchedulesTheNextAlarmAndItsNotification() {
		open("My rye", null);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CheckBox enabled = panel.findViewById(R.id.frag_recipe_alarms_edit_alarms_enabled);
		// Turning alarms on asks first. Declining leaves the box unchecked and nothing enabled in
		// storage.
		click(R.id.frag_recipe_alarms_edit_alarms_enabled);
		assertTrue(Screen.texts(latest().getWindow().getDecorView()).contains("Every alarm in the list will ring. Turn the alarms on?"));
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle();
		assertFalse(enabled.isChecked());
		assertFalse(saved().getAlarmsEnabled());

		click(R.id.frag_recipe_alarms_edit_alarms_enabled);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		assertTrue(enabled.isChecked());
		assertTrue(saved().getAlarmsEnabled());
		// Once the user accepts, the next alarm is set with AlarmManager through an intent whose
		// action is the package name plus ".alarmTrigger", and notification 33 shows that alarm's
		// description.
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(app.getPackageName() + ".alarmTrigger", shadowOf(next.operation).getSavedIntent().getAction());
		assertEquals(Alarm.loadNextAlarm(app).getDescription(app), shadowOf(shadowOf(notifications).getNotification(33)).getContentText());

		// Clicking the off-when-finished box flips the stored flag, whatever its starting value.
		boolean offWhenFinished = saved().isAlarmsOffWhenFinished();
		click(R.id.frag_recipe_alarms_edit_setting_alarms_off_when_finished);
		assertEquals(!offWhenFinished, saved().isAlarmsOffWhenFinished());

		// Turning alarms off needs no confirmation, and it removes both the scheduled alarm and
		// notification 33.
		click(R.id.frag_recipe_alarms_edit_alarms_enabled);
		assertFalse(saved().getAlarmsEnabled());
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(33));
	}

	@Test
	public void alarmActionsAreChosenRenamedCopiedAndDeletedAndDuplicateNamesRefused() {
		open("My rye", null);
		click(R.id.frag_recipe_alarms_edit_alarm_action);
		ListView actions = dialog("select alarm action").findViewById(R.id.dialog_select_alarm_action_listView);
		// Each copy is made from the first entry, the default profile, and named in the field-edit
		// dialog. Copies appear at the end of the list in the order made.
		for (String name : new String[]{"Quiet", "Loud"}) {
			actions.getChildAt(0).performLongClick();
			pickItem(latest(), "Copy");
			typeAndOk(name);
		}
		assertEquals(Arrays.asList("Default alarm profile", "Quiet", "Loud"), Screen.texts(actions));

		// Renaming Quiet to Loud is refused as a duplicate. The neutral button closes the message
		// and leaves the field-edit dialog open for another name.
		actions.getChildAt(1).performLongClick();
		pickItem(latest(), "Rename");
		typeAndOk("Loud");
		assertTrue(Screen.texts(latest().getWindow().getDecorView()).contains("An alarm action with this name already exists."));
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		typeAndOk("Soft");
		assertEquals(Arrays.asList("Default alarm profile", "Soft", "Loud"), Screen.texts(actions));

		// Delete asks for confirmation before the entry goes.
		actions.getChildAt(1).performLongClick();
		pickItem(latest(), "Delete");
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		assertEquals(Arrays.asList("Default alarm profile", "Loud"), Screen.texts(actions));

		// A plain click on an entry makes it the recipe's profile, both on the panel label and in
		// storage.
		actions.performItemClick(actions.getChildAt(1), 1, actions.getItemIdAtPosition(1));
		Screen.idle();
		assertEquals("Using: Loud", Screen.texts(panel.findViewById(R.id.frag_recipe_alarms_edit_alarm_action)).get(0));
		assertEquals("Loud", saved().getProfile().getName());
	}

	private static void clickPreference(ActivityEditAlarmAction screen, String key) {
		// Finds a preference of the edit-alarm-action screen by key among its list adapter's items
		// and clicks its view. An absent key fails the test.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				Screen.idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void editingTheAlarmActionStoresEachPreference() {
		// Every media source gets default media info, and the device gets an accelerometer, before
		// the edit screen is built.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AlarmProfile profile = AlarmProfile.createDefault();
		profile.setName("Loud");
		open("My rye", profile);
		click(R.id.frag_recipe_alarms_edit_alarm_action_edit);
		// The edit button starts the edit screen for a result. The test builds that activity
		// itself from the same intent and later answers the request.
		Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		ActivityEditAlarmAction screen = Robolectric.buildActivity(ActivityEditAlarmAction.class, editIntent).setup().get();

		// The description preference holds the profile's name, as the stored name checked below
		// shows.
		clickPreference(screen, "actionDescription");
		((EditText) latest().findViewById(android.R.id.edit)).setText("Very loud");
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clickPreference(screen, "actionVolumeMaxPercent");
		((EditText) latest().findViewById(android.R.id.edit)).setText("55");
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each checkbox preference is clicked once. Afterwards alert-when-silent and crescendo
		// read off and vibrate reads on.
		for (String key : new String[]{"actionAlertWhenSilent", "actionVibrate", "actionCrescendo", "actionLightFade"}) {
			clickPreference(screen, key);
		}
		// List preferences are picked by their visible label. "5 minutes" is stored as 300 and
		// "Shake Device" as Shake_Device.
		String[][] lists = {{"actionLightFadeDuration", "30 seconds"}, {"actionInCallAlert", "Vibrate"},
				{"actionAutoDismissDuration", "5 minutes"}, {"actionDismissMethod", "Shake Device"}};
		for (String[] choice : lists) {
			clickPreference(screen, choice[0]);
			pickItem(latest(), choice[1]);
		}
		clickPreference(screen, "actionRingtone");
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The ringtone picker is answered by handing the screen a result for the activity it just
		// started, carrying the URI in EXTRA_RINGTONE_PICKED_URI.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		clickPreference(screen, "actionAlertType");
		pickItem(latest(), "Music");
		clickPreference(screen, "actionMusic");
		// The music choice comes back as the result intent's data, and it is stored as the URI
		// string.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/3")));

		// The profile is read back while the edit screen is still open, so each preference has
		// been stored as it changed.
		AlarmProfile stored = saved().getProfile();
		assertEquals("Very loud", stored.getName());
		assertEquals(55, stored.getVolumePercent());
		assertFalse(stored.getAlertWhenSilent());
		assertTrue(stored.getVibrate());
		assertFalse(stored.getCrescendo());
		assertEquals(30, stored.getLightFadeDuration());
		assertEquals(AlarmProfile.CallAlertMode.Vibrate, stored.getCallAlertMode());
		assertEquals(300, stored.getAutoDismissDelay());
		assertEquals(AlarmProfile.DismissMethod.Shake_Device, stored.getDismissMethod());
		assertEquals(tone.toString(), stored.getRingtoneUri());
		assertEquals(AlarmProfile.AlertSource.Music, stored.getAlertSource());
		assertEquals("content://media/external/audio/media/3", stored.getMusicPath());

		screen.finish();
		// Even a cancelled result makes the panel show the profile's new name.
		shadowOf(detail).receiveResult(editIntent, Activity.RESULT_CANCELED, null);
		Screen.idle();
		assertEquals("Using: Very loud", Screen.texts(panel.findViewById(R.id.frag_recipe_alarms_edit_alarm_action)).get(0));
	}

	@Test
	public void scheduleSettingsAreStored() {
		open("My rye", null);
		click(R.id.frag_recipe_alarms_edit_show_settings);
		click(R.id.frag_recipe_alarms_edit_setting_bread_dough_start_time);
		// Times for these settings are picked without a day.
		pickTime(-1, 10, 30);
		click(R.id.frag_recipe_alarms_edit_setting_fridge_out_time);
		pickTime(-1, 7, 0);
		click(R.id.frag_recipe_alarms_edit_setting_oven_prepare_time);
		Dialog duration = dialog("dialog_field_edit_duration");
		((NumberPicker) duration.findViewById(R.id.fdb_edit_hours_picker)).setValue(1);
		((NumberPicker) duration.findViewById(R.id.fdb_edit_minutes_picker)).setValue(15);
		duration.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		click(R.id.frag_recipe_alarms_edit_setting_units_per_bake);
		typeAndOk("2");
		click(R.id.frag_recipe_alarms_edit_setting_strict_alarm_generation);
		((Spinner) panel.findViewById(R.id.frag_recipe_alarms_edit_setting_alarms_type_spinner)).setSelection(1);
		Screen.idle();

		Recipe stored = saved();
		// 10:30 is stored as 37,800,000 ms (10.5 hours), 7:00 as 25,200,000, and the 1:15 duration
		// as 4,500,000.
		assertEquals(37800000L, stored.getBreadDoughStartTime());
		assertEquals(25200000L, stored.getFridgeOutTime());
		assertEquals(4500000L, stored.getOvenPrepareTime());
		assertEquals(2, stored.getUnitsPerBake());
		assertTrue(stored.isStrictAlarmGeneration());
		// Once strict generation and the rye style are set, the fridge-out time button is
		// disabled.
		assertFalse(panel.findViewById(R.id.frag_recipe_alarms_edit_setting_fridge_out_time).isEnabled());
		assertEquals(Recipe.BreadStyle.BasicRye, stored.getAlarmsType());
		// Spinner index 1 is "Basic rye"; the duration shows as 01:15 with an hours unit.
		assertTrue(Screen.texts(panel).containsAll(Arrays.asList("10:30 AM", "7:00 AM", "01:15", "hours", "2", "Basic rye")));
	}

	@Test
	public void aRefusedSettingLeftWithBackChangesNothingAndAsksNothing() {
		open("My rye", null);
		// Kept to show that the refused oven edit stores nothing.
		long oven = saved().getOvenPrepareTime();
		click(R.id.frag_recipe_alarms_edit_show_settings);
		// 12:30 is past the oven's 12 hours, and no bakes at all is too few: both are refused.
		click(R.id.frag_recipe_alarms_edit_setting_oven_prepare_time);
		Dialog duration = dialog("dialog_field_edit_duration");
		((NumberPicker) duration.findViewById(R.id.fdb_edit_hours_picker)).setValue(12);
		((NumberPicker) duration.findViewById(R.id.fdb_edit_minutes_picker)).setValue(30);
		duration.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		// The neutral button dismisses the refusal but leaves the duration dialog open; back then
		// closes it.
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		duration.onBackPressed();
		click(R.id.frag_recipe_alarms_edit_setting_units_per_bake);
		typeAndOk("0");
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		dialog("dialog_field_edit").onBackPressed();
		Screen.idle();

		// Neither refusal may lead to the "Check the alarms" prompt. On failure the message is
		// Screen.describe of the detail activity.
		assertFalse(Screen.describe(detail), Screen.describe(detail).contains("Check the alarms"));
		assertEquals(oven, saved().getOvenPrepareTime());
		// Units per bake stays at the default recipe's 1.
		assertEquals(1, saved().getUnitsPerBake());
	}

	@Test
	public void addingShiftingAndCheckingAlarms() {
		open("My rye", null);
		click(R.id.frag_recipe_alarms_edit_add_action_button);
		Recipe before = saved();
		// Adding an alarm brings the count to 12. The new row reads like the first alarm's row but
		// with the name "New alarm".
		assertEquals(12, before.getAlarms().size());
		assertTrue(rows().contains(shown(before.getAlarms()).get(0).replace("Make the Sourdough", "New alarm")));

		// A day up, an hour down and a minute down, each applied to every alarm.
		click(R.id.frag_recipe_alarms_edit_day_plus);
		click(R.id.frag_recipe_alarms_edit_hour_minus);
		click(R.id.frag_recipe_alarms_edit_minute_minus);
		// Held for 1.25 s: repeats at 1, 1.1 and 1.2 s, then the click of the release.
		View hourPlus = panel.findViewById(R.id.frag_recipe_alarms_edit_hour_plus);
		long down = SystemClock.uptimeMillis();
		hourPlus.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
		hourPlus.dispatchTouchEvent(MotionEvent.obtain(down, down + 1250, MotionEvent.ACTION_UP, 1, 1, 0));
		Screen.idle();
		Recipe after = saved();
		// The net shift is +1 day, -1 hour, +4 hours from the held button and -1 minute, that is 1
		// day 3 hours less a minute. Each alarm moves by it and wraps within the week.
		long shift = 86400000L + 3 * 3600000L - 60000L;
		for (int i = 0; i < 12; i++) {
			assertEquals(Math.floorMod(before.getAlarms().get(i).getRelativeTime() + shift, WEEK), after.getAlarms().get(i).getRelativeTime());
		}
		// The base time follows the first alarm after the shift.
		assertEquals(after.getAlarms().get(0).getRelativeTime(), after.getAlarmBaseTimeMillis());
		assertEquals(shown(after.getAlarms()), rows());

		((CheckBox) row(2, R.id.row_alarm_table_checkbox)).performClick();
		assertFalse(saved().getAlarms().get(1).isEnabled());
		// With one alarm off, the check-all box turns every alarm off, and with none enabled the
		// day-shift button is disabled. A second click turns them all back on.
		click(R.id.frag_recipe_alarms_edit_alarms_check_all);
		for (Alarm alarm : saved().getAlarms()) {
			assertFalse(alarm.isEnabled());
		}
		assertFalse(panel.findViewById(R.id.frag_recipe_alarms_edit_day_plus).isEnabled());
		click(R.id.frag_recipe_alarms_edit_alarms_check_all);
		assertTrue(saved().allAlarmsEnabled());
	}

	@Test
	public void uncheckingOneAlarmThenEditingAnotherLeavesJustThatOneOff() {
		open("My rye", null);
		((CheckBox) row(2, R.id.row_alarm_table_checkbox)).performClick();
		// Renaming the third alarm after unchecking the second must neither re-enable the second
		// nor touch the others. The check-all box stays unchecked because one alarm is off.
		row(3, R.id.row_alarm_table_action).performClick();
		typeAndOk("Feed the starter");
		List<Alarm> alarms = saved().getAlarms();
		assertEquals("Feed the starter", alarms.get(2).getName());
		for (int i = 0; i < alarms.size(); i++) {
			assertEquals(i != 1, alarms.get(i).isEnabled());
			assertEquals(i != 1, ((CheckBox) row(i + 1, R.id.row_alarm_table_checkbox)).isChecked());
		}
		assertFalse(((CheckBox) panel.findViewById(R.id.frag_recipe_alarms_edit_alarms_check_all)).isChecked());
	}

	@Test
	public void editingRowsTimesDaysDescriptionsAndTheRowMenu() {
		open("My rye", null);
		Alarm third = saved().getAlarms().get(2);
		row(3, R.id.row_alarm_table_time_and_day).performClick();
		Calendar time = third.getRelativeCalendar();
		// Five minutes later in the picker adds 300,000 ms to the third alarm.
		pickTime(-1, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE) + 5);
		assertEquals(third.getRelativeTime() + 300000L, saved().getAlarms().get(2).getRelativeTime());

		row(3, R.id.row_alarm_table_time_and_day).performClick();
		Dialog days = dialog("dialog_field_edit_time");
		((Spinner) days.findViewById(R.id.fdb_edit_field_day_spinner)).setSelection(7);
		((CheckBox) days.findViewById(R.id.fdb_edit_field_days_of_week_mon)).setChecked(true);
		((CheckBox) days.findViewById(R.id.fdb_edit_field_days_of_week_fri)).setChecked(true);
		days.findViewById(R.id.fdb_edit_field_ok_button).performClick();
		Screen.idle();
		// The repeating alarm sorts to the top row, and its label marks the days with Sunday
		// first: -M---F-.
		assertEquals(34, saved().getAlarms().get(0).getDaysOfWeek());
		assertTrue(rows().get(0).contains("-M---F- " + third.getName()));

		row(2, R.id.row_alarm_table_action).performClick();
		typeAndOk("Feed the starter");
		assertEquals("Feed the starter", saved().getAlarms().get(1).getName());

		// Copy puts an identical row right after the original. Deleting that row brings the count
		// back to 11.
		rowMenu(2, R.id.alarm_list_context_menu_copy);
		assertEquals(12, saved().getAlarms().size());
		assertEquals(rows().get(1), rows().get(2));
		rowMenu(2, R.id.alarm_list_context_menu_delete);
		assertEquals(11, saved().getAlarms().size());
		assertEquals(shown(saved().getAlarms()), rows());

		String fifth = rows().get(4);
		// Set as first moves row 5's alarm to second place, because the repeating alarm keeps the
		// top row.
		rowMenu(5, R.id.alarm_list_context_menu_set_as_first);
		assertEquals(fifth, rows().get(1));
		assertEquals(shown(saved().getAlarms()), rows());
	}

	@Test
	public void deletingARowInTheUnsavedPanelThenEditingALaterRowEditsThatRow() {
		open("My rye", null);
		// The same panel in its unsaved mode, where alarm edits wait in the recipe until it is saved.
		AlarmsEditFragment.show(detail.getFragmentManager(), R.id.frag_recipe_view_alarms_fragment, saved(), false);
		Screen.idle();
		panel = detail.getFragmentManager().findFragmentByTag("alarmsFragment").getView();
		Alarm third = saved().getAlarms().get(2);
		// After row 2 is deleted, the old third alarm sits in row 2, and the time edit must reach
		// that alarm rather than the deleted one.
		rowMenu(2, R.id.alarm_list_context_menu_delete);
		row(2, R.id.row_alarm_table_time_and_day).performClick();
		Calendar time = third.getRelativeCalendar();
		pickTime(-1, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE) + 5);
		// The same +5 minutes is applied to the copy here to build the expected row text.
		third.setRelativeTime(third.getRelativeTime() + 300000L);
		assertEquals(shown(Arrays.asList(third)).get(0), rows().get(1));
	}

	@Test
	public void firstRowTimeIsCheckedAgainstTheLastAndNextAlarmsRoundTheWeek() {
		open("My rye", null);
		click(R.id.frag_recipe_alarms_edit_show_settings);
		click(R.id.frag_recipe_alarms_edit_re_generate_alarms_button);
		Dialog generate = dialog("generate alarms");
		((Spinner) generate.findViewById(R.id.dialog_generate_alarms_day_spinner)).setSelection(0);
		((TimePicker) generate.findViewById(R.id.dialog_generate_alarms_timePicker)).setCurrentHour(7);
		generate.findViewById(R.id.dialog_generate_alarms_ok_button).performClick();
		Screen.idle();
		assertTrue(rows().get(0).startsWith("6:00 PM Saturday Make"));

		// An hour earlier on Saturday, though Sunday's and Monday's alarms follow it.
		row(1, R.id.row_alarm_table_time_and_day).performClick();
		// Day index 6 is Saturday.
		pickTime(6, 17, 0);
		assertTrue(rows().get(0).startsWith("5:00 PM Saturday Make"));

		// Past the next alarm (Sunday 8:30): refused.
		row(1, R.id.row_alarm_table_time_and_day).performClick();
		// Day index 0 is Sunday.
		pickTime(0, 9, 0);
		assertTrue(Screen.texts(latest().getWindow().getDecorView()).contains("Time out of order"));
		// Declining keeps the previous time.
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle();
		assertTrue(rows().get(0).startsWith("5:00 PM Saturday Make"));
	}

	@Test
	public void alarmsOnlyRecipeOpensFromTheNextAlarmInTheViewOnlyPanelWithItsMenu() {
		// The only difference from the other tests' recipe is the "alarms: " title. With it, the
		// panel hides its settings editor.
		open("alarms: Feeding", null);
		assertEquals(View.GONE, panel.findViewById(R.id.frag_recipe_alarms_edit_settings_edit).getVisibility());
		click(R.id.frag_recipe_alarms_edit_alarms_enabled);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent show = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().showIntent).getSavedIntent();
		// The scheduled alarm's show intent opens the recipe detail with fragmentAction 6, which
		// here gives the panel in view-only form.
		assertEquals(6, show.getIntExtra("fragmentAction", 0));

		Activity alarmsOnly = Robolectric.buildActivity(ActivityRecipeDetail.class, show).setup().get();
		Screen.idle();
		View only = alarmsOnly.getFragmentManager().findFragmentByTag("detailRecipeFragment").getView();
		// The settings view is shown, but the show-settings button, the editor and the
		// off-when-finished box are hidden, and the rows match the editable panel.
		assertEquals(View.VISIBLE, only.findViewById(R.id.frag_recipe_alarms_edit_settings_view).getVisibility());
		for (int id : new int[]{R.id.frag_recipe_alarms_edit_show_settings, R.id.frag_recipe_alarms_edit_settings_edit, R.id.frag_recipe_alarms_edit_setting_alarms_off_when_finished}) {
			assertEquals(View.GONE, only.findViewById(id).getVisibility());
		}
		assertEquals(rows(), rowsOf(only));

		// The menu opens the clock screen, and its edit entry swaps in the recipe editor for this
		// recipe.
		shadowOf(alarmsOnly).clickMenuItem(R.id.action_clock_alarm_dot);
		assertEquals(ActivityClock.class.getName(), shadowOf(alarmsOnly).getNextStartedActivity().getComponent().getClassName());
		shadowOf(alarmsOnly).clickMenuItem(R.id.action_edit_alarm_dot);
		Screen.idle();
		assertTrue(alarmsOnly.getFragmentManager().findFragmentByTag("detailRecipeFragment") instanceof RecipeEditFragment);
		assertEquals("alarms: Feeding", ((EditText) alarmsOnly.findViewById(R.id.frag_recipe_edit_name_field)).getText().toString());
	}

	private static List<String> rowsOf(View view) {
		// Same as rows, but for any view that holds an alarm table, here the view-only panel.
		TableLayout table = view.findViewById(R.id.frag_recipe_alarms_edit_alarm_table);
		List<String> out = new ArrayList<>();
		for (int i = 1; i < table.getChildCount(); i++) {
			out.add(String.join(" ", Screen.texts(table.getChildAt(i))));
		}
		return out;
	}
}
