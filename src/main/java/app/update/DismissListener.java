/*
 * Clears updateDialogShown however the update dialog closes, including the forced dialog, which
 * has no negative button to do it.
 */
package app.update;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
	public final UpdateManager updateManager;

	public DismissListener(UpdateManager updateManager) {
		this.updateManager = updateManager;
	}

	@Override // android.content.DialogInterface.OnDismissListener
	public final void onDismiss(DialogInterface dialogInterface) {
		this.updateManager.updateDialogShown = false;
	}
}
