/*
 * Robolectric tests that open the About screen from the main screen's drawer. They check that its
 * two check boxes store their preferences, and that each screen shows or hides backgroundImageView
 * according to the background setting. Both tests rely on each test starting with no stored
 * preferences.
 */
package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dralenor.resebniki3.downloads.DownloadsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings of "О программе", and the background that every screen takes from them. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppRun {
    /**
     * Reads the same private preference files that the app writes, through the test application.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void settingsAreSavedAndTheMainScreenTakesTheBackground() {
        ActivityController<OfflineActivity> main = Robolectric.buildActivity(OfflineActivity.class).setup();
        View wallpaper = main.get().findViewById(R.id.backgroundImageView);
        assertEquals(View.VISIBLE, wallpaper.getVisibility());
        // Drawer item 10 is expected to start About. The looper is idled so that the click's
        // posted work runs before the started intent is read.
        main.get().Drawerresult.getRecyclerView().findViewHolderForAdapterPosition(10).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());

        ActivityController<About> about = Robolectric.buildActivity(About.class, intent).setup();
        CheckBox background = about.get().findViewById(R.id.aboutWallpaper);
        CheckBox gestures = about.get().findViewById(R.id.aboutGestures);
        // Both boxes start checked because nothing is stored yet: the background reads an empty
        // string, and the gestures setting defaults to "0".
        assertTrue(background.isChecked());
        assertTrue(gestures.isChecked());
        // One click each flips both boxes, and the listeners store the change at once: the
        // background becomes "0", and gestures become "1", which means off.
        background.performClick();
        gestures.performClick();
        assertEquals("0", prefs("transparentsd").getString("SAVED_TEXT", ""));
        assertEquals("1", prefs("gesturesd").getString("SAVED_TEXT", ""));

        // The main screen is only paused and resumed, not recreated, so the wallpaper view it
        // already holds is expected to turn GONE from the new setting.
        main.pause().resume();
        assertEquals(View.GONE, wallpaper.getVisibility());
        // A new About instance reads the stored "1" and shows gestures unchecked.
        assertFalse(Robolectric.buildActivity(About.class, intent).setup().get().<CheckBox>findViewById(R.id.aboutGestures).isChecked());
    }

    private static View wallpaper(Class<? extends Activity> screen) {
        // The LABEL extra gives the browser screen a page to open, and the same intent shape is
        // used for every screen in the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("LABEL", "file:///android_asset/404.html");
        return Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.backgroundImageView);
    }

    @Test
    public void everyScreenAppliesTheBackground() {
        // The four screens whose backgrounds are checked first with the default setting and then
        // with the setting stored as "0".
        Class<?>[] screens = {Himiya.class, browser.class, DownloadsActivity.class, About.class};
        for (Class<?> screen : screens) {
            ImageView view = (ImageView) wallpaper(screen.asSubclass(Activity.class));
            assertEquals(screen.getName(), View.VISIBLE, view.getVisibility());
            // A drawable must actually be set, not just the view made visible.
            assertTrue(screen.getName(), view.getDrawable() != null);
        }
        // commit() writes synchronously, so every screen built after it reads "0" and hides its
        // wallpaper view.
        prefs("transparentsd").edit().putString("SAVED_TEXT", "0").commit();
        for (Class<?> screen : screens) {
            assertEquals(screen.getName(), View.GONE, wallpaper(screen.asSubclass(Activity.class)).getVisibility());
        }
    }
}
