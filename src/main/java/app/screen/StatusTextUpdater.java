/*
 * Changes the splash status text with a cross-fade made of two steps of the same class. Mode 0
 * fades statusText out over 150 ms and schedules a mode-1 instance with the same text as the end
 * action. Mode 1 sets the text and fades it back in over 150 ms, so a full change takes about 300
 * ms.
 */
package app.screen;

import android.view.View;
import android.widget.TextView;

import com.talsanor.app.ui.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class StatusTextUpdater implements Runnable {
	public final int mode;
	public final SplashActivity activity;
	public final String text;

	public StatusTextUpdater(SplashActivity splashActivity, String str, int i) {
		this.mode = i;
		this.activity = splashActivity;
		this.text = str;
	}

	@Override // java.lang.Runnable
	public final void run() {
		String text = this.text;
		SplashActivity splashActivity = this.activity;
		switch (this.mode) {
			case 0:
				// Fade the old text out, then swap it in the end action
				if (!splashActivity.isFinishing()) {
					View view = splashActivity.statusText;
					if (view != null) {
						view.animate().alpha(0.0f).setDuration(150L).withEndAction(new StatusTextUpdater(splashActivity, text, 1)).start();
						return;
					} else {
						// An unset statusText raises Kotlin's uninitialized-property error naming
						// the field; the throw after it only satisfies the compiler.
						Intrinsics.throwUninitializedPropertyAccessException("statusText");
						throw null;
					}
				}
				break;
			default:
				// This step does not check isFinishing, so once the fade-out has begun the swap
				// and fade-in still run.
				TextView textView = splashActivity.statusText;
				if (textView == null) {
					Intrinsics.throwUninitializedPropertyAccessException("statusText");
					throw null;
				}
				textView.setText(text);
				View view2 = splashActivity.statusText;
				if (view2 != null) {
					view2.animate().alpha(1.0f).setDuration(150L).start();
					return;
				} else {
					Intrinsics.throwUninitializedPropertyAccessException("statusText");
					throw null;
				}
		}
	}
}
