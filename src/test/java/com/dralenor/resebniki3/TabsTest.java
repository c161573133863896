/*
 * Checks OfflineActivity's three pager tabs (books, workbooks and other) for the class in the klas
 * preferences: which buttons show, their labels, and the page each button makes the browser
 * activity open. Books are put into the external cache by installed, and the network is cut by
 * noNetwork. One test rebuilds the activity from saved state after clearing the tab classes'
 * static context fields.
 */
package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The three tabs of the main screen for class 11, from the cache or, with a network, online. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppRun {
    /**
     * findViewById searches the whole activity, and a ViewPager also keeps the pages next to the
     * current one, so buttons of neighbouring tabs can be reached; idle runs the main looper's
     * pending work so the chosen page's views exist before they are looked up.
     */
    private static OfflineActivity start(int tab) {
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the button and gives the page that the browser is asked to open. */
    private static String opens(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity hands out each recorded start once, oldest first, so successive
        // calls match successive clicks.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(browser.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("LABEL");
    }

    @Test
    public void booksTabOpensCachedBooksAndOthersOnline() throws IOException {
        installed("alg11");
        OfflineActivity activity = start(0);
        String cache = activity.getExternalCacheDir().getPath();
        // A cached book's button ends in a check mark and opens 1.html from its folder in the
        // cache, while a book not cached opens its online page.
        assertEquals("Алгебра ✓", ((Button) activity.findViewById(R.id.button11alg)).getText().toString());
        assertEquals("file:///" + cache + "/alg11/1.html", opens(activity, R.id.button11alg));
        assertEquals("http://solutions.example/geo11/", opens(activity, R.id.button11geo));
        assertEquals(View.GONE, activity.findViewById(R.id.labelnoresebniki).getVisibility());
    }

    @Test
    public void belarusianLiteratureOfClass10OpensFromCache() throws IOException {
        installed("bellit10");
        // commit writes synchronously, so the activity created next already reads class 10.
        RuntimeEnvironment.getApplication().getSharedPreferences("klas", Context.MODE_PRIVATE).edit().putInt("curklas", 10).commit();
        OfflineActivity activity = start(0);
        assertEquals("Беларуская Лiтаратура ✓", ((Button) activity.findViewById(R.id.button10bellit)).getText().toString());
        assertEquals("file:///" + activity.getExternalCacheDir().getPath() + "/bellit10/1.html", opens(activity, R.id.button10bellit));
    }

    @Test
    public void tabsComeBackAfterTheSystemEndedTheApp() throws Exception {
        installed("alg11");
        installed("form");
        ActivityController<OfflineActivity> before = Robolectric.buildActivity(OfflineActivity.class).setup();
        ((ViewPager) before.get().findViewById(R.id.container)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        before.saveInstanceState(state).pause().stop().destroy();
        // a new process starts with the tabs' static fields unset
        for (Class<?> tab : new Class<?>[] {OfflineTab1.class, OfflineTab2.class, OfflineTab3.class}) {
            // Each field is set to null on the class itself, as a static field takes no instance;
            // setAccessible opens it whatever its access.
            Field context = tab.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, null);
        }
        // setup(state) hands the bundle to onCreate, so the fragment manager recreates the saved
        // tab fragments, and the checks below reach one button on each of them.
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        String cache = activity.getExternalCacheDir().getPath();
        assertEquals("file:///" + cache + "/alg11/1.html", opens(activity, R.id.button11alg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button11tfiz).getVisibility());
        assertEquals("file:///" + cache + "/form/1.html", opens(activity, R.id.buttonform));
    }

    @Test
    public void offlineTabsShowOnlyCachedBooks() throws IOException {
        installed("alg11");
        noNetwork();
        OfflineActivity activity = start(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button11alg).getVisibility());
        // Offline, a book that is not cached is hidden rather than sent online.
        assertEquals(View.GONE, activity.findViewById(R.id.button11geo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.labelnoresebniki).getVisibility());
        // No workbook is cached, so the workbooks tab, held as tab 0's neighbour, shows its empty
        // label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelnotetr).getVisibility());
    }

    @Test
    public void workbooksTabOpensCachedWorkbooksAndOthersOnline() throws IOException {
        installed("tetr/fiz11");
        OfflineActivity activity = start(1);
        String cache = activity.getExternalCacheDir().getPath();
        // A workbook's cache folder sits under tetr, and a workbook not cached opens a lab page
        // whose query names it.
        assertEquals("Физика ✓", ((Button) activity.findViewById(R.id.button11tfiz)).getText().toString());
        assertEquals("file:///" + cache + "/tetr/fiz11/1.html", opens(activity, R.id.button11tfiz));
        assertEquals("http://solutions.example/cache/lab/getlab.php?id=him11", opens(activity, R.id.button11thim));
    }

    @Test
    public void otherTabHasFormulasSearchAndCachedExams() throws IOException {
        installed("form");
        installed("exams/mat11");
        OfflineActivity activity = start(2);
        String cache = activity.getExternalCacheDir().getPath();
        assertEquals("file:///" + cache + "/form/1.html", opens(activity, R.id.buttonform));
        assertEquals("http://solutions.example/other/", opens(activity, R.id.buttonkarotki));
        assertEquals("file:///" + cache + "/exams/mat11/1.html", opens(activity, R.id.button11emat));
        // Exams show only when cached, even with a network, so the class 9 exam stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button9emat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.labelnoexams).getVisibility());
        activity.findViewById(R.id.buttonreact).performClick();
        // The reactions button starts Himiya, read from the activity's own shadow.
        assertEquals(Himiya.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherTabOfflineWithoutExams() {
        noNetwork();
        OfflineActivity activity = start(2);
        // Offline with nothing cached, the formulas button hides, the reactions search is disabled
        // and the no-exams label shows.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonform).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonreact).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelnoexams).getVisibility());
    }
}
