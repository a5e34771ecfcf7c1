/*
 * Shows 20 switches with 20 editable input names, plus internet and SMS push switches, and hands
 * the edited state to a listener on OK. It works like DeviceInputsNotificationDialog but has its
 * own layout, 20 numbered inputs and its own default names. newInstance stores a status bit mask,
 * a name list and the two push flags as arguments. onCreateDialog reads them, maps positions 1–20
 * to views and fills them through updateView. The getters read the live views, so the listener
 * gets the user's edits by calling them on the dialog it receives.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInputsNotificationRemoteDialog extends DialogFragment {

    /**
     * Optional; with a null listener OK does nothing and the dialog stays open.
     */
    SimpleDialogListener mListener;
    private static final String ARG_STATUS_BYTES = "ARG_STATUS";
    private static final String ARG_INPUT_NAMES = "ARG_INPUT_NAMES";
    private static final String ARG_ENABLE_INTERNET_PUSH = "ARG_ENABLE_INTERNET_PUSH";
    private static final String ARG_ENABLE_SMS_PUSH = "ARG_ENABLE_SMS_PUSH";

    private View mBackView;
    private int mStatus;
    /**
     * Index 0 is a placeholder and names for items 1–20 sit at indices 1–20, so the list needs 21
     * entries.
     */
    private List<String> mInputNames;

    /**
     * Filled in onCreateDialog with keys 1–20; updateView, getSelectedInputs and getInputNames
     * throw NullPointerException if called earlier.
     */
    private Map<Integer, View> mSwitchViews;
    private Switch mSwitchEnableInternetPush;
    private Switch mSwitchEnableSmsPush;
    private Map<Integer, View> mEditViews;
    private boolean mEnableInternetPush;
    private boolean mEnableSmsPush;

    /**
     * inputIds[i-1] and switchIds[i-1] both belong to item i, so each name field pairs with the
     * switch at the same key; both arrays must keep 20 entries for the loops below.
     */
    private int[] inputIds = {R.id.edit_input1, R.id.edit_input2, R.id.edit_input3, R.id.edit_input4, R.id.edit_input5,
            R.id.edit_input6, R.id.edit_input7, R.id.edit_input8, R.id.edit_input9, R.id.edit_input10,
            R.id.edit_input11, R.id.edit_input12, R.id.edit_input13, R.id.edit_input14, R.id.edit_input15, R.id.edit_input16,
            R.id.edit_input17, R.id.edit_input18, R.id.edit_input19, R.id.edit_input20,};
    private int[] switchIds = {R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4, R.id.input_5,
            R.id.input_6, R.id.input_7, R.id.input_8, R.id.input_9, R.id.input_10,
            R.id.input_11, R.id.input_12, R.id.input_13, R.id.input_14, R.id.input_15, R.id.input_16,
            R.id.input_17, R.id.input_18, R.id.input_19, R.id.input_20,};

    /**
     * No arguments are set, so every switch starts unchecked, both push flags are false and the
     * remote default names are used.
     */
    public static DeviceInputsNotificationRemoteDialog newInstance() {
        DeviceInputsNotificationRemoteDialog fragment = new DeviceInputsNotificationRemoteDialog();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static DeviceInputsNotificationRemoteDialog newInstance(int status_bytes, ArrayList<String> inputNames, boolean enableInternetPush, boolean enableSmsPush) {
        DeviceInputsNotificationRemoteDialog fragment = new DeviceInputsNotificationRemoteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_STATUS_BYTES, status_bytes);
        bundle.putStringArrayList(ARG_INPUT_NAMES, inputNames);
        bundle.putBoolean(ARG_ENABLE_INTERNET_PUSH, enableInternetPush);
        bundle.putBoolean(ARG_ENABLE_SMS_PUSH, enableSmsPush);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Absent keys yield 0, null and false, the same starting state as the no-argument factory.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mStatus = getArguments().getInt(ARG_STATUS_BYTES);
            mInputNames = getArguments().getStringArrayList(ARG_INPUT_NAMES);
            mEnableInternetPush = getArguments().getBoolean(ARG_ENABLE_INTERNET_PUSH);
            mEnableSmsPush = getArguments().getBoolean(ARG_ENABLE_SMS_PUSH);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initArgs();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_notification_inputs_remote, null);
        builder.setView(view);


        mBackView = view.findViewById(R.id.view_back);
        mSwitchEnableInternetPush = view.findViewById(R.id.switch_notification_type_internet);
        mSwitchEnableSmsPush = view.findViewById(R.id.switch_notification_type_sms);

        mSwitchViews = new HashMap<>();
        // Indexes run 1–20 so each map key equals the bit position passed to Constants.checkBit
        // and setBit.
        for (int i = 1; i <= 20; i++) {
            Switch switchInput = view.findViewById(switchIds[i - 1]);
            mSwitchViews.put(i, switchInput);
        }

        mEditViews = new HashMap<>();
        for (int i = 1; i <= 20; i++) {
            EditText editInput = view.findViewById(inputIds[i - 1]);
            mEditViews.put(i, editInput);
        }
        // Replaces a null list before updateView reads positions 1–20 from it.
        if (mInputNames == null) {
            mInputNames = Constants.getDefaultInputNamesRemote();
        }
        updateView(mStatus, mInputNames);

        final DeviceInputsNotificationRemoteDialog dialog = this;
        // These are layout buttons, not AlertDialog buttons, so nothing dismisses automatically;
        // Cancel closes the dialog and notifies nobody.
        view.findViewById(R.id.btnDialogCancel).setOnClickListener((View v) -> {
            dialog.dismiss();
        });

        // Leaves the dialog open, so the listener must dismiss it after reading the getters if it
        // should close.
        view.findViewById(R.id.btnDialogOkay).setOnClickListener((View v) -> {
            if (mListener != null)
                mListener.onDialogPositiveClick(dialog);
        });

        final AlertDialog dialog2 = builder.create();
        if(dialog2.getWindow()!=null)
            dialog2.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));
        return dialog2;
    }

    /**
     * Checks switch i when Constants.checkBit reports bit i of statusBytes set, and writes
     * inputNames.get(i) into field i, so a list shorter than 21 entries throws
     * IndexOutOfBoundsException. The push switches take the argument fields, not the parameters.
     */
    public void updateView(int statusBytes, List<String> inputNames) {
        for (int i = 1; i <= 20; i++) {
            Switch switchInput = (Switch) mSwitchViews.get(i);
            switchInput.setChecked(Constants.checkBit(statusBytes, i));
        }

        for (int i = 1; i <= 20; i++) {
            EditText editInput = (EditText) mEditViews.get(i);
            editInput.setText(inputNames.get(i));
        }

        mSwitchEnableInternetPush.setChecked(mEnableInternetPush);
        mSwitchEnableSmsPush.setChecked(mEnableSmsPush);
    }

    /**
     * Returns the switch's current state, which differs from the argument once the user toggles
     * it.
     */
    public boolean getEnableInternetPush() {
        return mSwitchEnableInternetPush.isChecked();
    }

    public boolean getEnableSmsPush() {
        return mSwitchEnableSmsPush.isChecked();
    }

    /**
     * Begins at 0 and sets bit i for every checked switch, so the result holds only the current
     * selection; e.g. with only items 1 and 20 checked, just those two bits are set.
     */
    public int getSelectedInputs() {
        int statusBytes = 0;
        for (int i = 1; i <= 20; i++) {
            Switch switchInput = (Switch) mSwitchViews.get(i);
            if (switchInput.isChecked()) {
                statusBytes = Constants.setBit(statusBytes, i);
            }
        }
        return statusBytes;
    }

    /**
     * Puts a placeholder at index 0 to keep the shape updateView expects, giving 21 entries when
     * all fields exist; a null field is skipped and the names after it shift down.
     */
    public List<String> getInputNames() {
        List<String> inputNames = new ArrayList<>();
        inputNames.add("RESERVED");
        for (int i = 1; i <= 20; i++) {
            EditText editInput = (EditText) mEditViews.get(i);
            if (editInput != null) {
                inputNames.add(editInput.getText().toString());
            }
        }
        return inputNames;
    }


    /**
     * A plain field, so a recreated fragment starts without a listener until this is called again.
     */
    public void setDialogListener(SimpleDialogListener l) {
        mListener = l;
    }

    /**
     * Callbacks receive the dialog itself so the handler can call its getters.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(DeviceInputsNotificationRemoteDialog dialog);

        void onDialogNegativeClick(DeviceInputsNotificationRemoteDialog dialog);

        void onInputChanged(DeviceInputsNotificationRemoteDialog dialog, byte input, byte value);
    }

}
