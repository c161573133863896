/*
 * Robolectric tests of the main screen. They cover its start-up state, the update check against
 * the server's lastversion.txt, choosing a class from the drawer, moving the old external cache,
 * and the share and support-mail drawer items. Drawer items are clicked by adapter position, so
 * the tests tie fixed positions to actions: 4 chooses class 9, 11 shares and 12 writes mail.
 */
package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest extends AppRun {
    /**
     * Gives the update test a server data folder of its own, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static OfflineActivity start() {
        return Robolectric.buildActivity(OfflineActivity.class).setup().get();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, so this
     * works only for rows the list has shown. Idling the looper then runs the work the click
     * posted.
     */
    private static void clickDrawer(OfflineActivity activity, int position) {
        RecyclerView list = activity.Drawerresult.getRecyclerView();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames for a second, as the device does, so that the drawer's slide comes to its end. */
    private static void settle(OfflineActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the decor view serves as the draw target. Forty steps of 25 ms make
        // the second, and each step runs the looper work that is due and then draws once.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            screen.draw(canvas);
        }
    }

    @Test
    public void startsWithToolbarDrawerTabsAndUpdateNotice() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent must name OfflineActivity, which ties the manifest's launch entry to
        // this screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(OfflineActivity.class.getName(), launch.getComponent().getClassName());
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class, launch).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_download).isVisible());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Position 1 is the second of the three tabs.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Тетради и лабораторные", tabs.getTabAt(1).getText());
        assertTrue(activity.Drawerresult.isDrawerOpen());
        // With nothing stored yet, the chosen class starts at 11.
        assertEquals(11, OfflineActivity.klasnumber);
        // A dialog is up on first start. The update toast comes only after the background check
        // has finished, hence the wait.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Доступна новая версия"));
    }

    @Test
    public void updateNoticeOnlyAboveThe3300Threshold() throws Exception {
        File data = temp.newFolder();
        // The server reports exactly 3300. No toast may appear, so a notice needs a number greater
        // than 3300.
        Files.write(new File(data, "lastversion.txt").toPath(), "3300".getBytes());
        restartServer(data);
        try {
            start();
            finishBackgroundTasks();
            assertNull(ShadowToast.getLatestToast());
        } finally {
            restartServer(DATA);
        }
    }

    @Test
    public void withoutNetworkTheOnlineNoticeInsteadOfTheUpdateCheck() {
        // Set before start, so the network check made at creation finds no connection.
        noNetwork();
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Онлайн решебники недоступны"));
    }

    @Test
    public void chosenClassReloadsTabsAndComesBack() {
        OfflineActivity activity = start();
        // Position 4 chooses class 9: the class 9 button shows, the class 11 content hides, and
        // the choice is saved as "curklas" in the "klas" preferences.
        clickDrawer(activity, 4);
        assertEquals(9, OfflineActivity.klasnumber);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button9de).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.klas11).getVisibility());
        assertEquals(9, activity.getSharedPreferences("klas", Context.MODE_PRIVATE).getInt("curklas", 0));

        activity.Drawerresult.openDrawer();
        settle(activity);
        assertTrue(activity.Drawerresult.isDrawerOpen());
        // With the drawer open, Back closes the drawer and does not finish the activity.
        activity.onBackPressed();
        settle(activity);
        assertFalse(activity.Drawerresult.isDrawerOpen());
        assertFalse(activity.isFinishing());

        // A new instance reads the saved class, so its drawer stays closed and position 4 is
        // selected.
        OfflineActivity again = start();
        assertFalse(again.Drawerresult.isDrawerOpen());
        assertEquals(4, again.Drawerresult.getCurrentSelectedPosition());
        assertEquals(View.VISIBLE, again.findViewById(R.id.klas9).getVisibility());
    }

    @Test
    public void oldCacheIsMovedIntoTheCache() throws Exception {
        // A book in the old location under external storage. The app is expected to copy it into
        // the external cache dir and then delete the whole resebniki/cache folder.
        File old = new File(Environment.getExternalStorageDirectory(), "resebniki/cache/alg11");
        old.mkdirs();
        Files.write(new File(old, "1.html").toPath(), "<html></html>".getBytes());
        OfflineActivity activity = start();
        // The move runs in the background, and the restart toast marks its end, so the files are
        // checked only after it appears.
        waitFor(() -> "Перезапустите приложение, чтобы увидеть оффлайн решебники!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(activity.getExternalCacheDir(), "alg11/1.html").isFile());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "resebniki/cache").exists());
    }

    @Test
    public void shareOpensAChooserAndStopsThePrompt() {
        OfflineActivity activity = start();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The positive button of the start-up prompt shares the app through a chooser that wraps
        // the text intent.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Скачай решебники"));

        ActivityController<OfflineActivity> again = Robolectric.buildActivity(OfflineActivity.class).setup();
        // After a share, a new start shows no new prompt: the latest dialog is either the old one
        // or one that is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == prompt || !ShadowDialog.getLatestDialog().isShowing());
        // Drawer item 11 starts the same share chooser without going through the prompt.
        clickDrawer(again.get(), 11);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void supportMailHasTheDeviceDetailsOrAToast() {
        OfflineActivity activity = start();
        clickDrawer(activity, 12);
        // The chooser wraps the mail intent, whose body includes the app's version.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Версия: resebniki 3.4.0"));

        // With checkActivities(true), Robolectric throws when no activity can handle an intent, as
        // on a device with no mail app; the screen is expected to show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickDrawer(activity, 12);
        assertEquals("У вас нет установленных клиентов электронной почты.", ShadowToast.getTextOfLatestToast());
    }
}
