/*
 * Shows a two-button alert with the given title and message and passes each tap to a Listener: the
 * positive button calls onFirstButtonClicked and the negative one calls onSecondButtonClicked.
 * Either button also closes the dialog. Dismissing it with back or an outside tap calls neither
 * method.
 */
package me.galnolix.vidvocrsdk.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Asks the user to choose between two actions, such as staying or leaving the session. */
public class ExitConfirmDialog extends DialogFragment {
    /** Told which of the two buttons was chosen. */
    public interface Listener {
        void onFirstButtonClicked();

        void onSecondButtonClicked();
    }

    private final String title;
    private final String message;
    private final String firstButton;
    private final String secondButton;
    /**
     * Called directly from the button handlers, so it must not be null when a button is tapped.
     */
    private final Listener listener;

    public ExitConfirmDialog(String title, String message, String firstButton, String secondButton, Listener listener) {
        this.title = title;
        this.message = message;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Built anew on each onCreateDialog from the stored strings, so the texts shown are those
        // given to the constructor.
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(firstButton, (dialog, which) -> listener.onFirstButtonClicked())
                .setNegativeButton(secondButton, (dialog, which) -> listener.onSecondButtonClicked())
                .create();
    }
}
