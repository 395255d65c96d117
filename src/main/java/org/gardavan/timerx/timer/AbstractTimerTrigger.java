/*
 * Shared state for the timer triggers: it checks the expression and entity once and holds the next
 * due time in epoch milliseconds. A trigger arrives when the clock reaches that time and the
 * entity's alloc call succeeds.
 */
package org.gardavan.timerx.timer;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.interfaces.Assignable;

public abstract class AbstractTimerTrigger implements TimerTrigger {
    protected String expression;
    protected Assignable entity;
    /**
     * Stays 0 until a subclass constructor sets it; at 0 any current time counts as due.
     */
    protected long nextExecutionTime = 0;
    protected String timerFlag = null;

    public AbstractTimerTrigger(String expression, Assignable entity) {
        Validate.notEmpty(expression, "expression is empty!");
        Validate.notNull(entity, "entity is null!");
        this.expression = expression;
        this.entity = entity;
    }

    @Override
    public boolean isArrival(long currentTime) {
        if (currentTime >= nextExecutionTime) {
            return entity.alloc();
        }
        return false;
    }

    @Override
    public long getNextExecutionTime() {
        return nextExecutionTime;
    }

    @Override
    public Assignable getEntity() {
        return entity;
    }
}
