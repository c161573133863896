/*
 * Robolectric tests of the browser screen, run on a copy of the alg11 book taken from the test
 * data folder. open() loads page 1 and passes the page's HTML to the HtmlHandler interface, as the
 * page script would. Once that is done, the tests check that answer images show next and previous
 * buttons, that swipes move through the history unless turned off, that a double tap shows the
 * find bar, and that a failed load shows the error page and a dialog.
 */
package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppRun {
    private String book;

    @Before
    public void installBook() throws Exception {
        // Copied into the external cache dir before every test, so each test starts from the same
        // book files.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "alg11");
        FileUtils.copyDirectory(new File(DATA, "books/alg11"), folder);
        book = "file:///" + folder.getPath() + "/";
    }

    private browser open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), browser.class).putExtra("LABEL", book + "1.html");
        browser activity = Robolectric.buildActivity(browser.class, intent).setup().get();
        // Idles the looper so that the page load and its client callbacks run before the
        // JavaScript interface is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // the page's script hands its HTML to the app
        Object handler = shadowOf(activity.webview).getJavascriptInterface("HtmlHandler");
        // The handler's type is not known here, so its method is found by reflection and made
        // accessible before it is invoked with page 1's HTML.
        Method handleHtml = handler.getClass().getMethod("handleHtml", String.class);
        handleHtml.setAccessible(true);
        handleHtml.invoke(handler, new String(Files.readAllBytes(new File(DATA, "books/alg11/1.html").toPath()), "UTF-8"));
        return activity;
    }

    /** The user follows a link of the page, and the WebView loads it. */
    private static void follow(browser activity, String url) {
        activity.webview.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        // Also waits for any background tasks that the load started, so the screen is in its final
        // state before the test checks it.
        finishBackgroundTasks();
    }

    private static void touch(browser activity, long time, int action, float x) {
        // Every event is at y = 300 with no meta state, and only x changes, so any gesture built
        // from these events is horizontal.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 300, 0));
    }

    private static void swipe(browser activity, float from, float to) {
        long time = SystemClock.uptimeMillis();
        touch(activity, time, MotionEvent.ACTION_DOWN, from);
        // Three events 10 ms apart cover 350 px, which is far past both 100 thresholds of
        // BrowserGestures.
        touch(activity, time + 10, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(activity, time + 20, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void answerImageShowsItsNeighboursAndOpensThem() throws Exception {
        browser activity = open();
        follow(activity, book + "2.png");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NextPrevLay).getVisibility());
        Button next = activity.findViewById(R.id.btnNextres);
        // Image 2 of page 1 gives neighbours 3 and 1, and each button is labelled with its
        // neighbour's number.
        assertEquals("Следующий: №3", next.getText().toString());
        assertEquals("Предыдущий: №1", ((Button) activity.findViewById(R.id.btnPrevres)).getText().toString());

        next.performClick();
        assertEquals(book + "3.png", activity.webview.getUrl());
        // The test expects Back from image 3 to land on page 1, not on image 2.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(book + "1.html", activity.webview.getUrl());
    }

    @Test
    public void answerImageOpenedBeforeAnyPageHasNoNeighbours() {
        // The image is opened directly, with no page loaded before it, so there are no neighbours
        // to list: the bar shows, but both buttons are disabled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), browser.class).putExtra("LABEL", book + "2.png");
        browser activity = Robolectric.buildActivity(browser.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        finishBackgroundTasks();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NextPrevLay).getVisibility());
        assertFalse(activity.findViewById(R.id.btnNextres).isEnabled());
        assertFalse(activity.findViewById(R.id.btnPrevres).isEnabled());
    }

    @Test
    public void swipesGoBackAndForwardUnlessTurnedOff() throws Exception {
        browser activity = open();
        follow(activity, book + "2.png");
        // A swipe from left to right (50 to 400) goes back to the page, and one from right to left
        // goes forward to the image again.
        swipe(activity, 50, 400);
        assertEquals(book + "1.html", activity.webview.getUrl());
        swipe(activity, 400, 50);
        assertEquals(book + "2.png", activity.webview.getUrl());

        // Stores "1", meaning gestures off. The new browser instance opened next reads it, so the
        // same swipe leaves the URL unchanged.
        RuntimeEnvironment.getApplication().getSharedPreferences("gesturesd", Context.MODE_PRIVATE)
                .edit().putString("SAVED_TEXT", "1").commit();
        activity = open();
        follow(activity, book + "2.png");
        swipe(activity, 50, 400);
        assertEquals(book + "2.png", activity.webview.getUrl());
    }

    @Test
    public void doubleTapOpensTheFindBar() throws Exception {
        browser activity = open();
        long time = SystemClock.uptimeMillis();
        // Two taps on one spot: the second down comes 100 ms after the first up, inside the
        // system's double-tap timeout.
        touch(activity, time, MotionEvent.ACTION_DOWN, 100);
        touch(activity, time + 50, MotionEvent.ACTION_UP, 100);
        touch(activity, time + 150, MotionEvent.ACTION_DOWN, 100);
        touch(activity, time + 200, MotionEvent.ACTION_UP, 100);
        View bar = activity.findViewById(R.id.webviewlinloy);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((TextView) activity.findViewById(R.id.findbox)).setText("№2");
        // Text in the find box does not keep the bar open; the hide button still closes it.
        activity.findViewById(R.id.findhide).performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void reloadsAndShowsTheErrorPageOnAFailedLoad() throws Exception {
        browser activity = open();
        // Menu.FIRST is expected to be the reload item, and the WebView shadow counts each reload
        // call.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        assertEquals(1, shadowOf(activity.webview).getReloadInvocations());

        WebView webview = activity.webview;
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP. The client is expected to load the bundled
        // 404 page and open a connection dialog.
        shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "net::ERR_NAME_NOT_RESOLVED", "http://solutions.example/geo11/");
        assertEquals("file:///android_asset/404.html", webview.getUrl());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Проверьте соединение с интернетом.", dialog.getContentView().getText().toString());
        // The dialog's negative button is expected to finish the browser screen.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
