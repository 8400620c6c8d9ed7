package com.calvonex.frame.tileview.effect;

import android.view.View;

/**
 * An effect attached to a marker view and its shadow. Implementations may ignore the shadow.
 */
public interface MarkerLocatedEffect {
	/**
	 * 将标记的显示效果添加到view上
	 * 
	 * @param view
	 *            标记view
	 * @param shadow
	 *            阴影view
	 */
	public void attachToView(View view, View shadow);
}
