/*
 * Tracks whether the app has left the foreground with a delayed flag: startActivityTransitionTimer
 * schedules wasInBackground to become true after 1500 ms, and stopActivityTransitionTimer cancels
 * that and sets it false. A stop within 1500 ms of a start therefore leaves the flag false.
 */
package com.norrilin.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundStateListener {

    private static BackgroundStateListener instance;
    /**
     * Volatile because the TimerTask writes it on the Timer's own thread while other threads read
     * it; it reads true until the first stop.
     */
    public volatile boolean wasInBackground = true;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1500;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    private BackgroundStateListener() {
    }

    public static BackgroundStateListener getInstance() {
        if (instance == null)
            instance = new BackgroundStateListener();
        return instance;
    }

    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                wasInBackground = true;
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);

    }

    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null)
            mActivityTransitionTimerTask.cancel();
        if (mActivityTransitionTimer != null)
            mActivityTransitionTimer.cancel();
        wasInBackground = false;
    }
}
