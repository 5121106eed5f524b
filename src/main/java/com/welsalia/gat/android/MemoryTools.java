/*
 * Tells callers, through one shared instance, whether the device is short of memory, by asking the
 * ActivityManager for its current MemoryInfo.
 */
package com.welsalia.gat.android;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryTools
{
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final MemoryTools instance = new MemoryTools();

    public static MemoryTools getInstance()
    {
        return instance;
    }

    /** False while the system reports that it is low on memory. */
    public boolean isMemoryEnough(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // getMemoryInfo fills the object in place; lowMemory is the system's own flag that
        // available memory is at or below its threshold.
        return !memoryInfo.lowMemory;
    }
}
