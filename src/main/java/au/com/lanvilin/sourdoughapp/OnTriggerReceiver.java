/*
 * The receiver matches the broadcast action against the package name plus a suffix. For an alarm
 * it rebuilds the trigger from a marshalled byte array and forwards it to ActivityTriggerAlarm in
 * a command bundle. For the countdown timer it opens ActivityClock with a flag set. Every action
 * is logged, and any other action does nothing further.
 */
package au.com.lanvilin.sourdoughapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Receives the alarm broadcasts that Alarm.scheduleAlarm and ActivityClock set, and starts the
 * activity that handles each.
 */
public class OnTriggerReceiver extends BroadcastReceiver {

    private static final BreadUtils.LogMessage logTag = new BreadUtils.LogMessage("ON_TRIG_RCV_001", "{0}");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BreadUtils.AppLog.log(logTag, "received: " + action);

        if ((context.getPackageName() + ".alarmTrigger").equals(action)) {
            // The trigger comes as a marshalled parcel, which is empty when there was no trigger.
            byte[] data = intent.getByteArrayExtra("alarmTriggerObject");
            if (data == null || data.length == 0) {
                BreadUtils.AppLog.log(logTag, "no alarm trigger in the broadcast.");
                return;
            }
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // CREATOR reads from the start.
            parcel.setDataPosition(0);
            Alarm.AlarmTrigger trigger = Alarm.AlarmTrigger.CREATOR.createFromParcel(parcel);
            // The parcel goes back to the pool once the trigger has been built from it.
            parcel.recycle();

            // The same command shape that ActivityTriggerAlarm.handleIntent reads.
            Intent i = new Intent(context, ActivityTriggerAlarm.class);
            Bundle b = new Bundle();
            b.putString("alertServiceCommand", AlertService.AlertCommand.triggerAlarm.name());
            b.putParcelable("alarmTriggerObject", trigger);
            i.putExtra("alertServiceCommand", b);
            // A receiver's Context is not an activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        else if ((context.getPackageName() + "countdownTimerTrigger").equals(action)) {
            Intent i = new Intent(context, ActivityClock.class);
            i.putExtra("countdownTimerTriggered", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
