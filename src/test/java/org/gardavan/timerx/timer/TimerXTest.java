/*
 * Checks two things in the timerx.timer package. TimerTriggerFactory must build a trigger for each
 * expression form and reject malformed ones. TimerX must hand arrived entities to its listener
 * until they are removed or the timer stops, skipping any entity whose alloc() refuses.
 */
package org.gardavan.timerx.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gardavan.base.interfaces.Assignable;
import org.junit.Test;

public class TimerXTest {

    /**
     * An Assignable stub whose alloc() answers with agree, while the other methods always agree
     * and echo sizes back.
     */
    static class Entity implements Assignable {
        final boolean agree;

        Entity(boolean agree) {
            this.agree = agree;
        }

        public boolean alloc() {
            return agree;
        }

        public boolean release() {
            return true;
        }

        public int alloc(int size) {
            return size;
        }

        public int release(int release) {
            return release;
        }
    }

    @Test
    public void eachExpressionKindGivesItsNextTimeAfterTheBase() {
        long now = System.currentTimeMillis();
        // A base 100 seconds ahead checks that each trigger computes from the given time, not from
        // the clock.
        long base = now + 100 * 1000;
        Entity entity = new Entity(true);
        for (String expr : new String[] { "c(* * * * * ?)", "i(10)", "f(2:3)", "r(* * * * * ?)i(10)",
                "r(* * * * * ?)f(2:3)", "m(r(* * * * * ?)i(10),r(* * * * * ?)i(20))" }) {
            TimerTrigger trigger = TimerTriggerFactory.createTimerTrigger(expr, entity);
            assertTrue(expr, trigger.getNextExecutionTime() >= now);
            assertTrue(expr, trigger.getNextExecutionTime(base) > base);
            // Each trigger keeps the entity it was built for.
            assertSame(entity, trigger.getEntity());
        }
        // For the "m(...)" form, the trigger is expected to answer with the earliest next time
        // among its two ranges.
        MultiRangesTimerTrigger multi = (MultiRangesTimerTrigger) TimerTriggerFactory
                .createTimerTrigger("m(r(* * * * * ?)i(10),r(* * * * * ?)i(20))", entity);
        long earliest = Long.MAX_VALUE;
        for (RangeTimerTrigger range : multi.timerTriggers) {
            earliest = Math.min(earliest, range.getNextExecutionTime(base));
        }
        assertEquals(2, multi.timerTriggers.size());
        assertEquals(earliest, multi.getNextExecutionTime(base));

        // An unknown kind, missing parentheses and bad cron text are each rejected with
        // IllegalArgumentException.
        for (String expr : new String[] { "x(1)", "i1", "c(not a cron)", "r(not a cron)i(1)" }) {
            try {
                TimerTriggerFactory.createTimerTrigger(expr, entity);
                fail(expr + " is accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void timerHandsArrivedEntitiesToItsListenerUntilRemovedOrStopped() throws InterruptedException {
        BlockingQueue<Object> arrivals = new LinkedBlockingQueue<>();
        TimerX timerX = new TimerX(550);
        AtomicBoolean failed = new AtomicBoolean();
        // The listener throws only on its first call, so the arrivals that follow show that a
        // failing listener does not stop the timer.
        timerX.setTimerListener(entities -> {
            arrivals.addAll(entities);
            if (failed.compareAndSet(false, true)) {
                throw new IllegalStateException("listener fails");
            }
        });
        Entity refusing = new Entity(false);
        Entity entity = new Entity(true);
        // refusing answers false to alloc(), so only entity is expected on the queue.
        timerX.addTimer("i(1)", refusing);
        timerX.addTimer("i(1)", entity);
        timerX.start();
        for (int i = 0; i < 3; i++) {
            assertSame(entity, arrivals.poll(10, TimeUnit.SECONDS));
        }
        assertTrue(timerX.removeTimer(entity));
        assertFalse(timerX.removeTimer(entity));
        // One arrival may already be under way when removal returns, so it is drained before
        // checking for silence.
        arrivals.poll(2, TimeUnit.SECONDS);
        assertNull(arrivals.poll(3, TimeUnit.SECONDS));

        timerX.stop();
        Entity other = new Entity(true);
        // A timer added while stopped yields nothing until start() runs again.
        timerX.addTimer("i(1)", other);
        assertNull(arrivals.poll(3, TimeUnit.SECONDS));
        timerX.start();
        assertSame(other, arrivals.poll(10, TimeUnit.SECONDS));
        timerX.stop();
    }
}
