/*
 * Thin static wrappers that send each message to the Android log under one tag, at debug, info,
 * warning or error level.
 */
package com.solbetra.notifications;

import android.util.Log;

public class Logger
{
    /**
     * NotificationsTest reads logs under this exact tag, so renaming it breaks that check.
     */
    private static final String TAG = "Notifications";

    public static void Log(String message)
    {
        Log.d(TAG, message);
    }

    public static void LogInfo(String message)
    {
        Log.i(TAG, message);
    }

    public static void LogWarning(String message)
    {
        Log.w(TAG, message);
    }

    public static void LogError(String message)
    {
        Log.e(TAG, message);
    }
}
