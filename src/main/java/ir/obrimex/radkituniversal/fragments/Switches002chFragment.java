/*
 * Shows the standard switch list for the two-channel relay box in a two-column grid so the user
 * can pick switches, and hands the picks back through the ChooseSwitchPanel methods declared by
 * AddSwitchesActivity. Each entry's status is reset to UNKNOWN before the list reaches
 * ChooseSwitchViewAdapter, which also receives the selectWithStatus flag given to the constructor.
 */
package ir.obrimex.radkituniversal.fragments;

import android.annotation.SuppressLint;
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

public class Switches002chFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {
    private ChooseSwitchViewAdapter mAdapter;
    private boolean mSelectWithStatus = false;
    public Switches002chFragment() {
    }

    /**
     * The flag is a plain field, not a fragment argument, so it is false whenever the no-argument
     * constructor is used, including when the system recreates the fragment.
     */
    public Switches002chFragment(boolean selectWithStatus) {
        mSelectWithStatus = selectWithStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View rootView = inflater.inflate(R.layout.fragment_switches_list, container, false);
        setupRecyclerView(rootView);

        return rootView;
    }

    private void setupRecyclerView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_switch_list);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        List<SwitchInfo> standardSwitches = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RelayBox02Channel);
        // Clears any status the shared list entries carry, so every entry starts as UNKNOWN.
        for(SwitchInfo info: standardSwitches){
            info.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }
        mAdapter = new ChooseSwitchViewAdapter(standardSwitches, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Delegates to the adapter, so onCreateView must already have run.
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus(){
        return mAdapter.getSelectedSwitchesWithStatus();
    }
}
