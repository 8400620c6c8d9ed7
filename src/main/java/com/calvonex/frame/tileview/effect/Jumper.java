package com.calvonex.frame.tileview.effect;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Makes the view jump up by the given height in px and fall back, forever. Each rise or fall lasts
 * the constructor's time in ms. The shadow is ignored.
 */
public class Jumper implements MarkerLocatedEffect {
	private Animation aniJump;

	public Jumper(int time, int height) {
		aniJump = new TranslateAnimation(0, 0, 0, -height);
		aniJump.setInterpolator(new DecelerateInterpolator());
		aniJump.setDuration(time);
		aniJump.setRepeatMode(Animation.REVERSE);
		aniJump.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public void attachToView(View view, View shadow) {
		if (view != null) {
			view.startAnimation(aniJump);
		}
	}

}
