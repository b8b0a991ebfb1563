/*
 * Attaches itself as a handler to a named java.util.logging logger and keeps each record's raw
 * message, in order, until closed.
 */
package com.hp.ixretia.license;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what is written to one log while it is open.
 */
public class LogCapture extends Handler implements AutoCloseable {

    private final Logger logger;
    public final List<String> messages = new ArrayList<>();

    public LogCapture(String name) {
        logger = Logger.getLogger(name);
        logger.addHandler(this);
    }

    public void publish(LogRecord record) {
        messages.add(record.getMessage());
    }

    public void flush() {
    }

    /**
     * Without close the handler stays on the shared logger and keeps collecting in later tests.
     */
    public void close() {
        logger.removeHandler(this);
    }
}
