/*
 * Stand-in for appcompat-v7 22's MenuBuilder, which no registry here serves: the platform's own
 * menu model under the old support name.
 */
package android.support.v7.internal.view.menu;

import android.content.Context;

public class MenuBuilder extends com.android.internal.view.menu.MenuBuilder {
    public MenuBuilder(Context context) {
        super(context);
    }
}
