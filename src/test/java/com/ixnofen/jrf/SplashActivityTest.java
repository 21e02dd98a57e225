/*
 * Launches the splash screen from the package's launcher intent against the PortalStub server and
 * checks where it routes. Without a session it goes to login; when signed in, it goes to the main
 * screen with the fetched user. If the profile call fails it goes to login, and when the portal is
 * down it shows a retry dialog. Sign-in happens beforehand through PortalTest.signIn, so the
 * session cookie is already in the shared cookie store when the splash screen asks for the
 * maintenance file.
 */
package com.ixnofen.jrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ixnofen.jrf.model.User;
import com.ixnofen.jrf.ui.LoginActivity;
import com.ixnofen.jrf.ui.MainActivity;
import com.ixnofen.jrf.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** The splash screen loads the maintenance file and routes, or offers a retry. */
public class SplashActivityTest extends PortalTest {

    private SplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Proves the manifest makes the splash screen the launcher activity before starting it
        // with that intent.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void notSignedInGoesToLogin() throws Exception {
        SplashActivity splash = launch();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        // The splash screen finishes itself once it has handed on.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInFetchesProfileAndGoesToMain() throws Exception {
        signIn("anna@jrf.test", "anna-pass");
        SplashActivity splash = launch();
        Intent main = awaitStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Anna Smith", ((User) main.getSerializableExtra(User.KEY)).getName());
    }

    @Test
    public void profileFailureGoesToLogin() throws Exception {
        // Signing in makes the maintenance file report authenticated as true.
        signIn("anna@jrf.test", "anna-pass");
        // the session ends right after the maintenance file has told the app it is signed in
        CookieHandler appCookies = CookieHandler.getDefault();
        // Every call passes to the app's own handler, and once the maintenance response (path
        // /main) is stored, the wrapper ends the session. The next profile call then gets 401. The
        // logout response also goes through put, but its path is not /main, so it does not
        // recurse.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                return appCookies.get(uri, headers);
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                appCookies.put(uri, headers);
                if (uri.getPath().equals("/main")) {
                    new URL(portal.base + "api/logout").openConnection().getInputStream().close();
                }
            }
        });
        try {
            assertEquals(LoginActivity.class.getName(), awaitStarted(launch()).getComponent().getClassName());
        } finally {
            // Restores the app's handler even when the wait fails, since the default handler is
            // process-wide and would carry into later tests.
            CookieHandler.setDefault(appCookies);
        }
    }

    @Test
    public void unreachablePortalOffersRetryThatGoesOnOnceItAnswers() throws Exception {
        // With the server stopped, the maintenance request fails and the retry dialog appears.
        portal.stop();
        SplashActivity splash = launch();
        AlertDialog dialog = awaitAlert();
        assertEquals(app.getString(R.string.alert_maintenance_fail), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.alert_maintenance_try_again), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Restarted on the same port, because JRFService.init fixed the portal address during
        // setup.
        restartPortal();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
    }

    @Test
    public void cancellingTheRetryDialogFinishes() throws Exception {
        portal.stop();
        SplashActivity splash = launch();
        // Cancelling the dialog instead of pressing retry ends the screen; idling lets the cancel
        // handling run.
        awaitAlert().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
