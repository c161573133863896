package com.dralenor.resebniki3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Runs the app's tests with the stand-in server of stubs/ answering for the app's hosts. */
public abstract class AppRun {
    protected static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start(DATA);
    }

    /** Serves from another data folder, or, with null, leaves the app without its server. */
    protected static void restartServer(File data) throws IOException {
        stopServer();
        server = data == null ? null : StubServer.start(data);
    }

    @AfterClass
    public static void stopServer() throws IOException {
        if (server != null) server.stop();
    }

    /** A downloaded book's first page in the app's cache, such as "alg11" or "tetr/fiz11". */
    protected static void installed(String path) throws IOException {
        File page = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), path + "/1.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html></html>".getBytes());
    }

    /** The device has no active network. */
    protected static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Waits until the app's AsyncTasks, which run one after another, have all shown their results. */
    protected static void finishBackgroundTasks() {
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Lets the main looper run until the app's background work has shown its result. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
