package org.gardavan.timerx.scheduler;

/**
 * Outcome of the latest run; SUCCESS before any run fails.
 */
public enum TimerJobRunState {
	SUCCESS, FAILURE
}
