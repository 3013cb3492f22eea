package me.galnolix.vidvocrsdk.cameraSettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.common.StringDecoder;
import me.galnolix.vidvocrsdk.events.EventRecorder;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEventTypes;
import me.galnolix.vidvocrsdk.yoloDetector.DetectionResult;
import me.galnolix.vidvocrsdk.yoloDetector.YoloClassifier;

/**
 * Runs the camera for the ID capture: a preview on the PreviewView, each analysed frame through
 * YoloClassifier, and a still capture on request. While a detection frame is set, each frame's
 * card is checked against it and the result reported to the listener; once the card stays in
 * place for HOLD_FRAMES frames in a row, that frame is handed back and detection stops until the
 * next frame is set.
 */
public class CameraController {
    static final int HOLD_FRAMES = 3;
    private static final String TAG = "CameraController";

    private final CaptureStatusListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private YoloClassifier classifier;
    private PreviewView previewView;
    private EventRecorder eventRecorder;
    private String step;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;

    /** The detection frame in preview coordinates; null while detection is stopped. */
    private Rect frame;
    private boolean offCenter;
    private int minPercent;
    private int maxPercent;
    private int heldFrames;

    public CameraController(CaptureStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the preview, the frame analysis and the still capture of the back camera on the
     * fragment's view lifecycle. side is 1 for the card's front, 0 for its back. The model finds
     * the card on either side; the text detection flags are not used by it.
     */
    public void startCamera(Context context, int side, boolean detectFrontText, boolean detectBackText,
                            Fragment fragment, PreviewView previewView, EventRecorder eventRecorder) {
        this.classifier = new YoloClassifier(context);
        this.previewView = previewView;
        this.eventRecorder = eventRecorder;
        this.step = context.getString(side == 1 ? R.string.vidv_ocr_step_camera_screen_front_side
                : R.string.vidv_ocr_step_camera_screen_back_side);
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                analysis.setAnalyzer(Executors.newSingleThreadExecutor(), image -> analyzeFrame(toBitmap(image)));
                imageCapture = new ImageCapture.Builder().build();
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(fragment.getViewLifecycleOwner(), CameraSelector.DEFAULT_BACK_CAMERA,
                        preview, analysis, imageCapture);
            } catch (Exception e) {
                Log.e(TAG, "The camera could not start", e);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Sets the frame the card must be held in, by its corners on the preview: its centre inside
     * the frame when offCenter, else centred in the image, and its width within minPercent to
     * maxPercent of the frame's. Null corners stop detection.
     */
    public synchronized void setDetectionFrame(Point[] corners, boolean offCenter, int minPercent, int maxPercent) {
        frame = corners == null ? null : new Rect(corners[0].x, corners[0].y, corners[2].x, corners[2].y);
        this.offCenter = offCenter;
        this.minPercent = minPercent;
        this.maxPercent = maxPercent;
        heldFrames = 0;
    }

    /** Takes a still picture and hands it back, whatever detection found. */
    public void captureManually(Point[] corners, LifecycleOwner lifecycleOwner, Context context) {
        if (imageCapture == null) {
            Log.e(TAG, "No camera to capture with");
            return;
        }
        imageCapture.takePicture(ContextCompat.getMainExecutor(context), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                setDetectionFrame(null, false, 0, 0);
                listener.onCaptured(toBitmap(image));
            }

            @Override
            public void onError(@NonNull ImageCaptureException e) {
                Log.e(TAG, "Manual capture failed", e);
            }
        });
    }

    public void stop() {
        setDetectionFrame(null, false, 0, 0);
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    /** Checks one camera frame against the detection frame and reports the outcome. */
    public void analyzeFrame(Bitmap image) {
        Rect target;
        synchronized (this) {
            if (frame == null) {
                return;
            }
            float scaleX = previewView != null && previewView.getWidth() > 0 ? image.getWidth() / (float) previewView.getWidth() : 1;
            float scaleY = previewView != null && previewView.getHeight() > 0 ? image.getHeight() / (float) previewView.getHeight() : 1;
            target = new Rect(Math.round(frame.left * scaleX), Math.round(frame.top * scaleY),
                    Math.round(frame.right * scaleX), Math.round(frame.bottom * scaleY));
        }
        DetectionResult card = null;
        for (DetectionResult result : classifier.detect(image)) {
            if (card == null || result.getConfidence() > card.getConfidence()) {
                card = result;
            }
        }
        synchronized (this) {
            if (frame == null) {
                return;
            }
            if (card == null) {
                heldFrames = 0;
                report(ProgressStatus.Stage.RESET, StatusMessages.NO_CARD);
                return;
            }
            Rect box = card.getBox();
            int widthPercent = 100 * box.width() / Math.max(1, target.width());
            boolean placed = offCenter ? target.contains(box.centerX(), box.centerY()) : card.isCentered();
            StatusMessages problem = !placed ? StatusMessages.MOVE_INTO_FRAME
                    : widthPercent < minPercent ? StatusMessages.MOVE_CLOSER
                    : widthPercent > maxPercent ? StatusMessages.MOVE_AWAY : null;
            if (problem != null) {
                heldFrames = 0;
                report(ProgressStatus.Stage.FAILED, problem);
            } else if (++heldFrames < HOLD_FRAMES) {
                report(ProgressStatus.Stage.HOLDING, StatusMessages.HOLD_STILL);
            } else {
                frame = null;
                mainThread.post(() -> {
                    listener.updateProgress(ProgressStatus.Stage.CAPTURED);
                    eventRecorder.logEvent(new VIDVEvent(StringDecoder.decode(""), VIDVEventTypes.RESPONSE_EVENT, new Date(), step));
                    listener.onCaptured(image);
                });
            }
        }
    }

    private void report(ProgressStatus.Stage stage, StatusMessages message) {
        mainThread.post(() -> {
            listener.updateProgress(stage);
            listener.updateStatus(message);
        });
    }

    private static Bitmap toBitmap(ImageProxy image) {
        Bitmap bitmap = image.toBitmap();
        int rotation = image.getImageInfo().getRotationDegrees();
        image.close();
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
