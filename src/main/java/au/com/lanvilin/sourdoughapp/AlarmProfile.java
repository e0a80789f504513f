/*
 * Holds the settings of one alarm profile and carries them between Android components as a
 * Parcelable. Three enums list the choices for sound source, dismissal and in-call behaviour.
 * Setters store values as given, while several getters derive what callers see from linked flags,
 * so a stored value and a reported value can differ. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because a Parcel keeps no field names.
 */
package au.com.lanvilin.sourdoughapp;

import android.media.RingtoneManager;
import android.os.Parcel;
import android.os.Parcelable;

public class AlarmProfile implements Parcelable {
    /**
     * isDefaultProfile compares id with this value, so a profile from createDefault keeps id -1
     * and reports false until setId gives it this id.
     */
    public static long DEFAULT_ID = 1; // default profile id

    /**
     * In each of the three enums, parse and toString swap spaces and underscores, so the display
     * text of a constant parses back to that same constant.
     */
    public enum AlertSource {
        Ringtone, Silent, Music;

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

        /**
         * For example, "Soft in call alert sound" becomes Soft_in_call_alert_sound. Text that
         * matches no constant makes valueOf throw IllegalArgumentException.
         */
        public static CallAlertMode parse(String name) {
            return valueOf(name.replace(' ', '_'));
        }

        @Override
        public String toString() {
            return name().replace('_', ' ');
        }
    }

    /**
     * The result carries the field defaults below, including id -1.
     */
    public static AlarmProfile createDefault() {
        return new AlarmProfile();
    }

    /**
     * getCrescendoDuration reports this value in place of any stored duration below 10 while
     * crescendo is on.
     */
    private static int DEFAULT_DURATION = 60;
    private long id = -1;
    private String name = "Default alarm profile";

    private AlertSource alertSource = AlertSource.Ringtone;
    private boolean alertWhenSilent = true;
    private CallAlertMode callAlertMode = CallAlertMode.Soft_in_call_alert_sound;
    /**
     * This initializer runs on every construction, including the Parcel constructor, whose body
     * then overwrites it with the parcelled value.
     */
    private String ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
    /**
     * getAlertUri returns this path only when alertSource is Music.
     */
    private String musicPath = ""; // Path of music alert file
    private boolean vibrate = false;
    private boolean crescendo = true;
    private boolean lightFade = false;
    private int crescendoDuration = DEFAULT_DURATION;
    private int lightFadeDuration = 15;
    private int volumePercent = 100;
    private DismissMethod dismissMethod = DismissMethod.On_Screen_Button;
    /**
     * Any negative value makes isDismissedWhenSoundEnds return true, and getAutoDismissDelay
     * reports such a value as -1.
     */
    private int autoDismissDelay = 0;


    public boolean getLightFade() {
        return lightFade;
    }

    public void setLightFade(boolean lightFade) {
        this.lightFade = lightFade;
    }

    /**
     * Reports 0 while the light fade is off but keeps the stored seconds, so re-enabling restores the
     * previous value.
     */
    public int getLightFadeDuration() {
        return lightFade ? lightFadeDuration : 0;
    }

    public void setLightFadeDuration(int lightFadeDuration) {
        this.lightFadeDuration = lightFadeDuration;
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
     * Any negative delay is reported as -1, the marker checked by isDismissedWhenSoundEnds, so -5
     * reads back as -1.
     */
    public int getAutoDismissDelay() {
        return autoDismissDelay < 0 ? -1 : autoDismissDelay;
    }

    public void setAutoDismissDelay(int autoDismissDelay) {
        this.autoDismissDelay = autoDismissDelay;
    }

    /**
     * Returns 0 whenever crescendo is off. Stored values below 10 fall back to DEFAULT_DURATION, so 5
     * gives 60 while 10 stays 10.
     */
    public int getCrescendoDuration() {
        return crescendo ? (crescendoDuration < 10 ? DEFAULT_DURATION : crescendoDuration) : 0;
    }

    public void setCrescendoDuration(int crescendoDuration) {
        this.crescendoDuration = crescendoDuration;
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

    public String getAlertUri() {
        // Silent and Ringtone both yield ringtoneUri, and only Music yields musicPath.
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

    public boolean getAlertWhenSilent() {
        return alertWhenSilent;
    }

    public void setAlertWhenSilent(boolean alertWhenSilent) {
        this.alertWhenSilent = alertWhenSilent;
    }

    public boolean getCrescendo() {
        return crescendo;
    }

    public void setCrescendo(boolean crescendo) {
        this.crescendo = crescendo;
    }

    public boolean isDismissedWhenSoundEnds() {
        // This reads the raw field, so any negative value counts here, just as getAutoDismissDelay
        // treats it.
        return autoDismissDelay < 0;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public AlarmProfile() {
    }

    public String toString() {
        // Only the name is returned, so two profiles with the same name print alike.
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
     * Each field is read in the order writeToParcel writes it, and a mismatch would shift every
     * later value. Enums come back through valueOf on the raw constant name, not through parse. A
     * boolean reads as true only when its int is 1.
     */
    public AlarmProfile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        alertSource = AlertSource.valueOf(in.readString());
        alertWhenSilent = in.readInt() == 1;
        callAlertMode = CallAlertMode.valueOf(in.readString());
        ringtoneUri = in.readString();
        musicPath = in.readString();
        vibrate = in.readInt() == 1;
        crescendo = in.readInt() == 1;
        lightFade = in.readInt() == 1;
        crescendoDuration = in.readInt();
        lightFadeDuration = in.readInt();
        volumePercent = in.readInt();
        dismissMethod = DismissMethod.valueOf(in.readString());
        autoDismissDelay = in.readInt();
    }

    /**
     * Returns 0 because the profile holds only primitives and strings, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The raw stored fields are written, not the getter results. A crescendo duration of 5, or
     * light fade seconds kept while the fade is off, therefore arrive unchanged on the other side.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(alertSource.name());
        out.writeInt(alertWhenSilent ? 1 : 0);
        out.writeString(callAlertMode.name());
        out.writeString(ringtoneUri);
        out.writeString(musicPath);
        out.writeInt(vibrate ? 1 : 0);
        out.writeInt(crescendo ? 1 : 0);
        out.writeInt(lightFade ? 1 : 0);
        out.writeInt(crescendoDuration);
        out.writeInt(lightFadeDuration);
        out.writeInt(volumePercent);
        out.writeString(dismissMethod.name());
        out.writeInt(autoDismissDelay);
    }
}
