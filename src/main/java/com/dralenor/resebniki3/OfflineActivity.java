/*
 * Runs the main screen: a navigation drawer for picking a school class from 11 down to 5, a
 * three-tab pager, a background chosen from saved settings, an ad banner and a share prompt. The
 * chosen class lives in the static klasnumber. It is saved to the "klas" preferences under
 * "curklas" and read back in onCreate. Each class change, and each onResume, re-sets the pager's
 * adapter so the pages are laid out again while the current tab is kept. The drawer is built
 * before the saved class is read, because a missing class opens the drawer and the final highlight
 * depends on klasnumber. With a network present, a background task fetches a version number and
 * shows a toast when it exceeds 3300, and an existing cache folder on external storage starts a
 * cache task.
 */
package com.dralenor.resebniki3;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dralenor.resebniki3.downloads.DownloadsActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OfflineActivity extends AppCompatActivity implements ActionBar.TabListener {
    /**
     * Built in onCreate and used afterwards to open, close and highlight drawer items;
     * onBackPressed and the item listener assume it is non-null.
     */
    public Drawer Drawerresult;
    /**
     * Static, so each onCreate replaces the analytics instance and tracker held from any earlier
     * activity.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    /**
     * Selected class, 5 to 11; the initial 10 is always replaced in onCreate by the saved value or
     * by 11.
     */
    public static int klasnumber = 10;
    public static String CurrentSubject = "введите";
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Drawer position of the last class tapped in this activity instance; it starts at 0, and the
     * item listener falls back to position 3 whenever it is outside 2 to 8.
     */
    private int cursliderposition;
    public final Context context = this;
    /**
     * Written by UpdateCheckTask on its worker thread and read in its onPostExecute; it stays null
     * when the request fails.
     */
    private String responseBody;
    /**
     * Background mode read by setbg: 0 for the app's drawable, 1 for the device wallpaper.
     */
    public int transparentstate;
    /**
     * Kept as a field so the load listener can reach the banner and reveal it.
     */
    private AdView adView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first instead of leaving the activity.
        if (Drawerresult.isDrawerOpen()) {
            Drawerresult.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are not restored from the saved state: the pager makes them anew through
        // newInstance, which gives them this activity as their context. Restored tabs would have
        // none after the process died, and onResume's setAdapter would drop their views.
        super.onCreate(null);
        setContentView(R.layout.activity_offline);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);//тулбар
        setSupportActionBar(toolbar);


        //------------------------------ drawer
        Drawerresult = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.drawer_header)
                .withFooter(R.layout.drawer_footer)
                .addDrawerItems(
                        new SectionDrawerItem().withName("Выберете ваш класс:"),
                        new PrimaryDrawerItem().withName("11 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(1),//основные(обычные)
                        new PrimaryDrawerItem().withName("10 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(2),//основные(обычные)...
                        new PrimaryDrawerItem().withName("9 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(3),//основные(обычные)...
                        new PrimaryDrawerItem().withName("8 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(4),//основные(обычные)...
                        new PrimaryDrawerItem().withName("7 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(5),//основные(обычные)...
                        new PrimaryDrawerItem().withName("6 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(6),//основные(обычные)...
                        new PrimaryDrawerItem().withName("5 класс").withIcon(
                                FontAwesome.Icon.faw_book).withIdentifier(7),//основные(обычные)...
                        new SectionDrawerItem().withName("Настройки"),//заголовок
                        new SecondaryDrawerItem().withName("О программе").withIcon(
                                FontAwesome.Icon.faw_cog),
                        new SecondaryDrawerItem().withName("Поделиться приложением").withIcon(
                                FontAwesome.Icon.faw_share_alt),
                        new SecondaryDrawerItem().withName("Написать в поддержку").withIcon(
                                FontAwesome.Icon.faw_question)
                                .withIdentifier(1)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {//обработчик нажатия на пунктах меню
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The switch below maps positions 2 to 8 onto classes 11 to 5, so any tap
                        // below 9 is treated as a class pick and anything else as a settings
                        // entry.
                        if (position < 9) {//если здесь - пользователь выбрал класс
                            cursliderposition = position;
                            // Position p gives class 13 - p, e.g. 4 gives 9; positions 0 and 1
                            // match no case and leave klasnumber as it was, though it is still
                            // saved below.
                            switch (position) {//взависимости от позиции выбрать класс
                                case 2:
                                    klasnumber = 11;
                                    break;
                                case 3:
                                    klasnumber = 10;
                                    break;
                                case 4:
                                    klasnumber = 9;
                                    break;
                                case 5:
                                    klasnumber = 8;
                                    break;
                                case 6:
                                    klasnumber = 7;
                                    break;
                                case 7:
                                    klasnumber = 6;
                                    break;
                                case 8:
                                    klasnumber = 5;
                                    break;
                            }
                            // setAdapter moves the pager back to the first page, so the current
                            // tab is read before and restored after; re-setting the adapter makes
                            // the pages lay themselves out again for the new class.
                            int tab = mViewPager.getCurrentItem();//обновить данные
                            mViewPager.setAdapter(mSectionsPagerAdapter);
                            mViewPager.setCurrentItem(tab);
                            //сохранение класса
                            SharedPreferences sPref;
                            // Same file and key that onCreate reads to restore the class; apply
                            // writes asynchronously, so the UI thread does not wait on disk.
                            sPref = getSharedPreferences("klas", MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putInt("curklas", klasnumber);
                            ed.apply();
                        } else {
                            // Entries 10, 11 and 12 follow the settings title at 9; the title
                            // itself matches no case and does nothing.
                            switch (position) {
                                case 10:
                                    Intent intent = new Intent(context, About.class);
                                    startActivity(intent);
                                    break;
                                case 11:
                                    share();
                                    break;
                                case 12:
                                    sendemail();
                                    break;
                            }
                            // вернуть выделение на выбранный класс
                            if (cursliderposition > 1 && cursliderposition < 9)
                                Drawerresult.setSelectionAtPosition(cursliderposition);
                            else
                                Drawerresult.setSelectionAtPosition(3);
                        }
                        return true;
                    }
                })

                .build();
        //------------------------------ drawer

        SharedPreferences sPref = getSharedPreferences("klas", MODE_PRIVATE);//выбор класса
        // 0 is the default when no class was saved yet: the class falls back to 11 and the drawer
        // opens so the user can pick one.
        int tklasnumber = sPref.getInt("curklas", 0);
        if (tklasnumber == 0) {
            klasnumber = 11;
            Drawerresult.openDrawer();
        } else {
            klasnumber = tklasnumber;
        }

        setbg();

        // Create the analytics tracker.
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched locally and sent every 1800 seconds, i.e. every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");// Screen Views
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        tracker.setScreenName("main-3.3");
        // One screen-view hit is sent per onCreate under this fixed name, in addition to the
        // automatic activity tracking enabled above.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The drawer listener and onResume re-set this adapter, so both rely on this field being
        // assigned here.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);//смена экранов
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
        // Inverse of the click mapping: class 11 selects position 2 and class 5 position 8.
        Drawerresult.setSelectionAtPosition(13 - klasnumber);//выбор класса
        // getPreferences is this activity's own file, separate from "klas"; share() writes the
        // flag read here.
        sPref = getPreferences(MODE_PRIVATE);//сохранение в списке "поделиться"
        String shareAlert = sPref.getString("SHARE_ALERT", "");
        // An empty or non-numeric value leaves myNum at 0, so the prompt appears on every launch
        // until share() has stored "1".
        int myNum = 0;
        try {
            myNum = Integer.parseInt(shareAlert);
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }
        if (myNum != 1) {
            shareq();
        }
        adView = (AdView) findViewById(R.id.adView);
        // The banner is made visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(
                CONNECTIVITY_SERVICE);
        // A null active network means no connection; then only a toast is shown and the version
        // check is skipped.
        NetworkInfo mNetworkinfo = connectMgr.getActiveNetworkInfo();
        if (mNetworkinfo == null) {
            Toast.makeText(this, "Онлайн решебники недоступны т.к. нет интернет соединения!"
                    , Toast.LENGTH_SHORT).show();
        } else {
            //ПРОВЕРКА НА ОБНОВЛЕНИЕ
            UpdateCheckTask updateCheckTask = new UpdateCheckTask();
            updateCheckTask.execute();
        }

        try {
            File sourceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/resebniki/cache/");
            // The cache task runs only when this path exists and is a directory; a missing path or
            // a plain file of that name is ignored.
            if (sourceDir.exists() && sourceDir.isDirectory()) {//если тут есть папка
                UpdateCacheTask updateCacheTask = new UpdateCacheTask(this);
                updateCacheTask.execute();
            }
        } catch (NullPointerException e) {
            Log.e("MOVING", e.getMessage());
        }
    }

    public void sendemail() {
        String[] TO = {"support@gdz-app.example"};
        // The body starts with blank lines for the user's message, followed by a block of release,
        // SDK and device fields taken from Build.
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        String text = "\n\n\n-------------------------------------------\n" +
                "Не удаляйте эту информацию.\n" +
                "Она поможет быстрее решить проблему" +
                "\n-------------------------------------------\n" +
                "Версия: resebniki 3.4.0 :" +
                "\nВерсия Android:" + Build.VERSION.RELEASE +
                "\nВерсия SDK: " + Build.VERSION.SDK_INT +
                "\nУстройство:" + Build.DEVICE +
                "\nМодель:" + Build.MODEL +
                "\nПродукт:" + Build.PRODUCT +
                "\nBRAND:" + Build.BRAND +
                "\nПлатформа:" + Build.BOARD +
                "\nD:" + Build.DISPLAY +
                "\nПроизводитель:" + Build.MANUFACTURER +
                "\nH: " + Build.HARDWARE +
                "\n-------------------------------------------\n";
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос в поддержку");
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        // When no app can handle the intent, startActivity throws ActivityNotFoundException, which
        // is caught to show a toast instead.
        try {
            startActivity(Intent.createChooser(emailIntent, "Отправить email с помощью..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "У вас нет установленных клиентов электронной почты.", Toast.LENGTH_LONG).show();
        }
    }

    public void share() {
        SharedPreferences sPref;
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // The flag is stored before the chooser opens, so even a cancelled share stops the prompt
        // from appearing on later launches.
        ed.putString("SHARE_ALERT", "1");
        ed.apply();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Скачай решебники себе на телефон: http://gdz-app.example/";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "ГДЗ для белорусских школ");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Поделиться с помощью"));
    }

    /**
     * The positive button runs share(), which also switches the prompt off for later launches,
     * while the negative button only dismisses it, so the prompt returns on the next onCreate.
     */
    public void shareq() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Поделись приложением со своими друзьями.");
        builder.negativeText("Позже");
        builder.positiveText("Поделиться!");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                share();
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void setbg() {
        SharedPreferences sPrefTransparent;
        sPrefTransparent = getSharedPreferences("transparentsd", MODE_PRIVATE);
        // On first run the empty string makes parseInt throw, which gives 3; 3 is then turned into
        // 1 and saved, so the wallpaper background becomes the stored default.
        String transparent = sPrefTransparent.getString("SAVED_TEXT", "");
        try {
            transparentstate = Integer.parseInt(transparent);
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
            transparentstate = 3;
        }
        if (transparentstate == 3) {
            transparentstate = 1;
            SharedPreferences.Editor ed = sPrefTransparent.edit();
            ed.putString("SAVED_TEXT", String.valueOf(transparentstate));
            ed.apply();
        }
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.bgll2);//макет с фоном
        ImageView iw1 = (ImageView) findViewById(R.id.backgroundImageView);//макет с фоном
        // A value other than 0 or 1 matches no case and leaves the background views as they are.
        switch (transparentstate) {
            case 0://фон приложения
                getWindow().setBackgroundDrawableResource(R.drawable.app_background);
                iw1.setVisibility(View.GONE);
                ll2.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1://фон обоев
                PackageManager pm = getApplicationContext().getPackageManager();
                Drawable wallpaperDrawable = null;
                // A live wallpaper has WallpaperInfo, so its thumbnail is shown; a static
                // wallpaper has none, so its image is drawn directly.
                if (WallpaperManager.getInstance(this).getWallpaperInfo() != null)
                    wallpaperDrawable = WallpaperManager.getInstance(this).getWallpaperInfo().loadThumbnail(pm);
                else wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
                // 0x80000000 is black at alpha 0x80, i.e. 128 of 255, about half opacity, dimming
                // the wallpaper under the content.
                ll2.setBackgroundColor(0x80000000);
                iw1.setVisibility(View.VISIBLE);
                iw1.setImageDrawable(wallpaperDrawable);
                break;
        }
        if (transparentstate == 0) {
            getWindow().setBackgroundDrawableResource(R.drawable.app_background);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.offline, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same re-set as after a class pick: the tab index is carried across setAdapter, and setbg
        // reads the preference again so a changed value applies on return.
        int tab = mViewPager.getCurrentItem();
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(tab);
        setbg();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_download:
                // The current tab index is passed to the downloads screen as TABNOM.
                int tabnom = mViewPager.getCurrentItem();
                Intent intent = new Intent(this, DownloadsActivity.class);
                intent.putExtra("TABNOM", tabnom);
                startActivity(intent);
                break;
        }

        // Returns true for every item, including ones this switch ignores.
        return true;
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moves the pager to the same index as the selected ActionBar tab; the other two tab
        // callbacks do nothing.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 each make a new tab fragment bound to this activity; any other
            // position returns null, so getCount must stay at 3.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = OfflineTab1.newInstance(context);
                    break;
                case 1:
                    fragment = OfflineTab2.newInstance(context);
                    break;
                case 2:
                    fragment = OfflineTab3.newInstance(context);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles pair with getItem's positions and become the TabLayout labels.
            String name = null;
            switch (position) {
                case 0:
                    name = "Решебники";
                    break;
                case 1:
                    name = "Тетради и лабораторные";
                    break;
                case 2:
                    name = "Другое";
                    break;
            }
            return name;
        }


    }

    /**
     * Fetches the latest version number off the UI thread and reports it back on the UI thread;
     * the result travels through the activity's responseBody field.
     */
    private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("http://gdz-app.example/lastversion.php");

                urlConnection = (HttpURLConnection) url
                        .openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                StringBuilder buffer = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = null;

                // Lines are joined without separators, so a body of "3400" followed by a newline
                // becomes "3400", ready for parseInt.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                responseBody = buffer.toString();

            } catch (Exception e) {
                // Any failure is only printed; responseBody keeps its earlier value, null if
                // nothing was ever fetched.
                e.printStackTrace();
            } finally {
                // Closes the stream that the reader reads too.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // ver stays 0 when the body is missing or not an integer, so no toast appears.
            int ver = 0;
            if (responseBody != null) {
                try {
                    ver = Integer.parseInt(responseBody);
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
            }
            // Versions are compared as plain integers: a body of 3400 shows the toast, while 3300
            // or less does not.
            if (ver > 3300) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Доступна новая версия приложения! Посетите сайт gdz-app.example и скачайте новую версию.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                // The toast's own view is cast to LinearLayout and the launcher icon is inserted
                // at index 0, which places it before the message text.
                LinearLayout toastView = (LinearLayout) toast.getView();
                ImageView imageWorld = new ImageView(getApplicationContext());
                imageWorld.setImageResource(R.drawable.ic_launcher);

                toastView.addView(imageWorld, 0);

                toast.show();
            }
        }

    }
}
