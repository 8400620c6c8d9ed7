package com.calvonex.frame.tileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.calvonex.frame.tileview.bean.Marker;
import com.calvonex.frame.tileview.effect.MarkerLocatedEffect;
import com.calvonex.frame.tileview.effect.animation.LoadAnimFactory;
import com.qozix.tileview.TileView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * TileView for a museum floor map: tiles and the low-resolution sample come over HTTP through
 * Picasso, POI markers are placed from image urls and one of them at a time is "located" (given
 * the located effect; the caller re-anchors it, and the one located before goes back to its centred
 * place). Coordinates are map pixels at scale 1.
 */
public class HDTileView extends TileView {

	private final List<Marker> markers = new ArrayList<>();
	private MarkerLocatedEffect mLocatedEffect;

	public HDTileView(Context context) {
		super(context);
	}

	public HDTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts at the smallest scale the minimum-scale mode allows.
	 */
	public void init(float maxScale, int width, int height, String mapPath) {
		init(maxScale, 0f, width, height, mapPath);
	}

	/**
	 * mapPath is the floor's folder; the tile patterns and the sample are given in full by
	 * addDetailLevel and addSample.
	 */
	public void init(float maxScale, float scale, int width, int height, String mapPath) {
		setSize(width, height);
		setScaleLimits(0f, maxScale);
		setScale(scale);
	}

	public void loadMapFromHttpUsePicasso() {
		setBitmapProvider(new BitmapProvider() {
			@Override
			public android.graphics.Bitmap getBitmap(String url, Context context) {
				try {
					return Picasso.with(context).load(url).get();
				} catch (IOException e) {
					return null;
				}
			}
		});
	}

	/**
	 * Puts the whole-map image under the tiles, stretched to the map size; fromHttp false reads it
	 * from the assets.
	 */
	public void addSample(String path, boolean fromHttp) {
		ImageView sample = new ImageView(getContext());
		sample.setScaleType(ImageView.ScaleType.FIT_XY);
		Picasso.with(getContext()).load(fromHttp ? path : "file:///android_asset/" + path).into(sample);
		addView(sample, 0);
	}

	public void setMinimumScaleFullScreen() {
		setMinimumScaleMode(MinimumScaleMode.FILL);
	}

	public void setMarkerLocatedEffect(MarkerLocatedEffect effect) {
		mLocatedEffect = effect;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Adds a marker centred on x, y showing the image at url; the tag goes on its view. The view
	 * scales in once its image has loaded.
	 */
	public Marker placeMarkerWithScale(String url, double x, double y, Object tag) {
		final ImageView view = new ImageView(getContext());
		view.setTag(tag);
		final Marker marker = new Marker(view, x, y);
		Picasso.with(getContext()).load(url).into(view, new Callback() {
			@Override
			public void onSuccess() {
				Animation animation = LoadAnimFactory.getAnimation(getContext(), LoadAnimFactory.SCALE_IN);
				if (animation != null && !marker.isLocated()) {
					view.startAnimation(animation);
				}
			}

			@Override
			public void onError() {
			}
		});
		addMarker(view, x, y, -0.5f, -0.5f);
		markers.add(marker);
		return marker;
	}

	public void removeAllMarkers() {
		for (Marker marker : markers) {
			marker.getMarkerView().clearAnimation();
			removeMarker(marker.getMarkerView());
		}
		markers.clear();
	}

	public View addMarker(View view, int x, int y, Float anchorX, Float anchorY) {
		return addMarker(view, (double) x, (double) y, anchorX, anchorY);
	}

	public void moveMarker(View view, int x, int y) {
		moveMarker(view, (double) x, (double) y);
	}

	/**
	 * The marker at x, y becomes the located one and gets the effect; the one located before goes
	 * back to its centred place. The map slides to x, y.
	 */
	public void locateByMarkerPoint(double x, double y) {
		Marker target = null;
		for (Marker marker : markers) {
			if (marker.getX() == x && marker.getY() == y) {
				if (target == null) target = marker;
			} else if (marker.isLocated()) {
				marker.setLocated(false);
				if (mLocatedEffect != null) mLocatedEffect.attachToView(null, null);
				marker.getMarkerView().clearAnimation();
				removeMarker(marker.getMarkerView());
				addMarker(marker.getMarkerView(), marker.getX(), marker.getY(), -0.5f, -0.5f);
			}
		}
		if (target != null && !target.isLocated()) {
			target.setLocated(true);
			if (mLocatedEffect != null) mLocatedEffect.attachToView(target.getMarkerView(), null);
		}
		slideToAndCenterWithScale(x, y, getScale());
	}

	public void slideToPositionWithScale(double x, double y, float scale, int duration) {
		setAnimationDuration(duration);
		slideToAndCenterWithScale(x, y, scale);
	}
}
