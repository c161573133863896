/*
 * Builds the subject menu for one school grade: it collects the layout's subject buttons into a
 * grade-by-subject table, then walks the subject list for the grade in OfflineActivity.klasnumber.
 * Each subject whose cached page exists gets a visible button with a check mark that opens that
 * local file. A subject without a cached page gets a button only when a network is active, and
 * that button opens an online address instead. Clicks record the subject in
 * OfflineActivity.CurrentSubject and start the browser activity with the address in the "LABEL"
 * extra. newInstance must run before the view is created, because start() reads the static context
 * it stores.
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

public class OfflineTab1 extends Fragment {
    /**
     * Static, so it is shared by every instance and replaced by each newInstance call; start() and
     * all click listeners use it for system services and intents.
     */
    private static Context context;
    /**
     * External cache directory path, set in start() and read again later when a cached-page button
     * is clicked.
     */
    public String appdatapath;
    public View rootView;
    /**
     * Column index doubles as the folder-name prefix, e.g. index 9 gives "mat", and index 9 for
     * grade 5 names the folder "mat5".
     */
    public String[] subjects={"alg","geo","rus","bel","fiz","him","info","eng","de","mat","bellit","bio","cher"};
    /**
     * Row is the grade number and column is an index into subjects; every cell that start()
     * reaches through klasmatrix is filled in initbtnarr, and the others stay null.
     */
    Button[][] btnarr=new Button[12][13];
    /**
     * Needs rootView already inflated, so it is called from start() after onCreateView has set
     * rootView.
     */
    public void initbtnarr() {

        btnarr[11][0]=(Button)rootView.findViewById(R.id.button11alg);
        btnarr[11][1]=(Button)rootView.findViewById(R.id.button11geo);
        btnarr[11][2]=(Button)rootView.findViewById(R.id.button11rus);
        btnarr[11][3]=(Button)rootView.findViewById(R.id.button11bel);
        btnarr[11][4]=(Button)rootView.findViewById(R.id.button11fiz);
        btnarr[11][5]=(Button)rootView.findViewById(R.id.button11him);
        btnarr[11][6]=(Button)rootView.findViewById(R.id.button11info);
        btnarr[11][7]=(Button)rootView.findViewById(R.id.button11eng);

        btnarr[10][0]=(Button)rootView.findViewById(R.id.button10alg);
        btnarr[10][1]=(Button)rootView.findViewById(R.id.button10geo);
        btnarr[10][2]=(Button)rootView.findViewById(R.id.button10rus);
        btnarr[10][3]=(Button)rootView.findViewById(R.id.button10bel);
        btnarr[10][4]=(Button)rootView.findViewById(R.id.button10fiz);
        btnarr[10][5]=(Button)rootView.findViewById(R.id.button10him);
        btnarr[10][6]=(Button)rootView.findViewById(R.id.button10info);
        btnarr[10][7]=(Button)rootView.findViewById(R.id.button10eng);
        // Column 10 ("bellit") is filled only for grade 10.
        btnarr[10][10]=(Button)rootView.findViewById(R.id.button10bellit);

        btnarr[9][0]=(Button)rootView.findViewById(R.id.button9alg);
        btnarr[9][1]=(Button)rootView.findViewById(R.id.button9geo);
        btnarr[9][2]=(Button)rootView.findViewById(R.id.button9rus);
        btnarr[9][3]=(Button)rootView.findViewById(R.id.button9bel);
        btnarr[9][4]=(Button)rootView.findViewById(R.id.button9fiz);
        btnarr[9][5]=(Button)rootView.findViewById(R.id.button9him);
        btnarr[9][6]=(Button)rootView.findViewById(R.id.button9info);
        btnarr[9][7]=(Button)rootView.findViewById(R.id.button9eng);
        btnarr[9][8]=(Button)rootView.findViewById(R.id.button9de);
        btnarr[9][11]=(Button)rootView.findViewById(R.id.button9bio);
        btnarr[9][12]=(Button)rootView.findViewById(R.id.button9cher);

        btnarr[8][0]=(Button)rootView.findViewById(R.id.button8alg);
        btnarr[8][1]=(Button)rootView.findViewById(R.id.button8geo);
        btnarr[8][2]=(Button)rootView.findViewById(R.id.button8rus);
        btnarr[8][3]=(Button)rootView.findViewById(R.id.button8bel);
        btnarr[8][4]=(Button)rootView.findViewById(R.id.button8fiz);
        btnarr[8][5]=(Button)rootView.findViewById(R.id.button8him);
        btnarr[8][6]=(Button)rootView.findViewById(R.id.button8info);
        btnarr[8][7]=(Button)rootView.findViewById(R.id.button8eng);

        btnarr[7][0]=(Button)rootView.findViewById(R.id.button7alg);
        btnarr[7][1]=(Button)rootView.findViewById(R.id.button7geo);
        btnarr[7][2]=(Button)rootView.findViewById(R.id.button7rus);
        btnarr[7][3]=(Button)rootView.findViewById(R.id.button7bel);
        btnarr[7][4]=(Button)rootView.findViewById(R.id.button7fiz);
        btnarr[7][5]=(Button)rootView.findViewById(R.id.button7him);
        btnarr[7][6]=(Button)rootView.findViewById(R.id.button7info);
        btnarr[7][7]=(Button)rootView.findViewById(R.id.button7eng);

        btnarr[6][9]=(Button)rootView.findViewById(R.id.button6mat);
        btnarr[6][2]=(Button)rootView.findViewById(R.id.button6rus);
        btnarr[6][3]=(Button)rootView.findViewById(R.id.button6bel);
        btnarr[6][4]=(Button)rootView.findViewById(R.id.button6fiz);

        btnarr[5][9]=(Button)rootView.findViewById(R.id.button5mat);
        btnarr[5][2]=(Button)rootView.findViewById(R.id.button5rus);
        btnarr[5][3]=(Button)rootView.findViewById(R.id.button5bel);


    }
    /**
     * The default constructor is used and the context goes into the static field instead of
     * fragment arguments.
     */
    public static OfflineTab1 newInstance(Context con) {
        OfflineTab1 fragment = new OfflineTab1();
        context=con;
        return fragment;
    }
    public OfflineTab1(){}
    /**
     * start() runs on every view creation against a freshly inflated layout, so button texts and
     * visibilities begin from the layout each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.offline_tab1, container, false);
        start();
        return rootView;
    }
    public void start()
    {

        initbtnarr();
        // Fixed fallback text that stays in place until a subject button is clicked and overwrites
        // it.
        OfflineActivity.CurrentSubject="Не удалось определить";
        // Indexed by grade like btnarr; only slots 5 to 11 are filled, and those are exactly the
        // ones the final visibility check reads.
        TextView[] klass=new TextView[12];
        klass[11]=(TextView)rootView.findViewById(R.id.klas11);
        klass[10]=(TextView)rootView.findViewById(R.id.klas10);
        klass[9]=(TextView)rootView.findViewById(R.id.klas9);
        klass[8]=(TextView)rootView.findViewById(R.id.klas8);
        klass[7]=(TextView)rootView.findViewById(R.id.klas7);
        klass[6]=(TextView)rootView.findViewById(R.id.klas6);
        klass[5]=(TextView)rootView.findViewById(R.id.klas5);


        // indices into subjects available for each grade
        int[][] klasmatrix={
                {},
                {},
                {},
                {},
                {},
                {2,3,9},
                {2,3,4,9},
                {0,1,2,3,4,5,6,7},
                {0,1,2,3,4,5,6,7},
                {0,1,2,3,4,5,6,7,8,11,12},
                {0,1,2,3,4,5,6,7,10},
                {0,1,2,3,4,5,6,7}
        };
        // Only checked for null below: null means no active network, and any non-null value counts
        // as online.
        NetworkInfo ni;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ni = cm.getActiveNetworkInfo();
        // When the external cache directory is unavailable, appdatapath keeps whatever value it
        // held before.
        if (context.getExternalCacheDir()!=null) appdatapath=context.getExternalCacheDir().getPath();
        // Rows 0 to 4 of klasmatrix are empty, so for those grades the loop does nothing and the
        // empty-menu label ends up shown.
        for (int i=0; i<klasmatrix[OfflineActivity.klasnumber].length; i++)
        {
            // Example: grade 9 and subject index 8 look for "<cache>/de9/1.html".
            File myF=new File(appdatapath+"/" + subjects[klasmatrix[OfflineActivity.klasnumber][i]] + OfflineActivity.klasnumber + "/", "1.html");
            if (myF.exists()) {
                btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setVisibility(View.VISIBLE);
                klass[OfflineActivity.klasnumber].setVisibility(View.VISIBLE);
                // The anonymous listener can only capture a final local, so the folder name is
                // copied here.
                final String subjectconst=subjects[klasmatrix[OfflineActivity.klasnumber][i]];
                // The check mark tells the user that this subject opens from the local copy.
                btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setText(btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].getText()+" ✓");
                btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg1) {
                        // klasnumber is read when the click happens, not when the listener was set
                        // up; e.g. subject "geo" in grade 9 gives "geo9".
                        OfflineActivity.CurrentSubject=subjectconst+OfflineActivity.klasnumber;
                        String url=appdatapath+"/" + subjectconst + OfflineActivity.klasnumber + "/1.html";
                        Intent intent1 = new Intent(context, browser.class);
                        intent1.putExtra("LABEL", "file:///"+url);
                        startActivity(intent1);
                    }
                });
            }
            else
            {
                // With no local copy and no network, the button keeps its layout visibility and
                // gets no listener.
                if (ni!=null) {
                    btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setVisibility(View.VISIBLE);
                    klass[OfflineActivity.klasnumber].setVisibility(View.VISIBLE);
                    final String subjectconst=subjects[klasmatrix[OfflineActivity.klasnumber][i]];
                    btnarr[OfflineActivity.klasnumber][klasmatrix[OfflineActivity.klasnumber][i]].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg1) {
                            OfflineActivity.CurrentSubject=subjectconst+OfflineActivity.klasnumber;
                            Intent intent1 = new Intent(context, browser.class);
                            // The online address is the fixed base plus the same folder name used
                            // locally, e.g. ".../alg11/".
                            intent1.putExtra("LABEL", "http://solutions.example/"+subjectconst+OfflineActivity.klasnumber+"/");
                            startActivity(intent1);
                        }
                    });
                }
            }
        }
        // Only the current grade's header can have been made visible above, so this shows the
        // "nothing available" label when that grade got no buttons.
        if (klass[11].getVisibility()==View.GONE && klass[10].getVisibility()==View.GONE && klass[9].getVisibility()==View.GONE && klass[8].getVisibility()==View.GONE && klass[7].getVisibility()==View.GONE && klass[6].getVisibility()==View.GONE&& klass[5].getVisibility()==View.GONE)
        {
            TextView label=(TextView)rootView.findViewById(R.id.labelnoresebniki);
            label.setVisibility(View.VISIBLE);
        }
    }
}
