package com.calvonex.frame.tileview.bean;

import android.widget.ImageView;

/**
 * A marker placed by HDTileView: its view, its map coordinates and whether it is the located one.
 */
public class Marker {
	private final ImageView markerView;
	private final double x;
	private final double y;
	private boolean located;

	public Marker(ImageView markerView, double x, double y) {
		this.markerView = markerView;
		this.x = x;
		this.y = y;
	}

	public ImageView getMarkerView() {
		return markerView;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public boolean isLocated() {
		return located;
	}

	public void setLocated(boolean located) {
		this.located = located;
	}
}
