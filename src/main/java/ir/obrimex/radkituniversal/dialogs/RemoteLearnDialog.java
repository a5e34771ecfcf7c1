/*
 * Guides learning a remote button code, switching between an idle view with a learn button and a
 * learning view with a progress bar. newInstance sets the button id and the starting state, and
 * onCreateDialog wires the learn and cancel buttons before applying that state through
 * setLearning. The learn button asks the listener to start learning. Cancel while learning asks it
 * to stop and returns to idle, and cancel while idle closes the dialog.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;

public class RemoteLearnDialog extends DialogFragment {

    private static final String ARG_BTN_ID = "ARG_BTN_ID";
    private static final String ARG_IS_LEARNING = "ARG_IS_LEARNING";
    LearningRemoteDialogListener mListener;

    private String mButtonId;
    /**
     * This value drives both the view state and the cancel button's behaviour; setLearning is the
     * only thing that changes it after creation.
     */
    private boolean isLearning;

    private Button btnLearning;
    private ProgressBar barLearning;
    private TextView textViewMessage;

    public RemoteLearnDialog() {

    }

    //Create a new instance of the Dialog :).
    public static RemoteLearnDialog newInstance(String buttonId) {
        RemoteLearnDialog instance = new RemoteLearnDialog();

        Bundle args = new Bundle();
        args.putString(ARG_BTN_ID, buttonId);
        // This overload defaults to false, so the dialog opens in the idle view.
        args.putBoolean(ARG_IS_LEARNING, false);
        instance.setArguments(args);

        return instance;
    }

    public static RemoteLearnDialog newInstance(String buttonId, boolean isLearning) {
        RemoteLearnDialog instance = new RemoteLearnDialog();

        Bundle args = new Bundle();
        args.putString(ARG_BTN_ID, buttonId);
        args.putBoolean(ARG_IS_LEARNING, isLearning);
        instance.setArguments(args);

        return instance;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mButtonId = getArguments().getString(ARG_BTN_ID);
            isLearning = getArguments().getBoolean(ARG_IS_LEARNING);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dlgView = inflater.inflate(R.layout.dialog_learn_remote, null);
        builder.setView(dlgView);
        textViewMessage = dlgView.findViewById(R.id.text_view_message);
        barLearning = dlgView.findViewById(R.id.progress_bar_learning);
        RemoteLearnDialog instance = this;
        btnLearning = dlgView.findViewById(R.id.btnRemoteLearning);
        btnLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send the event to the host activity
                if (mListener != null)
                    mListener.onDialogLearnClick(instance);
                setLearning(true);
            }
        });
        dlgView.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While learning, cancel notifies the listener and returns to idle without closing
                // the dialog; a second cancel then closes it.
                if (isLearning) {
                    // Send the event to the host activity
                    if (mListener != null)
                        mListener.onDialogNegativeClick(instance);
                    setLearning(false);
                } else
                    RemoteLearnDialog.this.dismiss();
            }
        });
        // Must come after the three findViewById calls above, since setLearning touches those
        // views.
        setLearning(isLearning);

        final AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
    }

    public boolean isLearning() {
        return isLearning;
    }

    public String getButtonId() {
        return mButtonId;
    }

    /**
     * Needs onCreateDialog to have run, or the view fields are null. Learning hides the learn
     * button and shows the progress bar with the second message; idle does the reverse.
     */
    public void setLearning(boolean learning) {
        isLearning = learning;
        if (learning){
            btnLearning.setVisibility(View.GONE);
            barLearning.setVisibility(View.VISIBLE);
            textViewMessage.setText(R.string.dialog_learn_remote_message_2);
        }else{
            barLearning.setVisibility(View.GONE);
            btnLearning.setVisibility(View.VISIBLE);
            textViewMessage.setText(R.string.dialog_learn_remote_message);
        }
    }

    public void setDialogListener(LearningRemoteDialogListener listener) {
        mListener = listener;
    }

    public interface LearningRemoteDialogListener {
        void onDialogLearnClick(RemoteLearnDialog dialog);

        void onDialogNegativeClick(RemoteLearnDialog dialog);
    }
}
