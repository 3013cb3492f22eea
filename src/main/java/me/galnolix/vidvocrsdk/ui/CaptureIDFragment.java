/*
 * Runs guided camera capture of one ID card side, sends each capture encrypted to the server for
 * data extraction, and once the side is done stores the results in the activity-scoped
 * SharedViewModel before moving on. onCreateView reads the navigation arguments, and applyCustomUi
 * fills the static detectionOrder and resets the capture state. startNextCapture then walks
 * captureIndex through that order, startDetection positions the frame, and processCapture builds
 * an AES-encrypted payload whose key is RSA-wrapped, which uploadCapture posts from a new thread
 * with RxJava. Both handleOcrResponse and showUploadProgress call completeCapture, which acts only
 * once every response has arrived and the index has passed the last position. It then navigates to
 * this fragment again for the back side, calls verifyDocument, calls combineResults, or calls
 * finishSession.
 */
package me.galnolix.vidvocrsdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import me.galnolix.vidvocrsdk.OCRHostActivity;
import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.cameraSettings.CameraAvailability;
import me.galnolix.vidvocrsdk.cameraSettings.CameraController;
import me.galnolix.vidvocrsdk.cameraSettings.CaptureStatusListener;
import me.galnolix.vidvocrsdk.cameraSettings.DetectionPosition;
import me.galnolix.vidvocrsdk.cameraSettings.ProgressStatus;
import me.galnolix.vidvocrsdk.cameraSettings.StatusMessages;
import me.galnolix.vidvocrsdk.common.StringDecoder;
import me.galnolix.vidvocrsdk.data.model.OCR.CombineResult;
import me.galnolix.vidvocrsdk.data.model.OCR.OCRResult;
import me.galnolix.vidvocrsdk.databinding.VidvOcrFragmentCaptureIdBinding;
import me.galnolix.vidvocrsdk.dialog.ExitConfirmDialog;
import me.galnolix.vidvocrsdk.events.EventRecorder;
import me.galnolix.vidvocrsdk.local.CameraProvider;
import me.galnolix.vidvocrsdk.network.client.ApiClientFactory;
import me.galnolix.vidvocrsdk.network.model.EncryptedPayload;
import me.galnolix.vidvocrsdk.network.service.ApiService;
import me.galnolix.vidvocrsdk.sdk.CapturedImages;
import me.galnolix.vidvocrsdk.sdk.Success;
import me.galnolix.vidvocrsdk.sdk.UI;
import me.galnolix.vidvocrsdk.sdk.UIConfig;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.util.AppUtils;
import me.galnolix.vidvocrsdk.util.CryptoUtils;
import me.galnolix.vidvocrsdk.util.PermissionHelper;
import me.galnolix.vidvocrsdk.util.PreviewScaler;
import me.galnolix.vidvocrsdk.util.ValifyGifView;
import me.galnolix.vidvocrsdk.viewmodel.CapturedImageData;
import me.galnolix.vidvocrsdk.viewmodel.HmacData;
import me.galnolix.vidvocrsdk.viewmodel.ServiceID;
import me.galnolix.vidvocrsdk.viewmodel.SharedViewModel;
import me.galnolix.vidvocrsdk.viewmodel.VIDVError;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

import static me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED;
import static me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants.VIDV_OCR_ERROR_DATA_EXTRACTION_FAILED;
import static me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants.VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED;
import static me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET;
import static me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE;
import static me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE;
import static me.galnolix.vidvocrsdk.viewmodel.VIDVErrorTypes.BACK_ERROR;
import static me.galnolix.vidvocrsdk.viewmodel.VIDVErrorTypes.FRONT_ERROR;
import static me.galnolix.vidvocrsdk.viewmodel.VIDVErrorTypes.GENERAL_ERROR;
import static me.galnolix.vidvocrsdk.viewmodel.VIDVEventTypes.ACTION_EVENT;
import static me.galnolix.vidvocrsdk.viewmodel.VIDVEventTypes.RESPONSE_EVENT;

/**
 * CaptureIDFragment handles the camera-based ID document capture
 * for both the front and back sides of the document.
 */
public class CaptureIDFragment extends Fragment {

    // UI Constants
    private static final int TRANSITION_DURATION_MS = 1800;
    /**
     * Static, so it holds the dialog most recently built by showErrorDialog across all instances
     * of this fragment.
     */
    public static AlertDialog errorDialog = null;

    /**
     * Inflated in onCreateView with a language-wrapped, themed context, so every view and string
     * lookup on it follows the configured language.
     */
    VidvOcrFragmentCaptureIdBinding binding;
    /**
     * Taken from the activity, so captures, transaction ids, keys and the front card bitmap
     * outlive this fragment and reach the back-side instance and the review screen.
     */
    private SharedViewModel viewModel;
    VIDVOCRConfig config;
    EventRecorder eventReporter;

    /**
     * Created from a raw resource in onCreateView and released and nulled in onDestroy.
     */
    MediaPlayer successPlayer;
    ValifyGifView gifView;
    ImageView messageImage;
    ImageView idFrameView;
    ImageView successImage;
    ImageView failureImage;
    ProgressBar progressBar;
    TextView messageText;
    TextView descriptionText;

    // Handlers
    private Handler textHandler;

    // Worker Thread and Request Disposable
    private Thread workerThread;
    /**
     * Overwritten by each request method; each disposable is also added to
     * OCRHostActivity.disposables, which completeCapture clears once a side finishes.
     */
    private Disposable requestDisposable;

    /**
     * Singleton from CameraProvider.getInstance; its eventStore feeds the EventRecorder built in
     * onCreateView.
     */
    private CameraProvider cameraProvider;
    /**
     * Replaced by initCameraController each time a capture restarts, so code holding an older
     * reference would hold a stale controller.
     */
    private CameraController cameraController;
    /**
     * Read by cropToView for the preview size and moved by applyPositionLayout; it can still be
     * null, which applyPositionLayout checks for.
     */
    PreviewScaler previewScaler;

    // Capture Variables
    static int captureCount = 4;
    /**
     * Number of server responses to wait for before completeCapture acts. configureDetectionOrder
     * sets it to 3 or 1, and being static it is shared by every instance.
     */
    private static int captureTotal = 3;
    /**
     * Static and shared between instances; configureDetectionOrder clears and refills it, and
     * startNextCapture reads one entry per step.
     */
    static final ArrayList<DetectionPosition> detectionOrder = new ArrayList<>(captureCount);

    // Metadata variables for processing state and session data
    private CaptureStatusListener statusListener;
    /**
     * Filled by the subscriber in sendCaptureRequest and read by verifyDocument and by front
     * payloads in processCapture; resetSessionData clears it.
     */
    private String verificationToken;
    /**
     * Set in handleOcrResponse to the first id received, then replaced by the id of a TOP capture
     * if one arrives.
     */
    private String transactionId;
    /**
     * Result of mapThrowableError from the last failed upload; completeCapture checks it for 4201
     * to choose the incorrect-document dialog.
     */
    private int errorCode;
    /**
     * Counts responses for this side, both failed and successful, and is compared against
     * captureTotal.
     */
    int completedCaptures;
    /**
     * Set true only when the first response arrives and false on any upload failure, so once an
     * upload fails it stays false for this instance.
     */
    private boolean ocrSucceeded;

    /**
     * Restored from the arguments and passed on again by navigateToSelf when the back side is
     * rescanned.
     */
    private final ArrayList<String> frontTransactionIds = new ArrayList<>();
    /**
     * Gains one id per successful response; navigateToBackSide passes it on, combineResults sends
     * it, and resetSessionData empties it.
     */
    private final ArrayList<String> transactionIds = new ArrayList<>();

    /**
     * Reused by every getViewCorners call, so an array returned earlier changes when the method
     * runs again.
     */
    private final Point[] cornerPoints = new Point[4];
    final PermissionHelper permissionHelper = new PermissionHelper();

    /**
     * Holds each capture's upload encoding next to its position; applyCustomUi empties it when the
     * sequence resets.
     */
    final ArrayList<Pair<DetectionPosition, String>> capturedPairs = new ArrayList<>(captureTotal);
    /**
     * String resource ids shown one after another by cycleAnalyzingText while results upload.
     */
    private final ArrayList<Integer> analyzingMessageIds = new ArrayList<>();

    // Capture state
    boolean isFront = true;
    /**
     * Always one ahead of the position being detected: startNextCapture reads the entry at the old
     * value and then increments it.
     */
    int captureIndex = 0;
    boolean detectionPaused = false;
    StatusMessages statusMessage = null;
    /**
     * retakeRequested is set by the manual capture button and makes resetCapture drop the side's
     * bitmap. tutorialShown keeps applyCustomUi from showing the tutorial again, and verifiedToken
     * gates the camera stop in showUploadProgress.
     */
    Boolean manualMode = false, retakeRequested = false, tutorialShown = false, verifiedToken = false;

    // Captured images and frame drawables
    Bitmap capturedBitmap;
    Bitmap backCapturedBitmap;
    /**
     * Drawable ids for the frame in its neutral, success and failure states, chosen per side in
     * onCreateView; without arguments they stay 0.
     */
    int frameRes, successFrameRes, failureFrameRes;

    /**
     * Started in startDetection only when timed manual capture applies; resetCapture,
     * finishSession and onDestroy cancel it.
     */
    CountDownTimer manualCaptureTimer;

    /**
     * Builds the localized view, reads the side and carried-over state from the arguments, wires
     * the manual capture button, and prepares the controller, messages and custom UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String language = VIDVOCRConfig.getInstance().getLanguage();
        Context localizedContext = AppUtils.wrapWithLanguage(requireContext(), language);
        // Cloning the inflater with a themed, language-wrapped context makes the inflated layout
        // use that theme and the configured language rather than the activity's defaults.
        binding = VidvOcrFragmentCaptureIdBinding.inflate(
                inflater.cloneInContext(
                        new ContextThemeWrapper(localizedContext, R.style.VIDVOCRTheme)
                ),
                container,
                false
        );
        config = VIDVOCRConfig.getInstance();
        requireActivity().getWindow().setStatusBarColor(config.getPrimaryColor());
        // Scoping the view model to the activity lets the front and back instances of this
        // fragment share the same SharedViewModel.
        viewModel = ViewModelProviders.of(requireActivity()).get(SharedViewModel.class);
        cameraProvider = CameraProvider.getInstance(getContext());
        eventReporter = new EventRecorder(getContext(), cameraProvider.eventStore);
        idFrameView = binding.vidvOcrIdFrame;
        successImage = binding.vidvOcrDetectionSuccess;
        failureImage = binding.vidvOcrDetectionFailure;
        progressBar = binding.vidvOcrDetectionProgress;
        messageImage = binding.vidvOcrMessageImage;
        gifView = binding.vidvOcrMessageGif;
        messageText = binding.vidvOcrMessageText;
        descriptionText = binding.vidvOcrMessageDescription;
        successPlayer = MediaPlayer.create(getContext(), R.raw.vidv_ocr_success);
        // The text color comes from getColorForText for the primary color, so the label stays
        // readable on a configurable button background.
        binding.vidvOcrStartButton.setBackgroundTintList(ColorStateList.valueOf(config.getPrimaryColor()));
        binding.vidvOcrStartButton.setTextColor(config.getColorForText(config.getPrimaryColor()));
        binding.vidvOcrScanIdButton.setBackgroundTintList(ColorStateList.valueOf(config.getPrimaryColor()));
        binding.vidvOcrScanIdButton.setTextColor(config.getColorForText(config.getPrimaryColor()));
        // Without arguments the defaults stay in place: the front side, manual mode off, empty id
        // lists and frame resource ids of 0.
        if (getArguments() != null) {
            isFront = getArguments().getBoolean(StringDecoder.decode(""));
            // Copies the id lists carried by navigateToBackSide or navigateToSelf, so ids
            // collected on earlier screens are kept.
            if (getArguments().getStringArrayList(VIDVInitializeSession.decode("")) != null) {
                frontTransactionIds.addAll(getArguments().getStringArrayList(StringDecoder.decode("")));
                transactionIds.addAll(getArguments().getStringArrayList(VIDVInitializeSession.decode("")));
            }
            // The bitmap itself is not in the bundle; navigateToBackSide and navigateToSelf put it
            // in the view model before navigating, and it is read back here.
            if (getArguments().get(StringDecoder.decode("")) != null) {
                capturedBitmap = viewModel.getFrontCard();
            }
            manualMode = getArguments().getBoolean(VIDVInitializeSession.decode(""));
            if (isFront) {
                frameRes = R.drawable.vidv_ocr_front_detection_frame;
                successFrameRes = R.drawable.vidv_ocr_front_detection_frame_success;
                failureFrameRes = R.drawable.vidv_ocr_front_detection_frame_failure;
            } else {
                // On the back side the success, failure and progress indicators are moved up by 45
                // pixels.
                successImage.setTranslationY(-45);
                failureImage.setTranslationY(-45);
                progressBar.setTranslationY(-45);
                frameRes = R.drawable.vidv_ocr_back_detection_frame;
                successFrameRes = R.drawable.vidv_ocr_back_detection_frame_success;
                failureFrameRes = R.drawable.vidv_ocr_back_detection_frame_failure;
            }
        }
        // Manual capture: marks a retake so resetCapture will drop this side's bitmap, hands the
        // frame's current corners to the controller, and logs the action for the current side.
        binding.vidvOcrCapture.setOnClickListener(v -> {
            retakeRequested = true;
            cameraController.captureManually(getViewCorners(idFrameView), getViewLifecycleOwner(), requireContext());
            eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), ACTION_EVENT, new Date(), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side)));
        });
        // resetCapture repeats these three calls when the user retakes, which rebuilds the
        // controller and restarts the sequence.
        initCameraController();
        populateAnalyzingMessages();
        applyCustomUi();
        return binding.getRoot();
    }

    /**
     * Creates the status callback and the camera controller that reports to it.
     */
    private void initCameraController() {
        // The callback holds this fragment so controller events can call back into it; replacing
        // both here means older controller callbacks no longer drive this listener.
        statusListener = new StatusCallback(this);
        cameraController = new CameraController(statusListener);
    }

    /**
     * Registers a global-layout listener on the root view; it runs after layout passes, when view
     * positions and sizes are known.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new LayoutListener(this, view));
    }

    /**
     * Once all captures of the current side are done, stores the results and moves on,
     * or shows an error if the data could not be extracted.
     */
    void completeCapture(){
        // Both conditions are needed because responses and the step sequence finish independently.
        // With document verification on the front side, captureTotal and captureCount are 3, and
        // the side completes only after three responses and once startNextCapture has pushed
        // captureIndex to 4, whichever happens last.
        if (completedCaptures == captureTotal && captureIndex > captureCount) {
            // Clears the host activity's shared disposables before acting on the side's result.
            OCRHostActivity.disposables.clear();
            if (ocrSucceeded) {
                if (isFront) {
                    // Stores the id and image only when none is stored yet, so a value already in
                    // the view model takes priority over this instance's.
                    if(viewModel.getVIDVOCRData().getOcrResult().getTransactionIdFront() == null){
                        viewModel.getVIDVOCRData().getOcrResult().setTransactionIdFront(transactionId);
                    }
                    if(viewModel.getVIDVOCRData().getCaptures().getNationalIdFront() == null) {
                        // The front image is taken from capturedBitmap, which onCreateView may
                        // have restored from the view model.
                        viewModel.getVIDVOCRData().getCaptures().setNationalIdFront(compressToBase64(capturedBitmap));
                    }
                    // With document verification the front side goes through verifyDocument, whose
                    // success path calls navigateToBackSide; otherwise the flow moves to the back
                    // side at once.
                    if (isFront && config.getDocumentVerification()) {
                        verifyDocument();
                    } else {
                        navigateToBackSide();
                    }
                } else {
                    if(viewModel.getVIDVOCRData().getOcrResult().getTransactionIdBack() == null){
                        viewModel.getVIDVOCRData().getOcrResult().setTransactionIdBack(transactionId);
                    }
                    if(viewModel.getVIDVOCRData().getCaptures().getNationalIdBack() == null){
                        viewModel.getVIDVOCRData().getCaptures().setNationalIdBack(compressToBase64(backCapturedBitmap));
                    }
                    // Capture-only mode skips the combine request and finishes with the images
                    // alone.
                    if (!config.getCaptureOnlyMode()) combineResults();
                    else finishSession();
                }
            } else if(errorCode == 4201) {
                // The message and reason name the side that was expected, front or back, using the
                // current isFront value.
                showError(4201,
                        getString(R.string.vidv_ocr_incorrect_document),
                        new StringBuilder()
                                .append(getString(R.string.vidv_ocr_please_make_sure_you_re_scanning_the))
                                .append(StringDecoder.decode(""))
                                .append(getString(isFront ? R.string.vidv_ocr_scan_id_front : R.string.vidv_ocr_back_id))
                                .toString(),
                        new StringBuilder()
                                .append(getString(R.string.vidv_ocr_please_make_sure_you_re_scanning_the))
                                .append(VIDVInitializeSession.decode(""))
                                .append(getString(isFront ? R.string.vidv_ocr_scan_id_front : R.string.vidv_ocr_back_id))
                                .toString());
            } else {
                // Any other failure, including a document-verification failure already reported by
                // uploadCapture, ends with the data-extraction dialog here.
                showError(VIDV_OCR_ERROR_DATA_EXTRACTION_FAILED,
                        getString(R.string.vidv_ocr_data_extraction_failed_title),
                        getString(R.string.vidv_ocr_data_extraction_failed_message),
                        getString(R.string.vidv_ocr_data_extraction_failed)
                );
            }
        }
    }

    /**
     * Converts a specific ImageView into an array of corner Points.
     * This is used as the detection area of the camera controller.
     */
    Point[] getViewCorners(ImageView view) {
        // getX and getY include any translation, so the corners follow the view as the constraint
        // transition moves it. For x=40, y=300 and a 600x380 view the corners are (40,300),
        // (640,300), (640,680) and (40,680), clockwise from the top-left.
        int left = (int) view.getX();
        int right = view.getWidth() + left;
        int top = (int) view.getY();
        int bottom = view.getHeight() + top;
        cornerPoints[0] = new Point(left, top);
        cornerPoints[1] = new Point(right, top);
        cornerPoints[2] = new Point(right, bottom);
        cornerPoints[3] = new Point(left, bottom);
        return cornerPoints;
    }

    /**
     * Populates the list of "analyzing" messages.
     */
    private void populateAnalyzingMessages() {
        // Clearing first keeps repeated calls from resetCapture from adding the messages twice.
        analyzingMessageIds.clear();
        analyzingMessageIds.add(R.string.vidv_ocr_analyzing1);
        analyzingMessageIds.add(R.string.vidv_ocr_analyzing2);
        analyzingMessageIds.add(R.string.vidv_ocr_analyzing3);
        analyzingMessageIds.add(R.string.vidv_ocr_analyzing4);
    }

    /**
     * Crops the full camera frame down to the area defined by the ID frame.
     */
    Bitmap cropToView(Bitmap image, ImageView targetView) {
        // Scales view coordinates into image coordinates by the ratio of image size to preview
        // size. For an image 1920 pixels tall, a preview 1600 pixels tall and a frame at y=400,
        // top is 1920*400/1600 = 480.
        int top = (int) (image.getHeight() * targetView.getY() / previewScaler.getPreviewHeight());
        int left = (int) (image.getWidth() * targetView.getX() / previewScaler.getPreviewWidth());
        int height = image.getHeight() * targetView.getHeight() / previewScaler.getPreviewHeight();
        double width = image.getWidth() * targetView.getWidth() / previewScaler.getPreviewWidth();
        // Adds a margin of 10% of the scaled size; the start coordinates are moved back by the
        // margin and clamped at 0.
        double margin_height = 0.10 * height;
        double margin_width = 0.10 * width;
        return Bitmap.createBitmap(image,
                (int) Math.max(0, left - margin_width),
                (int) Math.max(0, top - margin_height),
                (int) Math.min(width, (width + margin_width + margin_width)),
                (int) Math.max(height, (height + margin_height + margin_height))
        );
    }

    /**
     * Displays the loading animation and text after all captures of the current side are done.
     */
    void showUploadProgress(){
        // In capture-only mode no loading screen is shown, and the flow goes straight to
        // completeCapture.
        if (!config.getCaptureOnlyMode()) {
            if (verifiedToken) cameraController.stop();
            LinearLayout uploadDataLayout = binding.vidvOcrCapturingLayout.findViewById(R.id.vidv_ocr_upload_data);
            TextView uploadTitleText = uploadDataLayout.findViewById(R.id.vidv_ocr_loading_title);
            // Starts the message cycle at the first entry; cycleAnalyzingText then advances it
            // every three seconds.
            cycleAnalyzingText(uploadTitleText, analyzingMessageIds, 0);
            ValifyGifView loadingGif = uploadDataLayout.findViewById(R.id.vidv_ocr_loading_gif);
            loadingGif.setGifSrc(R.drawable.vidv_ocr_loading, 1, 1, false);
            uploadDataLayout.setVisibility(View.VISIBLE);
            binding.vidvOcrToolbar.setVisibility(View.INVISIBLE);
        }
        // Called here and from handleOcrResponse, so the side completes from whichever of the two
        // happens last: the end of the step sequence or the last response.
        completeCapture();
    }

    /**
     * Checks that the required permissions are granted before starting the next capture position.
     */
    void startNextCapture(){
        // Permissions are checked before every step, so a permission revoked mid-sequence ends the
        // session instead of detecting another position.
        if (permissionHelper.hasPermissions(requireContext(), permissionHelper.requiredPermissions)) {
            detectionPaused = false;
            // Clears the progress indicator from the previous position before the next one starts.
            statusListener.updateProgress(ProgressStatus.Stage.RESET);
            // The position is read at the old index, then the index moves on. With one capture,
            // the first call detects CENTER at index 0 and leaves captureIndex at 1; the next call
            // raises it to 2, which passes captureCount 1 and starts processing.
            int currentIndex = captureIndex;
            captureIndex += 1;
            if(captureIndex > captureCount) {
                // A null frame ends detection, so the camera stops looking for the card while
                // results are processed.
                cameraController.setDetectionFrame(null, false, 0, 0);
                statusListener.updateStatus(StatusMessages.PROCESSING);
                // hideCaptureViews ends in showUploadProgress, which calls completeCapture.
                hideCaptureViews();
            } else {
                startDetection(detectionOrder.get(currentIndex));
            }
        } else {
            // Without the camera permission the error is logged and the host activity ends the
            // flow with the camera-access-denied code.
            VIDVError error = new VIDVError(VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, VIDVInitializeSession.decode(""), new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side), GENERAL_ERROR);
            eventReporter.logError(error);
            if (getActivity() instanceof OCRHostActivity) {
                ((OCRHostActivity) getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, StringDecoder.decode(""), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side) );
            }
        }
    }

    /**
     * Hides all views related to the ID capturing layout (frame, text, button, etc.).
     */
    void hideCaptureViews() {
        // The last step chains into showUploadProgress, so hiding the capture views also starts
        // the upload screen and the completion check.
        idFrameView.setVisibility(View.GONE);
        messageImage.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        binding.vidvOcrCapture.setVisibility(View.GONE);
        binding.vidvOcrManualText.setVisibility(View.GONE);
        showUploadProgress();
    }

    /**
     * Updates the UI after a side (front or back) has been fully captured.
     * for the front, it waits 3s before allowing the user to flip the card.
     */
    void onSideCaptured(){
        // UI work goes to the UI thread because this method may be reached from camera callbacks
        // on other threads.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new UiUpdateTask(this));
        }
        if (isFront) {
            // The flip prompt is posted with a 3000 ms delay; the back side instead logs the flip
            // step and wires the scan button.
            new Handler().postDelayed(new FlipPromptTask(this), 3000);
        } else {
            eventReporter.logEvent(new VIDVEvent(StringDecoder.decode(""), RESPONSE_EVENT, new Date(), getString(R.string.vidv_ocr_step_flip_id)));
            binding.vidvOcrScanIdButton.setOnClickListener(new ScanIdClickListener(this));
        }
    }

    /**
     * Position Updater
     * Dynamically adjusts the ID frame's position on the screen (e.g., top, center, bottom)
     * to guide the user through the required capture angles.
     */
    void applyPositionLayout(DetectionPosition position) {
        // Clears the frame's vertical anchors and resets the bias to 0.5 before connecting new
        // ones, so constraints and bias from the previous position do not carry over.
        if (previewScaler != null) previewScaler.setPosition(position);
        idFrameView.setVisibility(View.VISIBLE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(binding.vidvOcrCapturingLayout);
        constraintSet.clear(R.id.vidv_ocr_id_frame, ConstraintSet.TOP);
        constraintSet.clear(R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM);
        constraintSet.clear(R.id.vidv_ocr_message_asset, ConstraintSet.TOP);
        constraintSet.clear(R.id.vidv_ocr_message_description, ConstraintSet.BOTTOM);
        constraintSet.setVerticalBias(R.id.vidv_ocr_id_frame, 0.5f);

        // CENTER anchors the frame to both the top and bottom of the layout, centering it, with
        // the message asset 16dp below it and the description 16dp above the bottom.
        if(position == DetectionPosition.CENTER) {
            constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.TOP, R.id.vidv_ocr_capturing_layout, ConstraintSet.TOP);
            constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.vidv_ocr_message_asset, ConstraintSet.TOP, R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, dpToPx(16));
            constraintSet.connect(R.id.vidv_ocr_message_description, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM, dpToPx(16));
        } else {
            // BOTTOM and LOWER_MIDDLE place the frame low and move the message asset to the top
            // with the description just above the frame; TOP and UPPER_MIDDLE place it high with
            // the messages below it.
            if (position == DetectionPosition.BOTTOM) {
                constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM, dpToPx(16));
                constraintSet.connect(R.id.vidv_ocr_message_asset, ConstraintSet.TOP, R.id.vidv_ocr_capturing_layout, ConstraintSet.TOP, dpToPx(16));
                constraintSet.connect(R.id.vidv_ocr_message_description, ConstraintSet.BOTTOM, R.id.vidv_ocr_id_frame, ConstraintSet.TOP, dpToPx(16));
            } else if (position == DetectionPosition.TOP) {
                constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.TOP, R.id.vidv_ocr_toolbar, ConstraintSet.BOTTOM, dpToPx(16));
                constraintSet.connect(R.id.vidv_ocr_message_asset, ConstraintSet.TOP, R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, dpToPx(16));
                constraintSet.connect(R.id.vidv_ocr_message_description, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM, dpToPx(16));
            } else if (position == DetectionPosition.LOWER_MIDDLE) {
                constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.TOP, R.id.vidv_ocr_capturing_layout, ConstraintSet.TOP);
                constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM);
                // A bias of 0.75 between the layout's top and bottom puts the frame three quarters
                // of the way down the free space.
                constraintSet.setVerticalBias(R.id.vidv_ocr_id_frame, 0.75f);
                constraintSet.connect(R.id.vidv_ocr_message_asset, ConstraintSet.TOP, R.id.vidv_ocr_capturing_layout, ConstraintSet.TOP, dpToPx(16));
                constraintSet.connect(R.id.vidv_ocr_message_description, ConstraintSet.BOTTOM, R.id.vidv_ocr_id_frame, ConstraintSet.TOP, dpToPx(16));
            } else if (position == DetectionPosition.UPPER_MIDDLE) {
                constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.TOP, R.id.vidv_ocr_toolbar, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM);
                // UPPER_MIDDLE spans from below the toolbar to the bottom, and a bias of 0.25
                // keeps the frame in the upper quarter of that space.
                constraintSet.setVerticalBias(R.id.vidv_ocr_id_frame, 0.25f);
                constraintSet.connect(R.id.vidv_ocr_message_asset, ConstraintSet.TOP, R.id.vidv_ocr_id_frame, ConstraintSet.BOTTOM, dpToPx(16));
                constraintSet.connect(R.id.vidv_ocr_message_description, ConstraintSet.BOTTOM, R.id.vidv_ocr_capturing_layout, ConstraintSet.BOTTOM, dpToPx(16));
            } else {
                // Any other position is only logged, and the frame is left with its vertical
                // anchors cleared.
                Log.e(VIDVInitializeSession.decode(""), new StringBuilder().append(StringDecoder.decode("")).append(position.name()).toString());
            }
        }
        // The move is animated only for multi-capture sequences. beginDelayedTransition must run
        // before applyTo, so the transition records the old bounds and animates to the new ones
        // over 1800 ms.
        if (captureCount != 1) {
            Transition transition = new ChangeBounds();
            transition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
            transition.setDuration(TRANSITION_DURATION_MS);
            TransitionManager.beginDelayedTransition(binding.vidvOcrParentLayout, transition);
        }
        constraintSet.applyTo(binding.vidvOcrCapturingLayout);
    }

    /**
     * Starts the detection process for a specific side/position of the ID.
     */
    private void startDetection(DetectionPosition position) {
        applyPositionLayout(position);
            // Waits 1805 ms, just past the 1800 ms transition, so the corners are read after the
            // frame has settled. Only front strict positions get the narrower 85 and 95 bounds;
            // every other case passes 75 and 105, and the boolean is true for every position
            // except CENTER.
            new Handler().postDelayed(() -> {
                Point[] initialPoints = getViewCorners(idFrameView);
                if (isFront) {
                    if (position.strict) cameraController.setDetectionFrame(initialPoints, !(position == DetectionPosition.CENTER), 85, 95);
                    else cameraController.setDetectionFrame(initialPoints, !(position == DetectionPosition.CENTER), 75, 105);
                } else {
                    if (position.strict) cameraController.setDetectionFrame(initialPoints, !(position == DetectionPosition.CENTER), 75, 105);
                    else cameraController.setDetectionFrame(initialPoints, !(position == DetectionPosition.CENTER), 75, 105);
                }
        }, 1805);
        // The 15-second timer with 1-second ticks runs only when document verification is off,
        // timed manual capture is configured, manual mode is not yet on, and the device is 64-bit
        // with a supported camera.
        if (!config.getDocumentVerification()
                && config.isManualCaptureMode()
                && !manualMode
                && !is32BitOnly()
                && CameraAvailability.isSupported(getContext())
        ) {
            manualCaptureTimer = new ManualCaptureTimer(this, 15000, 1000).start();
        } else  if (is32BitOnly() || !CameraAvailability.isSupported(getContext())) {
            manualMode = true;
            messageText.setVisibility(View.INVISIBLE);
            messageImage.setVisibility(View.INVISIBLE);
            descriptionText.setVisibility(View.INVISIBLE);
            binding.vidvOcrCapture.setVisibility(View.VISIBLE);
            binding.vidvOcrManualText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a request to the VIDV API to get a verification token for the document.
     */
    final void sendCaptureRequest(){
        // Builds a JSON payload with the bundle key, session id and language, encrypts it with the
        // AES key already held in the view model, and wraps that key together with a fresh IV
        // using the server's RSA public key.
        if (isNetworkAvailable()){
            String payloadStr;
            JSONObject payload = new JSONObject();
            try {
                payload.put(VIDVInitializeSession.decode(""), viewModel.getBundleKey());
                // A missing session id is sent as an empty string rather than omitted.
                payload.put(StringDecoder.decode(""), viewModel.getSessionId() != null ? viewModel.getSessionId() : "");
                payload.put(VIDVInitializeSession.decode(""), config.getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            payloadStr = payload.toString();
            byte[] encryptedPayloadAES256 = null;
            try {
                encryptedPayloadAES256 = CryptoUtils.encryptAes(
                        viewModel.getAES256Key(),
                        payloadStr.getBytes(StandardCharsets.UTF_8));
                byte[] encryptedAES256Key = CryptoUtils.encryptRsa(
                        CryptoUtils.buildRequestKey(
                                viewModel.getAES256Key(),
                                CryptoUtils.generateIv()
                        ),
                        viewModel.getRSAPublicKey());
                // The wrapped key goes into the view model and is read back from there to build
                // the request body.
                viewModel.setEncryptedAES256Key(encryptedAES256Key);
            }catch (Exception e) {
                e.printStackTrace();
                // On encryption failure the host activity ends the flow with the
                // encryption-failure code, and no request is sent.
                if (getActivity() instanceof OCRHostActivity){
                    ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE, getString(R.string.vidv_ocr_encryption_failure_msg) + e.getMessage(), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                }
                return;
            }
            JsonObject requestPayload = new JsonObject();
            requestPayload.addProperty(StringDecoder.decode(""), new String(Base64.encode(viewModel.getEncryptedAES256Key())));
            requestPayload.addProperty(VIDVInitializeSession.decode(""), viewModel.getSessionId() != null ? viewModel.getSessionId() : "");
            requestPayload.addProperty(StringDecoder.decode(""), new String(Base64.encode(encryptedPayloadAES256)));
            // The request is built on a new thread, while subscribeOn puts the network call on the
            // io scheduler and observeOn returns results to the main thread for UI work.
            workerThread = new Thread(() -> {
                ApiService service = ApiClientFactory
                        .createRetrofit(viewModel.getAuthToken(), config.getHeaders(), config.getCertificate(), 2)
                        .create(ApiService.class);
                requestDisposable = service.requestToken(
                        RequestBody.create(MediaType.parse(VIDVInitializeSession.decode("")), requestPayload.toString()))
                        .subscribeOn(Schedulers.io())
                        .map(encryptedResponse -> {
                            // The response is decrypted with the RSA private key; a null result
                            // becomes an exception so it reaches the error handler.
                            String result = CryptoUtils.decryptResponse(encryptedResponse, viewModel.getRSAPrivateKey());
                            if (result == null) {
                                throw new Exception(VIDVInitializeSession.decode(""));
                            } else {
                               return new JSONObject(result).getString(StringDecoder.decode(""));
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                token -> verificationToken = token,
                                throwable -> {
                                    if (getActivity() instanceof OCRHostActivity) {
                                        // Errors whose message contains the decryption marker end
                                        // the flow as a decryption failure; the rest go to
                                        // mapThrowableError, which always labels them as
                                        // front-side errors.
                                        if (throwable.getMessage() != null && throwable.getMessage().contains(StringDecoder.decode(""))) {
                                            ((OCRHostActivity) getActivity()).finishWithServiceFailure(
                                                    VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE,
                                                    getString(R.string.vidv_ocr_decryption_failure_msg) + throwable.getMessage(),
                                                    isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                                        } else {
                                            ((OCRHostActivity) getActivity()).mapThrowableError(throwable, VIDVInitializeSession.decode(""), FRONT_ERROR, getString(R.string.vidv_ocr_step_camera_screen_front_side));
                                        }
                                    }
                                }
                        );
                // Registered with the host activity's shared disposables, which completeCapture
                // clears.
                OCRHostActivity.disposables.add(requestDisposable);
            });
            workerThread.start();
        } else {
            // Without a network the error is logged and the flow ends with the no-internet code.
            VIDVError error = new VIDVError(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), new Date(), (isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side)), GENERAL_ERROR);
            eventReporter.logError(error);
            if (getActivity() instanceof OCRHostActivity) {
                ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side) );
            }
        }
    }

    /**
     * Decodes a Base64 string into a Bitmap.
     **/
    private Bitmap decodeBase64Image(String base64Image) {
        // The MIME decoder accepts Base64 split across lines.
        byte[] decodedBytes = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            decodedBytes = java.util.Base64.getMimeDecoder().decode(base64Image);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Updates the capture checkmark icons based on how many captures have been completed.
     */
    void updateCheckIcons(int completedCaptures) {
        // Each count marks only its own icon and leaves earlier ones as they were, so callers step
        // through 1, 2 and 3 in turn; 0 unchecks all three, and any other value changes nothing.
        switch (completedCaptures) {
            case 3:
                binding.vidvOcrCheckImage3.setImageResource(R.drawable.vidv_ocr_circle_checkbox_checked);
                break;
            case 2:
                binding.vidvOcrCheckImage2.setImageResource(R.drawable.vidv_ocr_circle_checkbox_checked);
                break;
            case 1:
                binding.vidvOcrCheckImage1.setImageResource(R.drawable.vidv_ocr_circle_checkbox_checked);
                break;
            case 0:
                binding.vidvOcrCheckImage1.setImageResource(R.drawable.vidv_ocr_circle_checkbox_unchecked);
                binding.vidvOcrCheckImage2.setImageResource(R.drawable.vidv_ocr_circle_checkbox_unchecked);
                binding.vidvOcrCheckImage3.setImageResource(R.drawable.vidv_ocr_circle_checkbox_unchecked);
                break;
        }
    }

    /**
     * Cycles through and displays a list of analyzing messages.
     */
    private void cycleAnalyzingText(TextView textView, ArrayList<Integer> analyzingStrings, int index) {
        // Shows one message and schedules the next after 3000 ms. With four messages they appear
        // at 0, 3, 6 and 9 seconds, and the last one stays.
        textView.setText(analyzingStrings.get(index));
        if (index == analyzingStrings.size() - 1) {
            // Nulling the handler at the end lets the next cycle create a fresh one;
            // showErrorDialog removes pending callbacks to stop a cycle early.
            textHandler = null;
            return;
        }
        if(textHandler == null) textHandler = new Handler();
        textHandler.postDelayed(() -> cycleAnalyzingText(textView, analyzingStrings, index + 1), 3000);
    }

    /**
     * Logs the camera step, starts the next capture and sets the scan title and check icons.
     */
    void processCaptureUi() {
        // The step is logged and the sequence advanced only while a context is attached, because
        // both need resources and permission checks.
        if (getContext() != null) {
            eventReporter.logEvent(new VIDVEvent(isFront ? VIDVInitializeSession.decode("") : StringDecoder.decode(""), ACTION_EVENT, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
            startNextCapture();
        }
        binding.vidvOcrScanTitle.setText(isFront ? R.string.vidv_ocr_scan_id_front : R.string.vidv_ocr_scan_id_back);
        binding.vidvOcrCheckImage1.setVisibility(View.VISIBLE);
        // The second and third check icons are shown only when three captures are required.
        binding.vidvOcrCheckImage2.setVisibility(captureCount == 3 ? View.VISIBLE : View.GONE);
        binding.vidvOcrCheckImage3.setVisibility(captureCount == 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Compresses a Bitmap to a Base64 encoded string.
     */
    private String compressToBase64(Bitmap bitmap) {
        // PNG ignores the quality argument, so this round trip only re-encodes the bitmap before
        // encodeForUpload produces the Base64 text.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
        Bitmap imageBitmap = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray() , 0, byteArrayOutputStream.toByteArray().length);
        return encodeForUpload(imageBitmap);
    }

    /**
     * Checks if the device is 32-bit only.
     */
    public static boolean is32BitOnly() {
        // A device reporting no 64-bit ABIs counts as 32-bit only; startDetection uses this to
        // force manual mode.
        return Build.SUPPORTED_64_BIT_ABIS == null || Build.SUPPORTED_64_BIT_ABIS.length == 0;
    }

    /**
     * reset to camera so the user can take a new photo.
     */
    final void resetCapture() {
        // Cancels the timer first, so it cannot fire for the capture being discarded.
        if (manualCaptureTimer != null) manualCaptureTimer.cancel();
        // Only a manual retake drops the stored bitmap for the current side.
        if (retakeRequested) {
            if (isFront) capturedBitmap = null;
            else backCapturedBitmap = null;
        }
        // Marking the tutorial as shown keeps applyCustomUi from showing it again on the restart.
        tutorialShown = true;
        retakeRequested = false;
        binding.vidvOcrCapture.setEnabled(true);
        if (getActivity() != null) requireActivity().runOnUiThread(new ResetUiTask(this));
        // The controller is rebuilt and the camera restarted before applyCustomUi, and
        // applyCustomUi draws a fresh detection order and resets captureIndex to 0.
        initCameraController();
        if (getContext() != null) {
            startCamera(binding.vidvOcrCameraView);
        }
        populateAnalyzingMessages();
        applyCustomUi();
    }

    /**
     * Sends a request to the VIDV API to verify the front side of the document.
     */
    private void verifyDocument() {
        // Sends the verification token and bundle key, encrypted in the same way as
        // sendCaptureRequest, using the AES key currently in the view model.
        if (isNetworkAvailable()) {
            String payloadStr;
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder.decode(""), verificationToken);
                payload.put(VIDVInitializeSession.decode(""), viewModel.getBundleKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            payloadStr = payload.toString();
            byte[] encryptedPayloadAES256 = null;
            try {
                encryptedPayloadAES256 = CryptoUtils.encryptAes(
                        viewModel.getAES256Key(),
                        payloadStr.getBytes(StandardCharsets.UTF_8));
                byte[] encryptedAES256Key = CryptoUtils.encryptRsa(
                        CryptoUtils.buildRequestKey(
                                viewModel.getAES256Key(),
                                CryptoUtils.generateIv()
                        ),
                        viewModel.getRSAPublicKey());
                viewModel.setEncryptedAES256Key(encryptedAES256Key);
            }catch (Exception e) {
                e.printStackTrace();
                if (getActivity() instanceof OCRHostActivity){
                    ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE, getString(R.string.vidv_ocr_encryption_failure_msg) + e.getMessage(), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                }
                return;
            }
            JsonObject requestPayload = new JsonObject();
            requestPayload.addProperty(StringDecoder.decode(""), new String(Base64.encode(viewModel.getEncryptedAES256Key())));
            requestPayload.addProperty(VIDVInitializeSession.decode(""), viewModel.getSessionId() != null ? viewModel.getSessionId() : "");
            requestPayload.addProperty(StringDecoder.decode(""), new String(Base64.encode(encryptedPayloadAES256)));
            workerThread = new Thread(() -> {
                // Logged from the worker thread, before the request is built.
                eventReporter.logEvent(new VIDVEvent(StringDecoder.decode(""), RESPONSE_EVENT, new Date(), getString(R.string.vidv_ocr_step_camera_screen_front_side)));
                ApiService service = ApiClientFactory.createRetrofit(
                        viewModel.getAuthToken(),
                        config.getHeaders(),
                        config.getCertificate(),
                        2
                ).create(ApiService.class);
                requestDisposable = service.verifyDocument(
                        RequestBody.create(MediaType.parse(VIDVInitializeSession.decode("")), requestPayload.toString()))
                        .subscribeOn(Schedulers.io())
                        .map(encryptedResponse -> {
                            String result = CryptoUtils.decryptResponse(encryptedResponse, viewModel.getRSAPrivateKey());
                            // The decrypted JSON holds a single boolean result.
                            return new JSONObject(result).getBoolean(StringDecoder.decode(""));
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                verificationResult -> {
                                    // A positive result is recorded in the view model and the flow
                                    // moves to the back side; a negative one shows the
                                    // verification-failed dialog.
                                    if (verificationResult) {
                                        viewModel.getVIDVOCRData().getDocumentVerificationResult().setSuccess(true);
                                        navigateToBackSide();
                                    } else {
                                        showError(VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED,
                                                getString(R.string.vidv_ocr_document_verification_failed_title),
                                                getString(R.string.vidv_ocr_document_verification_failed_message),
                                                getString(R.string.vidv_ocr_document_verification_failed)
                                        );
                                    }
                                },
                                throwable -> {
                                    if (getActivity() instanceof OCRHostActivity) {
                                        // mapThrowableError returns the mapped code; only the
                                        // document-verification code gets the rescan dialog, and
                                        // every other error ends the flow as a decryption failure.
                                        if (((OCRHostActivity) getActivity()).mapThrowableError(throwable, StringDecoder.decode(""), FRONT_ERROR, getString(R.string.vidv_ocr_step_camera_screen_front_side)) == VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED) {
                                            showError(VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED,
                                                    getString(R.string.vidv_ocr_document_verification_failed_title),
                                                    getString(R.string.vidv_ocr_document_verification_failed_message),
                                                    getString(R.string.vidv_ocr_document_verification_failed)
                                            );
                                        } else {
                                            ((OCRHostActivity) getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE,
                                                    getString(R.string.vidv_ocr_decryption_failure_msg) + throwable.getMessage(),
                                                    isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                                        }
                                    }
                                }
                        );
                OCRHostActivity.disposables.add(requestDisposable);
            });
            workerThread.start();
        } else {
            VIDVError error = new VIDVError(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), new Date(), (isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side)), GENERAL_ERROR);
            eventReporter.logError(error);
            if (getActivity() instanceof OCRHostActivity) {
                ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side) );
            }
        }
    }

    /**
     * Processes a single captured image: reports it to the listener and,
     * unless in capture-only mode, sends it encrypted for extraction.
     */
    void processCapture(Bitmap capture, int iteration, DetectionPosition position) throws Exception{
        // Encodes the capture once for upload and keeps it with its position. Before any server
        // call it reports a compressed copy to the SDK listener as a captured image.
        String encodedCapture = encodeForUpload(capture);
        capturedPairs.add(Pair.create(position, encodedCapture));
        config.getVIDVOCRListener().onOCRResult(
                new CapturedImages(
                        new CapturedImageData(
                            isFront ? VIDVInitializeSession.decode("") : StringDecoder.decode(""),
                            compressToBase64(capture)
                        )
                )
        );
        // In capture-only mode nothing is sent; handleOcrResponse with a null response counts the
        // capture as done.
        if(config.getCaptureOnlyMode()) handleOcrResponse(null, iteration, position);
        else {
            // Optional server features are added only for the flags switched on in the
            // configuration.
            JSONArray features = new JSONArray();
            if (config.isAdvancedConfidence()) {
                features.put(VIDVInitializeSession.decode(""));
            }
            if (config.isDocumentVerificationPlus()) {
                features.put(StringDecoder.decode(""));
            }
            if (config.isProfessionAnalysis()) {
                features.put(VIDVInitializeSession.decode(""));
            }
            if (config.isDocumentLiveness()) {
                features.put(StringDecoder.decode(""));
            }
            if (isNetworkAvailable()) {
                String payloadStr;
                JSONObject payload = new JSONObject();
                try {
                    payload.put(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
                    JSONObject dataPayload = new JSONObject();
                    // The verification token is included only for front captures with document
                    // verification, the same case flagged by the boolean added further down.
                    if (isFront && config.getDocumentVerification()) {
                        dataPayload.put(VIDVInitializeSession.decode(""), verificationToken);
                    }
                    dataPayload.put(StringDecoder.decode(""), viewModel.getBundleKey());
                    // The image goes into the side's own field, and the other side's field is sent
                    // as an empty string.
                    dataPayload.put(VIDVInitializeSession.decode(""), isFront ? encodedCapture : "");
                    dataPayload.put(StringDecoder.decode(""), isFront ? "" : encodedCapture);
                    dataPayload.put(VIDVInitializeSession.decode(""), config.getLanguage());
                    dataPayload.put(StringDecoder.decode(""), config.getDataValidation());
                    dataPayload.put(VIDVInitializeSession.decode(""), features);
                    dataPayload.put(StringDecoder.decode(""), isFront && config.getDocumentVerification());
                    // Adds a marker for the frame position the capture was taken at; each of the
                    // five positions has its own case.
                    switch (position) {
                        case TOP:
                            dataPayload.put(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
                            break;
                        case CENTER:
                            dataPayload.put(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
                            break;
                        case BOTTOM:
                            dataPayload.put(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
                            break;
                        case UPPER_MIDDLE:
                            dataPayload.put(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
                            break;
                        case LOWER_MIDDLE:
                            dataPayload.put(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
                            break;
                    }
                    payload.put(VIDVInitializeSession.decode(""), dataPayload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                payloadStr = payload.toString();

                byte[] encryptedPayloadAES256 = null;
                byte[] encryptedAES256Key = null;
                // A fresh AES key is made for each capture and stored in the view model, so later
                // requests that read the view model's key use the key of the most recent capture.
                byte[] aesKey = CryptoUtils.generateAesKey();
                byte[] aesRequestKey;
                viewModel.setAES256Key(aesKey);
                try {
                    encryptedPayloadAES256 = CryptoUtils.encryptAes(
                            aesKey,
                            payloadStr.getBytes(StandardCharsets.UTF_8));
                    aesRequestKey = CryptoUtils.buildRequestKey(
                                    aesKey,
                                    CryptoUtils.generateIv());
                    encryptedAES256Key = CryptoUtils.encryptRsa(
                            aesRequestKey,
                            viewModel.getRSAPublicKey()
                    );
                    viewModel.setEncryptedAES256Key(encryptedAES256Key);
                    // The request key is kept for later decryption: on the front only for the
                    // CENTER capture, and on the back for its single capture.
                    if (isFront && (position == DetectionPosition.CENTER)) {
                        viewModel.getVIDVOCRData().getDecryptionKeys().setNationalIdFrontRequestKey(aesRequestKey);
                    } else if (!isFront) {
                        viewModel.getVIDVOCRData().getDecryptionKeys().setNationalIdBackRequestKey(aesRequestKey);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() instanceof OCRHostActivity){
                        ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE, getString(R.string.vidv_ocr_encryption_failure_msg) + e.getMessage(), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                    }
                    return;
                }
                JsonObject requestPayload = new JsonObject();
                requestPayload.addProperty(StringDecoder.decode(""), new String(Base64.encode(viewModel.getEncryptedAES256Key())));
                requestPayload.addProperty(VIDVInitializeSession.decode(""), viewModel.getSessionId() != null ? viewModel.getSessionId() : "");
                requestPayload.addProperty(StringDecoder.decode(""), new String(Base64.encode(encryptedPayloadAES256)));
                // The upload runs asynchronously; its response or failure comes back through
                // handleOcrResponse or the error branch in uploadCapture.
                uploadCapture(requestPayload, iteration, position);
            } else {
                // Without a network the error is logged only while attached to an activity, and
                // the flow ends with the no-internet code.
                if (getActivity() != null) {
                    VIDVError error = new VIDVError(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), new Date(), (isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side)), GENERAL_ERROR);
                    eventReporter.logError(error);
                }
                if (getActivity() instanceof OCRHostActivity) {
                    ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side) );
                }
            }
        }

    }

    /**
     * Logs the error, stops the analyzing text cycle, and shows a non-cancelable dialog offering a
     * rescan, which reopens this fragment, or an exit, which ends the flow with the given code and
     * reason.
     */
    private void showErrorDialog(int error,
                                 String title,
                                 String message,
                                 String reason) {
        eventReporter.logError(new VIDVError(error, reason, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side), isFront ? FRONT_ERROR : BACK_ERROR));
        // Removes every pending message-cycle callback so the text stops changing behind the
        // dialog.
        if (textHandler != null) textHandler.removeCallbacksAndMessages(null);
        if (getContext() != null) {
            eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), RESPONSE_EVENT, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.vidv_ocr_rescan), (dialog, which) -> {
                dialog.dismiss();
                // Only the front bitmap is dropped before rescanning; the back side keeps
                // capturedBitmap, which navigateToSelf hands on as the front card.
                if (isFront) capturedBitmap = null;
                eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), ACTION_EVENT, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
                navigateToSelf();
            }).setNegativeButton(getString(R.string.vidv_ocr_exit), (dialog, which) -> {
                dialog.dismiss();
                if (getActivity() instanceof OCRHostActivity) ((OCRHostActivity) getActivity()).finishWithServiceFailure(error, reason, getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side));
            });
            // The dialog is shown only if the activity is not finishing; the message view and the
            // buttons exist only after show, so the styling follows it.
            errorDialog = builder.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                errorDialog.show();
                TextView messageText = errorDialog.findViewById(android.R.id.message);
                messageText.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font_default));

                // The negative button is the exit action and the positive one is the rescan
                // action; both get the bold font.
                Button yesButton = errorDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                yesButton.setTextColor(Color.parseColor(StringDecoder.decode("")));
                yesButton.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font_bold));

                Button noButton = errorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                noButton.setTextColor(Color.parseColor(VIDVInitializeSession.decode("")));
                noButton.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font_bold));
            }
        } else {
            // Without a context no dialog can be built, so the error is logged and the flow ends
            // directly with the same code and reason.
            if (getActivity() != null) {
                eventReporter.logError(new VIDVError(error, reason, new Date(), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side), isFront ? FRONT_ERROR : BACK_ERROR));
                ((OCRHostActivity) getActivity()).finishWithServiceFailure(error, reason, getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side));
            }
        }
    }

    /**
     * Combines the results of the multiple captures (front and back) by sending them to the VIDV API.
     */
    private void combineResults() {
        // Sends every collected transaction id together with validation options, the bundle key
        // and the internal session id, so the server can merge the per-capture results.
        if (isNetworkAvailable()) {
            String payloadStr;
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder.decode(""), VIDVInitializeSession.decode(""));
                payload.put(StringDecoder.decode(""), config.getDataValidation());
                JSONArray transactionIdsJSON = new JSONArray();
                for(String item : transactionIds) transactionIdsJSON.put(item);
                payload.put(VIDVInitializeSession.decode(""), transactionIdsJSON);
                payload.put(StringDecoder.decode(""), config.getReturnValidationError());

                payload.put(VIDVInitializeSession.decode(""), viewModel.getBundleKey());
                payload.put(StringDecoder.decode(""), viewModel.getInternalSessionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            payloadStr = payload.toString();
            byte[] encryptedPayloadAES256 = null;
            try {
                encryptedPayloadAES256 = CryptoUtils.encryptAes(
                        viewModel.getAES256Key(),
                        payloadStr.getBytes(StandardCharsets.UTF_8));
                byte[] encryptedAES256Key = CryptoUtils.encryptRsa(
                        CryptoUtils.buildRequestKey(
                                viewModel.getAES256Key(),
                                CryptoUtils.generateIv()
                        ),
                        viewModel.getRSAPublicKey());
                viewModel.setEncryptedAES256Key(encryptedAES256Key);
            }catch (Exception e) {
                e.printStackTrace();
                if (getActivity() instanceof OCRHostActivity){
                    ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE, getString(R.string.vidv_ocr_encryption_failure_msg) + e.getMessage(), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                }
                return;
            }
            JsonObject requestPayload = new JsonObject();
            requestPayload.addProperty(VIDVInitializeSession.decode(""), new String(Base64.encode(viewModel.getEncryptedAES256Key())));
            requestPayload.addProperty(StringDecoder.decode(""), viewModel.getSessionId() != null ? viewModel.getSessionId() : "");
            requestPayload.addProperty(VIDVInitializeSession.decode(""), new String(Base64.encode(encryptedPayloadAES256)));


            workerThread = new Thread(() -> {
                eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), RESPONSE_EVENT, new Date(), getString(R.string.vidv_ocr_step_camera_screen_back_side)));
                ApiService service = ApiClientFactory.createRetrofit(
                        viewModel.getAuthToken(),
                        config.getHeaders(),
                        config.getCertificate(),
                        2
                ).create(ApiService.class);
                requestDisposable = service.combine(
                        RequestBody.create(MediaType.parse(StringDecoder.decode("")), requestPayload.toString()))
                        .subscribeOn(Schedulers.io())
                        .map(encryptedResponse -> {
                            // Only an HTTP 200 with a body is accepted; anything else becomes an
                            // exception for the error handler.
                            if(encryptedResponse.code() == 200 && encryptedResponse.body() != null) {
                                // The response's AES key is unwrapped with the RSA private key and
                                // stored as the combine response key before the body is decrypted.
                                byte[] responseAES256Key = CryptoUtils.decryptRsa(
                                        Base64.decode(
                                                encryptedResponse.body().getEncryptedKey()
                                        ),
                                        viewModel.getRSAPrivateKey()
                                );
                                viewModel.getVIDVOCRData().getDecryptionKeys().setCombineResponseKey(responseAES256Key);
                                String result = CryptoUtils.decryptResponse(encryptedResponse.body(), viewModel.getRSAPrivateKey());
                                // Records the service id, a digest taken from a response header,
                                // and the raw decrypted text, and appends them to the view model's
                                // HMAC list.
                                HmacData data = new HmacData();
                                data.setServiceID(ServiceID.OCR.value);
                                data.setHmacDigest(encryptedResponse.headers().get(StringDecoder.decode("")));
                                data.setRawResponse(result);
                                viewModel.getVIDVOCRData().getHmacDataList().add(data);
                                return new Gson().fromJson(result, CombineResult.class);
                            } else {
                                throw new Exception(VIDVInitializeSession.decode(""));
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                combineResult -> {
                                    // Saves the combination id and the extracted data, then clears
                                    // the carried session state before finishing.
                                    viewModel.getVIDVOCRData().getOcrResult().setCombinationID(combineResult.getCombinationId());
                                    viewModel.getVIDVOCRData().getOcrResult().setNationalIdData(combineResult.getOcrResponse());
                                    resetSessionData();
                                    finishSession();
                                },
                                throwable -> {
                                    if (getActivity() instanceof OCRHostActivity) {
                                        // Errors whose message contains the marker go to the HTTP
                                        // error mapping with no response; all others go to
                                        // mapThrowableError with the current side.
                                        if (throwable.getMessage() != null && throwable.getMessage().contains(StringDecoder.decode(""))) {
                                            ((OCRHostActivity) getActivity()).mapHttpErrorResponse(null, VIDVInitializeSession.decode(""), isFront ? FRONT_ERROR : BACK_ERROR, isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                                        } else {
                                            ((OCRHostActivity) getActivity()).mapThrowableError(throwable, StringDecoder.decode(""), isFront ? FRONT_ERROR : BACK_ERROR, isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                                        }
                                    }
                                }
                        );
                OCRHostActivity.disposables.add(requestDisposable);
            });
            workerThread.start();
        } else {
            VIDVError error = new VIDVError(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), new Date(), (isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side)), GENERAL_ERROR);
            eventReporter.logError(error);
            if (getActivity() instanceof OCRHostActivity) {
                ((OCRHostActivity)getActivity()).finishWithServiceFailure(VIDV_OCR_ERROR_NO_INTERNET,  getString(R.string.vidv_ocr_no_internet), isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side) );
            }
        }
    }

    /**
     * Encodes a Bitmap to a Base64 string, compressing it if necessary to meet size limits.
     */
    String encodeForUpload(Bitmap bitmap) {
        // Encodes as PNG and halves both dimensions while the result is 5 MiB or more or the
        // bitmap has 25,000,000 pixels or more. A 6000x4500 image has 27,000,000 pixels, so it
        // becomes 3000x2250; it is halved again only if that PNG is still 5 MiB or larger.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        while (((b.length / (double) 1024) / (double) 1024) >= 5d || (bitmap.getHeight()*bitmap.getWidth()) >= 25000000) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
            b = byteArrayOutputStream.toByteArray();
        }
        // The default flags break the Base64 output into lines, which the MIME decoder in
        // decodeBase64Image accepts.
        return android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT);
    }

    /**
     * Logs the exit request for the given step and shows the confirmation dialog; ExitListener
     * receives the same step label to report what the user chose.
     */
    final void confirmExit(String step){
        eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), ACTION_EVENT, new Date(), step));
        ExitConfirmDialog dialog = new ExitConfirmDialog(getString(R.string.vidv_ocr_exit_ask), getString(R.string.vidv_ocr_all_progress_in_this_session_will_be_lost), getString(R.string.vidv_ocr_stay), getString(R.string.vidv_ocr_exit), new ExitListener(this, step));
        dialog.show(requireActivity().getSupportFragmentManager(), StringDecoder.decode(""));
    }

    /**
     * Navigates to this fragment again for the back-side capture.
     */
    void navigateToBackSide(){
        // Runs on the UI thread and navigates only while this capture fragment is the current
        // destination, so a repeated call after navigation has already happened does nothing.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                int id = Objects.requireNonNull(NavHostFragment.findNavController(this).getCurrentDestination()).getId();
                if (id == R.id.vidv_ocr_captureidfragment){
                    // Stops this instance's camera before the back-side instance starts its own.
                    cameraController.stop();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(StringDecoder.decode(""), false);
                    bundle.putBoolean(VIDVInitializeSession.decode(""), retakeRequested);
                    bundle.putBoolean(StringDecoder.decode(""), manualMode);
                    bundle.putString(VIDVInitializeSession.decode(""), getString(R.string.vidv_ocr_back_id));
                    bundle.putString(StringDecoder.decode(""), getString(R.string.vidv_ocr_move_id_whithin_frame));
                    // The back-side instance receives the ids collected so far, and the front card
                    // through the view model, because the bitmap is not put in the bundle.
                    bundle.putStringArrayList(VIDVInitializeSession.decode(""), transactionIds);
                    bundle.putString(StringDecoder.decode(""), VIDVInitializeSession.decode(""));
                    viewModel.setFrontCard(capturedBitmap);
                    NavHostFragment.findNavController(this).navigate(R.id.vidv_ocr_action_captureidfragment_self, bundle);
                }
            });
        }
    }

    /**
     * Configures the UI for the captured photo preview, including setting the image
     * and attaching listeners to the "Confirm" and "Retake" buttons.
     */
    void setupPreviewButtons(Bitmap uncroppedCapture, Bitmap capture) {
        // Updates the preview on the UI thread; the confirm listener gets the uncropped capture
        // together with this fragment.
        getActivity().runOnUiThread(new PreviewUpdateTask(this, capture));
        binding.vidvOcrPreviewLayout.vidvOcrRescan.setOnClickListener(new RescanClickListener(this));
        binding.vidvOcrPreviewLayout.vidvOcrCorrect.setOnClickListener(new CorrectClickListener(this, uncroppedCapture));
    }

    /**
     * Displays an error dialog to the user.
     */
    void showError(int error,
                   String title,
                   String message,
                   String reason) {
        showErrorDialog(error, title, message, reason);
    }

    /**
     * Checks for network connectivity.
     */
    private boolean isNetworkAvailable() {
        // A detached fragment counts as offline, so callers take their no-internet branch.
        if(getContext() != null) return AppUtils.isNetworkAvailable(getContext());
        return false;
    }

    /**
     * Configures the UI elements based on the SDK's "Custom UI" settings, such as custom logos,
     * fonts, colors, and tutorial content, then resets the capture sequence.
     */
    void applyCustomUi() {

        // Logo Customization
        if (config.CanCustomLogo() && config.isCustomLogo()) {
            // A configured Base64 logo is decoded and shown; invalid Base64 and a missing logo
            // both fall back to the configured resource id.
            if (config.getLogoImage() != null && !config.getLogoImage().isEmpty()) {
                try {
                    byte[] decodedImage = android.util.Base64.decode(config.getLogoImage(), android.util.Base64.DEFAULT);
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
                    binding.vidvOcrValifyLogo.setImageBitmap(decodedBitmap);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    binding.vidvOcrValifyLogo.setImageResource(config.getLogoResourceID());
                }
            } else {
                binding.vidvOcrValifyLogo.setImageResource(config.getLogoResourceID());
            }

            // With a custom logo, the secured-by label is hidden.
            binding.vidvOcrSecuredBy.setVisibility(View.GONE);
        }

        // Font Customization
        if (config.CanCustomColor() && config.isCustomFont() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Resource fonts are loaded through getFont only from API 26 on, which the condition
            // checks.
            Typeface customFont = getResources().getFont(config.getCustomFont());
            binding.vidvOcrHoldIdText.setTypeface(customFont);
            binding.vidvOcrLoadingTitle.setTypeface(customFont);
            binding.vidvOcrManualText.setTypeface(customFont);
            binding.vidvOcrMessageDescription.setTypeface(customFont);
            binding.vidvOcrMessageText.setTypeface(customFont);
            binding.vidvOcrSecuredBy.setTypeface(customFont);
            binding.vidvOcrScanIdText.setTypeface(customFont);
            binding.vidvOcrScanTitle.setTypeface(customFont);
            binding.vidvOcrTutorialTitle.setTypeface(customFont);
            binding.vidvOcrScanIdButton.setTypeface(customFont);
            binding.vidvOcrStartButton.setTypeface(customFont);
        }


        // Color Customization
        if (config.CanCustomColor() && config.isCustomColor()) {
            // The confirm button in the preview takes the primary color as its tint.
            binding.vidvOcrPreviewLayout.vidvOcrCorrect.setBackgroundTintList(ColorStateList.valueOf(config.getPrimaryColor()));
        }

        // Font Customization
        if (config.CanCustomColor() && config.isCustomFont() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Typeface customFont = getResources().getFont(config.getCustomFont());
            binding.vidvOcrHoldIdText.setTypeface(customFont);
            binding.vidvOcrLoadingTitle.setTypeface(customFont);
            binding.vidvOcrManualText.setTypeface(customFont);
            binding.vidvOcrMessageDescription.setTypeface(customFont);
            binding.vidvOcrMessageText.setTypeface(customFont);
            binding.vidvOcrSecuredBy.setTypeface(customFont);
            binding.vidvOcrScanIdText.setTypeface(customFont);
            binding.vidvOcrScanTitle.setTypeface(customFont);
            binding.vidvOcrTutorialTitle.setTypeface(customFont);
            binding.vidvOcrScanIdButton.setTypeface(customFont);
            binding.vidvOcrStartButton.setTypeface(customFont);
        }

        // The full UI configuration applies only when the UI is customized and color customization
        // is allowed.
        if (config.isUiIsCustomsied() && config.CanCustomColor()) {
            binding.vidvOcrPreviewLayout.vidvOcrCorrect.setBackgroundTintList(ColorStateList.valueOf(config.getPrimaryColor()));

            UIConfig uiConfig = config.getUiConfig();


            // Log the configuration status
            Log.i(StringDecoder.decode(""), VIDVInitializeSession.decode("") +
                    (uiConfig != null ? uiConfig.hashCode() : StringDecoder.decode("")) +
                    VIDVInitializeSession.decode("") + config.isUiIsCustomsied() +
                    StringDecoder.decode("") + config.CanCustomColor() +
                    VIDVInitializeSession.decode("") + (uiConfig != null && uiConfig.getInstructionsIconBytes() != null ? uiConfig.getInstructionsIconBytes().length : 0) +
                    StringDecoder.decode("") + (uiConfig != null && uiConfig.getInstructionsIcon() != null));

            // 1. Configure Buttons (Start Button, Scan Button)
            // Handle corner radius and dimensions
            float buttonCornerRadius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    uiConfig.getMainButtonCornerRadiusDp(),
                    binding.vidvOcrStartButton.getResources().getDisplayMetrics()
            );

            // Setup Start Button
            GradientDrawable startButtonBg = new GradientDrawable();
            // A new background drawable replaces the tint set in onCreateView, giving the button
            // the primary color with rounded corners; the scan button gets the same treatment.
            startButtonBg.setColor(config.getPrimaryColor());
            startButtonBg.setCornerRadius(buttonCornerRadius);
            binding.vidvOcrStartButton.setBackground(startButtonBg);

            ViewGroup.LayoutParams startParams = binding.vidvOcrStartButton.getLayoutParams();
            startParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    uiConfig.getMainButtonHeightDp(),
                    binding.vidvOcrStartButton.getResources().getDisplayMetrics()
            );
            binding.vidvOcrStartButton.setLayoutParams(startParams);

            // Setup Scan Button
            GradientDrawable scanButtonBg = new GradientDrawable();
            scanButtonBg.setColor(config.getPrimaryColor());
            scanButtonBg.setCornerRadius(buttonCornerRadius);
            binding.vidvOcrScanIdButton.setBackground(scanButtonBg);

            ViewGroup.LayoutParams scanParams = binding.vidvOcrScanIdButton.getLayoutParams();
            scanParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    uiConfig.getMainButtonHeightDp(),
                    binding.vidvOcrScanIdButton.getResources().getDisplayMetrics()
            );
            binding.vidvOcrScanIdButton.setLayoutParams(scanParams);

            // 2. Configure Instructions Order if provided
            List<UI.View> instructionsOrder = uiConfig.getInstructionsOrder();
            // Rebuilds the instructions area in the configured order; with no order given, the
            // layout is left as it is.
            if (instructionsOrder != null && !instructionsOrder.isEmpty()) {
                Log.i(VIDVInitializeSession.decode(""), StringDecoder.decode("")+instructionsOrder.toString());
                LinearLayout mainContainer = binding.dynamicInstructionsContainer;
                FrameLayout iconContainer = binding.iconContainer; // The container with the image
                TextView titleTextView = binding.vidvOcrTutorialTitle;
                TextView descriptionTextView = binding.vidvOcrHoldIdText;

                // Clear previous views
                mainContainer.removeAllViews();

                // Add views based on order
                for (UI.View viewType : instructionsOrder) {
                    // A view can have only one parent, so each one is detached from its current
                    // parent before being added; a repeated entry moves the same view to the end.
                    switch (viewType) {
                        case ICON:
                            // Check if already added to another parent
                            if (iconContainer.getParent() != null) {
                                ((ViewGroup) iconContainer.getParent()).removeView(iconContainer);
                            }
                            mainContainer.addView(iconContainer);
                            break;
                        case TITLE:
                            if (titleTextView.getParent() != null) {
                                ((ViewGroup) titleTextView.getParent()).removeView(titleTextView);
                            }
                            mainContainer.addView(titleTextView);
                            break;
                        case DESCRIPTION:
                            if (descriptionTextView.getParent() != null) {
                                ((ViewGroup) descriptionTextView.getParent()).removeView(descriptionTextView);
                            }
                            mainContainer.addView(descriptionTextView);
                            break;
                    }
                }
            } else {
                Log.i(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
            }

            // 3. Set Instruction Icon Image
            Drawable customIcon = uiConfig.getEffectiveIcon(requireContext());

            // A custom icon replaces the tutorial image and hides its background; without one, the
            // default image and background return.
            if (customIcon != null) {
                binding.vidvOcrHoldIdImage.setImageDrawable(customIcon);
                binding.vidvOcrHoldIdImageBg.setVisibility(View.GONE);
                Log.i(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
            } else {
                // Set default back
                binding.vidvOcrHoldIdImage.setImageResource(R.drawable.vidv_ocr_tutorial);
                binding.vidvOcrHoldIdImageBg.setVisibility(View.VISIBLE);
                Log.i(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
            }
        }

        // Disabling the logo hides both the logo and the secured-by label, and runs after the
        // other settings so it applies whether or not a custom logo was set.
        if (config.CanDisableLogo() && config.isDisableLogo()) {
            binding.vidvOcrSecuredBy.setVisibility(View.GONE);
            binding.vidvOcrValifyLogo.setVisibility(View.GONE);
        }

        // Front/Back Tutorial Customization
        if (isFront) {
            // The front tutorial is shown only until tutorialShown is set, which resetCapture
            // does; the back side always hides it.
            if (!tutorialShown) {
                eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), RESPONSE_EVENT, new Date(), getString(R.string.vidv_ocr_step_tutorial)));
                binding.vidvOcrTutorial.setVisibility(View.VISIBLE);
            }
            binding.vidvOcrBackIcon.setOnClickListener(v -> confirmExit(getString(R.string.vidv_ocr_step_tutorial)));
        } else {
            binding.vidvOcrTutorial.setVisibility(View.GONE);
            // In this branch isFront is false, so the exit step is always the back-side camera
            // step.
            binding.vidvOcrBackIcon.setOnClickListener(v -> confirmExit(getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
        }

        // Capture Sequence Configuration
        configureDetectionOrder();

        // Reset state
        captureIndex = 0;
        // With captureIndex at 0, the next startNextCapture begins at the first entry of the newly
        // drawn order, and the check icons start unchecked.
        capturedPairs.clear();
        updateCheckIcons(0);
    }

    /**
     * Navigates to the same fragment, typically used when restarting the capture process after an error.
     */
    final void navigateToSelf(){
        // Reopens this fragment for the same side with a fresh instance, keeping the retake and
        // manual-mode flags. The back side also carries the front ids and stores the front card so
        // the new instance can restore them.
        Bundle bundle = new Bundle();
        bundle.putBoolean(VIDVInitializeSession.decode(""), isFront);
        bundle.putBoolean(StringDecoder.decode(""), retakeRequested);
        bundle.putBoolean(VIDVInitializeSession.decode(""), manualMode);
        if (!isFront) {
            bundle.putStringArrayList(StringDecoder.decode(""), frontTransactionIds);
            bundle.putString(VIDVInitializeSession.decode(""), StringDecoder.decode(""));
            viewModel.setFrontCard(capturedBitmap);
        }
        NavHostFragment.findNavController(this).navigate(R.id.vidv_ocr_action_captureidfragment_self, bundle);
    }

    /**
     * Stores the transaction id from a capture response (if any), counts the capture
     * as completed and checks whether the side is done.
     */
    private void handleOcrResponse(EncryptedPayload encryptedResponse, int iteration, DetectionPosition position) {
        // Success is recorded only for the first response, so a failure counted earlier keeps
        // ocrSucceeded false.
        if (completedCaptures == 0) ocrSucceeded = true;
        if(encryptedResponse != null) {
            try {
                String decrypted = CryptoUtils.decryptResponse(encryptedResponse, viewModel.getRSAPrivateKey());
                OCRResult result = new Gson().fromJson(decrypted, OCRResult.class);
                transactionIds.add(result.getTransactionId());
                // The first id is kept until a TOP capture's id arrives. For the order BOTTOM,
                // TOP, CENTER, BOTTOM's id is stored first, TOP's replaces it, and CENTER's does
                // not. Responses are handled in the order they arrive.
                if (transactionId == null || position == DetectionPosition.TOP) {
                    transactionId = result.getTransactionId();
                }
            } catch(Exception e) {
                // A decryption failure ends the flow and returns before counting, so
                // completeCapture is not reached from this response.
                if (getActivity() instanceof OCRHostActivity) {
                    ((OCRHostActivity) getActivity()).finishWithServiceFailure(
                            VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE,
                            getString(R.string.vidv_ocr_decryption_failure_msg) + e.getMessage(),
                            getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side));
                }
                return;
            }
        }
        completedCaptures++;
        completeCapture();
    }


    /**
     * Finishes the flow: opens the review screen, or reports the collected data
     * to the listener and closes the activity.
     */
    private void finishSession(){
        // Cancels the timer before leaving so it cannot fire after the flow ends.
        if (manualCaptureTimer != null) manualCaptureTimer.cancel();
        // In capture-only mode and when review is off, pending results are sent, the listener gets
        // a Success with the collected data, and the activity finishes; with review on, the review
        // screen opens instead.
        if (config.getCaptureOnlyMode()) {
            eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), ACTION_EVENT, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
            ((OCRHostActivity) getActivity()).sendPendingResults();
            config.getVIDVOCRListener().onOCRResult(new Success(viewModel.getVIDVOCRData()));
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (config.getReviewData()) NavHostFragment.findNavController(this).navigate(R.id.vidv_ocr_action_vidv_ocr_captureidfragment_to_vidv_ocr_reviewfragment);
        else {
            eventReporter.logEvent(new VIDVEvent(StringDecoder.decode(""), ACTION_EVENT, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
            ((OCRHostActivity) getActivity()).sendPendingResults();
            config.getVIDVOCRListener().onOCRResult(new Success(viewModel.getVIDVOCRData()));
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Wraps the context with the configured language.
     */
    @Override
    public void onAttach(Context context) {
        // Passing the wrapped context to super.onAttach applies the configured language to this
        // fragment.
        VIDVOCRConfig config = VIDVOCRConfig.getInstance();
        Context localizedContext = AppUtils.wrapWithLanguage(context, config.getLanguage());
        super.onAttach(localizedContext);
    }

    /**
     * Clears the stored transaction ids, front card and token after the results are combined.
     */
    private void resetSessionData() {
        // Sets a flag in this fragment's own arguments bundle, then drops the ids, front card and
        // token used for the combine request.
        if (getArguments() != null) {
            getArguments().putBoolean(StringDecoder.decode(""), true);
        }
        transactionIds.clear();
        frontTransactionIds.clear();
        capturedBitmap = null;
        verificationToken = null;
    }

    /**
     * Configures the capture sequence and the order of guided frame positions based on
     * the SDK configuration: the front side needs three captures when document
     * verification is on, otherwise a single capture is taken.
     */
    void configureDetectionOrder(){
        // Clearing first matters because the list is static and keeps the previous instance's
        // order.
        detectionOrder.clear();

        // The front side with document verification needs three captures and responses; every
        // other case needs one. Both values are static, so they also change for other instances.
        if (isFront) {
            captureCount = config.getDocumentVerification() ? 3 : 1;
            captureTotal = config.getDocumentVerification() ? 3 : 1;
        } else {
            captureCount = 1;
            captureTotal = 1;
        }

        detectionOrder.add(DetectionPosition.CENTER);

        // With three captures, CENTER, TOP and BOTTOM are shuffled into a random order; a single
        // capture always uses CENTER.
        if (captureCount > 1) {
            detectionOrder.add(DetectionPosition.TOP);
            detectionOrder.add(DetectionPosition.BOTTOM);
            Collections.shuffle(detectionOrder);
        }
    }

    /**
     * Converts a value from density-independent pixels (dp) to pixels (px).
     */
    int dpToPx(int dp) {
        // Multiplies by the display density and truncates. At density 2.625, 16dp is 42 pixels.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Releases the media player, stops the camera controller and cancels the timer
     * when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // Releases the player and nulls it, and stops the camera and cancels the timer, so neither
        // keeps running after the fragment is gone.
        if(successPlayer != null){
            successPlayer.release();
            successPlayer=null;
        }
        if (cameraController != null) cameraController.stop();
        if (manualCaptureTimer != null) {
            manualCaptureTimer.cancel();
            manualCaptureTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Sends one encrypted capture to the API server and handles the response.
     */
    private void uploadCapture(JsonObject requestPayload, int iteration, DetectionPosition position){
        // Logs the request step, then posts the payload from a new thread; the response returns on
        // the main thread to handleOcrResponse with the same iteration and position.
        eventReporter.logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), RESPONSE_EVENT, new Date(), getString(isFront ? R.string.vidv_ocr_step_camera_screen_front_side : R.string.vidv_ocr_step_camera_screen_back_side)));
        workerThread = new Thread(() -> {
            ApiService service = ApiClientFactory.createRetrofit(
                    viewModel.getAuthToken(),
                    config.getHeaders(),
                    config.getCertificate(),
                    2
            ).create(ApiService.class);
            requestDisposable = service.extractData(
                            RequestBody.create(MediaType.parse(StringDecoder.decode("")), requestPayload.toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> handleOcrResponse(response, iteration, position),
                            throwable ->  {
                                if (getActivity() instanceof OCRHostActivity) {
                                    // The mapped code is saved for completeCapture; a
                                    // document-verification failure also stops the camera and
                                    // shows its dialog right away.
                                    errorCode = ((OCRHostActivity) getActivity()).mapThrowableError(throwable, VIDVInitializeSession.decode(""), isFront ? FRONT_ERROR : BACK_ERROR, isFront ? getString(R.string.vidv_ocr_step_camera_screen_front_side) : getString(R.string.vidv_ocr_step_camera_screen_back_side));
                                    if (errorCode == VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED) {
                                        cameraController.stop();
                                        showError(VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED,
                                                getString(R.string.vidv_ocr_document_verification_failed_title),
                                                getString(R.string.vidv_ocr_document_verification_failed_message),
                                                getString(R.string.vidv_ocr_document_verification_failed)
                                        );
                                    }
                                }
                                // Every failure marks the side as failed and still counts the
                                // capture, so completeCapture can reach its error branch once the
                                // other responses are in.
                                ocrSucceeded = false;
                                completedCaptures++;
                                completeCapture();
                            }
                    );
            OCRHostActivity.disposables.add(requestDisposable);
        });
        workerThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts the camera preview.
     */
    void startCamera(PreviewView viewFinder) {
        // Passes 1 to the controller on the front side and 0 on the back, with this fragment and
        // the event recorder.
        boolean detectFrontTextParam = isFront && config.getDocumentVerification();
        boolean detectBackTextParam = isFront && config.getDocumentVerification();
        cameraController.startCamera(requireContext(), (isFront ? 1 : 0), detectFrontTextParam, detectBackTextParam, this, viewFinder, eventReporter);
    }
}
