/*
 * Lets a job veto a dispatch when it has no parallel limit.
 */
package org.gardavan.timerx.scheduler;

public interface DispatchDecisioner {
    boolean couldDispatch(TimerJob timerJob);
}
