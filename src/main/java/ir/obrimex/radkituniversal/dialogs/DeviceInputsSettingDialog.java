/*
 * Shows 32 on/off switches for a device's inputs and scenarios and reports each tap to a listener
 * as a one-byte item number and a one-byte state. onCreateDialog inflates the layout and maps item
 * numbers 1 to 32 to the switches, in switchIds order. updateView later sets every switch from
 * four status bytes. Taps are reported only after setDialogListener has been called, and
 * updateView works only once onCreateDialog has filled mSwitchViews.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class DeviceInputsSettingDialog extends DialogFragment {

    private static final String ARG_STATUS_BYTES = "ARG_STATUS_BYTES";
    SimpleDialogListener mListener;

    private byte[] mStatusBytes;

    /**
     * Order matters: position i becomes item number i + 1, so the first 16 ids are items 1 to 16
     * and the ids ending in _p are items 17 to 32; onCreateDialog reads exactly 32 entries.
     */
    private int[] switchIds = {R.id.input_1_s, R.id.input_2_s, R.id.input_3_s,
            R.id.input_4_s, R.id.input_5_s, R.id.input_6_s, R.id.input_7_s,
            R.id.input_8_s, R.id.input_9_s, R.id.input_10_s, R.id.input_11_s,
            R.id.input_12_s, R.id.scenario_1_s, R.id.scenario_2_s,
            R.id.scenario_3_s, R.id.scenario_4_s, R.id.input_1_p,
            R.id.input_2_p, R.id.input_3_p, R.id.input_4_p, R.id.input_5_p,
            R.id.input_6_p, R.id.input_7_p, R.id.input_8_p, R.id.input_9_p,
            R.id.input_10_p, R.id.input_11_p, R.id.input_12_p,
            R.id.scenario_1_p, R.id.scenario_2_p, R.id.scenario_3_p,
            R.id.scenario_4_p};
    /**
     * Keyed by item number 1 to 32, not by array index. onCreateDialog fills it and updateView
     * reads it, so updateView must not run before the dialog is created.
     */
    private Map<Integer, View> mSwitchViews;
    private View mBackView;

    public DeviceInputsSettingDialog() {

    }

    //Create a new instance of the Dialog.
    public static DeviceInputsSettingDialog newInstance() {
        DeviceInputsSettingDialog instance = new DeviceInputsSettingDialog();

        Bundle args = new Bundle();
        instance.setArguments(args);

        return instance;
    }

    public static DeviceInputsSettingDialog newInstance(byte[] status) {
        DeviceInputsSettingDialog instance = new DeviceInputsSettingDialog();

        Bundle args = new Bundle();
        args.putByteArray(ARG_STATUS_BYTES, status);
        instance.setArguments(args);

        return instance;
    }

    private void initArgs() {
        if (getArguments() != null) {
            mStatusBytes = getArguments().getByteArray(ARG_STATUS_BYTES);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dlgView = inflater.inflate(R.layout.dialog_setting_inputs, null);
        builder.setView(dlgView);
        DeviceInputsSettingDialog instance = this;

        mBackView = dlgView.findViewById(R.id.view_back);
        mSwitchViews = new HashMap<>();
        // Each switch gets its own listener that captures its 1-based item number, so item 5 is
        // switchIds[4].
        for (int i = 0; i < 32; i++) {
            final int itemNo = i + 1;
            final Switch switchBtn = dlgView.findViewById(switchIds[i]);
            mSwitchViews.put(itemNo, switchBtn);
            switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // After each reported tap the background goes back to the rounded drawable
                        // and stays that way until the next updateView makes it transparent.
                        mBackView.setBackgroundResource(R.drawable.bg_rounded);
                        // The state sent is the inverse of the switch: checked sends 0 and
                        // unchecked sends 1. This matches updateView, which checks a switch when
                        // its bit is clear. With no listener, a tap changes only the switch
                        // itself.
                        mListener.onInputChanged(instance, (byte) itemNo, (byte) (switchBtn.isChecked() ? 0 : 1));
                    }
                }
            });
        }
        // The only button is a close button, which just dismisses the dialog; no listener method
        // is called.
        builder.setNegativeButton(R.string.close, null);
        mBackView.setBackgroundResource(R.drawable.bg_rounded);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
    }

    /**
     * Both null and arrays shorter than four bytes are ignored and leave the switches and
     * background unchanged.
     */
    public void updateView(byte[] mStatusBytes) {
        if (mStatusBytes == null)
            return;

        if (mStatusBytes.length < 4)
            return;

        // Swaps each byte pair, so mStatusBytes[1] drives items 1 to 8, [0] items 9 to 16, [3]
        // items 17 to 24 and [2] items 25 to 32. Bytes past index 3 are ignored.
        final byte[] input_sub_setting = {0, 0, 0, 0};
        input_sub_setting[0] = mStatusBytes[1];
        input_sub_setting[1] = mStatusBytes[0];
        input_sub_setting[2] = mStatusBytes[3];
        input_sub_setting[3] = mStatusBytes[2];
        for (int j = 0; j < 4; j++) {
            // Bit i of pair byte j drives item j * 8 + i + 1. For j = 2 and i = 0 that is item 17,
            // read from bit 0 of mStatusBytes[3]; a clear bit leaves the switch checked.
            for (int i = 0; i < 8; i++) {
                ((Switch) mSwitchViews.get(j * 8 + i + 1)).setChecked(!Constants.checkBit(input_sub_setting[j], i));
            }

        }
        mBackView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setDialogListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    public interface SimpleDialogListener {
        void onDialogPositiveClick(DeviceInputsSettingDialog dialog);
        void onDialogNegativeClick(DeviceInputsSettingDialog dialog);
        void onInputChanged(DeviceInputsSettingDialog dialog, byte itemNo, byte state);
    }
}
