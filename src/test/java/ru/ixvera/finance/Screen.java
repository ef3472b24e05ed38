/*
 * Test helper: launches MainActivity as a launcher does, from the manifest's MAIN/LAUNCHER entry,
 * and finds the views that the app builds in code.
 */
package ru.ixvera.finance;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Static helpers shared by the tests; the class cannot be instantiated.
 */
final class Screen {
    /**
     * The cabinet's home address; the tests build every cabinet URL on it, and CabinetServer
     * answers for this host.
     */
    static final String HOME = "https://cabinet.example/";

    private Screen() { }

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> entry = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(entry, intent).setup();
    }

    static FrameLayout surface(MainActivity activity) {
        // The app's own root is the first child of the content frame.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity activity) {
        // The WebView is the root's first child, with any overlay stacked above it.
        return (WebView) surface(activity).getChildAt(0);
    }

    /** The overlay, or null once it is removed. */
    static CabinetLoadingView overlay(MainActivity activity) {
        // Only the topmost child is checked, so an overlay that is not on top reads as removed.
        View top = surface(activity).getChildAt(surface(activity).getChildCount() - 1);
        return top instanceof CabinetLoadingView ? (CabinetLoadingView) top : null;
    }

    /** The overlay's column: 0 title, 1 status, 2 skeleton, 3 retry. */
    static View part(CabinetLoadingView overlay, int index) {
        // The overlay's first child is the column holding its parts.
        return ((ViewGroup) overlay.getChildAt(0)).getChildAt(index);
    }

    static String status(CabinetLoadingView overlay) {
        return ((TextView) part(overlay, 1)).getText().toString();
    }

    /** Waits, bounded, for the next toast, running the main looper meanwhile. */
    static String nextToast() throws InterruptedException {
        // Polls up to 400 times with a 10 ms sleep, about four seconds, idling the main looper
        // each time so posted work can show a toast.
        int shown = ShadowToast.shownToastCount();
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Compares against the count at entry, so a toast shown before the call is never returned.
        return ShadowToast.shownToastCount() == shown ? null : ShadowToast.getTextOfLatestToast();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A minimal request: never a redirect, always GET, with no headers, and only the URL,
        // frame and gesture varying.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
