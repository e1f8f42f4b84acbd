/*
 * time is stamped when the object is created, not when it is sent, and is uploaded as
 * local_time_ms.
 */
package com.ss.android.dypay.miniapplog.storage;

/**
 * One logged event: its name, its parameters as JSON text and the time it was logged.
 */
public class LogEvent {

    public final String name;

    public final String paramsJson;

    public final long time = System.currentTimeMillis();

    public LogEvent(String name, String paramsJson) {
        this.name = name;
        this.paramsJson = paramsJson;
    }
}
