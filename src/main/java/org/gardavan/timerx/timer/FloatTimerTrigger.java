/*
 * Schedules an 'f(min:spread)' trigger at a base time plus a fixed minimum plus a pseudo-random
 * extra. Both numbers are given in seconds and stored as milliseconds. The constructor parses them
 * and then sets the first due time from the current clock. getNextExecutionTime(base) applies the
 * same kind of offset to another base without changing state.
 */
package org.gardavan.timerx.timer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.interfaces.Assignable;

public class FloatTimerTrigger extends AbstractTimerTrigger {
    public static final String EXPR_FLAG = "f";
    public static final String EXPR_PATTERN = EXPR_FLAG + "\\((.*)\\)";
    public static final Pattern exprPattern = Pattern.compile(EXPR_PATTERN);
    /**
     * Defaults for an empty side of the colon: no minimum, and a spread of 1, which makes the
     * random part always 0.
     */
    protected int minInterval = 0;
    protected int seed = 1;

    public FloatTimerTrigger(String expression, Assignable entity) {
        super(expression, entity);
        parseExpression();
        nextExecutionTime();
    }

    protected void parseExpression() {
        String expr = extractExpr(expression);
        splitExpression(expr);
    }

    protected String extractExpr(String expression) {
        Matcher matcher = exprPattern.matcher(expression);
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new IllegalArgumentException("expression is invald!");
    }

    protected void splitExpression(String expressiion) {
        // split drops trailing empty strings, so '5:' yields one segment and is rejected. ':5'
        // keeps an empty first segment, so the default minimum applies.
        String[] segs = expressiion.split(":");
        if (segs == null || segs.length != 2) {
            throw new IllegalArgumentException("Invalid float timer expression.Format is 'n:n'");
        }
        if (segs[0].length() > 0) {
            minInterval = Integer.valueOf(segs[0]) * 1000;
        }
        if (segs.length == 2 && segs[1].length() > 0) {
            seed = Integer.valueOf(segs[1]) * 1000;
        }
    }

    @Override
    public void nextExecutionTime() {
        // With a non-negative nanoTime the extra lies in [0, seed). For example, f(10:5) gives now
        // plus 10000 ms plus 0 to 4999 ms.
        long random = System.nanoTime() % seed;
        nextExecutionTime = System.currentTimeMillis() + minInterval + random;
    }

    @Override
    public long getNextExecutionTime(long baseTime) {
        long random = System.nanoTime() % seed;
        return baseTime + minInterval + random;
    }

    public static boolean isTimerFlag(String flag) {
        if (EXPR_FLAG.equals(flag)) {
            return true;
        }
        return false;
    }
}
