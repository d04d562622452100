/*
 * Stand-in for the platform's GL blur renderer, which is not rebuilt: a plain Drawable that keeps
 * the values it is given and draws its bounds in the colour filter's colour.
 */
package com.meizu.common.renderer.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class GLBlurDrawable extends Drawable {
    private final Paint mPaint = new Paint();
    private boolean mForce;
    private float mScale = 1.0f;
    private float mBlurLevel;
    private int mRenderMode;

    public GLBlurDrawable(boolean force) {
        mForce = force;
    }

    public void setColorFilter(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setForce(boolean force) {
        mForce = force;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public void setBlurLevel(float blurLevel) {
        mBlurLevel = blurLevel;
        invalidateSelf();
    }

    public float getBlurLevel() {
        return mBlurLevel;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
