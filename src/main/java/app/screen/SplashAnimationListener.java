/*
 * Starts the splash screen's follow-up settle animation when the intro animation ends, but skips
 * it when the activity is finishing or has already begun navigating, so no new animation runs on a
 * screen that is being left.
 */
package app.screen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import com.talsanor.app.ui.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SplashAnimationListener extends AnimatorListenerAdapter {
	public final SplashActivity activity;
	public final AnimatorSet settleSet;

	public SplashAnimationListener(SplashActivity splashActivity, AnimatorSet animatorSet) {
		this.activity = splashActivity;
		this.settleSet = animatorSet;
	}

	@Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
	public final void onAnimationEnd(Animator animation) {
		Intrinsics.checkNotNullParameter(animation, "animation");
		SplashActivity splashActivity = this.activity;
		if (splashActivity.isFinishing() || splashActivity.navigating) {
			return;
		}
		// Runs once for each end event it receives.
		this.settleSet.start();
	}
}
