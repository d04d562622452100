/*
 * Wraps one UsageStatsProxy behind a lazily created singleton and supplies string constants for
 * event names, property keys and page or action labels. Callers get the instance with getInstance,
 * then report events, logs and page start or stop through methods that pass their arguments
 * unchanged to the proxy.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.content.Context;

import com.meizu.statsapp.UsageStatsProxy;

import java.util.Map;

public class UsageStatsUtils {
    public static final String EVNEN_PEEK = "event_peek";
    public static final String EVNEN_POP = "event_pop";
    public static final String EVNEN_CLICK_PEEK_MENU = "event_click_peek_menu";
    public static final String EVNEN_PULL_MARK = "event_pull_mark";

    public static final String PACKAGE_NAME = "package_name";
    public static final String CLICK_POSITION = "click_position";

    public static final String PAGE_PEEK_AND_POP = "page_peek_and_pop";
    public static final String FORCE_TOUCH_PEEK = "force_touch_peek";
    public static final String CLOSE_PEEK = "close_peek";
    public static final String ENTER_POP = "enter_pop";
    public static final String CLICK_MENU = "click_menu";
    public static final String PULL_MARK = "pull_mark";
    public static final String EXIT_PEEK = "exit_peek";
    public static final String ERROR_EXIT = "error_exit";
    public static final String PAGE_MENU = "page_menu";


    private static UsageStatsUtils sUsageStatsUtils;
    /**
     * Static and set only by the constructor, so it stays null until getInstance has run once.
     */
    private static UsageStatsProxy sUsageStatsProxy;

    private UsageStatsUtils(Context context) {
        sUsageStatsProxy = UsageStatsProxy.getInstance(context, true);
    }

    /**
     * Only the first call's Context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static UsageStatsUtils getInstance(Context context) {
        if (null == sUsageStatsUtils) {
            sUsageStatsUtils = new UsageStatsUtils(context);
        }
        return sUsageStatsUtils;
    }

    public void onEvent(String object, String name, String duration) {
        sUsageStatsProxy.onEvent(object, name, duration);
    }

    /**
     * Unlike the overload above, the third argument is a map of string properties rather than a
     * single string.
     */
    public void onEvent(String eventName, String badge, Map<String, String> map) {
        sUsageStatsProxy.onEvent(eventName, badge, map);
    }

    public void onLog(String tag, Map<String, String> map) {
        sUsageStatsProxy.onLog(tag, map);
    }

    public void onPageStart(String pageName) {
        sUsageStatsProxy.onPageStart(pageName);
    }

    public void onPageStop(String pageName) {
        sUsageStatsProxy.onPageStop(pageName);
    }
}
