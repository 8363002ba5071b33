// Stand-in for the platform's CATAlarmManager: one-shot alarms on a daemon java.util.Timer.
package com.lanvebex.catjsystem;

import java.util.Timer;
import java.util.TimerTask;

public class CATAlarmManager
{
    private static final CATAlarmManager instance = new CATAlarmManager();

    private final Timer timer = new Timer("CATAlarmManager", true);

    private CATAlarmManager()
    {
    }

    public static CATAlarmManager getInstance()
    {
        return instance;
    }

    public void create(long delayMillis, CATIAlarmListener l)
    {
        timer.schedule(new TimerTask() {
            public void run()
            {
                try {
                    l.alarm();
                } catch (RuntimeException e) {
                    // a failing listener must not stop the timer of all the others
                    e.printStackTrace();
                }
            }
        }, Math.max(0, delayMillis));
    }
}
