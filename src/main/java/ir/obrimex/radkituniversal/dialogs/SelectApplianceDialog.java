/*
 * Shows a two-spinner dialog in which picking a room in the first spinner refills the second with
 * that room's appliances, both read from the home held by DataProvider. Pressing OK copies the two
 * spinner positions into the room and appliance indices, resolves the chosen appliance's runtime
 * class from them, and hands the dialog to the listener, which reads the results through the
 * getters.
 */
package ir.obrimex.radkituniversal.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.ApplianceSpinnerViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.appliances.Appliance;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for selecting an appliance in a room
 */
public class SelectApplianceDialog extends DialogFragment {

    /**
     * Bundle keys for the starting indices; the no-argument factory stores -1 in both to mean
     * nothing chosen.
     */
    private static final String ARG_ROOM_INDEX = "ARG_ROOM_INDEX";
    private static final String ARG_APPLIANCE_INDEX = "ARG_APPLIANCE_INDEX";

    private int mRoomIndex, mApplianceIndex;
    /**
     * Runtime class of the chosen appliance; it stays null until OK is pressed with both a room
     * and an appliance selected.
     */
    private Class mApplianceType;
    private DataProvider mDataProvider;

    /**
     * Listener for fire events on the dialog
     */
    public interface SimpleDialogListener {
        public void onDialogPositiveClick(SelectApplianceDialog dialog);

        public void onDialogNegativeClick(SelectApplianceDialog dialog);
    }

    /**
     * Held only in this field, not in the arguments, so a recreated fragment has no listener until
     * setDialogListener is called again, and the OK handler then skips the callback.
     */
    SimpleDialogListener mListener;

    public int getRoomIndex() {
        return mRoomIndex;
    }

    public int getApplianceIndex() {
        return mApplianceIndex;
    }

    /**
     * Get the type of the appliance
     *
     * @return The appliance type
     */
    public Class getApplianceType() {
        return mApplianceType;
    }

    /**
     * Create a new instance of the dialog
     * @return The new instance
     */
    public static SelectApplianceDialog newInstance() {
        // Both indices start at -1, the same value Spinner reports when it has no selection.
        SelectApplianceDialog fragment = new SelectApplianceDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ROOM_INDEX, -1);
        args.putInt(ARG_APPLIANCE_INDEX, -1);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create a new instance of the dialog
     *
     * @param roomIndex      An initial selected room index
     * @param applianceIndex An initial selected appliance index
     * @return The new instance
     */
    public static SelectApplianceDialog newInstance(int roomIndex, int applianceIndex) {
        SelectApplianceDialog fragment = new SelectApplianceDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ROOM_INDEX, roomIndex);
        args.putInt(ARG_APPLIANCE_INDEX, applianceIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the indices from the arguments and fetches the shared DataProvider; it must run before
     * mDataProvider is used, which is why onCreateDialog calls it first.
     */
    private void initArgs() {
        if (getArguments() != null) {
            mRoomIndex = getArguments().getInt(ARG_ROOM_INDEX);
            mApplianceIndex = getArguments().getInt(ARG_APPLIANCE_INDEX);
        }

        mDataProvider = DataProvider.getInstance(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        initArgs();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog places the view itself through setView.
        final View view = inflater.inflate(R.layout.dialog_select_appliance, null);
        builder.setView(view);

        final Spinner spinnerRoom = view.findViewById(R.id.spinner_room);
        final Spinner spinnerAppliance = view.findViewById(R.id.spinner_appliance);

        // Names are collected in getAllRooms order, while spinner positions are later passed
        // straight to getRoom, so a position is treated as a room index.
        List<String> roomNames = new ArrayList<>();
        for(Room room : mDataProvider.getHome().getAllRooms()){
            roomNames.add(room.getName());
        }

        // Starts empty; the room spinner's selection listener fills it through the adapter.
        final ArrayList<Appliance> appliances = new ArrayList<>();

        final ArrayAdapter roomAdapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_centered_spinner_item, roomNames);

        final ApplianceSpinnerViewAdapter applianceAdapter = new ApplianceSpinnerViewAdapter(getContext(), R.layout.list_item_simple_image_text, appliances);

        roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        applianceAdapter.setDropDownViewResource(R.layout.simple_centered_spinner_item);

        spinnerRoom.setAdapter(roomAdapter);
        spinnerAppliance.setAdapter(applianceAdapter);

        // Spinner reports its first selection, position 0, after layout, so the appliance list is
        // filled for the first room without a tap.
        spinnerRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Room selectedRoom = mDataProvider.getHome().getRoom(position);
                List<Appliance> appliances = selectedRoom.getAllAppliances();

                // Clearing before adding replaces the previous room's appliances instead of
                // appending to them.
                applianceAdapter.clear();
                applianceAdapter.addAll(appliances);
                applianceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final SelectApplianceDialog instance = this;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each position is -1 when its spinner is empty, for example for a room with no
                // appliances.
                mRoomIndex = spinnerRoom.getSelectedItemPosition();
                mApplianceIndex = spinnerAppliance.getSelectedItemPosition();

                // Example: room 1 and appliance 2 give the class of getRoom(1).getAppliance(2);
                // with either index at -1 the type is left unchanged.
                if (mRoomIndex > -1 && mApplianceIndex > -1)
                    mApplianceType = mDataProvider.getHome().getRoom(mRoomIndex).getAppliance(mApplianceIndex).getClass();

                if (mListener != null)
                    mListener.onDialogPositiveClick(instance);
            }
        });
        // Cancel has no handler, so it only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();

        // The window can be null, so the rounded background is applied only when one exists.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dialog_bg_round, null));

        return alertDialog;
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
