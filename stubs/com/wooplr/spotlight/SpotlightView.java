// Stand-in for the Spotlight library: an overlay in the mask colour over the activity, with the
// heading and text in the given colours and sizes beside the target view. A touch dismisses it
// (and clicks the target when performClick is set). Each usage id is shown once, kept in
// preferences. Animations are not played.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {
    private static final String PREFERENCES = "spotlight";

    private final Builder builder;
    private final LinearLayout texts;

    private SpotlightView(Builder builder) {
        super(builder.activity);
        this.builder = builder;
        // The whole overlay takes the mask colour. The Spotlight library leaves a lit circle
        // around the target, which this stub does not cut out.
        setBackgroundColor(builder.maskColor);
        texts = new LinearLayout(builder.activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(builder.headingText, builder.headingColor, builder.headingSize));
        texts.addView(text(builder.subHeadingText, builder.subHeadingColor, builder.subHeadingSize));
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Puts the texts just below the target, where it now stands in the window.
     */
    private void placeBelowTarget() {
        int[] target = new int[2];
        builder.target.getLocationInWindow(target);
        // The texts only sit below the target. No line or arc is drawn to the target, as the
        // library does.
        texts.setPadding(32, target[1] + builder.target.getHeight(), 32, 0);
    }

    private TextView text(String value, int color, int size) {
        TextView textView = new TextView(builder.activity);
        textView.setText(value);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return textView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (builder.dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            ((ViewGroup) getParent()).removeView(this);
            if (builder.performClick) {
                builder.target.performClick();
            }
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private View target;
        private String usageId, headingText, subHeadingText;
        private int headingColor, headingSize, subHeadingColor, subHeadingSize, maskColor;
        private boolean performClick, dismissOnTouch;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder introAnimationDuration(long duration) { return this; }

        public Builder enableRevealAnimation(boolean enable) { return this; }

        public Builder performClick(boolean performClick) { this.performClick = performClick; return this; }

        public Builder fadeinTextDuration(long duration) { return this; }

        public Builder headingTvColor(int color) { headingColor = color; return this; }

        public Builder headingTvSize(int size) { headingSize = size; return this; }

        public Builder headingTvText(String text) { headingText = text; return this; }

        public Builder subHeadingTvColor(int color) { subHeadingColor = color; return this; }

        public Builder subHeadingTvSize(int size) { subHeadingSize = size; return this; }

        public Builder subHeadingTvText(String text) { subHeadingText = text; return this; }

        public Builder maskColor(int color) { maskColor = color; return this; }

        public Builder target(View view) { target = view; return this; }

        public Builder lineAnimDuration(long duration) { return this; }

        /**
         * Ignored here, since no line or arc is drawn.
         */
        public Builder lineAndArcColor(int color) { return this; }

        public Builder dismissOnTouch(boolean dismiss) { dismissOnTouch = dismiss; return this; }

        /**
         * Ignored in this stub, so Back never dismisses the overlay. In the library, true lets
         * Back close it.
         */
        public Builder dismissOnBackPress(boolean dismiss) { return this; }

        public Builder enableDismissAfterShown(boolean enable) { return this; }

        public Builder usageId(String id) { usageId = id; return this; }

        /**
         * Adds the overlay over the activity's content once the target is laid out, unless this
         * usage id was shown before.
         */
        public SpotlightView show() {
            SharedPreferences shown = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
            if (shown.getBoolean(usageId, false)) {
                return null;
            }
            shown.edit().putBoolean(usageId, true).apply();
            final ViewGroup content = (ViewGroup) activity.getWindow().getDecorView();
            final SpotlightView spotlightView = new SpotlightView(this);
            content.post(new Runnable() {
                @Override
                public void run() {
                    spotlightView.placeBelowTarget();
                    content.addView(spotlightView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            });
            return spotlightView;
        }
    }
}
