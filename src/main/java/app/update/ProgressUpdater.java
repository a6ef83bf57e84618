/*
 * UI-thread step that shows download progress as a percentage on the progress dialog.
 */
package app.update;

import android.app.ProgressDialog;

public final class ProgressUpdater implements Runnable {
	public final long total;
	public final ProgressDialog dialog;
	public final long downloaded;

	public ProgressUpdater(long total, ProgressDialog progressDialog, long downloaded) {
		this.total = total;
		this.dialog = progressDialog;
		this.downloaded = downloaded;
	}

	@Override // java.lang.Runnable
	public final void run() {
		long total = this.total;
		// Without a known length the dialog stays indeterminate
		if (total > 0L) {
			ProgressDialog dialog = this.dialog;
			dialog.setIndeterminate(false);
			// Multiplying before dividing keeps integer precision; for example, 3,000,000 of
			// 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
			dialog.setProgress((int) ((this.downloaded * 100) / total));
		}
	}
}
