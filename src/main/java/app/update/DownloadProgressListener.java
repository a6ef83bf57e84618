package app.update;

import android.app.Activity;
import android.app.ProgressDialog;

import h0.ProgressCallback;

public final class DownloadProgressListener implements ProgressCallback {
	public final Activity activity;
	public final ProgressDialog dialog;

	public DownloadProgressListener(Activity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.dialog = progressDialog;
	}
}
