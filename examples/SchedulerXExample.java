/*
 * Starts a scheduler with a thread pool size of 2 and a listener that prints each run's start time
 * and any failure. It adds a cron job, an interval job and a job with no timer that runs once
 * straight away, then lets them run for ten seconds. It then prints the run and failure counts
 * from the two timed jobs' trackers and stops the scheduler.
 */
import java.util.Date;

import org.gardavan.timerx.scheduler.SchedulerX;
import org.gardavan.timerx.scheduler.TimerJob;
import org.gardavan.timerx.scheduler.TimerJobListener;

/**
 * Runs a job on a cron timer, one on an interval timer and one once, then prints what their trackers counted.
 */
public class SchedulerXExample {

	public static void main(String[] args) throws InterruptedException {
		SchedulerX schedulerX = new SchedulerX(600);
		schedulerX.setThreadPoolSize(2);
		schedulerX.setTimerJobListener(new TimerJobListener() {
			public void beforeExecution(TimerJob timerJob) {
			}

			// e is null when the run succeeded, so only failed runs get the " and failed" suffix.
			public void afterExecution(Date startExecutionTime, TimerJob timerJob, Throwable e) {
				System.out.printf("%tT %s ran%s%n", startExecutionTime, timerJob.getName(),
						e == null ? "" : " and failed: " + e);
			}

			public void onStopped(TimerJob timerJob) {
				System.out.println(timerJob.getName() + " stopped");
			}
		});
		TimerJob cronJob = new TimerJob("cron", "c(*/2 * * * * ?)", () -> { });
		TimerJob intervalJob = new TimerJob("interval", "i(3)", () -> { });
		schedulerX.start();
		schedulerX.addJob(cronJob);
		schedulerX.addJob(intervalJob);
		schedulerX.addJob(new TimerJob("once", null, () -> System.out.println("once ran at once")));
		Thread.sleep(10000);
		for (TimerJob timerJob : new TimerJob[] { cronJob, intervalJob }) {
			System.out.printf("%s: running times %d, failed times %d%n", timerJob.getName(),
					timerJob.getJobRunningTracker().getRunningTimes(),
					timerJob.getJobRunningTracker().getFailedTimes());
		}
		schedulerX.stop();
	}
}
