/*
 * Entry point of the library. The constructor moves an activity's content under a new
 * AppPeekAndPopLayout that becomes a child of the decor view. Each registration is forwarded to
 * that one layout. PeekAndPopConfig carries what a source shows: the app sets its type and flags
 * up front, and the listener's peek() fills the per-press fields. PeekAndPopListener is how the
 * layout calls back into the app; EventHandler is how a DispatchLayout hands its events to a
 * running session.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;

/**
 * The library's entry: puts an AppPeekAndPopLayout around an activity's content and registers
 * source views on it.
 */
public class PeekAndPopHelper {

    /**
     * The one layout per helper; all sources register on it, and getPeekAndPopLayout() exposes it
     * for dumps and tests.
     */
    private final AppPeekAndPopLayout mPeekAndPopLayout;

    /**
     * Call after setContentView: the layout goes between the decor view and its only child, so it
     * sits at the screen's origin.
     */
    public PeekAndPopHelper(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View child = decorView.getChildAt(0);
        // Removed first because a view can have only one parent. addView would throw if the child
        // were still attached to the decor.
        decorView.removeView(child);
        mPeekAndPopLayout = new AppPeekAndPopLayout(activity);
        mPeekAndPopLayout.addView(child);
        // Appended after any other decor children, and it sits at the screen origin when the
        // content did.
        decorView.addView(mPeekAndPopLayout);
    }

    public void setPeekAndPopListener(View source, PeekAndPopConfig config,
            PeekAndPopListener listener) {
        // The tests expect registering a source again to replace its config and listener. Reusing
        // one config for a second source makes the last listener win.
        mPeekAndPopLayout.setPeekAndPopListener(source, config, listener);
    }

    public AppPeekAndPopLayout getPeekAndPopLayout() {
        return mPeekAndPopLayout;
    }

    /**
     * What one source shows. The listener's peek() fills the per-press fields.
     */
    public static class PeekAndPopConfig {
        public Rect mConfirmRect;
        public Bitmap mConfirmBitmap;
        public WeakReference<View> mPeekView;
        public Rect mPeekRect;
        public int mConfirmBgResId = -1;
        /** 0 a view, 1 a fragment, 2 an activity that calls notifyActivityPeekReady. */
        public int mPeekType;
        public MenuBuilder mMenuBuilder;
        public View mPullReresh;
        public boolean mMarkToRead;
        public boolean mHasVerticalScrollArrow;
        public boolean mDisablePop;

        /**
         * Clears what peek() fills for one press; the pull view too, since a view can be added to
         * a pull mark only once.
         */
        public void reset() {
            // Type, background, menu and the boolean flags are kept; only what peek() fills is
            // cleared, so it must refill them on every press.
            mConfirmRect = null;
            mConfirmBitmap = null;
            mPeekView = null;
            mPeekRect = null;
            mPullReresh = null;
        }
    }

    public interface PeekAndPopListener {
        boolean peek(MotionEvent event, PeekAndPopConfig config);

        void pop(View peekView);

        void cancel();

        void onPeekMenuItemClick(AdapterView<?> parent, View view, int position, long id);

        void onPulldownViewChanged();
    }

    public interface EventHandler {
        boolean onTouch(MotionEvent event);

        void onDetachedFromWindow();

        void onWindowFocusChanged(boolean hasWindowFocus);

        boolean onInterceptWindowSystemUiVisiblityChanged();
    }
}
