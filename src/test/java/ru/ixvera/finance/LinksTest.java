/*
 * Robolectric tests of how the cabinet's WebViewClient handles link navigation through
 * shouldOverrideUrlLoading. Cabinet https links load in the WebView, except a tapped
 * download/android link with no query or fragment. That link, and tapped main-frame https links to
 * other hosts, are sent out as ACTION_VIEW intents in the BROWSABLE category. Any other link,
 * whether untapped, in a subframe, http or tel, is blocked and nothing is started. Deal links on
 * the CRM host target a specific app package when it is installed, fall back to any browser, and
 * show a toast when nothing can open them.
 */
package ru.ixvera.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixvera.finance.Screen.HOME;
import static ru.ixvera.finance.Screen.launch;
import static ru.ixvera.finance.Screen.request;
import static ru.ixvera.finance.Screen.web;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Rebuilt before each test by openCabinet from a freshly launched activity.
     */
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void openCabinet() throws Exception {
        activity = launch().get();
        web = web(activity);
        client = shadowOf(web).getWebViewClient();
    }

    /** True when the WebView is kept from loading the link. */
    private boolean follow(String url, boolean mainFrame, boolean gesture) {
        // A true result means the client took the link away from the WebView, whether or not it
        // then opened another app.
        return client.shouldOverrideUrlLoading(web, request(url, mainFrame, gesture));
    }

    /** The package that the next link opened in another app was sent to, checking its intent. */
    private String opened(String url) {
        // Null here if the link started nothing, so the assertions below would then fail with a
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A null package means the intent may go to any app that handles it.
        return intent.getPackage();
    }

    @Test
    public void cabinetLinksStayAndTappedExternalHttpsLinksLeave() {
        assertFalse(follow(HOME + "months", true, true));
        // Untapped, the download link still stays inside the WebView rather than leaving.
        assertFalse(follow(HOME + "download/android", true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(follow(HOME + "download/android", true, true));
        assertNull(opened(HOME + "download/android"));
        assertTrue(follow("https://bank.example/pay", true, true));
        assertNull(opened("https://bank.example/pay"));
        // The next three are blocked for different reasons: no gesture, a subframe, and plain
        // http.
        assertTrue(follow("https://bank.example/pay", true, false));
        assertTrue(follow("https://bank.example/pay", false, true));
        assertTrue(follow("http://bank.example/pay", true, true));
        assertTrue(follow("tel:+70000000000", true, true));
        // None of the blocked links since the one opened above started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cabinetHostRuleEdgeCases() {
        // An explicit default port 443 still counts as the cabinet.
        assertFalse(follow("https://cabinet.example:443/months", true, false));
        // A different port, a www subdomain, userinfo, or the http scheme each make the host not
        // the cabinet.
        for (String other : new String[] {"https://cabinet.example:8443/", "https://www.cabinet.example/",
                "https://user@cabinet.example/", "http://cabinet.example/"}) {
            assertTrue(other, follow(other, true, false));
        }
        // Only the exact download path leaves the WebView; a query or a fragment keeps it inside.
        assertFalse(follow(HOME + "download/android?from=menu", true, true));
        assertFalse(follow(HOME + "download/android#top", true, true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void amoDealLinksTryTheAmoAppThenAnyBrowser() {
        String deal = "https://crm.example/leads/detail/42";
        // Without registered handlers every intent fails to resolve, which triggers the no-app
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(deal, true, true));
        assertEquals("На телефоне нет приложения для открытия ссылки.", ShadowToast.getTextOfLatestToast());
        install("org.example.browser");
        follow(deal, true, true);
        // With only a generic browser present, the intent carries no package.
        assertNull(opened(deal));
        install("com.amocrm.amocrmv2");
        follow(deal, true, true);
        // Once the CRM app's package resolves, the deal intent is addressed to it.
        assertEquals("com.amocrm.amocrmv2", opened(deal));
        // The deal id 042 has a leading zero and is not treated as a deal link, so it goes to any
        // browser.
        follow("https://crm.example/leads/detail/042", true, true);
        assertNull(opened("https://crm.example/leads/detail/042"));
    }

    /**
     * Registers a fake activity in the given package that accepts https VIEW intents. DEFAULT is
     * added because implicit startActivity only resolves to filters that include it.
     */
    private static void install(String app) {
        ComponentName viewer = new ComponentName(app, app + ".Viewer");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, links);
    }
}
