/*
 * Builds the workbook menu for the grade in OfflineActivity.klasnumber in the same way as the
 * subject menu, but reads pages from a "tetr" subfolder and covers only grades 7 to 11. A workbook
 * whose cached page exists gets a visible button with a check mark that opens the local file. A
 * workbook without a cached page gets a button only when a network is active, and that button
 * opens an online lookup address keyed by folder name. Clicks do not touch
 * OfflineActivity.CurrentSubject. newInstance must be called before the view is created, since
 * start() reads its static context.
 */
package com.dralenor.resebniki3;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class OfflineTab2 extends Fragment {
    /**
     * Static and shared by all instances; the latest newInstance call decides which context
     * start() and the listeners use.
     */
    private static Context context;
    public View rootView;
    /**
     * Row is the grade and column is an index into subjects; each cell that klasmatrix in start()
     * lists is filled in initbtnarr.
     */
    Button[][] btnarr=new Button[12][4];

    /**
     * Reads from rootView, so it must run after the layout is inflated; start() calls it first.
     */
    public void initbtnarr() {


        btnarr[11][0]=(Button)rootView.findViewById(R.id.button11tfiz);
        btnarr[11][1]=(Button)rootView.findViewById(R.id.button11thim);
        btnarr[11][2]=(Button)rootView.findViewById(R.id.button11tast);

        btnarr[10][0]=(Button)rootView.findViewById(R.id.button10tfiz);
        btnarr[10][1]=(Button)rootView.findViewById(R.id.button10thim);

        btnarr[9][0]=(Button)rootView.findViewById(R.id.button9tfiz);
        btnarr[9][1]=(Button)rootView.findViewById(R.id.button9thim);
        btnarr[9][3]=(Button)rootView.findViewById(R.id.button9tbio);



        btnarr[8][0]=(Button)rootView.findViewById(R.id.button8tfiz);
        btnarr[8][1]=(Button)rootView.findViewById(R.id.button8thim);


        btnarr[7][0]=(Button)rootView.findViewById(R.id.button7tfiz);
        btnarr[7][1]=(Button)rootView.findViewById(R.id.button7thim);


    }

    /**
     * The context is kept in a static field rather than in fragment arguments.
     */
    public static OfflineTab2 newInstance(Context con) {
        OfflineTab2 fragment = new OfflineTab2();
        context=con;
        return fragment;
    }
    public OfflineTab2(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.offline_tab2, container, false);
        start();
        return rootView;
    }
    private TextView klas11t,klas10t, klas9t, klas8t, klas7t;
    /**
     * Column index to folder prefix, e.g. index 3 gives "bio" and grade 9 gives the folder "bio9".
     */
    public String[] subjects={"fiz","him","ast","bio"};
    /**
     * Set in start() from the external cache directory, and read again by the local-page click
     * listeners.
     */
    public String appdatapath;

    public void start()
    {
        initbtnarr();
        // Slots 7 to 11 are filled, matching the grades that the loop and the final check handle.
        TextView[] klass=new TextView[12];
        klass[11]=(TextView)rootView.findViewById(R.id.klas11t);
        klass[10]=(TextView)rootView.findViewById(R.id.klas10t);
        klass[9]=(TextView)rootView.findViewById(R.id.klas9t);
        klass[8]=(TextView)rootView.findViewById(R.id.klas8t);
        klass[7]=(TextView)rootView.findViewById(R.id.klas7t);
        TextView labs=(TextView)rootView.findViewById(R.id.klas11tlabs);
        TextView rabs=(TextView)rootView.findViewById(R.id.klas11tworks);

        // indices into subjects available for each grade
        int[][] klasmatrix={
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {0,1},
                {0,1},
                {0,1,3},
                {0,1},
                {0,1,2}
        };
        NetworkInfo ni;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network; this is the only test made on it.
        ni = cm.getActiveNetworkInfo();
        // If there is no external cache directory, the previous value of appdatapath is kept.
        if (context.getExternalCacheDir()!=null) appdatapath=context.getExternalCacheDir().getPath();
        // Grades 6 and below have empty klasmatrix rows and no workbook buttons, so the loop is
        // skipped for them.
        if (OfflineActivity.klasnumber>6) {
            for (int i = 0; i < klasmatrix[OfflineActivity.klasnumber].length; i++) {
                // Example: grade 11 with subject index 2 looks for "<cache>/tetr/ast11/1.html".
                File myF = new File(appdatapath + "/tetr/" + subjects[klasmatrix[OfflineActivity.klasnumber][i]] + OfflineActivity.klasnumber + "/", "1.html");
                if (myF.exists()) {
                    btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setVisibility(View.VISIBLE);
                    klass[OfflineActivity.klasnumber].setVisibility(View.VISIBLE);
                    // Copied to a final local so the anonymous listener below can capture it.
                    final String subjectconst = subjects[klasmatrix[OfflineActivity.klasnumber][i]];
                    btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setText(btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].getText() + " ✓");
                    btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg1) {

                            // The path is rebuilt at click time from the current klasnumber, using
                            // the same layout as the existence check.
                            String url = appdatapath + "/tetr/" + subjectconst + OfflineActivity.klasnumber + "/1.html";
                            Intent intent1 = new Intent(context, browser.class);
                            intent1.putExtra("LABEL", "file:///" + url);
                            startActivity(intent1);
                        }
                    });
                } else {
                    // The online fallback is offered only while a network is active; otherwise the
                    // button keeps its layout visibility.
                    if (ni != null) {
                        btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setVisibility(View.VISIBLE);
                        klass[OfflineActivity.klasnumber].setVisibility(View.VISIBLE);
                        final String subjectconst = subjects[klasmatrix[OfflineActivity.klasnumber][i]];
                        btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg1) {
                                Intent intent1 = new Intent(context, browser.class);
                                // The folder name becomes the id query value, e.g. "id=bio9" for
                                // grade 9 biology.
                                intent1.putExtra("LABEL", "http://solutions.example/cache/lab/getlab.php?id=" + subjectconst + OfflineActivity.klasnumber);
                                startActivity(intent1);
                            }
                        });
                    }
                }
            }
        }
        // Checks grades 7 to 11 only, so any grade below 7 always falls through to showing the "no
        // workbooks" label.
        if (klass[11].getVisibility()==View.GONE && klass[10].getVisibility()==View.GONE && klass[9].getVisibility()==View.GONE && klass[8].getVisibility()==View.GONE && klass[7].getVisibility()==View.GONE )
         {
                TextView label=(TextView)rootView.findViewById(R.id.labelnotetr);
                label.setVisibility(View.VISIBLE);
           }
    }
}
