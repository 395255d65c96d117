/*
 * Schedules named jobs on a TimerX and runs them on a thread pool. addJob registers each timed
 * job's TimerRunningJob with both the timer and a name-keyed map. When a timer fires,
 * InnerTimerListener either removes the job (expired, or too many failures in a row) or passes it
 * to dispatch. dispatch wraps the job in a RunningWrapper and submits it to the pool. The wrapper
 * runs the work, updates the job's tracker and calls the user listener through
 * InnerTimerJobListener. The map and the start/stop state are guarded by the instance lock.
 */
package org.gardavan.timerx.scheduler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.gardavan.timerx.timer.TimerListener;
import org.gardavan.timerx.timer.TimerX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerX {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Core pool size, set from the processor count in the constructors: 8 cores give 4 core
	 * threads and a maximum of 32, while 2 cores give 1 and 8.
	 */
	protected int threadPoolSize = 0;
	protected int maxThreadPoolSize = 0;
	/**
	 * Stored in milliseconds, but the public getter and setter use seconds, so
	 * setThreadKeepAliveTime(30) stores 30000.
	 */
	protected int threadKeepAliveTime = 10 * 1000;
	protected ThreadPoolExecutor threadPoolExecutor;
	protected TimerX timerX;
	/**
	 * Keyed by job name; holds only timer-driven jobs, never one-shot jobs added without a timer.
	 */
	protected Map<String, TimerRunningJob> timerJobMap = new HashMap<>();
	protected boolean started = false;
	/**
	 * Running sum, sample timestamp and sample count used by optimizeThreadPoolSize to average
	 * active threads over six samples.
	 */
	protected int sumActiveCount = 0;
	protected long lastCheckTime = 0L;
	protected int checkedTimes = 0;
	protected InnerTimerJobListener timerJobListener = new InnerTimerJobListener();

	public SchedulerX() {
		timerX = new TimerX(1000);
		timerX.setTimerListener(new InnerTimerListener());
		int coreCount = Runtime.getRuntime().availableProcessors();
		threadPoolSize = coreCount > 2 ? coreCount / 2 : 1;
		maxThreadPoolSize = coreCount * 4;
	}

	public SchedulerX(int ticker) {
		timerX = new TimerX(ticker);
		timerX.setTimerListener(new InnerTimerListener());
		int coreCount = Runtime.getRuntime().availableProcessors();
		threadPoolSize = coreCount > 2 ? coreCount / 2 : 1;
		maxThreadPoolSize = coreCount * 4;
	}

	public synchronized void start() {
		if (!started) {
			timerX.start();
			// A SynchronousQueue holds no tasks, so once maxThreadPoolSize threads are busy,
			// execute rejects a task instead of queuing it.
			threadPoolExecutor = new ThreadPoolExecutor(threadPoolSize,
					maxThreadPoolSize, threadKeepAliveTime,
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
			started = true;
		}
	}

	public synchronized void stop() {
		if (started) {
			timerX.stop();
			// shutdown lets work already submitted finish but accepts no new tasks.
			threadPoolExecutor.shutdown();
			threadPoolExecutor = null;
			started = false;
		}
	}

	/**
	 * Rejects a duplicate name or an already expired job by returning false. A job with a null
	 * timer runs once at once and is not stored, so it can't later be triggered or removed; that
	 * path needs start() first. Timed jobs may be added before start.
	 */
	public synchronized boolean addJob(TimerJob timerJob) {
		if (timerJobMap.get(timerJob.getName()) != null) {
			return false;
		}
		if (timerJob.isExpired()) {
			return false;
		}
		String timer = timerJob.getTimer();
		if (timer == null) {
			if (started) {
				threadPoolExecutor.execute(timerJob.getWork());
				return true;
			}
			throw new IllegalStateException("ScheduleX is stopped!");
		} else {
			TimerRunningJob runningJob = new TimerRunningJob(timerJob);
			timerX.addTimer(timer, runningJob);
			timerJobMap.put(timerJob.getName(), runningJob);
			return true;
		}
	}

	/**
	 * Runs a registered job outside its timer, but only if alloc grants a parallel slot; an
	 * unknown name gives false.
	 */
	public synchronized boolean trigger(String name) {
		TimerRunningJob runningJob = timerJobMap.get(name);
		if (runningJob == null) {
			return false;
		}
		if (runningJob.alloc()) {
			return dispatch(runningJob);
		}
		return false;
	}

	protected boolean dispatch(TimerRunningJob runningJob) {
		try {
			// A rejection from a saturated pool lands in the catch, which gives back the slot
			// taken for this run.
			threadPoolExecutor.execute(new RunningWrapper(runningJob));
		} catch (Throwable t) {
			runningJob.release();
		}
		return true;
	}

	protected void optimizeThreadPoolSize() {
		// Samples at most once per keep-alive period and counts a sample only while more threads
		// than the core size are active; any quieter sample resets the average. Example: six
		// samples of 6, 8, 8, 10, 6 and 10 active threads sum to 48, giving a new core size of 8.
		if ((System.currentTimeMillis() - lastCheckTime) > threadKeepAliveTime) {
			if (threadPoolExecutor.getActiveCount() > threadPoolSize) {
				sumActiveCount += threadPoolExecutor.getActiveCount();
				lastCheckTime = System.currentTimeMillis();
				checkedTimes++;
				if (checkedTimes == 6) {
					threadPoolSize = sumActiveCount / 6;
					threadPoolExecutor.setCorePoolSize(threadPoolSize);
					checkedTimes = 0;
				}
			} else {
				sumActiveCount = 0;
				checkedTimes = 0;
			}
		}
	}

	public synchronized boolean contains(String name) {
		Validate.notEmpty(name, "name is empty!");
		if (timerJobMap.get(name) != null) {
			return true;
		}
		return false;
	}

	public TimerJob removeJob(String name) {
		return removeJob(name, TimerJobState.STOPPED);
	}

	/**
	 * Unregisters the timer, marks the tracker with the given state and notifies the listener;
	 * returns null for an unknown name.
	 */
	public synchronized TimerJob removeJob(String name, TimerJobState jobState) {
		TimerRunningJob runningJob = timerJobMap.remove(name);
		if (runningJob == null) {
			return null;
		}
		timerX.removeTimer(runningJob);
		runningJob.getTimerJob().getJobRunningTracker().setJobState(jobState);
		timerJobListener.onStopped(runningJob.getTimerJob());
		return runningJob.timerJob;
	}

	protected synchronized TimerRunningJob getRunningJob(String name) {
		return timerJobMap.get(name);
	}

	public void setTimerJobListener(TimerJobListener timerJobListener) {
		// Replaces the delegate inside the wrapper listener, not the wrapper itself, so the
		// error-catching layer stays in place.
		this.timerJobListener.timerJobListener = timerJobListener;
	}

	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	public void setThreadPoolSize(int threadPoolSize) {
		Validate.isTrue(threadPoolSize > 0,
				"Thread pool's size should be more than 0!");
		this.threadPoolSize = threadPoolSize;
		// Also resets the maximum to four times the core size, so call setMaxThreadPoolSize after
		// this method.
		this.maxThreadPoolSize = threadPoolSize * 4;
	}

	public int getThreadKeepAliveTime() {
		return threadKeepAliveTime / 1000;
	}

	public void setThreadKeepAliveTime(int threadKeepAliveTime) {
		Validate.isTrue(threadKeepAliveTime > 0,
				"The keep alive time should be more than 0!");
		this.threadKeepAliveTime = threadKeepAliveTime * 1000;
	}

	public int getMaxThreadPoolSize() {
        return maxThreadPoolSize;
    }

    public void setMaxThreadPoolSize(int maxThreadPoolSize) {
        // The new maximum must exceed the current core size.
        Validate.isTrue(maxThreadPoolSize > threadPoolSize,
                "Thread pool's size should be more than threadPoolSize!");
        this.maxThreadPoolSize = maxThreadPoolSize;
    }

    protected class InnerTimerListener implements TimerListener {
		/**
		 * Receives the entities whose timers fired; each is cast back to TimerRunningJob, the only
		 * type addJob registers.
		 */
		public void onArrival(List<Object> entities) {
			for (Object entity : entities) {
				TimerRunningJob timerRunningJob = (TimerRunningJob) entity;
				if (timerRunningJob.getTimerJob().isExpired()) {
					removeJob(timerRunningJob.getTimerJob().getName(),
							TimerJobState.EXPIRED);
				} else if (timerRunningJob.isDisabled()) {
					removeJob(timerRunningJob.getTimerJob().getName(),
							TimerJobState.ABNORMAL);
				} else {
					dispatch(timerRunningJob);
				}
			}
		}
	}

	protected class RunningWrapper implements Runnable {
		protected TimerRunningJob runningJob;

		public RunningWrapper(TimerRunningJob runningJob) {
			this.runningJob = runningJob;
			// Runs on the submitting thread, so the recorded peak parallelism is the slot count at
			// submission time.
			runningJob.beforeExecution();
		}

		public void run() {
			Date startTime = null;
			Throwable e = null;
			timerJobListener.beforeExecution(runningJob.getTimerJob());
			try {
				startTime = new Date();
				runningJob.timerJob.work.run();
			} catch (Throwable t) {
				e = t;
			} finally {
				// Releases the parallel slot and updates the failure count even when the work
				// throws; the listener then gets the caught throwable, or null.
				runningJob.afterExecution(e);
				timerJobListener.afterExecution(startTime, runningJob
						.getTimerJob(), e);
			}
		}
	}

	/**
	 * Forwards to the user-supplied listener if one is set, and logs any error it throws so that
	 * error can't break a run or a removal.
	 */
	protected class InnerTimerJobListener implements TimerJobListener {
		protected TimerJobListener timerJobListener;

		public void beforeExecution(TimerJob timerJob) {
			if (timerJobListener != null) {
				try {
					timerJobListener.beforeExecution(timerJob);
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				}
			}
		}

		public void afterExecution(Date startExecutionTime, TimerJob timerJob,
				Throwable e) {
			if (timerJobListener != null) {
				try {
					timerJobListener.afterExecution(startExecutionTime,
							timerJob, e);
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				}
			}
		}

		public void onStopped(TimerJob timerJob) {
			if (timerJobListener != null) {
				try {
					timerJobListener.onStopped(timerJob);
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				}
			}
		}
	}
}
