package au.com.lanvilin.sourdoughapp;

import android.media.RingtoneManager;
import android.os.Parcel;
import android.os.Parcelable;

public class AlarmProfile implements Parcelable {
    public static long DEFAULT_ID = 1; // default profile id

    public enum AlertSource {
        Ringtone, Silent, Music;

        /**
         * Turns display text back into a constant, so "Silent" and any name whose spaces map to
         * underscores both parse. Unknown text throws IllegalArgumentException.
         */
        public static AlertSource parse(String name) {
            return valueOf(name.replace(' ', '_'));
        }

        @Override
        public String toString() {
            return name().replace('_', ' ');
        }
    }

    public enum DismissMethod {
        On_Screen_Button, Shake_Device;

        public static DismissMethod parse(String name) {
            return valueOf(name.replace(' ', '_'));
        }

        @Override
        public String toString() {
            return name().replace('_', ' ');
        }
    }

    public enum CallAlertMode {
        Silent, Vibrate, Soft_in_call_alert_sound;

        public static CallAlertMode parse(String name) {
            return valueOf(name.replace(' ', '_'));
        }

        @Override
        public String toString() {
            return name().replace('_', ' ');
        }
    }

    public static AlarmProfile createDefault() {
        return new AlarmProfile();
    }

    private static int DEFAULT_DURATION = 60;
    /**
     * -1 means not yet assigned. createDefault leaves it so, and isDefaultProfile is true only
     * once the id equals DEFAULT_ID.
     */
    private long id = -1;
    private String name = "Default alarm profile";

    private AlertSource alertSource = AlertSource.Ringtone;
    private boolean enabled = true;
    private CallAlertMode callAlertMode = CallAlertMode.Soft_in_call_alert_sound;
    private String ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
    private String musicPath = ""; // Path of music alert file
    private boolean gradualVolume = false;
    private boolean repeatEnabled = true;
    private boolean rampEnabled = false;
    private int duration = DEFAULT_DURATION;
    private int rampSeconds = 15;
    private int volumePercent = 100;
    private DismissMethod dismissMethod = DismissMethod.On_Screen_Button;
    private int repeatCount = 0;


    public boolean getRampEnabled() {
        return rampEnabled;
    }

    public void setRampEnabled(boolean rampEnabled) {
        this.rampEnabled = rampEnabled;
    }

    /**
     * Reports 0 while ramping is off but keeps the stored seconds, so re-enabling restores the
     * previous value.
     */
    public int getRampSeconds() {
        return rampEnabled ? rampSeconds : 0;
    }

    public void setRampSeconds(int rampSeconds) {
        this.rampSeconds = rampSeconds;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public AlertSource getAlertSource() {
        return alertSource;
    }

    public void setAlertSource(AlertSource alertSource) {
        this.alertSource = alertSource;
    }

    /**
     * Any negative count is reported as -1, the unlimited marker checked by isUnlimitedRepeat, so
     * -5 reads back as -1.
     */
    public int getRepeatCount() {
        return repeatCount < 0 ? -1 : repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Returns 0 whenever repeat is off. Stored values below 10 fall back to DEFAULT_DURATION, so 5
     * gives 60 while 10 stays 10.
     */
    public int getDuration() {
        return repeatEnabled ? (duration < 10 ? DEFAULT_DURATION : duration) : 0;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DismissMethod getDismissMethod() {
        return dismissMethod;
    }

    public void setDismissMethod(DismissMethod dismissMethod) {
        this.dismissMethod = dismissMethod;
    }

    public CallAlertMode getCallAlertMode() {
        return callAlertMode;
    }

    public void setCallAlertMode(CallAlertMode callAlertMode) {
        this.callAlertMode = callAlertMode;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    /**
     * Only the Music source uses musicPath. Ringtone and Silent both return ringtoneUri.
     */
    public String getAlertUri() {
        return alertSource == AlertSource.Music ? musicPath : ringtoneUri;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    public void setVolumePercent(int volumePercent) {
        this.volumePercent = volumePercent;
    }

    public boolean isDefaultProfile() {
        return id == DEFAULT_ID;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getRepeatEnabled() {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }

    public boolean isUnlimitedRepeat() {
        return repeatCount < 0;
    }

    public boolean getGradualVolume() {
        return gradualVolume;
    }

    public void setGradualVolume(boolean gradualVolume) {
        this.gradualVolume = gradualVolume;
    }

    public AlarmProfile() {
    }

    public String toString() {
        return name;
    }

    public static final Parcelable.Creator<AlarmProfile> CREATOR
            = new Parcelable.Creator<AlarmProfile>() {
        public AlarmProfile createFromParcel(Parcel in) {
            return new AlarmProfile(in);
        }

        public AlarmProfile[] newArray(int size) {
            return new AlarmProfile[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    public AlarmProfile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        alertSource = AlertSource.valueOf(in.readString());
        // Booleans travel as 1 or 0 ints; any other value reads as false.
        enabled = in.readInt() == 1;
        callAlertMode = CallAlertMode.valueOf(in.readString());
        ringtoneUri = in.readString();
        musicPath = in.readString();
        gradualVolume = in.readInt() == 1;
        repeatEnabled = in.readInt() == 1;
        rampEnabled = in.readInt() == 1;
        duration = in.readInt();
        rampSeconds = in.readInt();
        volumePercent = in.readInt();
        dismissMethod = DismissMethod.valueOf(in.readString());
        repeatCount = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        // Writes name(), not toString(), because the constructor reads it back with valueOf. The
        // spaced display text would make valueOf throw IllegalArgumentException.
        out.writeString(alertSource.name());
        out.writeInt(enabled ? 1 : 0);
        out.writeString(callAlertMode.name());
        out.writeString(ringtoneUri);
        out.writeString(musicPath);
        out.writeInt(gradualVolume ? 1 : 0);
        out.writeInt(repeatEnabled ? 1 : 0);
        out.writeInt(rampEnabled ? 1 : 0);
        out.writeInt(duration);
        out.writeInt(rampSeconds);
        out.writeInt(volumePercent);
        out.writeString(dismissMethod.name());
        out.writeInt(repeatCount);
    }
}
