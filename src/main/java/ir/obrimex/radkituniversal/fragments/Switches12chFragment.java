/*
 * Shows the standard switches of the RelayBox12Channel device type in a four-column grid and
 * reports the selection to the add-switches screen. onCreateView inflates the shared layout and
 * runs setupRecyclerView. That method resets each status to UNKNOWN and creates the adapter. Both
 * ChooseSwitchPanel getters delegate to that adapter, so they need the view to exist first.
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
public class Switches12chFragment extends Fragment implements
                                AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    private ChooseSwitchViewAdapter mAdapter;
    /**
     * Given to the adapter as its third flag and set only by the one-argument constructor. Because
     * it is not saved in the fragment arguments, a recreated instance falls back to false.
     */
    private boolean mSelectWithStatus = false;


    public Switches12chFragment() {
        // Required empty public constructor
    }

    // Constructor with Parameter
    public Switches12chFragment(boolean selectWithStatus) {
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
        // This call is the only one that assigns mAdapter, which both getters read.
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

        // Four columns, where the other relay-box panels use two; twelve entries would fill three
        // rows of four.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RelayBox12Channel);

        for (SwitchInfo switchInfo : switchList) {
            // Makes every entry start as UNKNOWN, whatever status the provider set.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The second flag is false, as in the other relay-box panels; the third comes from the
        // constructor.
        mAdapter = new ChooseSwitchViewAdapter(switchList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // mAdapter is null until onCreateView has run, so this works only afterwards.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }

}
