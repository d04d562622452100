/*
 * Stand-in for the platform's GL render manager, which is not rebuilt: it only remembers the
 * application context that it was initialized with.
 */
package com.meizu.common.renderer.effect;

import android.content.Context;

public class GLRenderManager {
    private static final GLRenderManager sInstance = new GLRenderManager();
    private Context mContext;

    public static GLRenderManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }
}
