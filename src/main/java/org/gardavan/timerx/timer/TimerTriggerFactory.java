/*
 * Builds the trigger class named by the text before the first '(' of an expression and passes the
 * whole expression and the entity to it. For example, 'i(30)' yields an IntervalTimerTrigger.
 */
package org.gardavan.timerx.timer;

import org.gardavan.base.interfaces.Assignable;

public abstract class TimerTriggerFactory {

    public static TimerTrigger createTimerTrigger(String expr, Assignable entity) {
        String flag = getTimerFlag(expr);
        // Flags must match exactly, so leading spaces or upper case fall through to the default
        // and throw.
        switch (flag) {
            case CronTimerTrigger.EXPR_FLAG:
                return new CronTimerTrigger(expr, entity);
            case IntervalTimerTrigger.EXPR_FLAG:
                return new IntervalTimerTrigger(expr, entity);
            case FloatTimerTrigger.EXPR_FLAG:
                return new FloatTimerTrigger(expr, entity);
            case RangeTimerTrigger.EXPR_FLAG:
                return new RangeTimerTrigger(expr, entity);
            case MultiRangesTimerTrigger.EXPR_FLAG:
                return new MultiRangesTimerTrigger(expr, entity);
            default:
                throw new IllegalArgumentException(String.format("Timer expression '%s' is invalid!", expr));
        }
    }

    protected static String getTimerFlag(String expr) {
        // An expression without '(' throws here. An expression such as '(5)' yields an empty flag,
        // which no case matches.
        int index = expr.indexOf('(');
        if (index == -1) {
            throw new IllegalArgumentException("expression is invalid!");
        }
        return expr.substring(0, index);
    }
}
