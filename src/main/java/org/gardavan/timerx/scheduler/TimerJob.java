/*
 * Describes a named job: the work to run, an optional timer expression, a parallel limit, an
 * expiry time, a failure-retry limit and an optional DispatchDecisioner. SchedulerX and
 * TimerRunningJob read these fields directly, and the job owns a tracker that collects its run
 * statistics. Equality and hashing use only the name, which matches the scheduler's name-keyed
 * map.
 */
package org.gardavan.timerx.scheduler;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.lang.TaggerUnit;

public class TimerJob extends TaggerUnit<Serializable> {
	/**
	 * 0 means no cap on concurrent runs, and -1 below means no limit on failures in a row.
	 */
	public static final int PARALLEL_INFINITE = 0;
	public static final int RETRY_INFINITE = -1;
	protected String name;
	/**
	 * Timer expression handed to TimerX; null makes addJob run the work once immediately.
	 */
	protected String timer;
	protected Runnable work;
	protected int parallels = PARALLEL_INFINITE;
	protected Date expirationTime;
	protected int maxFailureRetries = RETRY_INFINITE;
	protected DispatchDecisioner dispatchDecisioner;
	protected TimerJobRunningTrackInfo jobRunningTracker = new TimerJobRunningTrackInfo();

	public TimerJob(String name, String timer, Runnable work) {
		Validate.notEmpty(name, "name is empty!");
		Validate.notNull(work, "work is null!");
		this.name = name;
		this.timer = timer;
		this.work = work;
	}

	public String getName() {
		return name;
	}

	public String getTimer() {
		return timer;
	}

	public Runnable getWork() {
		return work;
	}

	public int getParallels() {
		return parallels;
	}

	/**
	 * Negative values become PARALLEL_INFINITE (0).
	 */
	public void setParallels(int parallels) {
		if (parallels < 0) {
			parallels = PARALLEL_INFINITE;
		}
		this.parallels = parallels;
	}

	public boolean isExpired() {
		if (expirationTime == null) {
			return false;
		}
		// A job expires only strictly after expirationTime; a null expiry means it never expires.
		if (System.currentTimeMillis() > expirationTime.getTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Consulted only when parallels is unlimited; with no decisioner, every dispatch is allowed.
	 */
	protected boolean couldDispatch() {
		if (dispatchDecisioner != null) {
			return dispatchDecisioner.couldDispatch(this);
		}
		return true;
	}

	public Date getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}

	public int getMaxFailureRetries() {
		return maxFailureRetries;
	}

	public void setMaxFailureRetries(int maxFailureRetries) {
		// Any value below -1 is clamped to RETRY_INFINITE.
		if (maxFailureRetries < RETRY_INFINITE) {
			maxFailureRetries = RETRY_INFINITE;
		}
		this.maxFailureRetries = maxFailureRetries;
	}

	public void setDispatchDecisioner(DispatchDecisioner dispatchDecisioner) {
		this.dispatchDecisioner = dispatchDecisioner;
	}

	public TimerJobRunningTrackInfo getJobRunningTracker() {
		return jobRunningTracker;
	}

	public void setJobRunningTracker(
			TimerJobRunningTrackInfo jobRunningTracker) {
		// A null argument is ignored, so the tracker stays non-null.
		if (jobRunningTracker == null) {
			return;
		}
		this.jobRunningTracker = jobRunningTracker;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TimerJob) {
			TimerJob timerJob = (TimerJob) obj;
			return name.equals(timerJob.name);
		}
		return false;
	}
}
