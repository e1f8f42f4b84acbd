// Stand-in for the uni-app host's push feature base (the host is not served).
package io.dcloud.feature.aps;

public abstract class AbsPushService {
    /** Key of the client id in the prefs file clientid_unipush. */
    public static final String PUSH_CLIENT_ID_NAME = "clientid";
    /** First permission passed to onStart when the service must not ask for permissions. */
    public static final String NO_NEED_REQUEST_PERMISSION = "no_need_request_permission";
}
