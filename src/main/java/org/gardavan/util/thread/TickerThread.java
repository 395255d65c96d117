/*
 * Repeats a Runnable on one daemon thread: run it, sleep ticker milliseconds, and loop while the
 * thread field still points at this same thread. shutdown interrupts that thread and clears the
 * field, which ends the loop, so a later start() builds a fresh thread.
 */
package org.gardavan.util.thread;

/**
 * Runs a Runnable every ticker milliseconds, from start() until shutdown().
 * It may be started again after shutdown().
 */
public class TickerThread {
    protected int ticker;
    protected Runnable runnable;
    protected volatile Thread thread;

    public TickerThread(int ticker, Runnable runnable) {
        this.ticker = ticker;
        this.runnable = runnable;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::tick, "TickerThread");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void shutdown() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    protected void tick() {
        Thread current = Thread.currentThread();
        // Checking identity, not null, ends an old loop even after a restart has installed a new
        // thread.
        while (thread == current) {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                // A failing run goes to the thread's handler, and the loop carries on ticking.
                current.getUncaughtExceptionHandler().uncaughtException(current, e);
            }
            try {
                Thread.sleep(ticker);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
