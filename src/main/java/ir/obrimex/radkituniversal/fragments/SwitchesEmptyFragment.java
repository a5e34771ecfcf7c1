/*
 * Inflates the shared switch-list layout and returns it as is from onCreateView. It implements
 * ChooseSwitchPanel by delegating both getters to mAdapter. mAdapter is assigned only in
 * setupRecyclerView, which loads the RelayBox06Channel list into a two-column grid with statuses
 * reset to UNKNOWN. Both getters therefore depend on that method having run.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class SwitchesEmptyFragment extends Fragment implements
                                AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    private ChooseSwitchViewAdapter mAdapter;
    /**
     * Meant as the adapter's third flag and false unless the one-argument constructor sets it. It
     * is not kept in the fragment arguments.
     */
    private boolean mSelectWithStatus = false;


    public SwitchesEmptyFragment() {
        // Required empty public constructor
    }

    // Constructor with Parameter
    public SwitchesEmptyFragment(boolean selectWithStatus) {
        mSelectWithStatus = selectWithStatus;
    }

    /**
     * Override inherited methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_switches_list, container, false);

        return view;
    }

    /**
     * Initialize recycler view and related objects
     */
    private void setupRecyclerView(View view) {
        // Looks up the grid in the view passed in, so that view must come from the
        // fragment_switches_list layout.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_switch_list);

        // To achieve a performance benefit
        // there is no need to change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Uses the same device type as the six-channel panel.
        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RelayBox06Channel);

        for (SwitchInfo switchInfo : switchList) {
            // Every entry is set to UNKNOWN before the adapter is built.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The second flag is false and the third is mSelectWithStatus; this is the only assignment
        // of mAdapter.
        mAdapter = new ChooseSwitchViewAdapter(switchList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Reads mAdapter, which holds a value only after setupRecyclerView has run.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }

}
