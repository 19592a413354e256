/*
 * Stand-in for the UndoBar library, which no registry serves: a small working replacement. The
 * bar shows the message and an Undo button at the bottom of the activity; Undo calls onUndo, and
 * after a few seconds without it the bar goes and onHide is called.
 */
package com.jensdriller.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UndoBar {

    public interface Listener {
        void onHide();

        void onUndo(Parcelable token);
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * The flag is ignored, so the bar never animates, unlike the library, where it controls
         * the show and hide animation.
         */
        public Builder setAnimation(boolean animate) {
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            final LinearLayout bar = new LinearLayout(activity);
            bar.setBackgroundColor(Color.DKGRAY);
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button undo = new Button(activity);
            undo.setText("Undo");
            bar.addView(undo);
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable hide = new Runnable() {
                public void run() {
                    content.removeView(bar);
                    if (listener != null) listener.onHide();
                }
            };
            undo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handler.removeCallbacks(hide);
                    content.removeView(bar);
                    // The token is always null in this stub, unlike the library, which passes the
                    // token given to its builder.
                    if (listener != null) listener.onUndo(null);
                }
            });
            handler.postDelayed(hide, 5000);
        }
    }
}
