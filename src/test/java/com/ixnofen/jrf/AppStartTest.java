/*
 * Checks under Robolectric that the started application is a JRFCoreApplication and has done its
 * global setup. It checks the service singleton's user agent, the Calligraphy font attribute, a
 * CookieManagerProxy as the process-wide CookieHandler, and an initialised image loader.
 */
package com.ixnofen.jrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.utils.CookieManagerProxy;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/** The Application sets up the service, fonts, the shared cookie jar and the image loader. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationSetsUpServiceFontsCookiesAndImages() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JRFCoreApplication);
        assertEquals("AndroidMobileApp/1.3.3 (Reseller:1; Trainer:1)", JRFService.getInstance().USER_AGENT);
        assertEquals(R.attr.fontPath, CalligraphyConfig.get().getAttrId());
        // HttpURLConnection stores cookies through the default handler, and the proxy writes them
        // into the WebView's cookie store.
        assertTrue(CookieHandler.getDefault() instanceof CookieManagerProxy);
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
