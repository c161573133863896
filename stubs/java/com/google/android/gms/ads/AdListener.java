/*
 * Stand-in for play-services-ads' AdListener (not served here): told when an ad has loaded, which
 * the stand-in AdView never does.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
