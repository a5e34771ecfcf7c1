/*
 * Shows 16 switches with 16 editable names, twelve inputs then four scenarios, plus internet and
 * SMS push switches, and passes the edited state to a listener. Starting values come from the
 * arguments written by newInstance: a bit mask for the switches, a name list and the two push
 * flags. onCreateDialog maps positions 1–16 to their views, fills them through updateView and
 * wires the layout's own OK and Cancel buttons. On OK the listener receives the dialog, and its
 * getters read the live views.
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

public class DeviceInputsNotificationDialog extends DialogFragment {

    /**
     * Optional; when null, OK does nothing and the dialog stays open.
     */
    SimpleDialogListener mListener;
    private static final String ARG_STATUS_BYTES = "ARG_STATUS";
    private static final String ARG_INPUT_NAMES = "ARG_INPUT_NAMES";
    private static final String ARG_ENABLE_INTERNET_PUSH = "ARG_ENABLE_INTERNET_PUSH";
    private static final String ARG_ENABLE_SMS_PUSH = "ARG_ENABLE_SMS_PUSH";

    private View mBackView;
    private int mStatus;
    /**
     * Position 0 is reserved, so entries 1–16 map to views 1–16; if it is still null after reading
     * the arguments, the default names are used.
     */
    private List<String> mInputNames;

    /**
     * Keyed 1–16 and filled in onCreateDialog; updateView and the getters throw
     * NullPointerException if called before that.
     */
    private Map<Integer, View> mSwitchViews;
    private Switch mSwitchEnableInternetPush;
    private Switch mSwitchEnableSmsPush;
    private Map<Integer, View> mEditViews;
    private boolean mEnableInternetPush;
    private boolean mEnableSmsPush;

    /**
     * Position i-1 holds the field for item i: twelve inputs then four scenarios, in the same
     * order as switchIds, so a switch and its name share a key.
     */
    private int[] inputIds = {R.id.edit_input1, R.id.edit_input2, R.id.edit_input3, R.id.edit_input4, R.id.edit_input5,
            R.id.edit_input6, R.id.edit_input7, R.id.edit_input8, R.id.edit_input9, R.id.edit_input10,
            R.id.edit_input11, R.id.edit_input12, R.id.edit_scenario1, R.id.edit_scenario2, R.id.edit_scenario3, R.id.edit_scenario4,};
    private int[] switchIds = {R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4, R.id.input_5,
            R.id.input_6, R.id.input_7, R.id.input_8, R.id.input_9, R.id.input_10,
            R.id.input_11, R.id.input_12, R.id.scenario_1, R.id.scenario_2, R.id.scenario_3, R.id.scenario_4,};

    /**
     * The empty Bundle leaves status 0, no names and both push flags false, so all switches start
     * off and the default names are shown.
     */
    public static DeviceInputsNotificationDialog newInstance() {
        DeviceInputsNotificationDialog fragment = new DeviceInputsNotificationDialog();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static DeviceInputsNotificationDialog newInstance(int status_bytes, ArrayList<String> inputNames, boolean enableInternetPush, boolean enableSmsPush) {
        DeviceInputsNotificationDialog fragment = new DeviceInputsNotificationDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_STATUS_BYTES, status_bytes);
        bundle.putStringArrayList(ARG_INPUT_NAMES, inputNames);
        bundle.putBoolean(ARG_ENABLE_INTERNET_PUSH, enableInternetPush);
        bundle.putBoolean(ARG_ENABLE_SMS_PUSH, enableSmsPush);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Missing keys read as 0, null or false, which gives the same start as the no-argument
     * factory.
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
        View view = inflater.inflate(R.layout.dialog_notification_inputs, null);
        builder.setView(view);


        mBackView = view.findViewById(R.id.view_back);
        mSwitchEnableInternetPush = view.findViewById(R.id.switch_notification_type_internet);
        mSwitchEnableSmsPush = view.findViewById(R.id.switch_notification_type_sms);

        mSwitchViews = new HashMap<>();
        // Keys start at 1 to match the bit positions passed to Constants.checkBit and setBit.
        for (int i = 1; i <= 16; i++) {
            Switch switchInput = view.findViewById(switchIds[i - 1]);
            mSwitchViews.put(i, switchInput);
        }

        mEditViews = new HashMap<>();
        for (int i = 1; i <= 16; i++) {
            EditText editInput = view.findViewById(inputIds[i - 1]);
            mEditViews.put(i, editInput);
        }
        // Runs after the arguments are read, so a null list, whether absent or never passed, is
        // replaced before updateView indexes into it.
        if (mInputNames == null) {
            mInputNames = Constants.getDefaultInputNames();
        }
        updateView(mStatus, mInputNames);

        final DeviceInputsNotificationDialog dialog = this;
        // The layout's own buttons are used instead of builder buttons, so the dialog does not
        // close by itself; Cancel dismisses without any callback.
        view.findViewById(R.id.btnDialogCancel).setOnClickListener((View v) -> {
            dialog.dismiss();
        });

        // The OK handler does not dismiss the dialog, so closing it after reading the values falls
        // to the listener.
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
     * inputNames needs at least 17 entries because names are read from positions 1–16. Each switch
     * is checked when Constants.checkBit reports bit i of statusBytes set. The two push switches
     * come from the argument fields, not from the parameters.
     */
    public void updateView(int statusBytes, List<String> inputNames) {
        for (int i = 1; i <= 16; i++) {
            Switch switchInput = (Switch) mSwitchViews.get(i);
            switchInput.setChecked(Constants.checkBit(statusBytes, i));
        }

        for (int i = 1; i <= 16; i++) {
            EditText editInput = (EditText) mEditViews.get(i);
            editInput.setText(inputNames.get(i));
        }

        mSwitchEnableInternetPush.setChecked(mEnableInternetPush);
        mSwitchEnableSmsPush.setChecked(mEnableSmsPush);
    }

    /**
     * Reads the switch, so it reflects the user's edit rather than the argument value; it works
     * only after onCreateDialog.
     */
    public boolean getEnableInternetPush() {
        return mSwitchEnableInternetPush.isChecked();
    }

    public boolean getEnableSmsPush() {
        return mSwitchEnableSmsPush.isChecked();
    }

    /**
     * Starts from 0 and sets bit i for each checked switch, so items the user turned off are
     * cleared whatever the original status held.
     */
    public int getSelectedInputs() {
        int statusBytes = 0;
        for (int i = 1; i <= 16; i++) {
            Switch switchInput = (Switch) mSwitchViews.get(i);
            if (switchInput.isChecked()) {
                statusBytes = Constants.setBit(statusBytes, i);
            }
        }
        return statusBytes;
    }

    /**
     * Rebuilds the reserved-first layout that updateView reads, giving 17 entries when all 16
     * fields exist; a missing field is skipped, which moves later names down one position.
     */
    public List<String> getInputNames() {
        List<String> inputNames = new ArrayList<>();
        inputNames.add("RESERVED");
        for (int i = 1; i <= 16; i++) {
            EditText editInput = (EditText) mEditViews.get(i);
            if (editInput != null) {
                inputNames.add(editInput.getText().toString());
            }
        }
        return inputNames;
    }

    public void setDialogListener(SimpleDialogListener l) {
        mListener = l;
    }

    /**
     * Callbacks receive the dialog so the handler can call its getters.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(DeviceInputsNotificationDialog dialog);

        void onDialogNegativeClick(DeviceInputsNotificationDialog dialog);

        void onInputChanged(DeviceInputsNotificationDialog dialog, byte input, byte value);
    }

}
