/*
 * Makes a marker view pulse by looping two scale animations about its center: growing from 0.7 to
 * 1.2 with deceleration, then shrinking back with acceleration. Attaching starts the growth, and
 * one shared listener starts the other phase whenever a phase ends, so the loop continues while a
 * view is held.
 */
package com.calvonex.frame.tileview.effect;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class Breathe implements MarkerLocatedEffect {
	private View mView;
	/**
	 * Pivot values of 0.5 relative to the view keep the center fixed while it shrinks from 1.2 to
	 * 0.7.
	 */
	private Animation aniToSmall = new ScaleAnimation(1.2f, 0.7f, 1.2f, 0.7f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private Animation aniToBig;
	private SwitchAnimationListener mSwitchListener;

	/**
	 * The time is each phase's duration in milliseconds, so one full breath lasts twice that; 800
	 * gives a 1.6 second cycle.
	 */
	public Breathe(int time) {
		aniToSmall.setInterpolator(new AccelerateInterpolator());
		aniToSmall.setDuration(time);

		aniToBig = new ScaleAnimation(0.7f, 1.2f, 0.7f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		aniToBig.setInterpolator(new DecelerateInterpolator());
		aniToBig.setDuration(time);

		mSwitchListener = new SwitchAnimationListener();
		// Both animations share one listener, which tells them apart by identity.
		aniToBig.setAnimationListener(mSwitchListener);
		aniToSmall.setAnimationListener(mSwitchListener);
	}

	@Override
	public void attachToView(View view, View shadow) {
		// A later call replaces the held view, and the next phase switch then runs on the new
		// view.
		mView = view;
		if (mView != null) {
			mView.startAnimation(aniToBig);
		}
	}

	private class SwitchAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mView != null) {
				if (animation == aniToSmall) {
					if (mView != null) {
						mView.startAnimation(aniToBig);
					}
				} else if (animation == aniToBig) {
					if (mView != null) {
						mView.startAnimation(aniToSmall);
					}
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

}
