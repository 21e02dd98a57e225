/*
 * Exercises the main screen after a sign-in made outside the app, so the splash screen finds a
 * session and opens the screen with the user's profile. Helpers find the current
 * WebWrapperFragment's WebView in the content container, render menu rows through the adapter,
 * click them, and check the selection by background and text colour. The tests work the drawer,
 * the menu pages, edit profile, logout, the web client's callbacks and the fragment back stack.
 * The shadow WebView only records what it is asked to load, so the tests call the WebViewClient
 * methods and fill the history by hand.
 */
package com.ixnofen.jrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.ui.LoginActivity;
import com.ixnofen.jrf.ui.MainActivity;
import com.ixnofen.jrf.ui.WebWrapperFragment;
import com.ixnofen.jrf.ui.widget.MenuView;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** The drawer menu, menu pages, edit profile, logout and the web pages. */
public class MainActivityTest extends PortalTest {

    /**
     * Set by mainScreen, which every test calls first.
     */
    private MainActivity main;
    private MenuView menu;

    /** The main screen as the splash screen opens it for a user who signed in earlier. */
    private void mainScreen(String email, String password) throws Exception {
        // Signing in first leaves the session cookie in the shared store, so the splash screen
        // routes to the main screen rather than login.
        signIn(email, password);
        main = openedBySplash(MainActivity.class);
        menu = (MenuView) main.findViewById(R.id.menu);
    }

    private WebView webView() {
        // Looked up on each call because a video page puts a new fragment in R.id.content, and the
        // WebView then returned is the new one.
        return ((WebWrapperFragment) main.getSupportFragmentManager().findFragmentById(R.id.content)).getWebView();
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private TextView row(int position) {
        // Builds a fresh row view with no view to reuse, so its colours show the selection state
        // at the moment of the call.
        return (TextView) menu.getAdapter().getView(position, null, menu);
    }

    private void tapRow(int position) {
        // The position is passed as both position and id; idling runs any work the click posted
        // before the test checks.
        menu.performItemClick(row(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSelected(int position, boolean selected) {
        // A selected row has the selected background and white text; any other row has the plain
        // menu background and menu text colour.
        assertEquals(main.getResources().getColor(selected ? R.color.leftMenu_background_selected
                : R.color.leftMenu_background), ((ColorDrawable) row(position).getBackground()).getColor());
        assertEquals(main.getResources().getColor(selected ? R.color.text_white : R.color.text_leftMenu),
                row(position).getCurrentTextColor());
    }

    /** Robolectric draws nothing, so the test runs the drawer's animation frames. */
    private static void settle(DrawerLayout drawer) {
        // 50 frames of 20 ms give the drawer about one second of looper time to finish opening or
        // closing.
        for (int frame = 0; frame < 50; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void drawerShowsTheUserAndMenuAndRowsLoadTheirPages() throws Exception {
        mainScreen("anna@jrf.test", "anna-pass");
        assertNotNull(main.getSupportActionBar());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.toolbar_menu_button).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(menu));
        // When the drawer is open, the content's parent is moved left by the full menu width, give
        // or take half a pixel.
        assertEquals(-menu.getWidth(), ((View) main.findViewById(R.id.content).getParent()).getTranslationX(), 0.5f);

        assertEquals("Anna Smith", ((TextView) main.findViewById(R.id.name)).getText().toString());
        // The avatar is fetched in the background, so the test polls until a drawable is set.
        await("the avatar", () -> ((ImageView) main.findViewById(R.id.avatar)).getDrawable() != null);
        ListAdapter rows = menu.getAdapter();
        // Anna has three menu entries, and the adapter adds two more rows; the last row is the
        // logout footer used below.
        assertEquals(3 + 2, rows.getCount());
        assertEquals("Workout Program", row(2).getText().toString());
        assertEquals("v - 1.3.3", ((TextView) main.findViewById(R.id.version_number)).getText().toString());

        // The entry at row 1 is selected on start, and its page is already loaded.
        assertSelected(1, true);
        assertEquals(portal.base + "page/myjrf", loadedUrl());
        tapRow(2);
        assertSelected(2, true);
        assertSelected(1, false);
        assertEquals(portal.base + "page/workout", loadedUrl());

        main.findViewById(R.id.toolbar_menu_button).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(menu));
    }

    @Test
    public void notificationsRowsAreSkippedAndLoadNothing() throws Exception {
        // Ben's row 1 has the bare url notifications rather than a portal page, so the selection
        // and first load start at row 2.
        mainScreen("ben@jrf.test", "ben-pass");
        assertSelected(2, true);
        assertEquals(portal.base + "page/abs", loadedUrl());
        // Tapping the notifications row neither moves the selection nor loads anything.
        tapRow(1);
        assertSelected(2, true);
        assertEquals(portal.base + "page/abs", loadedUrl());
    }

    @Test
    public void editProfileLoadsTheAccountPage() throws Exception {
        mainScreen("anna@jrf.test", "anna-pass");
        // Nothing is idled after the click, so the page must be loaded in the current WebView at
        // once.
        main.findViewById(R.id.edit_profile).performClick();
        assertEquals(JRFService.getInstance().mwUrl(JRFService.MW_EDITPROFILE), loadedUrl());
    }

    @Test
    public void footerLogsOutAndEndsTheSession() throws Exception {
        mainScreen("anna@jrf.test", "anna-pass");
        // The last adapter row is the logout footer; its own view takes the click, not the list.
        menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu).performClick();
        Intent login = awaitStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With CLEAR_TOP, any screens above an existing login screen in the task are closed.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
        // A plain connection goes through the shared cookie handler; the 401 shows the portal no
        // longer has a session for it.
        assertEquals(401, ((HttpURLConnection) new URL(portal.base + "api/getprofile").openConnection()).getResponseCode());
    }

    @Test
    public void pageNavigatingToWebLoginLogsOutAndFailureAlerts() throws Exception {
        mainScreen("anna@jrf.test", "anna-pass");
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // With the portal down, meeting the web-login URL makes the app try to log out, and the
        // failure must show the generic error alert.
        portal.stop();
        client.shouldOverrideUrlLoading(webView(), JRFService.getInstance().mwUrl(JRFService.MW_LOGIN));
        assertEquals(app.getString(R.string.alert_error), awaitAlertMessage());

        // Restarted on the same port, so the URLs that JRFService already holds reach it again.
        restartPortal();
        client.shouldOverrideUrlLoading(webView(), JRFService.getInstance().mwUrl(JRFService.MW_LOGIN));
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void webPagesShowProgressTitleBackAndStackVideoPages() throws Exception {
        mainScreen("anna@jrf.test", "anna-pass");
        WebView web = webView();
        // The fragment must enable JavaScript and send the service's user agent, like the API
        // calls.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(JRFService.getInstance().USER_AGENT, web.getSettings().getUserAgentString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = main.findViewById(R.id.progress_bar);
        View back = main.findViewById(R.id.toolbar_back_button);

        String page = loadedUrl();
        // The shadow never calls its client, so the test plays the page start and finish itself.
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(web.getTitle(), ((TextView) main.findViewById(R.id.menu_title)).getText().toString());
        // The first page has no history behind it, so there is no back button.
        assertEquals(View.GONE, back.getVisibility());

        // a link within the portal goes on in the same WebView (the engine keeps both pages in its
        // history), and back goes back in it
        shadowOf(web).pushEntryToHistory(page);
        client.shouldOverrideUrlLoading(web, portal.base + "page/workout");
        // The shadow's history is filled by hand so that the WebView can go back when the page
        // finishes.
        shadowOf(web).pushEntryToHistory(portal.base + "page/workout");
        client.onPageFinished(web, portal.base + "page/workout");
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // Back is handed to the WebView's goBack rather than to the fragment manager.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // a video link opens on top, with the Referer header, and back pops it
        String video = portal.base + "page/exercise-squats";
        client.shouldOverrideUrlLoading(web, video);
        // The new fragment is committed by posting, so the looper is idled before its WebView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        WebView videoWeb = webView();
        assertEquals(video, shadowOf(videoWeb).getLastLoadedUrl());
        assertTrue(shadowOf(videoWeb).getLastAdditionalHttpHeaders().containsKey("Referer"));
        shadowOf(videoWeb).getWebViewClient().onPageFinished(videoWeb, video);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // After the pop, the content holds the first fragment again, with the same WebView
        // instance.
        assertEquals(web, webView());
    }
}
