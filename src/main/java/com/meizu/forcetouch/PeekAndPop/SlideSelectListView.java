/*
 * A plain ListView, used as the list that shows the peek menu.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.content.Context;
import android.widget.ListView;

/**
 * The list that shows the peek menu.
 */
public class SlideSelectListView extends ListView {

    public SlideSelectListView(Context context) {
        super(context);
    }
}
