/*
 * Stand-in for play-services-analytics' HitBuilders (not served here): a screen view hit as the
 * map of parameters that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
