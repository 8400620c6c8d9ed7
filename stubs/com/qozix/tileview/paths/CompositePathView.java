// Stand-in for com.qozix.tileview.paths.CompositePathView (TileView 2.x): draws paths given in base
// coordinates at the parent ZoomPanLayout's scale, each with its own paint (stroke width unscaled).
package com.qozix.tileview.paths;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.List;

public class CompositePathView extends View {

    public static class DrawablePath {
        public Path path;
        public Paint paint;
    }

    private final List<DrawablePath> mPaths = new ArrayList<>();
    private final Paint mDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mDrawingPath = new Path();
    private final Matrix mMatrix = new Matrix();

    public CompositePathView(Context context) {
        super(context);
        mDefaultPaint.setStyle(Paint.Style.STROKE);
        mDefaultPaint.setColor(Color.BLACK);
        mDefaultPaint.setStrokeWidth(4);
        mDefaultPaint.setStrokeJoin(Paint.Join.ROUND);
        mDefaultPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public Paint getDefaultPaint() {
        return mDefaultPaint;
    }

    public void addPath(DrawablePath drawablePath) {
        mPaths.add(drawablePath);
        invalidate();
    }

    public void removePath(DrawablePath drawablePath) {
        mPaths.remove(drawablePath);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = getParent() instanceof ZoomPanLayout ? ((ZoomPanLayout) getParent()).getScale() : 1f;
        mMatrix.setScale(scale, scale);
        for (DrawablePath drawablePath : mPaths) {
            mDrawingPath.set(drawablePath.path);
            mDrawingPath.transform(mMatrix);
            canvas.drawPath(mDrawingPath, drawablePath.paint);
        }
    }
}
