/*
 * Robolectric tests that follow an alarm from the recipe through AlarmManager, OnTriggerReceiver,
 * ActivityTriggerAlarm and AlertService, and check the scheduling rules behind it. saveRecipe
 * stores a recipe whose alarms sit at given week offsets, and the alarms panel or
 * Alarm.scheduleAlarm then sets the system alarm. fire hands the saved intent to the receiver and
 * builds the alarm screen it starts. serve runs the latest command sent to AlertService, and
 * answer passes the screen the command the service started it with. Tests call these in that order
 * for each step, and every MediaPlayer the app creates is recorded in players in creation order.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.lanvilin.sourdoughapprentice.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** A scheduled alarm fires, rings, shows and is dismissed; and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {
	/**
	 * Spans in milliseconds; WEEK bounds the week offsets that alarms are stored with.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ShadowAlarmManager alarmManager;
	/**
	 * The default action, loaded fresh in each test; tests change it and call saveAction before
	 * the next alert is fired.
	 */
	private AlarmProfile action;

	@Before
	public void setUp() {
		alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Every data source gets a 5000 ms length, so any sound loads without being registered;
		// addException in a later test still makes one source fail.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ContentProvider cp = new ContentProvider(app).openDatabase();
		action = cp.getActionById(AlarmProfile.DEFAULT_ID);
		cp.closeDatabase();
	}

	/** The week offset (what Alarm.relativeTime holds) of the minute that lies the given span ahead. */
	private static long offsetFromNow(long span) {
		// floorMod keeps the result in [0, WEEK) even for a negative span or a sum past the week's
		// end; for example, floorMod(-1, WEEK) is WEEK - 1.
		return Math.floorMod(Alarm.weekOffsetOf(System.currentTimeMillis() + span), WEEK);
	}

	private long saveRecipe(String title, boolean alarmsOn, boolean offWhenFinished, long... offsets) {
		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle(title);
		// The default alarms are replaced by an empty list, so the recipe holds only the alarms
		// given, named Step 1, Step 2 and so on.
		recipe.setAlarms(new ArrayList<Alarm>());
		for (int i = 0; i < offsets.length; i++) {
			recipe.addAlarm(new Alarm(recipe, offsets[i], "Step " + (i + 1), true));
		}
		recipe.setAlarmsEnabled(alarmsOn);
		recipe.setAlarmsOffWhenFinished(offWhenFinished);
		ContentProvider cp = new ContentProvider(app).openDatabase();
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
		return recipe.getDatabaseId();
	}

	private void saveAction() {
		ContentProvider cp = new ContentProvider(app).openDatabase();
		assertTrue(cp.saveAction(action));
		cp.closeDatabase();
	}

	/** From the launcher: accept the licence, open the recipe and answer OK to "enable alarms". */
	private void enableAlarmsInPanel(String title) {
		ActivityRecipeDetail detail = Screen.openRecipe(title);
		detail.findViewById(R.id.frag_recipe_alarms_edit_alarms_enabled).performClick();
		Screen.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	/** Android fires the alarm: its PendingIntent goes to OnTriggerReceiver, which opens the alarm screen. */
	private ActivityController<ActivityTriggerAlarm> fire() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.getNextScheduledAlarm();
		assertNotNull("no alarm scheduled", alarm);
		// The receiver gets the PendingIntent's saved intent directly, rather than through a
		// broadcast, and must start the alarm screen from it.
		new OnTriggerReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityTriggerAlarm.class.getName(), screen.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityTriggerAlarm.class, screen).setup();
	}

	/** Runs the command last sent to AlertService, in the running service or a new one. */
	private ServiceController<AlertService> serve(ServiceController<AlertService> service) {
		Intent command = shadowOf(app).getNextStartedService();
		assertNotNull("no service command", command);
		// Only the first command creates the service. Later ones are handed over with withIntent,
		// so the state it holds, such as a playing sound, carries over.
		service = service == null ? Robolectric.buildService(AlertService.class, command).create() : service.withIntent(command);
		service.startCommand(0, 1);
		Screen.idle();
		return service;
	}

	/** Hands the shown alarm screen the intent the service started it with, as Android does for singleTop. */
	private static String answer(ActivityController<ActivityTriggerAlarm> screen) {
		// The screen may already have finished, as after the dismiss button; then only the command
		// is read. newIntent can finish it too, so resume is skipped in that case.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!screen.get().isFinishing()) {
			screen.pause().newIntent(intent);
			if (!screen.get().isFinishing()) {
				screen.resume();
			}
		}
		// The command is nested: a bundle extra and the string inside it share the key
		// alertServiceCommand.
		return intent.getBundleExtra("alertServiceCommand").getString("alertServiceCommand");
	}

	private static String text(ActivityTriggerAlarm screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int alarmVolume() {
		return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void enabledAlarmRingsShowsAndIsDismissedByTheButton() {
		long at = System.currentTimeMillis() + HOUR;
		// The second alarm, an hour after the first, is the one set again after the dismissal.
		long recipeId = saveRecipe("Alarm loaf", false, false, Math.floorMod(Alarm.weekOffsetOf(at), WEEK), offsetFromNow(2 * HOUR));
		enableAlarmsInPanel("Alarm loaf");
		// The trigger is cut to the whole minute: for 10:15:42.500, at % 60000 is the 42500 ms
		// past the minute, giving 10:15:00.000.
		assertEquals(at - at % 60000, alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
		// Notification 33 shows the next alarm: its title with the recipe name in parentheses.
		assertEquals("Step 1 (Alarm loaf)", notification(33).extras.getString(Notification.EXTRA_TITLE));

		ActivityController<ActivityTriggerAlarm> alarm = fire();
		ActivityTriggerAlarm screen = alarm.get();
		assertTrue(text(screen, R.id.alarm_trigger_time).matches("\\d{1,2}:\\d\\d"));
		assertEquals("Step 1", text(screen, R.id.alarm_trigger_alarm_description));
		assertEquals("Alarm loaf", text(screen, R.id.alarm_trigger_recipe_name));

		// The default action: the alarm ringtone, looping, rising from 1 to full volume over 60 s.
		ServiceController<AlertService> service = serve(null);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isReallyPlaying());
		assertEquals(action.getRingtoneUri(), players.get(0).getSourceUri().toString());
		int full = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// With crescendo, the alarm stream starts at 1, lies strictly between 1 and the maximum 30
		// s in, and reaches the maximum by 61 s.
		assertEquals(1, alarmVolume());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(alarmVolume() > 1 && alarmVolume() < full);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(full, alarmVolume());

		screen.findViewById(R.id.alarm_trigger_dismiss_button).performClick();
		assertTrue(screen.isFinishing());
		serve(service);
		// Serving the dismiss command releases the player (END) before the screen receives
		// dismissCompleted.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals("dismissCompleted", answer(alarm));
		// The next alarm is set again, and a tap on its notification opens the recipe from the list.
		assertNotNull(alarmManager.peekNextScheduledAlarm());
		// The notification's tap intent opens the list, which forwards it to the recipe with
		// fragmentAction 3, as in ActivityRecipeListTest.
		Intent tap = shadowOf(notification(33).contentIntent).getSavedIntent();
		ActivityRecipeList list = Robolectric.buildActivity(ActivityRecipeList.class, tap).setup().get();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityRecipeDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(recipeId, detail.getLongExtra("recipeID", 0));
		assertEquals(3, detail.getIntExtra("fragmentAction", 0));
	}

	@Test
	public void alarmsDueTogetherRingInTurnAndTheLastTurnsTheRecipesAlarmsOff() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The shake dismissal needs an accelerometer to listen to, so one is added to the sensor
		// manager.
		shadowOf(sensors).addSensor(accelerometer);
		// The first alarm names an action of its own (in braces) that is dismissed by shaking.
		AlarmProfile shaker = AlarmProfile.createDefault();
		shaker.setName("Shaker");
		shaker.setDismissMethod(AlarmProfile.DismissMethod.Shake_Device);
		ContentProvider cp = new ContentProvider(app).openDatabase();
		assertTrue(cp.saveAction(shaker));
		cp.closeDatabase();
		long due = offsetFromNow(HOUR);
		// Both alarms share one offset, so they fall due together. offWhenFinished is set, so the
		// last dismissal turns the recipe's alarms off.
		long recipeId = saveRecipe("Twin loaf", false, true, due, due);
		cp.openDatabase();
		Recipe recipe = cp.getRecipe(recipeId);
		// The name is changed in the stored recipe, so the first alarm carries the {Shaker} marker
		// when the panel schedules it.
		recipe.getAlarms().get(0).setName("Step 1 {Shaker}");
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
		enableAlarmsInPanel("Twin loaf");

		ActivityController<ActivityTriggerAlarm> alarm = fire();
		ActivityTriggerAlarm screen = alarm.get();
		ServiceController<AlertService> service = serve(null);
		assertEquals("Step 1 {Shaker}", text(screen, R.id.alarm_trigger_alarm_description));
		shake(sensors, accelerometer);
		// The other alarm is still due: the screen stays and rings it next.
		assertFalse(screen.isFinishing());
		serve(service);
		// Once the dismiss is served, the screen receives dismissCompleted and shows the second
		// alarm; a new start command then plays a second player.
		assertEquals("dismissCompleted", answer(alarm));
		assertEquals("Step 2", text(screen, R.id.alarm_trigger_alarm_description));
		service = serve(null);
		assertEquals(2, players.size());
		assertTrue(players.get(1).isReallyPlaying());
		shake(sensors, accelerometer);
		// The second alarm has no marker, so shaking does not dismiss it; the back press below
		// does.
		assertFalse(screen.isFinishing());

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		cp.openDatabase();
		// Finishing the last due alarm of a recipe set to turn off leaves the recipe disabled,
		// nothing scheduled and notification 33 gone.
		assertFalse(cp.getRecipe(recipeId).getAlarmsEnabled());
		cp.closeDatabase();
		assertNull(alarmManager.peekNextScheduledAlarm());
		assertNull(notification(33));
	}

	private static void shake(SensorManager sensors, Sensor accelerometer) {
		// Sixteen readings alternate z between 0 and 30 with rising timestamps, feeding eight
		// swings to the shake detection.
		for (int i = 0; i < 16; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[]{0, 0, i % 2 == 0 ? 0 : 30}).setTimestamp(i).build());
		}
	}

	@Test
	public void theActionDecidesWhatTheAlertDoes() {
		// Alarms are on in the saved recipe, so Alarm.scheduleAlarm sets the system alarm without
		// the panel.
		saveRecipe("Quiet loaf", true, false, offsetFromNow(HOUR));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// Silent with vibrate: no sound, the vibrator runs.
		action.setAlertSource(AlarmProfile.AlertSource.Silent);
		action.setVibrate(true);
		saveAction();
		Alarm.scheduleAlarm(app);
		ActivityController<ActivityTriggerAlarm> alarm = fire();
		ServiceController<AlertService> service = serve(null);
		// Silent creates no player at all.
		assertEquals(0, players.size());
		assertTrue(shadowOf(vibrator).isVibrating());
		alarm.get().onBackPressed();
		serve(service);
		assertFalse(shadowOf(vibrator).isVibrating());

		// Music without crescendo, stopping by itself after 60 s.
		action.setAlertSource(AlarmProfile.AlertSource.Music);
		action.setMusicPath("content://media/external/audio/media/7");
		action.setVibrate(false);
		action.setCrescendo(false);
		action.setAutoDismissDelay(60);
		saveAction();
		alarm = fire();
		// The running service is reused, so the music player is players.get(0), the first one made
		// in this test.
		service = serve(service);
		assertEquals("content://media/external/audio/media/7", players.get(0).getSourceUri().toString());
		assertTrue(players.get(0).isReallyPlaying());
		assertFalse(shadowOf(vibrator).isVibrating());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// After the 60 s delay the screen gets dismiss rather than dismissCompleted, and it
		// finishes by itself.
		assertEquals("dismiss", answer(alarm));
		assertTrue(alarm.get().isFinishing());
		serve(service);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// During a call the in-call mode decides: vibrate only, or a soft sound in the earpiece.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		action.setCallAlertMode(AlarmProfile.CallAlertMode.Vibrate);
		saveAction();
		alarm = fire();
		service = serve(service);
		// In Vibrate mode no new player is made, so the count stays at the music player's 1.
		assertEquals(1, players.size());
		assertTrue(shadowOf(vibrator).isVibrating());
		alarm.get().onBackPressed();
		serve(service);
		action.setCallAlertMode(AlarmProfile.CallAlertMode.Soft_in_call_alert_sound);
		saveAction();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The call volume is set to 3 so it can be seen restored after the soft alert, which plays
		// as players.get(1) on the voice call stream.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		alarm = fire();
		serve(service);
		assertEquals(AudioManager.STREAM_VOICE_CALL, players.get(1).getTheAudioStreamType());
		assertTrue(players.get(1).isReallyPlaying());
		// Dismissed, it leaves the call its own volume and audio mode.
		alarm.get().onBackPressed();
		serve(service);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void anActionWhoseSoundFailsRingsTheDefaultAndStillStopsByItself() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
		String music = "content://media/external/audio/media/8";
		// The alarm stream was set to 4 above. Loading this source throws, so the first player
		// fails and the default sound plays from the second, players.get(1).
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(music)), new IOException("unreadable"));
		action.setAlertSource(AlarmProfile.AlertSource.Music);
		action.setMusicPath(music);
		action.setAutoDismissDelay(60);
		saveAction();
		saveRecipe("Fallback loaf", true, false, offsetFromNow(HOUR));
		Alarm.scheduleAlarm(app);
		ActivityController<ActivityTriggerAlarm> alarm = fire();
		ServiceController<AlertService> service = serve(null);
		assertTrue(players.get(1).isReallyPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("dismiss", answer(alarm));
		serve(service);
		// The auto dismissal still ran, and the alarm stream is back at the 4 it had before
		// ringing.
		assertEquals(4, alarmVolume());
	}

	@Test
	public void alarmsDueTogetherStayQueuedWhenTheScreenTurns() {
		long due = offsetFromNow(HOUR);
		saveRecipe("Turned loaf", true, false, due, due);
		Alarm.scheduleAlarm(app);
		ActivityController<ActivityTriggerAlarm> alarm = fire();
		ServiceController<AlertService> service = serve(null);
		// recreate rebuilds the screen as a rotation does; the new screen must still show Step 1
		// and keep Step 2 waiting.
		ActivityTriggerAlarm screen = alarm.recreate().get();
		assertEquals("Step 1", text(screen, R.id.alarm_trigger_alarm_description));

		screen.findViewById(R.id.alarm_trigger_dismiss_button).performClick();
		// Step 2 is still queued, so the dismiss button leaves the screen open.
		assertFalse(screen.isFinishing());
		serve(service);
		assertEquals("dismissCompleted", answer(alarm));
		assertEquals("Step 2", text(screen, R.id.alarm_trigger_alarm_description));
	}

	@Test
	public void lightFadeBrightensTheScreenThenWhitensItAndTheSoundFollows() {
		action.setLightFade(true);
		// With a 10 s fade, at 4 s the screen is still brightening over black with no sound. By 11
		// s both halves are done, the background is white and the sound plays.
		action.setLightFadeDuration(10);
		saveAction();
		saveRecipe("Fade loaf", true, false, offsetFromNow(HOUR));
		Alarm.scheduleAlarm(app);
		ActivityTriggerAlarm screen = fire().get();
		serve(null);
		ColorDrawable background = (ColorDrawable) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getBackground();

		// Half the time brightens the screen, the other half whitens the background.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(screen.getWindow().getAttributes().screenBrightness < 1);
		assertEquals(Color.BLACK, background.getColor());
		assertFalse(players.get(0).isReallyPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(1, screen.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(Color.WHITE, background.getColor());
		assertTrue(players.get(0).isReallyPlaying());
	}

	@Test
	public void nextTriggerChoiceAndTriggerParcelling() {
		long now = System.currentTimeMillis();
		long later = offsetFromNow(2 * HOUR);
		// DAY_OF_WEEK runs from 1 on Sunday to 7 on Saturday, so today is 0 to 6, and bit today of
		// a day mask stands for this weekday.
		int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1;
		int tomorrow = (today + 1) % 7;
		long timeOfDay = Math.floorMod(Alarm.weekOffsetOf(now), DAY);

		// Weekday alarms (time of day and a day mask) go to the next set day whose time is ahead.
		assertEquals(timeOfDay, Alarm.toRelativeTrigger(timeOfDay, 0));
		// A mask of 0 returns the time as given. With today and tomorrow set, today's time is not
		// ahead of now, so tomorrow is chosen. With only today set, it wraps to today's slot a
		// week on, today * DAY + timeOfDay.
		assertEquals(tomorrow * DAY + timeOfDay, Alarm.toRelativeTrigger(timeOfDay, (1 << today) | (1 << tomorrow)));
		assertEquals(today * DAY + timeOfDay, Alarm.toRelativeTrigger(timeOfDay, 1 << today));

		Recipe recipe = Recipe.createDefault(app);
		recipe.setTitle("Rules loaf");
		recipe.setAlarms(new ArrayList<Alarm>());
		// The last argument is the day mask: 0 for the one-off alarms and 127, all seven day bits,
		// for Daily. Passed lies an hour back, and Off is built not enabled.
		recipe.addAlarm(new Alarm(-1, recipe, offsetFromNow(-HOUR), "Passed", true, 0));
		recipe.addAlarm(new Alarm(-1, recipe, later, "Later", true, 0));
		recipe.addAlarm(new Alarm(-1, recipe, offsetFromNow(HOUR), "Off", false, 0));
		recipe.addAlarm(new Alarm(-1, recipe, Math.floorMod(Alarm.weekOffsetOf(now + 3 * HOUR), DAY), "Daily", true, 127));
		recipe.setAlarmsEnabled(true);
		ContentProvider cp = new ContentProvider(app).openDatabase();
		assertTrue(cp.saveRecipe(recipe));
		cp.closeDatabase();
		// A separate recipe with alarms off holds an alarm half an hour ahead, earlier than all
		// the others, yet it must not appear.
		saveRecipe("Alarms off loaf", false, false, offsetFromNow(HOUR / 2));

		cp.openDatabase();
		List<Alarm.AlarmTrigger> all = cp.getAllAlarms();
		List<Alarm.AlarmTrigger> atLater = cp.getEnabledAlarms(later);
		cp.closeDatabase();
		// A one-off alarm whose time has passed rolls on a week; disabled alarms and recipes stay out.
		assertEquals("[Later, Daily, Passed]", titles(all));
		// Asked for the time of Later, only the alarm due at that offset comes back.
		assertEquals("[Later]", titles(atLater));
		assertEquals(later, all.get(0).getAlarmTime());
		assertEquals("Later (Rules loaf)", all.get(0).getFullTitle());

		// The trigger travels marshalled (Alarm.scheduleAlarm to OnTriggerReceiver) and comes back whole.
		Parcel out = Parcel.obtain();
		all.get(1).writeToParcel(out, 0);
		byte[] bytes = out.marshall();
		Parcel in = Parcel.obtain();
		in.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end, so it is reset to 0 before CREATOR
		// reads.
		in.setDataPosition(0);
		Alarm.AlarmTrigger back = Alarm.AlarmTrigger.CREATOR.createFromParcel(in);
		assertEquals(all.get(1), back);
		assertEquals(0, all.get(1).compareTriggerTime(back));
		assertEquals("Daily (Rules loaf)", back.getFullTitle());
		assertEquals(recipe.getDatabaseId(), back.getRecipeId());
		assertEquals(all.get(1).getDescription(app), back.getDescription(app));
	}

	/**
	 * Titles only, so a whole list order is checked in one comparison.
	 */
	private static String titles(List<Alarm.AlarmTrigger> triggers) {
		List<String> out = new ArrayList<>();
		for (Alarm.AlarmTrigger trigger : triggers) {
			out.add(trigger.getTitle());
		}
		return out.toString();
	}
}
