/*
 * Handles the negative button of a non-forced update dialog. It clears updateDialogShown so a
 * later check may show a dialog again. It also stores this version code in the same preferences
 * that checkForUpdate reads.
 */
package app.update;

import android.content.DialogInterface;

import app.routing.ArtifactInfo;

public final class DismissClickListener implements DialogInterface.OnClickListener {
	public final UpdateManager updateManager;
	public final ArtifactInfo artifact;

	public DismissClickListener(UpdateManager updateManager, ArtifactInfo artifactInfo) {
		this.updateManager = updateManager;
		this.artifact = artifactInfo;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public final void onClick(DialogInterface dialogInterface, int i) {
		UpdateManager updateManager = this.updateManager;
		ArtifactInfo artifactInfo = this.artifact;
		updateManager.updateDialogShown = false;
		// Remember the skipped version so it is not offered again unless forced
		updateManager.prefs.edit().putInt("apkDismissedCode", artifactInfo.versionCode).apply();
	}
}
