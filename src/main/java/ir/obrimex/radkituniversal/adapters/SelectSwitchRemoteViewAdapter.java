/*
 * Shows one row per IrPair, each with an "on" switch and an "off" switch drawn as image toggles,
 * plus the pair name and device serial. A touch listener on each toggle swaps between pushed and
 * normal images. When the finger is released inside the toggle, the listener calls performClick.
 * The click listener then looks up the row's IrPair and reports it to the
 * SwitchRemoteManipulationListener with state 1 or 0.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.appliances.IrPair;

import java.util.List;

public class SelectSwitchRemoteViewAdapter extends RecyclerView.Adapter<SelectSwitchRemoteViewAdapter.ViewHolder> {

    private static final String TAG = "SwitchRemoteControlViewAdapter";

    private Context mContext;
    /**
     * Kept by reference and not copied, so the caller's list must not change without telling the
     * adapter; positions index straight into it.
     */
    private List<IrPair> mIrPairs;

    /**
     * May be null; both click handlers check it before calling.
     */
    private SwitchRemoteManipulationListener mListener;

    public SelectSwitchRemoteViewAdapter(Context context, List<IrPair> irPairs, SwitchRemoteManipulationListener listener) {
        mIrPairs = irPairs;
        mContext = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_pair_switches, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Resets all four images on every bind, because a recycled holder may still show a pushed
        // toggle from the row it last displayed.
        holder.imageViewOffSwitchBack.setImageResource(R.drawable.switch_back_red);
        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
        holder.imageViewOnSwitchBack.setImageResource(R.drawable.switch_back_green);
        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);

        // Listeners are attached again on each bind. They read the position from the holder at
        // event time, so reusing a holder for another row does not confuse them.
        setSwitchEvents(holder);

        holder.textViewName.setText(mIrPairs.get(position).getPairName());
        holder.textViewSerial.setText(mIrPairs.get(position).getDeviceSerial());

        // Consumes long presses on the info area, so they trigger nothing else.
        holder.layoutInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * Because the touch listeners return true for down, up and cancel, the view never sees those
     * events. Clicks reach the click listeners only through the explicit performClick calls.
     */
    private void setSwitchEvents(final ViewHolder holder){
        holder.imageViewOnSwitchToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press shows the pushed image. A release restores the normal image and clicks
                // only if it ends inside the toggle, so dragging off the toggle cancels the press.
                switch (event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_pushed);
                        return true;

                    case MotionEvent.ACTION_UP:
                        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        // Uses SwitchRemoteControlViewAdapter.isInsideView to test whether the
                        // release point lies within the toggle.
                        if (SwitchRemoteControlViewAdapter.isInsideView(v, event))
                            holder.imageViewOnSwitchToggle.performClick();
                        return true;

                    // A cancelled gesture, such as one taken over by a scrolling parent, restores
                    // the normal image without clicking.
                    case MotionEvent.ACTION_CANCEL:
                        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        return true;
                }
                return false;
            }
        });

        holder.imageViewOffSwitchToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_pushed);
                        return true;

                    case MotionEvent.ACTION_UP:
                        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        if (SwitchRemoteControlViewAdapter.isInsideView(v, event))
                            holder.imageViewOffSwitchToggle.performClick();
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        return true;
                }
                return false;
            }
        });

        // Reports state 1 for the "on" toggle and passes its background image, so the listener can
        // change that image.
        holder.imageViewOnSwitchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // Ignores clicks on a holder that no longer maps to a row, such as during removal
                // animations.
                if (pos == RecyclerView.NO_POSITION)
                    return;
                IrPair irPair = mIrPairs.get(pos);
                if (mListener != null)
                    mListener.onClick(irPair, 1, holder.imageViewOnSwitchBack, pos);
            }
        });

        // Reports state 0 for the "off" toggle, passing the off background image.
        holder.imageViewOffSwitchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                IrPair irPair = mIrPairs.get(pos);

                if (mListener != null)
                    mListener.onClick(irPair, 0, holder.imageViewOffSwitchBack, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mIrPairs.size();
    }

    /**
     * Callbacks for a row's pair. In onClick, state is 1 for on and 0 for off; view is the switch
     * background; position is the adapter position at click time.
     */
    public interface SwitchRemoteManipulationListener {
        void onClick(IrPair irPair, int state, ImageView view, int position);
        void onEdit(IrPair irPair, int position);
        void onRemove(IrPair irPair, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imageViewOnSwitchBack;
        ImageView imageViewOnSwitchToggle;
        ImageView imageViewOffSwitchBack;
        ImageView imageViewOffSwitchToggle;
        LinearLayout layoutInfo;
        TextView textViewName;
        TextView textViewSerial;
        RelativeLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            // The "on" pair uses the switch2 ids and the "off" pair uses the switch1 ids.
            imageViewOnSwitchBack = (ImageView)itemView.findViewById(R.id.image_switch2_background);
            imageViewOnSwitchToggle = (ImageView)itemView.findViewById(R.id.image_switch2_toggle);
            imageViewOffSwitchBack = (ImageView)itemView.findViewById(R.id.image_switch1_background);
            imageViewOffSwitchToggle = (ImageView)itemView.findViewById(R.id.image_switch1_toggle);
            layoutInfo = (LinearLayout)itemView.findViewById(R.id.layout_info);
            textViewName = (TextView)itemView.findViewById(R.id.text_view_pair_name);
            textViewSerial = (TextView)itemView.findViewById(R.id.text_view_device_serial);

        }
    }
}
