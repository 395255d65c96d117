/*
 * Delays an inner interval or float trigger until the next moment a cron expression allows, using
 * the form 'r(cron)flag(args)'. parseExpression reads the cron from the first parentheses.
 * createTimerTrigger rebuilds 'flag(args)' and constructs the inner trigger with the same entity.
 * Each due time is the cron's next instant after the base, passed as the base to the inner
 * trigger's getNextExecutionTime.
 */
package org.gardavan.timerx.timer;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.interfaces.Assignable;
import org.quartz.CronExpression;

public class RangeTimerTrigger extends AbstractTimerTrigger {
    public static final String EXPR_FLAG = "r";
    /**
     * Group 1 is the cron up to the first ')', group 2 the inner flag in word characters, and
     * group 3 the inner arguments up to the last ')'. For example, 'r(0 0 9 * * ?)f(10:5)' gives
     * '0 0 9 * * ?', 'f' and '10:5'.
     */
    public static final String EXPR_PATTERN = EXPR_FLAG + "\\(([^\\)]+)\\)(\\w+)\\((.*)\\)";
    public static final Pattern exprPattern = Pattern.compile(EXPR_PATTERN);
    protected CronExpression cronExpression;
    protected TimerTrigger timerTriger;

    public RangeTimerTrigger(String expression, Assignable entity) {
        super(expression, entity);
        parseExpression();
        nextExecutionTime();
    }

    protected void parseExpression() {
        Matcher matcher = exprPattern.matcher(expression);
        if (matcher.find()) {
            try {
                cronExpression = new CronExpression(matcher.group(1));
            } catch (ParseException e) {
                throw new IllegalArgumentException("expression is invald!", e);
            }
            createTimerTrigger(matcher.group(2), matcher.group(3));
        } else {
            throw new IllegalArgumentException("expression is invald!");
        }
    }

    protected void createTimerTrigger(String triggerFlag, String expr) {
        String triggerExpr = String.format("%s(%s)", triggerFlag, expr);
        // Only interval and float inner triggers are accepted; any other flag, including cron,
        // range or multi, throws.
        switch (triggerFlag) {
            case IntervalTimerTrigger.EXPR_FLAG:
                timerTriger = new IntervalTimerTrigger(triggerExpr, entity);
                break;
            case FloatTimerTrigger.EXPR_FLAG:
                timerTriger = new FloatTimerTrigger(triggerExpr, entity);
                break;
            default:
                throw new UnsupportedOperationException("unsupported expression!");
        }
    }

    @Override
    public void nextExecutionTime() {
        Date nextTime = cronExpression.getNextValidTimeAfter(new Date());
        // With an inner float trigger this is the cron instant plus its random offset. With an
        // inner interval trigger it is rounded up onto that trigger's own grid.
        nextExecutionTime = timerTriger.getNextExecutionTime(nextTime.getTime());
    }

    @Override
    public long getNextExecutionTime(long baseTime) {
        Date nextTime = cronExpression.getNextValidTimeAfter(new Date(baseTime));
        return timerTriger.getNextExecutionTime(nextTime.getTime());
    }

}
