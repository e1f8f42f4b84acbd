/*
 * A LinkedList is not thread-safe, so every access must synchronize on queue, as EventDispatcher's
 * constructor does while draining it.
 */
package com.ss.android.dypay.miniapplog.storage;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Events logged before the log is set up; the queue is also its own lock.
 */
public final class EventQueue {

    public static final Queue<LogEvent> queue = new LinkedList<>();

    private EventQueue() {
    }
}
