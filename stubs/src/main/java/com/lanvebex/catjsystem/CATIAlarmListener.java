// Stand-in for the platform's CATIAlarmListener: called once when its alarm goes off.
package com.lanvebex.catjsystem;

public interface CATIAlarmListener
{
    void alarm();
}
