/*
 * Routes touch, detach, window focus and system UI visibility callbacks to a registered
 * PeekAndPopHelper.EventHandler while it is still reachable, and otherwise behaves as a plain
 * FrameLayout. setTouchEventHandler installs or clears the handler, and each override reads it
 * afresh.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class DispatchLayout extends FrameLayout {

  /**
   * Held weakly, so the layout never keeps the handler alive; once the handler is collected, every
   * override falls back to FrameLayout behaviour.
   */
  private WeakReference<PeekAndPopHelper.EventHandler> mEventHandler;

  public DispatchLayout(Context context) {
    super(context);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    PeekAndPopHelper.EventHandler h = mEventHandler == null ? null : mEventHandler.get();
    if (h != null) {
      h.onTouch(ev);
      // Every event is consumed here, so child views receive no touches while a handler is live.
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  public void setTouchEventHandler(PeekAndPopHelper.EventHandler h){
    if (h == null) {
      mEventHandler = null;
    } else mEventHandler = new WeakReference<>(h);
  }


  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    PeekAndPopHelper.EventHandler h = mEventHandler == null ? null : mEventHandler.get();
    if (h != null) {
      h.onDetachedFromWindow();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    PeekAndPopHelper.EventHandler h = mEventHandler == null ? null : mEventHandler.get();
    if (h != null) {
      h.onWindowFocusChanged(hasWindowFocus);
    }
  }

  @Override
  public void dispatchWindowSystemUiVisiblityChanged(int visiblity) {
    PeekAndPopHelper.EventHandler h = mEventHandler == null ? null : mEventHandler.get();
    boolean ignore = false;
    if (h != null) {
      // A true result stops the visibility change from reaching this layout and its children.
      ignore = h.onInterceptWindowSystemUiVisiblityChanged();
    }
    if (!ignore) {
      super.dispatchWindowSystemUiVisiblityChanged(visiblity);
    }
  }
}
