/*
 * Stand-in for the phone platform's "flyme" resource package, for tests and the example only:
 * a Robolectric shadow of Resources that answers the config_force_touch_levels array and hands
 * every other call on to the real methods.
 */
package com.meizu.forcetouch.platform;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowFlymeResources extends ShadowResources {
    /** An id in a package that nothing else uses. */
    public static final int FORCE_TOUCH_LEVELS_ID = 0x7e010001;
    public static final String[] FORCE_TOUCH_LEVELS = {"0.3", "0.5", "0.7"};

    @RealObject private Resources mRealResources;

    @Implementation
    public int getIdentifier(String name, String defType, String defPackage) {
        // Android's Resources returns 0 for a name it cannot resolve, but this returns a fixed id
        // for the flyme force touch levels array, which getStringArray answers with a copy of
        // FORCE_TOUCH_LEVELS.
        if ("config_force_touch_levels".equals(name) && "array".equals(defType)
                && "flyme".equals(defPackage)) {
            return FORCE_TOUCH_LEVELS_ID;
        }
        return reflector(ResourcesReflector.class, mRealResources).getIdentifier(name, defType, defPackage);
    }

    @Implementation
    public String[] getStringArray(int id) {
        if (id == FORCE_TOUCH_LEVELS_ID) {
            return FORCE_TOUCH_LEVELS.clone();
        }
        return reflector(ResourcesReflector.class, mRealResources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);

        @Direct
        String[] getStringArray(int id);
    }
}
