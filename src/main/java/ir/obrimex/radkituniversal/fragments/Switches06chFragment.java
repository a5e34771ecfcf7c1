/*
 * Shows the standard switch list of the RelayBox06Channel device type in a two-column grid and
 * lets the add-switches screen read the selection through ChooseSwitchPanel. onCreateView inflates
 * the shared layout and calls setupRecyclerView. That method loads the list, marks every entry
 * UNKNOWN and builds the adapter that owns the selection, which both getters simply return.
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
public class Switches06chFragment extends Fragment implements
                                        AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    private ChooseSwitchViewAdapter mAdapter;
    /**
     * Forwarded to the adapter as its third flag and false by default. It is held only in this
     * field, not in the fragment arguments, so an instance the system recreates through the empty
     * constructor loses it and gets false.
     */
    private boolean mSelectWithStatus = false;


    public Switches06chFragment() {
        // Required empty public constructor
    }

    // Constructor with Parameter
    public Switches06chFragment(boolean selectWithStatus) {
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
        // This is where mAdapter gets assigned, so the getters need this call to have happened.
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

        // Two columns; for example, six entries would fill three rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RelayBox06Channel);

        for (SwitchInfo switchInfo : switchList) {
            // Overwrites any status from the provider so that every entry starts as UNKNOWN.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The second flag stays false, and mSelectWithStatus controls the third.
        mAdapter = new ChooseSwitchViewAdapter(switchList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Depends on the view having been created, as mAdapter is null before that.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }

}
