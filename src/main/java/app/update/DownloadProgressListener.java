/*
 * Pairs the activity and progress dialog that downloadApk uses to post ProgressUpdater steps onto
 * the UI thread; it holds no behaviour of its own.
 */
package app.update;

import android.app.Activity;
import android.app.ProgressDialog;

public final class DownloadProgressListener {
	public final Activity activity;
	public final ProgressDialog dialog;

	public DownloadProgressListener(Activity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.dialog = progressDialog;
	}
}
