/*
 * Stand-in for Google's ad banner view (play-services-ads, not served here). An ad service is not
 * rebuilt: loadAd loads nothing, so the listener is never told of an ad and the bar stays hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }
}
