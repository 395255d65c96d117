/*
 * Fires an 'i(seconds)' trigger on a fixed grid of interval-length steps, keeping the phase of its
 * first due time. The constructor picks a pseudo-random first time so that many triggers do not
 * all fire together. Later calls round the clock up to the next point on that grid.
 */
package org.gardavan.timerx.timer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.interfaces.Assignable;

public class IntervalTimerTrigger extends AbstractTimerTrigger {
    public static final String EXPR_FLAG = "i";
    public static final String EXPR_PATTERN = EXPR_FLAG + "\\((.*)\\)";
    public static final Pattern exprPattern = Pattern.compile(EXPR_PATTERN);
    protected long interval;

    public IntervalTimerTrigger(String expression, Assignable entity) {
        super(expression, entity);
        parseExpression();
        // random lies below interval. Past half, the first fire is now+random; otherwise one
        // interval is added. For example, i(10) with random 3000 gives now+13000, and with random
        // 7000 gives now+7000.
        long random = System.nanoTime() % interval;
        nextExecutionTime = System.currentTimeMillis() + random;
        nextExecutionTime += random > interval / 2 ? 0 : interval;
    }

    protected void parseExpression() {
        String expr = extractExpr(expression);
        interval = Long.valueOf(expr) * 1000;
    }

    protected String extractExpr(String expression) {
        Matcher matcher = exprPattern.matcher(expression);
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new IllegalArgumentException("expression is invald!");
    }

    @Override
    public void nextExecutionTime() {
        long curTime = System.currentTimeMillis();
        long diff = curTime - nextExecutionTime;
        // diff is how far the clock has passed the last due time. For example, interval 10000 and
        // diff 2500 give curTime+7500, back on the grid; an exact multiple gives a full interval.
        nextExecutionTime = curTime + (interval - diff % interval);
    }

    @Override
    public long getNextExecutionTime(long baseTime) {
        long diff = baseTime - nextExecutionTime;
        return baseTime + (interval - diff % interval);
    }

    public static boolean isTimerFlag(String flag) {
        if (EXPR_FLAG.equals(flag)) {
            return true;
        }
        return false;
    }
}
