/*
 * Keeps every registered trigger in one list ordered by due time. On each run it collects the
 * arrived triggers, reschedules and reinserts them, and then hands their entities to the listener
 * outside the lock. Every access to the list synchronizes on the list itself, so addTimer and
 * removeTimer wait for a scan in progress. A due trigger whose arrival check fails stays in place
 * and is checked again on the next run.
 */
package org.gardavan.timerx.timer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.interfaces.Assignable;
import org.gardavan.util.thread.TickerThread;

/**
 * Timer driven by a ticker thread.
 * <p>
 * Triggers are kept in a list sorted by their next execution time; on each tick
 * the arrived triggers are rescheduled and their entities passed to the listener.
 * Cron based triggers use quartz's CronExpression.
 */

public class TimerX implements Timer, Runnable {
    protected List<TimerTrigger> sortedList = new LinkedList<>();
    protected TickerThread tickerThread;
    protected TimerListener timerListener;

    public TimerX(int ticker) {
        // Periods of 500 ms or less are rejected. The period and this Runnable are handed to
        // TickerThread.
        Validate.isTrue(ticker > 500, "ticker couldn't less than 500 millseconds!");
        this.tickerThread = new TickerThread(ticker, this);
    }

    public void start() {
        tickerThread.start();
    }

    public void stop() {
        tickerThread.shutdown();
    }

    @Override
    public void addTimer(String expr, Assignable entity) {
        TimerTrigger timerTrigger = TimerTriggerFactory.createTimerTrigger(expr, entity);
        add2SortedList(timerTrigger);
    }

    @Override
    public boolean removeTimer(Assignable entity) {
        synchronized (sortedList) {
            Iterator<TimerTrigger> it = sortedList.iterator();
            while (it.hasNext()) {
                TimerTrigger timerTrigger = it.next();
                // Only the first trigger for the entity, matched by equals, is removed.
                if (timerTrigger.getEntity().equals(entity)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    @Override
    public void run() {
        long curTime = System.currentTimeMillis();
        List<Object> entities = new LinkedList<>();
        List<TimerTrigger> timerTriggers = new LinkedList<>();
        synchronized (sortedList) {
            Iterator<TimerTrigger> it = sortedList.iterator();
            while (it.hasNext()) {
                TimerTrigger timerTrigger = it.next();
                // isArrival can also call the entity's alloc, so a due trigger may report false
                // and keep its place.
                if (timerTrigger.isArrival(curTime)) {
                    timerTriggers.add(timerTrigger);
                    entities.add(timerTrigger.getEntity());
                    it.remove();
                } else if (timerTrigger.getNextExecutionTime() > curTime) {
                    break;
                }
            }
            // Rescheduling waits until the scan ends, because inserting into the LinkedList while
            // its iterator is open would break that iterator.
            for (TimerTrigger timerTrigger : timerTriggers) {
                timerTrigger.nextExecutionTime();
                add2SortedList(timerTrigger);
            }
        }
        // notify the listener of the arrived entities
        if (entities.size() > 0 && timerListener != null) {
            // The lock is already released here, so the listener can call addTimer or removeTimer
            // without waiting on this run.
            timerListener.onArrival(entities);
        }
    }

    /**
     * Inserts after every trigger with an equal or earlier due time, so equal times keep insertion
     * order. For example, a new 200 goes to index 3 in [100, 200, 200, 300]. The lock is
     * reentrant, so run can call this while holding it.
     */
    protected void add2SortedList(TimerTrigger timerTrigger) {
        int index = 0;
        synchronized (sortedList) {
            for (TimerTrigger trigger : sortedList) {
                if (trigger.getNextExecutionTime() > timerTrigger.getNextExecutionTime()) {
                    break;
                }
                index++;
            }
            sortedList.add(index, timerTrigger);
        }
    }
}
