/*
 * Drives a learning prompt for a remote button in three stages: a first message with learn, accept
 * and cancel buttons; a learning stage with a progress bar; then a second message offering accept
 * and cancel again. Pressing learn notifies the listener and then calls startLearning, which hides
 * the buttons, shows the bar and, after a fixed 5000 ms delay, swaps in the second message. Accept
 * and cancel notify the listener and then dismiss the fragment. The button id given to newInstance
 * lets the listener read back through getButtonId which button is being learned.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

public class SwitchRemoteLearnDialog extends DialogFragment {

    private static final String ARG_BTN_ID = "ARG_BTN_ID";
    private String mButtonId;

    /**
     * True from startLearning onward; initArgs resets it to false whenever the dialog is built,
     * and the delayed step does not clear it.
     */
    private boolean isLearning;

    LearningRemoteDialogListener mListener;

    /**
     * View references bound in onCreateDialog; startLearning and its delayed task use them
     * directly.
     */
    private TextView textViewMessage;
    private ProgressBar barLearning;
    private Button btnLearning;
    private Button btnAccept;
    private Button btnCancel;

    public SwitchRemoteLearnDialog() {
        // Required empty public constructor
    }

    public boolean isLearning() {
        return isLearning;
    }

    public String getButtonId() {
        return mButtonId;
    }

    /**
     * Requires onCreateDialog to have run first, since it touches the view fields. Cancel is made
     * INVISIBLE rather than GONE, so it keeps its space while the bar is shown.
     */
    public void startLearning() {
        isLearning = true;
        btnLearning.setVisibility(View.GONE);
        btnAccept.setVisibility(View.GONE);
        btnCancel.setVisibility(View.INVISIBLE);

        barLearning.setVisibility(View.VISIBLE);
        // Handler() binds to the calling thread's looper, so startLearning must be called on the
        // main thread for these delayed view updates to run there.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                textViewMessage.setText(R.string.dialog_learn_switch_remote_message_2);
                btnLearning.setVisibility(View.GONE);
                barLearning.setVisibility(View.GONE);
                btnAccept.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
            }
        }, 5000);
    }

    public static SwitchRemoteLearnDialog newInstance(String btnId) {
        SwitchRemoteLearnDialog fragment = new SwitchRemoteLearnDialog();
        Bundle args = new Bundle();
        args.putString(ARG_BTN_ID, btnId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets isLearning as well as reading the button id, so a rebuilt dialog always starts in the
     * idle stage.
     */
    private void initArgs() {
        isLearning = false;
        if (getArguments() != null) {
            mButtonId = getArguments().getString(ARG_BTN_ID);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_learn_remote, null);
        builder.setView(view);

        textViewMessage = (TextView) view.findViewById(R.id.text_view_message);
        // Sets the first-stage text here; the delayed task replaces it with the second message.
        textViewMessage.setText(R.string.dialog_learn_switch_remote_message);
        barLearning = (ProgressBar) view.findViewById(R.id.progress_bar_learning);
        final SwitchRemoteLearnDialog instance = this;

        btnAccept = (Button) view.findViewById(R.id.btnRemoteAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (null != mListener) {
                    mListener.onDialogAcceptClick(instance);
                }
                // The listener runs before the dismissal is requested, so it still gets a fragment
                // that is showing.
                instance.dismiss();
            }
        });

        btnLearning = (Button) view.findViewById(R.id.btnRemoteLearning);
        btnLearning.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (null != mListener) {
                    mListener.onDialogLearnClick(instance);
                }

                // The listener is notified before the UI switches to the learning stage.
                startLearning();
            }
        });

        btnCancel = (Button) view.findViewById(R.id.btnDialogCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (null != mListener) {
                    mListener.onDialogNegativeClick(instance);
                }
                instance.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return dialog;
    }

    public void setDialogListener(LearningRemoteDialogListener listener) {
        mListener = listener;
    }

    /**
     * Each method receives the dialog itself, from which getButtonId and isLearning can be read.
     */
    public interface LearningRemoteDialogListener {
        void onDialogAcceptClick(SwitchRemoteLearnDialog dialog);
        void onDialogLearnClick(SwitchRemoteLearnDialog dialog);
        void onDialogNegativeClick(SwitchRemoteLearnDialog dialog);
    }
}
