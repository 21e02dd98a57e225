/*
 * Drives the login screen, opened as the splash screen opens it, against the PortalStub server
 * that PortalTest starts for each test. Each test fills the email and password fields, clicks sign
 * in, and checks the keyboard, the progress dialog, the alert text and the next started activity.
 * PortalTest's await helpers idle the main looper and poll until an intent or alert appears, so
 * the background requests can answer. The portal accepts anna-pass for anna and ben-pass for ben,
 * so ben-pass with anna's email is a wrong pair.
 */
package com.ixnofen.jrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.ixnofen.jrf.model.User;
import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.ui.LoginActivity;
import com.ixnofen.jrf.ui.MainActivity;
import com.ixnofen.jrf.ui.SplashActivity;
import com.ixnofen.jrf.ui.WebWrapperFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Signing in, the forgot-password page and the shared session. */
public class LoginActivityTest extends PortalTest {

    /** The login screen as the splash screen opens it, after the maintenance file is loaded. */
    private LoginActivity loginScreen() throws InterruptedException {
        LoginActivity login = openedBySplash(LoginActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the background image is set
        return login;
    }

    /**
     * Both fields are set before the click, so the screen reads exactly the values given; an empty
     * string triggers the screen's own empty-field check.
     */
    private static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void goodPairClosesKeyboardShowsIndicatorAndOpensMainWithTheUser() throws Exception {
        LoginActivity login = loginScreen();
        // The colour resource is a hex string without the leading hash, so the test adds one
        // before parsing.
        assertEquals(Color.parseColor("#" + app.getString(R.string.sign_in_button_color)),
                ((ColorDrawable) login.findViewById(R.id.sign_in).getBackground()).getColor());
        InputMethodManager keyboard = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the later check proves that signing in hid it.
        keyboard.showSoftInput(login.findViewById(R.id.email), 0);

        submit(login, "anna@jrf.test", "anna-pass");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Read right after the click: the progress indicator must already be up while the request
        // is still running.
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator instanceof ProgressDialog && indicator.isShowing());

        // Waits until the login request answers and the screen starts the next activity, and fails
        // after 15 seconds.
        Intent main = awaitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The signed-in user travels as a serializable extra under User.KEY.
        assertEquals("Anna Smith", ((User) main.getSerializableExtra(User.KEY)).getName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsAlertAndSendNothing() throws Exception {
        LoginActivity login = loginScreen();
        // An empty email with a valid password must name the missing email, not the password.
        submit(login, "", "anna-pass");
        assertEquals(app.getString(R.string.alert_no_email), awaitAlertMessage());
        submit(login, "anna@jrf.test", "");
        assertEquals(app.getString(R.string.alert_no_password), awaitAlertMessage());
        // No progress dialog was shown in either attempt, which is how the test sees that no
        // request went out.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    }

    @Test
    public void wrongPairAlertsFailedLogin() throws Exception {
        LoginActivity login = loginScreen();
        // The portal answers a wrong pair with status 200 and success false, not an HTTP error, so
        // this checks the screen reads the body.
        submit(login, "anna@jrf.test", "ben-pass");
        assertEquals(app.getString(R.string.alert_fail_login), awaitAlertMessage());
        // Any indicator shown for the request must already be dismissed when the alert appears.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void portalDownAlertsError() throws Exception {
        LoginActivity login = loginScreen();
        // With the server stopped the request fails at the connection, which must give the generic
        // error alert, not the failed-login one.
        portal.stop();
        submit(login, "anna@jrf.test", "anna-pass");
        assertEquals(app.getString(R.string.alert_error), awaitAlertMessage());
    }

    @Test
    public void forgotPasswordOpensPageOverTheFormAndBackReturns() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.forgot_password).performClick();
        // The fragment change is posted, so the looper is idled before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = login.getSupportFragmentManager().findFragmentById(R.id.content);
        // The expected URL is built by JRFService rather than written out, so the test follows
        // whatever the maintenance file named.
        assertEquals(JRFService.getInstance().mwUrl(JRFService.MW_FORGOTPASSWORD),
                shadowOf(((WebWrapperFragment) page).getWebView()).getLastLoadedUrl());

        // Back pops the page fragment and leaves the login screen running.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(login.getSupportFragmentManager().findFragmentById(R.id.content));
        assertFalse(login.isFinishing());
    }

    @Test
    public void sessionCookieIsSharedWithTheWebViewAndSentWithLaterCalls() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "ben@jrf.test", "ben-pass");
        awaitStarted(login);
        // The cookie arrived on an HttpURLConnection response, so finding it in the webkit store
        // shows that CookieManagerProxy.put forwarded it.
        assertTrue(CookieManager.getInstance().getCookie(portal.base).contains("JRFSESSION="));

        // A fresh splash launch sends that cookie with its own calls, so it routes straight to the
        // main screen with ben's profile.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = awaitStarted(splash);
        assertEquals("Ben Jones", ((User) main.getSerializableExtra(User.KEY)).getName());
    }
}
