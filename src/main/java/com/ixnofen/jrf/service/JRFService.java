/*
 * Wraps a backend as one process-wide instance that runs every call through the caller's RoboSpice
 * SpiceManager. init builds and publishes the instance with the maintenance address and the
 * user-agent string. requestMaintenance must succeed first: its response fills the urls and apis
 * maps. Login, logout and profile then look up their endpoints in apis, and screens read web
 * addresses through mwUrl. Every request uses the cache key "json" with ALWAYS_EXPIRED, so a
 * cached result is never treated as fresh.
 */
package com.ixnofen.jrf.service;

import com.google.api.client.util.GenericData;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.HashMap;
import java.util.Map;

public class JRFService {
    // web and apis
    public final static String MW_LOGIN = "web_login";
    /**
     * Keys into the urls map filled by the maintenance response and read through mwUrl.
     */
    public final static String MW_REGISTER = "register";
    public final static String MW_FORGOTPASSWORD = "forgot_password";
    public final static String MW_EDITPROFILE = "edit_account";

    /**
     * Keys into the apis map. Before maintenance succeeds that map is empty, so lookups yield
     * null.
     */
    private final static String API_LOGIN = "login";
    private final static String API_LOGOUT = "logout";
    private final static String API_PROFILE = "getprofile";

    // instance
    private static JRFService s_instance;

    // domain
    // urls to maintenance file
    private String MAINTENANCE_URL;
    // api urls
    private Map<String, String> urls = new HashMap<String, String>();
    private Map<String, String> apis = new HashMap<String, String>();
    // app identifier
    public String USER_AGENT;

    /**
     * Copied from the maintenance response's logged-in flag.
     */
    private boolean authenticated;

    /**
     * Set only when a maintenance response arrives. It is never reset to false.
     */
    boolean maintenanceSuccess;

    /**
     * Replaces any earlier instance on each call. Until the first call, getInstance returns null.
     */
    public static void init(String resellerId, String trainerId, String domainUrl) {
        String appVersion = "1.3.3";

        JRFService instance;

        // create and setup the service
        instance = new JRFService();
        // Appends "main" with no separator: a domain of "D/" gives "D/main", so domainUrl must
        // already end where that path segment belongs.
        instance.MAINTENANCE_URL = domainUrl + "main";
        instance.USER_AGENT = String.format("AndroidMobileApp/%s (Reseller:%s; Trainer:%s)", appVersion, resellerId,
                trainerId);

        // Published only after its fields are set, so getInstance never returns a half-built
        // service.
        s_instance = instance;
    }

    public interface JRFServiceInterface {
        SpiceManager getSpiceManager();
    }

    public static JRFService getInstance() {
        return s_instance;
    }

    public boolean isMaintenanceSuccess() {
        return maintenanceSuccess;
    }

    /**
     * Returns null until maintenance has supplied this key.
     */
    public String mwUrl(String key) {
        return urls.get(key);
    }

    public void requestMaintenance(JRFServiceInterface jrfServiceInterface, final RequestListener<MaintenanceResponse> requestListener) {
        RequestListener<MaintenanceResponse> listener;

        // Wraps the caller's listener so the service state is updated before the caller hears of
        // success. Failures are passed through unchanged.
        listener = new RequestListener<MaintenanceResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                requestListener.onRequestFailure(spiceException);
            }

            @Override
            public void onRequestSuccess(MaintenanceResponse maintenanceResponse) {
                maintenanceSuccess = true;

                // handle the response
                urls = maintenanceResponse.getUrls();
                apis = maintenanceResponse.getApis();
                authenticated = maintenanceResponse.getLoggedIn();

                requestListener.onRequestSuccess(maintenanceResponse);
            }
        };

        // start
        JRFRequest<MaintenanceResponse> request;

        request = new JRFRequest<MaintenanceResponse>(MaintenanceResponse.class, MAINTENANCE_URL);

        jrfServiceInterface.getSpiceManager().execute(request, "json", DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    /**
     * Sends no body, using the two-argument request constructor.
     */
    public void requestLogout(final JRFServiceInterface jrfServiceInterface, final RequestListener<ApiResponse> requestListener) {
        JRFRequest<ApiResponse> request;

        // logout
        request = new JRFRequest<ApiResponse>(ApiResponse.class, apis.get(API_LOGOUT));

        jrfServiceInterface.getSpiceManager().execute(request, "json", DurationInMillis.ALWAYS_EXPIRED, requestListener);
    }

    public void requestLogin(JRFServiceInterface jrfServiceInterface, final RequestListener<ApiResponse> requestListener, String email, String password) {
        JRFRequest<ApiResponse> request;

        // build data
        GenericData data = new GenericData();
        data.put("email", email);
        data.put("password", password);
        // Always asks the server to remember the session, sent as the number 1.
        data.put("remember", 1);

        // login
        request = new JRFRequest<ApiResponse>(ApiResponse.class, apis.get(API_LOGIN), data);

        jrfServiceInterface.getSpiceManager().execute(request, "json", DurationInMillis.ALWAYS_EXPIRED, requestListener);
    }

    public void requestProfile(JRFServiceInterface jrfServiceInterface, final RequestListener<ProfileResponse> requestListener) {
        JRFRequest<ProfileResponse> request;

        // profile
        request = new JRFRequest<ProfileResponse>(ProfileResponse.class, apis.get(API_PROFILE), null);

        jrfServiceInterface.getSpiceManager().execute(request, "json", DurationInMillis.ALWAYS_EXPIRED, requestListener);
    }
}
