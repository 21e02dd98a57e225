/*
 * Shared activity base. On create it reads the has_colors flag and caches the JRFService
 * singleton. Each activity owns its own SpiceManager, started in onResume and asked to stop in
 * onPause, so its requests run only between those calls. It wraps the context for Calligraphy
 * fonts and offers one reusable progress dialog. Logout sends the service's logout request and, on
 * success, restarts at LoginActivity unless the current activity is SplashActivity.
 */
package com.ixnofen.jrf.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;

import com.ixnofen.jrf.R;
import com.ixnofen.jrf.service.ApiResponse;
import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.utils.UIUtils;
import com.octo.android.robospice.Jackson2GoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base class for activities
 */
public class BaseActivity extends AppCompatActivity implements JRFService.JRFServiceInterface {

    protected boolean mHasColors;
    private ProgressDialog mProgressDialog;
    private SpiceManager mSpiceManager = new SpiceManager(Jackson2GoogleHttpClientSpiceService.class);
    private JRFService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupColors();

        mService = JRFService.getInstance();
    }

    private void setupColors() {
        String hasColors = getString(R.string.has_colors);

        // Exact, case-sensitive match: only "YES" enables colours, while "yes" leaves mHasColors
        // false.
        mHasColors = hasColors.equals("YES");

    }

    protected
    @ColorInt
    int getAppColor(@StringRes int id) {
        // The resource holds hex without '#', so "FF0000" becomes "#FF0000"; a malformed value
        // makes parseColor throw IllegalArgumentException.
        String colorString = "#" + getString(id);
        return Color.parseColor(colorString);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mSpiceManager.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mSpiceManager.shouldStop();
    }

    public void showLoadingIndicator(boolean visible) {
        if (visible) {
            // Skips creating a dialog while one is already showing, so repeated calls never stack
            // dialogs.
            if (null == mProgressDialog || !mProgressDialog.isShowing()) {
                mProgressDialog = ProgressDialog.show(this, "", "loading...", true, false);
                // Replacing the content after show swaps the default spinner for the
                // loading_indicator layout.
                mProgressDialog.setContentView(R.layout.loading_indicator);
            }
        } else {
            if (null != mProgressDialog) {
                // The reference is kept after dismiss; the next show sees isShowing false and
                // builds a fresh dialog.
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    public JRFService getService() {
        return mService;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void logout() {
        getService().requestLogout(this, new RequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showLoadingIndicator(false);

                UIUtils.simpleMessageAlert(BaseActivity.this, getString(R.string.alert_error));
            }

            @Override
            public void onRequestSuccess(ApiResponse apiResponse) {

                // On SplashActivity a successful logout leaves navigation alone; every other
                // activity restarts at login and finishes itself.
                if (!(BaseActivity.this instanceof SplashActivity)) {
                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                    // CLEAR_TOP drops activities above an existing LoginActivity, so back does not
                    // return to the logged-out screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                    finish();
                }
            }
        });
    }

}
