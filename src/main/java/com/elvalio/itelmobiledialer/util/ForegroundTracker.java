package com.elvalio.itelmobiledialer.util;

/**
 * Keeps whether the app is in the foreground: a screen resuming brings it there, the user leaving
 * a screen takes it away.
 */
public final class ForegroundTracker
{
    private static volatile boolean inForeground;

    private ForegroundTracker()
    {
    }

    public static void onActivityResumed()
    {
        inForeground = true;
    }

    public static void onUserLeaving()
    {
        inForeground = false;
    }

    public static boolean isInForeground()
    {
        return inForeground;
    }
}
