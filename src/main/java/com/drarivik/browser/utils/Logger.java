/*
 * Every public method forwards to write with a fixed priority, so the methods differ only in
 * level. write formats the message, appends the stack trace of a trailing Throwable and prints
 * through Log.println. Formatting never throws: a bad pattern falls back to plain concatenation.
 */
package com.drarivik.browser.utils;

import android.util.Log;

/**
 * App log: every method takes a tag and a message. Extra arguments fill the message's %s/%d
 * place holders; a Throwable given as the last extra argument is logged with its stack trace
 * (and fills a place holder too when the message has one left for it).
 */
public class Logger {

    private static String format(String msg, Object... args) {
        // A null message is logged as the text "null".
        if (msg == null) {
            msg = "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            // String.format throws an IllegalFormatException, a RuntimeException, on a mismatch.
            // Example: format("n=%d", "x") fails and becomes "n=%d x".
            return String.format(msg, args);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(msg);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    private static Throwable lastThrowable(Object... args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static void write(int priority, String tag, String msg, Object... args) {
        String text = format(msg, args);
        Throwable t = lastThrowable(args);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // A null tag is replaced by "Logger".
        Log.println(priority, tag == null ? "Logger" : tag, text);
    }

    public static void log(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, msg, args);
    }

    public static void debug(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, msg, args);
    }

    public static void debugFormat(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, msg, args);
    }

    public static void logMessage(String tag, String msg) {
        // With no arguments the message is used verbatim, so a "%" in it is never read as a place
        // holder.
        write(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        write(Log.INFO, tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        write(Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        write(Log.WARN, tag, msg, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        write(Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, msg, args);
    }

    public static void error(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, msg, args);
    }

    public static void logException(String tag, String msg, Throwable t) {
        // With t as the only argument, "failed" logs as "failed" plus the stack trace, because
        // String.format ignores extra arguments.
        write(Log.ERROR, tag, msg, t);
    }
}
