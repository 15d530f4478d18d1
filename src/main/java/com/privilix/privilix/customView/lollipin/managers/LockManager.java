package com.privilix.privilix.customView.lollipin.managers;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the app's passcode lock. The Application enables it at start and again after sign-in; the
 * screens read it to decide whether to open the lock screen, and start that screen themselves.
 */
public class LockManager {

    private static LockManager instance;

    private AppLock appLock;

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /**
     * Binds the lock to the application's storage. lockActivity is the screen that asks for the
     * passcode; the callers start it with its "type" extra.
     */
    public void enableAppLock(Context context, Class<? extends Activity> lockActivity) {
        appLock = new AppLock(context.getApplicationContext());
    }

    /**
     * Without a session there is nothing to lock: the stored passcode is removed, so the next
     * sign-in starts without one.
     */
    public void disableAppLock() {
        if (appLock != null) {
            appLock.setPasscode(null);
        }
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
