/*
 * Shows dimmer outputs as rows with a name, a seek bar, an on/off switch and a percentage label,
 * and tracks which row the user last worked with. The constructor wraps each given DimmerInfo in a
 * DimmerOutputBean that holds a reference to it and an unselected flag, so edits made in the list
 * write to the caller's DimmerInfo objects. Dragging the seek bar updates the value live. Toggling
 * the switch, or ending a drag, calls onUserSelect, which moves the single highlight and redraws
 * the affected rows. getSelectedOutput then reads the selection back.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.appliances.DimmerInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectDimmerViewAdapter extends RecyclerView.Adapter<SelectDimmerViewAdapter.ViewHolder> {
    private static final String TAG = "SelectDimmerViewAdapter";

    private List<DimmerOutputBean> mDimmerOutputBeans;
    private Context mContext;
    private int mContainerHeight;
    private int mLastSelectedItem = -1;

    public SelectDimmerViewAdapter(Context mContext, List<DimmerInfo> dimmerOutputs) {
        this.mDimmerOutputBeans = new ArrayList<>();
        for (DimmerInfo info : dimmerOutputs) {
            this.mDimmerOutputBeans.add(new DimmerOutputBean(info, false));
        }
        this.mContext = mContext;
    }

    public DimmerOutputBean getSelectedOutput() {
        // Scans the whole list and keeps the last flagged bean. It returns null when the user has
        // not selected any row yet.
        DimmerOutputBean selectedOutput = null;
        for (DimmerOutputBean o : mDimmerOutputBeans) {
            if (o.isSelected())
                selectedOutput = o;
        }
        return selectedOutput;
    }

    // Create new views(invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_dimmer, parent, false);
        mContainerHeight = parent.getMeasuredHeight();

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        // - replace the contents of the view with that item -
        DimmerOutputBean outputBean = mDimmerOutputBeans.get(pos);
        final DimmerInfo dimmerOutputInfo = outputBean.getDimmerOutputInfo();
        holder.textViewOutputNumber.setText(dimmerOutputInfo.getOutputName());
        // This setProgress can reach the listener left from the previous bind of this holder, but
        // with fromUser false, which onProgressChanged ignores.
        holder.seekBarOutputValue.setProgress(dimmerOutputInfo.getOutputValue());
        holder.switchDimmerOnOff.setChecked(dimmerOutputInfo.getOutputValue() > 0);
        // Example: a value of 128 gives 128/255*100 = 50.19, which is truncated to "- 50%".
        String s = "- " + valueToPercent(dimmerOutputInfo.getOutputValue()) + "%";
        holder.textViewOutputValue.setText(s);
        // Selected rows draw the rounded border background, and all others are transparent.
        if (outputBean.isSelected)
            holder.cardViewBorder.setBackgroundResource(R.drawable.bg_rounded);
        else
            holder.cardViewBorder.setBackgroundColor(Color.TRANSPARENT);

        holder.switchDimmerOnOff.setOnClickListener(view -> {
            int pos1 = holder.getAdapterPosition();
            if (pos1 < 0)
                return;
            // The switch is all-or-nothing: on sets the full value of 255, and off sets 0.
            if (holder.switchDimmerOnOff.isChecked())
                dimmerOutputInfo.setOutputValue(255);
            else
                dimmerOutputInfo.setOutputValue(0);
            onUserSelect(holder);
        });
        holder.seekBarOutputValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Ignores programmatic progress changes, so only user drags write to the model.
                if (!b)
                    return;
                int pos = holder.getAdapterPosition();
                if (pos < 0)
                    return;
                // It updates the model and this row's views directly without notifying the
                // adapter, so the drag isn't interrupted by a rebind. Selection waits until the
                // touch ends.
                mDimmerOutputBeans.get(pos).getDimmerOutputInfo().setOutputValue(i);
                holder.switchDimmerOnOff.setChecked(i > 0);
                holder.textViewOutputValue.setText("- " + valueToPercent(i) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (holder.getAdapterPosition() >= 0)
                    onUserSelect(holder);
            }
        });
    }

    /**
     * Example: row 2 was selected and the user touches row 5. Row 2 is unselected, its status is
     * reset to UNKNOWN and it is redrawn. Then row 5 is flagged and redrawn with the border.
     * Touching the same row again skips the reset and only redraws it.
     */
    private void onUserSelect(ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        if (mLastSelectedItem != -1 && mLastSelectedItem != pos) {
            mDimmerOutputBeans.get(mLastSelectedItem).setSelected(false);
            mDimmerOutputBeans.get(mLastSelectedItem).getDimmerOutputInfo().setOutputStatus(DimmerInfo.OutputStatus.UNKNOWN);
            notifyItemChanged(mLastSelectedItem);
        }
        mDimmerOutputBeans.get(pos).setSelected(true);
        notifyItemChanged(pos);
        // Stores a position, not a bean, so it stays right only because this adapter never adds or
        // removes rows.
        mLastSelectedItem = pos;

    }

    @Override
    public int getItemCount() {
        return mDimmerOutputBeans.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewOutputNumber;
        TextView textViewOutputValue;
        SeekBar seekBarOutputValue;
        Switch switchDimmerOnOff;
        RelativeLayout parentLayout, cardViewBorder;

        public ViewHolder(View view) {
            super(view);
            textViewOutputNumber = (TextView) view.findViewById(R.id.text_view_output_number);
            textViewOutputValue = (TextView) view.findViewById(R.id.txt_output_value);
            seekBarOutputValue = (SeekBar) view.findViewById(R.id.seek_bar_output_value);
            switchDimmerOnOff = (Switch) view.findViewById(R.id.switch_dimmer_on_off);
            parentLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
            cardViewBorder = (RelativeLayout) view.findViewById(R.id.card_view_border);
        }
    }

    /**
     * Pairs an output with the UI-only selection flag without adding fields to DimmerInfo.
     */
    public class DimmerOutputBean {
        private DimmerInfo dimmmerOutputInfo;
        private boolean isSelected;

        DimmerOutputBean(DimmerInfo dimmmerOutputInfo, boolean isSelected) {
            this.dimmmerOutputInfo = dimmmerOutputInfo;
            this.isSelected = isSelected;
        }

        public DimmerInfo getDimmerOutputInfo() {
            return dimmmerOutputInfo;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Maps the 0–255 output range to 0–100, truncating toward zero; 255 gives 100.
     */
    private static int valueToPercent(int value) {
        return (int) ((float) (value) / 255.0 * 100.0);
    }

}
