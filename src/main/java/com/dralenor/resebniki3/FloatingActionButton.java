/*
 * Builds a round ImageView button and adds it to the activity's content FrameLayout, where it
 * draws on top of the activity's own layout. The Builder collects the colour, icon, gravity and
 * margins. create() turns them into a circular background, padding and layout params, all in
 * pixels scaled by density, and returns the attached button.
 */
package com.dralenor.resebniki3;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A round button with an icon, laid over the activity's content at a gravity and margins.
 */
public class FloatingActionButton extends ImageView {

    public FloatingActionButton(Activity context) {
        super(context);
    }

    /**
     * GONE rather than INVISIBLE, so the button stops taking up layout space; it stays attached to
     * the content view.
     */
    public void hideFloatingActionButton() {
        setVisibility(View.GONE);
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        /**
         * A colour left unset stays 0, which is fully transparent, and a gravity left at 0 puts
         * the button at the top left of the FrameLayout.
         */
        private int color;
        private int gravity;
        /**
         * Margins are kept in dp and converted only in create().
         */
        private int left, top, right, bottom;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            // The oval fills the button's bounds, and the square 56 by 56 layout size makes it a
            // circle.
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(color);
            button.setBackground(circle);
            button.setImageDrawable(drawable);
            float density = activity.getResources().getDisplayMetrics().density;
            // Sizes are in dp and converted to pixels. At density 2.0 the button is 112 px wide
            // with 32 px padding on each side, which leaves a 48 px square for the icon.
            int size = (int) (56 * density);
            int padding = (int) (16 * density);
            button.setPadding(padding, padding, padding, padding);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
            // Margins are scaled the same way and truncated, so a left margin of 15 at density 1.5
            // gives 22 px. The button is then added to android.R.id.content, and the cast assumes
            // that this container is a FrameLayout.
            params.setMargins((int) (left * density), (int) (top * density),
                    (int) (right * density), (int) (bottom * density));
            ((FrameLayout) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
