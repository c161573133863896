/*
 * Builds a menu of fixed extra materials that does not depend on the grade. A reference page opens
 * from its cached copy when one exists, or from an online address when a network is active. Two
 * online-only buttons are always shown but are disabled when no network is active. Six exam
 * buttons, three for grade 11 and three for grade 9, appear only when their cached page exists,
 * and each one reveals its grade header. When neither exam header is shown, a "no exams" label
 * appears. newInstance must be called before the view is created, because start() uses the static
 * context.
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

public class OfflineTab3 extends Fragment {
    /**
     * Shared by every instance through the static field; each newInstance call overwrites it, and
     * the listeners read it when they are clicked.
     */
    private static Context context;
    public View rootView;

    /**
     * Keeps the context in a static field instead of passing it through fragment arguments.
     */
    public static OfflineTab3 newInstance(Context con) {
        OfflineTab3 fragment = new OfflineTab3();
        context=con;
        return fragment;
    }
    public OfflineTab3(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.offline_tab3, container, false);
        start();
        return rootView;
    }
    private TextView klas11e, klas9e;
    /**
     * Set from the external cache directory in start() and used by the local-file click listeners.
     */
    public String appdatapath;

    public void start()
    {
        NetworkInfo ni;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no active network; only this null test decides between the online and offline
        // behaviour below.
        ni = cm.getActiveNetworkInfo();
        // Without an external cache directory, the earlier value of appdatapath is kept.
        if (context.getExternalCacheDir()!=null) appdatapath=context.getExternalCacheDir().getPath();

        Button btnform=(Button)rootView.findViewById(R.id.buttonform);
        // The cached reference page is looked up at "<cache>/form/1.html".
        File myF=new File(appdatapath+"/form/", "1.html");
        if (myF.exists())
        {
            btnform.setVisibility(View.VISIBLE);
            // The check mark shows that this page opens from the local copy.
            btnform.setText(btnform.getText()+" ✓");
            btnform.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg1) {
                    String url=appdatapath+"/form/1.html";
                    Intent intent1 = new Intent(context, browser.class);
                    intent1.putExtra("LABEL", "file:///"+url);
                    startActivity(intent1);
                }
            });
        }
        else
        {
            // With no local page and no network, the button keeps its layout visibility and gets
            // no listener.
            if (ni!=null) {
                btnform.setVisibility(View.VISIBLE);
                btnform.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg1) {
                        Intent intent1 = new Intent(context, browser.class);
                        intent1.putExtra("LABEL", "http://solutions.example/cache/all/form/1.html");
                        startActivity(intent1);
                    }
                });
            }
        }

        Button btnkr=(Button)rootView.findViewById(R.id.buttonkarotki);
        // The button is still made visible below, so an offline user sees it disabled rather than
        // hidden.
        if (ni==null) btnkr.setEnabled(false);
        btnkr.setVisibility(View.VISIBLE);
        btnkr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "http://solutions.example/other/");
                startActivity(intent1);
            }
        });

        Button btnre=(Button)rootView.findViewById(R.id.buttonreact);
        if (ni==null) btnre.setEnabled(false);
        btnre.setVisibility(View.VISIBLE);
        // Opens the Himiya activity with no extras, unlike the other buttons, which go through the
        // browser activity.
        btnre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                Intent intent1 = new Intent(context, Himiya.class);
                startActivity(intent1);
            }
        });

        // Headers for the grade 11 and grade 9 exam groups; the final check reads only these two.
        klas11e=(TextView)rootView.findViewById(R.id.klas11e);
        klas9e=(TextView)rootView.findViewById(R.id.klas9e);

        // Each exam button follows the same pattern: if "<cache>/exams/<name>/1.html" exists, the
        // button and its grade header become visible.
        Button btnexams=(Button)rootView.findViewById(R.id.button11emat);
        myF=new File(appdatapath+"/exams/mat11/", "1.html");
        if (myF.exists())
        {
            btnexams.setVisibility(View.VISIBLE);
            klas11e.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the page is missing; the button then keeps its layout
        // visibility.
        btnexams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                String url=appdatapath+"/exams/mat11/1.html";
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "file:///"+url);
                startActivity(intent1);
            }
        });
        Button btnexams2=(Button)rootView.findViewById(R.id.button11erus);
        myF=new File(appdatapath+"/exams/rus11/", "1.html");
        // Any one grade 11 exam page existing is enough to show the klas11e header.
        if (myF.exists())
        {
            btnexams2.setVisibility(View.VISIBLE);
            klas11e.setVisibility(View.VISIBLE);
        }
        btnexams2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                String url=appdatapath+"/exams/rus11/1.html";
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "file:///"+url);
                startActivity(intent1);
            }
        });
        Button btnexams11ebel=(Button)rootView.findViewById(R.id.button11ebel);
        myF=new File(appdatapath+"/exams/bel11/", "1.html");
        if (myF.exists())
        {
            btnexams11ebel.setVisibility(View.VISIBLE);
            klas11e.setVisibility(View.VISIBLE);
        }
        btnexams11ebel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                String url=appdatapath+"/exams/bel11/1.html";
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "file:///"+url);
                startActivity(intent1);
            }
        });

        Button btnexams9=(Button)rootView.findViewById(R.id.button9emat);
        // Grade 9 exams use the same folder scheme as grade 11, with the suffix 9, e.g. "mat9".
        myF=new File(appdatapath+"/exams/mat9/", "1.html");
        if (myF.exists())
        {
            btnexams9.setVisibility(View.VISIBLE);
            klas9e.setVisibility(View.VISIBLE);
        }
        btnexams9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                String url=appdatapath+"/exams/mat9/1.html";
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "file:///"+url);
                startActivity(intent1);
            }
        });
        // Any grade 9 exam page makes the klas9e header visible.
        Button btnexams92=(Button)rootView.findViewById(R.id.button9erus);
        myF=new File(appdatapath+"/exams/rus9/", "1.html");
        if (myF.exists())
        {
            btnexams92.setVisibility(View.VISIBLE);
            klas9e.setVisibility(View.VISIBLE);
        }
        btnexams92.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                String url=appdatapath+"/exams/rus9/1.html";
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "file:///"+url);
                startActivity(intent1);
            }
        });
        // The last exam button; the empty check below runs after all six have set their header
        // visibility.
        Button btnexams9ebel=(Button)rootView.findViewById(R.id.button9ebel);
        myF=new File(appdatapath+"/exams/bel9/", "1.html");
        if (myF.exists())
        {
            btnexams9ebel.setVisibility(View.VISIBLE);
            klas9e.setVisibility(View.VISIBLE);
        }
        btnexams9ebel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg1) {
                String url=appdatapath+"/exams/bel9/1.html";
                Intent intent1 = new Intent(context, browser.class);
                intent1.putExtra("LABEL", "file:///"+url);
                startActivity(intent1);
            }
        });

        // Only the exam headers count here, so the label can appear even while the reference-page
        // and online buttons are visible.
        if (klas11e.getVisibility()==View.GONE && klas9e.getVisibility()==View.GONE )
        {
            TextView label=(TextView)rootView.findViewById(R.id.labelnoexams);
            label.setVisibility(View.VISIBLE);
        }

    }
}
