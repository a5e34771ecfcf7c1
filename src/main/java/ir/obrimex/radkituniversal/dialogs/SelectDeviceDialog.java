/*
 * Lists the home's devices that are not on the bus connection and run firmware 15 or later in a
 * spinner, and records the serial number of whichever one is selected. The dialog is its own
 * spinner listener, so every selection change updates the stored serial; the OK button only hands
 * the dialog to the listener, which then reads getSelectedDeviceSerial.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple dialog for selecting a non-bus device with firmware version 15 or later
 */
public class SelectDeviceDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {
    private DataProvider mDataProvider;
    /**
     * Stays null when no device passes the filter, since an empty spinner never reports a
     * selection.
     */
    private String mSelectedDeviceSerial;
    /**
     * Filtered devices in spinner order; the same list backs the adapter, so a spinner position
     * indexes it directly.
     */
    private List<ObrimexDevice> mDevices;

    /**
     * Listener for fire events on the dialog
     */
    public interface SimpleDialogListener {
        public void onDialogPositiveClick(SelectDeviceDialog dialog);

        public void onDialogNegativeClick(SelectDeviceDialog dialog);
    }

    SimpleDialogListener mListener;

    public String getSelectedDeviceSerial() {
        return mSelectedDeviceSerial;
    }

    /**
     * Create a new instance of the dialog
     * @return The new instance
     */
    public static SelectDeviceDialog newInstance() {
        SelectDeviceDialog fragment = new SelectDeviceDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void initArgs() {
        mDataProvider = DataProvider.getInstance(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_select_device, null);
        builder.setView(view);

        // Rebuilt on every dialog creation so that it reflects the devices currently in the home.
        mDevices = new ArrayList<>();
        for (ObrimexDevice device : mDataProvider.getHome().getAllDevices()) {
            // Example: a non-bus device with firmware 14 is skipped and one with 15 is kept, while
            // any bus device is skipped whatever its firmware.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS))
                continue;
            else if (device.getFirmwareVersion() < 15)
                continue;
            mDevices.add(device);
        }

        Spinner spinnerSelectDevice = view.findViewById(R.id.spinner_select_device);
        // The first selection, position 0, is reported after layout, so the serial is set even if
        // the user never touches the spinner.
        spinnerSelectDevice.setOnItemSelectedListener(this);
        DeviceSpinnerViewAdapter simpleAdapter = new DeviceSpinnerViewAdapter(getContext(), R.layout.list_item_device, mDevices);
        spinnerSelectDevice.setAdapter(simpleAdapter);

        final SelectDeviceDialog dialog = this;

        // Only forwards the dialog; the serial was already captured by onItemSelected.
        builder.setPositiveButton(R.string.ok, (DialogInterface di, int i) -> {
            if (mListener != null)
                mListener.onDialogPositiveClick(dialog);
        });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedDeviceSerial = mDevices.get(position).getSerialNumber();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Attach a dialog listener
     *
     * @param listener The dialog listener
     */
    public void setDialogListener(SimpleDialogListener listener) {
        this.mListener = listener;
    }
}
