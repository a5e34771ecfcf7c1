/*
 * Presents the standard switches of the RelayBox01Channel device type in a two-column grid for the
 * add-switches screen. onCreateView inflates the shared layout and runs setupRecyclerView, which
 * fetches the list, marks each entry UNKNOWN and creates the adapter. The two ChooseSwitchPanel
 * getters read the current selection from that adapter.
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
public class Switches01chFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    private ChooseSwitchViewAdapter mAdapter;
    /**
     * Becomes the adapter's third constructor flag and is false unless the one-argument
     * constructor is used. It is not saved in the fragment arguments, so a system-recreated
     * instance starts with false.
     */
    private boolean mSelectWithStatus = false;


    public Switches01chFragment() {
        // Required empty public constructor
    }

    // Constructor with Parameter
    public Switches01chFragment(boolean selectWithStatus) {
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
        // mAdapter is assigned only inside this call, so it must complete before either getter
        // runs.
        setupRecyclerView(view);
        return view;
    }

    /**
     * Initialize recycler view and related objects
     */
    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_switch_list);

        // To achieve a performance benefit
        // there is no need to change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Lays the entries out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RelayBox01Channel);

        for (SwitchInfo switchInfo : switchList) {
            // Clears any status the provider may carry, so the adapter starts with all entries at
            // UNKNOWN.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The second flag is always false for this panel; the third follows mSelectWithStatus.
        mAdapter = new ChooseSwitchViewAdapter(switchList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Needs the view to exist first, because mAdapter is null until onCreateView has run.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }

}
