package me.galnolix.vidvocrsdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.GsonBuilder;

import java.util.Date;

import me.galnolix.vidvocrsdk.OCRHostActivity;
import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.common.StringDecoder;
import me.galnolix.vidvocrsdk.dialog.ExitConfirmDialog;
import me.galnolix.vidvocrsdk.events.EventRecorder;
import me.galnolix.vidvocrsdk.local.CameraProvider;
import me.galnolix.vidvocrsdk.sdk.Success;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.viewmodel.SharedViewModel;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEventTypes;

/**
 * The review screen (review_data): shows the ID data the session gathered; confirm ends the
 * session with Success, exit asks before ending it.
 */
public class ReviewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vidv_ocr_fragment_review, container, false);
        SharedViewModel viewModel = ViewModelProviders.of(requireActivity()).get(SharedViewModel.class);
        String step = getString(R.string.vidv_ocr_step_review);
        ((TextView) view.findViewById(R.id.vidv_ocr_review_data)).setText(
                new GsonBuilder().setPrettyPrinting().create().toJson(viewModel.getVIDVOCRData().getOcrResult()));
        view.findViewById(R.id.vidv_ocr_review_confirm).setOnClickListener(v -> {
            new EventRecorder(requireContext(), CameraProvider.getInstance(requireContext()).eventStore)
                    .logEvent(new VIDVEvent(VIDVInitializeSession.decode(""), VIDVEventTypes.ACTION_EVENT, new Date(), step));
            ((OCRHostActivity) requireActivity()).sendPendingResults();
            VIDVOCRConfig.getInstance().getVIDVOCRListener().onOCRResult(new Success(viewModel.getVIDVOCRData()));
            requireActivity().finish();
        });
        view.findViewById(R.id.vidv_ocr_review_exit).setOnClickListener(v ->
                new ExitConfirmDialog(getString(R.string.vidv_ocr_exit_ask),
                        getString(R.string.vidv_ocr_all_progress_in_this_session_will_be_lost),
                        getString(R.string.vidv_ocr_stay), getString(R.string.vidv_ocr_exit), new ExitListener(this, step))
                        .show(getParentFragmentManager(), StringDecoder.decode("")));
        return view;
    }
}
