package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the analytics integration: one java.util.logging logger named after this package.
 */
public final class ZRLogger {
    private static final Logger LOGGER = Logger.getLogger("com.calvodex.zrmeinteg");

    private ZRLogger() {
    }

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    /** The message may hold {0}, which the parameter fills. */
    public static void log(Level level, String message, Object param) {
        LOGGER.log(level, message, param);
    }

    public static void log(Level level, String message, Throwable thrown) {
        LOGGER.log(level, message, thrown);
    }
}
