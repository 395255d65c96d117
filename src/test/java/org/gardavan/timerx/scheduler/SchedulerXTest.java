/*
 * Drives SchedulerX end to end with real threads and timers: adding, triggering and removing jobs,
 * expiry, failure retries, listener callbacks, parallel and dispatch limits, and thread pool
 * settings. Each test builds jobs around counters and latches and starts the shared scheduler. It
 * then polls with waitFor until a tracker or counter shows the expected state, and the @After
 * method stops the scheduler whatever the outcome.
 */
package org.gardavan.timerx.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class SchedulerXTest {
	/**
	 * A cron expression whose only firing lies far in the future, so a job using it runs during a
	 * test only when triggered by hand.
	 */
	private static final String NEVER = "c(0 0 0 1 1 ? 2099)";
	private SchedulerX schedulerX = new SchedulerX(550);
	/**
	 * Jobs reported through onStopped, kept in a thread-safe list because the listener may run on
	 * scheduler threads while the test reads it.
	 */
	private List<TimerJob> stopped = new CopyOnWriteArrayList<>();

	/**
	 * Stopping after every test keeps pool and timer threads from running on into the next test.
	 */
	@After
	public void stop() {
		schedulerX.stop();
	}

	/**
	 * Polls the condition every 50 ms and fails the test, naming what, if it is still false after
	 * 20 seconds.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Installs a listener that counts beforeExecution calls into before and records each job
	 * passed to afterExecution into after. When fail is set it throws from both; onStopped always
	 * appends to the shared stopped list.
	 */
	private void listen(AtomicInteger before, List<TimerJob> after, boolean fail) {
		schedulerX.setTimerJobListener(new TimerJobListener() {
			public void beforeExecution(TimerJob timerJob) {
				before.incrementAndGet();
				if (fail) {
					throw new IllegalStateException("listener fails");
				}
			}

			public void afterExecution(Date startExecutionTime, TimerJob timerJob, Throwable e) {
				assertNotNull(startExecutionTime);
				after.add(timerJob);
				if (fail) {
					throw new IllegalStateException("listener fails");
				}
			}

			public void onStopped(TimerJob timerJob) {
				stopped.add(timerJob);
			}
		});
	}

	@Test
	public void addJobRunsItsWorkOnItsTimerAndTracksTheRuns() throws InterruptedException {
		AtomicInteger runs = new AtomicInteger();
		TimerJob job = new TimerJob("job", "i(1)", runs::incrementAndGet);
		schedulerX.start();
		assertTrue(schedulerX.addJob(job));
		// A second job whose name is already registered is refused, whatever its work.
		assertFalse(schedulerX.addJob(new TimerJob("job", "i(1)", () -> { })));
		TimerJob expired = new TimerJob("expired", "i(1)", () -> { });
		// An expiration one second in the past makes addJob refuse the job and leave it
		// unregistered.
		expired.setExpirationTime(new Date(System.currentTimeMillis() - 1000));
		assertFalse(schedulerX.addJob(expired));
		assertFalse(schedulerX.contains("expired"));
		try {
			// An expression of an unknown kind makes addJob throw rather than return false.
			schedulerX.addJob(new TimerJob("invalid", "x(1)", () -> { }));
			fail("an invalid expression is accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(schedulerX.contains("invalid"));

		waitFor("three runs", () -> job.getJobRunningTracker().getRunningTimes() >= 3);
		assertTrue(runs.get() >= 3);
		assertNotNull(job.getJobRunningTracker().getLastSuccessTime());
		assertEquals(TimerJobRunState.SUCCESS, job.getJobRunningTracker().getLastRunState());
	}

	@Test
	public void aJobWithoutTimerRunsOnceAtOnceOnlyOnAStartedScheduler() throws InterruptedException {
		CountDownLatch ran = new CountDownLatch(1);
		// A job with no timer is run at once, and a scheduler that has not been started refuses it
		// with IllegalStateException.
		try {
			schedulerX.addJob(new TimerJob("once", null, ran::countDown));
			fail("a stopped scheduler runs a job");
		} catch (IllegalStateException expected) {
		}
		schedulerX.start();
		assertTrue(schedulerX.addJob(new TimerJob("once", null, ran::countDown)));
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		// Once it has run, the one-shot job is expected not to stay registered.
		assertFalse(schedulerX.contains("once"));
	}

	@Test
	public void triggerRunsARegisteredJobAtOnce() throws InterruptedException {
		CountDownLatch ran = new CountDownLatch(1);
		schedulerX.start();
		// Under NEVER the job cannot fire by itself within the test, so only trigger can release
		// the latch; an unknown name returns false.
		schedulerX.addJob(new TimerJob("job", NEVER, ran::countDown));
		assertFalse(schedulerX.trigger("missing"));
		assertTrue(schedulerX.trigger("job"));
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void removeJobStopsTheJobAndTellsTheListener() throws InterruptedException {
		AtomicInteger runs = new AtomicInteger();
		listen(new AtomicInteger(), new CopyOnWriteArrayList<>(), false);
		TimerJob job = new TimerJob("job", "i(1)", runs::incrementAndGet);
		schedulerX.start();
		schedulerX.addJob(job);
		waitFor("a run", () -> runs.get() > 0);
		assertTrue(schedulerX.contains("job"));
		assertSame(job, schedulerX.removeJob("job"));
		assertFalse(schedulerX.contains("job"));
		assertEquals(TimerJobState.STOPPED, job.getJobRunningTracker().getJobState());
		assertEquals(1, stopped.size());
		assertSame(job, stopped.get(0));
		// A second removal finds nothing, returns null and does not notify the listener again.
		assertNull(schedulerX.removeJob("job"));
		assertEquals(1, stopped.size());
		int ranBefore = runs.get();
		Thread.sleep(3000);
		// One extra run is tolerated, since a run may already have been dispatched when removeJob
		// returned.
		assertTrue(runs.get() <= ranBefore + 1);
		try {
			schedulerX.contains("");
			fail("an empty name is accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aJobHeldBackByItsParallelsOrItsDecisionerHoldsUpNoOtherJob() throws InterruptedException {
		// held blocks on release and allows one parallel run, refused is turned away by its
		// dispatch decisioner, and other must keep running on the two pool threads meanwhile.
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger started = new AtomicInteger();
		TimerJob held = new TimerJob("held", "i(1)", () -> {
			started.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		held.setParallels(1);
		AtomicBoolean dispatch = new AtomicBoolean(false);
		AtomicInteger decided = new AtomicInteger();
		TimerJob refused = new TimerJob("refused", "i(1)", decided::incrementAndGet);
		refused.setDispatchDecisioner(timerJob -> dispatch.get());
		AtomicInteger runs = new AtomicInteger();
		TimerJob other = new TimerJob("other", "i(1)", runs::incrementAndGet);
		schedulerX.setThreadPoolSize(2);
		schedulerX.start();
		schedulerX.addJob(held);
		schedulerX.addJob(refused);
		schedulerX.addJob(other);

		waitFor("the held job to start", () -> started.get() == 1);
		int ranBefore = runs.get();
		waitFor("the other job to go on", () -> runs.get() >= ranBefore + 3);
		// held's later arrivals found its one parallel slot taken, and the decisioner let refused
		// do no work.
		assertEquals(1, started.get());
		assertEquals(0, decided.get());

		// Opening the decisioner before releasing the latch lets both held-back jobs run again,
		// and the highest parallel count seen stays 1.
		dispatch.set(true);
		release.countDown();
		waitFor("the held jobs to run again", () -> held.getJobRunningTracker().getRunningTimes() >= 2
				&& decided.get() >= 1);
		assertEquals(1, held.getJobRunningTracker().getMaxRunningParallels());
	}

	@Test
	public void anExpiredJobIsRemovedAtItsNextArrival() throws InterruptedException {
		listen(new AtomicInteger(), new CopyOnWriteArrayList<>(), false);
		TimerJob job = new TimerJob("job", "i(1)", () -> { });
		// Expiring two seconds ahead, the job runs first and is then dropped at an arrival after
		// that time, with state EXPIRED and an onStopped call.
		job.setExpirationTime(new Date(System.currentTimeMillis() + 2000));
		schedulerX.start();
		assertTrue(schedulerX.addJob(job));
		waitFor("the job to expire", () -> !schedulerX.contains("job"));
		assertEquals(TimerJobState.EXPIRED, job.getJobRunningTracker().getJobState());
		assertSame(job, stopped.get(0));
	}

	@Test
	public void aJobFailingPastItsRetriesIsRemovedAsAbnormal() throws InterruptedException {
		TimerJob failing = new TimerJob("failing", "i(1)", () -> {
			throw new IllegalStateException("work fails");
		});
		// With maxFailureRetries 1, failing is expected to be removed as ABNORMAL after failing at
		// least three times.
		failing.setMaxFailureRetries(1);
		AtomicInteger turns = new AtomicInteger();
		// byTurns fails on odd turns and succeeds on even ones, so no two failures come in a row,
		// and it must stay registered and RUNNING.
		TimerJob byTurns = new TimerJob("byTurns", "i(1)", () -> {
			if (turns.incrementAndGet() % 2 == 1) {
				throw new IllegalStateException("work fails");
			}
		});
		byTurns.setMaxFailureRetries(1);
		schedulerX.setThreadPoolSize(2);
		schedulerX.start();
		schedulerX.addJob(failing);
		schedulerX.addJob(byTurns);

		waitFor("the failing job to be removed", () -> !schedulerX.contains("failing"));
		TimerJobRunningTrackInfo tracker = failing.getJobRunningTracker();
		assertEquals(TimerJobState.ABNORMAL, tracker.getJobState());
		assertTrue(tracker.getFailedTimes() >= 3);
		assertEquals(TimerJobRunState.FAILURE, tracker.getLastRunState());
		assertNotNull(tracker.getLastFailureTime());
		// The failure message holds the stack trace, so it names both the exception's message and
		// this test class.
		assertTrue(tracker.getFailureMessage().contains("work fails"));
		assertTrue(tracker.getFailureMessage().contains("SchedulerXTest"));

		waitFor("the job failing by turns to run", () -> turns.get() >= 7);
		assertTrue(schedulerX.contains("byTurns"));
		assertEquals(TimerJobState.RUNNING, byTurns.getJobRunningTracker().getJobState());
	}

	@Test
	public void theListenerIsToldAroundEachRunAndItsFailuresStopNoRun() throws InterruptedException {
		AtomicInteger before = new AtomicInteger();
		List<TimerJob> after = new CopyOnWriteArrayList<>();
		// Both listener methods throw on every call, yet the runs must still be counted and
		// afterExecution still called.
		listen(before, after, true);
		TimerJob job = new TimerJob("job", "i(1)", () -> { });
		schedulerX.start();
		schedulerX.addJob(job);
		waitFor("two runs", () -> job.getJobRunningTracker().getRunningTimes() >= 2 && after.size() >= 2);
		assertTrue(before.get() >= 2);
		assertSame(job, after.get(0));
	}

	@Test
	public void poolSettingsRefuseWhatTheirMessagesName() throws InterruptedException {
		// Each setting is expected to be refused: a pool size of 0, a maximum no larger than the
		// core size, and a keep-alive time of 0 or below.
		for (Runnable setting : new Runnable[] { () -> schedulerX.setThreadPoolSize(0),
				() -> schedulerX.setMaxThreadPoolSize(schedulerX.getThreadPoolSize()),
				() -> schedulerX.setThreadKeepAliveTime(0), () -> schedulerX.setThreadKeepAliveTime(-5) }) {
			try {
				setting.run();
				fail("a setting is accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
		schedulerX.setThreadPoolSize(3);
		schedulerX.setMaxThreadPoolSize(5);
		schedulerX.setThreadKeepAliveTime(2);
		schedulerX.start();
		// After start() the executor carries these settings, with keep-alive in seconds.
		assertEquals(3, schedulerX.threadPoolExecutor.getCorePoolSize());
		assertEquals(5, schedulerX.threadPoolExecutor.getMaximumPoolSize());
		assertEquals(2, schedulerX.getThreadKeepAliveTime());
		assertEquals(2, schedulerX.threadPoolExecutor.getKeepAliveTime(TimeUnit.SECONDS));
		// Four one-shot jobs each wait until all four have started, so with three core threads
		// they can only all be running at once if the pool grows beyond its core size.
		CountDownLatch together = new CountDownLatch(4);
		for (int i = 0; i < 4; i++) {
			schedulerX.addJob(new TimerJob("once" + i, null, () -> {
				together.countDown();
				try {
					together.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}));
		}
		assertTrue("the pool grows past its core size", together.await(15, TimeUnit.SECONDS));
	}
}
