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
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnWebView.class)
public class StartupTest {
    private static final String LOADING = "Загружаем отчёт…";

    @Test
    public void startShowsTheOverlayInLightColoursAndPadsForInsets() throws Exception {
        MainActivity activity = launch().get();
        assertLoadingOverlay(activity, "#e9edf1", "#171b20");
        FrameLayout surface = surface(activity);
        WindowInsets bars = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        assertSame(WindowInsets.CONSUMED, surface.dispatchApplyWindowInsets(bars));
        assertEquals(24, surface.getPaddingTop());
        assertEquals(48, surface.getPaddingBottom());
    }

    @Test
    @Config(qualifiers = "night")
    public void startShowsTheOverlayInDarkColours() throws Exception {
        assertLoadingOverlay(launch().get(), "#212428", "#f2f4f6");
    }

    private static void assertLoadingOverlay(MainActivity activity, String background, String text) {
        int color = Color.parseColor(background);
        assertEquals(color, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) surface(activity).getBackground()).getColor());
        CabinetLoadingView overlay = overlay(activity);
        assertEquals("Финансы Орион", ((TextView) part(overlay, 0)).getText().toString());
        assertEquals(Color.parseColor(text), ((TextView) part(overlay, 0)).getCurrentTextColor());
        assertEquals(LOADING, status(overlay));
        assertEquals(VISIBLE, part(overlay, 2).getVisibility());
        ViewGroup skeleton = (ViewGroup) part(overlay, 2);
        assertEquals(VISIBLE, skeleton.getVisibility());
        assertEquals(3, skeleton.getChildCount());
        assertEquals(2, ((ViewGroup) skeleton.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) skeleton.getChildAt(1)).getChildCount());
        assertEquals(GONE, part(overlay, 3).getVisibility());
    }

    @Test
    public void openCabinetLoadsTheHomePageInAConfiguredWebViewUnderTheOverlay() throws Exception {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        assertSame(overlay(activity), surface(activity).getChildAt(1));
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
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void firstDrawnPageRemovesTheOverlayForGood() throws Exception {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, HOME, null);
        client.onPageFinished(web, HOME);
        shadowOf(getMainLooper()).idle();
        assertNull(overlay(activity));
        assertEquals(IMPORTANT_FOR_ACCESSIBILITY_AUTO, web.getImportantForAccessibility());
        assertTrue(shadowOf(activity).getReportFullyDrawn());
        client.onReceivedError(web, request(HOME, true, false), null);
        assertEquals(1, surface(activity).getChildCount());
    }

    @Test
    public void staleMismatchedOrFailedPagesKeepTheOverlay() throws Exception {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, HOME, null);
        client.onPageFinished(web, HOME + "months");
        shadowOf(getMainLooper()).idle();
        assertNotNull(overlay(activity));
        client.onPageFinished(web, HOME);
        client.onPageStarted(web, HOME, null);
        shadowOf(getMainLooper()).idle();
        assertNotNull(overlay(activity));
        assertFalse(shadowOf(activity).getReportFullyDrawn());
        client.onReceivedError(web, request(HOME, true, false), null);
        client.onPageFinished(web, HOME);
        shadowOf(getMainLooper()).idle();
        assertNotNull(overlay(activity));
    }

    @Test
    public void slowStartOffersRetryAfterTenSeconds() throws Exception {
        CabinetLoadingView overlay = overlay(launch().get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9_999));
        assertEquals(LOADING, status(overlay));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Кабинет загружается дольше обычного.", status(overlay));
        assertEquals(VISIBLE, part(overlay, 2).getVisibility());
        assertEquals(VISIBLE, part(overlay, 3).getVisibility());
    }

    @Test
    public void mainFrameErrorsShowTheStartupError() throws Exception {
        for (boolean http : new boolean[] {false, true}) {
            MainActivity activity = launch().get();
            WebView web = web(activity);
            WebViewClient client = shadowOf(web).getWebViewClient();
            CabinetLoadingView overlay = overlay(activity);
            fail(client, web, request(HOME + "app.js", false, false), http);
            assertEquals(LOADING, status(overlay));
            fail(client, web, request(HOME, true, false), http);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("Не удалось загрузить кабинет. Проверьте подключение и повторите.", status(overlay));
            assertEquals(GONE, part(overlay, 2).getVisibility());
            assertEquals(VISIBLE, part(overlay, 3).getVisibility());
        }
    }

    private static void fail(WebViewClient client, WebView web, WebResourceRequest request, boolean http) {
        if (http) client.onReceivedHttpError(web, request, new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));
        else client.onReceivedError(web, request, null);
    }

    @Test
    public void retryLoadsTheHomePageAgainAndCanStillFinish() throws Exception {
        MainActivity activity = launch().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        CabinetLoadingView overlay = overlay(activity);
        shadowOf(web).pushEntryToHistory(HOME + "login");
        client.onReceivedError(web, request(HOME + "login", true, false), null);
        part(overlay, 3).performClick();
        assertEquals(LOADING, status(overlay));
        assertEquals(VISIBLE, part(overlay, 2).getVisibility());
        assertEquals(GONE, part(overlay, 3).getVisibility());
        assertEquals(HOME, web.getUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Кабинет загружается дольше обычного.", status(overlay));
        client.onPageFinished(web, HOME);
        shadowOf(getMainLooper()).idle();
        assertNull(overlay(activity));
    }

    @Test
    public void recreationKeepsTheWebViewHistory() throws Exception {
        ActivityController<MainActivity> controller = launch();
        shadowOf(web(controller.get())).pushEntryToHistory(HOME);
        shadowOf(web(controller.get())).pushEntryToHistory(HOME + "months");
        controller.recreate();
        WebView web = web(controller.get());
        assertEquals(2, web.copyBackForwardList().getSize());
        assertEquals(HOME + "months", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backUsesTheHistoryOnlyOnceTheOverlayIsGone() throws Exception {
        for (boolean drawn : new boolean[] {false, true}) {
            MainActivity activity = launch().get();
            WebView web = web(activity);
            shadowOf(web).pushEntryToHistory(HOME);
            shadowOf(web).pushEntryToHistory(HOME + "months");
            if (drawn) {
                shadowOf(web).getWebViewClient().onPageFinished(web, HOME + "months");
                shadowOf(getMainLooper()).idle();
            }
            activity.onBackPressed();
            assertEquals(!drawn, activity.isFinishing());
            assertEquals(drawn ? HOME : HOME + "months", web.getUrl());
        }
    }

    @Test
    public void closeDestroysTheWebViewAndStopsTheTimer() throws Exception {
        ActivityController<MainActivity> controller = launch();
        WebView web = web(controller.get());
        CabinetLoadingView overlay = overlay(controller.get());
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(LOADING, status(overlay));
    }
}
