/*
 * Wraps a TimerJob with mutable per-job state: how many runs currently hold a slot, and how many
 * failures have come in a row. alloc and release take and return slots, and afterExecution
 * releases a slot after each run and updates the job's tracker. isDisabled tells the timer
 * listener when failures in a row pass the job's retry limit.
 */
package org.gardavan.timerx.scheduler;

import org.gardavan.base.interfaces.Assignable;
import org.gardavan.lang.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TimerRunningJob implements Assignable {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected TimerJob timerJob;

    protected int parallelCount = 0;
    /**
     * Starts at -1 and rises by one per failure; a success resets it, so it equals the failures in
     * a row minus one.
     */
    private int failureRetries = -1;

    public TimerRunningJob(TimerJob timerJob) {
	this.timerJob = timerJob;
    }

    public TimerJob getTimerJob() {
	return timerJob;
    }

    /**
     * With a cap, grants a slot only while fewer than parallels runs hold one: with parallels 2,
     * the first two calls succeed and the third fails until a release. With no cap, the
     * DispatchDecisioner decides.
     */
    public synchronized boolean alloc() {
	if (timerJob.parallels != TimerJob.PARALLEL_INFINITE) {
	    if (parallelCount < timerJob.parallels) {
		parallelCount++;
		return true;
	    }
	    return false;
	} else {
	    if (timerJob.couldDispatch()) {
		parallelCount++;
		return true;
	    }
	    logger.info(String
		    .format(
			    "Timer job '%s' has been arrived parallels limit or some other reasons decieded by DispatchDecisioner!",
			    timerJob.getName()));
	    return false;
	}
    }

    public synchronized boolean release() {
	// Never goes below zero; returns false when no slot was held.
	if (parallelCount == 0) {
	    return false;
	}
	parallelCount--;
	return true;
    }

    public int alloc(int size) {
	throw new UnsupportedOperationException("");
    }

    public int release(int release) {
	throw new UnsupportedOperationException("");
    }

    public boolean isDisabled() {
	if (timerJob.maxFailureRetries == TimerJob.RETRY_INFINITE)
	    return false;
	// Example: with maxFailureRetries 2, the job is disabled on the fourth failure in a row, when
	// failureRetries reaches 3.
	if (failureRetries > timerJob.maxFailureRetries) {
	    return true;
	}
	return false;
    }

    public int getParallelCount() {
	return parallelCount;
    }

    public synchronized void beforeExecution() {
	timerJob.getJobRunningTracker().setMaxRunningParallels(parallelCount);
    }

    public synchronized void afterExecution(Throwable t) {
	release();
	if (t != null) {
	    failureRetries++;
	    timerJob.getJobRunningTracker().addFailedTimes(ExceptionUtils.stackTrace2String(t));
	} else {
	    failureRetries = -1;
	    timerJob.getJobRunningTracker().addRunningTimes();
	}
    }
}
