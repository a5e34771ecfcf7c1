/*
 * Builds a fixed list of four switch entries in code rather than asking the shared provider, and
 * shows them in a two-column grid for the add-switches screen. onCreateView inflates the layout
 * and calls setupRecyclerView, which creates the entries, resets their statuses and attaches the
 * adapter. getSelectedSwitches reads the selection from that adapter, and the status variant
 * always returns null.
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
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;

import java.util.ArrayList;
import java.util.List;

public class Switches04chSwRemoteFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {

    // Member variables
    ChooseSwitchViewAdapter mAdapter;

    public Switches04chSwRemoteFragment() {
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
     * Initialize recycler view and related objects
     */
    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_switch_list);

        // To achieve a performance benefit
        // there is no need to change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The list is built fresh on each setup, so each new view starts from the same four
        // entries.
        List<SwitchInfo> switchList = new ArrayList<>();
        // Add fixed switch entries
        switchList.add(new SwitchInfo(1, "عمومی", ""));
        // Ids run 1 to 4 in the order they are added. The last three labels share a prefix whose
        // suffix is the id minus one; for example, id 3 gets TC2-2.
        switchList.add(new SwitchInfo(2, "TC2-1", ""));
        switchList.add(new SwitchInfo(3, "TC2-2", ""));
        switchList.add(new SwitchInfo(4, "TC2-3", ""));

        for (SwitchInfo switchInfo : switchList) {
            // Forces UNKNOWN on every entry, whatever status the new objects were created with.
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }

        // Same fixed flags as the RGB panel: the second is true and the third is false.
        mAdapter = new ChooseSwitchViewAdapter(switchList, true, false);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Override inherited methods
     */
    @Override
    public List<Integer> getSelectedSwitches() {
        // Returns the selection as integers from the adapter; it requires onCreateView to have run
        // first.
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        // Always null, so callers must use getSelectedSwitches for this panel.
        return null;
    }

}
