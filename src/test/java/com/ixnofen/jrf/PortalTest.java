package com.ixnofen.jrf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.ui.SplashActivity;
import com.octo.android.robospice.Jackson2GoogleHttpClientSpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import portal.PortalStub;

/**
 * Runs the app against the portal stand-in. Robolectric plays the host: it binds the RoboSpice service
 * (it never creates bound services itself) and the tests idle the main looper while requests run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebViewShadow.class)
public abstract class PortalTest {
    protected Application app;
    protected PortalStub portal;
    private Jackson2GoogleHttpClientSpiceService spiceService;

    @Before
    public void startPortalAndSpiceService() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, so each test gets a fresh portal without clashes.
        portal = startPortal(0);
        // the Application's own call, pointed at the stand-in
        JRFService.init(app.getString(R.string.reseller_id), app.getString(R.string.trainer_id), portal.base);
        // Without this mapping, the app's bindService to the RoboSpice service would get no
        // binder.
        spiceService = Robolectric.buildService(Jackson2GoogleHttpClientSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Jackson2GoogleHttpClientSpiceService.class), spiceService.onBind(new Intent()));
    }

    @After
    public void stopPortalAndSpiceService() {
        // The service is destroyed while the portal still answers, then the portal stops.
        spiceService.onDestroy();
        portal.stop();
    }

    protected static PortalStub startPortal(int port) throws IOException {
        // The path is relative, so tests must run from the project root.
        return new PortalStub(port, Paths.get("stubs/portal/users.txt"));
    }

    /** The portal comes back on the port it had. */
    protected void restartPortal() throws IOException {
        // URLs the app already holds carry the old port, so the portal must come back on it.
        portal = startPortal(URI.create(portal.base).getPort());
    }

    /** The screen the splash screen opens, started with the intent that it hands on. */
    protected static <T extends Activity> T openedBySplash(Class<T> screen) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash's intent is reused so the screen gets the extras, such as the User, that the
        // splash passed on.
        return Robolectric.buildActivity(screen, awaitStarted(splash)).setup().get();
    }

    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is in wall-clock time; idling runs callbacks that background threads
        // posted, and sleeping gives those threads time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Peeking leaves the intent in place; getNextStartedActivity then consumes it, so a later
        // wait sees only newer starts.
        await("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The alert the app shows (not its loading indicator). */
    protected static AlertDialog awaitAlert() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the indicator has to be excluded explicitly.
        await("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String awaitAlertMessage() throws InterruptedException {
        return shadowOf(awaitAlert()).getMessage().toString();
    }

    /** Signs in as a browser would, outside the app: the session cookie lands in the shared cookie jar. */
    protected void signIn(String email, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(portal.base + "api/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"email\": \"" + email + "\", \"password\": \"" + password + "\"}").getBytes("UTF-8"));
        }
        // Reading the status makes the request; its Set-Cookie goes through the default handler
        // into the webview jar.
        connection.getResponseCode();
        connection.disconnect();
    }
}
