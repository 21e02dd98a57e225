/*
 * RoboSpice request that builds a GET, or a JSON POST when a GenericData body is given, using the
 * Google HTTP client. It sets the shared user agent and 10-second connect and read timeouts,
 * executes the request and parses the JSON reply into the requested result type. Retries are
 * switched off at construction, so a failure is reported once.
 */
package com.ixnofen.jrf.service;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.GenericData;
import com.ixnofen.jrf.utils.MCLog;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JRFRequest<T> extends GoogleHttpClientSpiceRequest<T> {

    private String url;
    /**
     * Decides the HTTP method: null means GET, non-null means POST with this map serialised as the
     * JSON body.
     */
    private GenericData data;

    /**
     * Get request constructor
     * @param responseType
     * @param url
     */
    public JRFRequest(Class<T> responseType, String url) {
        // Passing null data makes this a GET request.
        this(responseType, url, null);
    }

    /**
     * Post request constructor (get when data is null)
     * @param responseType
     * @param url
     * @param data
     */
    public JRFRequest(Class<T> responseType, String url, GenericData data) {
        super(responseType);

        this.url = url;
        this.data = data;

        // set the retry policy to never retry
        setRetryPolicy(null);
    }

    /**
     * Runs on a RoboSpice worker thread; a non-2xx status makes execute throw
     * HttpResponseException, an IOException, which RoboSpice reports as a request failure.
     */
    @Override
    public T loadDataFromNetwork() throws IOException {
        GenericUrl requestUrl;

        HttpRequest jrfRequest;

        requestUrl = new GenericUrl(url);

        if (data != null) {
            MCLog.e("request: " + url);

            // Jackson serialises the GenericData keys and values as the request body with a JSON
            // content type.
            JsonHttpContent jsonContent = new JsonHttpContent(new JacksonFactory(), data);

            jrfRequest = getHttpRequestFactory().buildPostRequest(requestUrl, jsonContent);
        } else {
            MCLog.e("request: " + url);

            jrfRequest = getHttpRequestFactory().buildGetRequest(requestUrl);
        }

        HttpHeaders jrfHeaders = jrfRequest.getHeaders();

        // headers
        jrfHeaders.setUserAgent(JRFService.getInstance().USER_AGENT);

        // timeouts
        int timeout = 10000;
        // 10000 ms applies to both connecting and reading; exceeding either makes execute throw.
        jrfRequest.setConnectTimeout(timeout);
        jrfRequest.setReadTimeout(timeout);

        // parser
        jrfRequest.setParser(new JacksonFactory().createJsonObjectParser());

        // execute
        HttpResponse response = jrfRequest.execute();

        // parse as model
        return response.parseAs(getResultType());
    }

    /**
     * Joins lines with no separator, so a stream "a\nb" comes back as "ab"; bytes are decoded with
     * the platform default charset.
     */
    public String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        // Return full string
        return total.toString();
    }

}
