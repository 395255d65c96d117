package org.gardavan.base.interfaces;

/**
 * Something that hands out a limited share of itself: alloc takes a share, release gives it back.
 */
public interface Assignable {

    /**
     * Returning false refuses the share; TimerXTest's refusing entity does this and is never
     * handed to the timer listener.
     */
    public boolean alloc();

    public boolean release();

    public int alloc(int size);

    public int release(int release);
}
