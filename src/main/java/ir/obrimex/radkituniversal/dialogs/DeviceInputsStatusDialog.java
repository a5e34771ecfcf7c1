/*
 * Lists 16 inputs and scenarios by name, each with a status text that reads enable in green or
 * disable in red. onCreateDialog builds two maps from 1-based item number to the status text and
 * the name text, and fills the names from the array given to newInstance(String[]). onCreateView
 * then tells the listener the dialog is ready, so the host can call updateView with two status
 * bytes and updateInputNames with new names. A tap on a name reports its item number through
 * onInputNameClicked.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class DeviceInputsStatusDialog extends DialogFragment {

    private static final String ARG_INPUT_NAMES = "ARG_INPUT_NAMES";
    SimpleDialogListener mListener;

    private String[] mInputNames;

    /**
     * Position i is item i + 1, and this array runs parallel to textNameIds: entry i in both
     * belongs to the same item.
     */
    private final int[] textIds = {R.id.input_1_s, R.id.input_2_s, R.id.input_3_s,
            R.id.input_4_s, R.id.input_5_s, R.id.input_6_s, R.id.input_7_s,
            R.id.input_8_s, R.id.input_9_s, R.id.input_10_s, R.id.input_11_s,
            R.id.input_12_s, R.id.scenario_1_s, R.id.scenario_2_s,
            R.id.scenario_3_s, R.id.scenario_4_s};
    private final int[] textNameIds = {R.id.text_input_name_1, R.id.text_input_name_2,
            R.id.text_input_name_3, R.id.text_input_name_4, R.id.text_input_name_5,
            R.id.text_input_name_6, R.id.text_input_name_7, R.id.text_input_name_8,
            R.id.text_input_name_9, R.id.text_input_name_10, R.id.text_input_name_11,
            R.id.text_input_name_12, R.id.text_scenario_name_1, R.id.text_scenario_name_2,
            R.id.text_scenario_name_3, R.id.text_scenario_name_4};
    /**
     * Both maps are keyed by item number 1 to 16 and are filled only in onCreateDialog; updateView
     * and updateInputNames read them.
     */
    private Map<Integer, View> mTextViews;
    private Map<Integer, View> mTextNameViews;
    private View mBackView;

    public DeviceInputsStatusDialog() {

    }

    //Create a new instance of the Dialog.
    public static DeviceInputsStatusDialog newInstance() {
        DeviceInputsStatusDialog instance = new DeviceInputsStatusDialog();

        Bundle args = new Bundle();
        instance.setArguments(args);

        return instance;
    }

    public static DeviceInputsStatusDialog newInstance(String[] names) {
        DeviceInputsStatusDialog instance = new DeviceInputsStatusDialog();

        Bundle args = new Bundle();
        args.putStringArray(ARG_INPUT_NAMES, names);
        instance.setArguments(args);

        return instance;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mInputNames = getArguments().getStringArray(ARG_INPUT_NAMES);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mInputNames comes from the arguments, and the loop below indexes it up to 15, so the
        // dialog needs newInstance(String[]) with at least 16 names.
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dlgView = inflater.inflate(R.layout.dialog_status_inputs, null);
        builder.setView(dlgView);
        DeviceInputsStatusDialog instance = this;

        mBackView = dlgView.findViewById(R.id.view_back);
        mTextViews = new HashMap<>();
        mTextNameViews = new HashMap<>();
        for (int i = 0; i < 16; i++) {
            final int itemNo = i + 1;
            final TextView text = dlgView.findViewById(textIds[i]);
            final TextView textName = dlgView.findViewById(textNameIds[i]);
            mTextViews.put(itemNo, text);
            mTextNameViews.put(itemNo, textName);
            // A dot stays as the placeholder until the first updateView call replaces it.
            text.setText(".");
            textName.setText(mInputNames[i]);
            textName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // Reports the 1-based item number, so a tap on the first name sends 1.
                        mListener.onInputNameClicked(instance, itemNo);
                    }
                }
            });
        }
        // The close button only dismisses; onDialogPositiveClick and onDialogNegativeClick are not
        // called from here.
        builder.setNegativeButton(R.string.close, null);
        mBackView.setBackgroundResource(R.drawable.bg_rounded);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
    }

    /**
     * In the androidx DialogFragment, onCreateDialog runs before onCreateView, so by this point
     * both maps are filled and the host may call updateView or updateInputNames from
     * onDialogReady. The view returned by super is passed through unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (mListener != null)
            mListener.onDialogReady(this);

        return view;
    }

    /**
     * newNames must hold at least 16 entries, and the maps must already be filled.
     */
    public void updateInputNames(String[] newNames) {
        for (int i = 0; i < 16; i++) {
            ((TextView) mTextNameViews.get(i + 1)).setText(newNames[i]);
        }
    }

    public void updateView(byte[] mStatusBytes) {
        if (mStatusBytes == null)
            return;

        // Only exactly two bytes are accepted; any other length, or null, leaves the texts
        // unchanged.
        if (mStatusBytes.length != 2)
            return;

        // Swaps the pair: mStatusBytes[1] drives items 1 to 8 and mStatusBytes[0] drives items 9
        // to 16. For example, bit 3 of mStatusBytes[0] is item 1 * 8 + 3 + 1 = 12.
        final byte[] input_sub_setting = {0, 0};
        input_sub_setting[0] = mStatusBytes[1];
        input_sub_setting[1] = mStatusBytes[0];
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 8; i++) {
                TextView text = ((TextView) mTextViews.get(j * 8 + i + 1));
                // When Constants.checkBit reports the bit as set, the item shows as enabled;
                // otherwise it shows as disabled.
                if (Constants.checkBit(input_sub_setting[j], i)) {
                    text.setText(R.string.enable);
                    text.setTextColor(Color.GREEN);
                } else {
                    text.setText(R.string.disable);
                    text.setTextColor(Color.RED);
                }
            }
        }
        // A transparent background follows each accepted status update.
        mBackView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setDialogListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    public interface SimpleDialogListener {
        void onDialogReady(DeviceInputsStatusDialog dialog);
        void onDialogPositiveClick(DeviceInputsStatusDialog dialog);
        void onDialogNegativeClick(DeviceInputsStatusDialog dialog);
        void onInputNameClicked(DeviceInputsStatusDialog dialog, int inputNo);
    }
}
