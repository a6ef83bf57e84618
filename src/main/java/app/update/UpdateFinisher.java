/*
 * Runs on the UI thread after a download attempt. It closes the progress dialog, then shows a
 * failure toast or passes the verified file to installApk.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.File;

public final class UpdateFinisher implements Runnable {
	public final UpdateManager updateManager;
	public final boolean ok;
	public final Activity activity;
	public final File apk;
	public final ProgressDialog dialog;

	public UpdateFinisher(UpdateManager updateManager, boolean z, Activity activity, File file, ProgressDialog progressDialog) {
		this.updateManager = updateManager;
		this.ok = z;
		this.activity = activity;
		this.apk = file;
		this.dialog = progressDialog;
	}

	@Override // java.lang.Runnable
	public final void run() {
		Dialog dialog = this.dialog;
		// Any error from dismiss, for example when its window is already gone, is swallowed so the
		// result step still runs.
		try {
			dialog.dismiss();
		} catch (Throwable ignored) {
		}
		if (!this.ok) {
			Toast.makeText(this.activity, "下载失败或校验不通过，请稍后重试或到官网下载", 1).show();
		} else {
			this.updateManager.installApk(this.activity, this.apk);
		}
	}
}
