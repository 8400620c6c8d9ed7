// Stand-in for com.qozix.tileview.markers.MarkerLayout (TileView 2.x): marker views placed at base
// coordinates times the parent ZoomPanLayout's scale, shifted by anchor fractions of their size.
package com.qozix.tileview.markers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.widgets.ZoomPanLayout;

public class MarkerLayout extends ViewGroup {

    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    private MarkerTapListener mMarkerTapListener;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
        addView(view, new LayoutParams(x, y, anchorX, anchorY));
        return view;
    }

    public void moveMarker(View view, double x, double y) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        lp.x = x;
        lp.y = y;
        view.setLayoutParams(lp);
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        mMarkerTapListener = listener;
    }

    /** Tells the listener about the topmost marker under x, y (pixels in this layout). */
    public void processHit(int x, int y) {
        if (mMarkerTapListener == null) return;
        Rect hit = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(hit);
            if (child.getVisibility() == VISIBLE && hit.contains(x, y)) {
                mMarkerTapListener.onMarkerTap(child, x, y);
                return;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float scale = getParent() instanceof ZoomPanLayout ? ((ZoomPanLayout) getParent()).getScale() : 1f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int left = (int) (lp.x * scale + lp.anchorX * w), top = (int) (lp.y * scale + lp.anchorY * h);
            child.layout(left, top, left + w, top + h);
        }
    }

    private static class LayoutParams extends ViewGroup.LayoutParams {
        double x, y;
        final float anchorX, anchorY;

        LayoutParams(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
