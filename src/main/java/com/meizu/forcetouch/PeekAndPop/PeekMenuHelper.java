/*
 * Lists a menu's visible items in a list adapter and routes clicks on them. A click on an item
 * with a submenu builds a new helper for that submenu with the same callback, hands it over
 * through onSubMenuSelected and returns true. Any other item reports onDestructCurMenu and returns
 * false. The item list is taken once, at construction.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a menu's visible items in the peek menu and routes their clicks.
 */
public class PeekMenuHelper {

    public interface PeekMenuCallback {
        void onSubMenuSelected(PeekMenuHelper helper);

        void onDestructCurMenu(AdapterView<?> parent, View view, int position, long id);

        void onCloseCurMenu();
    }

    private final Context mContext;
    /**
     * A snapshot: items added to the menu, or made visible, after construction are not seen.
     */
    private final List<MenuItem> mItems = new ArrayList<>();
    private PeekMenuCallback mCallback;

    public PeekMenuHelper(Context context, Menu menu) {
        mContext = context;
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so positions count visible items only: for [A, hidden B,
            // C], position 1 is C.
            if (menu.getItem(i).isVisible()) {
                mItems.add(menu.getItem(i));
            }
        }
    }

    public void setPeekMenuCallback(PeekMenuCallback callback) {
        mCallback = callback;
    }

    public BaseAdapter getAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return mItems.get(position).getItemId();
            }

            @Override
            public boolean isEnabled(int position) {
                // Reports a disabled item as a disabled row, and getView greys it out.
                return mItems.get(position).isEnabled();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is assumed to be a simple_list_item_1 TextView made by this
                // adapter. Inflating with the parent but not attaching keeps the list's layout
                // params.
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(mContext).inflate(
                                android.R.layout.simple_list_item_1, parent, false));
                view.setText(mItems.get(position).getTitle());
                view.setEnabled(isEnabled(position));
                return view;
            }
        };
    }

    /**
     * @return true when the helper handled the click (its submenu took the menu's place), false
     * when the item ends the menu (the peek closes)
     */
    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem item = mItems.get(position);
        if (item.hasSubMenu()) {
            PeekMenuHelper helper = new PeekMenuHelper(mContext, item.getSubMenu());
            // The same callback is passed on, so clicks in the submenu reach the same receiver.
            helper.setPeekMenuCallback(mCallback);
            if (mCallback != null) {
                mCallback.onSubMenuSelected(helper);
            }
            // True even with no callback, though then nobody takes the new helper.
            return true;
        }
        if (mCallback != null) {
            // With no callback the click is dropped, but false still tells the caller the menu is
            // done.
            mCallback.onDestructCurMenu(parent, view, position, id);
        }
        return false;
    }
}
