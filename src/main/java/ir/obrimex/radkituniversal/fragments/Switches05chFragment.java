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
public class Switches05chFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    ChooseSwitchViewAdapter mAdapter;
    /**
     * The value is passed straight through as the adapter's second argument.
     */
    private boolean mSingleSelect = false;

    /**
     * After framework recreation this constructor runs, leaving mSingleSelect false.
     */
    public Switches05chFragment() {
        // Required empty public constructor
    }

    /**
     * Single Select = true, Multiple Select = false
     */
    public Switches05chFragment(boolean singleSelect) {
        // This is the only panel where the caller controls the adapter's second argument.
        mSingleSelect = singleSelect;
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
        // Assigns the adapter used by the getters.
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

        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The entries come from the Thermostat device type.
        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.Thermostat);

        for (SwitchInfo switchInfo : switchList) {
            // Every entry starts with an UNKNOWN status.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The third argument is always false here, whatever mSingleSelect is.
        mAdapter = new ChooseSwitchViewAdapter(switchList, mSingleSelect, false);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Switch numbers chosen in the adapter.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        // This always returns null for this panel.
        return null;
    }

}
