/*
 * Robolectric tests of the activity's start. A loading overlay, in light or night colours, covers
 * the WebView while it loads the cabinet home page, and the root pads itself for the system bars.
 * The overlay is removed for good only once a page that started at the same URL finishes and the
 * WebView answers its visual-state callback, which DrawnWebView posts to the main looper. A
 * main-frame error, or a ten-second timer, switches the overlay to an error or slow-loading state
 * with a retry button. The remaining tests cover recreation, back handling and destroy. launchApp
 * runs before each test and is also called mid-test for a fresh activity.
 */
package ru.ixvera.finance;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
import static android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixvera.finance.Screen.HOME;
import static ru.ixvera.finance.Screen.launch;
import static ru.ixvera.finance.Screen.overlay;
import static ru.ixvera.finance.Screen.part;
import static ru.ixvera.finance.Screen.request;
import static ru.ixvera.finance.Screen.status;
import static ru.ixvera.finance.Screen.surface;
import static ru.ixvera.finance.Screen.web;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * DrawnWebView answers postVisualStateCallback on the main looper, so idling the looper delivers
 * the "page drawn" signal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnWebView.class)
public class StartupTest {
    /**
     * Status texts compared verbatim against the overlay's status line.
     */
    private static final String LOADING = "Загружаем отчёт…";
    private static final String SLOW = "Кабинет загружается дольше обычного.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private CabinetLoadingView overlay;

    @Before
    public void launchApp() throws Exception {
        controller = launch();
        activity = controller.get();
        web = web(activity);
        client = shadowOf(web).getWebViewClient();
        // Captured once at launch, so tests can still read its parts after it leaves the view
        // tree; overlay(activity) tells whether it is still shown.
        overlay = overlay(activity);
    }

    /** The page engine draws a finished page. */
    private void finish(String url) {
        client.onPageFinished(web, url);
        // The drawn callback is posted, so the looper must run before the overlay can react.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsTheOverlayInLightColoursAndPadsForInsets() {
        assertLoadingOverlay("#e9edf1", "#171b20");
        FrameLayout surface = surface(activity);
        WindowInsets bars = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        // The root consumes the bars and pads by them, 24 on top and 48 at the bottom.
        assertSame(WindowInsets.CONSUMED, surface.dispatchApplyWindowInsets(bars));
        assertEquals(24, surface.getPaddingTop());
        assertEquals(48, surface.getPaddingBottom());
    }

    @Test
    @Config(qualifiers = "night")
    public void startShowsTheOverlayInDarkColours() {
        assertLoadingOverlay("#212428", "#f2f4f6");
    }

    private void assertLoadingOverlay(String background, String text) {
        int color = Color.parseColor(background);
        // The window background and the root background both use the overlay's background colour.
        assertEquals(color, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) surface(activity).getBackground()).getColor());
        assertEquals("Финансы Орион", ((TextView) part(overlay, 0)).getText().toString());
        assertEquals(Color.parseColor(text), ((TextView) part(overlay, 0)).getCurrentTextColor());
        assertEquals(LOADING, status(overlay));
        ViewGroup skeleton = (ViewGroup) part(overlay, 2);
        assertEquals(VISIBLE, skeleton.getVisibility());
        // The skeleton has three rows; the first two hold two children each.
        assertEquals(3, skeleton.getChildCount());
        assertEquals(2, ((ViewGroup) skeleton.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) skeleton.getChildAt(1)).getChildCount());
        assertEquals(GONE, part(overlay, 3).getVisibility());
    }

    @Test
    public void openCabinetLoadsTheHomePageInAConfiguredWebViewUnderTheOverlay() {
        // The WebView stays at child 0 with the overlay stacked over it at child 1.
        assertSame(overlay, surface(activity).getChildAt(1));
        // Hidden from accessibility while covered; the finished-page test expects AUTO once the
        // overlay is gone.
        assertEquals(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, web.getImportantForAccessibility());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        assertTrue(settings.getUserAgentString().endsWith(" OrionFinanceFont/1.0"));
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // First-party cookies are on, but third-party cookies are refused for this WebView.
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void firstDrawnPageRemovesTheOverlayForGood() {
        client.onPageStarted(web, HOME, null);
        finish(HOME);
        assertNull(overlay(activity));
        assertEquals(IMPORTANT_FOR_ACCESSIBILITY_AUTO, web.getImportantForAccessibility());
        // Removing the overlay also reports the activity as fully drawn.
        assertTrue(shadowOf(activity).getReportFullyDrawn());
        // A later main-frame error does not bring the overlay back; the root holds only the
        // WebView.
        client.onReceivedError(web, request(HOME, true, false), null);
        assertEquals(1, surface(activity).getChildCount());
    }

    @Test
    public void staleMismatchedOrFailedPagesKeepTheOverlay() {
        client.onPageStarted(web, HOME, null);
        // A finish for a different URL than the one that started is ignored.
        finish(HOME + "months");
        assertNotNull(overlay(activity));
        // This finish matches, but a new start arrives before the looper delivers its drawn
        // callback, so the stale callback must not remove the overlay.
        client.onPageFinished(web, HOME);
        client.onPageStarted(web, HOME, null);
        shadowOf(getMainLooper()).idle();
        assertNotNull(overlay(activity));
        // After a main-frame error, even a matching finish leaves the overlay up.
        client.onReceivedError(web, request(HOME, true, false), null);
        finish(HOME);
        assertNotNull(overlay(activity));
        assertFalse(shadowOf(activity).getReportFullyDrawn());
    }

    @Test
    public void slowStartOffersRetryAfterTenSeconds() {
        // At 9,999 ms the status still shows loading; the extra millisecond reaches exactly 10 s
        // and the slow state appears.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9_999));
        assertEquals(LOADING, status(overlay));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(SLOW, status(overlay));
        // In the slow state the skeleton stays visible and retry is offered alongside it.
        assertEquals(VISIBLE, part(overlay, 2).getVisibility());
        assertEquals(VISIBLE, part(overlay, 3).getVisibility());
    }

    @Test
    public void mainFrameNetworkAndHttpErrorsShowTheStartupError() throws Exception {
        WebResourceResponse badGateway = new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null);
        // Network and HTTP errors for subresources, such as a script, leave the overlay loading.
        client.onReceivedError(web, request(HOME + "app.js", false, false), null);
        client.onReceivedHttpError(web, request(HOME + "app.js", false, false), badGateway);
        assertEquals(LOADING, status(overlay));
        client.onReceivedError(web, request(HOME, true, false), null);
        assertStartupError(overlay);
        // A fresh activity, so the HTTP error path is checked apart from the network error.
        launchApp();
        client.onReceivedHttpError(web, request(HOME, true, false), badGateway);
        assertStartupError(overlay);
    }

    private static void assertStartupError(CabinetLoadingView overlay) {
        // Running past the ten-second mark shows that the slow timer does not overwrite the error.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Не удалось загрузить кабинет. Проверьте подключение и повторите.", status(overlay));
        assertEquals(GONE, part(overlay, 2).getVisibility());
        assertEquals(VISIBLE, part(overlay, 3).getVisibility());
    }

    @Test
    public void retryLoadsTheHomePageAgainAndCanStillFinish() {
        // The WebView reports the login URL until the retry loads HOME again.
        shadowOf(web).pushEntryToHistory(HOME + "login");
        client.onReceivedError(web, request(HOME + "login", true, false), null);
        part(overlay, 3).performClick();
        assertEquals(LOADING, status(overlay));
        assertEquals(VISIBLE, part(overlay, 2).getVisibility());
        assertEquals(GONE, part(overlay, 3).getVisibility());
        assertEquals(HOME, web.getUrl());
        // Retry restarts the timer, so ten more seconds bring the slow text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(SLOW, status(overlay));
        finish(HOME);
        assertNull(overlay(activity));
    }

    @Test
    public void recreationKeepsTheWebViewHistory() {
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "months");
        controller.recreate();
        WebView restored = web(controller.get());
        assertEquals(2, restored.copyBackForwardList().getSize());
        // The restored WebView returns to the last history entry instead of starting again at
        // HOME.
        assertEquals(HOME + "months", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void backLeavesWhileTheOverlayShowsThenUsesTheHistory() throws Exception {
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "months");
        // While the overlay shows, back closes the activity even though history exists.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        launchApp();
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "months");
        // Once the page is drawn and the overlay gone, back steps through the WebView history
        // instead.
        finish(HOME + "months");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(HOME, web.getUrl());
    }

    @Test
    public void closeDestroysTheWebViewAndStopsTheTimer() {
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The ten-second timer never fires after destroy, so the status stays on loading.
        assertEquals(LOADING, status(overlay));
    }
}
