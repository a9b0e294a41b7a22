/*
 * Stand-in, on the test class path only: Robolectric's WebView answers getWebViewClassLoader() with
 * no loader, so androidx.webkit finds no glue. This shadow hands it the loader of
 * SupportLibReflectionUtil, the glue stand-in. Named in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
