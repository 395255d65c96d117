/*
 * Contract for a scheduler that starts and stops, registers an expression per entity, removes by
 * entity and reports due entities to one listener.
 */
package org.gardavan.timerx.timer;

import org.gardavan.base.interfaces.Assignable;

public interface Timer {

    public void start();

    public void stop();

    public void addTimer(String expr, Assignable entity);

    public boolean removeTimer(Assignable entity);

    public void setTimerListener(TimerListener timerListener);
}
