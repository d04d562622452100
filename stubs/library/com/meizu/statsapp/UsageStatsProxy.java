/*
 * Stand-in for the platform's usage statistics service, which can't be had: records each call with
 * its arguments to android.util.Log under the tag "UsageStatsProxy"; nothing is uploaded.
 */
package com.meizu.statsapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class UsageStatsProxy {
    public static final String TAG = "UsageStatsProxy";
    private static UsageStatsProxy sInstance;
    private final String mPackageName;

    private UsageStatsProxy(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized UsageStatsProxy getInstance(Context context, boolean online) {
        if (sInstance == null) {
            sInstance = new UsageStatsProxy(context);
        }
        return sInstance;
    }

    public void onEvent(String object, String name, String duration) {
        record("onEvent " + object + " " + name + " " + duration);
    }

    public void onEvent(String eventName, String badge, Map<String, String> properties) {
        record("onEvent " + eventName + " " + badge + " " + sorted(properties));
    }

    public void onLog(String tag, Map<String, String> properties) {
        record("onLog " + tag + " " + sorted(properties));
    }

    public void onPageStart(String pageName) {
        record("onPageStart " + pageName);
    }

    public void onPageStop(String pageName) {
        record("onPageStop " + pageName);
    }

    private static Map<String, String> sorted(Map<String, String> properties) {
        return properties == null ? null : new TreeMap<>(properties);
    }

    private void record(String line) {
        Log.i(TAG, mPackageName + " " + line);
    }
}
