/*
 * Starts the package's launcher activity under Robolectric with native graphics and waits for a
 * first toast plus two seconds of main-looper time. It then prints the shown texts of the window,
 * of a dialog still showing and of the latest toast, and draws the window into target/screen.png.
 */
package com.dralenor.resebniki3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: launches the manifest's launcher activity in Robolectric, with the
 * stand-in server answering, prints the texts the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {
    @Test
    public void start() throws IOException, ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the manifest marks as launcher, and the next line
        // loads that class by its name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // idleFor advances the paused main looper's clock, running messages posted with delays of
        // up to two seconds after the first toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = activity.getWindow().getDecorView();
        System.out.println("== screen");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that is already dismissed, so only one still showing
        // is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        System.out.println("== toast\n" + ShadowToast.getTextOfLatestToast());
        // The window has a size only after setup's layout pass, and in native graphics mode draw
        // renders real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or an ancestor is not visible, so hidden subtrees are
        // skipped whole; Buttons are TextViews, so their labels print too.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
