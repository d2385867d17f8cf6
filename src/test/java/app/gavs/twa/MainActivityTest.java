/*
 * Robolectric tests that build MainActivity through its full lifecycle for each test and check
 * four behaviours: startup loads localhost and registers a download listener, downloads go to
 * DownloadManager with the page's cookie and agent or else show a failure toast, back walks the
 * WebView history before moving the task back, and pause and stop flush cookies. A shadow replaces
 * CookieManager with one counting instance whose static state is shared by all tests.
 */
package app.gavs.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FlushCountingCookieManager.class)
public class MainActivityTest {

    /** Robolectric's CookieManager flush does nothing, so this one counts the flushes. */
    @Implements(CookieManager.class)
    public static class FlushCountingCookieManager {
        /**
         * The count is static and never reset, so tests compare against a value read just before
         * acting rather than an absolute number.
         */
        static int flushes;
        static final CookieManager manager = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes++;
            }
        };

        /**
         * Every CookieManager.getInstance() call is routed here, so the activity and the test
         * share one manager and cookies the test sets are visible to the activity.
         */
        @Implementation
        protected static CookieManager getInstance() {
            return manager;
        }
    }

    /**
     * setup() drives create, start and resume, so each test begins with a resumed activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());

    @Test
    public void startLoadsTheAppAndTakesDownloads() {
        assertEquals("http://localhost", webView.getLastLoadedUrl());
        assertNotNull(webView.getDownloadListener());
    }

    @Test
    public void downloadIsQueuedWithThePageSessionElseAFailureToast() {
        String url = "https://gavs.app/files/42";
        CookieManager.getInstance().setCookie(url, "session=abc");
        webView.getDownloadListener().onDownloadStart(url, "Agent/1", "attachment; filename=\"a.pdf\"", "application/pdf", 1);

        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("application/pdf", request.getMimeType());
        // The title comes from the content disposition, "a.pdf", not from the URL's last segment
        // "42".
        assertEquals("a.pdf", request.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
            + "/a.pdf", request.getDestination().toString());
        assertEquals("Сохраняем в загрузки", ShadowToast.getTextOfLatestToast());

        // A blob URL must queue nothing: the request count stays 1 and the failure toast becomes
        // the latest one.
        webView.getDownloadListener().onDownloadStart("blob:https://gavs.app/1", "Agent/1", null, "text/csv", 1);
        assertEquals(1, manager.getRequestCount());
        assertEquals("Не получилось сохранить", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughHistoryElseMovesTheTaskBack() {
        // Two history entries let the WebView go back, so the first press calls goBack instead of
        // leaving.
        webView.pushEntryToHistory("http://localhost");
        webView.pushEntryToHistory("http://localhost/profile");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // After one goBack no earlier entry remains, so this press moves the task back without
        // finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndStopEachFlushCookies() {
        int before = FlushCountingCookieManager.flushes;
        // Each of pause and stop adds exactly one flush.
        controller.pause();
        assertEquals(before + 1, FlushCountingCookieManager.flushes);
        controller.stop();
        assertEquals(before + 2, FlushCountingCookieManager.flushes);
    }
}
