/*
 * Downloads one solution-book zip in the background, unpacks it into the external cache directory
 * and reports the outcome through a progress dialog, the book's checkbox and a toast. The
 * constructor makes sure the cache directory exists, onPreExecute shows the dialog, and
 * doInBackground writes the download to temp.zip, then extracts each entry and deletes temp.zip.
 * doInBackground returns an HTTP error message or null, and sets isErrors when anything throws;
 * onPostExecute treats either as failure. The back-key handler cancels through the installer
 * reference, so setLinkInstaller must be called before the back key is pressed, or that handler
 * throws NullPointerException.
 */
package com.dralenor.resebniki3.downloads;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Класс для загрузки решебников, AsyncTask.
 */
public class Installer extends AsyncTask<ZipResebnik,Integer,String> {

    private Context context;
    private MaterialDialog mProgressDialog;
    private ZipResebnik zipResebnik;
    /**
     * Reference to the running task, used only by the back-key handler to cancel it.
     */
    private Installer installer;
    /**
     * Set only in the catch of doInBackground and read by onPostExecute.
     */
    private boolean isErrors;
    /**
     * Content length in bytes, -1 when the server does not send it.
     */
    private int urlsize;
    private MaterialDialog pd;
    /**
     * Streams and connection are fields so the finally block can close whichever of them were
     * opened before a failure.
     */
    InputStream input = null;
    OutputStream output = null;
    HttpURLConnection connection = null;
    ZipInputStream zin = null;
    FileOutputStream fout = null;


    public Installer(Context context, ZipResebnik zipResebnik) {
        this.zipResebnik = zipResebnik;
        this.context = context;
        // An empty name makes _dirChecker create the cache directory itself.
        _dirChecker("");
    }

    public void setLinkInstaller(Installer installer) {
        this.installer = installer;
    }

    @Override
    protected void onPreExecute() {
        MaterialDialog.Builder prdialog = new MaterialDialog.Builder(context);
        prdialog.title("Скачивание файла...");
        prdialog.content("Соединение с сервером.");
        // A determinate bar with a maximum of 100, matching the percentages published during
        // download.
        prdialog.progress(false, 100, true);
        prdialog.cancelable(false);
        mProgressDialog = prdialog.build();
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Reacting only to ACTION_DOWN handles one press once instead of also on key
                // release; cancel(false) does not interrupt, so the read loop notices it through
                // isCancelled.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    installer.cancel(false);
                    dialog.dismiss();
                }
                return false;
            }
        });
        mProgressDialog.setContent("Соединение с сервером.");
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(ZipResebnik... parameter) {
        try {
            URL url = new URL(parameter[0].getUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // A non-null result marks the download as failed in onPostExecute; the finally block
            // still closes the connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            int fileLength = connection.getContentLength();

            urlsize = fileLength;
            input = connection.getInputStream();
            output = new FileOutputStream(context.getExternalCacheDir().getPath()+"/temp.zip");

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Cancellation is checked once per 4096-byte chunk; after a cancel AsyncTask calls
            // onCancelled instead of onPostExecute.
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;

                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }

            // In this method only the catch sets isErrors, and it returns straight away, so
            // extraction always follows a completed download.
            if (!isErrors) {

                FileInputStream fin = new FileInputStream(context.getExternalCacheDir().getPath()+"/temp.zip");

                zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    Log.v("Decompress", "Unzipping " + ze.getName());

                    // 200 означает, что идет распаковка
                    publishProgress(200);
                    // Resolves and checks the entry path before anything is written; a rejected
                    // name throws IOException and ends the install as failed.
                    File entryFile = _entryFile(ze.getName());
                    if(ze.isDirectory()) {
                        _dirChecker(ze.getName());
                    } else {
                        // size is reused as the byte count of each read.
                        int size = 16384;
                        byte[] buffer = new byte[size];
                        // The entry's parent directory must already exist, from an earlier
                        // directory entry or the cache directory itself; otherwise this throws and
                        // the install fails.
                        fout = new FileOutputStream(entryFile);

                        while ((size = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }

                        zin.closeEntry();
                        fout.close();
                    }
                }
                zin.close();
                File file = new File(context.getExternalCacheDir().getPath()+"/temp.zip");
                file.delete();
            }
        } catch (Exception e) {
            // Any failure here, including HTTP or file errors and rejected entry paths, lands
            // here; temp.zip is then left in place.
            isErrors = true;
            return null;
        } finally {
            // Closing streams a second time after a normal close has no effect for these stream
            // types.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                // Both are open still when an extraction step threw; closing zin closes fin.
                if (fout != null)
                    fout.close();
                if (zin != null)
                    zin.close();
            } catch (IOException ignored) { }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Toast.makeText(context, "Вы отменили скачивание!",
                Toast.LENGTH_LONG).show();
        // Runs on the UI thread; the book was not installed, so its checkbox is cleared and the
        // partial temp.zip removed.
        zipResebnik.getCheckBox().setChecked(false);
        File file = new File(context.getExternalCacheDir().getPath()+"/temp.zip");
        file.delete();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setProgress(progress[0]);
        // Integer division, so 2,500,000 bytes shows as 2 MB and an unknown length of -1 shows as
        // 0.
        mProgressDialog.setContent("Идет скачивание решебника. Дождитесь окончания загрузки. " +
                "Размер файла:" + urlsize / 1000000 + "МБ.");
        // The unpacking marker 200 replaces the download text set just above.
        if (progress[0] == 200) {
            mProgressDialog.setContent("Распаковка файлов, осталось совсем чуть-чуть...");
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mProgressDialog.dismiss();
        mProgressDialog.setProgress(0);
        // Failure when an exception occurred or an HTTP error message was returned.
        if (isErrors || result != null) {
            zipResebnik.getCheckBox().setChecked(false);
            Toast.makeText(context, "Произошла ошибка, попробуйте ещё раз!",
                    Toast.LENGTH_LONG).show();
        }
        else {
            zipResebnik.getCheckBox().setChecked(true);
            Toast.makeText(context, "Установка успешно завершена!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so an entry such as "a/../../x" resolving
     * outside the cache directory is refused; appending the separator stops a sibling like
     * "cache2" from passing as a prefix of "cache".
     */
    private File _entryFile(String name) throws IOException {
        File base = context.getExternalCacheDir();
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    private void _dirChecker(String dir) {
        // mkdirs also creates missing parent directories; its result is ignored.
        File f = new File(context.getExternalCacheDir().getPath() + "/" + dir);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
