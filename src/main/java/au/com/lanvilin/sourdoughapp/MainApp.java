/*
 * A static app mode is set from the stored trace setting when the process starts, and setAppMode
 * can change it later. It is read through isApprenticeMode.
 */
package au.com.lanvilin.sourdoughapp;

import android.app.Application;

/**
 * The application: holds the app mode that decides whether AppLog writes the trace log.
 */
public class MainApp extends Application {

    // 0 is normal mode, 1 is apprentice mode (trace on)
    private static int appMode = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The stored trace setting is applied at each start.
        setAppMode(ActivitySettings.getTraceSetting(this));
    }

    /**
     * @param mode - the trace list value, 0 off or 1 on
     */
    public static void setAppMode(int mode) {
        // Any value other than 1 counts as trace off.
        appMode = mode;
    }

    /**
     * @return true when the trace is on, so AppLog writes to the log file
     */
    public static boolean isApprenticeMode() {
        return appMode == 1;
    }
}
