/*
 * Robolectric tests of exporting a month's Excel report from the cabinet. download fires the
 * WebView's download listener and returns the create-document dialog that the activity started for
 * a result. save then answers that dialog with a file Uri and waits for the toast that ends the
 * export. The report is fetched from CabinetServer, so the outcome depends on the session cookie
 * placed in CookieManager beforehand. The cookie comes from CabinetServer.login, or from a made-up
 * value in the failing case.
 */
package ru.ixvera.finance;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixvera.finance.Screen.HOME;
import static ru.ixvera.finance.Screen.launch;
import static ru.ixvera.finance.Screen.nextToast;
import static ru.ixvera.finance.Screen.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The download's content type; the dialog must carry the same type back.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * The March 2026 report on the cabinet host; its path matches the server's
     * /months/YYYY-MM/xlsx rule.
     */
    private static final String MARCH = HOME + "months/2026-03/xlsx";
    private static final String SAVED = "Отчёт Excel сохранён.";
    private static final String NOT_SAVED = "Не удалось сохранить Excel. Проверьте вход в кабинет и повторите.";

    /**
     * Each test gets fresh empty files, so a length of 0 afterwards proves nothing was written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts a download in the cabinet; returns the save dialog that it opened, or null. */
    private static Intent download(MainActivity activity, String url) {
        // The arguments are url, user agent, content disposition, MIME type and a content length
        // of 64.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "attachment", XLSX, 64);
        // Null when the activity refused the download and started nothing for a result.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        return dialog == null ? null : dialog.intent;
    }

    /** Saves the url's report into file through the save dialog; returns the toast that follows. */
    private static String save(MainActivity activity, String url, File file) throws InterruptedException {
        Intent dialog = download(activity, url);
        // Delivers the picker's answer the way the system would: RESULT_OK with the chosen file's
        // Uri as data.
        shadowOf(activity).receiveResult(dialog, RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Null if no toast appears within nextToast's bound of about four seconds.
        return nextToast();
    }

    @Test
    public void exportOpensTheSaveDialogWithTheMonthsFileName() throws Exception {
        Intent dialog = download(launch().get(), MARCH);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        assertTrue(dialog.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(XLSX, dialog.getType());
        // The title comes from the month in the URL: 2026-03 yields the -2026-03.xlsx suffix.
        assertEquals("orion-finance-2026-03.xlsx", dialog.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void otherDownloadsAndAMissingSaverAreRefused() throws Exception {
        MainActivity activity = launch().get();
        // Four refusals in turn: a pdf format, month 00, month 13, and a host that is not the
        // cabinet.
        for (String url : new String[] {HOME + "months/2026-03/pdf", HOME + "months/2026-00/xlsx",
                HOME + "months/2026-13/xlsx", "https://crm.example/months/2026-03/xlsx"}) {
            // Resetting makes the assertion read only this URL's toast, not one left from the
            // previous URL.
            ShadowToast.reset();
            assertNull(url, download(activity, url));
            assertEquals(url, "Не удалось открыть файл отчёта.", ShadowToast.getTextOfLatestToast());
        }
        // From here Robolectric fails startActivity when no activity resolves the intent, so the
        // save dialog has no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(download(activity, MARCH));
        assertEquals("На телефоне нет приложения для сохранения файла.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingWritesTheReportFetchedWithTheCabinetCookie() throws Exception {
        // login returns the server's "sid=…; Path=/" header; setting it for HOME makes the export
        // request carry the session.
        CookieManager.getInstance().setCookie(HOME, CabinetServer.login());
        File file = folder.newFile();
        assertEquals(SAVED, save(launch().get(), MARCH, file));
        // The server answers a known session with a body built from the month group, here 2026-03.
        assertEquals("Orion finance report 2026-03", Files.readString(file.toPath()));
    }

    @Test
    public void savingFailsWithoutAKnownSession() throws Exception {
        MainActivity activity = launch().get();
        File file = folder.newFile();
        // With no cookie the server redirects to /login, so the export reports failure.
        assertEquals(NOT_SAVED, save(activity, MARCH, file));
        // This starts the server and registers one session, so the next failure shows the cookie
        // must name a session the server knows.
        CabinetServer.login(); // the cabinet knows a session, only not this one
        CookieManager.getInstance().setCookie(HOME, "sid=forgotten");
        assertEquals(NOT_SAVED, save(activity, MARCH, file));
        // Neither failed attempt wrote anything into the chosen file.
        assertEquals(0, file.length());
    }

    @Test
    public void cancelledDialogDownloadsNothing() throws Exception {
        CookieManager.getInstance().setCookie(HOME, CabinetServer.login());
        MainActivity activity = launch().get();
        File cancelled = folder.newFile();
        Intent dialog = download(activity, MARCH);
        // A cancelled result carries a Uri, but it must be ignored.
        shadowOf(activity).receiveResult(dialog, RESULT_CANCELED, new Intent().setData(Uri.fromFile(cancelled)));
        // A later export for April still succeeds, so the cancellation left no pending state
        // blocking the next download.
        assertEquals(SAVED, save(activity, HOME + "months/2026-04/xlsx", folder.newFile()));
        assertEquals(0, cancelled.length());
    }

    @Test
    public void pendingExportSurvivesRecreation() throws Exception {
        CookieManager.getInstance().setCookie(HOME, CabinetServer.login());
        ActivityController<MainActivity> controller = launch();
        Intent dialog = download(controller.get(), MARCH);
        // The result below goes to the new instance, so the pending export must survive the
        // activity being rebuilt.
        controller.recreate();
        File file = folder.newFile();
        shadowOf(controller.get()).receiveResult(dialog, RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(SAVED, nextToast());
        assertEquals("Orion finance report 2026-03", Files.readString(file.toPath()));
    }
}
