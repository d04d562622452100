/*
 * A Robolectric run that plays a finger on ExampleActivity and prints what happens. It turns force
 * touch on in secure settings and pauses the choreographer, so frames move only when frames()
 * idles the main looper. It then sends one gesture on the second row whose pressure rises, falls
 * and rises again. After each step it prints the layout's state scraped from the dump, plus any
 * new listener log lines. At the end it prints the statistics log lines and the full dump. It
 * asserts nothing.
 */
package com.meizu.forcetouch.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.MzSettings;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.meizu.statsapp.UsageStatsProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

/** Plays a user who presses "Message 2" ever harder: confirm, peek, then pop. */
@RunWith(RobolectricTestRunner.class)
public class ExampleDriver {
    private ExampleActivity mActivity;
    private View mRow;
    /**
     * Shared by every event of one gesture; only ACTION_DOWN sets it.
     */
    private long mDownTime;
    /**
     * How many listener log lines are already printed, so each step prints only the new ones.
     */
    private int mLogged;

    @Test
    public void pressMessage2ThroughConfirmPeekAndPop() {
        // With frames paused, animations advance only through frames(), so each step sees a
        // repeatable state.
        ShadowChoreographer.setPaused(true);
        // Switched on before the activity is built, so the layout starts out enabled.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                MzSettings.Secure.MZ_FORCE_TOUCH_SWITCH, 1);
        mActivity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // 100 ms runs as 7 idles of 16 ms each (t = 0, 16, ..., 96).
        frames(100);
        ViewGroup list = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The content's child 0 is ExampleActivity's FrameLayout, and that layout's child 0 is the
        // row list; row 1 is "Message 2".
        mRow = ((ViewGroup) list.getChildAt(0)).getChildAt(1);

        step("down on Message 2 at pressure 0.5 (confirm)", MotionEvent.ACTION_DOWN, 0.5f, 16);
        step("move at 0.5: the layout takes the gesture", MotionEvent.ACTION_MOVE, 0.5f, 16);
        // 300 ms leaves time for the confirm-to-peek animation before the state is printed.
        step("move at 0.55 (peek): the preview opens", MotionEvent.ACTION_MOVE, 0.55f, 300);
        step("move at 0.3: pressure falls", MotionEvent.ACTION_MOVE, 0.3f, 16);
        // Pop needs the pressure to drop below pop level first, which the 0.3 step does.
        step("move at 0.7: pressure rises again (pop)", MotionEvent.ACTION_MOVE, 0.7f, 16);
        step("up", MotionEvent.ACTION_UP, 0f, 100);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UsageStatsProxy.TAG)) {
            System.out.println("statistics: " + item.msg);
        }
        System.out.println("dump:");
        System.out.print(dump());
    }

    /**
     * Sends one finger event 20 px inside the row, in window coordinates. It then advances frames,
     * prints the state and prints the new listener lines.
     */
    private void step(String what, int action, float pressure, long millis) {
        if (action == MotionEvent.ACTION_DOWN) {
            // The first event of a gesture fixes the down time that later moves and the up carry.
            mDownTime = SystemClock.uptimeMillis();
        }
        int[] location = new int[2];
        mRow.getLocationInWindow(location);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = location[0] + 20;
        coords.y = location[1] + 20;
        coords.pressure = pressure;
        coords.size = 1;
        // One pointer, no meta state or buttons, precision 1, device 0, no edge flags, touchscreen
        // source, no flags.
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatch starts at the decor view, so the event passes the peek layout that the helper
        // put above the content.
        mActivity.getWindow().getDecorView().dispatchTouchEvent(event);
        frames(millis);
        // The greedy DOTALL pattern keeps only the token after the last "mState = ". A dump
        // holding "mState = 3" prints "3"; if the text is absent, the whole dump is printed.
        System.out.println(what + " -> state " + dump().replaceAll("(?s).*mState = (\\S+).*", "$1"));
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExampleActivity.TAG);
        for (; mLogged < logs.size(); mLogged++) {
            System.out.println("  listener: " + logs.get(mLogged).msg);
        }
    }

    private void frames(long millis) {
        // Rounds up to whole 16 ms frames: 300 gives 19 idles (304 ms), and 0 gives none.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private String dump() {
        StringWriter out = new StringWriter();
        mActivity.mHelper.getPeekAndPopLayout().dumpInner("", null, new PrintWriter(out), null);
        return out.toString();
    }
}
