/*
 * Moves logged events from a shared pending list to the upload address on a dedicated
 * HandlerThread. dispatch adds an event and asks flush for an immediate or a delayed send; flush
 * posts a task that runs send and then the caller's callback. send drains the list, posts {header,
 * events} with the collector's header, and on any failure puts the batch back for a later send.
 */
package com.ss.android.dypay.miniapplog.dispatch;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.ss.android.dypay.miniapplog.core.AppConfig;
import com.ss.android.dypay.miniapplog.core.LogCollector;
import com.ss.android.dypay.miniapplog.http.HttpResponse;
import com.ss.android.dypay.miniapplog.storage.EventQueue;
import com.ss.android.dypay.miniapplog.storage.LogEvent;
import com.ss.android.dypay.miniapplog.util.AppUtils;
import com.ss.android.dypay.miniapplog.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Batches events and posts them, with the collector's header, to {@link AppConfig#uploadUrl} on
 * its own thread. A batch is sent when it holds {@link #BATCH_SIZE} events, on flush, or
 * {@link #SEND_DELAY_MS} after its first event.
 */
public class EventDispatcher {

    static final int BATCH_SIZE = 10;

    static final long SEND_DELAY_MS = 30_000L;

    private final LogCollector collector;

    private final Handler handler;

    private final HttpClient httpClient = new HttpClient();

    private final List<LogEvent> pending = new ArrayList<>();

    /**
     * True while a delayed send is pending, guarded by pending's lock; any send clears it, an
     * immediate one included, after which the next dispatch may post another delayed task.
     */
    private boolean scheduled;

    public EventDispatcher(Application application, AppConfig config, LogCollector collector) {
        this.collector = collector;
        HandlerThread thread = new HandlerThread("DyPay AppLog Thread");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Events logged before init waited in EventQueue; they go first.
        synchronized (EventQueue.queue) {
            while (!EventQueue.queue.isEmpty()) {
                dispatch(EventQueue.queue.poll());
            }
        }
    }

    public LogCollector getCollector() {
        return collector;
    }

    public void dispatch(LogEvent event) {
        boolean full;
        synchronized (pending) {
            pending.add(event);
            // For example, events 1 to 9 share one delayed send, and the 10th makes full true and
            // posts one at once.
            full = pending.size() >= BATCH_SIZE;
        }
        flush(null, full);
    }

    /**
     * Sends the pending events now when immediately is true, else after the delay; onSent runs on
     * the log thread once the send has been tried.
     */
    public void flush(Runnable onSent, boolean immediately) {
        Runnable task = () -> {
            send();
            if (onSent != null) {
                onSent.run();
            }
        };
        if (immediately) {
            handler.post(task);
            return;
        }
        synchronized (pending) {
            // Later delayed requests do not move the deadline, so the first event of a batch waits
            // no longer than SEND_DELAY_MS.
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        handler.postDelayed(task, SEND_DELAY_MS);
    }

    private void send() {
        List<LogEvent> batch;
        synchronized (pending) {
            scheduled = false;
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        // An empty batch returns early, as when a delayed task fires after an immediate send
        // already took everything.
        if (batch.isEmpty()) {
            return;
        }
        try {
            JSONArray events = new JSONArray();
            for (LogEvent event : batch) {
                JSONObject item = new JSONObject();
                item.put("event", event.name);
                item.put("params", event.paramsJson);
                item.put("local_time_ms", event.time);
                events.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("header", collector.getHeader());
            body.put("events", events);
            HttpResponse response = httpClient.sendRequest(AppConfig.uploadUrl,
                    AppUtils.toUtf8Bytes(body.toString()),
                    Collections.singletonMap("Content-Type", "application/json; charset=utf-8"));
            // A null body is treated as a failure so the catch puts the batch back.
            if (response.body == null) {
                throw new IllegalStateException("no response");
            }
        } catch (Throwable e) {
            // Kept for the next send, at most as many as EventQueue holds.
            synchronized (pending) {
                // No new send is scheduled here, so the kept events leave with the next flush;
                // they go back at the front in order, and with 305 pending the oldest 4 are
                // dropped.
                pending.addAll(0, batch);
                while (pending.size() > 301) {
                    pending.remove(0);
                }
            }
        }
    }
}
