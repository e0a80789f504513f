/*
 * Lets the user edit one alarm profile on a preference screen and writes every change straight to
 * the database. onCreate loads the profile named by the actionID extra, or builds a default one,
 * then copies its fields into the preferences and registers this activity as their change
 * listener. Each edit arrives in onPreferenceChange, which updates the profile, refreshes
 * summaries and the enabled state of dependent preferences, and saves. Music is chosen in a
 * separate picker activity, and its result comes back through onActivityResult. Sound-related
 * preferences are enabled, disabled or swapped according to the alert source, so the ringtone and
 * music choices appear only for the source that uses them.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.text.InputType;

import au.com.lanvilin.sourdoughapprentice.R;

public class ActivityEditAlarmAction extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private final ContentProvider contentProvider = new ContentProvider(this);
	/**
	 * Replaced in onCreate by the stored profile or a fresh default. Starting from a default keeps
	 * the field non-null until then.
	 */
	private AlarmProfile alarmAction = AlarmProfile.createDefault();
	private PreferenceScreen preferenceScreen;
	private EditTextPreference volumePreference;
	private CheckBoxPreference vibratePreference;
	private CheckBoxPreference crescendoPreference;
	private CheckBoxPreference lightFadePreference;
	private ListPreference crescendoDurationPreference;
	private ListPreference lightFadeDurationPreference;
	/**
	 * Kept as a field because updatePlaybackPreferences removes it from the screen, after which
	 * findPreference can no longer find it.
	 */
	private RingtonePreference ringtonePreference;
	/**
	 * Kept as a field for the same reason as ringtonePreference: it is removed from the screen and
	 * re-added as the alert source changes.
	 */
	private Preference musicPreference;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.edit_alarm_action_preferences);
		preferenceScreen = getPreferenceScreen();
		// A negative ID means a new profile built from defaults, and zero or above loads a stored
		// one. The intent must carry extras, because getExtras is read without a check.
		long actionID = getIntent().getExtras().getLong("actionID");

		if (actionID >= 0) {
			contentProvider.openDatabase();
			alarmAction = contentProvider.getActionById(actionID);
			contentProvider.closeDatabase();
		} else {
			alarmAction = AlarmProfile.createDefault();
		}

		EditTextPreference descriptionPreference = (EditTextPreference) preferenceScreen.findPreference("actionDescription");
		descriptionPreference.setTitle(alarmAction.getName());
		descriptionPreference.setText(alarmAction.getName());
		descriptionPreference.setOnPreferenceChangeListener(this);
		// The default profile keeps its name, so its description cannot be edited.
		if (alarmAction.isDefaultProfile()) descriptionPreference.setEnabled(false);

		ListPreference alertPreference = (ListPreference) preferenceScreen.findPreference("actionAlertType");
		alertPreference.setSummary(alarmAction.getAlertSource().toString());
		// Entries and values are both the enum names, so onPreferenceChange can turn the chosen
		// value back into an AlertSource with parse.
		alertPreference.setEntries(BreadUtils.getEnumNames(AlarmProfile.AlertSource.class));
		alertPreference.setEntryValues(BreadUtils.getEnumNames(AlarmProfile.AlertSource.class));
		alertPreference.setValue(alarmAction.getAlertSource().toString());
		alertPreference.setOnPreferenceChangeListener(this);

		ringtonePreference = (RingtonePreference) preferenceScreen.findPreference("actionRingtone");
		ringtonePreference.setOnPreferenceChangeListener(this);
		// Seeds the shared preference that RingtonePreference reads its current value from. The
		// picker then opens with this profile's tone marked rather than a value left by another
		// profile.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("actionRingtone", alarmAction.getRingtoneUri()).commit();


		musicPreference = preferenceScreen.findPreference("actionMusic");
		final Intent pickMusicIntent = new Intent();
		pickMusicIntent.setAction(Intent.ACTION_PICK);
		pickMusicIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

		musicPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// onActivityResult matches request code 1 and stores the picked track.
				startActivityForResult(pickMusicIntent, 1);
				return true;
			}
		});
		// Uses only ringtonePreference, musicPreference and the screen, which are all set by this
		// point.
		updatePlaybackPreferences();

		volumePreference = (EditTextPreference) preferenceScreen.findPreference("actionVolumeMaxPercent");
		volumePreference.setText("" + alarmAction.getVolumePercent());
		volumePreference.setSummary(alarmAction.getVolumePercent() + getResources().getString(R.string.percent));
		volumePreference.setOnPreferenceChangeListener(this);
		// The numeric input type limits the keyboard to digits, but onPreferenceChange still
		// clamps the value.
		volumePreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

		ListPreference receivedCallPreference = (ListPreference) preferenceScreen.findPreference("actionInCallAlert");
		receivedCallPreference.setSummary(alarmAction.getCallAlertMode().toString());
		receivedCallPreference.setEntries(BreadUtils.getEnumNames(AlarmProfile.CallAlertMode.class));
		receivedCallPreference.setEntryValues(BreadUtils.getEnumNames(AlarmProfile.CallAlertMode.class));
		receivedCallPreference.setValue(alarmAction.getCallAlertMode().toString());
		receivedCallPreference.setOnPreferenceChangeListener(this);

		vibratePreference = (CheckBoxPreference) preferenceScreen.findPreference("actionVibrate");
		// On a device without a vibrator the checkbox is greyed out and never reports a change.
		if (((Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE)).hasVibrator())
			vibratePreference.setOnPreferenceChangeListener(this);
		else
			vibratePreference.setEnabled(false);

		CheckBoxPreference alertWhenSilent = (CheckBoxPreference) preferenceScreen.findPreference("actionAlertWhenSilent");
		alertWhenSilent.setOnPreferenceChangeListener(this);
		alertWhenSilent.setChecked(alarmAction.getAlertWhenSilent());
		alertWhenSilent.setSummary(getResources().getString(alarmAction.getAlertWhenSilent() ? R.string.editAction_action_alert_when_silent_summary : R.string.editAction_action_alert_when_silent_summary_off));

		crescendoPreference = (CheckBoxPreference) preferenceScreen.findPreference("actionCrescendo");
		crescendoPreference.setOnPreferenceChangeListener(this);
		crescendoDurationPreference = (ListPreference) preferenceScreen.findPreference("actionCrescendoDuration");
		crescendoDurationPreference.setValue("" + alarmAction.getCrescendoDuration());
		// getEntry looks up the label for the value just set, so the summary shows a readable
		// duration. If the stored number is not among the entry values, the summary is left empty.
		crescendoDurationPreference.setSummary(crescendoDurationPreference.getEntry());
		crescendoDurationPreference.setOnPreferenceChangeListener(this);

		lightFadePreference = (CheckBoxPreference) preferenceScreen.findPreference("actionLightFade");
		lightFadePreference.setOnPreferenceChangeListener(this);
		lightFadeDurationPreference = (ListPreference) preferenceScreen.findPreference("actionLightFadeDuration");
		lightFadeDurationPreference.setValue("" + alarmAction.getLightFadeDuration());
		lightFadeDurationPreference.setSummary(lightFadeDurationPreference.getEntry());
		lightFadeDurationPreference.setOnPreferenceChangeListener(this);

		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		PreferenceCategory dismissSettings = (PreferenceCategory) preferenceScreen.findPreference("actionDismissSettings");
		ListPreference dismissMethodPreference = (ListPreference) preferenceScreen.findPreference("actionDismissMethod");
		dismissMethodPreference.setSummary(alarmAction.getDismissMethod().toString());
		String[] dismissOptions = BreadUtils.getEnumNames(AlarmProfile.DismissMethod.class);
		String[] dismissMethods;
		// For example, four options that include Shake_Device become three.
		if (sensor == null) {
			// Without an accelerometer the shake option is left out
			dismissMethods = new String[dismissOptions.length - 1];
			int kept = 0;
			for (int i = 0; i < dismissOptions.length; i++)
				if (!dismissOptions[i].equals(AlarmProfile.DismissMethod.Shake_Device.toString()))
					dismissMethods[kept++] = dismissOptions[i];
		} else
			dismissMethods = dismissOptions;

		// A choice needs at least two options. With one or none left, the preference is removed
		// from its category and the profile keeps its current dismiss method.
		if (dismissMethods.length > 1) {
			dismissMethodPreference.setEntries(dismissMethods);
			dismissMethodPreference.setEntryValues(dismissMethods);
			dismissMethodPreference.setValue(alarmAction.getDismissMethod().toString());
			dismissMethodPreference.setOnPreferenceChangeListener(this);
		} else {
			dismissSettings.removePreference(dismissMethodPreference);
		}
		ListPreference autoDismissPreference = (ListPreference) preferenceScreen.findPreference("actionAutoDismissDuration");
		autoDismissPreference.setValue("" + alarmAction.getAutoDismissDelay());
		autoDismissPreference.setSummary(autoDismissPreference.getEntry());
		autoDismissPreference.setOnPreferenceChangeListener(this);

		// These run last because they touch the volume, vibrate, crescendo and light fade
		// preferences, which are only assigned above. Vibrate, crescendo and light fade are backed
		// by getVibrate, getCrescendo and getLightFade.
		setSoundPreferencesEnabled(alarmAction.getAlertSource());
		updateVibrate(alarmAction.getVibrate());
		updateCrescendo(alarmAction.getCrescendo());
		updateLightFade(alarmAction.getLightFade());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the music pick started from musicPreference uses code 1. A cancelled pick leaves
		// the profile untouched.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The picked track's URI becomes the music path and is saved at once, because no later
			// save step follows.
			alarmAction.setMusicPath(data.getDataString());
			saveAlarmAction();
			musicPreference.setSummary(getTrackTitle(data.getDataString()));
		}
	}

	/**
	 * Opens, writes and closes the database for each save, so every change persists on its own and
	 * no connection stays open between edits.
	 */
	private void saveAlarmAction() {
		contentProvider.openDatabase();
		contentProvider.saveAction(alarmAction);
		contentProvider.closeDatabase();
	}

	/**
	 * Music and Ringtone each show only their own picker by removing the other from the screen.
	 * Silent keeps both in place but disables them. This runs at creation and again whenever the
	 * alert source actually changes.
	 */
	private void updatePlaybackPreferences() {
		switch (alarmAction.getAlertSource()) {
			case Silent:
				ringtonePreference.setEnabled(false);
				musicPreference.setEnabled(false);
				break;
			case Music:
				preferenceScreen.removePreference(ringtonePreference);
				preferenceScreen.addPreference(musicPreference);
				musicPreference.setSummary(getTrackTitle(alarmAction.getMusicPath()));
				musicPreference.setEnabled(true);
				break;
			case Ringtone:
				preferenceScreen.addPreference(ringtonePreference);
				preferenceScreen.removePreference(musicPreference);
				// The summary is the display title of the ringtone found at the stored URI.
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(alarmAction.getRingtoneUri()));
				ringtonePreference.setSummary(ringtone.getTitle(this));
				ringtonePreference.setEnabled(true);
				break;
		}
	}

	/**
	 * Shares its rule with updateCrescendo: the crescendo duration is usable only while the source
	 * makes sound and crescendo is on, whichever of the two changed last.
	 */
	private void setSoundPreferencesEnabled(AlarmProfile.AlertSource alertType) {
		boolean enableSoundRelatedPreferences = alertType != AlarmProfile.AlertSource.Silent;
		ringtonePreference.setEnabled(enableSoundRelatedPreferences);
		volumePreference.setEnabled(enableSoundRelatedPreferences);
		crescendoPreference.setEnabled(enableSoundRelatedPreferences);
		crescendoDurationPreference.setEnabled(enableSoundRelatedPreferences && crescendoPreference.isChecked());
	}

	private void updateVibrate(boolean isVibrate) {
		// Gives a 250 ms buzz only when vibration turns on from off, as a sample of the effect.
		// Turning it off, or reapplying on, stays quiet.
		if (isVibrate && !vibratePreference.isChecked())
			((Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(250);
		vibratePreference.setChecked(isVibrate);
		vibratePreference.setSummary(getResources().getString(isVibrate ? R.string.editAction_action_vibrate_summary : R.string.editAction_action_vibrate_summary_off));
	}

	private void updateCrescendo(boolean isEnabled) {
		// The title and dialog title switch to their crescendo versions so the volume wording
		// matches the mode.
		volumePreference.setTitle(getResources().getString(isEnabled ? R.string.editAction_action_volume_max_percent_crescendo_title : R.string.editAction_action_volume_max_percent_title));
		volumePreference.setDialogTitle(getResources().getString(isEnabled ? R.string.editAction_action_volume_max_percent_crescendo_dialog_title : R.string.editAction_action_volume_max_percent_dialog_title));
		crescendoPreference.setChecked(isEnabled);
		crescendoPreference.setSummary(getResources().getString(isEnabled ? R.string.editAction_action_crescendo_summary : R.string.editAction_action_crescendo_summary_off));
		crescendoDurationPreference.setEnabled(isEnabled && alarmAction.getAlertSource() != AlarmProfile.AlertSource.Silent);
	}

	private void updateLightFade(boolean isEnabled) {
		lightFadePreference.setChecked(isEnabled);
		lightFadePreference.setSummary(getResources().getString(isEnabled ? R.string.editAction_action_light_fade_summary : R.string.editAction_action_light_fade_summary_off));
		// The duration is editable only while light fade is on. Unlike crescendo, it does not
		// depend on the alert source.
		lightFadeDurationPreference.setEnabled(isEnabled);
	}

	@SuppressWarnings("deprecation")
	private String getTrackTitle(String path) {
		String title;
		// managedQuery ties the cursor's lifetime to this activity, so the cursor is not closed
		// here.
		Cursor cursor = managedQuery(Uri.parse(path), new String[]
				{
						MediaStore.Audio.AudioColumns._ID, // 0
						MediaStore.Audio.AudioColumns.DATA, // 1
						MediaStore.Audio.AudioColumns.TITLE, // 2
						MediaStore.Audio.AudioColumns.ARTIST, // 3
				}, null, null, null);
		// Columns are looked up by name, so their order in the projection does not matter. The
		// result reads title, a dash, then artist. A URI that matches no row gives the
		// missing-media message with the path filled in.
		if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
			int idxTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
			int idxArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
			title = cursor.getString(idxTitle) + " - " + cursor.getString(idxArtist);
		} else
			title = getString(R.string.error_media_missing, path);
		return title;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// When set, the preference value is not stored by the framework
		boolean valueSetHere = false;
		switch (PreferenceKey.valueOf(preference.getKey())) {
			case actionDescription:
				preference.setTitle((CharSequence) newValue);
				alarmAction.setName((String) newValue);
				break;
			case actionDismissMethod:
				alarmAction.setDismissMethod(AlarmProfile.DismissMethod.parse((String) newValue));
				preference.setSummary(alarmAction.getDismissMethod().toString());
				break;
			case actionAutoDismissDuration:
				alarmAction.setAutoDismissDelay(Integer.parseInt((String) newValue));
				((ListPreference) preference).setValue(newValue.toString());
				preference.setSummary(((ListPreference) preference).getEntry());
				break;
			case actionAlertWhenSilent:
				alarmAction.setAlertWhenSilent((Boolean) newValue);
				preference.setSummary(getResources().getString((Boolean) newValue ? R.string.editAction_action_alert_when_silent_summary : R.string.editAction_action_alert_when_silent_summary_off));
				break;
			case actionInCallAlert:
				alarmAction.setCallAlertMode(AlarmProfile.CallAlertMode.parse((String) newValue));
				preference.setSummary(alarmAction.getCallAlertMode().toString());
				break;
			case actionAlertType:
				// The old source is kept so that the screen is rearranged only on a real change.
				// setSoundPreferencesEnabled runs either way.
				AlarmProfile.AlertSource previousAlertSource = alarmAction.getAlertSource();
				alarmAction.setAlertSource(AlarmProfile.AlertSource.parse((String) newValue));
				preference.setSummary(alarmAction.getAlertSource().toString());
				setSoundPreferencesEnabled(alarmAction.getAlertSource());
				if (alarmAction.getAlertSource() != previousAlertSource) updatePlaybackPreferences();
				break;
			case actionRingtone:
				alarmAction.setRingtoneUri((String) newValue);
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse((String) newValue));
				preference.setSummary(ringtone.getTitle(this));
				break;
			case actionVolumeMaxPercent:
				// The "0" prefix turns empty input into 0. For example, "" becomes 10, "55" stays
				// 55 and "150" becomes 100, so the stored range is 1 to 100. Digits past an int's
				// range give Integer.MAX_VALUE on the cast, which also becomes 100.
				int maxVolume = (int) Double.parseDouble("0" + newValue);
				if (maxVolume <= 0)
					maxVolume = 10;
				else if (maxVolume > 100) maxVolume = 100;
				alarmAction.setVolumePercent(maxVolume);
				((EditTextPreference) preference).setText("" + maxVolume);
				preference.setSummary("" + maxVolume + getResources().getString(R.string.percent));
				valueSetHere = true;
				break;
			case actionVibrate:
				alarmAction.setVibrate((Boolean) newValue);
				// The checkbox still shows its old state at this point, so updateVibrate can
				// detect an off-to-on switch and buzz.
				updateVibrate(alarmAction.getVibrate());
				valueSetHere = true;
				break;
			case actionCrescendo:
				alarmAction.setCrescendo((Boolean) newValue);
				updateCrescendo((Boolean) newValue);
				valueSetHere = true;
				break;
			case actionCrescendoDuration:
				alarmAction.setCrescendoDuration(Integer.parseInt((String) newValue));
				((ListPreference) preference).setValue(newValue.toString());
				preference.setSummary(((ListPreference) preference).getEntry());
				break;
			case actionLightFade:
				alarmAction.setLightFade((Boolean) newValue);
				updateLightFade(((Boolean) newValue).booleanValue());
				valueSetHere = true;
				break;
			case actionLightFadeDuration:
				alarmAction.setLightFadeDuration(Integer.parseInt((String) newValue));
				((ListPreference) preference).setValue(newValue.toString());
				preference.setSummary(((ListPreference) preference).getEntry());
		}
		// Every handled change is saved immediately; the activity has no separate save or cancel.
		saveAlarmAction();
		// False stops the framework from storing the value, because the branch already applied it
		// to the widget. True lets the framework persist the new value itself.
		return valueSetHere ? false : true;
	}


	/**
	 * Each constant must equal a preference key exactly, because onPreferenceChange maps keys with
	 * valueOf, which throws on a name that has no constant.
	 */
	public enum PreferenceKey {
		actionAlertType, actionDescription, actionCrescendo, actionCrescendoDuration, actionLightFade, actionLightFadeDuration, actionDismissMethod, actionAutoDismissDuration, actionAlertWhenSilent, actionInCallAlert, actionRingtone, actionVolumeMaxPercent, actionVibrate, actionMusic,
	}
}
