/*
 * Holds process-wide logging state that init builds once from the application context, and routes
 * each event to the dispatcher or, before init, to a shared bounded queue.
 */
package com.ss.android.dypay.miniapplog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ss.android.dypay.miniapplog.core.AppConfig;
import com.ss.android.dypay.miniapplog.core.LogCollector;
import com.ss.android.dypay.miniapplog.storage.EventQueue;
import com.ss.android.dypay.miniapplog.storage.LogEvent;
import com.ss.android.dypay.miniapplog.dispatch.EventDispatcher;

import org.json.JSONObject;

/**
 * Log service provider.
 */
public final class AppLog {

    public static volatile AppConfig config;

    public static volatile Application application;

    @SuppressLint("StaticFieldLeak")
    public static volatile LogCollector collector;

    public static EventDispatcher dispatcher;

    public static EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public static LogCollector getCollector() {
        return collector;
    }

    public static void init(Context context, AppLogConfig logConfig) {
        // The class lock plus the null check make init build the config, collector and dispatcher
        // only once; later calls ignore their arguments.
        synchronized (AppLog.class) {
            if (application == null) {
                application = (Application) context.getApplicationContext();
                config = new AppConfig(application, logConfig);
                collector = new LogCollector(application, config);
                dispatcher = new EventDispatcher(application, config, collector);
            }
        }
    }


    public static void onEvent(String name, JSONObject params) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Params are kept as a JSON string, or null when none are given.
        String paramStr = params != null ? params.toString() : null;
        LogEvent event = new LogEvent(name, paramStr);
        if (dispatcher == null) {
            synchronized (EventQueue.queue) {
                // While no dispatcher exists, the oldest event is dropped once the queue holds
                // more than 300, so it peaks at 301 entries.
                if (EventQueue.queue.size() > 300) {
                    EventQueue.queue.poll();
                }
                EventQueue.queue.add(event);
            }
        } else {
            dispatcher.dispatch(event);
        }
    }

}
