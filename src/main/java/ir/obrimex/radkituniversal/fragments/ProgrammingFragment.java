/*
 * Lists the schedule programs kept on each device of the home and lets the user add or remove them
 * by sending command bytes through ConnectionService. Listing works by reply: requestProgramsList
 * sends a schedule-list status request to every device, and DataReceiver parses the MQTT or TCP
 * broadcast replies and refills the adapter one device serial at a time. DataReceiver is
 * registered in onResume and unregistered in onPause, so replies are only handled while the
 * fragment is resumed. New programs arrive ready-built from AddProgramActivity as bytes plus a
 * target serial. Removal builds its command from the program's code and device handle.
 */
package ir.obrimex.radkituniversal.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import ir.obrimex.radkituniversal.MainActivity;
import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.AddProgramActivity;
import ir.obrimex.radkituniversal.adapters.ProgramViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.program.Program;
import ir.obrimex.radkituniversal.utils.Constants;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ProgrammingFragment extends Fragment {

    /**
     * Request code that ties the AddProgramActivity result back to onActivityResult.
     */
    static final int ADD_PROGRAM_REQUEST = 1;
    private ProgramViewAdapter mAdapter;
    private List<Program> mPrograms;
    private DataProvider mDataProvider;
    private DataReceiver mDataReceiver;

    public ProgrammingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mDataReceiver = new DataReceiver();
        mDataProvider = DataProvider.getInstance(getContext());

        mPrograms = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appliances, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_appliances);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ProgramViewAdapter(getContext(), mPrograms, programListener);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Only removal acts here. Click and edit do nothing.
     */
    private ProgramViewAdapter.ProgramManipulationListener
            programListener = new ProgramViewAdapter.ProgramManipulationListener() {
        @Override
        public void onRemove(Program program, int position) {
            removeProgram(program);
        }

        @Override
        public void onClick(Program program, int pos) {
        }

        @Override
        public void onEdit(Program program, int pos) {
        }
    };

    /**
     * Returns early when the fragment has no activity. Otherwise it looks up the device by the
     * program's handle and sends the remove command built from the program code.
     */
    private void removeProgram(Program program) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        byte[] bytesToSend =
                CommandFactory.makeRemoveProgram("xxxyyy", program.getProgramCode());

        ObrimexDevice device;
        device = mDataProvider.getHome().getDeviceBySerial(program.getDeviceHandle());
        ConnectionService.getInstance().send(device, bytesToSend);
    }

    /**
     * The bytes are sent unchanged, exactly as the result of AddProgramActivity delivered them.
     */
    private void addProgram(String serialNumberWitCommand, byte[] bytesToSend) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;

        ObrimexDevice device;
        device = mDataProvider.getHome().getDeviceBySerial(serialNumberWitCommand);
        ConnectionService.getInstance().send(device, bytesToSend);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add item is inflated only in admin view, so item_add can only be chosen there.
        boolean adminViewEnabled = Settings.isAdminViewEnabled(getContext());
        if (adminViewEnabled)
            inflater.inflate(R.menu.scheduling_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item_add:

                Intent intent = new Intent(getContext(), AddProgramActivity.class);
                startActivityForResult(intent, ADD_PROGRAM_REQUEST);
                return true;
        }
        // Returning false leaves items other than add to other handlers.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, and results without extras, send nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (data.getExtras() == null)
            return;

        switch (requestCode) {
            case ADD_PROGRAM_REQUEST:
                // Both extras are read by fixed keys. A missing one comes back null and is passed
                // to addProgram as it is.
                byte[] bytesToSend = data.getByteArrayExtra("ir.obrimex.radkituniversal.activities.PROGRAM_BYTES_TO_SEND");
                String serialNumberWitCommand = data.getStringExtra("ir.obrimex.radkituniversal.activities.DEVICE_HANDLE_TO_SEND");

                addProgram(serialNumberWitCommand, bytesToSend);
                break;
        }
    }

    /**
     * Sends nothing unless the activity's scheduling tab is at position 1, which is where
     * SchedulingFragment puts this page. Replies are therefore only requested while this list is
     * the selected tab.
     */
    public void requestProgramsList() {
        if (getActivity() == null)
            return;

        TabLayout schedulingTab = ((MainActivity) getActivity()).findViewById(R.id.scheduling_tab);
        if (schedulingTab.getSelectedTabPosition() != 1)
            return;
        List<ObrimexDevice> deviceList = mDataProvider.getHome().getAllDevices();
        // One request goes to each device. Each reply arrives on its own and replaces only that
        // device's rows.
        for (ObrimexDevice device : deviceList) {
            ConnectionService.getInstance().send(device,
                    CommandFactory.makeRequestStatus("xxxyyy", Constants.REQUEST_STATUS_SCHEDULE_LIST));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.mqtt.data");
        intentFilter.addAction("ir.obrimex.tcp.data");
        // On API 33 and later the receiver is registered with the RECEIVER_EXPORTED flag. Older
        // versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(mDataReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            getActivity().registerReceiver(mDataReceiver, intentFilter);

        // Refreshes the list each time the page resumes, provided the connection service exists.
        if (ConnectionService.getInstance() != null) {
            requestProgramsList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() == null)
            return;

        // Pairs with the registration in onResume, so replies that arrive while paused are not
        // handled.
        getActivity().unregisterReceiver(mDataReceiver);
    }

    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("TAG", "handleProgramList: onReceive");

            byte[] bytesToRead;

            String action = intent.getAction();
            if (action == null)
                return;

            // Replies from serials that are not in the home are dropped, as are empty payloads.
            ObrimexDevice device = getDevice(intent.getStringExtra("HANDLE_BUNDLE_KEY"));
            if (device == null)
                return;

            bytesToRead = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (bytesToRead == null || bytesToRead.length == 0)
                return;

            // MQTT frames start with two token bytes, so the response code sits at index 2
            if (action.equals("ir.obrimex.mqtt.data")) {
                // A length above 3 makes sure the count byte at index 3 exists before
                // handleProgramList reads it.
                if (bytesToRead.length > 3 &&
                        checkMqttToken(device, bytesToRead) &&
                        bytesToRead[2] == 6) {
                    handleProgramList(device, bytesToRead, 3);
                }

            } else if (action.equals("ir.obrimex.tcp.data")) {
                // TCP frames carry no token. Byte 0 is the response code, 6 for the program list,
                // and byte 1 is the program count.
                if (bytesToRead.length > 1 && bytesToRead[0] == 6) {
                    handleProgramList(device, bytesToRead, 1);
                }
            }
        }

        private ObrimexDevice getDevice(String serialNumber) {
            return mDataProvider.getHome().getDeviceBySerial(serialNumber);
        }

        /**
         * Accepts an MQTT frame only if its first two bytes equal bytes 4 and 5 of the device's
         * internet token.
         */
        private boolean checkMqttToken(ObrimexDevice device, byte[] bytesToRead) {
            byte[] tokenToCheck = device.getInternetToken().getBytes();
            // Bus devices are checked against their bus master's token. An unknown master rejects
            // the frame.
            if (device.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                String serialNumber = device.getBusMasterDeviceSerial();
                ObrimexDevice coreDevice = mDataProvider.getHome().getDeviceBySerial(serialNumber);
                if (coreDevice == null)
                    return false;
                tokenToCheck = coreDevice.getInternetToken().getBytes();
            }
            // A token shorter than 6 bytes or a frame shorter than 2 bytes rejects the frame
            // instead of indexing out of range.
            if (tokenToCheck.length < 6 || bytesToRead.length < 2)
                return false;
            // the first two response bytes must match token bytes 4 and 5
            return (bytesToRead[0] == tokenToCheck[4] &&
                    bytesToRead[1] == tokenToCheck[5]);
        }

        /**
         * Parses a program list whose count byte sits at index i, followed by records of minute,
         * hour, count, pid and a 30-byte UTF-8 name. The device's old rows are cleared first, so a
         * reply with count 0 empties them.
         */
        private void handleProgramList(ObrimexDevice device, byte[] bytesToRead, int i) {

            // The count is a signed byte, so a value above 127 reads as negative and the loop adds
            // nothing.
            int numOfProgs = bytesToRead[i];
            mAdapter.clearByDeviceSerial(device.getSerialNumber());

            for (int j = 0; j < numOfProgs; j++) {

                // Stops when the record's last name byte, at i + 34, would lie past the end. For
                // TCP, with i = 1, the first record spans indices 2 to 35 and needs at least 36
                // bytes.
                if (i + 34 >= bytesToRead.length)
                    break;

                byte minute = bytesToRead[i + 1];
                byte hour = bytesToRead[i + 2];
                byte count = bytesToRead[i + 3];
                byte pid = bytesToRead[i + 4];

                int NAME_BYTES_COUNT = 30;
                byte[] programNameBytes = new byte[NAME_BYTES_COUNT];
                System.arraycopy(bytesToRead, i + 5, programNameBytes, 0, NAME_BYTES_COUNT);
                // All 30 bytes are decoded, so any bytes after the name text stay in the string.
                String programName = new String(programNameBytes, Charset.forName("UTF-8"));

                Program program = new Program(device.getSerialNumber(),
                        programName, pid, minute, hour, count);
                mAdapter.addprogram(program);

                // Moves i to the last name byte, the point the next record is counted from. For
                // example, i = 1 becomes 35, so the next minute is read at index 36.
                i += NAME_BYTES_COUNT + 4;
            }
        }
    }
}
