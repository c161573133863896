package com.dralenor.resebniki3;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the device's part for its wallpaper: a static one (no live wallpaper info) of one colour.
 * Robolectric 4.18.1's own ShadowWallpaperManager names a class that SDK 35 lacks and can't load.
 */
@Implements(WallpaperManager.class)
public class ShadowDeviceWallpaper {
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }

    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(0xFF3F51B5);
    }
}
