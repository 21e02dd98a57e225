/*
 * PortalTest's @Config installs this in place of Robolectric's WebView shadow for every screen
 * test that extends it.
 */
package com.ixnofen.jrf;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host part: a device's WebView.restoreState(null) restores nothing; Robolectric's shadow throws. */
@Implements(WebView.class)
public class DeviceWebViewShadow extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // Any non-null bundle still goes to the stock shadow's restore.
        return inState == null ? null : super.restoreState(inState);
    }
}
