/*
 * Lets the user pick a device and then a category and number suited to that device, producing a
 * serial and an integer code. onCreateDialog fills a spinner with the home's devices at firmware
 * version 15 or above. Each spinner selection reaches onItemSelected, which records the serial and
 * calls setupNumberPickers to give the two pickers labels and ranges for that device's kind. The
 * kind is stored in mValueType, and OK uses it to combine the picker values with the same offsets
 * as the single-kind dialogs before notifying the listener. Callers read getSelectedDeviceSerial
 * and getValue from that callback.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.DeviceSpinnerViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;

import java.util.ArrayList;
import java.util.List;

public class ScenarioInputWithDevice extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Set through setDialogListener and not saved in the arguments; when it is null, OK stores the
     * value silently.
     */
    SimpleDialogListener mListener;
    private int mValue;
    private DataProvider mDataProvider;
    /**
     * Selects which offset scheme OK applies. A later device of an unlisted type leaves it at its
     * previous value.
     */
    private ScenarioInputDeviceType mValueType;
    /**
     * Serial of the spinner's current device; null until the first selection.
     */
    private String mSelectedDeviceSerial;
    /**
     * Backs the spinner adapter, so spinner positions index straight into it.
     */
    private List<ObrimexDevice> mDevices;
    /**
     * Fields rather than locals because setupNumberPickers reconfigures them outside
     * onCreateDialog; they must be assigned before any selection callback reaches it.
     */
    private NumberPicker pickerTitles, pickerDigits;

    public ScenarioInputWithDevice() {

    }

    public String getSelectedDeviceSerial() {
        return mSelectedDeviceSerial;
    }

    /**
     * Stays 0 until OK is pressed with a handled device kind.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * No arguments are needed, since the device list comes from the data provider when the dialog
     * is built.
     */
    public static ScenarioInputWithDevice newInstance() {
        ScenarioInputWithDevice fragment = new ScenarioInputWithDevice();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called first in onCreateDialog because the device list below reads from this provider.
     */
    private void initArgs() {
        mDataProvider = DataProvider.getInstance(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        initArgs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_scenario_input_w_device, null);
        builder.setView(dialogLayout);
        // Rebuilt each time the dialog is created. Devices with firmware version below 15 are
        // skipped, so an empty result leaves the spinner with nothing to select.
        mDevices = new ArrayList<>();
        for (ObrimexDevice device : mDataProvider.getHome().getAllDevices()) {
            if (device.getFirmwareVersion() < 15)
                continue;
            mDevices.add(device);

        }

        final Spinner spinnerDevices = dialogLayout.findViewById(R.id.spinner_select_device);
        // Every selection, including the spinner's initial one, goes to onItemSelected in this
        // class.
        spinnerDevices.setOnItemSelectedListener(this);
        spinnerDevices.setAdapter(new DeviceSpinnerViewAdapter(getContext(), R.layout.list_item_device, mDevices));

        // The pickers start with their layout defaults and get ranges and labels only when a
        // device is selected.
        pickerTitles = (NumberPicker) dialogLayout.findViewById(R.id.number_title);
        pickerDigits = (NumberPicker) dialogLayout.findViewById(R.id.number_digit);


        final ScenarioInputWithDevice fragment = this;
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // mValueType is set only in setupNumberPickers; without a handled device selected, OK
            // does nothing.
            if (mValueType == null) {
                return;
            }
            // Relay categories give 1..4, 5..16 (plus 4) and 17..28 (plus 16). Dimmer gives 1..4
            // and 5..10 (plus 4). Remote gives the number itself, 1..20. For example, a Dimmer on
            // category 1 with number 3 yields 7.
            switch (mValueType) {
                case Relay:
                    switch (pickerTitles.getValue()) {
                        case 0:
                            mValue = pickerDigits.getValue();
                            break;
                        case 1:
                            mValue = pickerDigits.getValue() + 4;
                            break;
                        case 2:
                            mValue = pickerDigits.getValue() + 16;
                            break;
                    }
                    break;
                case Dimmer:
                    switch (pickerTitles.getValue()) {
                        case 0:
                            mValue = pickerDigits.getValue();
                            break;
                        case 1:
                            mValue = pickerDigits.getValue() + 4;
                            break;
                    }
                    break;
                case Remote:
                    switch (pickerTitles.getValue()) {
                        case 0:
                            mValue = pickerDigits.getValue();
                            break;
                    }
                    break;
            }
            if (mListener != null) {
                mListener.onDialogPositiveClick(fragment);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));
        }
        return alertDialog;
    }

    /**
     * Maps each device type to one of three picker layouts and records which one in mValueType.
     * Types not listed leave the pickers and mValueType as the previous selection left them.
     */
    void setupNumberPickers(ObrimexDeviceType deviceType) {
        switch (deviceType) {
            case RelayBox01Channel:
            case RelayBox02Channel:
            case RelayBox03Channel:
            case RelayBox04Channel:
            case RelayBox06Channel:
            case RelayBox12Channel:
            case RelayBox12Channel_Black:
            case RelayBox12Channel_Black_2:
            case RelayBox12Channel_Black_3:
            case RelayBox12Channel_GSM:
                mValueType = ScenarioInputDeviceType.Relay;
                pickerDigits.setMinValue(1);
                pickerDigits.setMaxValue(4);
                pickerDigits.setValue(1);
                // Clearing the old labels before widening the range to 0..2 keeps a shorter label
                // array from an earlier Dimmer or Remote layout from being paired with it.
                pickerTitles.setDisplayedValues(null);
                pickerTitles.setMinValue(0);
                pickerTitles.setMaxValue(2);
                pickerTitles.setValue(0);
                pickerTitles.setDisplayedValues(new String[]{"سناریو خارجی", "ورودی", "ریموت"});
                // Replaces any earlier listener, so category changes follow only the current
                // device kind. Index 0 allows 1..4, and indexes 1 and 2 allow 1..12.
                pickerTitles.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    switch (newVal) {
                        case 0:
                            pickerDigits.setMinValue(1);
                            pickerDigits.setMaxValue(4);
                            pickerDigits.setValue(1);
                            break;
                        case 1:
                        case 2:
                            pickerDigits.setMinValue(1);
                            pickerDigits.setMaxValue(12);
                            pickerDigits.setValue(1);
                            break;
                    }
                });
                break;
            // Dimmer, RGB and Thermostat devices share the two-category layout.
            case Dimmer:
            case RGB:
            case Thermostat:
                mValueType = ScenarioInputDeviceType.Dimmer;
                pickerDigits.setMinValue(1);
                pickerDigits.setMaxValue(4);
                pickerDigits.setValue(1);
                // Cleared before the range changes, so a three-label array from an earlier Relay
                // layout never stays on with the new 0..1 range.
                pickerTitles.setDisplayedValues(null);
                pickerTitles.setMinValue(0);
                pickerTitles.setMaxValue(1);
                pickerTitles.setValue(0);
                pickerTitles.setDisplayedValues(new String[]{"سناریو خارجی", "ریموت"});
                // Index 0 allows 1..4 and index 1 allows 1..6, each reset to 1 on change.
                pickerTitles.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    switch (newVal) {
                        case 0:
                            pickerDigits.setMinValue(1);
                            pickerDigits.setMaxValue(4);
                            pickerDigits.setValue(1);
                            break;
                        case 1:
                            pickerDigits.setMinValue(1);
                            pickerDigits.setMaxValue(6);
                            pickerDigits.setValue(1);
                            break;
                    }
                });
                break;
            case UniversalRemote:
                // Universal remotes get one category with numbers 1..20.
                mValueType = ScenarioInputDeviceType.Remote;
                pickerDigits.setMinValue(1);
                pickerDigits.setMaxValue(20);
                pickerDigits.setValue(1);
                // Narrowing to 0..0 needs no clearing first, since any earlier label array already
                // covers index 0.
                pickerTitles.setMinValue(0);
                pickerTitles.setMaxValue(0);
                pickerTitles.setValue(0);
                pickerTitles.setDisplayedValues(new String[]{"سناریو خارجی"});
                pickerTitles.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    switch (newVal) {
                        case 0:
                            pickerDigits.setMinValue(1);
                            pickerDigits.setMaxValue(20);
                            pickerDigits.setValue(1);
                            break;
                    }
                });
                break;
        }
    }

    public void setDialogListener(SimpleDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        ObrimexDevice device = mDevices.get(i);
        this.mSelectedDeviceSerial = device.getSerialNumber();
        setupNumberPickers(device.getDeviceType());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Groups device types by the picker layout and offset scheme they share.
     */
    private enum ScenarioInputDeviceType {
        Relay,
        Dimmer,
        Remote
    }

    /**
     * The dialog is passed so the receiver can read both getSelectedDeviceSerial and getValue.
     */
    public interface SimpleDialogListener {
        void onDialogPositiveClick(ScenarioInputWithDevice dialog);

        void onDialogNegativeClick(ScenarioInputWithDevice dialog);
    }
}
