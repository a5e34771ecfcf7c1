/*
 * Shows the standard input list for the Dimmer device type as a two-column selectable grid, and
 * answers AddSwitchesActivity's ChooseSwitchPanel queries by passing them to the adapter. The
 * adapter is created only in onCreateView, so both getSelected methods need the view to have been
 * built first.
 */
package ir.obrimex.radkituniversal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.activities.AddSwitchesActivity;
import ir.obrimex.radkituniversal.adapters.ChooseSwitchViewAdapter;
import ir.obrimex.radkituniversal.model.ObrimexDeviceType;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.utils.Constants;

import java.util.List;

public class Inputs4chFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {
    private ChooseSwitchViewAdapter mAdapter;
    /**
     * Handed to the adapter as its third argument. It stays false when the no-arg constructor is
     * used.
     */
    private boolean mSelectWithStatus = false;

    public Inputs4chFragment(){}

    public Inputs4chFragment(boolean useStatus) {
        mSelectWithStatus = useStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_switches_list, container, false);
        setupRecyclerView(rootView);
        return rootView;
    }

    private void setupRecyclerView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_switch_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        final List<SwitchInfo> switchList =
                Constants.SwitchListProvider.getStandardInputsList(ObrimexDeviceType.Dimmer);
        // Every entry is reset to UNKNOWN before display, so the grid starts with no known status
        // for any input.
        for (SwitchInfo info : switchList)
            info.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        mAdapter = new ChooseSwitchViewAdapter(switchList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public List<Integer> getSelectedSwitches() {
        // Delegates to the adapter, so this needs onCreateView to have run. Before that mAdapter
        // is null.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }
}
