/*
 * Binds the preview section's layout: the captured image with its rescan and confirm buttons.
 * bind resolves each view by id and throws, naming the id, when one is missing.
 */
package me.galnolix.vidvocrsdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.galnolix.vidvocrsdk.R;

/**
 * Holds the root and three child views; all are final and set once by bind through the private
 * constructor.
 */
public final class VidvOcrLayoutPreviewImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button vidvOcrCorrect;

  @NonNull
  public final ImageView vidvOcrPreviewImage;

  @NonNull
  public final Button vidvOcrRescan;

  private VidvOcrLayoutPreviewImageBinding(@NonNull LinearLayout rootView, @NonNull Button vidvOcrCorrect,
      @NonNull ImageView vidvOcrPreviewImage, @NonNull Button vidvOcrRescan) {
    this.rootView = rootView;
    this.vidvOcrCorrect = vidvOcrCorrect;
    this.vidvOcrPreviewImage = vidvOcrPreviewImage;
    this.vidvOcrRescan = vidvOcrRescan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VidvOcrLayoutPreviewImageBinding bind(@NonNull View rootView) {
    // id sits outside the labelled block so that, after a break, it still holds the id of the
    // lookup that found nothing.
    int id;
    // Lookups run in order: confirm button, preview image, rescan button. The first view not found
    // breaks to the throw, and later ones are not tried. For example, with the image missing, id
    // is still R.id.vidv_ocr_preview_image at the break, and the message names that id.
    missingId: {
      id = R.id.vidv_ocr_correct;
      Button vidvOcrCorrect = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCorrect == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_preview_image;
      ImageView vidvOcrPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrPreviewImage == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_rescan;
      Button vidvOcrRescan = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrRescan == null) {
        break missingId;
      }

      // Reached only when all three views were found; the root must be a LinearLayout or the cast
      // throws.
      return new VidvOcrLayoutPreviewImageBinding((LinearLayout) rootView, vidvOcrCorrect,
          vidvOcrPreviewImage, vidvOcrRescan);
    }
    // getResourceName gives the full resource name, package and type included, so the message says
    // which layout id was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
