/*
 * Holds the per-job run statistics that the scheduler updates after each execution; Gson
 * serialises the fields marked @Expose. The add methods are synchronized because runs of one job
 * can finish concurrently on pool threads, while the plain setters and getters are not
 * synchronized.
 */
package org.gardavan.timerx.scheduler;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

public class TimerJobRunningTrackInfo implements Serializable, Cloneable {
	@Expose
	private TimerJobState jobState = TimerJobState.RUNNING;
	@Expose
	private int runningTimes = 0;
	@Expose
	private int failedTimes = 0;
	@Expose
	private int maxRunningParallels = 0;
	@Expose
	private TimerJobRunState lastRunState = TimerJobRunState.SUCCESS;
	@Expose
	private Date lastSuccessTime;
	@Expose
	private Date lastFailureTime;
	@Expose
	private String failureMessage;

	public TimerJobState getJobState() {
		return jobState;
	}

	public void setJobState(TimerJobState jobState) {
		this.jobState = jobState;
	}

	public int getFailedTimes() {
		return failedTimes;
	}

	/**
	 * A failure also counts as a run, so runningTimes counts every completion and failedTimes is a
	 * subset of it.
	 */
	public synchronized void addFailedTimes(String failureMessage) {
		this.failedTimes++;
		this.runningTimes++;
		this.lastFailureTime = new Date();
		this.lastRunState = TimerJobRunState.FAILURE;
		this.failureMessage = failureMessage;
	}

	public int getRunningTimes() {
		return runningTimes;
	}

	public synchronized void addRunningTimes() {
		this.runningTimes++;
		this.lastSuccessTime = new Date();
		this.lastRunState = TimerJobRunState.SUCCESS;
	}

	public int getMaxRunningParallels() {
		return maxRunningParallels;
	}

	/**
	 * Keeps the highest value seen and ignores smaller ones.
	 */
	public void setMaxRunningParallels(int maxRunningParallels) {
		if (this.maxRunningParallels > maxRunningParallels) {
			return;
		}
		this.maxRunningParallels = maxRunningParallels;
	}

	public TimerJobRunState getLastRunState() {
		return lastRunState;
	}

	public Date getLastSuccessTime() {
		return lastSuccessTime;
	}

	public Date getLastFailureTime() {
		return lastFailureTime;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	/**
	 * Resets counters and state to their defaults, while maxRunningParallels keeps its peak value.
	 */
	public void clear() {
		this.jobState = TimerJobState.RUNNING;
		this.failedTimes = 0;
		this.failureMessage = null;
		this.lastFailureTime = null;
		this.lastRunState = TimerJobRunState.SUCCESS;
		this.lastSuccessTime = null;
		this.runningTimes = 0;
	}
}
