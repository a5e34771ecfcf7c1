/*
 * Shows one room's appliances in a grid and routes actions on them: a tap opens the control screen
 * matching the appliance's class, edit opens a rename prompt, and remove drops the item and saves.
 * The owner must call setAppliances before the fragment is created, since onCreate only
 * substitutes an empty list when none was given, and the list object is passed straight to the
 * adapter. The room index and the tapped position travel as intent extras to the control activity.
 * Rename and remove both finish by calling saveHome on the shared DataProvider instance.
 */
package ir.obrimex.radkituniversal.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.ControlCameraActivity;
import ir.obrimex.radkituniversal.activities.ControlCustomRemote;
import ir.obrimex.radkituniversal.activities.ControlDimmerActivity;
import ir.obrimex.radkituniversal.activities.ControlFanCoilActivity;
import ir.obrimex.radkituniversal.activities.ControlHumidityActivity;
import ir.obrimex.radkituniversal.activities.ControlInputsActivity;
import ir.obrimex.radkituniversal.activities.ControlPowerPlantActivity;
import ir.obrimex.radkituniversal.activities.ControlRgbActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchRemoteActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchScenarioActivity;
import ir.obrimex.radkituniversal.activities.ControlSwitchesActivity;
import ir.obrimex.radkituniversal.activities.ControlThermostatActivity;
import ir.obrimex.radkituniversal.activities.ControlTvActivity;
import ir.obrimex.radkituniversal.adapters.ApplianceViewAdapter;
import ir.obrimex.radkituniversal.data.DataProvider;
import ir.obrimex.radkituniversal.dialogs.SimpleTextDialog;
import ir.obrimex.radkituniversal.model.appliances.Appliance;
import ir.obrimex.radkituniversal.model.appliances.Camera;
import ir.obrimex.radkituniversal.model.appliances.CustomRemote;
import ir.obrimex.radkituniversal.model.appliances.Dimmer;
import ir.obrimex.radkituniversal.model.appliances.FanCoil;
import ir.obrimex.radkituniversal.model.appliances.Humidity;
import ir.obrimex.radkituniversal.model.appliances.Inputs;
import ir.obrimex.radkituniversal.model.appliances.PowerPlant;
import ir.obrimex.radkituniversal.model.appliances.Rgb;
import ir.obrimex.radkituniversal.model.appliances.SwitchRemote;
import ir.obrimex.radkituniversal.model.appliances.SwitchScenario;
import ir.obrimex.radkituniversal.model.appliances.Switches;
import ir.obrimex.radkituniversal.model.appliances.Television;
import ir.obrimex.radkituniversal.model.appliances.Thermostat;

import java.util.ArrayList;
import java.util.List;

public class AppliancesFragment extends Fragment {

    private static final String TAG = "AppliancesFragment";

    /**
     * Room index passed on to control screens; it stays 0 if setAppliances is never called.
     */
    private int mRoomIndex;
    private List<Appliance> mAppliances;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ApplianceViewAdapter mAdapter;

    public AppliancesFragment() {
        // Required empty public constructor
    }

    /**
     * Both values live only in fields, not in the fragment arguments, so a fragment recreated by
     * the system loses them and onCreate falls back to an empty list.
     */
    public void setAppliances(int roomIndex, List<Appliance> appliances) {
        mAppliances = appliances;
        mRoomIndex = roomIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the adapter from receiving a null list when no appliances were set.
        if (mAppliances == null) {
            mAppliances = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appliances, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_appliances);
        mRecyclerView.setHasFixedSize(true);

        // Four columns in landscape, three otherwise; for example, seven appliances fill three
        // rows in portrait (3+3+1) and two in landscape (4+3).
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mLayoutManager = new GridLayoutManager(getContext(), 4);
        else
            mLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter reports tap, edit and remove through the ApplianceManipulation instance
        // created here.
        mAdapter = new ApplianceViewAdapter(getContext(), mAppliances, new ApplianceManipulation());
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * The prompt opens empty rather than showing the current name. A blank or whitespace-only
     * entry is ignored, leaving the name unchanged; otherwise the trimmed name is set, the home is
     * saved and only the row at pos is redrawn.
     */
    private void renameApplianceDialog(final Appliance appliance, final int pos) {
        SimpleTextDialog dialog = SimpleTextDialog.newInstance("", getString(R.string.dialog_title_appliance_name));
        dialog.setDialogListener(new SimpleTextDialog.SimpleDialogListener() {
            @Override
            public void onDialogPositiveClick(SimpleTextDialog dialog) {
                // Never null here, because the dialog was created with an empty text and OK stores
                // the field's content.
                String name = dialog.getText().trim();
                if (name.isEmpty()) {
                    return;
                }
                appliance.setName(name);
                DataProvider.getInstance(getContext()).saveHome();
                mAdapter.notifyItemChanged(pos);
            }

            @Override
            public void onDialogNegativeClick(SimpleTextDialog dialog) {

            }
        });
        // The prompt is shown only while a fragment manager is available.
        if (getFragmentManager() != null)
            dialog.show(getParentFragmentManager(), "AppliancesFragment");
    }

    /**
     * Receives item callbacks from the adapter; each method gets the appliance and its adapter
     * position.
     */
    public class ApplianceManipulation implements ApplianceViewAdapter.ApplianceManipulationListener {

        @Override
        public void onClick(Appliance appliance, int pos) {
            // The first matching instanceof wins, so the order of the tests decides which screen
            // opens; a type with no match leaves intent null and the tap does nothing.
            Intent intent = null;
            if (appliance instanceof Switches) {
                intent = new Intent(getContext(), ControlSwitchesActivity.class);
            } else if (appliance instanceof SwitchScenario) {
                intent = new Intent(getContext(), ControlSwitchScenarioActivity.class);
            } else if (appliance instanceof Thermostat) {
                intent = new Intent(getContext(), ControlThermostatActivity.class);
            } else if (appliance instanceof FanCoil) {
                intent = new Intent(getContext(), ControlFanCoilActivity.class);
            } else if (appliance instanceof Humidity) {
                intent = new Intent(getContext(), ControlHumidityActivity.class);
            } else if (appliance instanceof PowerPlant) {
                intent = new Intent(getContext(), ControlPowerPlantActivity.class);
            } else if (appliance instanceof Dimmer) {
                intent = new Intent(getContext(), ControlDimmerActivity.class);
            } else if (appliance instanceof Rgb) {
                intent = new Intent(getContext(), ControlRgbActivity.class);
            } else if (appliance instanceof Television) {
                intent = new Intent(getContext(), ControlTvActivity.class);
            } else if (appliance instanceof CustomRemote) {
                intent = new Intent(getContext(), ControlCustomRemote.class);
            } else if (appliance instanceof SwitchRemote) {
                intent = new Intent(getContext(), ControlSwitchRemoteActivity.class);
            } else if (appliance instanceof Camera) {
                intent = new Intent(getContext(), ControlCameraActivity.class);
            } else if (appliance instanceof Inputs) {
                intent = new Intent(getContext(), ControlInputsActivity.class);
            }

            if (intent != null) {
                // The control activity gets two indexes: mRoomIndex for the room and pos, the
                // adapter position, for the appliance within it.
                intent.putExtra("ir.obrimex.radkituniversal.activities.ROOM_INDEX_BUNDLE_KEY", mRoomIndex);
                intent.putExtra("ir.obrimex.radkituniversal.activities.APPLIANCE_INDEX_BUNDLE_KEY", pos);
                getContext().startActivity(intent);
            }
        }

        @Override
        public void onEdit(Appliance appliance, int pos) {
            renameApplianceDialog(appliance, pos);
        }

        @Override
        public void onRemove(Appliance appliance, int pos) {
            // The adapter, which was given mAppliances, removes the entry at pos before saveHome
            // is called, so the save runs after the removal.
            mAdapter.removeAppliance(pos);
            DataProvider.getInstance(getContext()).saveHome();
        }

    }
}
