/*
 * Moves a previously downloaded folder from shared external storage into the app's external cache
 * directory while a progress dialog is shown. onPreExecute builds and shows the dialog on the UI
 * thread. doInBackground copies the folder, then deletes the source and records any failure in
 * isErrors. onPostExecute, which AsyncTask runs after the background work returns, closes the
 * dialog and picks the toast text from that flag.
 */
package com.dralenor.resebniki3;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class UpdateCacheTask extends AsyncTask<Void, Integer, Void> {
    private Context context;
    private MaterialDialog mProgressDialog;
    private MaterialDialog pd;
    /**
     * Starts false and is set only by the catch blocks, so a missing source folder still counts as
     * success.
     */
    private boolean isErrors;

    public UpdateCacheTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        MaterialDialog.Builder prdialog = new MaterialDialog.Builder(context);
        prdialog.title("Обновление приложения");
        prdialog.content("Работа со скачанными решебниками");
        // Indeterminate spinner; no real progress is ever published.
        prdialog.progress(true, 0);
        // Blocks the dialog's own cancel on Back or an outside touch, so the key listener below is
        // what lets Back close it; the background work keeps running either way.
        prdialog.cancelable(false);
        mProgressDialog = prdialog.build();
        mProgressDialog.setActionButton(DialogAction.NEUTRAL, "Скрыть");
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dialog.dismiss();
                            break;
                    }
                }
                // Returning false leaves the event to default handling, which does nothing for a
                // non-cancelable dialog.
                return false;
            }
        });
        mProgressDialog.show();

        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... parameter) {
        // Move the previously downloaded cache from external storage into the app's external cache dir
        try {
            File sourceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/resebniki/cache/");

            // getExternalCacheDir() returns null when external storage is unavailable, and getPath
            // then throws the NullPointerException caught below.
            File destDir = new File(context.getExternalCacheDir().getPath());

            // With no source folder there is nothing to move and no error is recorded.
            if (sourceDir.exists() && sourceDir.isDirectory()) {
                Log.d("MOVING", sourceDir.getPath());
                Log.d("MOVING", destDir.getPath());
                // The copy runs before the delete, so if the copy throws, the source folder is
                // left in place.
                CopyUtil.copyDirectory(sourceDir, destDir);
                FileUtils.deleteDirectory(sourceDir);
            }
        } catch (IOException e) {
            // Either kind of failure reaches the user only through the toast in onPostExecute.
            isErrors = true;
            Log.e("MOVING", e.getMessage());
            e.printStackTrace();
        }catch (NullPointerException e){
            isErrors = true;
            Log.e("MOVING", e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs even if Back already dismissed the dialog. A failed move keeps the old folder, so
        // the next start tries again.
        mProgressDialog.dismiss();
        mProgressDialog.setProgress(0);
        Toast.makeText(context, isErrors ? "Произошла ошибка, попробуйте ещё раз!"
                : "Перезапустите приложение, чтобы увидеть оффлайн решебники!", Toast.LENGTH_LONG).show();
    }

    private void _dirChecker(String dir) {
        File f = new File(context.getExternalCacheDir().getPath() + "/" + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
