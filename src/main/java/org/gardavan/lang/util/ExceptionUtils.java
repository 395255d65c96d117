/*
 * Turns a throwable's full stack trace into a string through Apache Commons Lang.
 */
package org.gardavan.lang.util;

public abstract class ExceptionUtils {

    public static String stackTrace2String(Throwable t) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }
}
