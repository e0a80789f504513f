package au.com.lanvilin.sourdoughapp;

import android.content.Context;
import android.os.PowerManager;

class WakeLockHelper {

  private final static BreadUtils.LogMessage acquiredMessage = new BreadUtils.LogMessage("WAKE_LOCK___001", "Wake lock --> acquired for {0}.");
  private final static BreadUtils.LogMessage releasedMessage = new BreadUtils.LogMessage("WAKE_LOCK___002", "Wake lock <-- released.");

  // the single wake lock held while alarms are running
  private static PowerManager.WakeLock wakeLock = null; // singleton

  /**
   * Acquires a PARTIAL Wake Lock, keeping the processor running, if one isn't already held.
   *
   * @param context-owning context
   */
  static synchronized void acquireWakeLock(Context context) {
    // Calls made while a lock is held do nothing, so acquires never stack and a single release
    // frees the lock.
    if (wakeLock == null) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "alarmTriggerObject");
      wakeLock.acquire(); // released by releaseWakeLock()
      BreadUtils.AppLog.log(acquiredMessage, new Object[]{context.getPackageName()});
    }
  }

  /**
   * Releases the wake lock, which must currently be held. Sets the wake lock
   * variable to null so that the method {@link #acquireWakeLock(android.content.Context)} can be called to get a new lock.
   */
  static synchronized void releaseWakeLock() {
    // A lock must be held; calling this with none throws NullPointerException on wakeLock.
    wakeLock.release();
    wakeLock = null;
    BreadUtils.AppLog.logMessage(releasedMessage);
  }
}
