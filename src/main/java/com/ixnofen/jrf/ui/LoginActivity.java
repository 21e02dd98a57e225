/*
 * Shows the sign-in screen and chains two backend calls. After both fields pass a non-empty check,
 * the screen calls requestLogin. If the server accepts, it calls requestProfile, then starts
 * MainActivity with the profile and finishes itself. A single loading indicator covers the whole
 * chain and is hidden on each failure or when the chain completes. The forgot-password link opens
 * a web fragment at an address taken from the maintenance data. Button colouring and the service
 * come from the inherited base activity.
 */
package com.ixnofen.jrf.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnofen.jrf.R;
import com.ixnofen.jrf.service.ApiResponse;
import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.service.ProfileResponse;
import com.ixnofen.jrf.ui.widget.JRFCropBottomImageView;
import com.ixnofen.jrf.utils.UIUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class LoginActivity extends BaseActivity {

    private EditText mTxtEmail, mTxtPassword;
    private
    @ColorInt
    int mLoginButtonColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupView();
    }

    public void setupView() {

        // Must come before the findViewById calls, which search this layout.
        setContentView(R.layout.activity_login);

        final JRFCropBottomImageView imageView = (JRFCropBottomImageView) findViewById(R.id.login_image_view);
        final Button btnLogin = (Button) findViewById(R.id.sign_in);
        // apply color to login button.
        if (mHasColors) {
            btnLogin.setBackgroundColor(getAppColor(R.string.sign_in_button_color));
        }

        // Created on the UI thread, so the posted image load also runs there, 20 ms after setup.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(R.drawable.login_background);
            }
        }, 20);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTxtEmail and mTxtPassword are assigned only later in this method. That is fine
                // because a click cannot be handled before setupView returns.
                if (mTxtEmail.length() == 0) {
                    UIUtils.simpleMessageAlert(LoginActivity.this, getString(R.string.alert_no_email));
                } else if (mTxtPassword.length() == 0) {
                    UIUtils.simpleMessageAlert(LoginActivity.this, getString(R.string.alert_no_password));
                } else {
                    // Hides the keyboard before the request starts, so the loading indicator and
                    // any alert are not covered.
                    UIUtils.closeSoftKeyboard(LoginActivity.this);

                    login(mTxtEmail.getText().toString(), mTxtPassword.getText().toString());
                }
            }
        });

        //forgot password
        TextView lblForgotPw = (TextView) findViewById(R.id.forgot_password);
        lblForgotPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from maintenance data and is null if that key was never
                // loaded.
                loadUrl(JRFService.getInstance().mwUrl(JRFService.MW_FORGOTPASSWORD));
            }
        });
        mTxtEmail = (EditText) findViewById(R.id.email);
        mTxtPassword = (EditText) findViewById(R.id.password);
        // The toolbar buttons may be absent from this layout, hence the null checks. When present
        // they are hidden, since the login screen has nothing to go back to and no menu.
        View button = findViewById(R.id.toolbar_back_button);
        if (null != button) {
            button.setVisibility(View.GONE);
        }
        button = findViewById(R.id.toolbar_menu_button);
        if (null != button) {
            button.setVisibility(View.GONE);
        }
    }

    private void loadUrl(String url) {
        WebWrapperFragment wrapper = WebWrapperFragment.newInstance(url);
        // Adding to the back stack lets Back return to the login form instead of leaving the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, wrapper).addToBackStack(null).commit();
    }

    private void login(String email, String password) {

        // Left on through a successful login so that getUserProfile, not this method, hides it.
        showLoadingIndicator(true);

        getService().requestLogin(this, new RequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showLoadingIndicator(false);

                UIUtils.simpleMessageAlert(LoginActivity.this, getString(R.string.alert_error));
            }

            @Override
            public void onRequestSuccess(ApiResponse apiResponse) {
                // A delivered response can still report a rejected login, which gets its own alert
                // distinct from the network error.
                if (apiResponse.isSuccess()) {
                    getUserProfile();
                } else {
                    showLoadingIndicator(false);

                    UIUtils.simpleMessageAlert(LoginActivity.this, getString(R.string.alert_fail_login));
                }
            }
        }, email, password);
    }

    /**
     * Called only after a successful login, relying on the session that login established.
     */
    private void getUserProfile() {
        getService().requestProfile(this, new RequestListener<ProfileResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showLoadingIndicator(false);

                UIUtils.simpleMessageAlert(LoginActivity.this, getString(R.string.alert_error));
            }

            @Override
            public void onRequestSuccess(ProfileResponse profileResponse) {
                showLoadingIndicator(false);
                startActivity(MainActivity.getLoginIntent(profileResponse, LoginActivity.this));
                // Removes the login screen so Back from MainActivity does not return to it.
                finish();
            }
        });
    }
}
