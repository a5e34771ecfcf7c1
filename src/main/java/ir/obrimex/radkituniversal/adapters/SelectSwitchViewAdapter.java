/*
 * Shows a list of switches in a RecyclerView where tapping a switch's icon selects that row and
 * toggles its status. The constructor wraps each SwitchInfo in a SwitchBean that carries a
 * selection flag, and every bean starts unselected. onBindViewHolder draws the icon, name and
 * status dot from the SwitchInfo. The icon's listeners change the beans and SwitchInfo objects in
 * place and call notifyItemChanged so the affected rows are redrawn. mLastSelectedItem links one
 * tap to the next, so that taps leave at most one bean selected, and getSelectedSwitch reads that
 * flag back for the caller.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectSwitchViewAdapter extends RecyclerView.Adapter<SelectSwitchViewAdapter.ViewHolder> {


    /**
     * Adapter position of the row most recently selected by a tap, or -1 before the first tap; the
     * click handler uses it to find the row it must deselect.
     */
    private int mLastSelectedItem = -1;
    private Context mContext;

    private List<SwitchBean> mSwitchBeans;

    /**
     * Holds the parent's measured height as it was when the most recent view holder was created.
     */
    private int mContainerHeight;

    /**
     * Pairs a SwitchInfo with whether the user has selected it; the flag lives here and not on
     * SwitchInfo.
     */
    public class SwitchBean {
        private SwitchInfo switchInfo;
        private boolean isSelected;

        SwitchBean(SwitchInfo switchInfo, boolean isSelected) {
            this.switchInfo = switchInfo;
            this.isSelected = isSelected;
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

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchIndicator;
        ImageView imageViewSwitchMode;
        TextView textViewTitle;
        TextView textViewDeviceSerial;
        LinearLayout parentLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewSwitchIcon = itemView.findViewById(R.id.image_switch_icon);
            imageViewSwitchIndicator = itemView.findViewById(R.id.image_switch_indicator);
            imageViewSwitchMode = itemView.findViewById(R.id.image_switch_mode);
            textViewTitle = itemView.findViewById(R.id.text_title);
            textViewDeviceSerial = itemView.findViewById(R.id.text_view_device_serial);
            parentLayout = itemView.findViewById(R.id.parent_layout);
        }

    }

    /**
     * The SwitchInfo references are stored as given, so status changes made by taps are seen by
     * whoever holds the same objects.
     */
    public SelectSwitchViewAdapter(Context context, List<SwitchInfo> switches) {
        mSwitchBeans = new ArrayList<>();
        for (SwitchInfo switchInfo : switches) mSwitchBeans.add(new SwitchBean(switchInfo, false));
        mContext = context;
    }

    /**
     * Scans every bean and returns the last selected one in list order, or null when nothing has
     * been selected.
     */
    public SwitchBean getSelectedSwitch() {
        SwitchBean switchBeanResult = null;
        for (SwitchBean switchBean : mSwitchBeans) {
            if (switchBean.isSelected())
                switchBeanResult = switchBean;
        }
        return switchBeanResult;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_switches_new, viewGroup, false);

        // Records the parent's current measured height each time a holder is created, so the value
        // follows the latest layout pass.
        mContainerHeight = viewGroup.getMeasuredHeight();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        SwitchInfo switchInfo = mSwitchBeans.get(i).getSwitchInfo();

        // A null or blank icon name falls back to the switch_icon_1 drawable.
        String switchIcon = switchInfo.getSwitchIcon();
        if (switchIcon == null || switchIcon.trim().isEmpty())
            switchIcon = "switch_icon_1";

        // Names beginning with "custom" go to BitmapUtil for asynchronous loading; any other name
        // is looked up by name as a drawable resource of this app's package.
        if (switchIcon.startsWith("custom")) { // start with str == custom
            BitmapUtil.loadToImageViewAsync(switchIcon, viewHolder.imageViewSwitchIcon);
        } else {
            int id = mContext.getResources().getIdentifier(switchIcon, "drawable", mContext.getPackageName());
            viewHolder.imageViewSwitchIcon.setImageResource(id);
        }

        viewHolder.textViewTitle.setText(switchInfo.getSwitchName());
        viewHolder.textViewDeviceSerial.setVisibility(View.GONE);

        // The indicator is set again on every bind, so calling notifyItemChanged after a status
        // change is enough to refresh it.
        switch (switchInfo.getSwitchStatus()) {
            case OFF:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_red);
                break;
            case ON:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_green);
                break;
            case PENDING:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_blue);
                break;
            case UNKNOWN:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);
                break;
        }

        // Returning true on ACTION_DOWN claims the gesture, so the later UP and CANCEL events
        // arrive here. The icon stays tinted gray while pressed. The click fires from ACTION_UP
        // only when SwitchRemoteControlViewAdapter.isInsideView returns true for the view and the
        // release event. MOVE falls through to return false.
        viewHolder.imageViewSwitchIcon.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    viewHolder.imageViewSwitchIcon.setColorFilter(Color.GRAY);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    viewHolder.imageViewSwitchIcon.clearColorFilter();
                    if (SwitchRemoteControlViewAdapter.isInsideView(view, motionEvent))
                        viewHolder.imageViewSwitchIcon.performClick();
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    viewHolder.imageViewSwitchIcon.clearColorFilter();
                    return true;
            }
            return false;
        });


        // Deselects the previous row and sets its status to UNKNOWN, then selects this row and
        // flips its status: any status but ON becomes ON, and ON becomes OFF. Example: row 0 was
        // last tapped and is ON; tapping row 2 (UNKNOWN) leaves row 0 unselected and UNKNOWN, and
        // row 2 selected and ON; tapping row 2 again leaves it selected and OFF.
        viewHolder.imageViewSwitchIcon.setOnClickListener(view -> {
            // Reads the row's position at click time rather than the i captured when the row was
            // bound, which may no longer match.
            int position = viewHolder.getAdapterPosition();
            int last = mLastSelectedItem;

            if (last != -1 && last != position) {
                mSwitchBeans.get(last).setSelected(false);
                mSwitchBeans.get(mLastSelectedItem).getSwitchInfo().setSwitchStatus(SwitchInfo.SwitchStatus.UNKNOWN);
                notifyItemChanged(mLastSelectedItem);
            }

            mSwitchBeans.get(position).setSelected(true);
            SwitchInfo selectedSwitchInfo = mSwitchBeans.get(position).getSwitchInfo();
            if (selectedSwitchInfo.getSwitchStatus() != SwitchInfo.SwitchStatus.ON) {
                selectedSwitchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.ON);
            } else {
                selectedSwitchInfo.setSwitchStatus(SwitchInfo.SwitchStatus.OFF);
            }
            // Both changed rows are redrawn, so each indicator shows its new status.
            notifyItemChanged(position);
            mLastSelectedItem = position;
        });

    }

    @Override
    public int getItemCount() {
        return mSwitchBeans.size();
    }

}
