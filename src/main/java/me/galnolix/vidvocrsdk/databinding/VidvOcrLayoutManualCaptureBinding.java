/*
 * Binds the manual-capture section's layout, which the code reaches only as a whole.
 */
package me.galnolix.vidvocrsdk.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds only the root view; no child is looked up by id, so unlike other bindings this bind cannot
 * fail on a missing view.
 */
public final class VidvOcrLayoutManualCaptureBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private VidvOcrLayoutManualCaptureBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VidvOcrLayoutManualCaptureBinding bind(@NonNull View rootView) {
    // The annotation is not enforced at run time, so a null root is rejected here by name; a root
    // that is not a FrameLayout fails with a ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new VidvOcrLayoutManualCaptureBinding((FrameLayout) rootView);
  }
}
