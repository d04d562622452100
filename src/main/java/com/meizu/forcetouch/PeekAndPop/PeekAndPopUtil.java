/*
 * Static, stateless helpers the layouts share. They convert dp to pixels, read the status bar
 * height, orientation and multi-window state, compare pressure with a level, and spot a window
 * offset from its place. They also switch window translucency through hidden Activity methods
 * reached by reflection. The platform-only hooks do nothing here, and reflective failures are
 * logged rather than thrown.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Helpers that the layouts share: units, screen state, pressure and window translucency.
 */
class PeekAndPopUtil {
    private static final String TAG = "PeekAndPopUtil";

    static int dip2px(Context context, float dpValue) {
        // Rounds half up for positive values: 10 dp at density 2.75 gives 27.5 + 0.5 = 28. The
        // cast truncates toward zero, so -10 dp gives -27.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, and the height is then 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    static boolean isLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    static boolean isSplitmode(Activity activity) {
        // The version check comes first, so isInMultiWindowMode is never called before N.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * @return whether this event's pressure has reached the given level
     */
    static boolean dispatchTouchEvent(MotionEvent event, Context context, float pressure) {
        // Inclusive: a pressure of exactly 0.55 meets a level of 0.55. The context argument is not
        // used.
        return event.getPressure() >= pressure;
    }

    /**
     * The platform's moved (one-handed) window has no standard API; standard Android can tell only
     * that the window has been moved from its place on screen.
     */
    static boolean isMoveWin(Context context) {
        // A context that is not an activity has no window here, so it counts as not moved.
        if (!(context instanceof Activity)) {
            return false;
        }
        WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
        // Any non-zero offset counts; the guards test moves the window with y = 300.
        return params.x != 0 || params.y != 0;
    }

    /**
     * The platform's floating smart-touch button is not part of standard Android: nothing to hide.
     *
     * @return true when it hid the button
     */
    static boolean hideSmartTouch(Context context, boolean hide) {
        // Always false, so callers never find a button to restore later.
        return false;
    }

    /** The platform's smart-touch service is not part of standard Android: nothing to unbind. */
    static void unBindSmartTouchService(Context context) {
    }

    /** The platform's performance boost is not part of standard Android: nothing to do. */
    static void boostPerformance() {
    }

    static void convertToTranslucent(Activity activity) {
        try {
            // The listener type is a nested hidden class, looked up by name to find the
            // two-argument overload.
            Class<?> listener = Class.forName("android.app.Activity$TranslucentConversionListener");
            Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listener,
                    ActivityOptions.class);
            method.setAccessible(true);
            // Both the listener and the options are passed as null.
            method.invoke(activity, null, null);
        } catch (Exception e) {
            Log.e(TAG, "convertToTranslucent fail", e);
        }
    }

    static void convertFromTranslucent(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e(TAG, "convertFromTranslucent fail", e);
        }
    }
}
