/*
 * Implements OpenEventService by forwarding each event name and its JSON parameters to
 * OpenTrackerManager.sendEventV3.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent;

import com.bytedance.sdk.open.aweme.core.OpenEventService;

import org.json.JSONObject;

public class DefaultOpenEventServiceImpl implements OpenEventService {
    public void sendEventV3(String event, JSONObject params) {
        OpenTrackerManager.sendEventV3(event, params);
    }
}
