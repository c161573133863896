/*
 * Shows ZipResebnik entries that can be downloaded from a server and those already installed in
 * the external cache, as checkboxes grouped by class. In onCreate, ParseTask fetches the JSON
 * catalogue in the background and builds one checkbox per entry in checkBoxMap. showInstalled and
 * showInstalledTetr then mark installed entries as checked, or add entries that exist only on
 * disk. addAllToView places the checkboxes into the class layouts. Checking a box asks for
 * confirmation and runs an Installer; unchecking it calls InstalledFinder.deleteResebnik.
 */
package com.dralenor.resebniki3.downloads;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dralenor.resebniki3.R;
import com.dralenor.resebniki3.design.TransparentBg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsActivity extends AppCompatActivity {
    /**
     * Server catalogue filled by ParseTask.doInBackground off the UI thread and read only in
     * onPostExecute, which AsyncTask runs after the background step has finished.
     */
    private List<ZipResebnik> zipResebniks = new ArrayList<>();
    /**
     * All entries by identifier, from the server and from disk. The comparator puts identifiers
     * ending in "t" or "e" after all others and sorts each group as strings; this order sets the
     * checkbox order inside each layout. Putting an existing key replaces that entry.
     */
    private Map<String, ZipResebnik> checkBoxMap = new TreeMap<>(new IndificatorsComporator());

    /**
     * Blocking progress dialog, shown in onPreExecute and dismissed at the end of onPostExecute.
     */
    private MaterialDialog initDialog;
    private LinearLayout downlistloy;

    /**
     * External cache path where installed entries are searched; it stays null when the external
     * cache directory is unavailable.
     */
    private String appdatap;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are asked for together under REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        downlistloy = (LinearLayout) findViewById(R.id.downloads_list_linloy);

        // Needs the layout set above, because it looks up the background views.
        TransparentBg.makeTransparent(this);

        // The request is asynchronous, so loading continues without waiting for the user's answer.
        verifyStoragePermissions();
        if (getExternalCacheDir() != null) {
            appdatap = getExternalCacheDir().getPath();
        } else {
            Toast.makeText(this, "Ошибка доступа к внешней памяти! Оффлайн решебники работать не будут!", Toast.LENGTH_LONG).show();
        }
        // The catalogue download and the building of the whole list both run through this task;
        // nothing is listed until its onPostExecute.
        ParseTask parseTask = new ParseTask();
        parseTask.execute();
    }

    public void verifyStoragePermissions() {
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Merges entries found in the cache directory into checkBoxMap. A server entry with the same
     * identifier only gets its box checked. An unknown identifier gets a new entry built from
     * local data, already checked, and clicking it disables the box and deletes the entry. Server
     * entries must already be in the map so they are reused rather than replaced.
     */
    public void showInstalled() {

        for (String key : InstalledFinder.findInstalled(appdatap)) {
            Log.d("APPDATAP", key);
        }

        for (String key : InstalledFinder.findInstalled(appdatap)) {
            Log.d("KEY", key);
            if (checkBoxMap.containsKey(key)) {
                checkBoxMap.get(key).getCheckBox().setChecked(true);
                Log.d("KEY", "CHECKED");
            } else {
                final CheckBox checkBox = new CheckBox(DownloadsActivity.this);
                int klas = 0;
                try {
                    // The class is all the digits of the identifier joined: "alg7" gives 7 and
                    // "a7b2" gives 72. An identifier with no digits, or one too long for an int,
                    // keeps 0. Classes outside 5 to 11 end up in the general list.
                    klas = Integer.parseInt(key.replaceAll("[\\D]", ""));
                } catch (NumberFormatException e) {
                    Log.d("resebniki", "found resebnik without klass");
                }
                final ZipResebnik zipResebnik = new ZipResebnik(key, InstalledFinder.getTiteByIndificator(key) + " " + klas, klas, 0, null, checkBox, false);
                checkBox.setText(zipResebnik.getTitle());
                checkBox.setChecked(true);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setEnabled(false);
                        InstalledFinder.deleteResebnik(zipResebnik, DownloadsActivity.this, checkBox);
                    }
                });
                checkBoxMap.put(key, zipResebnik);
            }
        }
    }

    /**
     * Runs the same merge for the "tetr" subfolder. Keys get a "t" suffix, so they stay distinct
     * from an entry with the same identifier. Entries are marked with the tetr flag, and labels
     * get a prefix.
     */
    public void showInstalledTetr() {

        for (String key : InstalledFinder.findInstalled(appdatap + "/tetr/")) {
            Log.d("APPDATAP", key);
        }

        for (String key : InstalledFinder.findInstalled(appdatap + "/tetr/")) {
            Log.d("KEY", key);
            if (checkBoxMap.containsKey(key + "t")) {
                checkBoxMap.get(key + "t").getCheckBox().setChecked(true);
                Log.d("KEY", "CHECKED");
            } else {
                final CheckBox checkBox = new CheckBox(DownloadsActivity.this);
                int klas = 0;
                try {
                    klas = Integer.parseInt(key.replaceAll("[\\D]", ""));
                } catch (NumberFormatException e) {
                    Log.d("resebniki", "found resebnik without klass");
                }
                final ZipResebnik zipResebnik = new ZipResebnik(key + "t", "Тетрадь/лабы " + InstalledFinder.getTiteByIndificator(key) + " " + klas, klas, 0, null, checkBox, true);
                checkBox.setText(zipResebnik.getTitle());
                checkBox.setChecked(true);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setEnabled(false);
                        InstalledFinder.deleteResebnik(zipResebnik, DownloadsActivity.this, checkBox);
                    }
                });
                checkBoxMap.put(key + "t", zipResebnik);
            }
        }
    }

    /**
     * Adds each checkbox to the layout for its class 5 to 11, or to the general list for any other
     * class. A view can have only one parent, so this must run once for a given set of checkboxes.
     */
    private void addAllToView() {
        for (ZipResebnik zipResebnik : checkBoxMap.values()) {
            switch (zipResebnik.getKlass()) {
                case 5:
                    LinearLayout ll5 = (LinearLayout) findViewById(R.id.downloads_list_5);
                    ll5.addView(zipResebnik.getCheckBox());
                    break;
                case 6:
                    LinearLayout ll6 = (LinearLayout) findViewById(R.id.downloads_list_6);
                    ll6.addView(zipResebnik.getCheckBox());
                    break;
                case 7:
                    LinearLayout ll7 = (LinearLayout) findViewById(R.id.downloads_list_7);
                    ll7.addView(zipResebnik.getCheckBox());
                    break;
                case 8:
                    LinearLayout ll8 = (LinearLayout) findViewById(R.id.downloads_list_8);
                    ll8.addView(zipResebnik.getCheckBox());
                    break;
                case 9:
                    LinearLayout ll9 = (LinearLayout) findViewById(R.id.downloads_list_9);
                    ll9.addView(zipResebnik.getCheckBox());
                    break;
                case 10:
                    LinearLayout ll10 = (LinearLayout) findViewById(R.id.downloads_list_10);
                    ll10.addView(zipResebnik.getCheckBox());
                    break;
                case 11:
                    LinearLayout ll11 = (LinearLayout) findViewById(R.id.downloads_list_11);
                    ll11.addView(zipResebnik.getCheckBox());
                    break;
                default:
                    downlistloy.addView(zipResebnik.getCheckBox());

            }
        }
    }


    /**
     * Asks for confirmation before installing. The dialog cannot be cancelled by the back key or
     * an outside touch, so one of the two buttons always decides.
     */
    private void startDownload(final ZipResebnik zipResebnik) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Загрузка");
        builder.setMessage("Вы хотите скачать решебник? Это может занять некоторое время.");
        builder.setCancelable(false);

        builder.setPositiveButton("Скачать",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Installer installer = new Installer(DownloadsActivity.this, zipResebnik);
                        // The installer is given a reference to itself before it starts.
                        installer.setLinkInstaller(installer);
                        installer.execute(zipResebnik);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Unchecks the box so it does not show an installed state for an entry
                        // that was not downloaded.
                        zipResebnik.getCheckBox().setChecked(false);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Fetches the catalogue in the background, then builds the checkbox list on the UI thread. Its
     * connection, reader and result fields serve a single execution.
     */
    private class ParseTask extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        @Override
        protected void onPreExecute() {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(DownloadsActivity.this);
            dialogBuilder.title("Загрузка...");
            dialogBuilder.content("Пожалуйста подождите, загружается список решебников.");
            dialogBuilder.progress(true, 0);
            dialogBuilder.cancelable(false);
            initDialog = dialogBuilder.build();
            initDialog.show();
        }


        @Override
        protected String doInBackground(Void... params) {
            // получаем данные с внешнего ресурса
            try {
                URL url = new URL("https://solutions-host.example/getzipversions/");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Lines are joined without separators, which leaves the JSON text intact.
                resultJson = buffer.toString();

            } catch (Exception e) {
                // Any network or read failure returns null and leaves the catalogue as it was.
                e.printStackTrace();
                return null;
            } finally {
                // Closes the stream that the reader reads too.
                if (urlConnection != null) urlConnection.disconnect();
            }

            try {
                zipResebniks.clear();
                JSONObject obj;
                // Expected shape: {"resebniki":[{"id":{...}}],"tetr":[{"id":{...}}]}, where each
                // array element maps identifiers to entry objects. Gson fills the entry fields,
                // and the identifier, which exists only as the key, is set afterwards.
                obj = new JSONObject(resultJson);
                JSONArray array = obj.getJSONArray("resebniki");
                Gson gson = new Gson();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject booksById = array.getJSONObject(i);
                    Iterator<String> iterator = booksById.keys();
                    while (iterator.hasNext()) {
                        String currentKey = iterator.next();
                        ZipResebnik zipResebnik = gson.fromJson(booksById.getJSONObject(currentKey).toString(), ZipResebnik.class);
                        zipResebnik.setIndificator(currentKey);
                        zipResebniks.add(zipResebnik);
                    }
                }
                JSONArray arrayt = obj.getJSONArray("tetr");
                for (int i = 0; i < arrayt.length(); i++) {
                    JSONObject booksById = arrayt.getJSONObject(i);
                    Iterator<String> iterator = booksById.keys();
                    while (iterator.hasNext()) {
                        String currentKey = iterator.next();
                        ZipResebnik zipResebnik = gson.fromJson(booksById.getJSONObject(currentKey).toString(), ZipResebnik.class);
                        zipResebnik.setIndificator(currentKey);
                        // Entries from the "tetr" array are flagged, which changes their label
                        // later.
                        zipResebnik.setTetr(true);
                        zipResebniks.add(zipResebnik);
                    }
                }
            } catch (JSONException e) {
                System.out.println("Wrong file format!");
                Log.e("JSON", "ERROR PARSE orgjson" + e.getMessage());
                // A malformed response returns null, but entries added before the error stay in
                // the list and are still shown.
                return null;
            } catch (JsonSyntaxException e) {
                Log.e("JSON", "ERROR PARSE gson" + e.getMessage());
                return null;
            }

            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            // An empty catalogue is treated as no connection. The dialog only informs the user,
            // and installed entries are still listed below.
            if (zipResebniks.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Нет связи с сервером!");
                builder.setMessage("Чтобы скачивать решебники нужно подключение к интернету. Без интернета отобразятся только уже установленные решебники.");

                builder.setPositiveButton("Показать уже скачанные решебники",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            for (final ZipResebnik zipResebnik : zipResebniks) {
                final CheckBox checkBox = new CheckBox(DownloadsActivity.this);
                // The label is title and class, for example "X 7". Entries with the tetr flag get
                // a prefix, and a class below 5 shows the title alone, overriding both.
                checkBox.setText(zipResebnik.getTitle() + " " + zipResebnik.getKlass());
                if (zipResebnik.isTetr())
                    checkBox.setText("Тетрадь/Лабы " + zipResebnik.getTitle() + " " + zipResebnik.getKlass());
                if (zipResebnik.getKlass() < 5)
                    checkBox.setText(zipResebnik.getTitle());
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // isChecked already reflects the new state here: checking starts the
                        // download prompt, and unchecking deletes the entry.
                        if (checkBox.isChecked()) {
                            startDownload(zipResebnik);
                        } else {
                            InstalledFinder.deleteResebnik(zipResebnik, DownloadsActivity.this, checkBox);
                        }
                    }
                });
                zipResebnik.setCheckBox(checkBox);
                // A later entry with the same identifier replaces the earlier one.
                checkBoxMap.put(zipResebnik.getIndificator(), zipResebnik);
                Log.d("AVALIABLE ", zipResebnik.getIndificator());
            }

            // Server entries must be in the map before these two run so installed ones reuse their
            // checkboxes. addAllToView comes last so that every entry is placed.
            showInstalled();
            showInstalledTetr();
            addAllToView();
            initDialog.dismiss();
        }


    }
}
