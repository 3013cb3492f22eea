/*
 * Each time insets are dispatched to the view, it turns the system-bar insets into view padding
 * and then hides the bars through the host activity.
 */
package me.galnolix.vidvocrsdk;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Keeps the host screen's content clear of the system bars, and hides the bars. */
class WindowInsetsListener implements OnApplyWindowInsetsListener {
    private final OCRHostActivity activity;

    WindowInsetsListener(OCRHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // setPadding replaces any earlier padding rather than adding to it.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        activity.hideSystemBars();
        // Returning CONSUMED stops the insets from reaching child views, so they do not pad
        // themselves again.
        return WindowInsetsCompat.CONSUMED;
    }
}
