/*
 * Closes the diagnostics screen on click, first launching MainActivity when openMain is set.
 */
package app.screen;

import android.content.Intent;
import android.view.View;

import com.talsanor.app.ui.DiagnosticsActivity;
import com.talsanor.app.ui.MainActivity;

public final class ExitDiagnosticsListener implements View.OnClickListener {
    public final DiagnosticsActivity activity;
    public final boolean openMain;

    // openMain: start MainActivity before finishing this screen
    public ExitDiagnosticsListener(DiagnosticsActivity activity, boolean openMain) {
        this.openMain = openMain;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.openMain) {
            // 335544320 is FLAG_ACTIVITY_NEW_TASK combined with FLAG_ACTIVITY_CLEAR_TOP.
            this.activity.startActivity(new Intent(this.activity, MainActivity.class).addFlags(335544320));
        }
        this.activity.finish();
    }
}
