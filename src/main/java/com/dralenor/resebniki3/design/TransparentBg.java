/*
 * Applies the background mode saved in the "transparentsd" preferences to an activity whose layout
 * holds the background image view and the bgll2 layout. Mode 0 shows the app background drawable
 * and hides the image. Mode 1 shows the device wallpaper under a dark translucent layer. The
 * parsed mode is kept in a static field that every call shares.
 */
package com.dralenor.resebniki3.design;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralenor.resebniki3.R;

public class TransparentBg {
    /**
     * Mode from the last call; it keeps its old value if the stored string is null.
     */
    private static int transparentstate = 0;

    /**
     * Must run after setContentView, because both views are looked up and used without null
     * checks.
     */
    public static void makeTransparent(Activity myActivityReference) {
        myActivityReference.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sp = myActivityReference.getSharedPreferences("transparentsd", Context.MODE_PRIVATE);
        String gettransparentstate = sp.getString("SAVED_TEXT", "");
        if (gettransparentstate != null) {
            try {
                transparentstate = Integer.parseInt(gettransparentstate);
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
                // A stored value that is not an integer falls back to wallpaper mode.
                transparentstate = 1;
            }
        }
        ImageView backgroundImage = (ImageView) myActivityReference.findViewById(R.id.backgroundImageView);
        LinearLayout bgLayout = (LinearLayout) myActivityReference.findViewById(R.id.bgll2);
        // Modes other than 0 and 1 leave both views untouched.
        switch (transparentstate) {
            case 0:
                myActivityReference.getWindow().setBackgroundDrawableResource(R.drawable.app_background);
                backgroundImage.setVisibility(View.GONE);
                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                Drawable wallpaperDrawable;
                PackageManager pm = myActivityReference.getApplicationContext().getPackageManager();
                // A non-null WallpaperInfo means a live wallpaper is set, so its thumbnail stands
                // in for it; otherwise the static wallpaper image is used.
                if (WallpaperManager.getInstance(myActivityReference).getWallpaperInfo() != null)
                    wallpaperDrawable = WallpaperManager.getInstance(myActivityReference).getWallpaperInfo().loadThumbnail(pm);
                else
                    wallpaperDrawable = WallpaperManager.getInstance(myActivityReference).getDrawable();
                // Alpha 0xD9 is 217 of 255, so this is about 85% opaque black over the wallpaper.
                bgLayout.setBackgroundColor(0xD9000000);
                backgroundImage.setVisibility(View.VISIBLE);
                backgroundImage.setImageDrawable(wallpaperDrawable);
                break;
        }
        if (transparentstate == 0) {
            myActivityReference.getWindow().setBackgroundDrawableResource(R.drawable.app_background);
        }
    }
}
