/*
 * Plays an alarm's sound and vibration, and a one-minute timer chime, as an Android service that
 * receives its commands through start intents. onStartCommand reads a bundle holding a command
 * name and an alarm trigger, then dispatches to trigger, dismiss, snooze or timer methods. For
 * alarms, startActions looks up the alarm's profile and, based on call state and ringer mode,
 * starts the media player, the vibrator and an optional auto-dismiss. The player, stream type,
 * saved volume, crescendo fields and three handlers are shared state that stopActions undoes; each
 * start path calls it first so a new alert replaces the running one. Dismiss results go back to
 * ActivityTriggerAlarm as intents, and a wake lock is held from onCreate until onDestroy.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import au.com.lanvilin.sourdoughapp.BreadUtils.AppLog;

/**
 * Work is driven only by start intents; onBind hands out a binder that declares no methods.
 */
public class AlertService extends Service {

    /**
     * One message id for the whole service; each log call passes its text as the template's single
     * argument.
     */
    private static final BreadUtils.LogMessage logMessage = new BreadUtils.LogMessage("ALERT_SRVC__001", "{0}");
    private final Binder binder = new AlertBinder();
    //increase crescendo gradually using this handler.
    private final Handler volumeHandler = new Handler();
    //auto dismiss handler to trigger the dismiss action after a period of non activity
    private final Handler autoDismissHandler = new Handler();
    //timer handler
    private final Handler timerHandler = new Handler();
    //runnable to increase the volume of the media player's stream
    private final Runnable volumeRampRunnable = new Runnable() {
        // Runs on the main thread, as do all handlers here, so the shared volume fields are never
        // changed concurrently. It starts the player if it is not playing yet, which is how a
        // crescendo that waits for the light fade begins sound.
        @Override
        public void run() {
            //start the media player
            if (!AlertService.this.mediaPlayer.isPlaying())
                AlertService.this.mediaPlayer.start();
            //update the stream volume and step it up towards the target
            if (AlertService.this.crescendoActive) {
                // The volume is applied before stepping, so the first run plays at volumeStep, the
                // value startMediaPlayer put in currentVolume.
                AlertService.this.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, AlertService.this.currentVolume, 0);
                if (AlertService.this.currentVolume < AlertService.this.targetVolume) {
                    AlertService.this.currentVolume += AlertService.this.volumeStep;
                    // Clamps the last step. Example: target 5 and step 2 give 1, 3, 5, and 5 is
                    // not overshot to 7.
                    AlertService.this.currentVolume = (AlertService.this.currentVolume > AlertService.this.targetVolume ? AlertService.this.targetVolume : AlertService.this.currentVolume);
                    //schedule the next step
                    AlertService.this.volumeHandler.postDelayed(AlertService.this.volumeRampRunnable, AlertService.this.rampIntervalMillis);
                } else {
                    // Reached on the run after the clamp, which has already applied the target;
                    // nothing is reposted, so the ramp ends with the player still playing.
                    AlertService.this.crescendoActive = false;
                }
            }
        }
    };
    //runnable to halt the timer notification
    private final Runnable timerStopRunnable = new Runnable() {
        // Posted for 60 seconds by startTimerNotification and removed by stopActions.
        @Override
        public void run() {
            stopTimerNotification();
        }
    };
    /**
     * Stream of the current player; stopActions restores savedVolume on it and undoes the call
     * solo and mode when it is the voice call stream.
     */
    private int streamType;
    /**
     * True only for the span of one triggerAlarmWithOverrideAction command.
     */
    private boolean overrideAction = false;
    /**
     * Recreated for each command that carries a trigger; startActions opens and closes its
     * database around a single profile lookup.
     */
    private ContentProvider recipeProvider;
    /**
     * Null when nothing is playing; stopActions releases and clears it.
     */
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager = null;
    private TelephonyManager telephonyManager = null;
    private Vibrator vibrator = null;
    //to preserve the volume of the media player
    private int savedVolume = 0;
    //this value controls wether volume is gradually increased
    private boolean crescendoActive = false;
    //this variable is used to control the volume of the media player so that we can have it
    //louder over time. Useful when we are trying to wake someone up.
    private int currentVolume = 0;
    //pending auto-dismiss action, if any
    private Runnable autoDismissRunnable = null;
    //amount the volume increases on each crescendo step
    private int volumeStep = 1;
    //default volume ramp. This is used to specify the timing between each volume increase
    private int rampIntervalMillis = 600;
    //once we reach this value the crescendo ramp is complete
    private int targetVolume = 100;

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the release in onDestroy, so the device stays awake for as long as the
        // service exists.
        WakeLockHelper.acquireWakeLock(this);
        AppLog.log(logMessage, "started and wake lock acquired.");
        // Fetched once here; isInCall, isSilentRinger and stopActions rely on these fields, and
        // onCreate always runs before any command.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With START_STICKY, a service restarted after being killed can get a null intent when no
        // start command is pending; there is nothing to act on then.
        if (intent == null) {
            AppLog.log(logMessage, "null intent received! Stopping service.");
            stopSelf();
        } else {

            // The same key names the outer bundle extra and, inside it, the command string.
            Bundle b = intent.getBundleExtra("alertServiceCommand");

            // Read for every command, although the two timer commands do not use it.
            final Alarm.AlarmTrigger trigger = b.getParcelable("alarmTriggerObject");

            recipeProvider = new ContentProvider(this);
            AppLog.log(logMessage, "started for alarm " + trigger);

            // valueOf needs an exact enum name; any other string throws IllegalArgumentException.
            AlertService.AlertCommand command = AlertService.AlertCommand.valueOf(b.getString("alertServiceCommand"));
            AppLog.log(logMessage, "received command: " + command.name());

            switch (command) {
                // Sets the override flag, then falls through to the normal trigger. The flag is
                // passed to getActionForAlarm when the profile is looked up, and then cleared.
                case triggerAlarmWithOverrideAction:
                    overrideAction = true;
                    //fall through
                case triggerAlarm:
                    triggerAlarm(trigger);
                    // Cleared right after the lookup so later triggerAlarm commands use the normal
                    // profile.
                    overrideAction = false;
                    break;
                case dismiss:
                    dismissAlarm(trigger);
                    break;
                case snooze:
                    snoozeAlarm(trigger);
                    break;
                case timerNotificationStart:
                    startTimerNotification();
                    break;
                case timerNotificationStop:
                    stopTimerNotification();
                    break;
                // Same path as triggerAlarm; overrideAction is false here because each override
                // run clears it.
                case startActions:
                    triggerAlarm(trigger);
                    break;
                // dismissCompleted lands here; this service only sends it to the activity.
                default:
                    //do nothing
            }
        }

        //Return the value that is used to control service lifecycle when it's not binding.
        //START_STICKY will try to re-create the service if the system kills it due to memory
        //constraints.
        return START_STICKY;
    }

    /**
     * Stops all output, reports dismissCompleted to ActivityTriggerAlarm, then stops the service.
     */
    public void dismissAlarm(Alarm.AlarmTrigger trigger) {
        AppLog.log(logMessage, "called for cmdDismiss for alarm: " + trigger.getDescription(this));
        stopActions();
        Intent i = new Intent(this, ActivityTriggerAlarm.class);
        Bundle b = new Bundle();
        b.putParcelable("alarmTriggerObject", trigger);
        b.putString("alertServiceCommand", AlertService.AlertCommand.dismissCompleted.name());
        i.putExtra("alertServiceCommand", b);
        // The flags are distinct bits, so adding them equals OR-ing them. NEW_TASK is required to
        // start an activity from a service context, and SINGLE_TOP lets an instance already on top
        // receive the intent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(i);
        stopSelf();
    }

    /**
     * Used by the auto-dismiss timer and by the end of a single play. It asks the activity to
     * dismiss and silences output, but unlike dismissAlarm it leaves the service running.
     */
    private void sendDismissToUi(Alarm.AlarmTrigger trigger) {
        AppLog.log(logMessage, "Sending dismiss to UI after auto-dismiss time trigger.");
        Intent i = new Intent(this, ActivityTriggerAlarm.class);
        Bundle b = new Bundle();
        b.putParcelable("alarmTriggerObject", trigger);
        b.putString("alertServiceCommand", AlertService.AlertCommand.dismiss.name());
        i.putExtra("alertServiceCommand", b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(i);
        stopActions();
    }

    public void snoozeAlarm(Alarm.AlarmTrigger trigger) {
        //TODO: actually implement me at some point
        AppLog.log(logMessage, "called for cmdSnooze for alarm: " + trigger.getDescription(this));
        stopActions();
        stopSelf();
    }

    /**
     * Plays the timer sound on loop at full stream volume, or into the earpiece during a call, and
     * posts timerStopRunnable to end it after 60000 ms.
     */
    public void startTimerNotification() {
        AppLog.log(logMessage, "called for cmdTimerTriggerStart.");

        // Any alert already playing is stopped and its volume restored before savedVolume is
        // overwritten below.
        if (mediaPlayer != null) stopActions();

        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int timerStream;
        // During a call the sound goes to the earpiece at the call's current volume and no target
        // volume is set.
        if (isInCall()) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            AppLog.log(logMessage, "Playing media into ear piece because phone is in call state.");
            timerStream = streamType = AudioManager.STREAM_VOICE_CALL;
            savedVolume = audioManager.getStreamVolume(streamType);
        } else {
            streamType = AudioManager.STREAM_ALARM;
            savedVolume = audioManager.getStreamVolume(streamType);
            // Full maximum of the alarm stream, at least 1; stopActions later puts back
            // savedVolume.
            targetVolume = audioManager.getStreamMaxVolume(streamType);
            targetVolume = targetVolume < 1 ? 1 : targetVolume;
            mediaPlayer.setVolume(1.0f, 1.0f);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0);
            timerStream = AudioManager.STREAM_ALARM;
        }

        mediaPlayer.setAudioStreamType(timerStream);
        mediaPlayer.setLooping(true);

        try {
            mediaPlayer.setDataSource(this, Uri.parse(ActivitySettings.getTimerNotificationUri(this)));
            mediaPlayer.prepare();
        } catch (Exception e) {
            AppLog.logException(e);
            mediaPlayer.release();
            // Returns before the running flag is set and before the expiry is posted.
            return;
        }

        // Set only after prepare succeeded and cleared in stopTimerNotification.
        ActivitySettings.setCountdownNotificationRunning(this, true);
        mediaPlayer.start();

        //Set the timer to stop continuous playback after 1 minute
        timerHandler.postDelayed(timerStopRunnable, 1 * 60 * 1000);
    }

    //stop timer notification
    public void stopTimerNotification() {
        AppLog.log(logMessage, "called for cmdTimerTriggerStop.");
        // Output stops and the flag clears before stopSelf ends the service.
        stopActions();
        ActivitySettings.setCountdownNotificationRunning(this, false);
        stopSelf();
    }

    /**
     * Entry for both trigger commands; overrideAction, already set by onStartCommand, shapes the
     * profile lookup.
     */
    public void triggerAlarm(Alarm.AlarmTrigger trigger) {
        AppLog.log(logMessage, "called for cmdTriggerAlarm for alarm: " + trigger.getDescription(this));
        startActions(trigger);
    }

    /**
     * Undoes every start path. Each step checks or clears its own state, so calling it with
     * nothing running is harmless, and it is called before each new start.
     */
    private void stopActions() {
        AppLog.log(logMessage, "Stopping actions...");
        if (this.mediaPlayer != null) {
            AppLog.log(logMessage, "Stopping media player and releasing resources.");
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            // Puts back the volume saved when the player started, on the stream it used.
            if (this.audioManager != null)
                this.audioManager.setStreamVolume(streamType, savedVolume, 0);
            // A sound played during a call gives back the earpiece solo and audio mode it took.
            if (this.audioManager != null && streamType == AudioManager.STREAM_VOICE_CALL) {
                this.audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        // Stops a ramp run that is already executing from posting another step.
        this.crescendoActive = false;
        //also drops delayed volume and vibrator starts that are still pending
        volumeHandler.removeCallbacksAndMessages(null);

        if (this.vibrator != null) {
            this.vibrator.cancel();
        }

        // Removed and nulled so an alert stopped early cannot later send a dismiss to the UI.
        if (autoDismissRunnable != null) {
            autoDismissHandler.removeCallbacks(autoDismissRunnable);
            AppLog.log(logMessage, "Removing auto-dismiss.");
            autoDismissRunnable = null;
        }

        // Removing a runnable that was never posted has no effect, so this runs for alarms too.
        timerHandler.removeCallbacks(timerStopRunnable);
        AppLog.log(logMessage, "Removing timer notification expiry thread.");
    }

    @SuppressWarnings("deprecation")
    private void startActions(final Alarm.AlarmTrigger trigger) {

        // Clears the previous alert first, so volumes, vibration and pending timers never pile up.
        stopActions();
        AppLog.log(logMessage, "Starting actions...");

        // Looks up the profile for this trigger, passing the override flag; the database stays
        // open only for this call.
        final AlarmProfile profile = this.recipeProvider.openDatabase().getActionForAlarm(trigger, overrideAction);
        this.recipeProvider.closeDatabase();

        AppLog.log(logMessage, "starting action \"" + profile.getName() + "\" for recipe ID " + trigger.getRecipeId() + " and alarm " + trigger.getDescription(AlertService.this));

        //deal with the auto-dismiss if there is any
        if (profile.getAutoDismissDelay() > 0) {
            // The auto-dismiss delay is in seconds. Example: 45 schedules the dismiss 45000 ms
            // later.
            AppLog.log(logMessage, "Starting auto-dismiss. Trigger in " + profile.getAutoDismissDelay() + " seconds.");
            autoDismissHandler.removeCallbacks(autoDismissRunnable);
            autoDismissRunnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.log(logMessage, "Running auto-dismiss.");
                    sendDismissToUi(trigger);
                }
            };
            // postDelayed returns false when the handler's looper is quitting, which is what the
            // log records.
            boolean posted = autoDismissHandler.postDelayed(autoDismissRunnable, profile.getAutoDismissDelay() * 1000);
            AppLog.log(logMessage, "Added auto-dismiss runnable with result: " + posted);
        }

        // During a call only the profile's call alert mode counts; modes other than these two
        // start nothing, although any auto-dismiss is still armed.
        if (isInCall()) {
            switch (profile.getCallAlertMode()) {
                case Soft_in_call_alert_sound:
                    startMediaPlayer(trigger, profile);
                    break;
                case Vibrate:
                    startVibrator(trigger, profile);
                    break;
            }
        } else {
            // Outside a call the alert source, vibrate setting and ringer mode decide; sound and
            // vibration can run together.
            switch (profile.getAlertSource()) {
                // Silent plays no sound; the vibrator runs only when vibrate is set.
                case Silent:
                    if (profile.getVibrate())
                        startVibrator(trigger, profile);
                    break;
                default:
                    // Plays when the ringer is normal, or in any ringer mode when alert-when-silent
                    // is set.
                    if (!isSilentRinger() || profile.getAlertWhenSilent())
                        startMediaPlayer(trigger, profile);
                    if (profile.getVibrate())
                        startVibrator(trigger, profile);
                    break;
            }

            AppLog.log(logMessage, "\"" + profile.getName() + "\" actions for alarm started successfully for alarm " + trigger.getDescription(AlertService.this));
        }
    }

    /**
     * Ringing counts as in a call as well as off-hook; only the idle state returns false.
     */
    private boolean isInCall() {
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                return true;
        }
        return false;
    }

    /**
     * Prepares a player for the profile's sound, sets volume or crescendo when not in a call, and
     * starts it now or after the light fade.
     */
    private void startMediaPlayer(final Alarm.AlarmTrigger trigger, AlarmProfile profile) {
        AppLog.log(logMessage, "starting media player for alarm " + trigger.getDescription(this));
        mediaPlayer = new MediaPlayer();

        // Same earpiece routing as the timer path; stopActions undoes it because streamType
        // becomes the voice call stream.
        if (isInCall()) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            streamType = AudioManager.STREAM_VOICE_CALL;
            audioManager.setSpeakerphoneOn(false);
            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            AppLog.log(logMessage, "Playing media into ear piece because phone is in call state.");
        } else {
            streamType = AudioManager.STREAM_ALARM;
        }
        // Saved so stopActions can restore the stream volume, the call's one included.
        savedVolume = audioManager.getStreamVolume(streamType);

        mediaPlayer.setAudioStreamType(streamType);

        // When isDismissedWhenSoundEnds is false the sound loops until stopped. Otherwise it plays once
        // and its completion sends dismiss to the UI.
        if (!profile.isDismissedWhenSoundEnds()) {
            mediaPlayer.setLooping(true);
            AppLog.log(logMessage, "Media player set for looping.");
        } else {
            mediaPlayer.setLooping(false);
            AppLog.log(logMessage, "Setting auto-dismiss after single play of media.");
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AlertService.this.sendDismissToUi(trigger);
                }
            });
        }

        try {
            this.mediaPlayer.setDataSource(this, Uri.parse(profile.getAlertUri()));
            this.mediaPlayer.prepare();
        } catch (Exception e) {
            //fall back to the default alert profile
            AppLog.log(logMessage, "Exception on this.mMediaPlayer.setDataSource(this," + profile.getAlertUri() + ")");
            // Releases only the failed player, so the auto-dismiss already set stays for the retry.
            this.mediaPlayer.release();
            // Unless the failing profile has id -1, the whole setup reruns with
            // AlarmProfile.createDefault(); a profile with id -1 gets no retry and plays nothing.
            if (profile.getId() != -1) this.startMediaPlayer(trigger, AlarmProfile.createDefault());
            return;
        }

        // During a call no volume is set; the sound plays at the call stream's current level.
        if (!isInCall()) {
            // Volume percent of the stream maximum, at least 1. Example: maximum 7 at 80 percent
            // gives 560 / 100 = 5.
            targetVolume = (audioManager.getStreamMaxVolume(streamType) * profile.getVolumePercent()) / 100;
            targetVolume = targetVolume < 1 ? 1 : targetVolume;
            mediaPlayer.setVolume(1.0f, 1.0f);

            if (profile.getCrescendo()) {
                // The stream starts muted so the ramp, not the player, sets the first audible
                // level.
                audioManager.setStreamVolume(streamType, 0, 0);
                // Step is 1 until the target reaches 200. Example: target 5, step 1, a 30 second
                // crescendo gives 30000 / 5 = 6000 ms between steps.
                volumeStep = targetVolume / 100 < 1 ? 1 : targetVolume / 100;
                rampIntervalMillis = (profile.getCrescendoDuration() * 1000) / (targetVolume / volumeStep);
                currentVolume = volumeStep;
                crescendoActive = true;
                // The player stays prepared but silent for the light fade; the ramp starts it once
                // the delay has passed.
                if (profile.getLightFadeDuration() > 0) {
                    AppLog.log(logMessage, "Media player volume control set for crescendo post light fade in " + profile.getLightFadeDuration() + " seconds.");
                    volumeHandler.postDelayed(volumeRampRunnable, profile.getLightFadeDuration() * 1000);
                    //the ramp runnable starts the player
                    return;
                } else {
                    AppLog.log(logMessage, "Media player volume control set for crescendo.");
                    // Posted rather than run directly, so it executes after this method has
                    // started the player and only sets volumes.
                    volumeHandler.post(volumeRampRunnable);
                }
            } else {
                if (profile.getLightFadeDuration() > 0) {
                    AppLog.log(logMessage, "Media player volume delayed post light fade in " + profile.getLightFadeDuration() + " seconds.");
                    // Sets the full target and starts the player once the fade has passed; the
                    // null check covers a stopActions that ran during the delay.
                    volumeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0);
                            if (mediaPlayer != null && !mediaPlayer.isPlaying())
                                mediaPlayer.start();
                        }
                    }, profile.getLightFadeDuration() * 1000);
                    // Returns so the player does not start before the fade ends.
                    return;
                } else {
                    AppLog.log(logMessage, "Media player volume control immediately.");
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0);
                }
            }
        }
        // Reached when in a call, for a crescendo without fade, or for a plain volume without
        // fade.
        this.mediaPlayer.start();
    }

    /**
     * Vibrates on repeat, from index 0, until stopActions cancels it, starting after the light
     * fade when there is one.
     */
    private void startVibrator(Alarm.AlarmTrigger trigger, AlarmProfile profile) {
        // wait 1000 ms, vibrate 700 ms, pause 150 ms, vibrate 700 ms; repeat from the start
        long[] pattern = {1000, 700, 150, 700};
        if (profile.getLightFadeDuration() > 0) {
            AppLog.log(logMessage, "Starting vibrator after the light fade in period: " + profile.getLightFadeDuration() + " seconds.");
            // Posted on volumeHandler so the clear in stopActions also drops a vibration that has
            // not started yet.
            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibrator.vibrate(pattern, 0);
                }
            }, profile.getLightFadeDuration() * 1000);
        } else {
            AppLog.log(logMessage, "Starting vibrator immediately.");
            this.vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Vibrate mode counts as silent along with silent mode, so both suppress sound unless the
     * profile alerts when silent.
     */
    private boolean isSilentRinger() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the wake lock taken in onCreate, even if commands are still pending.
        WakeLockHelper.releaseWakeLock();
        AppLog.log(logMessage, "being destroyed; wake lock released.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressWarnings("unused")
    public class AlertBinder extends Binder {
    }

    /**
     * Command names travel as strings and are matched with valueOf, so renaming a constant breaks
     * senders that still use the old name.
     */
    @SuppressWarnings("WeakerAccess")
    public enum AlertCommand {
        triggerAlarm, snooze, dismiss, startActions, dismissCompleted, timerNotificationStart, timerNotificationStop, triggerAlarmWithOverrideAction
    }
}
