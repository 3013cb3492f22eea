/*
 * Binds the host screen's layout to typed fields. inflate loads R.layout.vidv_ocr_activity_host
 * and passes the root to bind, which looks up the navigation host container, the progress bar and
 * the relative layout by id. bind fails at once if any of them is absent. Each instance holds only
 * the root and those three children, and instances share no state.
 */
package me.galnolix.vidvocrsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.galnolix.vidvocrsdk.R;

public final class VidvOcrActivityHostBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView vidvOcrNavHostFragment;

  @NonNull
  public final ProgressBar vidvOcrProgress;

  @NonNull
  public final RelativeLayout vidvOcrRelative;

  private VidvOcrActivityHostBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView vidvOcrNavHostFragment, @NonNull ProgressBar vidvOcrProgress,
      @NonNull RelativeLayout vidvOcrRelative) {
    this.rootView = rootView;
    this.vidvOcrNavHostFragment = vidvOcrNavHostFragment;
    this.vidvOcrProgress = vidvOcrProgress;
    this.vidvOcrRelative = vidvOcrRelative;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VidvOcrActivityHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VidvOcrActivityHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when attaching, so parent only supplies
    // layout parameters; when attachToParent is true the root is added by hand, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.vidv_ocr_activity_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VidvOcrActivityHostBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the first view not found;
    // e.g. if the progress bar is absent, id is R.id.vidv_ocr_progress even though the nav host
    // was already found.
    missingId: {
      id = R.id.vidv_ocr_nav_host_fragment;
      FragmentContainerView vidvOcrNavHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrNavHostFragment == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_progress;
      ProgressBar vidvOcrProgress = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrProgress == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_relative;
      RelativeLayout vidvOcrRelative = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrRelative == null) {
        break missingId;
      }

      return new VidvOcrActivityHostBinding((ConstraintLayout) rootView, vidvOcrNavHostFragment,
          vidvOcrProgress, vidvOcrRelative);
    }
    // getResourceName turns the int id into its package:type/name form so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
