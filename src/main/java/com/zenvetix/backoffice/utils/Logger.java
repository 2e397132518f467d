/*
 * Wraps android.util.Log under one fixed tag, breaking each message into pieces of at most 1000
 * characters and logging each piece separately. All output is gated on DEBUG, a compile-time false
 * constant, so as written every public method returns without logging.
 */
package com.zenvetix.backoffice.utils;

import android.util.Log;

import java.util.ArrayList;

/**
 * Class Logger.
 */
public class Logger
{
    /** TAG for Backoffice. */
    private static final String TAG = "backoffice";

    /** True - if want to Log. */
    private static final boolean DEBUG = false;

    /**
     * Log.i - info.
     */
    public static void i(String line)
    {
        if (DEBUG)
        {
            for (String s : splitString(line))
            {
                Log.i(TAG, s);
            }
        }
    }

    /**
     * Log.d - logging.
     */
    public static void d()
    {
        // Logs a single newline, which splits into one chunk of one character.
        d("\n");
    }

    /**
     * Log.d - logging.
     */
    public static void d(String line)
    {
        if (DEBUG)
        {
            for (String s : splitString(line))
            {
                Log.d(TAG, s);
            }
        }
    }

    /**
     * Log.e - error.
     */
    public static void e(String line)
    {
        if (DEBUG)
        {
            for (String s : splitString(line))
            {
                Log.e(TAG, s);
            }
        }
    }

    /**
     * Log.e - error.
     */
    public static void e(String line, Throwable error)
    {
        if (DEBUG)
        {
            for (String s : splitString(line))
            {
                Log.e(TAG, s, error);
            }
        }
    }

    /**
     * Split a string into chunks of at most maxChars characters.
     */
    private static ArrayList<String> splitString(String text, int maxChars)
    {
        // Null text yields a single fixed message; empty text yields an empty list, so nothing is
        // logged at all.
        ArrayList<String> list = new ArrayList<String>();

        if (text != null)
        {
            int remaining = text.length();
            int start = 0;
            int end;

            // Walks the text in maxChars steps: for 2500 characters and a limit of 1000 this
            // yields slices 0-1000, 1000-2000 and 2000-2500, and an exact multiple such as 2000
            // stops with remaining at zero after two full slices.
            while (remaining != 0)
            {
                if (remaining >= maxChars)
                {
                    remaining -= maxChars;
                    end = start + maxChars;
                }
                else
                {
                    end = text.length();
                    remaining = 0;
                }

                list.add(text.substring(start, end));

                start = end;
            }
        }
        else
        {
            list.add("You want to Log.d (*null*)!");
        }

        return list;
    }

    /**
     * Split a string into chunks of at most 1000 characters.
     */
    private static ArrayList<String> splitString(String text)
    {
        return Logger.splitString(text, 1000);
    }
}
