/*
 * The rules the features rest on, grouped by part: pressure levels, one session at a time, Back,
 * registration keys, drag bands, the peek menu, the activity peek and DispatchLayout routing.
 * These tests use the same base fixtures as the feature tests. They assert listener call lists,
 * layout state and what the menu and pull views show.
 */
package com.meizu.forcetouch.PeekAndPop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules and branches that the features rest on, grouped by part. */
public class PeekAndPopRulesTest extends PeekAndPopTestBase {

    // Pressure

    @Test
    public void aConfigWithoutBitmapOrRectStartsNothing() {
        // The listener still gets peek, but it leaves the config without a bitmap or rect, so the
        // layout stays idle and the content stays visible.
        listener.fill = false;
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(Arrays.asList("peek"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
        assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
    }

    @Test
    public void popNeedsThePressureToFallBackBelowPopLevelAndRiseAgain() {
        pressToPeek();
        // 0.7 straight after peek does not pop. Pressure must first dip below pop level, and 0.55
        // is low enough.
        touch(MotionEvent.ACTION_MOVE, 20, 0.7f);
        assertEquals(Arrays.asList("peek"), listener.calls);
        touch(MotionEvent.ACTION_MOVE, 20, 0.55f);
        touch(MotionEvent.ACTION_MOVE, 20, 0.7f);
        assertEquals(Arrays.asList("peek", "pop"), listener.calls);
    }

    @Test
    public void disablePopKeepsThePeek() {
        // With mDisablePop, a fall and a rise leave the peek in place.
        config.mDisablePop = true;
        pressToPeek();
        touch(MotionEvent.ACTION_MOVE, 20, 0.3f);
        touch(MotionEvent.ACTION_MOVE, 20, 0.7f);
        assertEquals(Arrays.asList("peek"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_PEEK, layout.mState);
    }

    // Sessions and Back

    @Test
    public void aSecondStartIsRefusedWhileASessionRuns() {
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        // The down's confirm session is still running, so a second start returns false.
        assertFalse(layout.startPeekAndPop(config));
    }

    @Test
    public void backIsConsumedOnlyWhileNotIdleAndClosesThePeekOnce() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While idle, Back is not consumed and goes on to the activity.
        assertFalse(layout.dispatchKeyEvent(back));
        pressToPeek();
        assertTrue(layout.dispatchKeyEvent(back));
        idle(500);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        // Splitting with -1 keeps trailing empty parts, so the count is the number of times
        // exit_peek appears: exactly one close.
        assertEquals(1, stats().split("exit_peek", -1).length - 1);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
    }

    // Registration

    @Test
    public void aSourceRegisteredAgainGetsItsNewConfig() {
        Recorder second = new Recorder();
        // Registering the row again replaces its config and listener, so the first listener is
        // never called.
        helper.setPeekAndPopListener(row, new PeekAndPopConfig(), second);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(0, listener.calls.size());
        assertEquals(Arrays.asList("peek"), second.calls);
    }

    @Test
    public void listenersAreKeyedByConfigSoTheLastOneSetWins() {
        Recorder second = new Recorder();
        // The same config on another row makes the second listener answer presses on the first
        // row.
        helper.setPeekAndPopListener(otherRow, config, second);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(0, listener.calls.size());
        assertEquals(Arrays.asList("peek"), second.calls);
    }

    // Drag bands

    @Test
    public void betweenTheBandsTheScaleFollowsPressure() {
        listener.withMenu = true;
        pressToPeek();
        // Between the bands, with no vertical drag, a heavier press gives a larger scale and the
        // menu stays hidden.
        touch(MotionEvent.ACTION_MOVE, 0, 0.4f);
        float light = dumped("mPeekViewScale");
        touch(MotionEvent.ACTION_MOVE, 0, 0.6f);
        assertTrue(dumped("mPeekViewScale") > light);
        assertEquals(View.INVISIBLE, layout.mPeekMenu.getVisibility());
    }

    @Test
    public void aShortPullSpringsBackWithoutMarking() {
        listener.withPull = true;
        pressToPeek();
        View pull = config.mPullReresh;
        // 100 px falls short of the mark: unchecked, with the prompt text. Release springs back
        // with no pulldown call and no pull_mark statistic.
        drag(100);
        assertFalse(((CheckBox) pull.findViewById(android.R.id.checkbox)).isChecked());
        assertEquals("Pull down to mark unread",
                ((TextView) pull.findViewById(android.R.id.text1)).getText().toString());
        touch(MotionEvent.ACTION_UP, 120, 0f);
        idle(800);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        assertFalse(stats().contains("pull_mark"));
    }

    // Peek menu

    @Test
    public void aDisabledItemDoesNothingAndASubmenuItemSwapsTheMenu() {
        // In the base listener's menu, position 1 is disabled and position 2 opens a submenu that
        // starts with "Archive".
        peekAndParkAboveMenu();
        SlideSelectListView menu = layout.mPeekMenu;
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle(300);
        assertEquals(Arrays.asList("peek"), listener.calls);
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        idle(500);
        assertEquals(Arrays.asList("peek"), listener.calls);
        // The submenu replaces the list with a new one while the peek stays.
        assertNotEquals(menu, layout.mPeekMenu);
        assertEquals("Archive", ((android.view.MenuItem) layout.mPeekMenu.getAdapter().getItem(0)).getTitle());
        assertEquals(AbsPeekAndPopLayout.STATE_PEEK, layout.mState);
    }

    @Test
    public void aTapOutsideTheMenuClosesThePeek() {
        peekAndParkAboveMenu();
        // A light tap outside the parked menu closes the peek with cancel.
        touch(MotionEvent.ACTION_DOWN, 20, 0.1f);
        touch(MotionEvent.ACTION_UP, 20, 0f);
        idle(500);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
    }

    // Activity peek

    @Test
    public void activityPeekIsRefusedWhenIdleOrForAnotherTypeAndCancelFinishesIt() {
        Activity peekActivity = Robolectric.buildActivity(Activity.class).setup().get();
        config.mPeekType = 2;
        // Refused while idle, and refused for type 0 even during a session; accepted for type 2
        // during one.
        assertFalse(layout.notifyActivityPeekReady(peekActivity, config));
        config.mPeekType = 0;
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertFalse(layout.notifyActivityPeekReady(peekActivity, config));
        config.mPeekType = 2;
        assertTrue(layout.notifyActivityPeekReady(peekActivity, config));
        layout.cancelForActivityPeek();
        // Cancelling an activity peek finishes the peek activity.
        assertTrue(peekActivity.isFinishing());
    }

    @Test
    public void activityPeekPopGivesThePeekWindowItsFormatBack() {
        config.mPeekType = 2;
        Activity peekActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The window format is recorded before the peek so it can be compared after the pop.
        int format = peekActivity.getWindow().getAttributes().format;
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertTrue(layout.notifyActivityPeekReady(peekActivity, config));
        ViewGroup peekDecor = (ViewGroup) peekActivity.getWindow().getDecorView();
        View wrapper = peekDecor.getChildAt(0);
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 0.5f));
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 0.55f));
        idle(300);
        peekDecor.dispatchWindowFocusChanged(true);
        // A fall and a rise sent through the peek window's wrapper pop just as on the main layout.
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 0.3f));
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 0.7f));
        idle(200);
        assertEquals(Arrays.asList("peek", "pop"), listener.calls);
        assertEquals(format, peekActivity.getWindow().getAttributes().format);
    }

    @Test
    public void dispatchLayoutHandsEverythingToALiveHandlerAndFallsBackWithout() {
        // A bare DispatchLayout, with no peek layout involved.
        final List<String> seen = new ArrayList<>();
        Context context = activity;
        DispatchLayout wrapper = new DispatchLayout(context);
        View child = new View(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                seen.add("child touch");
                return true;
            }

            @Override
            public void dispatchWindowSystemUiVisiblityChanged(int visible) {
                seen.add("child ui");
            }
        };
        wrapper.addView(child);
        wrapper.layout(0, 0, 100, 100);
        child.layout(0, 0, 100, 100);
        PeekAndPopHelper.EventHandler handler = new PeekAndPopHelper.EventHandler() {
            public boolean onTouch(MotionEvent event) {
                // ArrayList.add returns true, so the handler claims the touch.
                return seen.add("handler touch");
            }

            public void onDetachedFromWindow() {
            }

            public void onWindowFocusChanged(boolean hasWindowFocus) {
            }

            // Returning true intercepts the visibility change, so the child never sees it.
            public boolean onInterceptWindowSystemUiVisiblityChanged() {
                return true;
            }
        };
        wrapper.setTouchEventHandler(handler);
        assertTrue(wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 0.5f)));
        wrapper.dispatchWindowSystemUiVisiblityChanged(0);
        // With a handler set, only the handler sees the events; the child gets neither.
        assertEquals(Arrays.asList("handler touch"), seen);
        wrapper.setTouchEventHandler(null);
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 0.5f));
        wrapper.dispatchWindowSystemUiVisiblityChanged(0);
        // With the handler cleared, both events reach the child the normal way.
        assertEquals(Arrays.asList("handler touch", "child touch", "child ui"), seen);
    }
}
