/*
 * Combines several 'r(...)' range triggers written as 'm(r(..)x(..),r(..)x(..))' and follows
 * whichever child is due soonest. parseExpression builds one RangeTimerTrigger per comma-separated
 * part, all sharing this entity. getNextExecutionTime and isArrival delegate to the selected
 * child, so the timer list sorts this trigger by that child's due time. nextExecutionTime advances
 * only the selected child and then selects again.
 */
package org.gardavan.timerx.timer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.interfaces.Assignable;

public class MultiRangesTimerTrigger extends AbstractTimerTrigger {
    public static final String EXPR_FLAG = "m";
    public static final String EXPR_PATTERN = EXPR_FLAG + "\\((.*)\\)";
    public static final Pattern exprPattern = Pattern.compile(EXPR_PATTERN);

    protected List<RangeTimerTrigger> timerTriggers = null;
    protected RangeTimerTrigger selectedTimerTrigger = null;

    public MultiRangesTimerTrigger(String expression, Assignable entity) {
        super(expression, entity);
        parseExpression();
        nextExecutionTime();
    }

    @Override
    public void nextExecutionTime() {
        // On the first call nothing has fired yet, so it only selects. Later, the child that just
        // fired must be advanced first, or it would remain the minimum and be chosen again.
        if (selectedTimerTrigger == null) {
            selectedTimerTrigger = minRangeTimerTrigger(getNexExecutionTimes());
        } else {
            selectedTimerTrigger.nextExecutionTime();
            selectedTimerTrigger = minRangeTimerTrigger(getNexExecutionTimes());
        }
    }

    @Override
    public long getNextExecutionTime() {
        return selectedTimerTrigger.getNextExecutionTime();
    }

    @Override
    public boolean isArrival(long currentTime) {
        return selectedTimerTrigger.isArrival(currentTime);
    }


    protected long[] getNexExecutionTimes() {
        long[] nexExecutionTimes = new long[timerTriggers.size()];
        int i = 0;
        for (RangeTimerTrigger timerTrigger : timerTriggers) {
            nexExecutionTimes[i++] = timerTrigger.getNextExecutionTime();
        }
        return nexExecutionTimes;
    }

    protected RangeTimerTrigger minRangeTimerTrigger(long[] nextExecutionTimes) {
        // Strict less-than keeps the earliest child on ties; for example, times [500, 300, 300]
        // select index 1.
        long minTime = Long.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < nextExecutionTimes.length; i++) {
            if (nextExecutionTimes[i] < minTime) {
                minTime = nextExecutionTimes[i];
                index = i;
            }
        }
        return timerTriggers.get(index);
    }

    @Override
    public long getNextExecutionTime(long baseTime) {
        // Each child's time is computed from baseTime without changing any state. The winner is
        // then asked again, so the float random part is drawn anew.
        RangeTimerTrigger timerTrigger = minRangeTimerTrigger(getNexExecutionTimes(baseTime));
        return timerTrigger.getNextExecutionTime(baseTime);
    }

    protected long[] getNexExecutionTimes(long baseTime) {
        long[] nexExecutionTimes = new long[timerTriggers.size()];
        int i = 0;
        for (RangeTimerTrigger timerTrigger : timerTriggers) {
            nexExecutionTimes[i++] = timerTrigger.getNextExecutionTime(baseTime);
        }
        return nexExecutionTimes;
    }

    protected void parseExpression() {
        Matcher matcher = exprPattern.matcher(expression);
        if (matcher.find()) {
            // Splitting on '),' strips the closing parenthesis from every part but the last. For
            // example, 'r(A)i(5),r(B)f(1:2)' gives 'r(A)i(5' and 'r(B)f(1:2)', and the first part
            // regains its ')' just below.
            String[] segs = matcher.group(1).split("\\)\\,");
            this.timerTriggers = new ArrayList<>(segs.length);
            for (String seg : segs) {
                if (seg.isEmpty()) {
                    continue;
                }
                if (seg.charAt(seg.length() - 1) != ')') {
                    seg += ')';
                }
                RangeTimerTrigger timerTrigger = new RangeTimerTrigger(seg, entity);
                timerTriggers.add(timerTrigger);
            }
        } else {
            throw new IllegalArgumentException("expression is invald!");
        }
    }
}
