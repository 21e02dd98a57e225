/*
 * Process-wide startup that runs before any activity's onCreate. It reads the reseller id, trainer
 * id and live URL string resources and hands them to JRFService.init. It then sets up four shared
 * pieces: the default Calligraphy font attribute, a default CookieHandler backed by
 * CookieManagerProxy that accepts all cookies, and the ImageLoader singleton configuration.
 */
package com.ixnofen.jrf;

import android.app.Application;

import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.utils.CookieManagerProxy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.CookieHandler;
import java.net.CookiePolicy;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class JRFCoreApplication extends Application {

    public final static boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();

        String resellerId = getString(R.string.reseller_id);
        String trainerId = getString(R.string.trainer_id);
        String domainUrl = getUrl();

        // initialize the service
        JRFService.init(resellerId, trainerId, domainUrl);

        // handle custom fonts
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());

        // webview cookies
        CookieHandler.setDefault(new CookieManagerProxy(this, CookiePolicy.ACCEPT_ALL));

        // initialize image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .build();

        // The ImageLoader singleton must be initialised here, before any code elsewhere asks it to
        // display or load images.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Always resolves the domain URL passed to JRFService.init from the live_url resource.
     */
    private String getUrl() {

        return getString(R.string.live_url);

    }

}
