/*
 * Lists the standard switches for the RGB device type in a two-column grid and exposes the user's
 * selection to the add-switches screen. onCreateView inflates the layout and calls
 * setupRecyclerView, which resets every status to UNKNOWN and creates the adapter with fixed
 * flags. Only getSelectedSwitches reads that adapter; the status-aware getter returns null.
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
public class Switches02chFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    ChooseSwitchViewAdapter mAdapter;

    /**
     * The only constructor, so the adapter flags cannot be set from outside this class.
     */
    public Switches02chFragment() {
        // Required empty public constructor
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
        setupRecyclerView(view);
        return view;
    }

    /**
     * Called once from onCreateView and the only place mAdapter is assigned; it sets up the grid,
     * resets the statuses and attaches the adapter.
     */
    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_switch_list);

        // To achieve a performance benefit
        // there is no need to change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The entries come from the shared provider, keyed by the RGB device type.
        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RGB);

        for (SwitchInfo switchInfo : switchList) {
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The second flag is true and the third false, whereas the relay-box fragments pass false
        // and their own selectWithStatus value.
        mAdapter = new ChooseSwitchViewAdapter(switchList, true, false);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Valid only after onCreateView, since mAdapter is null until then.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        // Always null here, so callers must rely on getSelectedSwitches or check the result for
        // null.
        return null;
    }

}
