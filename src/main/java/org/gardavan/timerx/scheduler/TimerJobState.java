package org.gardavan.timerx.scheduler;

/**
 * RUNNING until removal. removeJob(name) sets STOPPED; the timer sets EXPIRED or ABNORMAL.
 */
public enum TimerJobState {
	RUNNING, STOPPED, EXPIRED, ABNORMAL
}
