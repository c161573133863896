/*
 * Tests the download helpers without the downloads screen: the order IndificatorsComporator gives
 * ids, and how InstalledFinder finds, names and deletes book folders in the external cache. It
 * also checks that Installer refuses a zip whose entry climbs out of the cache, served from a
 * throwaway local HttpServer.
 */
package com.dralenor.resebniki3.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.dralenor.resebniki3.AppRun;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that the downloads screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends AppRun {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and its cache
     * folder.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File cache = activity.getExternalCacheDir();

    @Test
    public void booksSortBeforeWorkbooksAndExams() {
        List<String> ids = new ArrayList<>(Arrays.asList("fiz11t", "mat11e", "alg9", "bio9t", "alg11"));
        Collections.sort(ids, new IndificatorsComporator());
        // Plain ids come first, then those ending in t, then those ending in e; alg11 before alg9
        // shows that within a group the order is by characters, not by number.
        assertEquals(Arrays.asList("alg11", "alg9", "bio9t", "fiz11t", "mat11e"), ids);
    }

    @Test
    public void findsBookFoldersNamesAndDeletesThem() throws IOException {
        new File(cache, "bellit10/img").mkdirs();
        new File(cache, "bellit10/img/1.png").createNewFile();
        new File(cache, "tetr").mkdirs();
        new File(cache, "photos").mkdirs();
        new File(cache, "alg11.zip").createNewFile();
        // Only bellit10 counts as a book: the tetr and photos folders and the zip file are left
        // out, and a folder that does not exist gives an empty list.
        assertEquals(Collections.singletonList("bellit10"), InstalledFinder.findInstalled(cache.getPath()));
        assertEquals(Collections.emptyList(), InstalledFinder.findInstalled(cache.getPath() + "/none"));

        assertEquals("Беларуская Лiтаратура", InstalledFinder.getTiteByIndificator("bellit10"));
        // An id with no known title falls back to its letters, with the digits dropped.
        assertEquals("photos", InstalledFinder.getTiteByIndificator("photos5"));

        assertTrue(InstalledFinder.deleteDirectory(new File(cache, "bellit10")));
        assertFalse(new File(cache, "bellit10").exists());
        // Deletion removes a folder with its contents and reports false when the folder is already
        // gone.
        assertFalse(InstalledFinder.deleteDirectory(new File(cache, "bellit10")));
    }

    @Test
    public void installerRefusesAnEntryOutsideTheCache() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Unpacked by its name, this entry would land in the cache's parent folder, which the
            // last assertion checks.
            out.putNextEntry(new ZipEntry("../outside.html"));
            out.write("<html></html>".getBytes());
        }
        // Port 0 lets the system pick a free port, which is read back for the book's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip.toByteArray());
            }
        });
        server.start();
        try {
            CheckBox box = new CheckBox(activity);
            ZipResebnik book = new ZipResebnik("alg11", "Алгебра", 11, 1,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/alg11.zip", box, false);
            Installer installer = new Installer(activity, book);
            installer.setLinkInstaller(installer);
            installer.execute(book);
            // finishBackgroundTasks lets the install run to its end before the toast is read.
            finishBackgroundTasks();
            assertEquals("Произошла ошибка, попробуйте ещё раз!", ShadowToast.getTextOfLatestToast());
            assertFalse(box.isChecked());
            assertFalse(new File(cache.getParentFile(), "outside.html").exists());
        } finally {
            server.stop(0);
        }
    }
}
