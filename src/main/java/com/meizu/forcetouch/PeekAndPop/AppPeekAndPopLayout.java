/*
 * Runs a force-touch "peek and pop" preview for a host app inside the layout that wraps the app's
 * content. startPeekAndPop snapshots the first child into a bitmap and hides the child, then
 * enters STATE_CONFIRM. onTouchMove moves to STATE_CONFIRM_TO_PEEK and STATE_PEEK once pressure
 * reaches mPeekPressure, and onTouchUp or a pop ends the preview through reset. dispatchDraw
 * paints the scaled snapshot, the blur drawable and the clipped peek view from fields such as
 * mCaptureScale, mPeekClipRect, mPeekTranslationY, mPeekViewScale and mPeekViewAlpha, which the
 * animators and touch handlers keep updating. In a type-2 peek the preview lives in a second
 * activity that calls notifyActivityPeekReady, and that activity's touches come back here through
 * mEventHandler.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.RectEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meizu.forcetouch.R;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * 第三方接入布局
 */
public class AppPeekAndPopLayout extends AbsPeekAndPopLayout {

    /**
     * Duration in ms of the blur and colour-filter animators built in initAnim.
     */
    private static final int ANIM_DURATION = 200;

    /**
     * End value of the snapshot scale animator in initAnim. dispatchDraw scales the snapshot about
     * the layout centre, so 0.95 shrinks it by 5% on each axis.
     */
    private float mChildScale = 0.95f;

    /**
     * Clip rectangle in the peek view's own coordinates. startPeekAndPop points it at the config's
     * mPeekRect, and createPeekViewAnim writes animated values into it.
     */
    private Rect mPeekClipRect = new Rect();    //在peekview 中的 裁剪矩形
    /**
     * The clip rectangle in screen coordinates: a copy of mPeekClipRect offset by the peek view's
     * screen location. Menu placement, pull-to-mark and arrow placement all measure from it.
     */
    private Rect mPeekClipBgRect = new Rect();  //实际位置中的peekview矩形

    private Path mPeekClipPath; // 模糊 裁剪路径
    private BitmapDrawable mCaptureBackground;  // mChild 镜像
    private float mCaptureScale = 1.0f; // mCaptureBackground 的缩放

    private TimeInterpolator mDefaultInterpolator = new AccelerateDecelerateInterpolator();

    private Paint mTempPaint; //for test

   /* Choreographer */

    private Choreographer mChoreographer = null;
    /**
     * Frame callback that drives the menu slide. It posts itself again each frame while
     * moveMenuViewRunnable returns true.
     */
    private Choreographer.FrameCallback mMoveMenuViewRunnable = null;
    /**
     * Set while a frame callback is pending, so scheduleMoveMenuView never posts a second one.
     */
    private boolean mMoveScheduled = false;

   /* Var */
    private int[] mPeekViewLocation = new int[2]; // 用于记录PeekView 本来的位置

    /**
     * mLastSlopMotionY is the slop-filtered reference for direction and tap detection.
     */
    private float mCurMotionY, mLastMotionY, mPeekMotionY, mLastSlopMotionY;

    // 真实Y轴变换距离
    private float mPeekTranslationY;

    /**
     * dispatchDraw applies it as the layer alpha (times 255) only in STATE_CONFIRM_TO_PEEK and
     * STATE_PEEK_TO_IDLE.
     */
    private float mPeekViewAlpha; // PeekView 由透明到显示 再回到透明
    /**
     * In the neutral drag band it is mCurPressure * (max - min) + min. With a width of 1080 and
     * paddings of 48 and 30 px, min is 984/1080 ≈ 0.911 and max is 1020/1080 ≈ 0.944, so pressure
     * 0.5 gives about 0.928.
     */
    private float mPeekViewScale; // PeekView 由小到大再回归原始状态

    // Touch UP && DOWN
    private static final float RANGE_OF_OVER_PRESS_UP = -60.0f;  // 上滑范围触发 由MotionEvent.getY()来决定 一般为负数
    /**
     * When mPeekTranslationY is at or above this value the drag is in the pull-to-mark band. The
     * pull mark is driven by the distance past this value.
     */
    private static final float RANGE_OF_OVER_PRESS_DOWN = 10.0f;  // 下滑范围触发
    private static final float RANGE_OF_POP_MENU = 30.0f;
    private static final float RANGE_OF_MARK = 60.0f;
    /**
     * Drag distance past RANGE_OF_OVER_PRESS_DOWN at which updatePeekPullMark checks the mark box,
     * so releasing marks the item.
     */
    private int mDistanceToPullMark;   // 标记距离
    /**
     * Built from the config's menu each time a peek opens. A submenu callback replaces it with the
     * submenu's helper.
     */
    private PeekMenuHelper mPeekMenuHelper;
    /**
     * Incoming list during a submenu swap. It becomes mPeekMenu once the swap animation ends.
     */
    private SlideSelectListView mTempPeekMenu;
    private FrameLayout mPeekPullMark;
    private CheckBox mPeekPullMarkCheckbox;
    private TextView mPeekPullRefreshTextView;
    private ImageView mPeekArrowView;

    /**
     * Gap in px kept between the bottom of the peek view and the top of the menu.
     */
    private int mDistanceBetweenPeekViewAndMenu = 40;

    private boolean mMenuShow = false; // 菜单状态
    /**
     * Pixels the menu moves per frame in moveMenuViewRunnable before it snaps to its target.
     */
    private final int mMenuMoveRate = 40; // 菜单移动频率

    private int mConfirmAlpha;
    /**
     * Corner radius of the clip drawn around the peek view, 4dp.
     */
    private int mPeekViewRadius;
    /**
     * The peek activity's requested orientation, recorded in notifyActivityPeekReady and reapplied
     * to it in reset.
     */
    private int mNewActivityRequestedOrientation;
    /**
     * True while the peek scale tracks pressure. Entering a drag band eases the scale to its
     * minimum and clears the flag; returning to the neutral band eases back and sets it again.
     */
    private boolean mReactForceTouch;
    /**
     * Set once the finger has moved at least mTouchSlop from the slop reference. A menu-band
     * release with no movement counts as a tap and closes the peek.
     */
    private boolean mHasMoved;

    /**
     * Cleared when hideSmartTouch reports success, so reset shows the smart-touch control again
     * only if this layout hid it.
     */
    private boolean mSmartTouchIsShow = true;
    /**
     * Pop is allowed only after pressure has dipped below mFallDownPressure during the current
     * peek. reset clears it.
     */
    private boolean mCanPop = false;

    /**
     * Tells the focus handlers whether the finger is still down. A regained focus while still
     * pressing cancels the peek.
     */
    private boolean mHasTouchUp = false;

    /**
     * Side paddings at the smallest and largest peek scale. They turn into mPeekViewMinScale and
     * mPeekViewMaxScale in onTouchMove.
     */
    private int mPeekPaddingLeftAndRightMax;
    private int mPeekPaddingLeftAndRightMin;

    private float mPeekViewMinScale;
    private float mPeekViewMaxScale;

    /**
     * Pressure the finger must fall below before a harder press can pop. It starts at
     * mPeekPressure - 0.15 and is raised in onTouchMove.
     */
    private float mFallDownPressure;
    /**
     * Distance from the scaled peek view's bottom edge to the layout's bottom. getTargetPosition
     * writes it and moveMenuViewRunnable reads it in the same frame.
     */
    private float mCurrentPeekViewBottom;

    /**
     * Extra pressure above mPeekPressure needed to pop. It is also the level that raises
     * mFallDownPressure.
     */
    private final float UP_DOWN_PRESSURE_DELTA = 0.1f;

    /**
     * Window pixel format saved before the peek activity turns translucent.
     * activityConvertFromTranslucent puts it back.
     */
    private int mDefaultFormat;

    /**
     * The one registered lifecycle callback. Registering again first unregisters the previous one.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * Sets up the menu frame loop and the dp-based sizes. Pressure thresholds come from the
     * superclass fields.
     */
    public AppPeekAndPopLayout(Context context) {
        super(context);

        mChoreographer = Choreographer.getInstance();
        mMoveMenuViewRunnable = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // moveMenuViewRunnable clears mMoveScheduled first, so this repost is accepted
                // whenever the menu still needs frames.
                if (moveMenuViewRunnable()) {
                    scheduleMoveMenuView();
                }
            }
        };

        mTempPaint = new Paint();
        mTempPaint.setAntiAlias(true);
        mTempPaint.setColor(Color.RED);
        mTempPaint.setStrokeWidth(20);

        // Converts dp sizes to px once here. The paddings give the scale range, so on a wider
        // screen the same dp values give scales closer to 1.
        mPeekViewRadius = PeekAndPopUtil.dip2px(context, 4);
        mDistanceToPullMark = PeekAndPopUtil.dip2px(context, 120);
        mPeekPaddingLeftAndRightMax = PeekAndPopUtil.dip2px(context,16);
        mPeekPaddingLeftAndRightMin = PeekAndPopUtil.dip2px(context,10);

        // Computed from mPeekPressure as it is at construction. reset recomputes it after
        // getForceTouchState may have changed mPeekPressure.
        mFallDownPressure = mPeekPressure - 0.15f;

    }

    /**
     * Makes the peek threshold equal to the confirm threshold that the superclass read, so a peek
     * opens at the same pressure that confirms.
     */
    @Override
    public void getForceTouchState() {
        super.getForceTouchState();
        mPeekPressure = mConfirmPressure;
    }

    /**
     * Starts a preview for a registered config. It returns true only when the feature is enabled,
     * the window is in a supported mode, the config is known, the confirm bitmap and rect are
     * present and the state is idle. On success the state is STATE_CONFIRM, touches are
     * intercepted, the child is hidden behind its snapshot and the confirm icon is drawn over it.
     */
    @Override
    public boolean startPeekAndPop(PeekAndPopHelper.PeekAndPopConfig config) {
        if (!mEnablePeekAndPop || config == null) {
            return false;
        }

        // The context must be an Activity, because it is cast here and again below.
        if (mConfigChanged || PeekAndPopUtil.isMoveWin(getContext()) || PeekAndPopUtil.isSplitmode((Activity) getContext()) || PeekAndPopUtil.isLandscapeMode(getContext())) {
            //导致系统配置发生变化的 已对config做好标记，在此处不起作用
            //进入moveWin 不响应
            //进入分屏不响应
            //横屏模式不响应
            return false;
        }

        // A config that differs from the current one must already have a listener in mListenerMap;
        // an unknown config is refused without changing state.
        if (config != mConfig) {
            if (!mListenerMap.containsKey(config)) {
                Log.i(TAG,
                        "该config 不能被找到，请传入一个之前已经创建过的config");
                return false;
            }
            mConfig = config;
        }

        mListener = mListenerMap.get(mConfig);

        Rect confirmRect = config.mConfirmRect;
        Bitmap confirmBitmap = config.mConfirmBitmap;

        // A start while another preview runs (state not idle) is also refused here, and
        // interception is dropped.
        if (confirmBitmap == null || confirmRect == null || confirmRect.isEmpty() || mState != STATE_IDLE) {
            Log.i(TAG,
                    "mConfirmDrawable 或者 mConfirmRect 为空！！ mConfirmDrawable = "
                            + mConfirmDrawable + " mConfirmRect = " + mConfirmRect);
            mInterceptTouchEvent = false;
            mState = STATE_IDLE;
            return false;
        }

        mState = STATE_CONFIRM;
        mChild = this.getChildAt(0);

        mConfirmDrawable = new BitmapDrawable(getResources(), confirmBitmap);
        mConfirmRect = confirmRect;
        mConfirmViewLocation[0] = mConfirmRect.left;
        mConfirmViewLocation[1] = mConfirmRect.top;
        mConfirmWidth = mConfirmRect.width();
        mConfirmHeight = mConfirmRect.height();

        // Rebuilds the seekable animations before anything draws in the confirm state.
        initAnim();

        // Pressure at the start of the gesture, kept as the baseline for the superclass.
        mInitPressure = mCurPressure;

        mInterceptTouchEvent = true;
        mPeekView = mConfig.mPeekView;
        // 设置peekview 为调用者设置的peekview

        if (mPeekView == null || mPeekView.get() == null) {
            // The config is read again on a later message-loop pass, so a peek view that the
            // config gains after this call is still hidden.
            post(new Runnable() {
                @Override
                public void run() {
                    mPeekView = mConfig.mPeekView;
                    if (mPeekView != null && mPeekView.get() != null) {
                        mPeekView.get().setVisibility(INVISIBLE);
                    }
                }
            });

        } else {
            mPeekView.get().setVisibility(INVISIBLE);
        }

        // Takes the config's Rect object itself, not a copy, so animating mPeekClipRect writes
        // into that same object.
        mPeekClipRect = mConfig.mPeekRect;

        // The previous snapshot's bitmap is recycled before it is replaced.
        if (mCaptureBackground != null)
            mCaptureBackground.getBitmap().recycle();

        // Snapshot of the first child at this layout's size. The child is hidden next, so only the
        // snapshot, scaled and blurred, shows behind the preview.
        mCaptureBackground = new BitmapDrawable(getResources(), createBitmapFromView(mChild));
        mCaptureScale = 1.0f;
        mCaptureBackground.setBounds(0, 0, getWidth(), getHeight());
        mChild.setVisibility(INVISIBLE);

        // -1 means no custom confirm background, so the library's confirm_bg is used.
        if (mConfig.mConfirmBgResId != -1) {
            mConfirmBackground = getResources()
                    .getDrawable(mConfig.mConfirmBgResId);
        } else {
            mConfirmBackground = getResources().getDrawable(
                    R.drawable.confirm_bg);
        }

        // Saved so reset can restore the host activity's orientation after a type-2 peek has
        // forced portrait.
        mOriginRequestedOrientation = ((Activity) getContext())
                .getRequestedOrientation();

        // A transparent ColorDrawable on the parent would show through once the snapshot shrinks,
        // so an opaque light fill is used for the duration. reset sets this layout back to
        // transparent.
        ViewParent parent = getParent();
        if (parent instanceof View) {
            Drawable drawable = ((View) parent).getBackground();
            if (drawable instanceof ColorDrawable
                    && ((ColorDrawable) drawable).getColor() == 0) {
                // 父布局背景为透明时设置默认背景色
                setBackgroundColor(0xfffafafa);
            }
        }

        return true;
    }

    /**
     * Registers on the application; the callbacks act only when the given activity's events arrive
     * while the peek is in a matching state.
     */
    private void registerActivityLifeCallback(Activity activity) {
        if (activity == null) {
            return;
        }
        if (mActivityLifecycleCallbacks != null) {
            unregisterActivityLifeCallback(activity);
        }
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                                                    Bundle outState) {
                // For type-1 peeks the fragment state is dropped from the saved bundle.
                if (outState != null && outState.containsKey("android:fragments") && mConfig != null && mConfig.mPeekType == 1) {
                    // 不保存 fragment 状态
                    outState.remove("android:fragments");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Keeps the smart-touch control hidden when the activity comes back during a peek.
                if (mState == STATE_PEEK) {
                    PeekAndPopUtil.hideSmartTouch(getContext(), true);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Shows the smart-touch control again and unbinds when the activity pauses
                // mid-peek.
                if (mState == STATE_PEEK) {
                    PeekAndPopUtil.hideSmartTouch(getContext(), false);
                    PeekAndPopUtil.unBindSmartTouchService(getContext());
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Finishes the type-2 peek activity if one is attached.
                cancelForActivityPeek();
            }

            @Override
            public void onActivityCreated(Activity activity,
                                          Bundle savedInstanceState) {

            }

        };
        activity.getApplication().registerActivityLifecycleCallbacks(
                mActivityLifecycleCallbacks);
    }

    /**
     * Safe to call twice; the second call sees a null field and returns.
     */
    private void unregisterActivityLifeCallback(Activity activity) {
        if (activity == null || mActivityLifecycleCallbacks == null) {
            return;
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(
                mActivityLifecycleCallbacks);
        mActivityLifecycleCallbacks = null;
    }

    /**
     * In a type-1 peek, regaining focus while the finger is still down cancels the preview. The
     * cancel is posted so it runs after focus handling completes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && mConfig != null && mConfig.mPeekType == 1 && mState == STATE_PEEK && !mHasTouchUp) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.cancel();
                    }
                    reset();
                }
            });
        }
    }

    /**
     * Builds the snapshot scale, blur and colour-filter animators. They are not started here:
     * animToPeek and animBackground seek them by fraction. Clearing first keeps repeated starts
     * from stacking old animators.
     */
    private void initAnim() {
        mAnimations.clear();
        PathInterpolator interpolator = new PathInterpolator(0.01f, 0f, 0.34f, 1.0f);

        // Runs 1.0 → 0.95, so seeking to 1 shrinks the snapshot and seeking back to 0 restores it.
        ValueAnimator captureScaleAnim = ValueAnimator.ofFloat(1.0f, mChildScale);

        captureScaleAnim.setInterpolator(interpolator);
        captureScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCaptureScale = (Float) animation.getAnimatedValue();
                invalidate();
            }

        });
        mAnimations.add(captureScaleAnim);

        ValueAnimator blurAnim = createBlurAnim(mStartBlurLevel,
                mEndBlurLevel, interpolator, ANIM_DURATION);
        mAnimations.add(blurAnim);

        ValueAnimator colorAnimator = createColorFilterAnim(0,
                mGLBlurDrawableColor, interpolator, ANIM_DURATION);
        mAnimations.add(colorAnimator);

    }

    /**
     * While an animation runs, every event except UP and CANCEL is consumed here, so drags cannot
     * disturb it. Before super sees an event, a peek-to-normal runnable posted by an earlier
     * release is removed, so at most one is pending.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (!mIsAnimation || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            removeCallbacks(mPeekToNormalRunnable);
            return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Tells the framework that alpha on this view needs no offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        // Both references start at the down point; mLastSlopMotionY changes afterwards only in
        // touch-slop steps.
        mLastMotionY = mLastSlopMotionY = event.getY();
        mHasMoved = false;
    }

    /**
     * Drives the gesture by state. In STATE_CONFIRM it opens the peek once pressure reaches
     * mPeekPressure. In STATE_PEEK it splits the drag offset into three bands: menu (below -60),
     * pull-to-mark (10 and above) and neutral, where scale follows pressure and a hard press can
     * pop. Both slop and last-position references update after the switch, so the branches see the
     * previous values.
     */
    @Override
    protected void onTouchMove(MotionEvent event) {
        mCurMotionY = event.getY();
        // Any move means the finger is down again, so the focus handlers treat the peek as held.
        mHasTouchUp = false;
        switch (mState) {
            case STATE_CONFIRM:
                // Below the threshold nothing changes and the state stays STATE_CONFIRM.
                if (mCurPressure >= mPeekPressure) {
                    if (mPeekView != null && mPeekView.get() != null) {
                        int peekType = mConfig.mPeekType;

                        // Starts blurring and seeking the background animations as the peek
                        // begins.
                        PeekAndPopUtil.boostPerformance();
                        initGLBlurDrawable();
                        animToPeek();

                        if (PeekAndPopUtil.hideSmartTouch(getContext(), true)) {
                            mSmartTouchIsShow = false;
                        }

                        View peekView = mPeekView.get();
                        // With no clip rect from the config, the whole peek view is shown.
                        if (mPeekClipRect == null || mPeekClipRect.isEmpty()) {
                            mPeekClipRect = new Rect();
                            mPeekClipRect.set(0, 0, peekView.getWidth(),
                                    peekView.getHeight());
                        }

                        MenuBuilder menuBuilder = mConfig.mMenuBuilder;
                        if (menuBuilder != null) {
                            // A menu is built only when the config carries a MenuBuilder.
                            // Otherwise any menu left from an earlier peek is removed.
                            mPeekMenuHelper = new PeekMenuHelper(getContext(),
                                    menuBuilder);
                            mPeekMenuHelper
                                    .setPeekMenuCallback(new PeekMenuHelper.PeekMenuCallback() {

                                        @Override
                                        public void onSubMenuSelected(
                                                PeekMenuHelper helper) {
                                            // A submenu takes over: its helper replaces the
                                            // current one and its items slide in via
                                            // replacePeekMenu.
                                            mPeekMenuHelper = helper;
                                            ListAdapter adapter = mPeekMenuHelper
                                                    .getAdapter();

                                            replacePeekMenu(adapter);
                                        }

                                        @Override
                                        public void onDestructCurMenu(
                                                AdapterView<?> parent, View view,
                                                int position, long id) {
                                            // Records that the peek was closed from the menu, for
                                            // usage stats.
                                            HashMap<String, String> properties = new HashMap<String, String>();
                                            properties.put(
                                                    "package_name",
                                                    mPackageName);
                                            properties
                                                    .put("close_peek",
                                                            "click_menu");
                                            buildUsageStats(
                                                    "force_touch_peek",
                                                    properties);
                                        }

                                        @Override
                                        public void onCloseCurMenu() {

                                        }
                                    });

                            ListAdapter adapter = mPeekMenuHelper.getAdapter();

                            // The list view is kept across peeks until reset removes it, and only
                            // the adapter changes.
                            if (mPeekMenu == null) {
                                mPeekMenu = initPeekMenu();
                            }
                            mPeekMenu.setAdapter(adapter);
                            // Measured with unspecified size, then pushed down by measured height
                            // times item count, which places it below the bottom edge where the
                            // frame loop can slide it up.
                            mPeekMenu.measure(0, 0);
                            mPeekMenu.setTranslationY(mPeekMenu.getMeasuredHeight() * adapter.getCount());
                        } else {
                            if (mPeekMenu != null) {
                                removeView(mPeekMenu);
                            }

                            mPeekMenu = null;
                            mPeekMenuHelper = null;
                        }

                        View pullrefresh = mConfig.mPullReresh;

                        if (pullrefresh != null) {
                            if (mPeekPullMark == null) {
                                mPeekPullMark = initPeekPullMark();
                            }

                            // The config's pull view is added into the host frame, so it must not
                            // already have a parent.
                            mPeekPullMark.addView(pullrefresh);

                            // The pull view must contain views with the platform ids checkbox and
                            // text1; the code below uses them without null checks.
                            mPeekPullMarkCheckbox = pullrefresh.findViewById(android.R.id.checkbox);
                            mPeekPullRefreshTextView = pullrefresh.findViewById(android.R.id.text1);

                            if (mConfig.mMarkToRead) {

                                mPeekPullMarkCheckbox.setButtonDrawable(R.drawable.peek_pull_to_mark_read);
                            } else {

                                mPeekPullMarkCheckbox.setButtonDrawable(R.drawable.peek_pull_to_mark_unread);
                            }

                        } else {
                            if (mPeekPullMark != null) {
                                removeView(mPeekPullMark);
                            }

                            mPeekPullMark = null;
                        }

                        // 获取到的 PeekView 必是存在的
                        if (peekType != 2) {
                            // A type-2 peek view belongs to the peek activity and stays hidden
                            // here; other types are made visible so they lay out and draw.
                            if (mPeekView.get() != null) {
                                peekView.setVisibility(VISIBLE);
                            }
                        }

                        // Removing before adding keeps one registration. On each pre-draw of the
                        // peek view, this layout invalidates so its drawn copy follows the view's
                        // changes.
                        peekView.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
                        peekView.getViewTreeObserver()
                                .addOnPreDrawListener(mOnPreDrawListener);
                        Activity activity = (Activity) getContext();

                        // 如果是Activity 转向竖屏 已进行Peek 动画
                        if (peekType == 2 && mActivity != null) {
                            // For type 2 the peek activity is forced to portrait, and the
                            // lifecycle callbacks watch that activity instead of the host.
                            activity = mActivity;
                            if (activity != null) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }

                        registerActivityLifeCallback(activity);
                        // dispatchDraw translates by these screen coordinates, so the copy lands
                        // where the peek view sits on screen.
                        peekView.getLocationOnScreen(mPeekViewLocation);
                        mPeekClipBgRect = new Rect(mPeekClipRect);

                        // 由于裁剪矩形不一定必从peekview 的左上角开始 因此需要对裁剪矩形进行整体偏移
                        mPeekClipBgRect.offset(mPeekViewLocation[0], mPeekViewLocation[1]);
                        // The scroll arrow is placed relative to the top of the on-screen clip
                        // rect.
                        if (mConfig.mHasVerticalScrollArrow) {
                            initPeekArrowView(mPeekClipBgRect.top);
                        }
                        mPeekClipPath = getPathFromRoundRect(mPeekClipRect, 50);

                        // Example: width 1080 with 48 px padding gives min = 984/1080 ≈ 0.911; 30
                        // px gives max ≈ 0.944. Scale then starts from the current pressure.
                        mPeekViewMinScale = (getWidth() - mPeekPaddingLeftAndRightMax * 2) * 1.0f / getWidth() * 1.0f;
                        mPeekViewMaxScale = (getWidth() - mPeekPaddingLeftAndRightMin * 2) * 1.0f / getWidth() * 1.0f;
                        mPeekViewScale = mCurPressure * (mPeekViewMaxScale - mPeekViewMinScale) + mPeekViewMinScale;

                        mState = STATE_CONFIRM_TO_PEEK;

                        setStatusBarTranslucent(true);

                        PathInterpolator interpolator = new PathInterpolator(0.0f, 0.16f, 0.0f, 1.0f);
                        // Grows the clip from the confirm rect to the peek rect and fades the peek
                        // view in, 210 ms.
                        AnimatorSet peekViewAnim = createPeekViewAnim(true, interpolator, 210);
                        mIsAnimation = true;
                        peekViewAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A type-2 peek stays in STATE_CONFIRM_TO_PEEK here; mEventHandler
                                // moves it to STATE_PEEK when the peek activity gains focus.
                                if (mConfig.mPeekType != 2) {
                                    mState = STATE_PEEK;
                                }
                                mIsAnimation = false;
                                if (mGLBlurDrawable != null) {
                                    mGLBlurDrawable
                                            .setRenderMode(2);
                                }
                            }
                        });
                        peekViewAnim.start();

                        if (isHapticFeedbackEnabled()) {
                            performHapticFeedback(mHapticFeedbackConstants);
                        }

                        // Drag offsets from now on are measured from this point, starting at zero.
                        mLastMotionY = mPeekMotionY = event.getY();
                        mPeekTranslationY = 0;
                        mReactForceTouch = true;
                        break;
                    }

                    // Reached only when pressure is high enough but there is no peek view; the
                    // state stays STATE_CONFIRM.
                    Log.e(TAG,
                            "can not peek!!!  mPeekView = " + mPeekView
                                    + " mPeekView.get() = "
                                    + (mPeekView != null ? mPeekView.get() : "null"));
                }
                break;

            case STATE_PEEK:
                if (mPeekView != null && mPeekView.get() != null) {
                    // Per-event finger delta. It accumulates into mPeekTranslationY so the peek
                    // view follows the finger.
                    float deltaY = mCurMotionY - mLastMotionY;

                    // With neither a menu nor a pull-to-mark view, dragging never moves the peek
                    // view, so the neutral band always applies.
                    if (mPeekMenu == null && mConfig.mPullReresh == null) {
                        mPeekTranslationY = 0;
                    } else {
                        mPeekTranslationY += deltaY;
                        updatePeekArrowView(mPeekTranslationY);
                    }

                    if (mPeekTranslationY < RANGE_OF_OVER_PRESS_UP) {

                        // On first entering the band, the scale eases to its minimum over 100 ms
                        // and stops tracking pressure.
                        if (mReactForceTouch) {
                            ValueAnimator animator = ValueAnimator.ofFloat(mPeekViewScale, mPeekViewMinScale);
                            animator.setDuration(100);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mPeekViewScale = (Float) animation.getAnimatedValue();
                                    invalidate();
                                }
                            });
                            mReactForceTouch = false;
                            animator.start();
                        }

                        // Direction is judged against mLastSlopMotionY, which moves only after a
                        // touch-slop step, so jitter does not toggle the menu.
                        if (mCurMotionY <= mLastSlopMotionY) {
                            mMenuShow = true;
                        } else {
                            mMenuShow = false;
                        }

                        // Made visible the first time the menu band is entered; the frame loop
                        // then slides it toward getTargetPosition.
                        if (mPeekMenu != null) {
                            if (mPeekMenu.getVisibility() == View.INVISIBLE) {
                                mPeekMenu.setVisibility(VISIBLE);
                            }

                            scheduleMoveMenuView();
                        }
                    } else if (mPeekTranslationY >= RANGE_OF_OVER_PRESS_DOWN) {
                        // Same one-shot ease to minimum scale as in the menu band.
                        if (mReactForceTouch) {
                            ValueAnimator animator = ValueAnimator.ofFloat(mPeekViewScale, mPeekViewMinScale);
                            animator.setDuration(100);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mPeekViewScale = (Float) animation.getAnimatedValue();
                                    invalidate();
                                }
                            });
                            mReactForceTouch = false;
                            animator.start();
                        }

                        // Dragging down past the slop reference while the menu shows starts
                        // sliding it away.
                        if (mCurMotionY > mLastSlopMotionY && mMenuShow) {
                            mMenuShow = false;
                            scheduleMoveMenuView();
                        }

                        if (mPeekPullMark != null) {
                            if (mPeekPullMark.getVisibility() == INVISIBLE) {
                                mPeekPullMark.setVisibility(VISIBLE);
                            }

                            // Passes only the distance past the band edge, so the mark starts
                            // moving from zero at translation 10.
                            float deltaTranslationY = mPeekTranslationY - RANGE_OF_OVER_PRESS_DOWN;
                            updatePeekPullMark(deltaTranslationY);
                        }

                    } else {

                        // Neutral band: scale follows pressure again, and pop is checked.
                        float lastPeekViewScale = mPeekViewScale;

                        mPeekViewScale = mCurPressure * (mPeekViewMaxScale - mPeekViewMinScale) + mPeekViewMinScale;

                        if (mPeekArrowView != null) {
                            // Shifts the arrow by the drag offset minus how far the
                            // pressure-driven scale moves the clip top, so the arrow keeps pace
                            // with the scaled view.
                            updatePeekArrowView(mPeekTranslationY - (mPeekViewScale - mPeekViewMinScale) * mPeekClipBgRect.top);
                        }

                        // Coming back from a drag band, the scale eases from the band value to the
                        // pressure value over 100 ms instead of jumping.
                        if (!mReactForceTouch) {
                            ValueAnimator animator = ValueAnimator.ofFloat(lastPeekViewScale, mPeekViewScale);
                            animator.setDuration(100);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mPeekViewScale = (Float) animation.getAnimatedValue();
                                    postInvalidate();
                                }
                            });
                            mReactForceTouch = true;
                            animator.start();
                        }

                        // 压力先回落到 mFallDownPressure 以下，再次加压才能 POP
                        if (mCurPressure > mPeekPressure + UP_DOWN_PRESSURE_DELTA) {
                            // Example with mPeekPressure 0.5: pressing past 0.6 raises this to
                            // 0.6, so a dip to 0.59 sets mCanPop and a push back over 0.6 pops.
                            // Without that first push the dip must go below 0.35.
                            mFallDownPressure = mPeekPressure + UP_DOWN_PRESSURE_DELTA;
                        }


                        if (mCurPressure < mFallDownPressure) {
                           mCanPop = true;
                        }

                        // Pop needs the config to allow it, pressure over mPeekPressure + 0.1, and
                        // an earlier dip; the initial press that opened the peek cannot pop by
                        // itself.
                        if (!mConfig.mDisablePop && mCurPressure > mPeekPressure + UP_DOWN_PRESSURE_DELTA && mCanPop) {
                            animToPop();
                        }

                        if (mPeekPullMark != null) {
                            // Keeps the pull mark hidden above the top while in the neutral band.
                            updatePeekPullMark(0);
                        }
                    }

                    // Redraws even when only pressure changed, since scale is read in
                    // dispatchDraw.
                    postInvalidate();
                }

                break;
            default:
                break;
        }

        // mLastSlopMotionY advances only in touch-slop steps. mHasMoved records that the finger moved
        // far enough to rule out a tap.
        if (Math.abs(mCurMotionY - mLastSlopMotionY) >= mTouchSlop) {
            mLastSlopMotionY = mCurMotionY;
            mHasMoved = true;
        }

        // Set after the switch, so the next event's delta is measured from here.
        mLastMotionY = mCurMotionY;
    }

    @Override
    protected void onTouchCancel(MotionEvent event) {
        super.onTouchCancel(event);
    }

    /**
     * Closes, settles or completes the gesture depending on state and on the drag band at release.
     */
    @Override
    protected void onTouchUp(MotionEvent event) {
        mHasTouchUp = true;

        switch (mState) {
            case STATE_CONFIRM:
                // Released before peek pressure: the preview is dropped without any closing
                // animation.
                if (mListener != null) {
                    mListener.cancel();
                }

                if (mActivity != null) {
                    activityConvertFromTranslucent(mActivity);
                }

                reset();
                break;
            case STATE_CONFIRM_TO_PEEK:
                // Released during the 210 ms open animation: closing waits 260 ms so it starts
                // after opening ends. onTouchEvent removes this runnable on a later UP or CANCEL.
                postDelayed(mPeekToNormalRunnable, 260);
                break;

            case STATE_PEEK:

                // The same three bands as in onTouchMove.
                if (mPeekTranslationY < RANGE_OF_OVER_PRESS_UP) {
                    // With the menu up, the peek view settles above it instead of closing.
                    if (mMenuShow && mPeekMenu != null) {

                        float delta = 0;
                        // Example: height 2000, menu 600, gap 40 → 1360 px free above the menu. A
                        // clip 800 high exceeds 680, so with bottom 1500 the delta is -140,
                        // putting the bottom at 1360. A clip 400 high centred at 1000 gets delta
                        // 0, unless its half-height plus the screen centre crosses the menu top
                        // minus the gap.
                        float avaDistance = getHeight() - mPeekMenu.getHeight() - mDistanceBetweenPeekViewAndMenu;
                        float peekClipHeight = mPeekClipBgRect.height();
                        if (peekClipHeight > avaDistance / 2) {

                            // 将 PeekView 底部移到菜单上方
                            delta = -(mPeekClipBgRect.bottom - avaDistance);
                        } else {
                            delta = -(mPeekClipBgRect.centerY() - getHeight() / 2);
                            if (getHeight() / 2 + peekClipHeight / 2 > mPeekMenu.getTop() - mDistanceBetweenPeekViewAndMenu) {
                                delta = -(mPeekClipBgRect.bottom - avaDistance);
                            }
                        }

                        // If the view is already in place, a release without movement counts as a
                        // tap and closes the peek; a moved release leaves it open.
                        if (mPeekTranslationY != delta) {
                            ValueAnimator peekViewAnim = animTranslatePeekView(mPeekTranslationY, delta, 150);
                            peekViewAnim.start();
                        } else {

                            if (!mHasMoved) {
                                animToNormal();
                            }
                        }
                    } else {
                        animPeekToNormal();
                    }

                } else if (mPeekTranslationY >= RANGE_OF_OVER_PRESS_DOWN && mPeekPullMark != null) {

                    // The mark box is checked only when the drag passed mDistanceToPullMark. The
                    // peek view slides off the bottom while the mark moves to the vertical centre,
                    // then the background fades out and the mark fades 150 ms after that pair
                    // ends.
                    if (mPeekPullMarkCheckbox.isChecked()) {
                        float delta = getHeight() - mPeekClipBgRect.top;
                        ValueAnimator peekViewAnim = animTranslatePeekView(mPeekTranslationY, delta, 240);
                        delta = getHeight() / 2 - mPeekPullMark.getHeight() / 2;

                        final ObjectAnimator peekPullMarkTranslation = ObjectAnimator.ofFloat(mPeekPullMark, View.TRANSLATION_Y, delta);
                        peekPullMarkTranslation.setDuration(240);

                        // Set before the animations, so dispatchDraw uses layer alpha and the
                        // lower branches of onTouchMove stop applying.
                        mState = STATE_PEEK_TO_IDLE;
                        final AnimatorSet animBg = animBackground(1.0f);
                        animBg.setStartDelay(150);
                        animBg.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (mListener != null) {
                                    mListener.cancel();
                                }
                                if (mActivity != null) {
                                    activityConvertFromTranslucent(mActivity);
                                }

                                reset();
                            }
                        });

                        final ObjectAnimator peekPullMarkAlpha = ObjectAnimator.ofFloat(mPeekPullMark, View.ALPHA, 1.0f, 0.0f);
                        peekPullMarkAlpha.setStartDelay(150);
                        peekPullMarkAlpha.setDuration(100);

                        mIsAnimation = true;
                        AnimatorSet animators = new AnimatorSet();
                        animators.playTogether(peekViewAnim, peekPullMarkTranslation);
                        animators.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animBg.start();
                                peekPullMarkAlpha.start();
                            }
                        });
                        animators.start();
                        // The listener hears of the mark at release, before the closing animations
                        // end.
                        if (mListener != null) {
                            mListener.onPulldownViewChanged();
                        }

                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put("package_name",
                                mPackageName);
                        properties.put("close_peek",
                                "pull_mark");
                        buildUsageStats(
                                "force_touch_peek",
                                properties);
                    } else {
                        // Not far enough: the peek view returns to zero and the mark slides back
                        // above the top, then the peek closes normally.
                        float delta = 0;
                        ValueAnimator peekViewAnim = animTranslatePeekView(mPeekTranslationY, delta, 200);
                        delta = -mPeekPullMark.getHeight();
                        ObjectAnimator peekPullMarkTranslation = ObjectAnimator.ofFloat(mPeekPullMark, View.TRANSLATION_Y, delta);
                        peekPullMarkTranslation.setDuration(200);

                        mIsAnimation = true;

                        AnimatorSet animators = new AnimatorSet();
                        animators.playTogether(peekViewAnim, peekPullMarkTranslation);
                        animators.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animPeekToNormal();
                            }
                        });
                        animators.start();
                    }
                } else {
                    // Neutral band at release closes the peek.
                    animPeekToNormal();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draw order: snapshot and blur first, then the children, then in peek states the peek view
     * copy on top. In idle only the children draw.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        if(mState != STATE_IDLE){
            // The snapshot is scaled about the layout centre by the animated mCaptureScale.
            if (mCaptureBackground != null) {
                canvas.save();
                canvas.scale(mCaptureScale, mCaptureScale,
                        getWidth() / 2,
                        getHeight() / 2);
                mCaptureBackground.draw(canvas);
                canvas.restore();
            }

            if (mGLBlurDrawable != null) {
                mGLBlurDrawable.draw(canvas);
            }
        }

        switch (mState) {
            case STATE_IDLE:
                super.dispatchDraw(canvas);
                break;
            // Confirm state: the child is hidden, so its snapshot shows, with the confirm
            // background and icon drawn at the confirm rect.
            case STATE_CONFIRM:
                super.dispatchDraw(canvas);

                canvas.save();
                if (mConfirmDrawable != null) {
                    // 画view 背景
                    mConfirmBackground.setBounds(mConfirmRect);
                    mConfirmBackground.setAlpha(255);
                    mConfirmBackground.draw(canvas);

                    // 画view 对应的 图标
                    mConfirmDrawable.setBounds(mConfirmRect);
                    mConfirmDrawable.setAlpha(255);
                    mConfirmDrawable.draw(canvas);
                }
                canvas.restore();
                break;

            case STATE_CONFIRM_TO_PEEK:
            case STATE_PEEK:
            case STATE_PEEK_TO_IDLE:
                super.dispatchDraw(canvas);
                if (mPeekView != null && mPeekView.get() != null) {
                    // Full opacity in STATE_PEEK; during the open and close transitions the peek
                    // view is drawn through a layer at mPeekViewAlpha.
                    if (mState != STATE_CONFIRM_TO_PEEK && mState != STATE_PEEK_TO_IDLE) {
                        canvas.save();
                    } else {
                        canvas.saveLayerAlpha(0, 0, getWidth(),
                                getHeight(), (int) (mPeekViewAlpha * 255),
                                Canvas.ALL_SAVE_FLAG);
                    }

                    // Moves to the peek view's screen position plus the drag offset, scales about
                    // the clip centre and clips to a rounded rect, so only the clipped part of the
                    // peek view shows.
                    canvas.translate(mPeekViewLocation[0], mPeekViewLocation[1] + mPeekTranslationY);
                    canvas.scale(mPeekViewScale, mPeekViewScale,
                            mPeekClipRect.centerX(),
                            mPeekClipRect.centerY());
                    canvas.clipPath(getPathFromRoundRect(mPeekClipRect,
                            mPeekViewRadius));

                    mPeekView.get().draw(canvas);
                    canvas.restore();
                }
                break;
            case STATE_POP:
                super.dispatchDraw(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * Posted from onTouchUp when release comes during the open animation.
     */
    private Runnable mPeekToNormalRunnable = new Runnable() {
        @Override
        public void run() {
            animPeekToNormal();
        }
    };

    private ValueAnimator createViewScaleAnim(View view, float scaleXBegin,
                                              float scaleXEnd, float scaleYBegin, float scaleYEnd,
                                              TimeInterpolator interpolator, int duration) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(
                View.SCALE_X,
                scaleXBegin, scaleXEnd);

        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(
                View.SCALE_Y,
                scaleYBegin, scaleYEnd);

        ValueAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                scaleX, scaleY);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.setDuration(duration);

        return valueAnimator;
    }

    /**
     * Animates the clip between the confirm rect, moved into peek-view coordinates, and the peek
     * rect, together with the alpha 0 ↔ 1. Example: confirm rect at (100, 500) with the peek view
     * at (0, 300) starts the clip at (100, 200). When open is false the same pair runs backward.
     */
    private AnimatorSet createPeekViewAnim(final boolean open,
                                           TimeInterpolator interpolator, int duration) {
        Rect begin = new Rect(mConfirmRect);
        begin.offset(-mPeekViewLocation[0], -mPeekViewLocation[1]);
        Rect end = new Rect(mPeekClipRect);

        ValueAnimator clipRectAnim = null;
        if (open) {
            clipRectAnim = ValueAnimator.ofObject(new RectEvaluator(), begin,
                    end);
        } else {
            clipRectAnim = ValueAnimator.ofObject(new RectEvaluator(), end,
                    begin);
        }
        clipRectAnim
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Writes into the existing mPeekClipRect object each frame instead of
                        // replacing it.
                        mPeekClipRect.set((Rect) animation.getAnimatedValue());
                        invalidate();
                    }
                });

        float beginAlpha = 0;
        float endAlpha = 1;
        if (open) {
            beginAlpha = 0;
            endAlpha = 1;
        } else {
            beginAlpha = 1;
            endAlpha = 0;
        }

        ValueAnimator alphaAnim = ValueAnimator.ofFloat(beginAlpha, endAlpha);

        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPeekViewAlpha = (Float) animation.getAnimatedValue();
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Applied to the set, so both child animators use the same curve and duration.
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        set.playTogether(clipRectAnim, alphaAnim);
        set.setDuration(duration);

        return set;
    }

    /**
     * Renders the view into a bitmap of this layout's size, keeping the view's own scale about the
     * layout centre. It returns null when the view is null.
     */
    private Bitmap createBitmapFromView(View view) {
        if (view != null) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.scale(view.getScaleX(), view.getScaleY(),
                    getWidth() / 2, getHeight() / 2);
            view.draw(canvas);
            canvas.restore();
            // Detaches the bitmap from the canvas before returning it.
            canvas.setBitmap(null);
            return bitmap;
        }

        return null;
    }

    /**
     * Each call adds a new list view at the bottom centre, hidden. Callers keep track of it and
     * reset removes it.
     */
    private SlideSelectListView initPeekMenu() {
        SlideSelectListView listView = new SlideSelectListView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = 0;
        addView(listView, params);

        listView.setVisibility(INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Assumes the adapter is a BaseAdapter; disabled items ignore clicks.
                BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
                if (!adapter.isEnabled(position)) {
                    // 不响应不可用的菜单项
                    return;
                }

                boolean handle = false;

                if (mPeekMenuHelper != null) {
                    handle = mPeekMenuHelper.onItemClick(parent, view,
                            position, id);
                }

                // Unless the helper handles the click (a submenu takes the menu's place), the close
                // animation runs and the listener gets the click at its end.
                if (!handle) {
                    animToClickPeekMenu(parent, view, position, id);
                }
            }

        });
        return listView;
    }

    /**
     * Adds a hidden frame at the top centre for the pull-to-mark view.
     */
    private FrameLayout initPeekPullMark() {
        final FrameLayout frameLayout = new FrameLayout(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = 0;
        addView(frameLayout, params);

        frameLayout.setVisibility(INVISIBLE);

        // Posted because the height is only known after layout; the shift puts the frame fully
        // above the top edge.
        frameLayout.post(new Runnable() {

            @Override
            public void run() {
                frameLayout.setTranslationY(-frameLayout.getHeight());
            }
        });


        return frameLayout;
    }


    /**
     * Moves the mark down by the drag distance from fully hidden and switches box and text at
     * mDistanceToPullMark. Example: mark height 150 and drag 60 give translation -90, so 60 px
     * show.
     */
    private void updatePeekPullMark(float deltaTranslationY) {
        float delta = deltaTranslationY - mPeekPullMark.getHeight();

        mPeekPullMark.setTranslationY(delta);
        if (deltaTranslationY >= mDistanceToPullMark) {
            mPeekPullMarkCheckbox.setChecked(true);
            if (mConfig.mMarkToRead) {
                mPeekPullRefreshTextView.setText(R.string.has_mark_read);
            } else {
                mPeekPullRefreshTextView.setText(R.string.has_mark_unread);
            }
        } else {
            mPeekPullMarkCheckbox.setChecked(false);
            if (mConfig.mMarkToRead) {
                mPeekPullRefreshTextView.setText(R.string.pull_to_mark_read);
            } else {
                mPeekPullRefreshTextView.setText(R.string.pull_to_mark_unread);
            }
        }

        // At zero drag the mark sits fully above the top, so it is hidden until the next drag into
        // the band.
        if (mPeekPullMark.getTranslationY() <= -mPeekPullMark.getHeight()){
            mPeekPullMark.setVisibility(INVISIBLE);
        }
    }

    /**
     * Places a scroll arrow 30dp (2 × 15dp) above the peek clip's top and fades it in on its first
     * pre-draw.
     */
    private void initPeekArrowView(int topMargin) {
        mPeekArrowView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        mPeekArrowView.setImageDrawable(getResources().getDrawable(R.drawable.peek_arrow));
        params.topMargin = topMargin - PeekAndPopUtil.dip2px(getContext(), 15) * 2;
        mPeekArrowView.setVisibility(View.INVISIBLE);
        addView(mPeekArrowView, params);

        mPeekArrowView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The arrow may already be gone if reset ran before the first draw.
                if (mPeekArrowView == null) {
                    return true;
                }

                // Removed first, so the fade-in starts one time only.
                mPeekArrowView.getViewTreeObserver().removeOnPreDrawListener(this);

                ObjectAnimator animator = ObjectAnimator.ofFloat(mPeekArrowView, "alpha", 0.0f, 1.0f);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(160);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mPeekArrowView != null)
                            mPeekArrowView.setVisibility(View.VISIBLE);
                    }
                });

                animator.start();

                return true;
            }
        });
    }

    /**
     * Moves the arrow with the peek view. Past 30dp of drag it fades out; back inside it fades in.
     * Visibility flips at the end of each fade.
     */
    private void updatePeekArrowView(float deltaTranslationY) {
        if (mPeekArrowView == null) {
            return;
        }

        mPeekArrowView.setTranslationY(deltaTranslationY);
        if (Math.abs(deltaTranslationY) >= PeekAndPopUtil.dip2px(getContext(), 30)) {
            if (mPeekArrowView.getVisibility() == View.VISIBLE) {
                startPeekArrowViewAnim(1.0f, 0.0f, 160);
            }
        } else {
            if (mPeekArrowView.getVisibility() == View.INVISIBLE) {
                startPeekArrowViewAnim(0.0f, 1.0f, 160);
            }
        }
    }

    /**
     * Start alpha 1 means a fade-out, so the arrow becomes invisible at the end; otherwise
     * visible.
     */
    private void startPeekArrowViewAnim(final float startAlpha, float endAlpha, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mPeekArrowView, "alpha", startAlpha, endAlpha);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mPeekArrowView == null)
                    return;

                if (startAlpha == 1.0f){
                    mPeekArrowView.setVisibility(View.INVISIBLE);
                }else {
                    mPeekArrowView.setVisibility(View.VISIBLE);
                }
            }
        });
        animator.start();
    }

    /**
     * Returns an unstarted set that seeks the background animations from initValue back to 0 over
     * 249 ms, undoing the blur and snapshot shrink. mIsAnimation is set at once, before the caller
     * starts the set.
     */
    private AnimatorSet animBackground(final float initValue) {

        mIsAnimation = true;
        ValueAnimator animator = ValueAnimator.ofFloat(initValue, 0);
        animator.setDuration(249);
        if (mGLBlurDrawable != null) {
            mGLBlurDrawable.setRenderMode(0);
        }

        PathInterpolator interpolator = new PathInterpolator(0.01f, 0.0f, 0.12f, 1.0f);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                seekAnimations(fraction);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        return animatorSet;
    }

    /**
     * Hands the peek view to the listener's pop, logs it, gives haptic feedback and resets at
     * once; no closing animation runs here.
     */
    private void animToPop() {
        if (mListener != null && mPeekView != null) {
            // Called even when the referenced view is gone, in which case pop receives null.
            mListener.pop(mPeekView.get());

            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("package_name",
                    mPackageName);
            properties
                    .put("close_peek",
                            "enter_pop");
            buildUsageStats("force_touch_peek",
                    properties);
        }

        if (isHapticFeedbackEnabled()) {
            performHapticFeedback(mHapticFeedbackConstants);
        }

        // reset() clears mActivity before the delay runs, so the runnable keeps its own reference.
        final Activity activity = mActivity;
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (activity != null) {
                    activityConvertFromTranslucent(activity);
                }
            }
        }, 100);

        // The host's translucent switch happens 100 ms later, after reset has cleared its own
        // state.
        reset();
    }

    /**
     * Closes after a menu tap: the peek view slides up by its bottom edge, off the top, and the
     * menu slides down by its height, while the background fades. The listener gets the click,
     * then cancel.
     */
    private void animToClickPeekMenu(final AdapterView<?> parent,
                                     final View view, final int position, final long id) {
        ValueAnimator peekviewTranslateY = animTranslatePeekView(mPeekTranslationY, -mPeekClipBgRect.bottom, 200);
        ObjectAnimator peekMenuTranslateY = ObjectAnimator.ofFloat(mPeekMenu, View.TRANSLATION_Y, 0, mPeekMenu.getHeight());

        mState = STATE_PEEK_TO_IDLE;
        AnimatorSet animator = animBackground(1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        // The 240 ms set duration overrides the durations of all three children.
        animatorSet.setDuration(240);
        animatorSet.playTogether(peekviewTranslateY, peekMenuTranslateY, animator);

        mIsAnimation = true;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 必须先调用onPeekMenuItemClick 再cancel
                if (mListener != null) {
                    mListener.onPeekMenuItemClick(parent, view, position, id);
                    mListener.cancel();
                }

                if (mActivity != null) {
                    activityConvertFromTranslucent(mActivity);
                }

                reset();
                mIsAnimation = false;
            }
        });
        animatorSet.start();
    }

    /**
     * Closes the preview. A dragged view first slides back to zero over 150 ms; then the clip
     * shrinks to the confirm rect and fades while the background fades, and the background's end
     * runs cancel and reset.
     */
    private void animPeekToNormal() {

        if (mPeekArrowView != null) {
            mPeekArrowView.setVisibility(INVISIBLE);
        }

        PathInterpolator interpolator = new PathInterpolator(0.11f, 0.0f, 0.12f, 1.0f);
        final AnimatorSet peekViewAnim = createPeekViewAnim(false, interpolator, 249);
        mState = STATE_PEEK_TO_IDLE;
        final AnimatorSet animatorSet = animBackground(1.0f);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.cancel();
                }
                if (mActivity != null) {
                    activityConvertFromTranslucent(mActivity);
                }

                reset();
            }
        });
        mIsAnimation = true;

        // Opening and background play together only once the view is back at zero, so the clip
        // shrinks from where the peek rect started.
        if (mPeekTranslationY != 0) {
            ValueAnimator translateY = animTranslatePeekView(mPeekTranslationY, 0, 150);
            translateY.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    peekViewAnim.start();
                    animatorSet.start();
                }
            });
            translateY.start();
        } else {
            peekViewAnim.start();
            animatorSet.start();
        }


        // Logged when the close starts, not when it ends.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("package_name",
                mPackageName);
        properties.put("close_peek",
                "exit_peek");
        buildUsageStats("force_touch_peek",
                properties);

    }

    /**
     * Seeks the background animations from 0.2 to 1 over 249 ms with deceleration, so the blur and
     * shrink start partway in.
     */
    private void animToPeek() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.2f, 1);
        animator.setDuration(249);

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                seekAnimations(fraction);
            }
        });
        animator.start();
    }

    /**
     * Acts only in STATE_PEEK. It closes the preview and slides a fully shown menu (translation 0)
     * back down. The frame loop is stopped so it does not fight that slide.
     */
    @Override
    protected void animToNormal() {

        if (mState == STATE_PEEK) {
            animPeekToNormal();

            if (mPeekMenu != null && mPeekMenu.getTranslationY() == 0) {
                ObjectAnimator peekMenuTranslateY = ObjectAnimator.ofFloat(mPeekMenu, View.TRANSLATION_Y, 0, mPeekMenu.getHeight());
                peekMenuTranslateY.setDuration(150);
                peekMenuTranslateY.start();
            }
            unScheduleMoveMenuView();

            // Marks the finger as up, so the focus handlers do not cancel the closing.
            mHasTouchUp = true;
        }
    }

    /**
     * Returns an unstarted animator that drives mPeekTranslationY, which dispatchDraw reads.
     */
    private ValueAnimator animTranslatePeekView(float start, float end,
                                                int duration) {

        ValueAnimator translateY = ValueAnimator.ofFloat(start, end);
        translateY.setDuration(duration);
        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPeekTranslationY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        return translateY;
    }

    /**
     * Swaps in a submenu. A new list is added, and once it has a height the old list slides down,
     * then the new one slides up while the peek view moves so it sits above the new menu. A null
     * adapter leaves the current menu.
     */
    private void replacePeekMenu(ListAdapter adapter) {
        if (adapter == null) {
            return;
        }

        mTempPeekMenu = initPeekMenu();
        mTempPeekMenu.setAdapter(adapter);
        mTempPeekMenu.setVisibility(View.VISIBLE);

        // Stops the frame loop, which would otherwise move the old menu during the swap.
        unScheduleMoveMenuView();

        mTempPeekMenu.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        mTempPeekMenu.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        // Both animators need measured heights, so they are built in the first
                        // pre-draw.
                        ObjectAnimator animatorDisappear = ObjectAnimator.ofFloat(mPeekMenu, View.TRANSLATION_Y, 0, mPeekMenu.getHeight());
                        ObjectAnimator animatorAppear = ObjectAnimator.ofFloat(mTempPeekMenu, View.TRANSLATION_Y, mTempPeekMenu.getHeight(), 0);

                        AnimatorSet peekMenuAnim = new AnimatorSet();
                        peekMenuAnim.playSequentially(animatorDisappear,
                                animatorAppear);
                        peekMenuAnim.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The old list leaves the hierarchy and the new one takes its
                                // field only when the swap ends.
                                removeView(mPeekMenu);
                                mPeekMenu = mTempPeekMenu;
                            }
                        });

                        // Same placement rule as a menu-band release, using the new menu's height
                        // but the old menu's top.
                        float delta = 0;
                        float avaDistance = getHeight() - mTempPeekMenu.getHeight() - mDistanceBetweenPeekViewAndMenu;
                        float peekClipHeight = mPeekClipBgRect.height();
                        if (peekClipHeight > avaDistance / 2) {
                            delta = -(mPeekClipBgRect.bottom - avaDistance);
                        } else {
                            delta = -(mPeekClipBgRect.centerY() - getHeight() / 2);
                            if (getHeight() / 2 + peekClipHeight / 2 > mPeekMenu.getTop() - mDistanceBetweenPeekViewAndMenu) {
                                delta = -(mPeekClipBgRect.bottom - avaDistance);
                            }
                        }

                        ValueAnimator translateY = animTranslatePeekView(mPeekTranslationY, delta, 200);

                        // Set below the bottom before this frame draws, so the new menu does not
                        // flash at its final place.
                        mTempPeekMenu.setTranslationY(mTempPeekMenu.getHeight());
                        mIsAnimation = true;

                        AnimatorSet animatorSet = new AnimatorSet();
                        // Applies 220 ms to the sequential pair and the move; the sequential pair
                        // therefore takes 440 ms in total.
                        animatorSet.setDuration(220);
                        animatorSet.playTogether(peekMenuAnim, translateY);
                        animatorSet
                                .addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mIsAnimation = false;
                                    }
                                });
                        animatorSet.start();

                        return true;
                    }
                });
    }

    /**
     * Ends a preview. Menus, marks, arrow, confirm bitmap and seekable animations are removed at
     * once. The rest (lifecycle callbacks, type-2 activity restore, config reset, snapshot
     * recycle, child visibility, orientation and the switch to STATE_IDLE) runs on a posted
     * runnable. Until it runs, the state is not idle, so startPeekAndPop refuses a new start.
     */
    private void reset() {

        // Recomputed from the current mPeekPressure, which getForceTouchState may have changed
        // since construction.
        mFallDownPressure = mPeekPressure - 0.15f;

        // The confirm bitmap is recycled here; startPeekAndPop wraps the config's bitmap each
        // time, so the config must supply a fresh one for the next preview.
        if (mConfirmDrawable != null) {
            mConfirmDrawable.getBitmap().recycle();
            mConfirmDrawable = null;
        }

        mAnimations.clear();

        if (mPeekMenu != null) {
            removeView(mPeekMenu);
            mPeekMenu = null;
        }

        if (mPeekPullMark != null) {
            removeView(mPeekPullMark);
            mPeekPullMark = null;
        }

        if (mPeekArrowView != null) {
            removeView(mPeekArrowView);
            mPeekArrowView = null;
        }

        // Shows the smart-touch control again only if this layout hid it.
        if (!mSmartTouchIsShow) {
            PeekAndPopUtil.hideSmartTouch(getContext(), false);
        }
        mInterceptTouchEvent = false;
        PeekAndPopUtil.unBindSmartTouchService(getContext());

        mCanPop = false;

        postDelayed(new Runnable() {

            @Override
            public void run() {
                // The peek view is shown again unless the state has returned to STATE_PEEK by the
                // time this runs.
                if ((mState != STATE_PEEK)
                        && mPeekView != null && mPeekView.get() != null) {

                    mPeekView.get().setVisibility(VISIBLE);
                }
                if (mPeekView != null && mPeekView.get() != null) {
                    mPeekView.get().getViewTreeObserver()
                            .removeOnPreDrawListener(mOnPreDrawListener);
                }

                if (mConfig != null) {

                    int peekType = mConfig.mPeekType;

                    // The callbacks were registered on mActivity for a type-2 peek that has one and
                    // on this layout's activity otherwise.
                    if (peekType == 1 || mActivity == null) {
                        unregisterActivityLifeCallback((Activity) getContext());
                    } else {
                        unregisterActivityLifeCallback(mActivity);
                    }
                    // Restores a type-2 peek activity: full alpha, its own orientation, and its
                    // content moved out of the DispatchLayout back into the decor view.
                    if (mActivity != null && peekType == 2) {
                        final ViewGroup decorView = (ViewGroup) mActivity
                                .getWindow().getDecorView();

                        decorView.setAlpha(1);
                        mActivity.setRequestedOrientation(mNewActivityRequestedOrientation);
                        int childCount = decorView.getChildCount();

                        if (childCount > 0) {
                            View child = decorView.getChildAt(0);
                            if (child instanceof DispatchLayout) {
                                DispatchLayout l = (DispatchLayout) child;
                                l.setTouchEventHandler(null);
                                child = l.getChildAt(0);
                                // 先从 DispatchLayout 中移除，再放回 decorView
                                l.removeView(child);
                                decorView.removeView(l);
                                decorView.addView(child);
                            }
                        }

                        mActivity = null;
                        mActivityLifecycleCallbacks = null;
                    }

                    // Clears the config's per-preview data after the activity is restored.
                    mConfig.reset();
                }
                setStatusBarTranslucent(false);
                mGLBlurDrawable = null;
                // Relies on mChild from the last startPeekAndPop; the snapshot bitmap is then
                // recycled.
                mChild.setVisibility(VISIBLE);
                if (mCaptureBackground != null) {
                    mCaptureBackground.getBitmap().recycle();
                    mCaptureBackground = null;
                }
                mCaptureScale = 1.0f;
                postInvalidate();

                ((Activity) getContext())
                        .setRequestedOrientation(mOriginRequestedOrientation);
                // Set last, so every check of STATE_IDLE happens after cleanup.
                mState = STATE_IDLE;
            }
        }, 0);

        // The rest runs synchronously, so a touch arriving before the posted runnable already sees
        // no animation and no menu loop.
        unScheduleMoveMenuView();

        mIsAnimation = false;
        mHasMoved = false;
        mHasTouchUp = false;
        setBackgroundColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * Builds a new path per call; dispatchDraw calls it each frame with the current clip rect.
     */
    Path getPathFromRoundRect(Rect rect, float radius) {
        Path path = new Path();

        path.addRoundRect(rect.left, rect.top, rect.right, rect.bottom, radius, radius, Path.Direction.CCW);

        return path;
    }

    /**
     * Posts at most one frame callback; repeat calls before the frame are ignored.
     */
    void scheduleMoveMenuView() {
        if (!mMoveScheduled) {
            mMoveScheduled = true;
            mChoreographer.postFrameCallback(mMoveMenuViewRunnable);
        }
    }

    /**
     * Removes any pending callback and allows the next schedule to post again.
     */
    void unScheduleMoveMenuView() {
        mChoreographer.removeFrameCallback(mMoveMenuViewRunnable);
        mMoveScheduled = false;
    }

    /**
     * @return 菜单的目标 translationY
     */
    private float getTargetPosition() {

        // Distance from the scaled peek view's bottom to the layout's bottom. Scaling about the
        // centre lifts the bottom by height × (1 − scale) / 2. Example: height 2000, bottom 1500,
        // translation -100, clip 800, scale 0.9 → bottom 1360, distance 640. A 600 px menu then
        // targets max(600 − 640 + 40, 0) = 0, fully shown; an 800 px menu targets 200.
        mCurrentPeekViewBottom = getHeight() - (mPeekClipBgRect.bottom + mPeekTranslationY - mPeekClipBgRect.height() * (1 - mPeekViewScale) * 0.5f);

        float target;
        if (mMenuShow) {
            target = Math.max(mPeekMenu.getHeight() - mCurrentPeekViewBottom + mDistanceBetweenPeekViewAndMenu, 0);
        } else {
            target = mPeekMenu.getHeight();
        }

        return target;
    }

    /**
     * 按固定步长移动 mPeekMenu 的 translationY
     *
     * @return 是否需要在下一帧继续移动
     */

    private boolean moveMenuViewRunnable() {
        // Cleared first, so the doFrame callback can post again when this returns true.
        mMoveScheduled = false;
        if (mPeekMenu == null) {
            unScheduleMoveMenuView();
            return false;
        }

        float targetPosition = getTargetPosition();

        // Showing: the menu moves up 40 px per frame, then snaps to the target. It keeps returning
        // true at the target, so the loop tracks a target that moves with drag and scale for as
        // long as the menu shows.
        if (mMenuShow) {
            if (mPeekMenu.getTranslationY() - mMenuMoveRate > targetPosition) {
                mPeekMenu.setTranslationY(mPeekMenu.getTranslationY()
                        - mMenuMoveRate);
                return true;
            } else {
                if (mPeekMenu.getTranslationY() != targetPosition) {
                    mPeekMenu.setTranslationY(targetPosition);
                    return true;
                } else {
                    return true;
                }
            }
        } else {
            //考虑到一直向下移动且开始位置不在底部 这里得考虑 View 高度的极值

            if (mPeekMenu.getTranslationY() + mMenuMoveRate < targetPosition) {
                // Hiding: each step moves down 40 px but never above the spot that keeps the gap
                // to the peek view. Once within a step of the target, the menu snaps to its full
                // height and the loop stops.
                float delta = Math.max(mPeekMenu.getHeight() - mCurrentPeekViewBottom + mDistanceBetweenPeekViewAndMenu, mPeekMenu.getTranslationY() + mMenuMoveRate);
                mPeekMenu.setTranslationY(delta);
                return true;
            } else {
                mPeekMenu.setTranslationY(mPeekMenu.getHeight());
                return false;
            }
        }
    }

    /**
     * Called by a type-2 peek activity once its view is ready. Returns false when no type-2
     * preview is running. It relies on mConfig being set whenever the state is not idle. If
     * interception has already ended, the activity is finished instead.
     */
    public boolean notifyActivityPeekReady(Activity activity, PeekAndPopHelper.PeekAndPopConfig config) {
        if (mState == STATE_IDLE || mConfig.mPeekType != 2) {
            return false;
        }
        if (activity == null || config == null) {
            return false;
        }

        mActivity = activity;
        // Saved before the window turns translucent; activityConvertFromTranslucent restores it.
        mDefaultFormat = mActivity.getWindow().getAttributes().format;
        if (!mInterceptTouchEvent) {
            // 调用时机不对，跳过
            cancelForActivityPeek();
            return false;
        }

        activityConvertToTranslucent(mActivity);

        mPeekView = config.mPeekView;
        mPeekClipRect = config.mPeekRect;

        if (mActivity != null) {
            // 用 DispatchLayout 包裹透明 activity 的内容，由本布局处理其 touch 事件
            ViewGroup decorView = (ViewGroup) mActivity.getWindow()
                    .getDecorView();
            // The activity's own drawing is hidden; this layout draws its peek view instead.
            decorView.setAlpha(0);

            int childCount = decorView.getChildCount();

            // Wraps only when the decor has a single child, and reuses an existing wrapper. The
            // wrapper routes touches to mEventHandler, which feeds them to this layout.
            if (childCount == 1) {
                View child = decorView.getChildAt(0);
                if (!(child instanceof DispatchLayout)) {
                    decorView.removeView(child);
                    DispatchLayout dispatchLayout = new DispatchLayout(mActivity);
                    dispatchLayout.addView(child);
                    decorView.addView(dispatchLayout);
                    child = dispatchLayout;
                }
                DispatchLayout l = (DispatchLayout) child;
                l.setTouchEventHandler(mEventHandler);
                mNewActivityRequestedOrientation = mActivity.getRequestedOrientation();
            }
        }

        return true;
    }

    /**
     * Finishes an attached type-2 peek activity with no transition and forgets it. Other peek
     * types are unaffected.
     */
    public void cancelForActivityPeek() {
        if (mConfig != null && mConfig.mPeekType == 2
                && mActivity != null) {

            unregisterActivityLifeCallback(mActivity);
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
            mActivity = null;

        }
    }

    /**
     * Back closes an open peek; in other states animToNormal does nothing.
     */
    @Override
    protected void onKeyBack(KeyEvent event) {
        animToNormal();
    }

    private void activityConvertToTranslucent(Activity activity) {
        PeekAndPopUtil.convertToTranslucent(activity);
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    private void activityConvertFromTranslucent(Activity activity) {
        PeekAndPopUtil.convertFromTranslucent(activity);
        activity.getWindow().setFormat(mDefaultFormat);
    }

    /**
     * Returns true so the peek view's draw goes ahead; the invalidate makes this layout redraw its
     * copy too.
     */
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            invalidate();
            return true;
        }
    };

    private PeekAndPopHelper.EventHandler mEventHandler = new PeekAndPopHelper.EventHandler() {
        @Override
        public boolean onTouch(MotionEvent event) {
            // Touches from the peek activity enter this layout's normal dispatch, so onTouchMove
            // and onTouchUp handle them as local touches.
            return dispatchTouchEvent(event);
        }

        @Override
        public void onDetachedFromWindow() {
            // Closes the peek if the peek activity's content detaches after release while this
            // window has focus.
            if (mHasTouchUp && hasWindowFocus()) {
                animToNormal();
            }
        }

        @Override
        public void onWindowFocusChanged(final boolean hasFocus) {
            // The peek activity regaining focus while the finger is still down cancels the
            // preview. Losing focus during a peek restores the status bar.
            if (mState == STATE_PEEK) {
                if (hasFocus) {
                    setStatusBarTranslucent(true);
                    if (!mHasTouchUp) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.cancel();
                                }
                                if (mActivity != null) {
                                    activityConvertFromTranslucent(mActivity);
                                }

                                reset();
                            }
                        });
                    }
                } else {
                    setStatusBarTranslucent(false);
                }
            }
            // Completes a type-2 opening, which onTouchMove left in STATE_CONFIRM_TO_PEEK.
            if (mState == STATE_CONFIRM_TO_PEEK && hasFocus) {
                mState = STATE_PEEK;
            }
        }

        @Override
        public boolean onInterceptWindowSystemUiVisiblityChanged() {
            // Returns true only while the peek is opening or open.
            if (mState == STATE_CONFIRM_TO_PEEK || mState == STATE_PEEK) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Adds this layout's drawing state to the superclass dump: scales, alpha, clip rects, child
     * visibility, peek location and drag offset.
     */
    @Override
    public void dumpInner(String prefix, FileDescriptor fd, PrintWriter writer,
                          String[] args) {
        super.dumpInner(prefix, fd, writer, args);

        writer.print(prefix);
        writer.print(" AppPeekAndPopLayout ");
        writer.print(Integer.toHexString(System.identityHashCode(this)));
        writer.println(" State:");

        String innerPrefix = prefix + "  ";
        writer.print(innerPrefix);
        writer.print(" mCaptureScale = ");
        writer.println(mCaptureScale);
        writer.print(innerPrefix);
        writer.print(" mPeekViewAlpha = ");
        writer.println(mPeekViewAlpha);
        writer.print(innerPrefix);
        writer.print(" mPeekViewScale = ");
        writer.println(mPeekViewScale);
        if (mPeekClipRect != null) {
            writer.print(innerPrefix);
            writer.print(" mPeekClipRect = ");
            writer.println(mPeekClipRect.toShortString());
            writer.print(innerPrefix);
            writer.print(" mPeekClipBgRect = ");
            writer.println(mPeekClipBgRect.toShortString());
        }
        if (mChild != null) {
            writer.print(innerPrefix);
            writer.print(" mChild.Visibility =  ");

            writer.println(mChild.getVisibility());
        }
        if (mPeekViewLocation != null) {
            writer.print(innerPrefix);
            writer.print(" mPeekViewLocation =  ");
            writer.println(mPeekViewLocation[0] + " " + mPeekViewLocation[1]);
        }
        writer.print(innerPrefix);
        writer.print(" mPeekTranslationY =  ");

        writer.println(mPeekTranslationY);
    }
}
