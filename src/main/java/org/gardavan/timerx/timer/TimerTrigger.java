/*
 * Contract for one schedule: test arrival, advance the stored due time, compute a due time from a
 * base without storing it, and expose its entity.
 */
package org.gardavan.timerx.timer;

import org.gardavan.base.interfaces.Assignable;

public interface TimerTrigger {

    public boolean isArrival(long currentTime);

    public void nextExecutionTime();

    public long getNextExecutionTime(long baseTime);

    public long getNextExecutionTime();

    public Assignable getEntity();
}
