/*
 * Lets the user pick switches from a list, each row drawn as a toggle whose background shows its
 * SwitchInfo status. The constructor wraps every SwitchInfo in a SwitchBean that starts
 * unselected. A tap changes the bean's selection and the SwitchInfo's status in place, then
 * rebinds the rows it touched; the caller reads the result through getSelectedSwitches or
 * getSelectedSwitchesWithStatus. Two flags set at construction shape a tap: single-select clears
 * the other selections, and select-with-status cycles through ON and OFF instead of marking
 * PENDING. The SwitchInfo objects are the caller's own, so their statuses change in the caller's
 * list too.
 */
package ir.obrimex.radkituniversal.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;

import java.util.ArrayList;
import java.util.List;

public class ChooseSwitchViewAdapter extends RecyclerView.Adapter<ChooseSwitchViewAdapter.ViewHolder> {

    /**
     * Holds one bean per switch, in the order of the constructor's list; indexes here are the
     * adapter positions.
     */
    private List<SwitchBean> mSwitchBeans = new ArrayList<>();

    private boolean mSingleSelect;
    /**
     * Stays false unless the three-argument constructor sets it, so the one-argument constructor
     * gives multi-select with PENDING marking.
     */
    private boolean mSelectWithStatus;
    private int mContainerHeight;

    public ChooseSwitchViewAdapter(List<SwitchInfo> switchInfoList) {
        for (SwitchInfo switchInfo : switchInfoList) {
            mSwitchBeans.add(new SwitchBean(switchInfo, false));
        }
        mSingleSelect = false;
    }

    public ChooseSwitchViewAdapter(List<SwitchInfo> switchInfoList, boolean singleSelect, boolean selectWithStatus) {
        this(switchInfoList);
        mSingleSelect = singleSelect;
        mSelectWithStatus = selectWithStatus;
    }

    /**
     * Collects the switch numbers of selected beans in list order; an empty result means nothing
     * is selected.
     */
    public List<Integer> getSelectedSwitches() {
        List<Integer> result = new ArrayList<>();
        for (SwitchBean switchBean : mSwitchBeans) {
            if (switchBean.isSelected) {
                result.add(switchBean.getSwitchInfo().getSwitchNo());
            }
        }

        return result;
    }

    /**
     * Returns the SwitchInfo objects themselves, each with the status its taps gave it: ON or OFF
     * in select-with-status mode, PENDING otherwise.
     */
    public List<SwitchInfo> getSelectedSwitchesWithStatus() {
        List<SwitchInfo> result = new ArrayList<>();
        for (SwitchBean switchBean : mSwitchBeans) {
            if (switchBean.isSelected) {
                result.add(switchBean.getSwitchInfo());
            }
        }

        return result;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_switches,
                viewGroup, false);
        // The parent's measured height is stored here for the holder constructor below, which
        // reads it to size each row. It must be set before `new ViewHolder`; if the parent is not
        // measured yet, the height is 0 and rows get zero height. It is taken once, so a row made
        // later (a ticked row is made anew) keeps the height of the others if the parent resized.
        if (mContainerHeight == 0) mContainerHeight = viewGroup.getMeasuredHeight();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        final SwitchInfo switchInfo;
        switchInfo = mSwitchBeans.get(i).getSwitchInfo();
        viewHolder.textViewTitle.setText(switchInfo.getSwitchName());

        // The green, red, gray and blue backgrounds show ON, OFF, UNKNOWN and PENDING; this colour
        // is the row's only visible sign of selection.
        switch (switchInfo.getSwitchStatus()) {
            case ON:
                viewHolder.imageViewSwitchBack.setImageResource(R.drawable.switch_back_green);
                break;
            case OFF:
                viewHolder.imageViewSwitchBack.setImageResource(R.drawable.switch_back_red);
                break;
            case UNKNOWN:
                viewHolder.imageViewSwitchBack.setImageResource(R.drawable.switch_back_gray);
                break;
            case PENDING:
                viewHolder.imageViewSwitchBack.setImageResource(R.drawable.switch_back_blue);
                break;
        }

        // Draws the pressed state by hand: the pushed image on touch-down, and the normal one on
        // release or cancel. Returning true on ACTION_DOWN makes the view receive the rest of the
        // gesture. The click is fired only on release, and only when isInsideView accepts the
        // release event.
        viewHolder.imageViewSwitchToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        viewHolder.imageViewSwitchToggle.setImageResource(R.drawable.switch_toggle_pushed);
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        viewHolder.imageViewSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        return true;

                    case MotionEvent.ACTION_UP:
                        viewHolder.imageViewSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        if (SwitchRemoteControlViewAdapter.isInsideView(v, event))
                            viewHolder.imageViewSwitchToggle.performClick();
                        return true;
                }
                return false;
            }
        });

        viewHolder.imageViewSwitchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();

                // In single-select mode each other selected row is unselected and reset to
                // UNKNOWN, then rebound so it turns gray; unselected rows are left alone.
                if (mSingleSelect) {
                    for (int j = 0; j < mSwitchBeans.size(); j++) {
                        if (j != position) {
                            if (mSwitchBeans.get(j).isSelected()) {
                                mSwitchBeans.get(j).setSelected(false);
                                mSwitchBeans.get(j).getSwitchInfo().setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                                notifyItemChanged(j);
                            }
                        }
                    }
                }

                SwitchInfo switchInfo = mSwitchBeans.get(position).getSwitchInfo();
                // For example, a row at UNKNOWN becomes ON and selected, a second tap makes it OFF
                // and still selected, and a third returns it to UNKNOWN and unselected. A PENDING
                // row matches no case and keeps its state.
                if (mSelectWithStatus) {
                    switch (switchInfo.getSwitchStatus()) {
                        case OFF:
                            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                            mSwitchBeans.get(position).setSelected(false);
                            break;

                        case ON:
                            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
                            mSwitchBeans.get(position).setSelected(true);
                            break;

                        case UNKNOWN:
                            switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
                            mSwitchBeans.get(position).setSelected(true);
                            break;
                    }
                } else {
                    // Without status, a tap toggles between PENDING (selected) and UNKNOWN
                    // (unselected); any other status, ON or OFF included, becomes PENDING.
                    if (switchInfo.getSwitchStatus() != SwitchInfo.SwitchStatus.PENDING) {
                        switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.PENDING);
                        mSwitchBeans.get(position).setSelected(true);
                    } else {
                        switchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                        mSwitchBeans.get(position).setSelected(false);
                    }
                }

                // Rebinds the tapped row so its background matches the new status.
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSwitchBeans.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewSwitchBack;
        ImageView imageViewSwitchToggle;
        TextView textViewTitle;
        RelativeLayout parentLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewSwitchBack = itemView.findViewById(R.id.image_switch_background);
            imageViewSwitchToggle = itemView.findViewById(R.id.image_switch_toggle);
            textViewTitle = itemView.findViewById(R.id.text_title);
            parentLayout = itemView.findViewById(R.id.parent_layout);

            // The container height is divided so that four full rows and half of a fifth fit: a
            // 900 px container gives 200 px rows. The cast truncates, so a 1000 px container gives
            // 222 px rows.
            int heightPer4Switch = (int) (mContainerHeight / 4.5);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    heightPer4Switch
            );
            layoutParams.setMargins(1, 1, 1, 1);
            parentLayout.setLayoutParams(layoutParams);
        }
    }

    public class SwitchBean {
        private SwitchInfo switchInfo;
        private boolean isSelected;

        SwitchBean(SwitchInfo switchInfo, boolean selected) {
            this.switchInfo = switchInfo;
            isSelected = selected;
        }

        public SwitchInfo getSwitchInfo() {
            return switchInfo;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }
}
