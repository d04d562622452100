/*
 * A FrameLayout base for a pressure-driven peek-and-pop gesture. Source views are registered with
 * a config and a listener, and a touch listener on each source starts the gesture once a touch
 * reaches the confirm pressure while the layout is idle. From then on the layout intercepts the
 * stream and routes events to overridable onTouchDown/Move/Cancel/Up hooks, or forwards them to
 * the peek menu when a press lands inside it. Subclasses drive the visual stages through mState
 * and a shared list of ValueAnimators, which can all be moved to one point, with helpers for
 * confirm-rect scaling, blur level and blur color. A secure setting switches the feature and picks
 * the confirm pressure from a system string array, a content observer keeps both current while the
 * layout is attached, and orientation or window-size changes suspend the feature.
 */
package com.meizu.forcetouch.PeekAndPop;

import android.animation.RectEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.meizu.common.renderer.drawable.GLBlurDrawable;
import com.meizu.common.renderer.effect.GLRenderManager;
import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopConfig;
import com.meizu.forcetouch.PeekAndPop.PeekAndPopHelper.PeekAndPopListener;
import com.meizu.forcetouch.R;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbsPeekAndPopLayout extends FrameLayout {
	protected static final String TAG = "AbsPeekAndPopLayout";
	protected static final boolean DEBUG = false;
	/**
	 * Gesture stages kept in mState. This class only reads mState: STATE_IDLE gates the start of a
	 * gesture and the capture of the back key, and STATE_PEEK gates status-bar handling on focus
	 * changes.
	 */
	protected static final int STATE_IDLE = -1;
	protected static final int STATE_CONFIRM = 0;
	protected static final int STATE_CONFIRM_TO_PEEK = 1;
	protected static final int STATE_PEEK_TO_CONFIRM = 2;
	protected static final int STATE_PEEK = 3;
	protected static final int STATE_PEEK_TO_IDLE = 4;
	protected static final int STATE_POP = 5;

	/**
	 * A touch resolves in two steps, view to config and then config to listener. Two views that
	 * share one config therefore share whichever listener was registered last for that config.
	 */
	protected ArrayMap<View, PeekAndPopConfig> mConfigMap;
	protected ArrayMap<PeekAndPopConfig, PeekAndPopListener> mListenerMap;
	/**
	 * seekAnimations sets every animator in this list to the same fraction, so adding an animator
	 * here ties it to that shared progress.
	 */
	protected List<ValueAnimator> mAnimations = new ArrayList<>();

	/**
	 * Feature switch read from the secure setting. It stays false when the setting keys cannot be
	 * read, and then every touch path falls through to normal view handling.
	 */
	protected boolean mEnablePeekAndPop;

	protected PeekAndPopConfig mConfig;
	protected PeekAndPopListener mListener;
	protected int mState = STATE_IDLE;
	protected int mConfirmHeight, mConfirmWidth;
	protected BitmapDrawable mConfirmDrawable;
	/**
	 * Held weakly so this layout does not keep the peek view alive; get() may return null.
	 */
	protected WeakReference<View> mPeekView;
	protected Drawable mConfirmBackground;
	protected float mCurPressure;

	protected int mTouchSlop;
	protected View mChild;
	protected boolean mInterceptTouchEvent = false;
	/**
	 * Thresholds are compared against MotionEvent pressure values. getForceTouchState and the
	 * observer replace mConfirmPressure from the settings level array, and the observer also
	 * copies it into mPeekPressure.
	 */
	protected float mConfirmPressure = 0.3f, mPeekPressure = 0.5f, mPopPressure = 0.7f;
	protected int[] mConfirmViewLocation = new int[2];
	protected GLBlurDrawable mGLBlurDrawable;
	protected int mGLBlurDrawableColor = 0x26000000;
	protected Paint mConfirmPaint;
	protected Rect mConfirmRect;

	protected ListAdapter mAdapter;
	protected SlideSelectListView mPeekMenu;
	protected int mStatusBarHeight;
	protected boolean mConfigChanged;
	protected boolean mIsAnimation = false;

	protected int mOriginRequestedOrientation;
	private int mOriginWinParamsFlags = -1;
	protected float mStartBlurLevel = 0,mMidBlurLevel = 0.25f,mEndBlurLevel = 0.5f;
	protected int mHapticFeedbackConstants;
	protected float mInitPressure;
	private float mInitMotionX, mInitMotionY;
	protected String mPackageName;
	/**
	 * True for the current gesture when its down event landed inside the peek menu. Events are
	 * then forwarded to the menu, and onTouchEvent consumes them without running the hooks.
	 */
	protected boolean mDispatchTouchEventToMenu;
	protected boolean mPopPeekMenu;
	protected boolean mHasForceTouched;
	/**
	 * Set when a source's touch listener has started the gesture, or on a down while the peek menu
	 * is shown; every other down clears it.
	 */
	private boolean mStartForcePress;
	
	private String mKeySwitchInSettingsProvider;
	private String mKeyForceTouchLevelIndexInSettingsProvider;
	private String[] mForceTouchLevels;

	private Uri mSwitchUri;	//uri of peek and pop switch in settingsprovider
	private Uri mForceTouchLevelUri;	//uri of force touch level index in settingsprovider
	private ContentResolver mResolver;
	protected Activity mActivity;
	

	/**
	 * Built with a Handler on the constructing thread, so onChange runs there. It tells the two
	 * URIs apart: the switch URI re-reads the on/off flag, and the level URI re-reads the index
	 * (default 1), parsing that entry of mForceTouchLevels into both the confirm and the peek
	 * pressure. For example, index 2 parses the third string of the array.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange, Uri uri) {
			int index;
			if (uri.equals(mSwitchUri)) {
				mEnablePeekAndPop = android.provider.Settings.Secure.getInt(mResolver,
						mKeySwitchInSettingsProvider, 0) == 1;
			} else if (uri.equals(mForceTouchLevelUri)) {
				index = android.provider.Settings.Secure.getInt(mResolver,
						mKeyForceTouchLevelIndexInSettingsProvider, 1);
				mConfirmPressure = Float.parseFloat(mForceTouchLevels[index]);
				mPeekPressure = mConfirmPressure;
			}
		}
	};

	/**
	 * Passes a titled key/value event to the UsageStatsUtils instance for this context.
	 */
	protected void buildUsageStats(String title, Map<String, String> map) {
		UsageStatsUtils.getInstance(getContext()).onLog(title, map);
	}

	/**
	 * Passes the click to the current listener if there is one, then logs a usage event saying the
	 * peek closed through a menu click. The event is logged even when no listener is set.
	 */
	protected OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mListener != null) {
				mListener.onPeekMenuItemClick(parent, view, position, id);
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("package_name", mPackageName);
			map.put("close_peek", "click_menu");
			buildUsageStats("force_touch_peek", map);
		}
	};

	public AbsPeekAndPopLayout(Context context) {
		super(context);

		mConfirmPaint = new Paint();
		mConfirmPaint.setAntiAlias(true);
		mConfirmPaint.setDither(true);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();

		if (mConfirmBackground == null) {
			mConfirmBackground = getResources().getDrawable(
					R.drawable.confirm_bg);
		}

		// Settings must be read here, before any touch arrives, because the touch paths check
		// mEnablePeekAndPop and mConfirmPressure.
		getForceTouchState();
		mStatusBarHeight = PeekAndPopUtil.getStatusBarHeight(getContext());

		mPackageName = context.getPackageName();

		// CLOCK_TICK is the fallback. The reflection below replaces it only when that platform
		// field exists, and any failure just logs and keeps CLOCK_TICK.
		mHapticFeedbackConstants = HapticFeedbackConstants.CLOCK_TICK;
		try {
			Field hapticFeedbackConstantsField = HapticFeedbackConstants.class
					.getDeclaredField("FLYME_KEYBOARD_NORMAL_KEY_BIG_CASE");
			mHapticFeedbackConstants = (int) hapticFeedbackConstantsField
					.get(null);
		} catch (Exception e) {
			Log.e(TAG, "get HapticFeedbackConstants fail", e);
		}
		GLRenderManager.getInstance().initialize(getContext());
	}

	/**
	 * A null source, config or listener makes the call do nothing. Registering a view or config
	 * again replaces its entry in place. The source is made clickable and given a new touch
	 * listener, which replaces any it had, since a view holds one OnTouchListener.
	 */
	void setPeekAndPopListener(final View source, final PeekAndPopConfig config,
			final PeekAndPopListener listener) {
		if (source == null || config == null || listener == null) {
			return;
		}
		if (mConfigMap == null) {
			mConfigMap = new ArrayMap<>();
		}
		if (mConfigMap.containsKey(source)) {
			int index = mConfigMap.indexOfKey(source);
			mConfigMap.setValueAt(index, config);
		} else {
			mConfigMap.put(source, config);
		}

		if (mListenerMap == null) {
			mListenerMap = new ArrayMap<>();
		}
		if (mListenerMap.containsKey(config)) {
			int index = mListenerMap.indexOfKey(config);
			mListenerMap.setValueAt(index, listener);
		} else {
			mListenerMap.put(config, listener);
		}

		source.setClickable(true);
		source.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch is left to the source's own handling while the feature is off, while a
				// configuration change has suspended it, or while the window is in move, split or
				// landscape mode.
				if (!mEnablePeekAndPop || mConfigChanged || PeekAndPopUtil.isMoveWin(getContext()) || PeekAndPopUtil.isSplitmode((Activity)getContext())
						|| PeekAndPopUtil.isLandscapeMode(getContext())) {
					return false;
				}

				// PeekAndPopUtil decides whether this event reaches the confirm threshold. A
				// gesture starts only from STATE_IDLE, so a second source cannot start one while
				// another is active.
				boolean reachedConfirmPressure = PeekAndPopUtil.dispatchTouchEvent(event, source.getContext(), mConfirmPressure);
				if (!reachedConfirmPressure || mState != STATE_IDLE) {
					return false;
				}

				mConfig = mConfigMap.get(v);
				mListener = mListenerMap.get(mConfig);

				if (mConfig == null || mListener == null) {
					Log.i(TAG, "mConfig = " + mConfig + " mListener = " + mListener);
					return false;
				}

				// Any bitmap of the previous confirm snapshot is recycled before the new gesture
				// is offered to the listener.
				if (mConfirmDrawable != null) {
					mConfirmDrawable.getBitmap().recycle();
					mConfirmDrawable = null;
				}

				// The listener can refuse through peek(), and only if it agrees is the subclass
				// asked to start. Returning true consumes the event, so the source's own
				// onTouchEvent does not also handle it as a click.
				boolean peek = mListener.peek(event, mConfig);
				boolean start = false;
				if (peek) {
					start = startPeekAndPop(mConfig);
				}
				mStartForcePress = start;
				return start;
			}
		});
	}

    /**
     * This runs before the children and onInterceptTouchEvent, and records the pressure of every
     * event when the feature is active. On a down it resets the per-gesture flags. While the peek
     * menu is shown it forces interception of the whole gesture and notes whether the press began
     * inside the menu.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
    	
    	if(!mEnablePeekAndPop) {
    		return super.dispatchTouchEvent(ev);
    	}
    	
        if (mConfigChanged || PeekAndPopUtil.isMoveWin(getContext())) {
            return super.dispatchTouchEvent(ev);
        }
        
        mCurPressure = ev.getPressure();
        
        final int action = ev.getAction();
        
        float x = ev.getX();
        float y = ev.getY();
        
        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	mInitMotionX = x;
	            mInitMotionY = y;

	            mStartForcePress = false;
	            mInterceptTouchEvent = false;
				mDispatchTouchEventToMenu = false;
				if (mPopPeekMenu) {
					mStartForcePress = true;
					mInterceptTouchEvent = true;
					// forbidden click outside to pop peek, here handles action down
					Rect rect = new Rect();
					mPeekMenu.getHitRect(rect);
					// getHitRect gives the menu bounds in this layout's coordinates, the same
					// space as x and y here.
					if (rect.contains((int) x, (int) y)) {
						// path the down event to menu
						mDispatchTouchEventToMenu = true;
					}
				}          
	            break;
        	default:
        		break;
        }
        // Events meant for the menu are shifted by its left and top so it gets its own
        // coordinates. For example, with the menu at left 40 and top 300, a touch at (100, 420)
        // arrives as (60, 120). The same shifted event then goes on to super.dispatchTouchEvent.
        if (mDispatchTouchEventToMenu && mPeekMenu != null) {
			float dx = -mPeekMenu.getLeft();
			float dy = -mPeekMenu.getTop();

			ev.offsetLocation(dx, dy);
			mPeekMenu.dispatchTouchEvent(ev);
		}
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Takes the stream from the children only when mInterceptTouchEvent is set and nothing has
    	// suspended the feature. Intercepted events then arrive at onTouchEvent.
    	if(mInterceptTouchEvent && mEnablePeekAndPop && !mConfigChanged && !PeekAndPopUtil.isMoveWin(getContext())) {
    	    mCurPressure = ev.getPressure();
    		return true;
    	}else {
    		return super.onInterceptTouchEvent(ev);
    	}
    }

	/**
	 * Always returns true, so this layout keeps getting the rest of the gesture. getAction is not
	 * masked, so pointer actions that carry an index fall into default and are ignored.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		mCurPressure = event.getPressure();
		if (mDispatchTouchEventToMenu) {
			return true;
		}
		
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				onTouchCancel(event);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp(event);
				break;
				default:
					break;
		}
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// While any stage other than idle is active, Back key events are consumed and passed to
		// onKeyBack instead of reaching the activity.
		if (mState != STATE_IDLE && keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyBack(event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Empty hooks for subclasses, called from onTouchEvent once this layout owns the gesture.
	 */
	protected void onTouchDown(MotionEvent event) {}

	protected void onTouchMove(MotionEvent event) {}

	protected void onTouchCancel(MotionEvent event) {}

	protected void onTouchUp(MotionEvent event) {}
	
	protected void onKeyBack(KeyEvent event) {}

	/**
	 * Called from a source's touch listener after its listener agreed to peek. The result becomes
	 * the touch listener's return value and mStartForcePress.
	 */
	public abstract boolean startPeekAndPop(PeekAndPopConfig config);

	/**
	 * Sets each animator to the same fraction without playing it, then redraws so the new confirm
	 * rect and blur values show.
	 */
	protected void seekAnimations(float seekFraction) {
		for (ValueAnimator animator : mAnimations) {
			animator.setCurrentFraction(seekFraction);
		}
		invalidate();
	}

	/**
	 * Builds two rects centred on mConfirmRect by insetting each side by half of the width and
	 * height the scale removes. For example, a 200x100 rect at scale 0.9 is inset by 10 and 5,
	 * giving 180x90; a scale above 1 gives a negative inset and a larger rect. Each frame replaces
	 * mConfirmRect, so a later call scales from whatever rect is current at that time.
	 */
	protected ValueAnimator createConfirmDrawableScaleAnim(float startScale,
			float endScale, TimeInterpolator ti, int duration) {
		Rect startScaleRect =  new Rect(mConfirmRect);
		startScaleRect.inset((int)(mConfirmRect.width() * (1.0f - startScale) * 0.5f),
				(int)(mConfirmRect.height() * (1.0f - startScale) * 0.5f));

		Rect endScaleRect = new Rect(mConfirmRect);
		endScaleRect.inset((int)(mConfirmRect.width() * (1.0f - endScale) * 0.5f),
				(int)(mConfirmRect.height() * (1.0f - endScale) * 0.5f));

		@SuppressWarnings("unchecked")
		ValueAnimator animator = ValueAnimator.ofObject(new RectEvaluator(), startScaleRect, endScaleRect);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mConfirmRect = (Rect) animation.getAnimatedValue();
				invalidate();
			}
		});

		if (ti != null) {
			animator.setInterpolator(ti);
		}
		animator.setDuration(duration);
		return animator;
	}

	/**
	 * Each frame sets the blur level on mGLBlurDrawable. Frames are skipped until
	 * initGLBlurDrawable has created it, and a null interpolator keeps the animator's default.
	 */
	protected ValueAnimator createBlurAnim(float startBlur, float endBlur, TimeInterpolator ti, int duration) {
		ValueAnimator animator = ValueAnimator.ofFloat(startBlur, endBlur);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float blurLevel = (float) animation.getAnimatedValue();
				if (mGLBlurDrawable != null) {
					mGLBlurDrawable.setBlurLevel(blurLevel);
				}
			}
		});

		if (ti != null) {
			animator.setInterpolator(ti);
		}
		animator.setDuration(duration);
		return animator;
	}

	protected ValueAnimator createColorFilterAnim(int startColor,
			int endColor, TimeInterpolator ti, int duration) {
		// ofArgb blends the alpha, red, green and blue channels separately between the two colors.
		ValueAnimator animator = ValueAnimator.ofArgb(startColor, endColor);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int color = (int) animation.getAnimatedValue();
				if (mGLBlurDrawable != null) {
					mGLBlurDrawable.setColorFilter(color);
				}
			}
		});

		if (ti != null) {
			animator.setInterpolator(ti);
		}
		animator.setDuration(duration);
		return animator;
	}

	protected abstract void animToNormal();

	/**
	 * The drawable is created once and reused. Its bounds are set from the layout's size at the
	 * first call and are not updated afterwards.
	 */
	protected void initGLBlurDrawable() {
		if (mGLBlurDrawable != null) {
			return;
		}
		mGLBlurDrawable = new GLBlurDrawable(true);
		mGLBlurDrawable.setColorFilter(0x00000000);
		mGLBlurDrawable.setForce(true);
		mGLBlurDrawable.setScale(0.4f);
		mGLBlurDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;

		// Requires the layout's context to be an Activity, as the touch listener's cast does.
		Activity activity = (Activity)getContext();

		if (orientation == Configuration.ORIENTATION_LANDSCAPE ||
				orientation == Configuration.ORIENTATION_UNDEFINED) {
			// A landscape or undefined orientation suspends the feature. If a gesture is active,
			// the activity is forced back to portrait.
			mConfigChanged = true;
			if (mState != STATE_IDLE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int activityWidth = dm.widthPixels;
		int activityHeight = dm.heightPixels;

		// Converts the configured dp size to pixels. For example, at density 3 a size of 360x616
		// dp is 1080x1848 px; with a 72 px status bar that matches a 1080x1920 display, so the
		// feature resumes.
		float vw = newConfig.screenWidthDp * dm.density;
		float vh = newConfig.screenHeightDp * dm.density;

		// the window no longer fills the display below the status bar
		if (vw != activityWidth || vh + mStatusBarHeight != activityHeight) {
			mConfigChanged = true;
		} else {
			mConfigChanged = false;
		}
	}

	/**
	 * Reads the setting key names by reflection. If the class or either field is absent, the
	 * feature stays off and the URIs and resolver are never set, which also keeps the observer
	 * unregistered.
	 */
	public void getForceTouchState() {
		// control whether peek&pop feature is enabled or not in settingsprovider
		try {
			Class<?> settingSecureClass = Class.forName("android.provider.MzSettings$Secure");

			Field field = settingSecureClass.getDeclaredField("MZ_FORCE_TOUCH_SWITCH");
			mKeySwitchInSettingsProvider = (String) field.get(null);

			field = settingSecureClass.getDeclaredField("MZ_FORCE_TOUCH_LEVEL_INDEX");
			mKeyForceTouchLevelIndexInSettingsProvider = (String) field.get(null);
		} catch (ClassNotFoundException e) {
			mEnablePeekAndPop = false;
			Log.i(TAG, "  " + e.toString());
			return;
		} catch (NoSuchFieldException e) {
			mEnablePeekAndPop = false;
			Log.i(TAG, "  " + e.toString());
			return;
		} catch (IllegalAccessException e) {
			mEnablePeekAndPop = false;
			Log.i(TAG, "  " + e.toString());
			return;
		}

		mSwitchUri = android.provider.Settings.Secure.getUriFor(mKeySwitchInSettingsProvider);
		mForceTouchLevelUri = android.provider.Settings.Secure.getUriFor(mKeyForceTouchLevelIndexInSettingsProvider);
		mResolver = getContext().getContentResolver();

		// The pressure levels come from a system string-array resource looked up by name. The
		// switch defaults to 0 (off) and the level index to 1, which selects the second string.
		Resources r = Resources.getSystem();
		int resourceId = r.getIdentifier("config_force_touch_levels", "array", "flyme");
		if (resourceId != 0) {
			mForceTouchLevels = r.getStringArray(resourceId);				
		}
		mEnablePeekAndPop = android.provider.Settings.Secure.getInt(mResolver,
				mKeySwitchInSettingsProvider, 0) == 1;		
		int index = android.provider.Settings.Secure.getInt(mResolver, mKeyForceTouchLevelIndexInSettingsProvider, 1);
		mConfirmPressure = Float.parseFloat(mForceTouchLevels[index]);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration depends on getForceTouchState having set mResolver. Detach unregisters the
		// one observer from both URIs in a single call.
		if (mResolver != null && mObserver != null) {
			mResolver.registerContentObserver(mSwitchUri, false, mObserver);
			mResolver.registerContentObserver(mForceTouchLevelUri, false, mObserver);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mResolver != null) {
			mResolver.unregisterContentObserver(mObserver);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Status bar translucency follows window focus only during STATE_PEEK. Gaining focus turns
		// it on and losing focus turns it off.
		if (mState != STATE_PEEK) {
			return;
		}
		if (hasWindowFocus) {
			setStatusBarTranslucent(true);
		} else {
			setStatusBarTranslucent(false);
		}
	}

	/**
	 * Empty hook for subclasses, called on focus changes during STATE_PEEK.
	 */
	protected void setStatusBarTranslucent(boolean translucent) {
			
	}

	/**
	 * Prints a debug snapshot of the gesture state, indented two spaces past prefix. The peek view
	 * is printed only when the reference is set, and its visibility only while the view is still
	 * referenced.
	 */
	public void dumpInner(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.print(prefix); writer.print(" AbsPeekAndPopLayout ");
		writer.print(Integer.toHexString(System.identityHashCode(this)));
		writer.println(" State:");	
		String innerPrefix = prefix + "  ";
		writer.print(innerPrefix); writer.print(" mEnablePeekAndPop = "); writer.println(mEnablePeekAndPop);
		writer.print(innerPrefix); writer.print(" mConfirmPressure =");writer.println(mConfirmPressure);
		writer.print(innerPrefix); writer.print(" mPeekPressure = "); writer.println(mPeekPressure);	
		writer.print(innerPrefix); writer.print(" mState = "); writer.println(mState);
		writer.print(innerPrefix); writer.print(" mInterceptTouchEvent ="); writer.println(mInterceptTouchEvent);
		writer.print(innerPrefix); writer.print(" mCurPressure = "); writer.println(mCurPressure);
		writer.print(innerPrefix); writer.print(" mConfig : "); writer.println(mConfig);
		writer.print(innerPrefix); writer.print(" mConfirmWidth = "); writer.println(mConfirmWidth);
		writer.print(innerPrefix); writer.print(" mConfirmHeight = "); writer.println(mConfirmHeight);
		writer.print(innerPrefix); writer.print(" mConfirmViewLocation[0] = "); writer.println(mConfirmViewLocation[0]);
		writer.print(innerPrefix); writer.print(" mConfirmViewLocation[1] = "); writer.println(mConfirmViewLocation[1]);	
		writer.print(innerPrefix); writer.print(" mConfigChanged = "); writer.println(mConfigChanged);
		writer.print(innerPrefix); writer.print(" isMoveWin = "); writer.println(PeekAndPopUtil.isMoveWin(getContext()));
		writer.print(innerPrefix); writer.print(" mIsAnimation = "); writer.println(mIsAnimation);
		if(mPeekView!=null){
		    writer.print(innerPrefix); writer.print(" mPeekView = "); writer.println(mPeekView.get());
            if(mPeekView.get()!=null){
                writer.print(innerPrefix); writer.print(" peekview visibility =  "); writer.println(mPeekView.get().getVisibility());           
            }           
		}

	}
}
