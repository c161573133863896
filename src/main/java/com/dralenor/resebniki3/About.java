/*
 * Builds the about screen and binds two check boxes to two private SharedPreferences files, each
 * holding one string under the key "SAVED_TEXT". Each box takes its starting state from the stored
 * value and writes the new value back as soon as it is toggled, so no save step is needed when the
 * screen closes.
 */
package com.dralenor.resebniki3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dralenor.resebniki3.design.TransparentBg;

/**
 * About the app, and the two settings that the other screens read: the background
 * ("transparentsd", "1" the dimmed wallpaper, "0" the app background) and the browser's swipe
 * gestures ("gesturesd", "1" turns them off). A change is saved at once.
 */
public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The background is applied before the listeners are attached, so the screen opens with
        // the stored setting; the wallpaper listener applies it again so that a toggle shows at
        // once.
        TransparentBg.makeTransparent(this);

        final SharedPreferences transparent = getSharedPreferences("transparentsd", MODE_PRIVATE);
        CheckBox wallpaper = (CheckBox) findViewById(R.id.aboutWallpaper);
        // Any value except "0" leaves the box checked, and that includes the empty default when
        // nothing is stored yet, so the wallpaper background stays on unless it has been turned
        // off.
        wallpaper.setChecked(!"0".equals(transparent.getString("SAVED_TEXT", "")));
        wallpaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory preferences before it returns, so a screen created
                // afterwards already reads the new value.
                transparent.edit().putString("SAVED_TEXT", isChecked ? "1" : "0").apply();
                TransparentBg.makeTransparent(About.this);
            }
        });

        final SharedPreferences gestures = getSharedPreferences("gesturesd", MODE_PRIVATE);
        CheckBox swipes = (CheckBox) findViewById(R.id.aboutGestures);
        // This box is inverted: checked means gestures on, while the stored "1" means off, and a
        // missing value defaults to "0", so gestures start on.
        swipes.setChecked(!"1".equals(gestures.getString("SAVED_TEXT", "0")));
        swipes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked stores "0" and unchecked stores "1", which keeps the inverted mapping
                // that the read above uses.
                gestures.edit().putString("SAVED_TEXT", isChecked ? "0" : "1").apply();
            }
        });
    }
}
