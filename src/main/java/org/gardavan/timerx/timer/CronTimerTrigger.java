/*
 * Parses a 'c(...)' expression with quartz's CronExpression and schedules the trigger at the next
 * instant the cron allows. The constructor parses first and then computes the first due time. Each
 * later nextExecutionTime call starts again from the current clock, not from the previous due
 * time.
 */
package org.gardavan.timerx.timer;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.interfaces.Assignable;
import org.quartz.CronExpression;

public class CronTimerTrigger extends AbstractTimerTrigger {
    public static final String EXPR_FLAG = "c";
    /**
     * Group 1 greedily takes everything between 'c(' and the last ')'. Because find() is used, the
     * match may start anywhere in the string.
     */
    public static final String EXPR_PATTERN = EXPR_FLAG + "\\((.*)\\)";
    public static final Pattern exprPattern = Pattern.compile(EXPR_PATTERN);
    protected CronExpression cronExpression;

    public CronTimerTrigger(String expression, Assignable entity) {
        super(expression, entity);
        parseExpression();
        nextExecutionTime();
    }

    protected void parseExpression() {
        String expr = extractExpr(expression);
        try {
            cronExpression = new CronExpression(expr);
        } catch (ParseException e) {
            throw new IllegalArgumentException("expression is invald!");
        }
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
        // getNextValidTimeAfter looks strictly after the given instant, so a trigger rescheduled
        // during its own matching second moves to the following match.
        Date nextTime = cronExpression.getNextValidTimeAfter(new Date());
        this.nextExecutionTime = nextTime.getTime();
    }

    @Override
    public long getNextExecutionTime(long baseTime) {
        Date nextTime = cronExpression.getNextValidTimeAfter(new Date(baseTime));
        return nextTime.getTime();
    }

    /**
     * Only the exact string 'c' matches; a null flag gives false.
     */
    public static boolean isTimerFlag(String flag) {
        if (EXPR_FLAG.equals(flag)) {
            return true;
        }
        return false;
    }
}
