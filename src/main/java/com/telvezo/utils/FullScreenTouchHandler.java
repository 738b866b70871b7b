package com.telvezo.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * This class extends OnTouchListener and redefines behavior to make
 * Touch/OnClick detection reliable on fullscreen widgets.
 * <p/>
 * You must implement {@code onBeforeTouchEvent} and {@code onRealTouchEvent}
 * <p/>
 * - {@code onBeforeTouchEvent} gets called before FullScreenTouchHandler tests it
 * - {@code onRealTouchEvent} only gets called when a touch gesture is detected and
 * the touch either did not move or stayed inside mTouchRadius.
 */
public abstract class FullScreenTouchHandler implements android.view.View.OnTouchListener {

    /**
     * Gets called on each touch event, before the gesture is evaluated.
     */
    abstract public void onBeforeTouchEvent(View view, MotionEvent event);

    /**
     * Gets called only if the touch conditions are respected. view.isPressed() is ignored
     * in this case, so this is more a intent to launch here.
     */
    abstract public void onRealTouchEvent(View view);


    private float mTouchX, mTouchY = 0;
    private boolean mTouchMove = false;
    private boolean mIsTouchInProgress = false;
    private int mTouchRadius = 5;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onBeforeTouchEvent(v, event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                mIsTouchInProgress = true;
                mTouchX = event.getX();
                mTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                final float nX = Math.abs(event.getX() - mTouchX);
                final float nY = Math.abs(event.getY() - mTouchY);
                if (!mTouchMove || (nX < mTouchRadius && nY < mTouchRadius))
                    onRealTouchEvent(v);
                mTouchMove = false;
                mIsTouchInProgress = false;
                mTouchX = 0;
                mTouchY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchMove = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsTouchInProgress = false;
                mTouchX = 0;
                mTouchY = 0;
                mTouchMove = false;
                break;
        }
        return false;
    }

    /**
     * Is a touch gesture in progress ?
     */
    public boolean isTouchInProgress() {
        return mIsTouchInProgress;
    }

    /**
     * Maximum allowed radius from start coordinates
     *
     * @return radius from initial touch coordinates in screen pixels
     */
    public int getTouchRadius() {
        return mTouchRadius;
    }

    /**
     * Maximum allowed radius from start coordinates
     *
     * @param pixel_radius area allowed size, outside the touch is ignored
     */
    public void setTouchRadius(int pixel_radius) {
        mTouchRadius = pixel_radius;
    }
}
