/*
 * Stand-in, on the test class path only, for the support-library glue that the Android System
 * WebView package gives androidx.webkit: Robolectric has no such package. It answers
 * WEB_MESSAGE_LISTENER, keeps each listener that addWebMessageListener adds to a WebView, and
 * postMessage hands a page's message to it as the WebView does. ShadowGlueWebView hands androidx.webkit
 * this class loader.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /** The WebViewProviderFactoryBoundaryInterface that androidx.webkit asks the package for. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {Features.WEB_MESSAGE_LISTENER};
                case "createWebView": return webViewProvider((WebView) args[0]);
                default: return null;
            }
        };
    }

    /** The WebViewProviderBoundaryInterface of one WebView. */
    private static InvocationHandler webViewProvider(WebView webView) {
        return (proxy, method, args) -> {
            if (method.getName().equals("addWebMessageListener")) {
                LISTENERS.computeIfAbsent(webView, k -> new HashMap<>()).put((String) args[0], (InvocationHandler) args[2]);
            }
            return null;
        };
    }

    /** The page posts data on jsObjectName from sourceOrigin; the app's listener gets it on this thread. */
    public static void postMessage(WebView webView, String jsObjectName, String sourceOrigin, boolean isMainFrame, String data)
            throws Throwable {
        InvocationHandler listener = LISTENERS.getOrDefault(webView, new HashMap<>()).get(jsObjectName);
        if (listener == null) throw new IllegalStateException("No listener on " + jsObjectName);
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                default: return null;
            }
        };
        InvocationHandler replyProxy = (proxy, method, args) ->
                method.getName().equals("getOrCreatePeer") ? ((Callable<?>) args[0]).call() : null;
        listener.invoke(null,
                WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class,
                        InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class),
                new Object[] {webView, message, Uri.parse(sourceOrigin), isMainFrame, replyProxy});
    }
}
