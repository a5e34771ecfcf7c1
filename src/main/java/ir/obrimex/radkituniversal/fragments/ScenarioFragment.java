/*
 * Shows the saved scenarios in a grid and lets the user run, edit, delete, re-icon or program them
 * onto devices, reporting device replies as toasts. A tap decodes the scenario's JSON item list.
 * When checkNewScenarioProtocol accepts that list, the items are grouped by device serial and each
 * device receives its own packed list. Otherwise RunScenarioTask sends the commands one at a time
 * with sleeps between them. The external and bus actions ask for an input number in a dialog, send
 * a program command and set mExternalScenarioFlag or mBusScenarioFlag, which DataReceiver later
 * reads to word its reply toast and to close the learn dialog. DataReceiver is registered in
 * onResume and removed in onPause, so replies are handled only while the fragment is resumed.
 */
package ir.obrimex.radkituniversal.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import ir.obrimex.radkituniversal.MainActivity;
import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.AddScenarioActivity;
import ir.obrimex.radkituniversal.activities.PickSwitchIconActivity;
import ir.obrimex.radkituniversal.activities.SelectRgbActivity;
import ir.obrimex.radkituniversal.adapters.ScenarioViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.RemoteLearnDialog;
import ir.obrimex.radkituniversal.dialogs.ScenarioInputNumberDialog;
import ir.obrimex.radkituniversal.dialogs.ScenarioInputNumberDimmerDialog;
import ir.obrimex.radkituniversal.dialogs.ScenarioInputNumberRemoteDialog;
import ir.obrimex.radkituniversal.dialogs.ScenarioInputWithDevice;
import ir.obrimex.radkituniversal.io.CommandFactory;
import ir.obrimex.radkituniversal.io.ConnectionService;
import ir.obrimex.radkituniversal.model.ObrimexDevice;
import ir.obrimex.radkituniversal.model.ObrimexDeviceConnectionType;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;
import ir.obrimex.radkituniversal.model.appliances.FanCoilInfo;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.model.appliances.PowerPlantInfo;
import ir.obrimex.radkituniversal.model.appliances.ThermostatInfo;
import ir.obrimex.radkituniversal.model.scenario.Scenario;
import ir.obrimex.radkituniversal.model.scenario.ScenarioCommandSwitch;
import ir.obrimex.radkituniversal.model.scenario.ScenarioItem;
import ir.obrimex.radkituniversal.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenarioFragment extends Fragment {
    private static final String TAG = "ScenarioFragment";

    /**
     * Created in onCreateView. onRemove, addScenario, editScenario and onActivityResult all go
     * through it, so they assume the view already exists.
     */
    private ScenarioViewAdapter mAdapter;
    private DataProvider mDataProvider;
    /**
     * The same list reference is handed to the adapter. editScenario and the icon result therefore
     * change entries here in place and only need to notify the adapter before saving.
     */
    private List<Scenario> mScenarios;
    private MainActivity mMainActivity;

    /**
     * Set to 0 before a switch, dimmer, RGB or thermostat external program and to 1 before a
     * remote one. handleStatusCode reads it to choose the reply wording and to decide whether
     * mLearnDialog must be closed.
     */
    private int mExternalScenarioFlag;
    /**
     * Set to 0 before every bus program and raised to 1 after sending when the chosen target is a
     * UniversalRemote. handleBusScenarioStatusCode reads it the same way mExternalScenarioFlag is
     * read.
     */
    private int mBusScenarioFlag;

    /**
     * onActivityResult tells the three launched activities apart only by these codes, so each must
     * be distinct.
     */
    static final int ADD_SCENARIO_REQUEST = 1;  // The request code
    static final int EDIT_SCENARIO_REQUEST = 2;  // The request code
    private static final int PICK_ICON_REQUEST = 3;  // The request code

    private DataReceiver mDataReceiver;
    /**
     * Holds the learn dialog most recently shown by a remote external program or a bus program to
     * a UniversalRemote. The status handlers dismiss it when a flag-1 reply arrives.
     */
    private RemoteLearnDialog mLearnDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the add action cannot appear.
        setHasOptionsMenu(true);
        mDataProvider = DataProvider.getInstance(getContext());
        mScenarios = mDataProvider.getHome().getAllScenarios();
        // The cast throws ClassCastException if the host activity is anything other than
        // MainActivity.
        mMainActivity = (MainActivity) getActivity();

        // Built once here and then registered and unregistered on every resume and pause, so the
        // same instance is always the one removed.
        mDataReceiver = new DataReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_appliances,
                container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_appliances);

        recyclerView.setHasFixedSize(true);

        // Four columns in landscape and three otherwise. The orientation is read when the view is
        // created, so a rotation that recreates the view picks up the other count.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        }

        mAdapter = new ScenarioViewAdapter(getContext(), mScenarios, scenarioListener);
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    private ScenarioViewAdapter.ScenarioManipulationListener scenarioListener = new ScenarioViewAdapter.ScenarioManipulationListener() {

        // Returns early when the stored JSON decodes to null or to an empty list. A non-null
        // result from checkNewScenarioProtocol means each device gets its whole share at once and
        // times the steps itself. A null result happens when a device is unknown, its firmware
        // version is below 10, or one device would hold more than 25 entries. In that case the
        // phone plays the items in order on a background task instead.
        @Override
        public void onClick(Scenario scenario, int pos) {
            String commands = scenario.getCommands();
            Gson gson = new Gson();
            List<ScenarioItem> items = gson.fromJson(commands, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
            if (items == null || items.size() == 0) return;
            ScenarioItem[] arrItems = new ScenarioItem[items.size()];
            items.toArray(arrItems);
            Map<String, ArrayList<ScenarioItem>> scenarioCollect = checkNewScenarioProtocol(arrItems, mDataProvider);
            boolean newProtocol = false;
            if (scenarioCollect != null) newProtocol = true;

            if (newProtocol) {
                sendScenarioListToDevice(scenarioCollect, scenario);
            } else {
                RunScenarioTask runScenarioTask = new RunScenarioTask();
                // toArray reuses arrItems because it already has exactly the list's size. The task
                // therefore gets the original items in scenario order, not the regrouped clones.
                runScenarioTask.execute(items.toArray(arrItems));
            }

        }

        // The card position travels under SELECTED_ITEM_KEY. onActivityResult reads the same key
        // from the result extras to find the scenario whose icon changes.
        @Override
        public void onPickIcon(Scenario scenario, int pos) {
            Intent intent = new Intent(getContext(), PickSwitchIconActivity.class);
            intent.putExtra("SELECTED_ITEM_KEY", pos);
            startActivityForResult(intent, PICK_ICON_REQUEST);

        }

        // Passes the scenario's current fields as extras. On return, onActivityResult reads the
        // position with a default of -1, and editScenario ignores negative positions.
        @Override
        public void onEdit(Scenario scenario, int pos) {
            Intent intent = new Intent(getContext(), AddScenarioActivity.class);
            intent.putExtra("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_POSITION", pos);
            intent.putExtra("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_TITLE", scenario.getName());
            intent.putExtra("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_IMAGE", scenario.getImage());
            intent.putExtra("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_COMMANDS", scenario.getCommands());
            intent.putExtra("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_NUM_EXEC", scenario.getNumberOfExecutes());
            startActivityForResult(intent, EDIT_SCENARIO_REQUEST);
        }

        // The dialog is chosen only by the first item's type: switches, any of the three remote
        // types, or everything else. Each program is sent to the device that owns the first item.
        // newProtocol is copied into a final local so the dialog callbacks can capture it. If the
        // first item's type is null, the equals call throws before any dialog opens.
        @Override
        public void onAddExtScenario(final Scenario scenario, int pos) {
            String commands = scenario.getCommands();
            Gson gson = new Gson();
            final List<ScenarioItem> items = gson.fromJson(commands, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
            if (items == null || items.size() == 0) return;
            ScenarioItem[] arrItems = new ScenarioItem[items.size()];
            items.toArray(arrItems);
            Map<String, ArrayList<ScenarioItem>> scenarioCollect = checkNewScenarioProtocol(arrItems, mDataProvider);
            boolean newProtocol = false;
            if (scenarioCollect != null) newProtocol = true;

            String key = items.get(0).getType();
            if (key.equals("CLASS_SWITCHES_KEY")) {
                ScenarioInputNumberDialog dialog = ScenarioInputNumberDialog.newInstance("انتخاب ورودی", 1);
                final boolean finalNewProtocol = newProtocol;
                dialog.setDialogListener(new ScenarioInputNumberDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(ScenarioInputNumberDialog dialog) {
                        // The commands are decoded again when the user confirms, so the program is
                        // built from the scenario's commands as they are at that moment.
                        int inputNum = dialog.getValue();
                        String commands = scenario.getCommands();
                        Gson gson = new Gson();
                        List<ScenarioItem> items = gson.fromJson(commands, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
                        if (items == null || items.size() == 0) return;
                        if (items.get(0).getType().equals("CLASS_SWITCHES_KEY")) {
                            gson = new Gson();
                            ScenarioCommandSwitch item = gson.fromJson(items.get(0).getCommand(), ScenarioCommandSwitch.class);
                            // Cleared before sending so that the device's numeric reply is shown
                            // with the switch and dimmer ranges rather than the remote wording.
                            mExternalScenarioFlag = 0;
                            ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(item.getSwitchInfo().getDeviceSerial()),
                                    CommandFactory.makeAddExternalScenarioProgram("xxxyyy", inputNum, items, finalNewProtocol, scenario.getNumberOfExecutes()));
                        }
                    }

                    @Override
                    public void onDialogNegativeClick(ScenarioInputNumberDialog dialog) {

                    }
                });
                if (getFragmentManager() != null) {
                    dialog.show(getFragmentManager(), getTag());
                }

            } else if (key.equals("CLASS_TELEVISION_KEY") || key.equals("CLASS_CUSTOM_REMOTE_KEY")
                    || key.equals("CLASS_SWITCH_REMOTE_KEY")) {
                ScenarioInputNumberRemoteDialog dialog = ScenarioInputNumberRemoteDialog.newInstance("انتخاب ورودی", 1);
                final boolean finalNewProtocol = newProtocol;
                dialog.setDialogListener(new ScenarioInputNumberRemoteDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(ScenarioInputNumberRemoteDialog dialog) {
                        int inputNum = dialog.getValue();
                        String commands = scenario.getCommands();
                        Gson gson = new Gson();
                        List<ScenarioItem> items = gson.fromJson(commands, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
                        if (items == null || items.size() == 0) return;
                        gson = new Gson();
                        // Set before the learn dialog is created. Both happen in this main-thread
                        // callback, so by the time any broadcast reply is handled, mLearnDialog
                        // already exists for handleStatusCode to dismiss.
                        mExternalScenarioFlag = 1;

                        // This item is also captured by the learn dialog's cancel callback, which
                        // sends the cancel command to the same device serial.
                        IrButton item = gson.fromJson(items.get(0).getCommand(), IrButton.class);
                        ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(item.getDeviceSerial()),
                                CommandFactory.makeAddExternalScenarioProgramRemote("xxxyyy", inputNum, items, finalNewProtocol, scenario.getNumberOfExecutes()));

                        //show learn dialog
                        mLearnDialog = RemoteLearnDialog.newInstance("NA", true);
                        // The learn callback does nothing. Only the negative button acts, by
                        // closing the dialog and sending a learn-cancel command to the device.
                        mLearnDialog.setDialogListener(new RemoteLearnDialog.LearningRemoteDialogListener() {
                            @Override
                            public void onDialogLearnClick(RemoteLearnDialog dialog) {

                            }

                            @Override
                            public void onDialogNegativeClick(RemoteLearnDialog dialog) {
                                dialog.dismiss();
                                ConnectionService.getInstance().send(item.getDeviceSerial(),
                                        CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_LEARN_CANCEL));
                            }
                        });

                        mLearnDialog.show(getParentFragmentManager(), "ScenarioFragment");
                        //dismiss dialog after 15 seconds
                        final RemoteLearnDialog shownLearnDialog = mLearnDialog;
                        // The local captures the dialog shown now, so the timeout closes this
                        // dialog even if a later program replaces mLearnDialog.
                        // dismissAllowingStateLoss avoids the exception a plain dismiss would
                        // throw once the activity has saved its state.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> shownLearnDialog.dismissAllowingStateLoss(), 15000);
                    }

                    @Override
                    public void onDialogNegativeClick(ScenarioInputNumberRemoteDialog dialog) {

                    }
                });
                if (getFragmentManager() != null) {
                    dialog.show(getFragmentManager(), getTag());
                }


            } else {
                ScenarioInputNumberDimmerDialog dialog = ScenarioInputNumberDimmerDialog.newInstance("انتخاب ورودی", 1);

                final boolean finalNewProtocol = newProtocol;
                dialog.setDialogListener(new ScenarioInputNumberDimmerDialog.SimpleDialogListener() {
                    @Override
                    public void onDialogPositiveClick(ScenarioInputNumberDimmerDialog dialog) {
                        int inputNum = dialog.getValue();
                        mExternalScenarioFlag = 0;
                        String commands = scenario.getCommands();
                        Gson gson = new Gson();
                        List<ScenarioItem> items = gson.fromJson(commands, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
                        if (items == null || items.size() == 0) return;
                        // Only dimmer, RGB and thermostat first items send anything here. Other
                        // types that reach this dialog, such as humidity, power plant or fan coil,
                        // close it without sending.
                        if (items.get(0).getType().equals("CLASS_DIMMER_KEY")) {
                            gson = new Gson();
                            DimmerInfo item = gson.fromJson(items.get(0).getCommand(), DimmerInfo.class);
                            ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(item.getDeviceSerial()),
                                    CommandFactory.makeAddExternalScenarioProgramDimmer("xxxyyy", inputNum, items, finalNewProtocol, scenario.getNumberOfExecutes()));

                        } else if (items.get(0).getType().equals("CLASS_RGB_KEY")) {
                            gson = new Gson();
                            SelectRgbActivity.RgbOutputBean item = gson.fromJson(items.get(0).getCommand(), SelectRgbActivity.RgbOutputBean.class);
                            ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(item.getDeviceSerial()),
                                    CommandFactory.makeAddExternalScenarioProgramRGB("xxxyyy", inputNum, items, finalNewProtocol, scenario.getNumberOfExecutes()));


                        } else if (items.get(0).getType().equals("CLASS_THERMOSTAT_KEY")) {
                            gson = new Gson();
                            ThermostatInfo item = gson.fromJson(items.get(0).getCommand(), ThermostatInfo.class);
                            ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(item.getDeviceSerial()),
                                    CommandFactory.makeAddExternalScenarioProgramThermostat("xxxyyy", inputNum, items, finalNewProtocol, scenario.getNumberOfExecutes()));

                        }
                    }

                    @Override
                    public void onDialogNegativeClick(ScenarioInputNumberDimmerDialog dialog) {

                    }
                });
                if (getFragmentManager() != null) {
                    dialog.show(getFragmentManager(), getTag());
                }
            }
        }

        @Override
        public void onAddBusScenario(Scenario scenario, int pos) {
            String commands = scenario.getCommands();
            Gson gson = new Gson();
            final List<ScenarioItem> items = gson.fromJson(commands, AddScenarioActivity.SCENARIO_ITEM_LIST_TYPE);
            if (items == null || items.size() == 0) return;

            ScenarioInputWithDevice dialog = ScenarioInputWithDevice.newInstance();
            dialog.setDialogListener(new ScenarioInputWithDevice.SimpleDialogListener() {
                @Override
                public void onDialogPositiveClick(ScenarioInputWithDevice dialog) {
                    int inputNum = dialog.getValue();
                    String deviceHandle = dialog.getSelectedDeviceSerial();
                    ScenarioItem[] arrItems = new ScenarioItem[items.size()];
                    items.toArray(arrItems);
                    Map<String, ArrayList<ScenarioItem>> scenarioCollect = checkNewScenarioProtocol(arrItems, mDataProvider);


                    if (scenarioCollect == null) return;

                    // Packet order: input number, device count, then one block per device. Each
                    // block holds six serial bytes, a device code, an item count, each item's
                    // command bytes followed by two delay bytes, and finally the execution count.
                    // For example, one device with one switch item gives 2 + 6 + 1 + 1 + 2 command
                    // bytes + 2 delay bytes + 1 = 15 bytes, since a switch command skipped from
                    // index 7 keeps its remaining bytes.
                    ArrayList<Byte> int8Packet = new ArrayList<>();
                    int8Packet.add((byte) inputNum);
                    int8Packet.add((byte) scenarioCollect.size());
                    // HashMap iteration order decides the order of device blocks. Each block
                    // carries its own serial, so no block depends on the one before it.
                    for (Map.Entry<String, ArrayList<ScenarioItem>> collection : scenarioCollect.entrySet()) {
                        String serial = collection.getKey();
                        ArrayList<ScenarioItem> items = collection.getValue();
                        ObrimexDevice device = mDataProvider.getHome().getDeviceBySerial(serial);
                        for (int i = 0; i < 6; i++) {
                            // Copies exactly the first six UTF-8 bytes of the serial. A serial
                            // shorter than six bytes throws ArrayIndexOutOfBoundsException.
                            int8Packet.add(device.getSerialNumber().getBytes(StandardCharsets.UTF_8)[i]);
                        }
                        ObrimexDeviceType type = device.getDeviceType();
                        boolean bus = false;
                        // Devices reached over the bus get a different device code from Constants
                        // for the same device type.
                        if (device.getConnectionType() == ObrimexDeviceConnectionType.BUS) {
                            bus = true;
                        }
                        byte deviceCode = Constants.getDeviceCodeFromDeviceType(type, bus);
                        int8Packet.add(deviceCode);
                        int8Packet.add((byte) items.size());
                        for (ScenarioItem item : items) {
                            //extract commands and finally add delay bytes
                            byte[] commandArray = extractCommandBytesFromScenarioItem(item);
                            // Drops the first seven bytes of every command CommandFactory builds
                            // and keeps the rest.
                            for (int i = 7; i < commandArray.length; i++) {
                                int8Packet.add(commandArray[i]);
                            }
                            //set delay bytes to int8Packet
                            short delayInHalfSeconds = (short) ((item.getDelay() * 2) / 1000);
                            // Delay is in half seconds, high byte first. For example, 1500 ms
                            // gives 3000 / 1000 = 3, sent as 0x00, 0x03. Integer division
                            // truncates, so 1700 ms also gives 3. Anything above 32767 half
                            // seconds wraps when cast to short.
                            int8Packet.add((byte) ((delayInHalfSeconds >> 8) & 0xFF));
                            int8Packet.add((byte) (delayInHalfSeconds & 0xFF));

                        }
                        // The execution count closes every device block, not just the packet as a
                        // whole.
                        int8Packet.add((byte) scenario.getNumberOfExecutes());

                    }
                    // Reset before sending, so a reply from a target that is not a remote uses the
                    // normal range wording.
                    mBusScenarioFlag = 0;
                    ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(deviceHandle),
                            CommandFactory.makeAddBusScenarioProgram("xxxyyy", int8Packet));
                    if (mDataProvider.getHome().getDeviceBySerial(deviceHandle).getDeviceType() == ObrimexDeviceType.UniversalRemote) {
                        //show learn dialog
                        mBusScenarioFlag = 1;
                        // Shown only for UniversalRemote targets. mBusScenarioFlag is raised just
                        // before it, so handleBusScenarioStatusCode closes this dialog when the
                        // reply arrives.
                        mLearnDialog = RemoteLearnDialog.newInstance("NA", true);
                        mLearnDialog.setDialogListener(new RemoteLearnDialog.LearningRemoteDialogListener() {
                            @Override
                            public void onDialogLearnClick(RemoteLearnDialog dialog) {

                            }

                            @Override
                            public void onDialogNegativeClick(RemoteLearnDialog dialog) {
                                dialog.dismiss();
                                ConnectionService.getInstance().send(deviceHandle,
                                        CommandFactory.makeRemoteMisc("xxxyyy", Constants.MISC_LEARN_CANCEL));
                            }
                        });

                        mLearnDialog.show(getParentFragmentManager(), "ScenarioFragment");
                        //dismiss dialog after 15 seconds
                        final RemoteLearnDialog shownLearnDialog = mLearnDialog;
                        // Captures this particular dialog so the timeout cannot close a newer one
                        // stored in mLearnDialog later.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> shownLearnDialog.dismissAllowingStateLoss(), 15000);

                    }
                }

                @Override
                public void onDialogNegativeClick(ScenarioInputWithDevice dialog) {

                }
            });
            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), getTag());
            }

        }

        @Override
        public void onRemove(Scenario scenario, int pos) {
            // Removes the entry through the adapter at the card's position and then saves the
            // home.
            mAdapter.removeScenario(pos);
            mDataProvider.saveHome();
        }
    };

    /**
     * Builds the full CommandFactory command for one item, based on its type. A null command, as
     * carried by the placeholders from checkNewScenarioProtocol, yields a zero-filled array whose
     * length is fixed per type. After callers skip the first seven bytes, that still leaves zero
     * bytes in the packet, for example 11 - 7 = 4 for a thermostat. Unknown types return null.
     */
    private byte[] extractCommandBytesFromScenarioItem(ScenarioItem item) {

        String key = item.getType();
        byte[] command = null;
        Gson gson;
        switch (key) {
            case "CLASS_SWITCHES_KEY":
                if (item.getCommand() == null) {
                    command = new byte[9];
                    break;
                }
                gson = new Gson();
                ScenarioCommandSwitch switchCommand = gson.fromJson(item.getCommand(), ScenarioCommandSwitch.class);
                command = CommandFactory.makeSwitchControl("xxxyyy", (byte) switchCommand.getSwitchInfo().getSwitchNo(),
                        switchCommand.getSwitchStatus());
                break;
            case "CLASS_DIMMER_KEY":
                if (item.getCommand() == null) {
                    command = new byte[18];
                    break;
                }
                gson = new Gson();
                DimmerInfo dimmerInfo = gson.fromJson(item.getCommand(), DimmerInfo.class);
                command = CommandFactory.makeDimmerControl("xxxyyy", (byte) dimmerInfo.getOutputNo(),
                        dimmerInfo.getOutputValue(), false);
                break;
            case "CLASS_THERMOSTAT_KEY":
                if (item.getCommand() == null) {
                    command = new byte[11];
                    break;
                }
                gson = new Gson();
                ThermostatInfo thermostatInfo = gson.fromJson(item.getCommand(), ThermostatInfo.class);
                command = CommandFactory.makeThermostatControl("xxxyyy", (byte) thermostatInfo.getOutputNo(),
                        thermostatInfo.getOutputMode(), thermostatInfo.getSettTemp(), thermostatInfo.getDiffTemp());
                break;
            case "CLASS_HUMIDITY_KEY":
                if (item.getCommand() == null) {
                    command = new byte[11];
                    break;
                }
                gson = new Gson();
                ThermostatInfo humidityInfo = gson.fromJson(item.getCommand(), ThermostatInfo.class);
                // Humidity items reuse the thermostat builder with the output number fixed at 8
                // instead of a value taken from the item.
                command = CommandFactory.makeThermostatControl("xxxyyy", (byte) 8,
                        humidityInfo.getOutputMode(), humidityInfo.getSettTemp(), humidityInfo.getDiffTemp());
                break;
            case "CLASS_POWER_PLANT_KEY":
                if (item.getCommand() == null) {
                    command = new byte[11];
                    break;
                }
                gson = new Gson();
                PowerPlantInfo powerPlantInfo = gson.fromJson(item.getCommand(), PowerPlantInfo.class);
                // The output number is fixed at 9, the mode enum is sent as its numeric value, and
                // the diff temperature is truncated to an int.
                command = CommandFactory.makePowerPlantControl("xxxyyy", (byte) 9, (byte) powerPlantInfo.getMode().getValue(), 0,
                        (int) powerPlantInfo.getDiffTemp());
                break;
            case "CLASS_CUSTOM_REMOTE_KEY":
            case "CLASS_SWITCH_REMOTE_KEY":
            case "CLASS_TELEVISION_KEY":
                if (item.getCommand() == null) {
                    command = new byte[8];
                    break;
                }
                gson = new Gson();
                IrButton irButton = gson.fromJson(item.getCommand(), IrButton.class);
                command = CommandFactory.makeRemoteControl("xxxyyy", irButton.getButtonValue());
                break;
            case "CLASS_RGB_KEY":
                if (item.getCommand() == null) {
                    command = new byte[18];
                    break;
                }
                gson = new Gson();
                SelectRgbActivity.RgbOutputBean rgbInfo = gson.fromJson(item.getCommand(), SelectRgbActivity.RgbOutputBean.class);
                int inputR, inputG, inputB, inputBrightness;
                // A selected output of 1 takes the first group of colour and brightness fields.
                // Any other value takes the second group.
                if (rgbInfo.getSelectedOutput() == 1) {
                    inputR = rgbInfo.getO1_r1();
                    inputG = rgbInfo.getO2_g1();
                    inputB = rgbInfo.getO3_b1();
                    inputBrightness = rgbInfo.getBrightness1();

                } else {
                    inputR = rgbInfo.getO4_r2();
                    inputG = rgbInfo.getO5_g2();
                    inputB = rgbInfo.getO6_b2();
                    inputBrightness = rgbInfo.getBrightness2();
                }
                command = CommandFactory.makeRgbControl("xxxyyy", (byte) rgbInfo.getSelectedOutput(), false, inputR, inputG, inputB, 101,
                        inputBrightness, false, false);
                break;
            case "CLASS_FAN_COIL_KEY":
                if (item.getCommand() == null) {
                    command = new byte[11];
                    break;
                }
                gson = new Gson();
                FanCoilInfo fanCoilInfo = gson.fromJson(item.getCommand(), FanCoilInfo.class);
                // The output number is shifted by 5 and the set temperature is doubled and
                // truncated. For example, output 1 with 22.5 degrees sends output 6 and value 45,
                // and 22.7 degrees also sends 45.
                command = CommandFactory.makeFanCoilControl("xxxyyy", (byte) (fanCoilInfo.getOutputNo() + 5), fanCoilInfo.getMode(),
                        (int) (fanCoilInfo.getSettTemp() * 2), 0);
                break;
            default:
                //unknown scenario item type
                command = null;
                break;
        }
        return command;
    }

    /**
     * Reads the device serial from the item's JSON, based on its type. Unlike
     * extractCommandBytesFromScenarioItem, a null command is not guarded: Gson returns null for
     * null input and the getter call then throws. Placeholder items must therefore never be passed
     * here. Unknown types return null.
     */
    private static String extractSerialFromScenarioItem(ScenarioItem item) {

        String key = item.getType();
        String serial = null;
        Gson gson;
        switch (key) {
            case "CLASS_SWITCHES_KEY":
                gson = new Gson();
                ScenarioCommandSwitch switchCommand = gson.fromJson(item.getCommand(), ScenarioCommandSwitch.class);
                serial = switchCommand.getSwitchInfo().getDeviceSerial();
                break;
            case "CLASS_DIMMER_KEY":
                gson = new Gson();
                DimmerInfo dimmerInfo = gson.fromJson(item.getCommand(), DimmerInfo.class);
                serial = dimmerInfo.getDeviceSerial();
                break;
            case "CLASS_THERMOSTAT_KEY":
                gson = new Gson();
                ThermostatInfo thermostatInfo = gson.fromJson(item.getCommand(), ThermostatInfo.class);
                serial = thermostatInfo.getDeviceSerial();
                break;
            case "CLASS_HUMIDITY_KEY":
                gson = new Gson();
                ThermostatInfo humidityInfo = gson.fromJson(item.getCommand(), ThermostatInfo.class);
                serial = humidityInfo.getDeviceSerial();
                break;
            case "CLASS_POWER_PLANT_KEY":
                gson = new Gson();
                PowerPlantInfo powerPlantInfo = gson.fromJson(item.getCommand(), PowerPlantInfo.class);
                serial = powerPlantInfo.getDeviceSerial();
                break;
            case "CLASS_CUSTOM_REMOTE_KEY":
            case "CLASS_SWITCH_REMOTE_KEY":
            case "CLASS_TELEVISION_KEY":
                gson = new Gson();
                IrButton irButton = gson.fromJson(item.getCommand(), IrButton.class);
                serial = irButton.getDeviceSerial();
                break;
            case "CLASS_RGB_KEY":
                gson = new Gson();
                SelectRgbActivity.RgbOutputBean rgbInfo = gson.fromJson(item.getCommand(), SelectRgbActivity.RgbOutputBean.class);
                serial = rgbInfo.getDeviceSerial();
                break;
            case "CLASS_FAN_COIL_KEY":
                gson = new Gson();
                FanCoilInfo fanCoilInfo = gson.fromJson(item.getCommand(), FanCoilInfo.class);
                serial = fanCoilInfo.getDeviceSerial();
                break;
            default:
                //unknown scenario item type
                serial = null;
                break;
        }
        return serial;
    }

    //group items by device serial and set delay of each child
    public static Map<String, ArrayList<ScenarioItem>> checkNewScenarioProtocol(ScenarioItem[] arrItems, DataProvider dataProvider) {
        // Worked example with A1 (1000 ms), B1 (500 ms), A2 (2000 ms) on devices A and B. A1 gets
        // 1000 + 500 = 1500. B1 starts a new group with a placeholder of 1000 and gets 500 + 2000
        // = 2500. A2 keeps 2000. The result is A: [1500, 2000] and B: [placeholder 1000, 2500], so
        // B1 still fires 1 s after A1 and A2 fires 1.5 s after A1.
        Map<String, ArrayList<ScenarioItem>> collect = new HashMap<>();
        int elapsed = 0;
        for (int i = 0; i < arrItems.length; i++) {
            // Clones the item so that setDelay changes only the grouped copy. The inner loop and
            // elapsed read the original delays in arrItems, which stay untouched.
            ScenarioItem mainItem = arrItems[i].clone();
            String serial = extractSerialFromScenarioItem(mainItem);
            ArrayList<ScenarioItem> items = collect.get(serial);
            if (items == null) {
                items = new ArrayList<>();
                // The scenario's very first item starts at time zero, so its device needs no
                // leading wait entry.
                if (i != 0) {
                    //placeholder holding the time passed before this device's first command
                    items.add(new ScenarioItem(null, mainItem.getType(), null, elapsed));
                }
                collect.put(serial, items);

            }
            // Extends the item's delay by each following item's delay until that same device
            // appears again. The sum is the gap before this device's next command, or the rest of
            // the scenario if the device never appears again.
            int delay = mainItem.getDelay();
            int j = i + 1;
            while (j < arrItems.length) {
                ScenarioItem nextItem = arrItems[j];
                if (extractSerialFromScenarioItem(nextItem).equals(serial)) {
                    break;
                } else {
                    delay += nextItem.getDelay();
                }
                j++;
            }
            mainItem.setDelay(delay);
            items.add(mainItem);
            // Running total of original delays. It gives the start time of item i + 1, which
            // becomes the next new device's placeholder delay.
            elapsed += arrItems[i].getDelay();
        }

        // Any missing device, firmware version below 10, or group of more than 25 entries
        // (placeholder included) makes the whole result null, so the caller never gets a partly
        // valid grouping.
        for (Map.Entry<String, ArrayList<ScenarioItem>> child : collect.entrySet()) {
            String serial = child.getKey();
            ArrayList<ScenarioItem> items = child.getValue();
            ObrimexDevice device = dataProvider.getHome().getDeviceBySerial(serial);
            if (device == null) return null;
            int firmwareVersion = device.getFirmwareVersion();
            if (firmwareVersion < 10) return null;
            int size = items.size();
            if (size > 25) return null;
        }

        return collect;
    }

    public static Map<String, ArrayList<ScenarioItem>> checkNewScenarioProtocolForZeroDelay(ScenarioItem[] arrItems, DataProvider dataProvider) {
        // Groups the items and computes delays exactly as checkNewScenarioProtocol does. Only the
        // validation differs: firmware versions below 11, and version 15 exactly, are rejected,
        // while the 25-entry limit is the same.
        Map<String, ArrayList<ScenarioItem>> collect = new HashMap<>();
        int elapsed = 0;
        for (int i = 0; i < arrItems.length; i++) {
            ScenarioItem mainItem = arrItems[i].clone();
            String serial = extractSerialFromScenarioItem(mainItem);
            ArrayList<ScenarioItem> items = collect.get(serial);
            if (items == null) {
                items = new ArrayList<>();
                if (i != 0) {
                    items.add(new ScenarioItem(null, mainItem.getType(), null, elapsed));
                }
                collect.put(serial, items);

            }
            int delay = mainItem.getDelay();
            int j = i + 1;
            while (j < arrItems.length) {
                ScenarioItem nextItem = arrItems[j];
                if (extractSerialFromScenarioItem(nextItem).equals(serial)) {
                    break;
                } else {
                    delay += nextItem.getDelay();
                }
                j++;
            }
            mainItem.setDelay(delay);
            items.add(mainItem);
            elapsed += arrItems[i].getDelay();
        }

        for (Map.Entry<String, ArrayList<ScenarioItem>> child : collect.entrySet()) {
            String serial = child.getKey();
            ArrayList<ScenarioItem> items = child.getValue();
            ObrimexDevice device = dataProvider.getHome().getDeviceBySerial(serial);
            if (device == null) return null;
            int firmwareVersion = device.getFirmwareVersion();
            if (firmwareVersion < 11) return null;
            if (firmwareVersion == 15) return null;
            int size = items.size();
            if (size > 25) return null;
        }

        return collect;
    }

    /**
     * Sends one packet per device, holding only that device's grouped items. A device whose first
     * command comes later starts with its placeholder delay, so each device waits on its own
     * clock. Each packet is laid out as scenario number 0, item count, every item's command bytes
     * plus two half-second delay bytes, and the execution count.
     */
    private void sendScenarioListToDevice(Map<String, ArrayList<ScenarioItem>> scenarioCollect, Scenario scenario) {
        ArrayList<Byte> int8Packet;
        for (Map.Entry<String, ArrayList<ScenarioItem>> collection : scenarioCollect.entrySet()) {
            String serial = collection.getKey();
            ArrayList<ScenarioItem> items = collection.getValue();

            int8Packet = new ArrayList<>();
            int8Packet.add((byte) 0);//scenario number
            int8Packet.add((byte) items.size());
            for (ScenarioItem item : items) {
                //extract commands and finally add delay bytes
                byte[] commandArray = extractCommandBytesFromScenarioItem(item);
                for (int i = 7; i < commandArray.length; i++) {
                    int8Packet.add(commandArray[i]);
                }
                //set delay bytes to int8Packet
                short delayInHalfSeconds = (short) ((item.getDelay() * 2) / 1000);
                // High byte first, in half seconds. A placeholder of 1000 ms becomes 2, sent as
                // 0x00, 0x02.
                int8Packet.add((byte) ((delayInHalfSeconds >> 8) & 0xFF));
                int8Packet.add((byte) (delayInHalfSeconds & 0xFF));
            }
            int8Packet.add((byte) scenario.getNumberOfExecutes());
            ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(serial),
                    CommandFactory.makeDirectScenarioListCommand("xxxyyy", int8Packet));

        }
    }


    /**
     * The path used when the devices cannot take a grouped list. doInBackground runs off the main
     * thread, and the progress and finish callbacks show toasts on it.
     */
    private class RunScenarioTask extends AsyncTask<ScenarioItem, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(ScenarioItem... scenarioItems) {
            // Each item is sent first, then the loop sleeps for that item's own delay in
            // milliseconds, so the delay is the wait before the next item. An interrupt only logs
            // the exception and the loop goes on to the next item.
            for (int i = 0; i < scenarioItems.length; i++) {
                String serial = extractSerialFromScenarioItem(scenarioItems[i]);
                ConnectionService.getInstance().send(mDataProvider.getHome().getDeviceBySerial(serial),
                        extractCommandBytesFromScenarioItem(scenarioItems[i]));
                // Reports the zero-based index, so the first command's toast shows 0.
                publishProgress(i);
                try {
                    Thread.sleep(scenarioItems[i].getDelay());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("TAG", "doInBackground: DONE SCENARIO");
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The fragment may be detached by the time the task reports, and getContext is then
            // null, so the toast is skipped.
            if (getContext() != null)
                Toast.makeText(getContext(), "دستور " + values[0] + " ارسال شد", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (getContext() != null)
                Toast.makeText(getContext(), "پایان دستورات سناریو", Toast.LENGTH_SHORT).show();
        }
    }

    private void addScenario(String scenarioTitle, String image, String commands, int numExec) {
        // The new scenario is added through the adapter, which holds the same list as mScenarios,
        // and the home is then saved.
        Scenario item = new Scenario(scenarioTitle, image);
        item.setCommands(commands);
        item.setNumberOfExecutes(numExec);
        mAdapter.addScenario(item);
        mDataProvider.saveHome();
    }

    private void editScenario(String scenarioTitle, String image, String commands, int position, int numExec) {
        // -1 is the default read when the result lacks a position, so a missing position changes
        // nothing.
        if (position < 0) return;
        Scenario item = mScenarios.get(position);
        item.setName(scenarioTitle);
        item.setImage(image);
        item.setCommands(commands);
        item.setNumberOfExecutes(numExec);
        mAdapter.notifyDataSetChanged();
        mDataProvider.saveHome();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add action appears only in admin view. Otherwise the menu stays empty and
        // onOptionsItemSelected never sees item_add.
        if (Settings.isAdminViewEnabled(getContext()))
            inflater.inflate(R.menu.scheduling_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens AddScenarioActivity with no extras. The result comes back under
        // ADD_SCENARIO_REQUEST.
        if (id == R.id.item_add) {
            Intent intent = new Intent(getContext(), AddScenarioActivity.class);
            startActivityForResult(intent, ADD_SCENARIO_REQUEST);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without extras are ignored. data itself is dereferenced
        // without a check once the result code is OK.
        if (resultCode != Activity.RESULT_OK) return;
        Bundle bundle = data.getExtras();
        if (bundle == null) return;
        if (requestCode == ADD_SCENARIO_REQUEST) {
            String title = bundle.getString("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_TITLE");
            String image = bundle.getString("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_IMAGE");
            String commands = bundle.getString("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_COMMANDS");
            int numExec = bundle.getInt("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_NUM_EXEC");
            addScenario(title, image, commands, numExec);
        } else if (requestCode == EDIT_SCENARIO_REQUEST) {
            int position = bundle.getInt("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_POSITION", -1);
            String title = bundle.getString("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_TITLE");
            String image = bundle.getString("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_IMAGE");
            String commands = bundle.getString("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_COMMANDS");
            int numExec = bundle.getInt("ir.obrimex.radkituniversal.activities.EXTRA_SCENARIO_NUM_EXEC");
            editScenario(title, image, commands, position, numExec);
        } else if (requestCode == PICK_ICON_REQUEST) {
            // Falls back to position 0 when the key is absent. The icon name is stored as given,
            // then the home is saved.
            int position = bundle.getInt("SELECTED_ITEM_KEY");
            String icon = bundle.getString("SELECTED_ICON_NAME");
            Scenario scenario = mScenarios.get(position);
            scenario.setIcon(icon);
            mAdapter.notifyItemChanged(position);
            mDataProvider.saveHome();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ir.obrimex.mqtt.data");
        intentFilter.addAction("ir.obrimex.tcp.data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mDataReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(mDataReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() == null) return;
        getActivity().unregisterReceiver(mDataReceiver);
    }

    /**
     * Parses replies for scenario programs. An MQTT frame carries two token bytes, an opcode at
     * index 2 and a status at index 3. A TCP frame has the opcode at 0 and the status at 1. Opcode
     * 0x08 goes to handleStatusCode, 0x0D to handleBusScenarioStatusCode, and anything else is
     * only logged.
     */
    public class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            String serial = intent.getStringExtra("HANDLE_BUNDLE_KEY");
            ObrimexDevice connectedDevice = getDevice(serial);
            // Broadcasts for serials that are not in the home, or without a data array, are
            // dropped before any byte is read.
            if (connectedDevice == null) return;

            byte[] data = intent.getByteArrayExtra("DATA_BUNDLE_KEY");
            if (data == null) return;

            if (action.equals("ir.obrimex.mqtt.data")) {
                // The length checks guarantee the status byte exists, at index 3 for MQTT and
                // index 1 for TCP.
                if (data.length < 4) return;
                // An MQTT frame is accepted only when its first two bytes match the token. TCP
                // frames skip this check.
                if (checkMqttToken(connectedDevice, data, 0)) {
                    if (data[2] == 0x08) {
                        handleStatusCode(connectedDevice, data, 3);
                    } else if (data[2] == 0x0D) {
                        handleBusScenarioStatusCode(connectedDevice, data, 3);
                    }
                }
            } else if (action.equals("ir.obrimex.tcp.data")) {
                if (data.length < 2) return;
                if (data[0] == 0x08) {
                    handleStatusCode(connectedDevice, data, 1);
                } else if (data[0] == 0x0D) {
                    handleBusScenarioStatusCode(connectedDevice, data, 1);
                }
            }
            Log.i(TAG, "onReceive data: " + " action: " + intent.getAction());
        }

        //compares the received header with bytes 4 and 5 of the device (or bus master) token
        private boolean checkMqttToken(final ObrimexDevice connectedDevice, byte[] data, int refByteIndex) {
            byte tk1;
            byte tk2;
            // The token string must give at least six bytes in the platform default charset. A bus
            // device is checked against its bus master's token, and the master must exist in the
            // home.
            byte[] arrToken = connectedDevice.getInternetToken().getBytes();

            if (connectedDevice.getConnectionType().equals(ObrimexDeviceConnectionType.BUS)) {
                ObrimexDevice master = mDataProvider.getHome().getDeviceBySerial(connectedDevice.getBusMasterDeviceSerial());
                arrToken = master.getInternetToken().getBytes();
            }

            tk1 = arrToken[4];
            tk2 = arrToken[5];
            return (data[refByteIndex] == tk1 && data[refByteIndex + 1] == tk2);
        }

        private ObrimexDevice getDevice(String serial) {
            return mDataProvider.getHome().getDeviceBySerial(serial);
        }

        /**
         * Status 0 means the device received the scenario, and the toast names its serial.
         * Otherwise, with flag 0, the value is shown directly up to 4, minus 4 from 5 to 16, and
         * minus 16 from 17 upward: 7 shows 3 and 20 shows 4. With flag 1, the learn dialog is
         * closed and the raw value is shown.
         */
        private void handleStatusCode(final ObrimexDevice connectedDevice, byte[] data, int index) {
            String inputStr = "به ";
            if (data[index] == 0x00) {
                Toast.makeText(getContext(), "دستگاه " + connectedDevice.getSerialNumber() + " سناریو را دریافت کرد", Toast.LENGTH_LONG).show();
                return;
            } else {
                if (mExternalScenarioFlag == 0) {
                    if (data[index] <= 4) {
                        inputStr = "به سناریو خارجی " + data[index];
                    } else if (data[index] >= 5 && data[index] <= 16) {
                        inputStr = "به ورودی " + (data[index] - 4);
                    } else if (data[index] >= 17) {
                        inputStr = "به ریموت " + (data[index] - 16);
                    }
                } else if (mExternalScenarioFlag == 1) {
                    // This relies on the remote program having set mLearnDialog, which happens in
                    // the same main-thread callback that sets the flag.
                    mLearnDialog.dismiss();
                    inputStr = "به سناریو خارجی " + data[index];
                }
            }
            inputStr += " اختصاص یافت";
            Toast.makeText(getContext(), inputStr, Toast.LENGTH_LONG).show();
        }

        /**
         * There is no separate zero case here, so 0 falls into the first range and is shown as-is.
         * The ranges are the same as in handleStatusCode, with different wording and a bus suffix.
         * Flag 1 closes the learn dialog opened for a UniversalRemote target.
         */
        private void handleBusScenarioStatusCode(final ObrimexDevice connectedDevice, byte[] data, int index) {
            String inputStr = "به ";
            if (mBusScenarioFlag == 0) {

                if (data[index] <= 4) {
                    inputStr = "به سناریو " + data[index];
                } else if (data[index] >= 5 && data[index] <= 16) {
                    inputStr = "به ورودی " + (data[index] - 4);
                } else if (data[index] >= 17) {
                    inputStr = "به ریموت " + (data[index] - 16);
                }
            } else if (mBusScenarioFlag == 1) {
                mLearnDialog.dismiss();
                inputStr = "به سناریو خارجی " + data[index];
            }

            inputStr += " تحت باس اختصاص یافت";
            Toast.makeText(getContext(), inputStr, Toast.LENGTH_LONG).show();
        }


    }


}
