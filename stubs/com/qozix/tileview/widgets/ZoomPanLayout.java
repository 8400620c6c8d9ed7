// Stand-in for com.qozix.tileview.widgets.ZoomPanLayout (TileView 2.x): a pan/zoom ViewGroup whose
// children are all laid out at the base size times the scale; drag, fling, pinch, animated slides.
package com.qozix.tileview.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class ZoomPanLayout extends ViewGroup {

    /**
     * TileView's ZoomPanLayout also has a FIT mode; only FILL and NONE exist here.
     */
    public enum MinimumScaleMode { FILL, NONE }

    public interface ZoomPanListener {
        enum Origination { DRAG, FLING, PINCH }

        void onPanBegin(int x, int y, Origination origin);

        void onPanUpdate(int x, int y, Origination origin);

        void onPanEnd(int x, int y, Origination origin);

        void onZoomBegin(float scale, Origination origin);

        void onZoomUpdate(float scale, Origination origin);

        void onZoomEnd(float scale, Origination origin);
    }

    private final List<ZoomPanListener> mListeners = new ArrayList<>();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final OverScroller mScroller;
    private ValueAnimator mAnimator;
    private int mBaseWidth, mBaseHeight, mScaledWidth, mScaledHeight;
    private float mScale = 1, mMinScale = 0, mMaxScale = 1, mEffectiveMinScale = 0;
    private MinimumScaleMode mMinimumScaleMode = MinimumScaleMode.NONE;
    private int mAnimationDuration = 400;
    private boolean mDragging, mFlinging;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        // No double-tap listener is set, so unlike ZoomPanLayout a double tap does not zoom in.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleDetector.isInProgress()) return true;
                if (!mDragging) {
                    mDragging = true;
                    pan(0, ZoomPanListener.Origination.DRAG);
                }
                scrollBy((int) dx, (int) dy);
                pan(1, ZoomPanListener.Origination.DRAG);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                mScroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, limitX(), 0, limitY());
                mFlinging = true;
                pan(0, ZoomPanListener.Origination.FLING);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return ZoomPanLayout.this.onSingleTapConfirmed(e);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                zoom(0, ZoomPanListener.Origination.PINCH);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                applyScale(mScale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                zoom(2, ZoomPanListener.Origination.PINCH);
            }
        });
    }

    protected boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        mListeners.add(listener);
    }

    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
        requestLayout();
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        applyScale(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void setScaleLimits(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
        requestLayout();
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        mMinimumScaleMode = mode;
        requestLayout();
    }

    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    /** x and y are base (scale 1) coordinates. */
    public void scrollToAndCenter(double x, double y) {
        scrollTo((int) (x * mScale - getWidth() / 2f), (int) (y * mScale - getHeight() / 2f));
    }

    /** Animates to the base (scale 1) point x, y centred at the given scale. */
    public void slideToAndCenterWithScale(final double x, final double y, float scale) {
        if (mAnimator != null) mAnimator.cancel();
        final float fromScale = mScale, toScale = clamp(scale);
        final double fromX = (getScrollX() + getWidth() / 2f) / mScale, fromY = (getScrollY() + getHeight() / 2f) / mScale;
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(mAnimationDuration);
        mAnimator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            setScaleValue(fromScale + (toScale - fromScale) * f);
            scrollToAndCenter(fromX + (x - fromX) * f, fromY + (y - fromY) * f);
            zoom(1, null);
            if (f == 1f) zoom(2, null);
        });
        zoom(0, null);
        mAnimator.start();
    }

    private void applyScale(float scale, float focusX, float focusY) {
        float old = mScale;
        setScaleValue(scale);
        if (old == mScale) return;
        scrollTo((int) ((getScrollX() + focusX) * mScale / old - focusX), (int) ((getScrollY() + focusY) * mScale / old - focusY));
        zoom(1, mScaleDetector.isInProgress() ? ZoomPanListener.Origination.PINCH : null);
    }

    private void setScaleValue(float scale) {
        mScale = clamp(scale);
        mScaledWidth = (int) (mBaseWidth * mScale);
        mScaledHeight = (int) (mBaseHeight * mScale);
        requestLayout();
    }

    private float clamp(float scale) {
        return Math.max(mEffectiveMinScale, Math.min(mMaxScale, scale));
    }

    private int limitX() {
        return Math.max(0, mScaledWidth - getWidth());
    }

    private int limitY() {
        return Math.max(0, mScaledHeight - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, limitX())), Math.max(0, Math.min(y, limitY())));
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            pan(1, ZoomPanListener.Origination.FLING);
            postInvalidateOnAnimation();
        } else if (mFlinging) {
            mFlinging = false;
            pan(2, ZoomPanListener.Origination.FLING);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
            mDragging = false;
            pan(2, ZoomPanListener.Origination.DRAG);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        float fitX = width / (float) Math.max(1, mBaseWidth), fitY = height / (float) Math.max(1, mBaseHeight);
        mEffectiveMinScale = mMinimumScaleMode == MinimumScaleMode.FILL ? Math.max(fitX, fitY) : mMinScale;
        mScale = clamp(mScale);
        mScaledWidth = (int) (mBaseWidth * mScale);
        mScaledHeight = (int) (mBaseHeight * mScale);
        measureChildren(MeasureSpec.makeMeasureSpec(mScaledWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mScaledHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.layout(0, 0, mScaledWidth, mScaledHeight);
        }
        scrollTo(getScrollX(), getScrollY());
    }

    private void pan(int phase, ZoomPanListener.Origination origin) {
        for (ZoomPanListener l : mListeners) {
            if (phase == 0) l.onPanBegin(getScrollX(), getScrollY(), origin);
            else if (phase == 1) l.onPanUpdate(getScrollX(), getScrollY(), origin);
            else l.onPanEnd(getScrollX(), getScrollY(), origin);
        }
    }

    private void zoom(int phase, ZoomPanListener.Origination origin) {
        for (ZoomPanListener l : mListeners) {
            if (phase == 0) l.onZoomBegin(mScale, origin);
            else if (phase == 1) l.onZoomUpdate(mScale, origin);
            else l.onZoomEnd(mScale, origin);
        }
    }
}
