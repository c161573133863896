/*
 * Drives DownloadsActivity as the main screen's menu opens it, against the served catalogue. A
 * book is installed from its zip and deleted again, and a workbook lands under tetr. A missing
 * zip, a declined dialog and a back press each leave nothing behind. Without a server, only
 * installed books are listed, and they can still be deleted.
 */
package com.dralenor.resebniki3.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dralenor.resebniki3.AppRun;
import com.dralenor.resebniki3.OfflineActivity;
import com.dralenor.resebniki3.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest extends AppRun {
    /**
     * The application's external cache dir is the folder the installs are checked in.
     */
    private final File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();

    /** Opens the downloads from the main screen's menu and waits for the list. */
    private static DownloadsActivity open() {
        OfflineActivity main = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_download);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The menu asks for the downloads screen with tab number 0.
        assertEquals(0, intent.getIntExtra("TABNOM", -1));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        // Waiting for background tasks lets the checkbox lists fill before the test searches them.
        finishBackgroundTasks();
        return activity;
    }

    private static CheckBox box(DownloadsActivity activity, int list, String text) {
        LinearLayout layout = activity.findViewById(list);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every child of a list is taken to be a CheckBox, and a missing label fails the test
            // with an AssertionError naming it.
            CheckBox box = (CheckBox) layout.getChildAt(i);
            if (box.getText().toString().equals(text)) return box;
        }
        throw new AssertionError("no " + text);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work the click posts to the main looper, so the dialog's outcome is in
        // place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void catalogueBookInstallsFromItsZipAndDeletes() {
        DownloadsActivity activity = open();
        assertFalse(box(activity, R.id.downloads_list_11, "Тетрадь/Лабы Физика 11").isChecked());
        box(activity, R.id.downloads_list_linloy, "Формулы");
        CheckBox algebra = box(activity, R.id.downloads_list_11, "Алгебра 11");
        assertFalse(algebra.isChecked());

        algebra.performClick();
        // Clicking an unchecked box asks before downloading, and the positive button starts the
        // download.
        answer(DialogInterface.BUTTON_POSITIVE);
        finishBackgroundTasks();
        assertEquals("Установка успешно завершена!", ShadowToast.getTextOfLatestToast());
        assertTrue(algebra.isChecked());
        assertTrue(new File(cache, "alg11/1.html").isFile());
        assertTrue(new File(cache, "alg11/3.png").isFile());
        // The downloaded archive, temp.zip in the cache, is gone once it is unpacked.
        assertFalse(new File(cache, "temp.zip").exists());

        algebra.performClick();
        // On a checked box the same dialog asks to delete, and the deletion is done once the
        // click's work has run, with no background wait.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(cache, "alg11").exists());
        assertEquals("Удаление завершено!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookWhoseZipTheServerLacksEndsInError() throws IOException {
        File data = Files.createTempDirectory("stubs").toFile();
        FileUtils.copyDirectory(DATA, data);
        // A plain file under books is listed in the catalogue with no zip behind it, so the
        // download gets a 404; the data is copied so the shared folder stays as it is.
        new File(data, "books/fiz9").createNewFile();
        restartServer(data);
        try {
            CheckBox physics = box(open(), R.id.downloads_list_9, "Физика 9");
            physics.performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            finishBackgroundTasks();
            assertEquals("Произошла ошибка, попробуйте ещё раз!", ShadowToast.getTextOfLatestToast());
            assertFalse(physics.isChecked());
            assertFalse(new File(cache, "fiz9").exists());
        } finally {
            // The usual data is served again even if an assertion fails, for the tests that
            // follow.
            restartServer(DATA);
        }
    }

    @Test
    public void workbookUnpacksUnderTetr() {
        DownloadsActivity activity = open();
        box(activity, R.id.downloads_list_11, "Тетрадь/Лабы Физика 11").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        finishBackgroundTasks();
        // The workbook id fiz11t unpacks to tetr/fiz11, where the workbooks tab looks for it.
        assertTrue(new File(cache, "tetr/fiz11/1.html").isFile());
    }

    @Test
    public void declinedDownloadAndDeletionChangeNothing() throws IOException {
        installed("alg11");
        DownloadsActivity activity = open();
        CheckBox algebra = box(activity, R.id.downloads_list_11, "Алгебра 11");
        assertTrue(algebra.isChecked());
        algebra.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The click toggled the box; declining puts it back, so a checked box stays checked and
        // the files stay.
        assertTrue(algebra.isChecked());
        assertTrue(new File(cache, "alg11/1.html").isFile());

        CheckBox formulas = box(activity, R.id.downloads_list_linloy, "Формулы");
        formulas.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(formulas.isChecked());
        assertFalse(new File(cache, "form").exists());
    }

    @Test
    public void backCancelsTheDownload() {
        DownloadsActivity activity = open();
        CheckBox algebra = box(activity, R.id.downloads_list_11, "Алгебра 11");
        algebra.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog)) {
            // Single main-looper tasks are run until the progress dialog, a MaterialDialog, is the
            // latest dialog.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A back key-down sent to the progress dialog cancels the download, as the toast, the
        // unchecked box and the missing temp.zip show.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        finishBackgroundTasks();
        assertEquals("Вы отменили скачивание!", ShadowToast.getTextOfLatestToast());
        assertFalse(algebra.isChecked());
        assertFalse(new File(cache, "temp.zip").exists());
    }

    @Test
    public void withoutServerInstalledBooksAloneAndTextbooksDeleteAsTextbooks() throws IOException {
        installed("geo11");
        installed("tetr/him9");
        // With restartServer(null), the screen's alert title reports that the server cannot be
        // reached.
        restartServer(null);
        try {
            DownloadsActivity activity = open();
            TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals("Нет связи с сервером!", title.getText().toString());
            assertTrue(box(activity, R.id.downloads_list_9, "Тетрадь/лабы Химия 9").isChecked());
            CheckBox geometry = box(activity, R.id.downloads_list_11, "Геометрия 11");
            // Only the installed book is listed under class 11, and the installed workbook's label
            // spells лабы in lower case, unlike the catalogue's Лабы.
            assertEquals(1, ((LinearLayout) activity.findViewById(R.id.downloads_list_11)).getChildCount());
            geometry.performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(new File(cache, "geo11").exists());

            box(activity, R.id.downloads_list_9, "Тетрадь/лабы Химия 9").performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(new File(cache, "tetr/him9").exists());
        } finally {
            restartServer(DATA);
        }
    }
}
