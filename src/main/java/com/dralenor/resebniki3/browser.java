/*
 * Shows pages of a solution book in a WebView and adds next/previous navigation between solution
 * images. After each non-image page finishes loading, an injected script hands the page's HTML to
 * MyJavaScriptInterface, which keeps its anchors in links. When an image URL finishes loading,
 * SearchCurelement finds that image's position in links and labels the next and previous buttons.
 * The next and previous buttons, the back key and right swipes share clickcount so that going back
 * skips every image stepped through. Saved preferences choose a wallpaper or drawable background
 * and whether swipes navigate, and a double tap opens a find-in-page bar.
 */
package com.dralenor.resebniki3;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Also the gesture listener: dispatchTouchEvent feeds every touch to BrowserGestures, which calls
 * back onSwipe and onDoubleTap.
 */
public class browser extends Activity implements BrowserGestures.SimpleGestureListener{
    public static GoogleAnalytics analytics;
    public static String titlestr;
    public static Tracker tracker;

    /**
     * Inner HTML of the link for the image now shown, set when its neighbours are computed.
     */
    public static String CurrentNumberStr;
    public Element curlink;
    /**
     * 1 after a back move, 2 after a forward swipe; animate picks a slide from it and resets it to
     * 0.
     */
    public int isBackAnimation = 0;
    public boolean isfirst = true;
    public int animationdisable = 0;
    // Written by the page script's thread and read by SearchCurelement; empty until a page hands
    // its links over, so an image opened first finds no neighbours.
    public volatile Elements links = new Elements();
    /**
     * Index in links of the link whose href occurs in the current image URL, or -1 until found;
     * reset on every finished page.
     */
    public volatile int curelement = -1;
    /**
     * Indices of the nearest links before and after curelement that carry an href attribute, or -1
     * when none was found for this page.
     */
    public int nextelement = -1;
    public int prevelement = -1;
    /**
     * Number of next/previous presses since the last non-image page; back and right swipe step
     * back this many plus one history entries.
     */
    public int clickcount = 0;

    AdView adView;

    ImageView holdimage;
    Drawable wallpaperDrawable ;
    public Picture picture;

    //defaultwebview
    protected FrameLayout mWebViewPlaceholder;
    public WebView webview;
    private ProgressBar browserProgress;

    Activity context;
    FloatingActionButton fabButton;

    /**
     * Swipe setting from the "gesturesd" preferences; 1 turns swipe navigation off, anything else
     * leaves it on.
     */
    int gesturestate;
    SharedPreferences sPref;
    /**
     * 1 draws the wallpaper behind a transparent WebView, 0 uses the app background drawable; also
     * selects the user agent string.
     */
    public int transparentstate;

    /**
     * URL of the page most recently started, used by the back key to cut the URL back to its
     * parent folder.
     */
    private String currentUrl;

    private LinearLayout container;
    private EditText findBox;
    private Button nextButton;
    private Button closeButton;
    /**
     * URL of the last finished non-image page; relative hrefs from links are resolved against its
     * folder.
     */
    public String urlhome;
    private BrowserGestures detector;




    private static final int RELOAD_MENU_ID = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Без заголовка
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.browser);

        context = this;

        // RISE FAB BUTTON
        fabButton = new FloatingActionButton.Builder(context)
                .withDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_camera))
                .withButtonColor(Color.BLACK)
                .withGravity(Gravity.TOP | Gravity.RIGHT)
                .withMargins(0, 0, 4, 4)
                .create();

        // The button is built hidden and this activity never shows it.
        fabButton.hideFloatingActionButton();
        // END FAB BUTTON

        //transparent loading
        String savedText = getSharedPreferences("transparentsd",MODE_PRIVATE).getString("SAVED_TEXT", "");
        // A stored value that is not an integer falls back to 1, the wallpaper mode; an integer
        // other than 0 or 1 matches no case below.
        if( savedText !=null){
            // всё хорошо
            try{
                transparentstate = Integer.parseInt(savedText);
            }catch(NumberFormatException nfe){
                System.out.println("Could not parse " + nfe);
                //ошибка парсинга
                transparentstate=1;
            }
        }


        ImageView myImageView = (ImageView)findViewById(R.id.backgroundImageView);
        LinearLayout bgll2 = (LinearLayout) findViewById(R.id.bgll2);
        switch (transparentstate){
            case 1:
                PackageManager pm = getApplicationContext().getPackageManager();
                Drawable wallpaperDrawable;
                // A live wallpaper only offers a thumbnail through its WallpaperInfo, so the
                // static drawable is used only when no live wallpaper is set.
                if(WallpaperManager.getInstance(this).getWallpaperInfo() != null) {
                    wallpaperDrawable = WallpaperManager.getInstance(this).getWallpaperInfo().loadThumbnail(pm);
                }else{
                    wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
                }


                // ARGB 0xB4000000 is black at 180 of 255 alpha, so the wallpaper shows through
                // darkened.
                bgll2.setBackgroundColor(0xB4000000);
                myImageView.setVisibility(View.VISIBLE);
                myImageView.setImageDrawable(wallpaperDrawable);
                break;
            case 0:
                getWindow().setBackgroundDrawableResource(R.drawable.app_background);
                myImageView.setVisibility(View.GONE);
                bgll2.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        if(transparentstate==0){
            getWindow().setBackgroundDrawableResource(R.drawable.app_background);
        }
        detector = new BrowserGestures(this, this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        holdimage = (ImageView) findViewById(R.id.imageView);

        Intent intent = getIntent();

        // The page to open arrives in the launching Intent under "LABEL"; the Intent must carry
        // extras or this line throws.
        final  String urldata = intent.getExtras().getString("LABEL");
        urlhome = urldata;


        sPref = getSharedPreferences("gesturesd", MODE_PRIVATE);
        // Defaults to "0" so swipes work until the setting is saved as 1; an unparsable value
        // leaves gesturestate at 0.
        String savedText2 = sPref.getString("SAVED_TEXT", "0");


        if( savedText2 !=null){
            // всё хорошо
            try{
                gesturestate = Integer.parseInt(savedText2);
            }catch(NumberFormatException nfe){
                System.out.println("Could not parse " + nfe);
                //ошибка парсинга
            }
        }



        Log.d("myLogs", "spref = " + gesturestate);

        // ---- Defining ALL UI
        initUI();


        // One builder serves every load error; each error sets its content again before showing
        // it.
        final MaterialDialog.Builder alertDialog = new MaterialDialog.Builder(this);

        final LinearLayout nxprbtns= (LinearLayout) findViewById(R.id.NextPrevLay);

        // Асинхронная функция для поиска текущей и предыдущей статьи


        // client
        webview.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {

                currentUrl = url;
                Log.d("BROWSER ", url);

                super.onPageStarted(webview, url, favicon);
            }



            @Override
            public void onLoadResource(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {

                alertDialog.title("Ошибка");
                alertDialog.negativeText("Закрыть");
                alertDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                });
                String ertext = "";

                // The first character of the failing URL picks the case: 'h' for network pages,
                // 'f' for local files, and 'r' with 'c' at index 12 closes the activity; reading
                // index 12 needs the URL to be at least 13 characters long.
                char first = failingUrl.charAt(0);
                char second = failingUrl.charAt(12);
                // ошибка интернета
                if (first == 'h') {
                    // Loading the local error page fires onPageFinished again, which sends that
                    // page's HTML to the handler.
                    webview.loadUrl("file:///android_asset/404.html");


                    ertext = "Проверьте соединение с интернетом.";
                    alertDialog.content(ertext);
                    alertDialog.show();

                }
                // решебник отсутствует
                if (first == 'f') {
                    webview.loadUrl("file:///android_asset/404offline.html");


                    ertext = "Попробуйте перекачать решебник. Напишите в поддержку, если ошибка повторится.";
                    alertDialog.content(ertext);
                    alertDialog.show();

                }
                // если зафейлил display cache
                if (first == 'r') {
                    if (second == 'c') {
                        finish();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                processFloatingButton(true);
                // Reset curelement and nextelement and prevelement
                curelement = -1;
                nextelement = -1;
                prevelement = -1;

                // Any URL containing .png or .jpg, in all-lower or all-upper case, counts as an
                // image; mixed case such as ".Jpg" does not.
                if (webview.getUrl().indexOf(".png") != -1 || webview.getUrl().indexOf(".jpg") != -1 || webview.getUrl().indexOf(".PNG") != -1 || webview.getUrl().indexOf(".JPG") != -1) {

                    // Runs over the links captured from the last HTML page, since an image has no
                    // anchors of its own.
                    SearchCurelement searchTask = new SearchCurelement();
                    searchTask.execute(webview.getUrl());




                } else {

                    // Hands the whole document markup to MyJavaScriptInterface.handleHtml; the
                    // result lands in links later, on another thread.
                    webview.loadUrl("javascript:window.HtmlHandler.handleHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    nxprbtns.setVisibility(View.GONE);
                    clickcount = 0;




                    // Stored only for HTML pages, so after stepping through images relative hrefs
                    // still resolve against the listing page.
                    urlhome = webview.getUrl();


                }


                super.onPageFinished(view, url);
            }







            // onPreExecute disables both buttons on the UI thread, doInBackground scans links for
            // the current image, and onPostExecute finds its neighbours and re-enables the
            // buttons.
            class SearchCurelement extends AsyncTask<String, Void, Void> {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Button btnNext = (Button) findViewById(R.id.btnNextres);
                    Button btnPrev = (Button) findViewById(R.id.btnPrevres);
                    btnNext.setEnabled(false);
                    btnPrev.setEnabled(false);
                }

                @Override
                protected Void doInBackground(String... cururls) {
                    int index=0;
                    // The loop never breaks, so the last link whose href occurs in the URL wins.
                    // For a URL ending in "15.png" with hrefs "5.png" at index 4 and "15.png" at
                    // index 14, both match and curelement ends as 14.
                    for (Element link : links) {
                        Log.d("CURURLS ", cururls[0]);
                        Log.d("LINKKKKKK ", link.attr("href") + " and ");

                        if (!link.attr("href").isEmpty()) {
                            if (cururls[0].indexOf(link.attr("href")) != -1) {
                                curelement = index;
                            }
                        }
                        index++;
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);


                    Button btnNext = (Button) findViewById(R.id.btnNextres);
                    Button btnPrev = (Button) findViewById(R.id.btnPrevres);
                    btnNext.setEnabled(true);
                    btnPrev.setEnabled(true);


                    nxprbtns.setVisibility(View.VISIBLE);

                    try {
                        int i;

                        Log.d("BROWSER: ", String.valueOf(curelement));
                        // If no link matched, curelement is still -1 and this get throws; the
                        // catch below then leaves both buttons disabled and the bar stays visible.
                        CurrentNumberStr = links.get(curelement).html();

                        if (curelement < links.size() - 1) {

                            // Skips anchors without an href. Example: with 10 links and curelement
                            // 3, if link 4 has no href and link 5 does, the loop stops at 5.
                            for (i = curelement + 1; i < links.size(); i++) {
                                if (!links.get(i).hasAttr("href")) {
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            // i equals links.size() when the scan ran past the last link without a
                            // stop.
                            if (i >= links.size() || !links.get(i).hasAttr("href")) {
                                // не найдено первое
                                btnNext.setEnabled(false);
                                btnNext.setText("Следующий");
                            } else {
                                nextelement = i;
                                btnNext.setText("Следующий: " + links.get(i).html());
                            }


                        } else {

                            btnNext.setEnabled(false);

                            btnNext.setText("Следующий");
                        }


                        if (curelement > 0) {

                            // The loop stops at i > 0, so index 0 is judged only by the test after
                            // it. Example: curelement 3 with links 2 and 1 lacking href ends with
                            // i = 0, and link 0 becomes prevelement if it has an href.
                            for (i = curelement - 1; i > 0; i--) {
                                if (!links.get(i).hasAttr("href")) {
                                    continue;
                                } else {
                                    break;
                                }
                            }
                            if (!links.get(i).hasAttr("href") || i < 0) {
                                btnPrev.setEnabled(false);

                                btnPrev.setText("Предыдущий");
                            } else {
                                prevelement = i;
                                btnPrev.setText("Предыдущий: " + links.get(i).html());
                            }
                        } else {

                            btnPrev.setEnabled(false);
                            btnPrev.setText("Предыдущий");
                        }




                    } catch (IndexOutOfBoundsException ex) {
                        btnNext.setEnabled(false);
                        btnPrev.setEnabled(false);
                        Log.d("BROWSER", "ERROR IndexOutOfBoundsException");
                    }
                }
            }
        });
        webview.loadUrl(urldata);





    }

    // Gestion of FloatingButton
    private void processFloatingButton(boolean enable){
    }

    /**
     * Plays a slide for the direction stored in isBackAnimation and resets it so the next page
     * starts at 0.
     */
    private void animate(WebView web) {

        if (isBackAnimation == 1) {
            //left to right animation
            Animation anim = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
            web.startAnimation(anim);
            isBackAnimation = 0;
        } else if (isBackAnimation == 2) {
            //right to left anime
            Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rightswipe);
            web.startAnimation(anim);
            isBackAnimation = 0;
        } else {
            //default animation
            Animation fadein = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
            Animation fadeout = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_out);


        }
    }

    protected void initUI() {

        final Button btnNext = (Button) findViewById(R.id.btnNextres);
        final Button btnPrev = (Button) findViewById(R.id.btnPrevres);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled on press and turned on again only by SearchCurelement
                // for the page that loads next.
                if (nextelement < links.size()) {

                    btnPrev.setEnabled(false);
                    btnNext.setEnabled(false);
                    clickcount++;

                    // Hrefs containing "show.php" go to a fixed host; others are appended to
                    // urlhome with a trailing file name ending in .html removed, so
                    // "a/b/index.html" with "7.png" gives "a/b/7.png". A urlhome not ending in
                    // .html is used whole.
                    if (links.get(nextelement).attr("href").indexOf("show.php") != -1) {
                        webview.loadUrl("http://solutions.example/" + links.get(nextelement).attr("href"));
                    } else {
                        webview.loadUrl(urlhome.replaceAll("[^\\/]*\\.html$", "") + links.get(nextelement).attr("href"));
                    }

                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prevelement stays -1 when no earlier link was found, so the press does nothing.
                if (prevelement >= 0) {

                    btnPrev.setEnabled(false);
                    btnNext.setEnabled(false);
                    clickcount++;

                    if (links.get(prevelement).attr("href").indexOf("show.php") != -1) {
                        webview.loadUrl("http://solutions.example/" + links.get(prevelement).attr("href"));
                    } else {
                        webview.loadUrl(urlhome.replaceAll("[^\\/]*\\.html$", "") + links.get(prevelement).attr("href"));
                    }


                }
            }
        });
        // WEBVIEW
        webview = (WebView) findViewById(R.id.webview);
        // Transparent mode clears the WebView background and draws it on a software layer; the
        // other mode paints the app drawable on the view itself.
        if(transparentstate==1) {
            webview.setBackgroundColor(Color.TRANSPARENT);
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }else{
            webview.setBackgroundColor(Color.TRANSPARENT);
            webview.setBackgroundResource(R.drawable.app_background);
        }
        // Отслеживание
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are queued locally and sent every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X"); // Replace with actual tracker/property Id
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);



        tracker.setScreenName("browser");

        // One screen view is sent each time the activity builds its UI.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.getSettings().setLoadWithOverviewMode(true);

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        if(transparentstate==1) {
            // The two user agent strings tell the server which background mode is on.
            webview.getSettings().setUserAgentString("resebniki-browser-6");
        }else{
            webview.getSettings().setUserAgentString("resebniki-browser-notransparent-6");
        }
        // Pages are always fetched fresh instead of from the WebView cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // ПРОГРЕСС БАР
        browserProgress = (ProgressBar) findViewById(R.id.browserProgressBar1);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webview, int progress) {

                browserProgress.setProgress(progress);

                // The bar is shown while loading and hidden once progress reaches 100.
                if (progress < 100) {
                    browserProgress.setVisibility(View.VISIBLE);

                }

                if (progress == 100) {
                    browserProgress.setVisibility(View.GONE);

                }
            }
        });

        // Registers the bridge under the name the script in onPageFinished calls; only methods
        // marked @JavascriptInterface are reachable from pages.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlHandler");
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner is made visible only after an ad has loaded.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            isBackAnimation = 1;
            // Steps back one entry more than the number of presses. Example: history L, img1,
            // img2, img3 after opening img1 from L and pressing next twice gives clickcount 2, so
            // three goBack calls return to L.
            if (clickcount > 0) {
                clickcount++;
                while (clickcount > 0) {
                    webview.goBack();
                    clickcount--;
                }
            } else {
                // Without button presses, a URL ending in a "/digits/" folder goes back to the
                // history entry for the parent folder, e.g. ".../book/12/" seeks ".../book/".
                Pattern pattern = Pattern.compile("\\/\\d+\\/$");
                Matcher matcher = pattern.matcher(webview.getUrl());
                // check to see if there's a match
                if (matcher.find()) {
                    // found a match!
                    String waiturl = currentUrl.substring(0, matcher.start() + 1);
                    WebBackForwardList webBackForwardList = webview.copyBackForwardList();
                    for (int j = 0; j < webBackForwardList.getSize(); j++) {

                        Log.d("GOBACKCCYCLE", webBackForwardList.getItemAtIndex(j).getUrl());
                        if (webBackForwardList.getItemAtIndex(j).getUrl().equals(waiturl)) {
                            // The offset is negative for earlier entries; if no entry matches,
                            // nothing moves but the key is still consumed.
                            webview.goBackOrForward(j - webBackForwardList.getCurrentIndex());
                            break;
                        }
                    }
                } else {
                    webview.goBack();


                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu has one entry, which reloads the current page.
        menu.add(0, RELOAD_MENU_ID, 0, "Обновить");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case RELOAD_MENU_ID:
                webview.reload();
                break;
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // History and the current page survive recreation through the WebView's own state in the
        // bundle.
        webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
    }



    public void search() {

        // The listeners are set on the first double tap only; later ones just show the bar again.
        if (findBox != null) {
            container.setVisibility(View.VISIBLE);
            return;
        }
        container = (LinearLayout) findViewById(R.id.webviewlinloy);
        nextButton = (Button) findViewById(R.id.findnext);

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // true searches forward to the next match.
                webview.findNext(true);
            }
        });

        closeButton = (Button) findViewById(R.id.findhide);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                container.setVisibility(View.GONE);


            }
        });


        findBox = (EditText) findViewById(R.id.findbox);

        findBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Searches again on each keystroke, using the non-blocking call where the platform
                // offers it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    webview.findAllAsync(findBox.getText().toString());
                else
                    webview.findAll(findBox.getText().toString());
                try {
                    // setFindIsUp is looked up by reflection; where it does not exist the
                    // exception is ignored and only the highlight call has effect.
                    Method m = WebView.class.getMethod("setFindIsUp",
                            Boolean.TYPE);
                    m.invoke(webview, true);
                } catch (Exception e) {

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findBox.setOnKeyListener(new View.OnKeyListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            webview.findAllAsync(findBox.getText().toString());
                        else
                            webview.findAll(findBox.getText().toString());
                        try {
                            Method m = WebView.class.getMethod("setFindIsUp",
                                    Boolean.TYPE);
                            m.invoke(webview, true);
                        } catch (Exception e) {

                        }
                    }
                }
                // Returning false lets the EditText handle the key as well.
                return false;
            }
        });
        container.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The detector sees every touch first, and super's result is returned, so the WebView
        // still scrolls and taps normally.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // With gesturestate 1 swipes are ignored entirely.
        if(gesturestate!=1) {
            switch (direction) {
                case BrowserGestures.SWIPE_LEFT:
                    if (webview.canGoForward()) {
                        isBackAnimation = 2;
                        webview.goForward();
                        processFloatingButton(true);
                    }
                    break;
                case BrowserGestures.SWIPE_RIGHT:
                    // Mirrors the back key's clickcount unwinding but without the parent folder
                    // lookup; with no history left the activity closes.
                    if (webview.canGoBack()) {
                        isBackAnimation = 1;
                        if (clickcount > 0) {
                            clickcount++;
                            while (clickcount > 0) {
                                webview.goBack();
                                clickcount--;
                            }
                        } else {
                            webview.goBack();
                        }
                        processFloatingButton(false);

                    } else {
                        finish();
                    }
                    break;


            }

        }
    }

    @Override
    public void onDoubleTap() {
        search();


    }

    private class MyJavaScriptInterface
    {

        @JavascriptInterface
        public void handleHtml(String html)
        {
            // Every anchor is selected, including ones without href, which is why the neighbour
            // scans test hasAttr. The list replaces links wholesale, so the reference written to
            // the volatile field is seen in full by other threads.
            Document doc = Jsoup.parse(html);

            links = doc.select("a");


        }
    }

}
