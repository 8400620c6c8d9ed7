// Stand-in for com.qozix.tileview.TileView (TileView 2.x): a ZoomPanLayout with a tile layer (256 px
// tiles of the detail level nearest above the scale, file pattern filled with column then row, loaded
// in the background by a BitmapProvider), a path layer and a marker layer. Coordinates are base pixels.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.CompositePathView;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileView extends ZoomPanLayout {

    /**
     * Unlike TileView, whose provider gets a Tile and reads its file pattern and position, this
     * one gets the already formatted file name.
     */
    public interface BitmapProvider {
        Bitmap getBitmap(String url, Context context);
    }

    private static final int TILE_SIZE = 256;

    private final List<Float> mLevelScales = new ArrayList<>();
    private final List<String> mLevelPatterns = new ArrayList<>();
    private final TileLayer mTileLayer;
    private final CompositePathView mCompositePathView;
    private final MarkerLayout mMarkerLayout;
    private BitmapProvider mBitmapProvider;
    private int mBaseWidth, mBaseHeight;
    private boolean mPaused;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(mTileLayer = new TileLayer(context));
        addView(mCompositePathView = new CompositePathView(context));
        addView(mMarkerLayout = new MarkerLayout(context));
    }

    @Override
    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
        super.setSize(width, height);
    }

    public void addDetailLevel(float scale, String pattern) {
        int i = 0;
        while (i < mLevelScales.size() && mLevelScales.get(i) < scale) i++;
        mLevelScales.add(i, scale);
        mLevelPatterns.add(i, pattern);
        mTileLayer.invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        mBitmapProvider = bitmapProvider;
        mTileLayer.invalidate();
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return mMarkerLayout.addMarker(view, x, y, anchorX == null ? -0.5f : anchorX, anchorY == null ? -1f : anchorY);
    }

    public void moveMarker(View view, double x, double y) {
        mMarkerLayout.moveMarker(view, x, y);
    }

    public void removeMarker(View view) {
        mMarkerLayout.removeMarker(view);
    }

    public void setMarkerTapListener(MarkerLayout.MarkerTapListener listener) {
        mMarkerLayout.setMarkerTapListener(listener);
    }

    public Paint getDefaultPathPaint() {
        return mCompositePathView.getDefaultPaint();
    }

    public CompositePathView.DrawablePath drawPath(List<double[]> positions, Paint paint) {
        CompositePathView.DrawablePath drawablePath = new CompositePathView.DrawablePath();
        drawablePath.path = new Path();
        for (int i = 0; i < positions.size(); i++) {
            float x = (float) positions.get(i)[0], y = (float) positions.get(i)[1];
            if (i == 0) drawablePath.path.moveTo(x, y);
            else drawablePath.path.lineTo(x, y);
        }
        drawablePath.paint = paint == null ? getDefaultPathPaint() : paint;
        mCompositePathView.addPath(drawablePath);
        return drawablePath;
    }

    public void removePath(CompositePathView.DrawablePath drawablePath) {
        mCompositePathView.removePath(drawablePath);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        mTileLayer.invalidate();
    }

    public void destroy() {
        mTileLayer.mExecutor.shutdownNow();
        mTileLayer.mBitmaps.clear();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mTileLayer.invalidate();
    }

    @Override
    protected boolean onSingleTapConfirmed(MotionEvent e) {
        mMarkerLayout.processHit(getScrollX() + (int) e.getX(), getScrollY() + (int) e.getY());
        return true;
    }

    private class TileLayer extends View {
        final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
        final Map<String, Bitmap> mBitmaps = new HashMap<>();
        final Set<String> mPending = new HashSet<>();
        final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        TileLayer(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With no provider set nothing is drawn here; TileView falls back to loading tiles
            // from the app's assets.
            if (mLevelScales.isEmpty() || mBitmapProvider == null || mExecutor.isShutdown()) return;
            int level = 0;
            while (level < mLevelScales.size() - 1 && mLevelScales.get(level) < getScale()) level++;
            float levelScale = mLevelScales.get(level), ratio = getScale() / levelScale, size = TILE_SIZE * ratio;
            int columns = (int) Math.ceil(mBaseWidth * levelScale / TILE_SIZE), rows = (int) Math.ceil(mBaseHeight * levelScale / TILE_SIZE);
            int left = TileView.this.getScrollX(), top = TileView.this.getScrollY();
            int c1 = Math.min(columns - 1, (int) ((left + TileView.this.getWidth()) / size));
            int r1 = Math.min(rows - 1, (int) ((top + TileView.this.getHeight()) / size));
            Set<String> visible = new HashSet<>();
            canvas.save();
            canvas.scale(ratio, ratio);
            for (int r = (int) (top / size); r <= r1; r++) {
                for (int c = (int) (left / size); c <= c1; c++) {
                    String url = String.format(Locale.US, mLevelPatterns.get(level), c, r);
                    visible.add(url);
                    Bitmap bitmap = mBitmaps.get(url);
                    // Tiles appear at once here, while TileView fades them in by default.
                    if (bitmap != null) canvas.drawBitmap(bitmap, c * TILE_SIZE, r * TILE_SIZE, mPaint);
                    else if (!mPaused && mPending.add(url)) load(url);
                }
            }
            canvas.restore();
            mBitmaps.keySet().retainAll(visible);
        }

        private void load(final String url) {
            final BitmapProvider provider = mBitmapProvider;
            mExecutor.execute(() -> {
                final Bitmap bitmap = provider.getBitmap(url, getContext());
                post(() -> {
                    mPending.remove(url);
                    if (bitmap != null) {
                        mBitmaps.put(url, bitmap);
                        invalidate();
                    }
                });
            });
        }
    }
}
