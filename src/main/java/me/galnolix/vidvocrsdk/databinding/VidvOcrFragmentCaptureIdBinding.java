/*
 * Binds the ID-capture screen's layout to typed fields. inflate loads
 * R.layout.vidv_ocr_fragment_capture_id and passes the root to bind, which resolves every required
 * view by id in a fixed order before it builds the object. Two entries, the manual-capture and
 * preview-image sections, are found as plain views and wrapped by their own binding classes, so
 * their children are reached through nested bindings. The root FrameLayout is held twice, as
 * rootView and as vidvOcrParentLayout. Construction is all-or-nothing: either every view is found
 * and handed to the constructor, or bind throws and names the first missing id.
 */
package me.galnolix.vidvocrsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.util.ValifyGifView;

public final class VidvOcrFragmentCaptureIdBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout dynamicInstructionsContainer;

  @NonNull
  public final FrameLayout iconContainer;

  @NonNull
  public final ImageView vidvOcrBackIcon;

  @NonNull
  public final ImageView vidvOcrCameraBg;

  /**
   * A CameraX PreviewView; this class only holds the reference and does not start or bind any
   * camera use case.
   */
  @NonNull
  public final PreviewView vidvOcrCameraView;

  @NonNull
  public final ImageView vidvOcrCapture;

  @NonNull
  public final ConstraintLayout vidvOcrCaptureInstructions;

  @NonNull
  public final ConstraintLayout vidvOcrCapturingLayout;

  /**
   * The three check images have ids ending in _1, _2 and _3 and are checked in that order, so if
   * both the second and third are absent, only the second is reported.
   */
  @NonNull
  public final ImageView vidvOcrCheckImage1;

  @NonNull
  public final ImageView vidvOcrCheckImage2;

  @NonNull
  public final ImageView vidvOcrCheckImage3;

  @NonNull
  public final ImageView vidvOcrDetectionFailure;

  @NonNull
  public final ProgressBar vidvOcrDetectionProgress;

  @NonNull
  public final ImageView vidvOcrDetectionSuccess;

  @NonNull
  public final ImageView vidvOcrHoldIdImage;

  @NonNull
  public final ImageView vidvOcrHoldIdImageBg;

  @NonNull
  public final TextView vidvOcrHoldIdText;

  @NonNull
  public final ImageView vidvOcrIdFrame;

  @NonNull
  public final ValifyGifView vidvOcrLoadingGif;

  @NonNull
  public final TextView vidvOcrLoadingTitle;

  /**
   * Not a raw view but the binding produced by VidvOcrLayoutManualCaptureBinding.bind on the view
   * with id vidv_ocr_manual_layout, so that section's children are reached through this object
   * rather than through fields here.
   */
  @NonNull
  public final VidvOcrLayoutManualCaptureBinding vidvOcrManualLayout;

  @NonNull
  public final TextView vidvOcrManualText;

  @NonNull
  public final FrameLayout vidvOcrMessageAsset;

  @NonNull
  public final TextView vidvOcrMessageDescription;

  @NonNull
  public final ValifyGifView vidvOcrMessageGif;

  @NonNull
  public final ImageView vidvOcrMessageImage;

  @NonNull
  public final TextView vidvOcrMessageText;

  /**
   * The same object as rootView, taken by casting the root rather than by an id lookup.
   */
  @NonNull
  public final FrameLayout vidvOcrParentLayout;

  /**
   * Like vidvOcrManualLayout, a nested binding built from the view with id
   * vidv_ocr_preview_layout.
   */
  @NonNull
  public final VidvOcrLayoutPreviewImageBinding vidvOcrPreviewLayout;

  @NonNull
  public final Button vidvOcrScanIdButton;

  @NonNull
  public final ValifyGifView vidvOcrScanIdGif;

  @NonNull
  public final TextView vidvOcrScanIdText;

  @NonNull
  public final TextView vidvOcrScanTitle;

  @NonNull
  public final TextView vidvOcrSecuredBy;

  @NonNull
  public final Button vidvOcrStartButton;

  @NonNull
  public final ConstraintLayout vidvOcrToolbar;

  @NonNull
  public final ConstraintLayout vidvOcrTutorial;

  @NonNull
  public final TextView vidvOcrTutorialTitle;

  @NonNull
  public final LinearLayout vidvOcrUploadData;

  @NonNull
  public final ImageView vidvOcrValifyLogo;

  private VidvOcrFragmentCaptureIdBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout dynamicInstructionsContainer, @NonNull FrameLayout iconContainer,
      @NonNull ImageView vidvOcrBackIcon, @NonNull ImageView vidvOcrCameraBg,
      @NonNull PreviewView vidvOcrCameraView, @NonNull ImageView vidvOcrCapture,
      @NonNull ConstraintLayout vidvOcrCaptureInstructions,
      @NonNull ConstraintLayout vidvOcrCapturingLayout, @NonNull ImageView vidvOcrCheckImage1,
      @NonNull ImageView vidvOcrCheckImage2, @NonNull ImageView vidvOcrCheckImage3,
      @NonNull ImageView vidvOcrDetectionFailure, @NonNull ProgressBar vidvOcrDetectionProgress,
      @NonNull ImageView vidvOcrDetectionSuccess, @NonNull ImageView vidvOcrHoldIdImage,
      @NonNull ImageView vidvOcrHoldIdImageBg, @NonNull TextView vidvOcrHoldIdText,
      @NonNull ImageView vidvOcrIdFrame, @NonNull ValifyGifView vidvOcrLoadingGif,
      @NonNull TextView vidvOcrLoadingTitle,
      @NonNull VidvOcrLayoutManualCaptureBinding vidvOcrManualLayout,
      @NonNull TextView vidvOcrManualText, @NonNull FrameLayout vidvOcrMessageAsset,
      @NonNull TextView vidvOcrMessageDescription, @NonNull ValifyGifView vidvOcrMessageGif,
      @NonNull ImageView vidvOcrMessageImage, @NonNull TextView vidvOcrMessageText,
      @NonNull FrameLayout vidvOcrParentLayout,
      @NonNull VidvOcrLayoutPreviewImageBinding vidvOcrPreviewLayout,
      @NonNull Button vidvOcrScanIdButton, @NonNull ValifyGifView vidvOcrScanIdGif,
      @NonNull TextView vidvOcrScanIdText, @NonNull TextView vidvOcrScanTitle,
      @NonNull TextView vidvOcrSecuredBy, @NonNull Button vidvOcrStartButton,
      @NonNull ConstraintLayout vidvOcrToolbar, @NonNull ConstraintLayout vidvOcrTutorial,
      @NonNull TextView vidvOcrTutorialTitle, @NonNull LinearLayout vidvOcrUploadData,
      @NonNull ImageView vidvOcrValifyLogo) {
    // Only stores references; the constructor is private, so bind, which has already null-checked
    // every view, is the only way to create an instance.
    this.rootView = rootView;
    this.dynamicInstructionsContainer = dynamicInstructionsContainer;
    this.iconContainer = iconContainer;
    this.vidvOcrBackIcon = vidvOcrBackIcon;
    this.vidvOcrCameraBg = vidvOcrCameraBg;
    this.vidvOcrCameraView = vidvOcrCameraView;
    this.vidvOcrCapture = vidvOcrCapture;
    this.vidvOcrCaptureInstructions = vidvOcrCaptureInstructions;
    this.vidvOcrCapturingLayout = vidvOcrCapturingLayout;
    this.vidvOcrCheckImage1 = vidvOcrCheckImage1;
    this.vidvOcrCheckImage2 = vidvOcrCheckImage2;
    this.vidvOcrCheckImage3 = vidvOcrCheckImage3;
    this.vidvOcrDetectionFailure = vidvOcrDetectionFailure;
    this.vidvOcrDetectionProgress = vidvOcrDetectionProgress;
    this.vidvOcrDetectionSuccess = vidvOcrDetectionSuccess;
    this.vidvOcrHoldIdImage = vidvOcrHoldIdImage;
    this.vidvOcrHoldIdImageBg = vidvOcrHoldIdImageBg;
    this.vidvOcrHoldIdText = vidvOcrHoldIdText;
    this.vidvOcrIdFrame = vidvOcrIdFrame;
    this.vidvOcrLoadingGif = vidvOcrLoadingGif;
    this.vidvOcrLoadingTitle = vidvOcrLoadingTitle;
    this.vidvOcrManualLayout = vidvOcrManualLayout;
    this.vidvOcrManualText = vidvOcrManualText;
    this.vidvOcrMessageAsset = vidvOcrMessageAsset;
    this.vidvOcrMessageDescription = vidvOcrMessageDescription;
    this.vidvOcrMessageGif = vidvOcrMessageGif;
    this.vidvOcrMessageImage = vidvOcrMessageImage;
    this.vidvOcrMessageText = vidvOcrMessageText;
    this.vidvOcrParentLayout = vidvOcrParentLayout;
    this.vidvOcrPreviewLayout = vidvOcrPreviewLayout;
    this.vidvOcrScanIdButton = vidvOcrScanIdButton;
    this.vidvOcrScanIdGif = vidvOcrScanIdGif;
    this.vidvOcrScanIdText = vidvOcrScanIdText;
    this.vidvOcrScanTitle = vidvOcrScanTitle;
    this.vidvOcrSecuredBy = vidvOcrSecuredBy;
    this.vidvOcrStartButton = vidvOcrStartButton;
    this.vidvOcrToolbar = vidvOcrToolbar;
    this.vidvOcrTutorial = vidvOcrTutorial;
    this.vidvOcrTutorialTitle = vidvOcrTutorialTitle;
    this.vidvOcrUploadData = vidvOcrUploadData;
    this.vidvOcrValifyLogo = vidvOcrValifyLogo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that vidvOcrParentLayout holds.
    return rootView;
  }

  @NonNull
  public static VidvOcrFragmentCaptureIdBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root's layout_ attributes get no parent to build LayoutParams
    // from at inflation time.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VidvOcrFragmentCaptureIdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching even when attachToParent is true, so parent, if
    // given, only supplies layout parameters for the root; attaching is done afterwards with
    // addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.vidv_ocr_fragment_capture_id, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end in bind, so an inflated layout that lacks a required id throws here
    // as well.
    return bind(root);
  }

  @NonNull
  public static VidvOcrFragmentCaptureIdBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path; since id is
    // assigned before each lookup, it always holds the id that was being searched for when the
    // jump happened.
    missingId: {
      // Lookups follow the alphabetical order of the id names, so which id gets reported depends
      // on that order and not on where the views sit in the layout.
      id = R.id.dynamic_instructions_container;
      // findChildViewById is generic, so its result is cast to the declared type at this
      // assignment; a view with this id but of another class throws ClassCastException instead of
      // counting as missing.
      LinearLayout dynamicInstructionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (dynamicInstructionsContainer == null) {
        break missingId;
      }

      id = R.id.icon_container;
      // If more than one descendant has this id, the first one found while walking the root's
      // children in order is bound.
      FrameLayout iconContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_back_icon;
      ImageView vidvOcrBackIcon = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrBackIcon == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_camera_bg;
      ImageView vidvOcrCameraBg = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCameraBg == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_camera_view;
      PreviewView vidvOcrCameraView = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCameraView == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_capture;
      ImageView vidvOcrCapture = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCapture == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_capture_instructions;
      ConstraintLayout vidvOcrCaptureInstructions = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCaptureInstructions == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_capturing_layout;
      ConstraintLayout vidvOcrCapturingLayout = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCapturingLayout == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_check_image_1;
      ImageView vidvOcrCheckImage1 = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCheckImage1 == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_check_image_2;
      ImageView vidvOcrCheckImage2 = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCheckImage2 == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_check_image_3;
      ImageView vidvOcrCheckImage3 = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrCheckImage3 == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_detection_failure;
      ImageView vidvOcrDetectionFailure = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrDetectionFailure == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_detection_progress;
      ProgressBar vidvOcrDetectionProgress = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrDetectionProgress == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_detection_success;
      ImageView vidvOcrDetectionSuccess = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrDetectionSuccess == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_hold_id_image;
      ImageView vidvOcrHoldIdImage = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrHoldIdImage == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_hold_id_image_bg;
      ImageView vidvOcrHoldIdImageBg = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrHoldIdImageBg == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_hold_id_text;
      TextView vidvOcrHoldIdText = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrHoldIdText == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_id_frame;
      ImageView vidvOcrIdFrame = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrIdFrame == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_loading_gif;
      ValifyGifView vidvOcrLoadingGif = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrLoadingGif == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_loading_title;
      TextView vidvOcrLoadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrLoadingTitle == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_manual_layout;
      // The manual section is looked up as a plain View and passed to the nested binding's bind
      // only after the null check, so a missing section is reported with this class's message and
      // id.
      View vidvOcrManualLayout = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrManualLayout == null) {
        break missingId;
      }
      // The nested bind resolves the section's own children here, before the remaining lookups
      // below run.
      VidvOcrLayoutManualCaptureBinding binding_vidvOcrManualLayout = VidvOcrLayoutManualCaptureBinding.bind(vidvOcrManualLayout);

      id = R.id.vidv_ocr_manual_text;
      TextView vidvOcrManualText = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrManualText == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_message_asset;
      FrameLayout vidvOcrMessageAsset = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrMessageAsset == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_message_description;
      TextView vidvOcrMessageDescription = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrMessageDescription == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_message_gif;
      ValifyGifView vidvOcrMessageGif = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrMessageGif == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_message_image;
      ImageView vidvOcrMessageImage = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrMessageImage == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_message_text;
      TextView vidvOcrMessageText = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrMessageText == null) {
        break missingId;
      }

      // findChildViewById only searches the root's descendants, so the root itself is taken by
      // casting rootView; no null check is needed and the lookup order is unaffected.
      FrameLayout vidvOcrParentLayout = (FrameLayout) rootView;

      id = R.id.vidv_ocr_preview_layout;
      View vidvOcrPreviewLayout = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrPreviewLayout == null) {
        break missingId;
      }
      // Same pattern as the manual section: a plain lookup, a null check, then the nested binding.
      VidvOcrLayoutPreviewImageBinding binding_vidvOcrPreviewLayout = VidvOcrLayoutPreviewImageBinding.bind(vidvOcrPreviewLayout);

      id = R.id.vidv_ocr_scan_id_button;
      Button vidvOcrScanIdButton = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrScanIdButton == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_scan_id_gif;
      ValifyGifView vidvOcrScanIdGif = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrScanIdGif == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_scan_id_text;
      TextView vidvOcrScanIdText = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrScanIdText == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_scan_title;
      TextView vidvOcrScanTitle = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrScanTitle == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_secured_by;
      TextView vidvOcrSecuredBy = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrSecuredBy == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_start_button;
      Button vidvOcrStartButton = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrStartButton == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_toolbar;
      ConstraintLayout vidvOcrToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrToolbar == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_tutorial;
      ConstraintLayout vidvOcrTutorial = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrTutorial == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_tutorial_title;
      TextView vidvOcrTutorialTitle = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrTutorialTitle == null) {
        break missingId;
      }

      id = R.id.vidv_ocr_upload_data;
      LinearLayout vidvOcrUploadData = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrUploadData == null) {
        break missingId;
      }

      // This is the last check; once it passes, every required view has been resolved.
      id = R.id.vidv_ocr_valify_logo;
      ImageView vidvOcrValifyLogo = ViewBindings.findChildViewById(rootView, id);
      if (vidvOcrValifyLogo == null) {
        break missingId;
      }

      // Every local reaching this call is non-null, as the constructor's @NonNull parameters
      // expect. The argument order must match the parameter order exactly: many neighbouring
      // parameters share a type, e.g. the three check-image ImageViews, so a swap would still
      // compile.
      return new VidvOcrFragmentCaptureIdBinding((FrameLayout) rootView,
          dynamicInstructionsContainer, iconContainer, vidvOcrBackIcon, vidvOcrCameraBg,
          vidvOcrCameraView, vidvOcrCapture, vidvOcrCaptureInstructions, vidvOcrCapturingLayout,
          vidvOcrCheckImage1, vidvOcrCheckImage2, vidvOcrCheckImage3, vidvOcrDetectionFailure,
          vidvOcrDetectionProgress, vidvOcrDetectionSuccess, vidvOcrHoldIdImage,
          vidvOcrHoldIdImageBg, vidvOcrHoldIdText, vidvOcrIdFrame, vidvOcrLoadingGif,
          vidvOcrLoadingTitle, binding_vidvOcrManualLayout, vidvOcrManualText, vidvOcrMessageAsset,
          vidvOcrMessageDescription, vidvOcrMessageGif, vidvOcrMessageImage, vidvOcrMessageText,
          vidvOcrParentLayout, binding_vidvOcrPreviewLayout, vidvOcrScanIdButton, vidvOcrScanIdGif,
          vidvOcrScanIdText, vidvOcrScanTitle, vidvOcrSecuredBy, vidvOcrStartButton,
          vidvOcrToolbar, vidvOcrTutorial, vidvOcrTutorialTitle, vidvOcrUploadData,
          vidvOcrValifyLogo);
    }
    // Reached only through a break; e.g. if vidv_ocr_scan_title is absent, id equals
    // R.id.vidv_ocr_scan_title, and getResourceName turns it into the
    // package:id/vidv_ocr_scan_title form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
