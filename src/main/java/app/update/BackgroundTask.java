/*
 * Runnable with four untyped slots whose meaning depends on the mode. Mode 0 downloads the update
 * APK on the calling worker thread and posts an UpdateFinisher to the UI thread with the outcome.
 * Any other mode passes the slots, in a different order, to LegacyDataImporter.importLegacyData.
 */
package app.update;

import android.app.Activity;
import android.app.ProgressDialog;

import app.routing.ArtifactInfo;

import com.talsanor.app.migrate.LegacyDataImporter;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class BackgroundTask implements Runnable {
	public final int mode;
	public final Object first;
	public final Object second;
	public final Object third;
	public final Object fourth;

	/**
	 * For mode 0 the slots must be UpdateManager, ArtifactInfo, Activity and ProgressDialog in
	 * that order; any other type fails with ClassCastException in run.
	 */
	public BackgroundTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
		this.mode = i;
		this.first = obj;
		this.second = obj2;
		this.third = obj3;
		this.fourth = obj4;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (this.mode) {
			case 0:
				UpdateManager updateManager = (UpdateManager) this.first;
				File dir = new File(updateManager.app.getCacheDir(), "apk");
				// The mkdirs result is ignored because an existing directory is fine.
				dir.mkdirs();
				ArtifactInfo artifact = (ArtifactInfo) this.second;
				// The name embeds artifact.version, so downloading the same version again
				// overwrites the same file.
				File file = new File(dir, "TalsaNor-v" + artifact.version + ".apk");
				ProgressDialog dialog = (ProgressDialog) this.fourth;
				Activity activity = (Activity) this.third;
				boolean ok = updateManager.downloadApk(artifact, file, new DownloadProgressListener(activity, dialog));
				// Success and failure are both posted, so UpdateFinisher closes the progress
				// dialog in either case.
				activity.runOnUiThread(new UpdateFinisher(updateManager, ok, activity, file, dialog));
				break;
			default:
				LegacyDataImporter.importLegacyData((Function0) this.fourth, (LegacyDataImporter) this.second, (Ref.BooleanRef) this.first, (Ref.ObjectRef) this.third, null);
				break;
		}
	}
}
