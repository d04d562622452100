/*
 * Builds a Robolectric activity with two 60 px rows and an invisible 280 by 200 preview, turns the
 * force touch switch on in the secure settings, and wraps the activity with PeekAndPopHelper, with
 * the Recorder registered for the first row only. Gestures go through touch(), which builds a
 * MotionEvent at a y measured from that row, dispatches it through the decor view and then runs
 * one frame. The choreographer is paused, so animations advance only through idle(), which steps
 * the main looper 16 ms at a time. downTime is shared state set by a DOWN and reused by every
 * later event, so a gesture must begin with ACTION_DOWN. Assertions read the Recorder's call list,
 * the logged statistics from stats() and values parsed out of the layout's dump.
 */
package com.meizu.forcetouch.PeekAndPop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MzSettings;
import android.provider.Settings;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopConfig;
import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An activity with two rows and a hidden preview, wrapped by PeekAndPopHelper as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PeekAndPopTestBase {
    protected ActivityController<Activity> controller;
    protected Activity activity;
    protected PeekAndPopHelper helper;
    protected AppPeekAndPopLayout layout;
    protected TextView row;
    protected TextView otherRow;
    protected TextView preview;
    protected final PeekAndPopConfig config = new PeekAndPopConfig();
    protected final Recorder listener = new Recorder();
    protected long downTime;

    /** Records each call; peek() fills the config as an app's listener does. */
    protected class Recorder implements PeekAndPopListener {
        final List<String> calls = new ArrayList<>();
        /**
         * With fill false, peek still returns true but leaves the config's rects, bitmap and peek
         * view as they were.
         */
        boolean withMenu, withPull, fill = true;
        /**
         * The view handed to pop, kept so it can be compared with preview.
         */
        View popped;

        @Override
        public boolean peek(MotionEvent event, PeekAndPopConfig c) {
            calls.add("peek");
            if (fill) {
                int[] loc = new int[2];
                row.getLocationInWindow(loc);
                // The row's bounds in window coordinates: a row at window (0, y0) gives (0, y0,
                // width, y0 + 60), the height coming from its layout params.
                c.mConfirmRect = new Rect(loc[0], loc[1], loc[0] + row.getWidth(), loc[1] + row.getHeight());
                // Sized from the row's last layout, which is why setUpActivity idles before any
                // touch.
                c.mConfirmBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
                c.mPeekView = new WeakReference<>(preview);
                // The preview's own size at the origin, 280 by 200 from its layout params, not its
                // position in the window.
                c.mPeekRect = new Rect(0, 0, preview.getWidth(), preview.getHeight());
            }
            if (withMenu) {
                // One enabled item, one disabled item and a submenu, so all three kinds of entry
                // reach the menu code.
                MenuBuilder menu = new MenuBuilder(activity);
                menu.add("Reply");
                menu.add("Delete").setEnabled(false);
                menu.addSubMenu("More").add("Archive");
                c.mMenuBuilder = menu;
            }
            if (withPull) {
                // A pull-down view whose children carry the android checkbox and text1 ids.
                LinearLayout pull = new LinearLayout(activity);
                CheckBox box = new CheckBox(activity);
                box.setId(android.R.id.checkbox);
                TextView text = new TextView(activity);
                text.setId(android.R.id.text1);
                pull.addView(box);
                pull.addView(text);
                c.mPullReresh = pull;
            }
            return true;
        }

        @Override
        public void pop(View peekView) {
            popped = peekView;
            calls.add("pop");
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }

        @Override
        public void onPeekMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is kept so the clicked menu row can be told apart.
            calls.add("menu:" + position);
        }

        @Override
        public void onPulldownViewChanged() {
            calls.add("pulldown");
        }
    }

    @Before
    public void setUpActivity() {
        // Frames run as the clock is advanced, not at once: the shown menu follows the preview
        // every frame for as long as it is shown.
        ShadowChoreographer.setPaused(true);
        // The switch is on before the activity and helper are created.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                MzSettings.Secure.MZ_FORCE_TOUCH_SWITCH, 1);
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        FrameLayout screen = new FrameLayout(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        row = new TextView(activity);
        row.setText("Message 1");
        otherRow = new TextView(activity);
        otherRow.setText("Message 2");
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        list.addView(otherRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        screen.addView(list);
        preview = new TextView(activity);
        preview.setText("Message 1 preview");
        preview.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(280, 200);
        // Both rows together end at 120, so the preview starts below them.
        lp.topMargin = 150;
        screen.addView(preview, lp);
        activity.setContentView(screen);
        helper = new PeekAndPopHelper(activity);
        layout = helper.getPeekAndPopLayout();
        // Only row gets the listener; touches on otherRow reach no Recorder.
        helper.setPeekAndPopListener(row, config, listener);
        // Seven frames of 16 ms, so measure and layout are done before any row position is read.
        idle(100);
    }

    /** Advances the clock frame by frame. */
    protected void idle(long millis) {
        // millis is rounded up to whole frames: idle(100) runs 7 steps (112 ms), idle(16) one and
        // idle(0) none.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    protected MotionEvent event(int action, float y, float pressure) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a DOWN updates downTime; later MOVE and UP events reuse it, so a MOVE sent
            // before any DOWN carries 0.
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        int[] loc = new int[2];
        row.getLocationInWindow(loc);
        // x stays 20 px inside the row's left edge; y is added to the row's top, so y = -100 lands
        // 100 px above the row.
        coords.x = loc[0] + 20;
        coords.y = loc[1] + y;
        coords.pressure = pressure;
        coords.size = 1;
        // One pointer, no meta or button state, precision 1, device 0, no edge flags, touchscreen
        // source and no flags.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[] {props}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Sends one touch through the window, as the platform does, y relative to the row's top. */
    protected void touch(int action, float y, float pressure) {
        // Dispatching at the decor view sends the event down the whole view tree rather than
        // straight to row.
        activity.getWindow().getDecorView().dispatchTouchEvent(event(action, y, pressure));
        idle(16);
    }

    /**
     * Down at the confirm level, a move that the layout takes from the row, one at the peek level
     * and the open animation.
     */
    protected void pressToPeek() {
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 20, 0.5f);
        // Same spot as the previous move; only the pressure rises.
        touch(MotionEvent.ACTION_MOVE, 20, 0.55f);
        // 19 frames (304 ms).
        idle(300);
    }

    /** Peeks with a menu, drags it up and releases, which parks the preview above the menu. */
    protected void peekAndParkAboveMenu() {
        // The flag stays set on the shared listener for the rest of the test.
        listener.withMenu = true;
        pressToPeek();
        // Six moves, at y 0, -20, -40, -60, -80 and -100, so the UP that follows is released at
        // the last position.
        drag(-120);
        touch(MotionEvent.ACTION_UP, -100, 0f);
        idle(300);
    }

    /** The statistics recorded so far, one call a line. */
    protected String stats() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsageStatsProxy")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    protected String dump() {
        StringWriter out = new StringWriter();
        layout.dumpInner("", null, new PrintWriter(out), null);
        return out.toString();
    }

    /** A float that dumpInner prints, such as mPeekViewScale. */
    protected float dumped(String name) {
        // The dotall, greedy pattern keeps the last " name =" in the dump and captures the first
        // non-blank token after it; if the name is absent, the whole dump is parsed and parseFloat
        // throws NumberFormatException.
        return Float.parseFloat(dump().replaceAll("(?s).* " + name + " =\\s+(\\S+).*", "$1"));
    }

    /** Drags the peek view by dy in steps of 20 at peek pressure, from y 20. */
    protected void drag(int dy) {
        // dy must be a multiple of 20, because the loop stops only when y lands exactly on 20 +
        // dy; a dy of 0 sends no move.
        for (int y = 20; y != 20 + dy; ) {
            y += Integer.signum(dy) * 20;
            touch(MotionEvent.ACTION_MOVE, y, 0.5f);
        }
    }
}
