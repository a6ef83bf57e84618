/*
 * Runnable posted by the splash screen: mode 0 opens MainActivity and finishes the splash, and any
 * other mode calls tryNavigate to re-check whether navigation can happen.
 */
package app.screen;

import android.content.Intent;

import com.talsanor.app.ui.MainActivity;
import com.talsanor.app.ui.SplashActivity;

public final class SplashNavigator implements Runnable {
	public final int mode;
	public final SplashActivity activity;

	public SplashNavigator(SplashActivity splashActivity, int i) {
		this.mode = i;
		this.activity = splashActivity;
	}

	@Override // java.lang.Runnable
	public final void run() {
		SplashActivity splashActivity = this.activity;
		switch (this.mode) {
			case 0:
				splashActivity.startActivity(new Intent(splashActivity, (Class<?>) MainActivity.class).addFlags(335544320));
				// Finishing after the start removes the splash from the back stack, so Back does
				// not return to it.
				splashActivity.finish();
				break;
			default:
				splashActivity.tryNavigate();
				break;
		}
	}
}
