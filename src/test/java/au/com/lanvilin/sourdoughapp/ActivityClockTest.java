/*
 * Robolectric tests drive ActivityClock through the launcher's clock menu. They check its clock,
 * metronome, timer and stopwatch modes against shadowed alarms, notifications, media players and
 * stored settings. Each screen is built from the intent the screen before it started, so
 * navigation follows the same path a tap takes. device() adds the battery broadcast and records
 * every MediaPlayer created, so the sound tests can inspect them. Some tests sleep on the real
 * clock, because the clock tick follows wall-clock time.
 */
package au.com.lanvilin.sourdoughapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import au.com.lanvilin.sourdoughapprentice.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityClockTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The create listener fills this in creation order, so players.get(0) is the first sound
	 * played in a test.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * startApp sets this, and openClock reuses it, so every clock in a test comes from the same
	 * launcher.
	 */
	private ActivityRecipeList list;

	@Before
	public void device() {
		// A phone always has the sticky battery broadcast (BreadUtils.isCharging reads it).
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Starts the app, accepts the licence and returns the launcher. */
	private ActivityRecipeList startApp() {
		// setup() runs create, start and resume. The licence dialog shown during onCreate is then
		// the latest alert dialog.
		list = Robolectric.buildActivity(ActivityRecipeList.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
		return list;
	}

	/** The launcher's clock menu item (the app is started the first time). */
	private ActivityController<ActivityClock> openClock() {
		// Robolectric only records the started intent, so the next line builds the clock activity
		// from it.
		shadowOf(list == null ? startApp() : list).clickMenuItem(R.id.recipe_list_menu_clock);
		// getNextStartedActivity consumes the intent, so each call reads the next one started.
		return Robolectric.buildActivity(ActivityClock.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/**
	 * Digit buttons step by one for each tap, so a count of taps sets a digit.
	 */
	private static void click(ActivityClock clock, int id, int times) {
		for (int i = 0; i < times; i++) {
			clock.findViewById(id).performClick();
		}
	}

	private static String text(ActivityClock clock, int id) {
		return ((TextView) clock.findViewById(id)).getText().toString();
	}

	private static boolean shown(ActivityClock clock, int id) {
		return clock.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A recipe with its generated alarms, on or off. */
	private void saveRecipe(String title, boolean alarmsOn) {
		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle(title);
		recipe.setAlarmsEnabled(alarmsOn);
		// Saving straight through the provider makes the row visible to the launcher's query.
		ContentProvider cp = new ContentProvider(app).openDatabase();
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
	}

	private void registerSound(Uri uri) {
		// ShadowMediaPlayer needs media info for each data source it is handed. This registers a
		// 60 s sound that prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void clockModeShowsTimeDateAndNotesAndTheLightCycles() {
		saveRecipe("Weekend rye", true);
		ActivityClock clock = openClock().get();
		// The time uses 12-hour form: one or two hour digits, two minute digits, and AM or PM in
		// its own view.
		assertTrue(text(clock, R.id.activity_clock_time).matches("\\d{1,2}:\\d\\d"));
		assertTrue(text(clock, R.id.activity_clock_time_seconds).matches("\\d\\d"));
		assertTrue(text(clock, R.id.activity_clock_time_am).matches("AM|PM"));
		for (int id : new int[]{R.id.activity_clock_time, R.id.activity_clock_time_seconds}) {
			assertEquals("fonts/bitwise.ttf", shadowOf(((TextView) clock.findViewById(id)).getTypeface()).getFontDescription().getFamilyName());
		}
		assertEquals(DateUtils.formatDateTime(app, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE),
				text(clock, R.id.activity_clock_date));
		// The note names the next alarm's recipe, which exists only because the recipe was saved
		// with alarms on.
		assertTrue(text(clock, R.id.activity_clock_alarm_note2).contains("(Weekend rye)"));

		// A running timer is noted above the next alarm.
		click(clock, R.id.activity_clock_timer_button, 1);
		click(clock, R.id.activity_clock_timer_minutes_tens, 1);
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);
		click(clock, R.id.activity_clock_clock_button, 1);
		assertTrue(text(clock, R.id.activity_clock_alarm_note1).startsWith("Timer: "));
		assertTrue(text(clock, R.id.activity_clock_alarm_note2).contains("(Weekend rye)"));

		// Light: normal -> bright (black on white) -> dim -> normal.
		View root = clock.findViewById(R.id.activity_clock_layout);
		// The i-th entries are the state expected after the (i+1)-th tap on the light button.
		float[] brightness = {1.0f, 0f, -0.1f};
		int[] background = {0xFFFFFFFF, 0xFF000000, 0xFF000000};
		int[] face = {0xFF000000, 0xFFFF5722, 0xFFFF5722};
		for (int i = 0; i < 3; i++) {
			click(clock, R.id.activity_clock_light, 1);
			// A tolerance is used because brightness is a float.
			assertEquals(brightness[i], clock.getWindow().getAttributes().screenBrightness, 0.001f);
			assertEquals(background[i], ((ColorDrawable) root.getBackground()).getColor());
			assertEquals(face[i], ((TextView) clock.findViewById(R.id.activity_clock_time)).getCurrentTextColor());
		}
	}

	@Test
	public void detailAndAlarmsMenusOpenTheClock() {
		// Alarms are off here, so the clock is reached through the menus alone.
		saveRecipe("alarms: oven", false);
		ListView rows = startApp().findViewById(android.R.id.list);
		// The row index is found by its text, and the adapter's id for that row is passed on as
		// the tapped recipe's _id.
		int row = Screen.texts(rows).indexOf("alarms: oven");
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		// The detail screen is built from the intent that the launcher's onItemSelected started.
		ActivityRecipeDetail detail = Robolectric.buildActivity(ActivityRecipeDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
		Screen.idle();
		// Both menu items must start ActivityClock, and each check consumes its own started
		// intent.
		for (int item : new int[]{R.id.recipe_detail_view_menu_clock, R.id.action_clock_alarm_dot}) {
			assertTrue(shadowOf(detail).clickMenuItem(item));
			assertEquals(ActivityClock.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void metronomeIntervalRepeatsWhileHeldIsStoredAndChimesTheSettingsSound() throws Exception {
		Uri chime = Uri.parse("content://media/internal/audio/media/7");
		// The chime is chosen through the same preference key the settings screen writes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.metronome_notification_preference_name), chime.toString()).commit();
		registerSound(chime);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ActivityClock clock = openClock().get();
		// The stored interval starts at 5 min.
		assertEquals("00:05:00", text(clock, R.id.activity_clock_clock_metronome_interval));
		// Held down: 5 s steps repeat until the interval reaches 0, where it stops.
		View down = clock.findViewById(R.id.activity_clock_clock_metronome_down);
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Screen.idle();
		assertEquals("00:00:00", text(clock, R.id.activity_clock_clock_metronome_interval));
		click(clock, R.id.activity_clock_clock_metronome_up, 1);
		assertEquals("00:00:05", text(clock, R.id.activity_clock_clock_metronome_interval));
		// The interval is stored in milliseconds: 5 s is 5000.
		assertEquals(5000L, ActivitySettings.getMetronomeInterval(app));

		((CheckBox) clock.findViewById(R.id.activity_clock_clock_metronome)).setChecked(true);
		// It chimes on the clock tick at each 5 s mark of the wall clock.
		for (int i = 0; i < 3 && players.isEmpty(); i++) {
			// The sleep lasts until the next 5 s mark of the wall clock, and the looper then runs
			// 1 s so the tick fires. At 12345 ms past a mark it sleeps 2655 ms. Three tries allow
			// for a missed tick.
			Thread.sleep(5000 - System.currentTimeMillis() % 5000);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertFalse(players.isEmpty());
		assertTrue(players.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(app, chime), shadowOf(players.get(0)).getDataSource());
	}

	@Test
	public void timerStartsPausesResetsAndSurvivesLeavingTheScreen() {
		ActivityController<ActivityClock> controller = openClock();
		ActivityClock clock = controller.get();
		// The taps give 1 h, 2 tens of minutes, 3 minutes and one 10 s step of the seconds, so 1 h
		// 23 min 10 s.
		click(clock, R.id.activity_clock_timer_button, 1);
		click(clock, R.id.activity_clock_timer_hours, 1);
		click(clock, R.id.activity_clock_timer_minutes_tens, 2);
		click(clock, R.id.activity_clock_timer_minutes, 3);
		click(clock, R.id.activity_clock_time_seconds, 1);
		assertEquals("01:23", text(clock, R.id.activity_clock_time));
		assertEquals("10", text(clock, R.id.activity_clock_time_seconds));

		long started = System.currentTimeMillis();
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);
		long end = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
		// 1 h 23 min 10 s is 4990 s, or 4990000 ms. The alarm must fall between the start time
		// plus that and the current time plus that.
		assertTrue(end >= started + 4990000L && end <= System.currentTimeMillis() + 4990000L);
		// 39 is the id of the timer notification, whose tap opens the clock.
		Notification notification = shadowOf(notifications).getNotification(39);
		assertEquals(ActivityClock.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// A second tap pauses the timer: the alarm and notification go away, and the remaining
		// time stays on the display.
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(39));
		assertEquals("01:23", text(clock, R.id.activity_clock_time));

		// Started again, then the screen is left and opened again: the timer still runs.
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);
		// The first clock is fully destroyed before a new one is opened from the launcher, so only
		// stored state carries the timer across.
		clock.onBackPressed();
		controller.pause().stop().destroy();
		clock = openClock().get();
		assertTrue(shown(clock, R.id.activity_clock_timer_controls));
		assertEquals("01:23", text(clock, R.id.activity_clock_time));
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		// Digit buttons are disabled while the timer runs.
		assertFalse(clock.findViewById(R.id.activity_clock_timer_minutes).isEnabled());

		click(clock, R.id.activity_clock_timer_or_stopwatch_reset, 1);
		assertEquals("00:00", text(clock, R.id.activity_clock_time));
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(39));
		clock.onBackPressed();
		// After a reset, leaving the screen leaves a stored end time of 0.
		assertEquals(0L, ActivitySettings.getCountdownEndTime(app));
	}

	@Test
	public void timerBroadcastOpensTheClockWithTheTimerSoundAndStopSilencesIt() {
		Uri sound = Uri.parse("content://media/internal/audio/media/9");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.timer_notification_preference_name), sound.toString()).commit();
		registerSound(sound);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		ActivityController<ActivityClock> controller = openClock();
		ActivityClock clock = controller.get();
		click(clock, R.id.activity_clock_timer_button, 1);
		// A single tap on the minutes gives a 1 min timer.
		click(clock, R.id.activity_clock_timer_minutes, 1);
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);

		// The AlarmManager delivers the broadcast to OnTriggerReceiver.
		Intent broadcast = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		new OnTriggerReceiver().onReceive(app, broadcast);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityClock.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("countdownTimerTriggered", false));
		// The intent is delivered to the clock that is already running, not to a new one.
		controller.newIntent(opened);
		// The service the clock started is built from its intent, and its first command runs with
		// start id 1.
		ServiceController<AlertService> service = Robolectric.buildService(AlertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(app, sound), shadowOf(player).getDataSource());
		assertTrue(ActivitySettings.isCountdownNotificationRunning(app));
		assertTrue(shown(clock, R.id.activity_clock_timer_notification_stop));
		assertEquals("00:00", text(clock, R.id.activity_clock_time));
		// Once the timer has fired, the running-timer notification is gone.
		assertNull(shadowOf(notifications).getNotification(39));

		click(clock, R.id.activity_clock_timer_notification_stop, 1);
		// Stop starts the service again, and that second command, with start id 2, releases the
		// player and stops the service.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(ActivitySettings.isCountdownNotificationRunning(app));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(shown(clock, R.id.activity_clock_timer_notification_stop));
		assertTrue(shown(clock, R.id.activity_clock_timer_start_or_pause));
		// The alarm volume raised for the sound is given back.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void stopwatchStartsHoldsWhilePausedAndResets() throws Exception {
		ActivityClock clock = openClock().get();
		click(clock, R.id.activity_clock_stopwatch_button, 1);
		assertFalse(shown(clock, R.id.activity_clock_timer_controls));
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);
		// 1200 ms of real time and then 1 s of looper time let the tick show one whole elapsed
		// second.
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("01", text(clock, R.id.activity_clock_time_seconds));
		click(clock, R.id.activity_clock_timer_start_or_pause, 1);
		// These 1500 ms pass while paused and must not be counted.
		Thread.sleep(1500);
		// Away to the clock and back: a paused stopwatch shows the time at its pause.
		click(clock, R.id.activity_clock_clock_button, 1);
		click(clock, R.id.activity_clock_stopwatch_button, 1);
		assertEquals("00:00", text(clock, R.id.activity_clock_time));
		assertEquals("01", text(clock, R.id.activity_clock_time_seconds));
		click(clock, R.id.activity_clock_timer_or_stopwatch_reset, 1);
		assertEquals("00", text(clock, R.id.activity_clock_time_seconds));
	}

	@Test
	public void timerDigitsStepAndWrapWithoutCarrying() {
		ActivityClock clock = openClock().get();
		click(clock, R.id.activity_clock_timer_button, 1);
		// Each seconds step is 10 s, so five taps give 50.
		click(clock, R.id.activity_clock_timer_hours_tens, 9);
		click(clock, R.id.activity_clock_timer_hours, 9);
		click(clock, R.id.activity_clock_timer_minutes_tens, 5);
		click(clock, R.id.activity_clock_timer_minutes, 9);
		click(clock, R.id.activity_clock_time_seconds, 5);
		assertEquals("99:59", text(clock, R.id.activity_clock_time));
		assertEquals("50", text(clock, R.id.activity_clock_time_seconds));
		// While stopped, the stored end time holds the duration. (99 x 60 + 59) x 60 + 50 = 359990
		// s, which is 359990000 ms.
		assertEquals(((99 * 60 + 59) * 60 + 50) * 1000L, ActivitySettings.getCountdownEndTime(app));
		// One more step on each digit wraps it to 0 and leaves the others alone.
		click(clock, R.id.activity_clock_timer_minutes, 1);
		assertEquals("99:50", text(clock, R.id.activity_clock_time));
		click(clock, R.id.activity_clock_timer_minutes_tens, 1);
		assertEquals("99:00", text(clock, R.id.activity_clock_time));
		// The hour digit goes from 9 to 0 and the tens digit keeps its 9, so 99:00 becomes 90:00.
		click(clock, R.id.activity_clock_timer_hours, 1);
		assertEquals("90:00", text(clock, R.id.activity_clock_time));
		click(clock, R.id.activity_clock_timer_hours_tens, 1);
		assertEquals("00:00", text(clock, R.id.activity_clock_time));
		click(clock, R.id.activity_clock_time_seconds, 1);
		assertEquals("00", text(clock, R.id.activity_clock_time_seconds));
		assertEquals(0L, ActivitySettings.getCountdownEndTime(app));
	}

	@Test
	public void storedTimerStateIsRestoredWhenTheClockOpens() {
		// A running timer (start and end times) reopens on the timer tab and is scheduled again.
		long now = System.currentTimeMillis();
		// Started 60 s ago with 175 s left, the timer shows 2 min 55 s, so the display reads
		// "00:02".
		ActivitySettings.setCountdownStartTime(app, now - 60000L);
		ActivitySettings.setCountdownEndTime(app, now + 175000L);
		ActivityController<ActivityClock> controller = openClock();
		assertTrue(shown(controller.get(), R.id.activity_clock_timer_controls));
		assertEquals("00:02", text(controller.get(), R.id.activity_clock_time));
		// The alarm is scheduled again at exactly the stored end time.
		assertEquals(now + 175000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		controller.pause().stop().destroy();

		// A stopped timer (start 0, end = duration) opens the clock tab and keeps its duration.
		ActivitySettings.setCountdownStartTime(app, 0L);
		// 125000 ms is 2 min 5 s, which reads as "00:02" and "05".
		ActivitySettings.setCountdownEndTime(app, 125000L);
		// This clock is built directly, without the launcher, and starts on the clock tab.
		ActivityClock clock = Robolectric.buildActivity(ActivityClock.class).setup().get();
		assertTrue(shown(clock, R.id.activity_clock_clock_controls));
		click(clock, R.id.activity_clock_timer_button, 1);
		assertEquals("00:02", text(clock, R.id.activity_clock_time));
		assertEquals("05", text(clock, R.id.activity_clock_time_seconds));

		// A stopped "duration" later than now cannot be one, and is dropped.
		ActivitySettings.setCountdownEndTime(app, now + 600000L);
		Robolectric.buildActivity(ActivityClock.class).setup();
		assertEquals(0L, ActivitySettings.getCountdownEndTime(app));
		assertEquals(0L, ActivitySettings.getCountdownStartTime(app));

		// So is the end of a running timer that passed while the clock was closed.
		ActivitySettings.setCountdownStartTime(app, now - 120000L);
		// A running timer whose end time is already past is cleared when the clock opens.
		ActivitySettings.setCountdownEndTime(app, now - 60000L);
		Robolectric.buildActivity(ActivityClock.class).setup();
		assertEquals(0L, ActivitySettings.getCountdownEndTime(app));
	}
}
