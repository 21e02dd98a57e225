/*
 * Wraps a WebView with JavaScript, a custom user agent and the app cache turned on, and loads the
 * URL given as an argument. URLs containing the video markers are sent with an extra Referer
 * header. A custom client handles each link navigation: video-marker links go to the listener to
 * open in a new stacked fragment, a matching login URL triggers logout, and other links load in
 * place. Loading and redirect flags keep the progress bar up until the final page of a redirect
 * chain finishes. After each page the fragment reports back-navigation availability and the page
 * title to the listener.
 */
package com.ixnofen.jrf.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixnofen.jrf.R;
import com.ixnofen.jrf.service.JRFService;

import java.util.HashMap;
import java.util.Map;

public class WebWrapperFragment extends Fragment {

    private static final String ARG_URL = "paramUrl";

    private WebView mWebView;
    private String mUrl;
    private ProgressBar mProgress;
    private String packageName = "com.moacreative.jrf";
    /**
     * Set by the host after creation. It stays null until then, which is why most callbacks check
     * it.
     */
    public Listener mlistener;

    public static WebWrapperFragment newInstance(String url) {
        WebWrapperFragment fragment = new WebWrapperFragment();
        // Retaining the instance keeps mUrl and the listener across activity recreation.
        fragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public WebWrapperFragment() {
    }

    public void setListener(Listener l) {
        mlistener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a URL set earlier by loadUrl from being overwritten by the
        // argument.
        if (mUrl == null && getArguments() != null)
            mUrl = getArguments().getString(ARG_URL);
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_wrapper, container,
                false);

        mWebView = (WebView) view.findViewById(R.id.webview);
        mWebView.setWebViewClient(new WrapperWebClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(JRFService.getInstance().USER_AGENT);
        webSettings.setAppCacheEnabled(true);
        // Above API 17, media may autoplay without a user gesture.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        // A null URL leaves the view blank until loadUrl is called.
        if (mUrl != null) {
            // Video pages are loaded with a Referer header
            if (mUrl.contains("vimeo") || mUrl.contains("exercise")) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "https://fitness-portal.example/dashboard");
                mWebView.loadUrl(mUrl, extraHeaders);
            }
            else {
                mWebView.loadUrl(mUrl);
            }
        }

        mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    public void loadUrl(String url) {
        if (mlistener != null) {
            mlistener.showBackButton(false);
        }
        mUrl = url;
        // If the view does not exist yet, only mUrl is stored, and onCreateView loads it later.
        if (mWebView != null) {
            // The old content is cleared first (clearView below API 18, about:blank otherwise) so
            // the previous page does not show while the new one loads.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWebView.clearView();
            } else {
                mWebView.loadUrl("about:blank");
            }
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    private class WrapperWebClient extends WebViewClient {
        /**
         * loadingFinished is true while idle. redirect marks a navigation that started before the
         * current page finished.
         */
        boolean loadingFinished = true;
        boolean redirect = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // A navigation that starts while a page is still loading counts as a redirect.
            if (!loadingFinished) {
                redirect = true;
            }

            loadingFinished = false;

            if (!urlNewString.contains("vimeo") && !urlNewString.contains("exercise")) {
                if (!checkLoginURL(urlNewString))
                    view.loadUrl(urlNewString);
            } else {
                mlistener.addVideoFragment(urlNewString);
            }

            // Always true, so the WebView never navigates by itself: each URL is loaded
            // explicitly, handed to the listener, or dropped when it is the login URL.
            return true;
        }


        private boolean checkLoginURL(String url) {
            boolean tryAgain = false;
            // An exact string match against the login URL logs out through the hosting
            // BaseActivity and returns true, so that page is not loaded.
            if (url.equals(JRFService.getInstance().mwUrl(JRFService.MW_LOGIN))) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).logout();
                    tryAgain = true;
                }
            }
            return tryAgain;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mlistener != null) {
                mlistener.showBackButton(false);
            }

            loadingFinished = false;
            // Also checked here because loads started by loadUrl do not pass through
            // shouldOverrideUrlLoading. The result is ignored.
            checkLoginURL(url);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // Example: page A starts, a redirect to B sets redirect, A's finish keeps the progress
            // bar up and resets redirect, then B's finish sets loadingFinished and hides it.
            if (!redirect) {
                loadingFinished = true;
            }
            if (loadingFinished && !redirect) {
                mProgress.setVisibility(View.GONE);
            } else {
                redirect = false;
            }
            super.onPageFinished(view, url);

            // Reaching the section's own URL clears history, so back navigation stops at the
            // section root and not at about:blank or an earlier section.
            if (url.equals(mUrl)) {
                mWebView.clearHistory();
            }

            if (mlistener != null) {
                // The host ORs this with its back-stack count.
                mlistener.showBackButton(mWebView.canGoBack());
                mlistener.setTitle(mWebView.getTitle());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // An error hides the progress bar and ends the loading state, so the next navigation
            // is not taken for a redirect.
            mProgress.setVisibility(View.GONE);
            loadingFinished = true;
        }
    }

    public interface Listener {
        public void showBackButton(boolean show);

        public void setTitle(String title);

        public void addVideoFragment(String url);
    }
}
