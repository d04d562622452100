/*
 * Stand-in for the phone platform's settings keys, for tests and the example only (never in the
 * library's classes): the force touch switch and level index in Settings.Secure.
 */
package android.provider;

public final class MzSettings {
    public static final class Secure {
        public static final String MZ_FORCE_TOUCH_SWITCH = "mz_force_touch_switch";
        public static final String MZ_FORCE_TOUCH_LEVEL_INDEX = "mz_force_touch_level_index";
    }
}
