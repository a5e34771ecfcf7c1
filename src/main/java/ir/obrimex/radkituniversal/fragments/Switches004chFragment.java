/*
 * Shows the standard switch list for the RelayBox04Channel device type as a two-column grid, and
 * reports the user's picks to the add-switches screen through ChooseSwitchPanel. onCreateView
 * inflates the shared list layout and calls setupRecyclerView. That method resets every status and
 * builds the adapter that keeps the selection. Both getters only delegate to that adapter.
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

public class Switches004chFragment extends Fragment implements
                        AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    private ChooseSwitchViewAdapter mAdapter;
    /**
     * Passed to the adapter as its third flag and set only by the one-argument constructor. It
     * lives in this field, not in the fragment arguments, so a fragment the system recreates
     * through the empty constructor gets false.
     */
    private boolean mSelectWithStatus = false;


    public Switches004chFragment() {
        // Required empty public constructor
    }

    // Constructor with Parameter
    public Switches004chFragment(boolean selectWithStatus) {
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
        // This is the only path that assigns mAdapter, so the getters depend on it having run.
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

        // Two columns, so entries fill rows two at a time; for example, a fifth entry starts the
        // third row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        List<SwitchInfo> switchList = Constants.SwitchListProvider.getStandardSwitchList(ObrimexDeviceType.RelayBox04Channel);

        for (SwitchInfo switchInfo : switchList) {
            // Every entry reaches the adapter as UNKNOWN, whatever status the provider returned.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // The second flag is fixed at false, while the constructor's value decides the third.
        mAdapter = new ChooseSwitchViewAdapter(switchList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Valid only after onCreateView; before that, mAdapter is still null.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }

}
