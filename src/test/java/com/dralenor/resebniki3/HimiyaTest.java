/*
 * Robolectric tests of the reaction search screen. Typing a reaction into editTextHim and pressing
 * the parse button shows a progress dialog, and after the background search organicplace holds one
 * result view per reaction found. The answers come from the server that AppRun starts, so the
 * exact texts checked here depend on that server's data.
 */
package com.dralenor.resebniki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HimiyaTest extends AppRun {
    /** Types the reaction, presses the button and waits for the results in organicplace. */
    private static LinearLayout search(Himiya activity, String reaction) {
        ((EditText) activity.findViewById(R.id.editTextHim)).setText(reaction);
        activity.findViewById(R.id.parse).performClick();
        // The progress dialog is already showing right after the click, before the background
        // search has finished.
        assertEquals("Поиск...", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        finishBackgroundTasks();
        // organicplace is read only after the background tasks have finished, so it holds the
        // final results.
        return activity.findViewById(R.id.organicplace);
    }

    private static String text(View item) {
        // Each result's text is in organic_firsttext; the image, if there is one, is in
        // organic_img.
        return ((TextView) item.findViewById(R.id.organic_firsttext)).getText().toString();
    }

    @Test
    public void findsTextReactionsWithTheirSectionsOnLinesOfTheirOwn() {
        Himiya activity = Robolectric.buildActivity(Himiya.class).setup().get();
        LinearLayout results = search(activity, "NaOH + HCl");
        // One reaction typed in gives exactly one result view.
        assertEquals(1, results.getChildCount());
        String reaction = text(results.getChildAt(0));
        assertTrue(reaction, reaction.startsWith("NaOH + HCl = NaCl + H2O"));
        // Each section title stands on a line of its own, and the ionic forms after it begin with
        // a space.
        assertTrue(reaction, reaction.contains("\n\nИонная реакция:\n"));
        assertTrue(reaction, reaction.contains("\nПолная форма:\n Na+"));
        assertTrue(reaction, reaction.contains("\nКраткая форма:\n OH-"));
        // A reaction with no image hides the image view entirely instead of leaving an empty
        // space.
        assertEquals(View.GONE, results.getChildAt(0).findViewById(R.id.organic_img).getVisibility());

        // A second search on the same screen still gives exactly one child, so the earlier results
        // are cleared before the new ones are added.
        results = search(activity, "Zn + HCl");
        assertTrue(text(results.getChildAt(0)).startsWith("Zn + 2HCl = ZnCl2 + H2↑"));
        assertEquals(1, results.getChildCount());
    }

    @Test
    public void findsOrganicReactionsWithTheirImages() {
        Himiya activity = Robolectric.buildActivity(Himiya.class).setup().get();
        LinearLayout results = search(activity, "CH4 + Cl2");
        assertEquals(1, results.getChildCount());
        assertTrue(text(results.getChildAt(0)).startsWith("CH4 + Cl2 = CH3Cl + HCl"));
        ImageView image = results.getChildAt(0).findViewById(R.id.organic_img);
        // The cast and getBitmap check that a decoded bitmap was set on the view, not some other
        // kind of drawable.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void nothingFoundSaysSo() {
        Himiya activity = Robolectric.buildActivity(Himiya.class).setup().get();
        // When nothing matches, organicplace stays empty and a toast says so.
        assertEquals(0, search(activity, "Au + Ne").getChildCount());
        assertEquals("Ничего не найдено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkTheDialogClosesTheScreen() {
        // Set before the activity is built, so the network check made at creation finds no
        // connection.
        noNetwork();
        Himiya activity = Robolectric.buildActivity(Himiya.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Для поиска реакций необходим интернет.", dialog.getContentView().getText().toString());
        // The dialog's negative button finishes the screen.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
