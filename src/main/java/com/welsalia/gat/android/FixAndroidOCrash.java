package com.welsalia.gat.android;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** On Android 8.0/8.1 the finalizer watchdog kills the game with a TimeoutException when a finalize() is slow. */
public class FixAndroidOCrash
{
    /** Stops the finalizer watchdog; true when nothing is left to fix, false when reflection fails. */
    public static boolean TryFix(boolean onlyOnAndroidO)
    {
        // Only API 26 and 27 (O and O_MR1) are touched when restricted; any other level counts as
        // nothing left to fix.
        if (onlyOnAndroidO && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1))
        {
            return true;
        }

        try
        {
            Class<?> watchdogClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field instanceField = watchdogClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            // stop() is declared on the watchdog's superclass, so looking it up on the watchdog
            // class itself would not find it.
            Method stop = watchdogClass.getSuperclass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(instanceField.get(null));
            return true;
        }
        catch (Throwable e)
        {
            // Any Throwable, including a missing class or field on this system image, ends as
            // false.
            return false;
        }
    }
}
