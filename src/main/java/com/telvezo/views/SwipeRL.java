/*
 * Lets one child, found by the drag id, be dragged horizontally with a ViewDragHelper to uncover
 * another child, found by the button id. The ids come either from XML attributes, checked in init,
 * or from the programmatic constructor, and the views are looked up when inflation finishes.
 * Touches pass through onInterceptTouchEvent and onTouchEvent to the helper, which asks the nested
 * callbacks what to capture, how to clamp and where to settle on release. computeScroll then
 * drives the settle animation frame by frame.
 */
package com.telvezo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvezo.utils.R;

import java.util.Locale;

/**
 * RelativeLayout whose drag child can be swiped horizontally to uncover a
 * button child.
 */
public class SwipeRL extends RelativeLayout {
	private static final String TAG = "SwipeRL";

	private ViewDragHelper mDragHelper;
	private View mDragView;
	private View mButtonView;
	private int mChildLeft = 0;
	private int mChildRight = 0;
	private int mChildDragId = 0;
	private int mChildButtonId = 0;

	class ViewDragHelperCallbacks extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View view, int pointerId) {

			// Capture also succeeds on the layout itself or on the button, and the drag view's
			// current edges are recorded as the position it returns to.
			boolean capture = view == mDragView || view == SwipeRL.this
					|| view == mButtonView;

			if (capture) {
				mChildLeft = mDragView.getLeft();
				mChildRight = mDragView.getRight();
			}

			return capture;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {

			Log.d(TAG, "clampViewPositionHorizontal " + left + "," + dx);

			// Both branches return the proposed left unchanged, so the drag is not bounded in
			// either direction.
			if (dx < 0) { // Left swipe

				return left;
			} else { // Right swipe

				return left;
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {

			super.onViewReleased(releasedChild, xvel, yvel);

			if (xvel > 0) { // Swiping right

				Log.d(TAG, String.format(Locale.US,
						"(mDragView.getRight()) %d > (mButtonView.getWidth()) %d",
						mDragView.getRight(), mButtonView.getWidth()));

				// With a button width of 120, a right edge at 150 keeps the view where it was
				// released, while 100 sends it back to mChildLeft.
				if (mDragView.getRight() > mButtonView.getWidth()) {
					Log.d(TAG, "Should stop there");

					mDragHelper.settleCapturedViewAt(mDragView.getLeft(),
							releasedChild.getTop());
				} else {
					mDragHelper.settleCapturedViewAt(mChildLeft,
							releasedChild.getTop());
				}
			} else { // Swiping left
				mDragHelper.settleCapturedViewAt(mChildLeft,
						releasedChild.getTop());
			}

			invalidate();
		}
	}

	/**
	 * Constructor para componer dinamicamente.
	 *
	 * @param childDraggableId
	 *            : subview id to be able to freely drag on layout
	 * @param buttonId
	 *            : subview id that holds the button (bounds are non-draggable)
	 */
	public SwipeRL(Context context, int childDraggableId, int buttonId) {
		super(context);

		mChildDragId = childDraggableId;
		mChildButtonId = buttonId;
	}

	public SwipeRL(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			init(attrs);
		}
	}

	public SwipeRL(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			init(attrs);
		}
	}

	private void init(AttributeSet attrs) {

		if (attrs != null) {
			TypedArray styled = getContext().obtainStyledAttributes(attrs,
					R.styleable.SwipeRL);

			mChildDragId = styled.getResourceId(R.styleable.SwipeRL_dragId, 0);
			mChildButtonId = styled.getResourceId(R.styleable.SwipeRL_buttonId,
					0);

			styled.recycle();
		}

		// An id still at 0 means the attribute was absent, since 0 is the default passed to
		// getResourceId.
		if (mChildDragId == 0 || mChildButtonId == 0) {
			throw new RuntimeException(
					"You forgot the attributes dragId or buttonId on SwipeRL view.");
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mDragView = findViewById(mChildDragId);
		mButtonView = findViewById(mChildButtonId);

		if (mDragView != null) {
			// Padding values only seed these fields; tryCaptureView overwrites them with the real
			// edges at each capture.
			mChildRight = mDragView.getPaddingRight();
			mChildLeft = mDragView.getPaddingLeft();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The helper exists only from attachment on, so the touch and computeScroll methods depend
		// on the view being attached.
		mDragHelper = ViewDragHelper.create(this, 1.0f,
				new ViewDragHelperCallbacks());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);

		boolean eat_event = false;

		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {

			// Ending the gesture resets the helper and leaves the event to the children.
			mDragHelper.cancel();
			eat_event = false;
		} else {
			eat_event = mDragHelper.shouldInterceptTouchEvent(ev);
		}

		return eat_event;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		// True while a settle started in onViewReleased is still moving, so another frame is
		// requested.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDragHelper.processTouchEvent(event);
		// Returning true keeps the later events of the gesture coming here for the helper.
		return true;
	}

}
