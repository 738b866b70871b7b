package ro.ixmetec.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Touch listener for a ListView. A row dragged sideways past half the list width (or flung
 * sideways) slides out, collapses and is reported to onDismiss. A shorter drag slides back. A tap
 * is reported to OnClickListView and taken away from the ListView, so its item click does not
 * fire as well.
 */
public class ListViewSwipeGesture implements View.OnTouchListener {

    /**
     * Swiped rows are dismissed. It is the only swipe type: with any other value rows are not
     * swiped, taps are still reported.
     */
    public static final int Dismiss = 1;

    public int SwipeType = Dismiss;

    public interface TouchCallbacks {
        /** The row was swiped all the way and is being dismissed. */
        void FullSwipeListView(int position);

        /** The drag on the row passed half the list width. */
        void HalfSwipeListView(int position);

        /** Not used by this listener. */
        void LoadDataForScroll(int count);

        /** The swiped rows are gone; positions are adapter positions, highest first. */
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /** A tap on the row at this adapter position. */
        void OnClickListView(int position);
    }

    private ListView mListView;
    private TouchCallbacks mCallbacks;

    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private int mDownPosition;
    private View mDownView;
    private VelocityTracker mVelocityTracker;
    private boolean mSwiping;
    private boolean mHalfSwiped;
    private boolean mAnimating;

    public ListViewSwipeGesture(ListView listView, TouchCallbacks callbacks, Activity activity) {
        ViewConfiguration vc = ViewConfiguration.get(activity);
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * True while a row is being swiped or animated out or back.
     */
    public boolean isInAction() {
        return mSwiping || mAnimating;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // One row at a time: touches are swallowed until the last swipe has finished animating.
        if (mAnimating)
            return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mViewWidth = Math.max(mListView.getWidth(), 1);
                mDownX = event.getX();
                mDownY = event.getY();
                int position = mListView.pointToPosition((int) mDownX, (int) mDownY);
                if (position != AdapterView.INVALID_POSITION) {
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownPosition = position - mListView.getHeaderViewsCount();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null)
                    break;

                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;

                if (!mSwiping) {
                    if (Math.abs(deltaY) > mSlop) {
                        // A vertical scroll: the ListView keeps this gesture.
                        reset();
                        break;
                    }
                    if (SwipeType == Dismiss && Math.abs(deltaX) > mSlop
                            && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        mSwiping = true;
                        mListView.requestDisallowInterceptTouchEvent(true);
                        cancelListViewTouch(event);
                    }
                }

                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    if (!mHalfSwiped && Math.abs(deltaX) > mViewWidth / 2) {
                        mHalfSwiped = true;
                        mCallbacks.HalfSwipeListView(mDownPosition);
                    }
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null)
                    break;

                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;

                if (mSwiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());

                    boolean dismiss = false;
                    boolean dismissRight = false;
                    if (Math.abs(deltaX) > mViewWidth / 2) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
                        dismiss = true;
                        dismissRight = velocityX > 0;
                    }

                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    mAnimating = true;
                    if (dismiss) {
                        mCallbacks.FullSwipeListView(downPosition);
                        downView.animate()
                                .translationX(dismissRight ? mViewWidth : -mViewWidth)
                                .alpha(0)
                                .setDuration(mAnimationTime)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        downView.animate().setListener(null);
                                        performDismiss(downView, downPosition);
                                    }
                                });
                    } else {
                        downView.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(mAnimationTime)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        downView.animate().setListener(null);
                                        mAnimating = false;
                                    }
                                });
                    }
                    reset();
                    return true;
                }

                if (Math.abs(deltaX) < mSlop && Math.abs(deltaY) < mSlop) {
                    // A tap: reported here only, the ListView is told to forget the touch so
                    // that its item click does not fire too.
                    int position = mDownPosition;
                    reset();
                    cancelListViewTouch(event);
                    mCallbacks.OnClickListView(position);
                    return true;
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mSwiping && mDownView != null) {
                    mDownView.setTranslationX(0);
                    mDownView.setAlpha(1);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void reset() {
        if (mVelocityTracker != null)
            mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = AdapterView.INVALID_POSITION;
        mSwiping = false;
        mHalfSwiped = false;
    }

    private void cancelListViewTouch(MotionEvent event) {
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        mListView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * Collapses the row that slid out, reports it, then restores the row view, which the
     * ListView will recycle for another item.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalLpHeight = lp.height;

        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                mCallbacks.onDismiss(mListView, new int[]{dismissPosition});

                dismissView.setAlpha(1f);
                dismissView.setTranslationX(0);
                lp.height = originalLpHeight;
                dismissView.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}
