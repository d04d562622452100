/*
 * Robolectric tests, one per feature, each driving the library through the helper the way an app
 * does. The base supplies the activity, a registered row, its config, a preview and a listener
 * that records its calls by name, in order. Tests press at set pressures, drag, idle the looper
 * and then assert several things: the call order, the layout's mState, child visibility, dumped
 * fields and usage-statistics lines.
 */
package com.meizu.forcetouch.PeekAndPop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MzSettings;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/** One test per feature of the library, each through PeekAndPopHelper as an app joins it. */
public class PeekAndPopFeaturesTest extends PeekAndPopTestBase {

    @Test
    public void attachAndRegister_pressAtConfirmLevelReachesPeek() {
        // The content frame's grandparent is the layout, which shows it was placed between the
        // decor view and the decor's old child.
        assertSame(layout, activity.findViewById(android.R.id.content).getParent().getParent());
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        // A down that already reaches 0.5 calls peek at once and puts the layout into confirm.
        assertEquals(Arrays.asList("peek"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_CONFIRM, layout.mState);
    }

    @Test
    public void confirm_showsSnapshotAndReleaseCancelsAndRestores() {
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 20, 0.4f);
        // While confirming, the content child and the preview are both hidden, and the snapshot
        // stands in for them.
        assertEquals(View.INVISIBLE, layout.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        touch(MotionEvent.ACTION_UP, 20, 0f);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
        // Releasing in confirm cancels and makes the content visible again.
        assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
    }

    @Test
    public void peek_opensPreviewWithBlurHapticsAndArrow_andReleaseCloses() {
        // Set before the press because peek reads the config at that moment.
        config.mHasVerticalScrollArrow = true;
        pressToPeek();
        assertEquals(AbsPeekAndPopLayout.STATE_PEEK, layout.mState);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(0.5f, layout.mGLBlurDrawable.getBlurLevel(), 0.001f);
        assertEquals(0.95f, dumped("mCaptureScale"), 0.001f);
        // The peek is marked by a single CLOCK_TICK haptic.
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(layout).lastHapticFeedbackPerformed());
        // The scroll arrow is added as the layout's last child.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof ImageView);
        touch(MotionEvent.ACTION_UP, 20, 0f);
        // The close animation needs frames; after it, only the content child is left.
        idle(500);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void pop_afterPressureFallsAndRisesHandsOverPreview() {
        pressToPeek();
        // Pressure has to fall and then rise again to pop.
        touch(MotionEvent.ACTION_MOVE, 20, 0.3f);
        touch(MotionEvent.ACTION_MOVE, 20, 0.7f);
        assertEquals(Arrays.asList("peek", "pop"), listener.calls);
        // The listener receives the peek view itself, the base's preview.
        assertSame(preview, listener.popped);
        // The statistics record how the peek ended.
        assertTrue(stats().contains("close_peek=enter_pop"));
        // Pop is reported at once, but the layout gets back to idle only after the frames run.
        idle(100);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
    }

    @Test
    public void peekMenu_dragUpShowsItAndAnItemClosesThePeek() {
        listener.withMenu = true;
        pressToPeek();
        // Dragging up 120 px slides the menu in; a translation of 0 means it is fully shown.
        drag(-120);
        idle(200);
        assertEquals(View.VISIBLE, layout.mPeekMenu.getVisibility());
        assertEquals(0f, layout.mPeekMenu.getTranslationY(), 0f);
        touch(MotionEvent.ACTION_UP, -100, 0f);
        idle(300);
        // Releasing above the menu keeps the peek, parked more than 60 px up.
        assertEquals(AbsPeekAndPopLayout.STATE_PEEK, layout.mState);
        assertTrue(dumped("mPeekTranslationY") < -60);
        // Clicking item 0 reports menu position 0, then closes the peek with cancel.
        layout.mPeekMenu.performItemClick(layout.mPeekMenu.getChildAt(0), 0, 0);
        idle(500);
        assertEquals(Arrays.asList("peek", "menu:0", "cancel"), listener.calls);
        assertTrue(stats().contains("close_peek=click_menu"));
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
    }

    @Test
    public void pullToMark_pastTheMarkCallsPulldownAndCloses() {
        listener.withPull = true;
        config.mMarkToRead = true;
        pressToPeek();
        // Read after the press, because peek() fills the pull view and reset() clears it.
        View pull = config.mPullReresh;
        // 140 px passes the mark; the rules test shows 100 px does not, so the mark lies between
        // them.
        drag(140);
        assertTrue(((CheckBox) pull.findViewById(android.R.id.checkbox)).isChecked());
        assertEquals("Marked read", ((TextView) pull.findViewById(android.R.id.text1)).getText().toString());
        touch(MotionEvent.ACTION_UP, 160, 0f);
        idle(800);
        assertEquals(Arrays.asList("peek", "pulldown", "cancel"), listener.calls);
        assertTrue(stats().contains("close_peek=pull_mark"));
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
    }

    @Test
    public void activityPeek_wrapsThePeekActivityAndReplaysItsTouches() {
        // Type 2: an activity supplies the peek and announces it through notifyActivityPeekReady.
        config.mPeekType = 2;
        Activity peekActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView message = new TextView(peekActivity);
        peekActivity.setContentView(message);
        // Lets the peek activity lay out, so the message has a width.
        idle(100);
        ViewGroup peekDecor = (ViewGroup) peekActivity.getWindow().getDecorView();
        PeekAndPopConfig peekConfig = new PeekAndPopConfig();
        peekConfig.mPeekView = new WeakReference<View>(message);
        peekConfig.mPeekRect = new Rect(0, 0, message.getWidth(), 100);

        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        // Accepted only while the session from this down is running.
        assertTrue(layout.notifyActivityPeekReady(peekActivity, peekConfig));
        // The peek window gets a DispatchLayout as its first decor child and is made translucent.
        assertTrue(peekDecor.getChildAt(0) instanceof DispatchLayout);
        assertEquals(PixelFormat.TRANSLUCENT, peekActivity.getWindow().getAttributes().format);
        View wrapper = peekDecor.getChildAt(0);
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 0.5f));
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 0.55f));
        idle(300);
        // Pressing through to peek level stays in CONFIRM_TO_PEEK until the peek window gains
        // focus.
        assertEquals(AbsPeekAndPopLayout.STATE_CONFIRM_TO_PEEK, layout.mState);
        peekDecor.dispatchWindowFocusChanged(true);
        assertEquals(AbsPeekAndPopLayout.STATE_PEEK, layout.mState);
        wrapper.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, 0f));
        idle(500);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        // After the close, the wrapper is removed, the decor keeps no DispatchLayout and its alpha
        // is back to 1.
        assertFalse(peekDecor.getChildAt(0) instanceof DispatchLayout);
        assertNull(wrapper.getParent());
        assertEquals(1f, peekDecor.getAlpha(), 0f);
    }

    @Test
    public void fragmentPeek_dropsFragmentStateAndEndsWhenFocusReturnsWithFingerDown() {
        // Type 1: a fragment peek.
        config.mPeekType = 1;
        pressToPeek();
        Bundle state = new Bundle();
        state.putBundle("android:fragments", new Bundle());
        controller.saveInstanceState(state);
        // During a fragment peek, the saved state loses its fragments bundle.
        assertFalse(state.containsKey("android:fragments"));
        // Focus coming back while the finger is still down ends the peek with cancel.
        layout.dispatchWindowFocusChanged(true);
        idle(100);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_IDLE, layout.mState);
    }

    @Test
    public void settings_switchAndLevelAreFollowedLive() {
        // Level index 2 raises the confirm level: 0.5 no longer starts anything but 0.7 does. The
        // change shows after one idle.
        Settings.Secure.putInt(activity.getContentResolver(), MzSettings.Secure.MZ_FORCE_TOUCH_LEVEL_INDEX, 2);
        idle(16);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(0, listener.calls.size());
        touch(MotionEvent.ACTION_DOWN, 20, 0.7f);
        assertEquals(Arrays.asList("peek"), listener.calls);
        touch(MotionEvent.ACTION_UP, 20, 0f);

        Settings.Secure.putInt(activity.getContentResolver(), MzSettings.Secure.MZ_FORCE_TOUCH_SWITCH, 0);
        idle(16);
        // With the switch off, even 0.9 starts nothing, so the only new call is the cancel from
        // the earlier release.
        touch(MotionEvent.ACTION_DOWN, 20, 0.9f);
        assertEquals(Arrays.asList("peek", "cancel"), listener.calls);
    }

    @Test
    public void guards_landscapeSplitScreenAndMovedWindowStartNoPeek() {
        // Landscape, split screen and a moved window each refuse a 0.5 down. Once all three are
        // undone, a down reaches peek.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.getResources().updateConfiguration(landscape, null);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.getResources().updateConfiguration(landscape, null);

        shadowOf(activity).setInMultiWindowMode(true);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        shadowOf(activity).setInMultiWindowMode(false);

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Any window offset counts as moved.
        params.y = 300;
        activity.getWindow().setAttributes(params);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(0, listener.calls.size());
        params.y = 0;
        activity.getWindow().setAttributes(params);
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(Arrays.asList("peek"), listener.calls);
    }

    @Test
    public void usageStatistics_recordExitPeekAndPassThrough() {
        pressToPeek();
        touch(MotionEvent.ACTION_UP, 20, 0f);
        idle(500);
        // One statistics line per closed peek, in the form onLog event {close_peek=...,
        // package_name=...}.
        assertTrue(stats().contains("onLog force_touch_peek {close_peek=exit_peek, package_name=" + activity.getPackageName() + "}"));
        UsageStatsUtils stats = UsageStatsUtils.getInstance(activity);
        // Direct calls to the statistics helper are logged too, each prefixed with the package
        // name.
        stats.onEvent(UsageStatsUtils.EVNEN_PEEK, UsageStatsUtils.PAGE_PEEK_AND_POP, "120");
        stats.onPageStart(UsageStatsUtils.PAGE_MENU);
        stats.onPageStop(UsageStatsUtils.PAGE_MENU);
        assertTrue(stats().endsWith("onEvent event_peek page_peek_and_pop 120\n"
                .replace("onEvent", activity.getPackageName() + " onEvent")
                + activity.getPackageName() + " onPageStart page_menu\n"
                + activity.getPackageName() + " onPageStop page_menu\n"));
    }

    @Test
    public void dump_writesTheLayoutState() {
        pressToPeek();
        String dump = dump();
        assertTrue(dump.contains("mEnablePeekAndPop = true"));
        // pressToPeek ends in STATE_PEEK, and the dump prints that state as mState = 3.
        assertTrue(dump.contains("mState = 3"));
        assertTrue(dump.contains("mPeekView = " + preview));
        // The clip rect prints as [left,top][right,bottom], here the preview's 280x200 size.
        assertTrue(dump.contains("mPeekClipRect = [0,0][280,200]"));
    }
}
