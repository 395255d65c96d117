package org.gardavan.timerx.scheduler;

import java.util.Date;

/**
 * Callbacks run on scheduler threads. Whatever they throw is logged and dropped.
 */
public interface TimerJobListener {
	void beforeExecution(TimerJob timerJob);

	void afterExecution(Date startExecutionTime, TimerJob timerJob, Throwable e);

	void onStopped(TimerJob timerJob);
}
