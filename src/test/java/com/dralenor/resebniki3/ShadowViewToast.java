package com.dralenor.resebniki3;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the device's part for a text toast: Android gives an app that targets SDK 28 a toast whose
 * view is a LinearLayout holding the text, which the app adds its icon to. Robolectric's own
 * ShadowToast gives no view.
 */
@Implements(Toast.class)
public class ShadowViewToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }
}
