/*
 * Stand-in for the WebView's page engine, a renderer that is not rebuilt here. Robolectric's
 * WebView draws nothing and never answers postVisualStateCallback; this shadow answers it on the
 * main looper, as the engine does once the page's content is ready to be drawn. Named in
 * @Config(shadows = DrawnWebView.class) by StartupTest and the start.
 */
package ru.ixvera.finance;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class DrawnWebView extends ShadowWebView {
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
