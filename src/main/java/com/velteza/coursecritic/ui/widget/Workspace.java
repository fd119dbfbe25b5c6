/*
 * Lays its children out as equal full-size pages in a horizontal row and moves between them by
 * scrolling its own content. onInterceptTouchEvent takes a gesture away from the child once it
 * becomes a horizontal drag past the touch slop. onTouchEvent then makes the content follow the
 * finger and, on release, picks a page from the fling speed or the drag distance. snapToScreen
 * records the new page at once and starts a Scroller animation that computeScroll advances frame
 * by frame. startTouch ends any running animation at its target, so a new gesture starts from a
 * page position.
 */
package com.velteza.coursecritic.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens of the workspace's full size laid side by side. A horizontal swipe of more than half a
 * screen, or a fling, moves to the next or previous screen.
 */
public class Workspace extends ViewGroup {

	/**
	 * Horizontal speed, in pixels per second, above which a release counts as a fling.
	 */
	private static final int SNAP_VELOCITY = 1000;

	public interface ScreenSwitchListener {
		void onScreenSwitch(View screen, int screenIndex);
	}

	private final Scroller mScroller;
	/**
	 * The distance in pixels a finger must travel before a move counts as a drag.
	 */
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private ScreenSwitchListener mListener;

	private int mCurrentScreen;
	private boolean mIsBeingDragged;
	private float mDownX;
	private float mDownY;
	/**
	 * The scroll offset when the finger went down; drag offsets are measured from it.
	 */
	private int mDownScrollX;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setScreenSwitchListener(ScreenSwitchListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the screen at once, without animation, and reports it to the listener.
	 */
	public void setCurrentScreen(int whichScreen) {
		// The index is clamped to the children present; with no children, getChildCount() - 1 is
		// -1 and the index becomes 0. Before the first layout getWidth() is 0, so the real scroll
		// happens later in onLayout.
		mCurrentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mListener != null) {
			mListener.onScreenSwitch(getChildAt(mCurrentScreen), mCurrentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The workspace takes its full given size and measures each child exactly to it, so every
		// page is one workspace wide.
		setMeasuredDimension(width, height);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans i*width to (i+1)*width; with a width of 480 the second page runs from
			// 480 to 960, so scrolling to i*width shows page i.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// A screen set before the first layout, or a new width, is shown once the width is known.
		if (changed) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		// This runs during drawing; while the animation runs, each frame moves the scroll and
		// requests another draw.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture from the child once it turns into a horizontal drag.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			mVelocityTracker.addMovement(ev);
			float dx = Math.abs(ev.getX() - mDownX);
			// The move must exceed the slop and be more horizontal than vertical, so a vertical
			// scroll in a child list is left alone.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent, and the child receives a
		// cancel.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			mVelocityTracker.addMovement(ev);
			// When the workspace received the down itself because no child took it, a horizontal
			// move past the slop starts the drag without the direction test.
			if (!mIsBeingDragged && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				// The content follows the finger; for example, from scroll 0 with the finger
				// moving from 300 to 160, scrollX becomes 140 and the next page slides into view.
				scrollTo(mDownScrollX + (int) (mDownX - ev.getX()), 0);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.addMovement(ev);
				// Units of 1000 give pixels per second; a positive speed means the finger moved
				// right, toward the previous page.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float dx = ev.getX() - mDownX;

				int whichScreen = mCurrentScreen;
				// A fast fling decides on its own. Otherwise the drag must exceed half a width,
				// for example more than 240 pixels on a 480-pixel workspace, or the current page
				// is restored.
				if (Math.abs(velocityX) > SNAP_VELOCITY) {
					whichScreen += velocityX > 0 ? -1 : 1;
				} else if (Math.abs(dx) > getWidth() / 2) {
					whichScreen += dx > 0 ? -1 : 1;
				}
				snapToScreen(whichScreen);
			}
			mIsBeingDragged = false;
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				snapToScreen(mCurrentScreen);
			}
			mIsBeingDragged = false;
			break;
		}
		// Every event is consumed, so the workspace keeps receiving the rest of the gesture.
		return true;
	}

	private void startTouch(MotionEvent ev) {
		if (mVelocityTracker == null) {
			// One tracker is reused across gestures and cleared on each down.
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);

		// A touch ends any running animation at its target.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			scrollTo(mScroller.getFinalX(), 0);
		}
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownScrollX = getScrollX();
		mIsBeingDragged = false;
	}

	/**
	 * The new screen and the listener call take effect at once; the scroller only animates there.
	 */
	private void snapToScreen(int whichScreen) {
		// The index is clamped, so a fling past the first or last page snaps back to that page.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		boolean changed = whichScreen != mCurrentScreen;
		mCurrentScreen = whichScreen;

		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is two milliseconds per pixel; for example, from scrollX 300 to page 1 at
		// width 480, delta is 180 and the animation takes 360 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();

		if (changed && mListener != null) {
			mListener.onScreenSwitch(getChildAt(whichScreen), whichScreen);
		}
	}
}
