/*
 * Writes development log lines to the Android log, each message followed by an indented list of
 * its calling frames, so it shows where in the app the message came from. A log call takes the
 * current thread's stack, and buildObjects keeps the nearest app frames and orders them outermost
 * first. buildLog and buildTrace then indent the message and each frame with tabs, and printLog
 * sends each line to the Log method for its level.
 */
package com.zentetix.miacore.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Logs nothing in release mode. Each message is followed by up to four calling frames from
 * com.zentetix.miacore under tag "miacore".
 */
public class Debugger {
    private static final String EMPTY = "";
    private static final String DEBUG_TAG = "miacore";
    private static final String TAB = "\t";
    private static final String ONE_DOT = ".";
    /**
     * Its ordinal, 4 for DEEP, caps how many frames are kept; NONE keeps no frames and logs the
     * message alone.
     */
    private static TraceLevel TRACE_LEVEL = TraceLevel.DEEP;

    public static void log(String log) {

        if (ApplicationUtils.isReleaseMode()) {
            return;
        }

        // A null or empty message prints nothing, not even the frames.
        if (log == null || (log.length() == 0)) {
            return;
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        ArrayList<TraceObject> traceObjects = buildObjects(stackTraceElements);

        // The message is indented by the number of frames kept, which puts it one tab deeper than
        // the innermost frame when all four are kept.
        printLog(buildLog(log, traceObjects.size()), DebugLevel.VERBOSE);

        for (TraceObject traceObject : traceObjects) {
            printLog(buildTrace(traceObject), DebugLevel.VERBOSE);
        }
    }

    public static void log(String log, DebugLevel debugLevel) {

        if (ApplicationUtils.isReleaseMode()) {
            return;
        }

        if (log == null || (log.length() == 0)) {
            return;
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        ArrayList<TraceObject> traceObjects = buildObjects(stackTraceElements);

        printLog(buildLog(log, traceObjects.size()), debugLevel);

        for (TraceObject traceObject : traceObjects) {
            // Frame lines always go out at VERBOSE, whatever level the message used.
            printLog(buildTrace(traceObject), DebugLevel.VERBOSE);
        }
    }

    private static void printLog(String log, DebugLevel debugLevel) {
        switch (debugLevel) {
            case ASSERT:
                Log.println(Log.ASSERT, DEBUG_TAG, log);
                break;
            case DEBUG:
                Log.d(DEBUG_TAG, log);
                break;
            case ERROR:
                Log.e(DEBUG_TAG, log);
                break;
            case INFO:
                Log.i(DEBUG_TAG, log);
                break;
            case VERBOSE:
                Log.v(DEBUG_TAG, log);
                break;
            case WARN:
                Log.w(DEBUG_TAG, log);
                break;
            case WTF:
                Log.wtf(DEBUG_TAG, log);
                break;
            default:
                break;
        }
    }

    private static ArrayList<TraceObject> buildObjects(StackTraceElement[] stackTraceElements) {
        ArrayList<TraceObject> traceObjects = new ArrayList<>();

        if (stackTraceElements == null || (stackTraceElements.length == 0)) {
            return traceObjects;
        }

        for (StackTraceElement stackTraceElement : stackTraceElements) {
            // Frames are read innermost first; Debugger's own frames and any class outside
            // com.zentetix.miacore, such as platform frames like Thread.getStackTrace, are
            // skipped.
            if (traceObjects.size() < TRACE_LEVEL.ordinal()) {
                if (!stackTraceElement.getClassName().equalsIgnoreCase(Debugger.class.getName()) && stackTraceElement.getClassName().startsWith("com.zentetix.miacore")) {
                    // The indent counts down as frames are added: with four frames the direct
                    // caller gets 3 tabs and the fourth gets 0, and after the reverse below the
                    // outermost frame prints first at 0 tabs.
                    TraceObject traceObject = new TraceObject(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), Math.max(0, TRACE_LEVEL.ordinal() - traceObjects.size() - 1));
                    traceObjects.add(traceObject);
                }
            }
        }

        Collections.reverse(traceObjects);

        return traceObjects;
    }

    private static String buildTrace(TraceObject traceObject) {
        String trace;

        try {
            // Joins class, method and line number with dots, as in Class.method.42, after
            // traceLevel tabs.
            trace = buildTab(TAB, traceObject.traceLevel) + traceObject.traceClass + ONE_DOT + traceObject.traceMethod + ONE_DOT + traceObject.traceLine;
        } catch (Exception e) {
            trace = e.getClass().getSimpleName();
        }

        return trace;
    }

    private static String buildLog(String log, int tabCount) {
        String builtLog;

        try {
            builtLog = buildTab(TAB, tabCount) + log;
        } catch (Exception e) {
            builtLog = e.getClass().getSimpleName();
        }

        return builtLog;
    }

    private static String buildTab(String tab, int count) {
        // Recursive: a count of 3 gives three tabs, and zero or a negative count gives the empty
        // string.
        return (count - 1) >= 0 ? tab.concat(buildTab(tab, (count - 1))) : EMPTY;
    }

    private enum TraceLevel {
        NONE,
        LOW,
        MEDIUM,
        HIGH,
        DEEP
    }

    private enum DebugLevel {
        ASSERT,
        DEBUG,
        ERROR,
        INFO,
        VERBOSE,
        WARN,
        WTF
    }

    /**
     * Immutable record of one stack frame plus the number of tabs it prints with.
     */
    private static class TraceObject {
        private final String traceClass;
        private final String traceMethod;
        private final int traceLine;
        private final int traceLevel;

        private TraceObject(String traceClass, String traceMethod, int traceLine, int traceLevel) {
            super();

            this.traceClass = traceClass;
            this.traceMethod = traceMethod;
            this.traceLine = traceLine;
            this.traceLevel = traceLevel;
        }
    }
}
