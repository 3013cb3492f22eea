/*
 * Answers the exit confirmation dialog for a fragment and ends the session through its host
 * activity.
 */
package me.galnolix.vidvocrsdk.ui;

import androidx.fragment.app.Fragment;

import me.galnolix.vidvocrsdk.OCRHostActivity;
import me.galnolix.vidvocrsdk.dialog.ExitConfirmDialog;

/** The exit confirmation: stay closes it; exit ends the session at the given step. */
class ExitListener implements ExitConfirmDialog.Listener {
    private final Fragment fragment;
    private final String step;

    ExitListener(Fragment fragment, String step) {
        this.fragment = fragment;
        this.step = step;
    }

    /**
     * Does nothing, so the session goes on.
     */
    @Override
    public void onFirstButtonClicked() {
    }

    @Override
    public void onSecondButtonClicked() {
        // A detached fragment has a null activity and fails this check, as does any other host, so
        // no exit happens then.
        if (fragment.getActivity() instanceof OCRHostActivity) {
            ((OCRHostActivity) fragment.getActivity()).finishWithUserExit(step);
        }
    }
}
