/*
 * Supplies a selection grid of inputs for the device type RelayBox12Channel_Black_3 on the
 * switch-choosing screen. It builds the standard input list for that type, sets every entry's
 * status to UNKNOWN and hands the list to the selection adapter. The hosting screen then reads the
 * choice through the two ChooseSwitchPanel getters, which forward to that adapter. The constructor
 * flag decides whether the adapter selects with a status too.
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

public class Inputs12chFragment extends Fragment implements AddSwitchesActivity.ChooseSwitchPanel {

    /**
     * Set only by the constructors; a fragment recreated by the system uses the no-argument
     * constructor and so returns to false.
     */
    private boolean mSelectWithStatus;
    private ChooseSwitchViewAdapter mAdapter;

    public Inputs12chFragment() {
        mSelectWithStatus = false;
    }

    public Inputs12chFragment(boolean selectWithStatus) {
        mSelectWithStatus = selectWithStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switches_list, container, false);
        setupRecyclerView(view);
        return view;
    }

    private void setupRecyclerView(View v) {
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_switch_list);
        recyclerView.setHasFixedSize(true);
        // Always four columns, whatever the orientation.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        List<SwitchInfo> switchInfoList = Constants.SwitchListProvider.getStandardInputsList(ObrimexDeviceType.RelayBox12Channel_Black_3);
        // Every entry is reset to UNKNOWN before display, so no earlier status carries into the
        // selection.
        for(SwitchInfo switchInfo : switchInfoList) {
            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
        }
        // mSelectWithStatus is forwarded as the adapter's last argument.
        mAdapter = new ChooseSwitchViewAdapter(switchInfoList, false, mSelectWithStatus);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public List<Integer> getSelectedSwitches() {
        return mAdapter.getSelectedSwitches();
    }

    @Override
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        return mAdapter.getSelectedSwitchesWithStatus();
    }
}
