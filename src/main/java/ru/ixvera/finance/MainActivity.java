/*
 * Hosts the finance cabinet website in a WebView that sits behind a native loading overlay, and
 * handles the links, downloads and window setup around it. onCreate shows the overlay first and
 * defers creating the WebView until after the first frame. The WebViewClient keeps navigation
 * inside the cabinet host and sends user-tapped external links to other apps. It removes the
 * overlay only when a completed page has actually been drawn, and replaces it with an error state
 * when a main-frame load fails. Excel exports go through a system save dialog. The chosen file is
 * then fetched on a single background thread with the cabinet's cookies. navigationId,
 * initialLoadFailed, loadingScreen and pendingDownload form the state shared across these
 * callbacks.
 */
package ru.ixvera.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    private static final String HOME = "https://cabinet.example/";
    private static final String HOST = "cabinet.example";
    private static final String ANDROID_DOWNLOAD = "/download/android";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final long SLOW_START_MS = 10_000L;
    private static final String AMO_HOST = "crm.example";
    private static final String AMO_PACKAGE = "com.amocrm.amocrmv2";
    /**
     * Accepts only a deal path with a positive number that has no leading zero; anything else is
     * opened as an ordinary link.
     */
    private static final Pattern AMO_DEAL = Pattern.compile("^/leads/detail/[1-9][0-9]*$");
    /**
     * Group 1 is the four-digit year with a month from 01 to 12, so a path with month 00 or 13
     * does not match.
     */
    private static final Pattern EXPORT = Pattern.compile(
            "^/months/(\\d{4}-(?:0[1-9]|1[0-2]))/xlsx$"
    );
    private static final int SAVE_REPORT = 1;
    /**
     * One thread runs both cookie flushes and report downloads, in submission order.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private WebView cabinet;
    private CabinetLoadingView loadingScreen;
    /**
     * Set by a main-frame error; while true, a finished page must not remove the overlay, because
     * that page is the failed one.
     */
    private boolean initialLoadFailed;
    /**
     * Incremented on every page start and on retry; a visual-state callback carries the value from
     * when it was posted, and a mismatch means a newer navigation has since begun.
     */
    private long navigationId;
    /**
     * Export URL waiting for the save dialog's result; kept in saved state so it survives
     * recreation while the dialog is open.
     */
    private String pendingDownload;
    /**
     * Posted with a 10-second delay; if the overlay is still there, it switches to the slow-start
     * message without hiding the skeleton.
     */
    private final Runnable showSlowStart = () -> {
        if (loadingScreen != null) loadingScreen.showIssue(true);
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) pendingDownload = state.getString("pendingDownload");
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        FrameLayout surface = new FrameLayout(this);
        configureWindow(surface, dark);

        loadingScreen = new CabinetLoadingView(this, dark, this::retryStartup);
        surface.addView(loadingScreen, fillSurface());
        setContentView(surface);

        // Creating the WebView is deferred until the overlay's first frame is about to be drawn;
        // posting from onPreDraw runs it after that frame, so the overlay appears first.
        surface.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                surface.getViewTreeObserver().removeOnPreDrawListener(this);
                surface.post(() -> openCabinet(surface, state, dark));
                return true;
            }
        });
    }

    private void openCabinet(FrameLayout surface, Bundle state, boolean dark) {
        if (isFinishing() || isDestroyed()) return;
        cabinet = new WebView(this);
        cabinet.setBackgroundColor(windowBackground(dark));
        cabinet.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        configureCabinet();
        // Index 0 puts the WebView below the overlay, so the overlay covers it until the first
        // drawn page.
        surface.addView(cabinet, 0, fillSurface());
        loadingScreen.postDelayed(showSlowStart, SLOW_START_MS);
        // restoreState returns null when the bundle holds no usable WebView state, in which case
        // the home page loads fresh.
        if (state == null || cabinet.restoreState(state) == null) cabinet.loadUrl(HOME);
    }

    private FrameLayout.LayoutParams fillSurface() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    private int windowBackground(boolean dark) {
        return Color.parseColor(dark ? "#212428" : "#e9edf1");
    }

    /**
     * Does nothing before openCabinet has run. Bumping navigationId makes any pending callback
     * from the abandoned load stale, and the slow-start timer is restarted from zero.
     */
    private void retryStartup() {
        if (cabinet == null || loadingScreen == null) return;
        cabinet.stopLoading();
        navigationId += 1;
        initialLoadFailed = false;
        loadingScreen.showLoading();
        loadingScreen.removeCallbacks(showSlowStart);
        loadingScreen.postDelayed(showSlowStart, SLOW_START_MS);
        cabinet.loadUrl(HOME);
    }

    /**
     * Ignored once the overlay is gone, so errors after startup do not bring it back.
     */
    private void showStartupError() {
        if (loadingScreen == null) return;
        initialLoadFailed = true;
        loadingScreen.removeCallbacks(showSlowStart);
        loadingScreen.showIssue(false);
    }

    private void configureWindow(FrameLayout contentSurface, boolean dark) {
        int background = windowBackground(dark);
        contentSurface.setBackgroundColor(background);
        getWindow().getDecorView().setBackgroundColor(background);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                insetsController.setSystemBarsAppearance(dark ? 0 : lightBars, lightBars);
            }
            // On API 30 and above the app draws edge to edge, so the surface pads itself by the
            // system bars, cutout and keyboard insets. It returns CONSUMED so children are not
            // inset a second time.
            contentSurface.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets spaces = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime()
                );
                view.setPadding(spaces.left, spaces.top, spaces.right, spaces.bottom);
                return WindowInsets.CONSUMED;
            });
            return;
        }

        // Before API 30, bar colours are set directly; light-bar icons are requested only in light
        // mode, and the light navigation bar flag only from API 26.
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        if (!dark) {
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureCabinet() {
        WebSettings settings = cabinet.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Text zoom is pinned to 100 while the system font scale is appended to the user agent, so
        // the page receives the scale and can size its own text.
        settings.setTextZoom(100);
        settings.setUserAgentString(
                settings.getUserAgentString()
                        + " OrionFinanceFont/" + getResources().getConfiguration().fontScale
        );
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) settings.setAlgorithmicDarkeningAllowed(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(cabinet, false);

        cabinet.setWebChromeClient(new WebChromeClient());
        cabinet.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                navigationId += 1;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (inCabinet(uri)) {
                    if (request.isForMainFrame()
                            && request.hasGesture()
                            && isAndroidDownload(uri)) {
                        openExternalLink(uri);
                        return true;
                    }
                    return false;
                }
                if (request.isForMainFrame()
                        && request.hasGesture()
                        && "https".equals(uri.getScheme())) {
                    openExternalLink(uri);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!inCabinet(uri) || isDestroyed()) return;
                // The flush runs on the background executor and writes this page's cookies to
                // persistent storage.
                downloads.execute(cookies::flush);
                // The url check skips a finished event for an address the WebView no longer shows.
                if (loadingScreen == null
                        || initialLoadFailed
                        || !url.equals(view.getUrl())) return;
                // The callback fires once the page's content is ready to be drawn. The id lets
                // onComplete tell whether another navigation or a retry happened in the meantime.
                view.postVisualStateCallback(navigationId, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        if (loadingScreen == null
                                || initialLoadFailed
                                || navigationId != requestId
                                || isDestroyed()) return;
                        loadingScreen.removeCallbacks(showSlowStart);
                        ((FrameLayout) loadingScreen.getParent()).removeView(loadingScreen);
                        loadingScreen = null;
                        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                        reportFullyDrawn();
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showStartupError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) showStartupError();
            }
        });
        // Every download the page starts goes through the export check; nothing is downloaded
        // until a destination is chosen.
        cabinet.setDownloadListener((url, agent, disposition, type, length) ->
                selectReportDestination(url));
    }

    /**
     * The URL must be https on the exact host, with no user info and the default port. For
     * example, a port of 8443 or a subdomain of the host fails.
     */
    private static boolean inCabinet(Uri uri) {
        return "https".equals(uri.getScheme())
                && HOST.equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static boolean isAndroidDownload(Uri uri) {
        return ANDROID_DOWNLOAD.equals(uri.getPath())
                && uri.getQuery() == null
                && uri.getFragment() == null;
    }

    /**
     * A deal link on the CRM host is tried in the package named in AMO_PACKAGE first. If that
     * package cannot handle it, the same intent goes to any browsable handler, and a toast is
     * shown when none exists.
     */
    private void openExternalLink(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        String path = uri.getPath();
        boolean amoDeal = AMO_HOST.equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getQuery() == null
                && uri.getFragment() == null
                && path != null
                && AMO_DEAL.matcher(path).matches();
        if (amoDeal) {
            try {
                startActivity(new Intent(intent).setPackage(AMO_PACKAGE));
                return;
            } catch (ActivityNotFoundException ignored) {
                // The generic activity selector remains available when amoCRM is absent.
            }
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException missingBrowser) {
            showMessage("На телефоне нет приложения для открытия ссылки.");
        }
    }

    /**
     * Only cabinet URLs whose path matches EXPORT open the save dialog. The suggested file name is
     * orion-finance-, then the matched year-month, then .xlsx. pendingDownload is set before
     * launch and cleared again if no app can create documents.
     */
    private void selectReportDestination(String url) {
        Uri uri = Uri.parse(url);
        Matcher exportPath = EXPORT.matcher(uri.getPath() == null ? "" : uri.getPath());
        if (!inCabinet(uri) || !exportPath.matches()) {
            showMessage("Не удалось открыть файл отчёта.");
            return;
        }
        pendingDownload = url;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(XLSX)
                .putExtra(Intent.EXTRA_TITLE, "orion-finance-" + exportPath.group(1) + ".xlsx");
        try {
            startActivityForResult(intent, SAVE_REPORT);
        } catch (ActivityNotFoundException missingSaver) {
            pendingDownload = null;
            showMessage("На телефоне нет приложения для сохранения файла.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != SAVE_REPORT) return;
        // pendingDownload is cleared before any check, so a cancelled or failed pick never leaves
        // it behind. The source is checked again because it may come from restored state.
        String source = pendingDownload;
        pendingDownload = null;
        Uri target = data == null ? null : data.getData();
        if (result != RESULT_OK || source == null || target == null || !inCabinet(Uri.parse(source))) return;
        // The cookie and user agent are read here on the main thread and passed to the worker as
        // plain strings.
        String cookie = CookieManager.getInstance().getCookie(source);
        // After recreation the WebView is only created once the first frame is drawn.
        String agent = cabinet != null
                ? cabinet.getSettings().getUserAgentString()
                : WebSettings.getDefaultUserAgent(this);
        downloads.execute(() -> downloadReport(source, cookie, agent, target));
    }

    /**
     * Runs on the downloads thread. An empty cookie fails at once. Redirects are not followed, so
     * any 3xx response fails the status-200 check. The response must also declare the Excel MIME
     * type, optionally followed by parameters. The body is copied to the chosen document in 16 KiB
     * chunks. Any I/O or permission failure gives one generic toast, and the connection is always
     * disconnected.
     */
    private void downloadReport(String url, String cookie, String agent, Uri target) {
        HttpURLConnection connection = null;
        try {
            if (cookie == null || cookie.isEmpty()) throw new IOException();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", agent);
            connection.setRequestProperty("Accept", XLSX);
            // Reading the content type sends the request, so the request headers must all be set
            // before this line.
            String type = connection.getContentType();
            if (connection.getResponseCode() != 200
                    || type == null
                    || !type.startsWith(XLSX)) throw new IOException();
            try (InputStream body = connection.getInputStream();
                 OutputStream file = getContentResolver().openOutputStream(target, "w")) {
                if (file == null) throw new IOException();
                byte[] buffer = new byte[16_384];
                for (int read; (read = body.read(buffer)) != -1; ) {
                    file.write(buffer, 0, read);
                }
            }
            showMessage("Отчёт Excel сохранён.");
        } catch (IOException | SecurityException failure) {
            showMessage("Не удалось сохранить Excel. Проверьте вход в кабинет и повторите.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Safe to call from the worker thread; the toast is skipped if the activity is finishing or
     * destroyed when the UI thread runs it.
     */
    private void showMessage(String text) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (cabinet != null) cabinet.saveState(state);
        state.putString("pendingDownload", pendingDownload);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // WebView history is used only after the overlay is gone; during startup Back leaves the
        // activity.
        if (cabinet != null && loadingScreen == null && cabinet.canGoBack()) cabinet.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already-running download finish; its final toast is suppressed by the
        // isDestroyed check in showMessage.
        downloads.shutdown();
        if (loadingScreen != null) loadingScreen.removeCallbacks(showSlowStart);
        if (cabinet != null) cabinet.destroy();
        super.onDestroy();
    }
}
