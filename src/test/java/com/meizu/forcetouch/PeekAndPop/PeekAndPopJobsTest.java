package com.meizu.forcetouch.PeekAndPop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

/** One test a job of the library, each through PeekAndPopHelper as an app joins it. */
public class PeekAndPopJobsTest extends PeekAndPopTestBase {

    @Test
    public void attachAndRegister_pressAtConfirmLevelReachesPeek() {
        assertSame(layout, activity.getWindow().getDecorView().findViewById(android.R.id.content).getParent().getParent());
        touch(MotionEvent.ACTION_DOWN, 20, 0.5f);
        assertEquals(Arrays.asList("peek"), listener.calls);
        assertEquals(AbsPeekAndPopLayout.STATE_CONFIRM, layout.mState);
    }
}
