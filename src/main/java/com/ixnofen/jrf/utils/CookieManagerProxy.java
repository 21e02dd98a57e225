package com.ixnofen.jrf.utils;

import android.content.Context;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cookie handler for HttpURLConnection that keeps its cookies in the webview's CookieManager,
 * so the API and the webview share one session.
 */
public class CookieManagerProxy extends CookieManager {

    private final android.webkit.CookieManager mWebkitCookieManager;
    private final CookiePolicy mPolicy;

    public CookieManagerProxy(Context context, CookiePolicy policy) {
        // Passing null gives the base class its default store, but put and get are overridden
        // below, so cookies are kept only in the webview's jar.
        super(null, policy);
        mPolicy = policy;
        mWebkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    HttpCookie cookie;
                    try {
                        // The parse only supplies a domain for the policy check; the raw header
                        // value is what goes to the webview.
                        cookie = HttpCookie.parse(value).get(0);
                    } catch (IllegalArgumentException e) {
                        continue; // a cookie the parser rejects is skipped, as java.net.CookieManager does
                    }
                    // a host-only cookie belongs to the host that sent it, as java.net.CookieManager sets it
                    if (cookie.getDomain() == null) {
                        String host = uri.getHost();
                        // A dotless host gets ".local" appended, so "localhost" becomes
                        // "localhost.local", which HttpCookie.domainMatches accepts for that host.
                        cookie.setDomain(host != null && !host.contains(".") ? host + ".local" : host);
                    }
                    if (mPolicy.shouldAccept(uri, cookie)) {
                        // The webview parses the value again on its own, with the request URI as
                        // origin.
                        mWebkitCookieManager.setCookie(uri.toString(), value);
                    }
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String cookies = mWebkitCookieManager.getCookie(uri.toString());
        if (cookies == null) {
            // An empty map makes HttpURLConnection send no Cookie header.
            return Collections.emptyMap();
        }
        // The webview returns all matching cookies as one "a=1; b=2" string, so one header value
        // carries them all.
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }
}
