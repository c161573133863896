/*
 * Runs a reaction search screen: the query typed into the edit field is sent to a remote search
 * page, the returned HTML is scraped with Jsoup, and each result box is listed as a row. onCreate
 * picks the background from a saved preference, loads a banner ad, wires the search button and
 * blocks the screen when there is no network. A click shows the progress dialog held in pd and
 * starts ParseSite. Its background step refills the shared fields organicresult, catnames and
 * organicslist, and onPostExecute reads them on the UI thread, dismisses pd and inflates the rows.
 */
package com.dralenor.resebniki3;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class Himiya extends AppCompatActivity {
    public EditText mEdit;
    public Elements title;
    /**
     * Background mode: 0 shows the app background drawable, 1 shows the wallpaper under a dark
     * overlay, and any other value leaves both views as the layout defines them.
     */
    public int transparentstate;
    /**
     * Set by ParseSite when any result box holds reaction images; it decides which list
     * onPostExecute renders.
     */
    public boolean organicresult=false;
    public ArrayList<String> titleList = new ArrayList<String>();
    /**
     * Text entries for the plain path, including the block and connection messages.
     */
    public ArrayList<String> catnames = new ArrayList<String>();
    public ArrayList<Organic> organicslist = new ArrayList<Organic>();
    /**
     * Progress dialog created per click and dismissed in onPostExecute, so a search must start
     * before a result arrives.
     */
    private MaterialDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_himiya);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences sPrefTransparent = getSharedPreferences("transparentsd", MODE_PRIVATE);
        // With nothing saved the default "" fails to parse, so the catch below picks mode 1, the
        // wallpaper.
        String transparent = sPrefTransparent.getString("SAVED_TEXT", "");
        if(transparent!=null){
            try
            {
                transparentstate = Integer.parseInt(transparent);
            }
            catch(NumberFormatException nfe)
            {
                System.out.println("Could not parse " + nfe);
                transparentstate=1;
            }
        }
        ImageView iw1 = (ImageView) findViewById(R.id.backgroundImageView);
        LinearLayout ll2 = (LinearLayout) findViewById (R.id.bgll2);
        switch(transparentstate){
            case 0:
                getWindow().setBackgroundDrawableResource(R.drawable.app_background);
                iw1.setVisibility(View.GONE);
                ll2.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                PackageManager pm = getApplicationContext().getPackageManager();
                Drawable wallpaperDrawable;
                // A live wallpaper reports WallpaperInfo and only its thumbnail is used; a static
                // wallpaper has none and its drawable is loaded instead.
                if(WallpaperManager.getInstance(this).getWallpaperInfo()!=null){
                    wallpaperDrawable = WallpaperManager.getInstance(this).getWallpaperInfo().loadThumbnail(pm);
                }else{
                    wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
                }
                // ARGB colour: black at alpha 0xd9 (217 of 255, about 85%), dimming the wallpaper
                // so the text stays readable.
                ll2.setBackgroundColor(0xd9000000);
                iw1.setVisibility(View.VISIBLE);
                iw1.setImageDrawable(wallpaperDrawable);
                break;
        }
        if(transparentstate==0){
            getWindow().setBackgroundDrawableResource(R.drawable.app_background);
        }
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Button button = (Button) findViewById(R.id.parse);


        mEdit   = (EditText)findViewById(R.id.editTextHim);


        button.setOnClickListener(searchListener);
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network means a search cannot work, so a non-cancelable dialog is shown whose
        // only button closes the activity.
        if (netInfo == null){
            MaterialDialog.Builder builder = new MaterialDialog.Builder(Himiya.this);
            builder.title("Ошибка!");
            builder.content("Для поиска реакций необходим интернет.");
            builder.cancelable(false);
            builder.negativeText("Закрыть");
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                     @Override
                     public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                         finish();
                         return;
                     }
            });
            MaterialDialog materialDialog = builder.build();
            materialDialog.show();
        }
    }
    private View.OnClickListener searchListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(Himiya.this);
            builder.title("Поиск...");
            builder.content("загрузка результатов");
            // Indeterminate spinner; cancelable(false) keeps it up until onPostExecute dismisses
            // it.
            builder.progress(true, 0);
            builder.cancelable(false);
            pd = builder.build();
            pd.show();
            String react = mEdit.getText().toString();
            try {
                // The query is URL-encoded as UTF-8, so "Na + H2O" becomes "Na+%2B+H2O" in the
                // request.
                new ParseSite().execute("http://pda.nigma.ru/?s=" + URLEncoder.encode(react, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * One row of an image result: the whole box text plus one downloaded image, which is null if
     * the download failed.
     */
    public class Organic{
        public String text;
        public Bitmap image;

        public Organic(String text, Bitmap image) {
            this.text=text;
            this.image=image;
        }

    }
    /**
     * Shows the given text and image URL in a long toast.
     */
    public void addorganic(String text,String imgurl) {
        Toast.makeText(getApplicationContext(), text + " and link" + imgurl, Toast.LENGTH_LONG).show();
    }
    /**
     * Returns the response stream only for HTTP 200; any other status returns null. A non-HTTP URL
     * fails at once, and any failure while connecting is rethrown as a plain IOException without
     * its cause.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex)
        {
            throw new IOException("Error connecting");
        }
        return in;
    }

    /**
     * Yields null when the connection throws, so callers must accept a row without an image.
     */
    private Bitmap DownloadImage(String URL){
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The list result type is not used: the task returns null and hands its results over through
     * the activity's fields instead.
     */
    private class ParseSite extends AsyncTask<String, Void, List<String>> {

        protected List<String> doInBackground(String... arg) {
            try {
                // All three shared results are reset first, so a new search never shows rows from
                // the previous one.
                organicresult = false;
                catnames.clear();
                organicslist.clear();
                Document doc = Jsoup.connect(arg[0]).userAgent("Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36").get();
                // A page whose title reports the client as a source of attacks adds a message
                // entry; the box loop below still runs and usually finds nothing.
                if(doc.title().contains("источником атак")){
                    catnames.add("Сервера nigma.ru с помощью которых находятся реакции забанили вас.");
                }
                Elements links = doc.select("div.react_box");
                for (Element link : links) {
                    System.out.println("\nlink : " + link.attr("href"));
                    System.out.println("text : " + link.text());
                    // Images whose class starts with orgReactionOrSubstance mark an image result.
                    // One such box sets organicresult for the whole search, so onPostExecute then
                    // shows only image rows and drops every catnames entry, including the block
                    // message.
                    Elements organics = link.select("img[class^=orgReactionOrSubstance]");
                    if(organics.size()>0){
                        organicresult = true;
                        String text = link.text();
                            for (Element organ : organics) {
                                // Each image in a box becomes its own row, and every such row
                                // repeats the same box text.
                                organicslist.add(new Organic(text, DownloadImage(organ.attr("src"))));
                                System.out.println("reaction org : " +text+organ.attr("src"));
                            }
                    }else{
                        Elements arrows = link.select("img.chem_arrow.t2");
                        for (Element arrow : arrows) {
                            // Arrow images carry no text, so each is swapped for an arrow
                            // character, otherwise link.text() would lose it.
                            arrow.replaceWith(new TextNode("↑", null));
                        }
                        // Puts line breaks around the section labels and strips the link label.
                        // The patterns contain no regex metacharacters, so they match literally:
                        // "...Краткая форма: X" becomes "...\nКраткая форма:\nX".
                        String text = link.text()
                                .replaceAll("Ионная реакция:", "\n\nИонная реакция:\n")
                                .replaceAll("Полная форма:", "\nПолная форма:\n")
                                .replaceAll("Краткая форма:", "\nКраткая форма:\n")
                                .replaceAll("Восстановление:", "\n\nВосстановление:\n")
                                .replaceAll("Окисление:", "\nОкисление:\n")
                                .replaceAll("Итог:", "\nИтог:\n")
                                .replaceAll("Показать, как уравнять эту реакцию", "")
                                .replaceAll("Условия", "\nУсловия");
                        catnames.add(text);
                    }
                }
            } catch (IOException e) {
                // The network message is added only here, so it shows alongside whatever boxes
                // were parsed before the failure.
                e.printStackTrace();
                // Shown as a result entry, like the block message, instead of "nothing found".
                catnames.add("Проверьте соединение с интернетом.");
            }
            return null;
        }

        protected void onPostExecute(List<String> output) {
            pd.dismiss();
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.organicplace);
            // Rows from the previous search are cleared before the new ones are added.
            linLayout.removeAllViews();
            LayoutInflater ltInflater = getLayoutInflater();
            if(organicresult){
                for(Organic org: organicslist){
                    View item = ltInflater.inflate(R.layout.organic_reaction, linLayout, false);
                    TextView tvText1 = (TextView) item.findViewById(R.id.organic_firsttext);
                    tvText1.setText(org.text);
                    ImageView iv1 =(ImageView) item.findViewById(R.id.organic_img);
                    iv1.setImageBitmap(org.image);
                    TextView tvText2 = (TextView) item.findViewById(R.id.organic_secondtext);
                    // Neither path uses the second text view of the shared row layout.
                    tvText2.setVisibility(View.GONE);
                    linLayout.addView(item);
                }
            }else{
                for(String treact: catnames){
                    View item = ltInflater.inflate(R.layout.organic_reaction, linLayout, false);
                    TextView tvText1 = (TextView) item.findViewById(R.id.organic_firsttext);
                    tvText1.setText(treact);
                    ImageView iv1 =(ImageView) item.findViewById(R.id.organic_img);
                    // Text rows hide the image view, since the same layout is used for both result
                    // kinds.
                    iv1.setVisibility(View.GONE);
                    TextView tvText2 = (TextView) item.findViewById(R.id.organic_secondtext);
                    tvText2.setVisibility(View.GONE);
                    linLayout.addView(item);
                }
                // The "nothing found" toast appears only on the text path with no boxes and no
                // block or network message.
                if(catnames.isEmpty()){
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Ничего не найдено", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    // The default toast view is cast to a LinearLayout, and the launcher icon is
                    // inserted at index 0 so it appears above the message.
                    LinearLayout toastView = (LinearLayout) toast.getView();
                    ImageView imageWorld = new ImageView(getApplicationContext());
                    imageWorld.setImageResource(R.drawable.ic_launcher);
                    toastView.addView(imageWorld, 0);
                    // The toast is shown only when its view is not already on screen.
                    if (!toast.getView().isShown()) {
                        toast.show();
                    }

                }
            }
        }
    }

}
