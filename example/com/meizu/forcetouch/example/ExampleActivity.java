/*
 * Builds a screen of three message rows over a hidden preview text view, then wraps it with
 * PeekAndPopHelper and registers each row with its own config and RowListener. When the layout
 * asks a row to peek, its listener fills that press's config: the row's window rect and snapshot,
 * the shared preview, a menu, a pull view and flags. Pop sets the title; cancel, menu clicks and
 * pulls are only logged under TAG. The helper has to be built after setContentView, because it
 * moves the decor view's first child.
 */
package com.meizu.forcetouch.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper;
import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopConfig;
import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopListener;

import java.lang.ref.WeakReference;

/** A message list whose rows can be peeked and popped with a harder press. */
public class ExampleActivity extends Activity {
    /**
     * Package-visible so the driver can read the listener's log lines by this tag.
     */
    static final String TAG = "ExampleActivity";

    /**
     * Package-visible so the driver can reach the layout through it and dump its state.
     */
    PeekAndPopHelper mHelper;
    private TextView mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        screen.addView(list);
        mPreview = new TextView(this);
        // Hidden until a peek shows it; every row lends this same view and changes only its text.
        mPreview.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(280, 200);
        params.topMargin = 200;
        screen.addView(mPreview, params);
        setContentView(screen);

        // Must follow setContentView: the helper takes the decor view's first child, which only
        // exists once content is set.
        mHelper = new PeekAndPopHelper(this);
        for (int i = 1; i <= 3; i++) {
            TextView row = new TextView(this);
            row.setText("Message " + i);
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
            // A fresh config per row; the flags set in peek() stay on it, while the per-press
            // fields are refilled each time.
            mHelper.setPeekAndPopListener(row, new PeekAndPopConfig(), new RowListener(row));
        }
    }

    /**
     * One listener per row, so every callback knows which row was pressed.
     */
    private class RowListener implements PeekAndPopListener {
        private final TextView mRow;

        RowListener(TextView row) {
            mRow = row;
        }

        @Override
        public boolean peek(MotionEvent event, PeekAndPopConfig config) {
            Log.i(TAG, "peek(" + mRow.getText() + ") at pressure " + event.getPressure());
            int[] location = new int[2];
            mRow.getLocationInWindow(location);
            // Window coordinates. For example, a row drawn at window (0, 60) with size 1080x60
            // gives Rect(0, 60, 1080, 120).
            config.mConfirmRect = new Rect(location[0], location[1],
                    location[0] + mRow.getWidth(), location[1] + mRow.getHeight());
            // Needs the row to be laid out: createBitmap rejects a width or height of zero.
            Bitmap bitmap = Bitmap.createBitmap(mRow.getWidth(), mRow.getHeight(), Bitmap.Config.ARGB_8888);
            mRow.draw(new Canvas(bitmap));
            config.mConfirmBitmap = bitmap;

            mPreview.setText(mRow.getText() + ": the whole message");
            // Held weakly so the config does not keep the preview alive; the peek rect spans the
            // preview's current size from its own origin.
            config.mPeekView = new WeakReference<View>(mPreview);
            config.mPeekRect = new Rect(0, 0, mPreview.getWidth(), mPreview.getHeight());

            // Menu shape: two plain items, a disabled "Delete" and "More", whose submenu holds
            // "Archive". The peek menu lists only visible items.
            MenuBuilder menu = new MenuBuilder(ExampleActivity.this);
            menu.add("Reply");
            menu.add("Forward");
            menu.add("Delete").setEnabled(false);
            menu.addSubMenu("More").add("Archive");
            config.mMenuBuilder = menu;

            // Built anew on every press because reset() drops it. The pull view looks up the
            // checkbox and text1 ids to show the mark.
            LinearLayout pull = new LinearLayout(ExampleActivity.this);
            CheckBox checkBox = new CheckBox(ExampleActivity.this);
            checkBox.setId(android.R.id.checkbox);
            TextView text = new TextView(ExampleActivity.this);
            text.setId(android.R.id.text1);
            pull.addView(checkBox);
            pull.addView(text);
            config.mPullReresh = pull;
            config.mMarkToRead = true;
            config.mHasVerticalScrollArrow = true;
            return true;
        }

        @Override
        public void pop(View peekView) {
            // The cast holds because peek() always lends mPreview, a TextView, as the peek view.
            setTitle(mRow.getText());
            Log.i(TAG, "pop(" + ((TextView) peekView).getText() + "): opened " + getTitle());
        }

        @Override
        public void cancel() {
            Log.i(TAG, "cancel(): " + mRow.getText() + " closed");
        }

        @Override
        public void onPeekMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, "onPeekMenuItemClick(" + position + ") on " + mRow.getText());
        }

        @Override
        public void onPulldownViewChanged() {
            Log.i(TAG, "onPulldownViewChanged(): " + mRow.getText() + " marked read");
        }
    }
}
