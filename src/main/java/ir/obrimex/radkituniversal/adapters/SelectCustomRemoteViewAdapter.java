/*
 * Shows a list of IR buttons as tappable icon tiles and reports taps to a
 * ButtonManipulationListener. onBindViewHolder fills each row and calls setOnOffSwitchEvents,
 * which attaches a touch listener and a click listener to the icon. The touch listener tints the
 * icon while it is pressed and schedules a long press. It calls performClick on release, which
 * runs the click listener, and that listener passes the button at the row's current position to
 * the listener. removeButton, addButton and notifySwitch change or refresh mButtons and send the
 * matching RecyclerView notifications.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.List;

public class SelectCustomRemoteViewAdapter extends RecyclerView.Adapter<SelectCustomRemoteViewAdapter.ViewHolder> {
    private static final String TAG = "CustomRemoteControlViewAdapter";

    private List<IrButton> mButtons;
    private Context mContext;
    private int mContainerHeight;
    private ButtonManipulationListener mListener;

    public SelectCustomRemoteViewAdapter(Context context, List<IrButton> buttons,
                                         ButtonManipulationListener buttonManipulationListener) {
        mButtons = buttons;
        mContext = context;
        mListener = buttonManipulationListener;
    }

    // Create new views(invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_switches_new, parent, false);
        mContainerHeight = parent.getMeasuredHeight();

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        // A null or blank icon name falls back to "switch_icon_20". Names starting with "custom"
        // are loaded through BitmapUtil off the bind path. Any other name is looked up as a
        // drawable resource in the app package by its name.
        String imageName = mButtons.get(pos).getButtonIcon();
        if (imageName == null || imageName.trim().isEmpty())
            imageName = "switch_icon_20";
        if (imageName.startsWith("custom")) {
            BitmapUtil.loadToImageViewAsync(imageName, holder.imageViewSwitchIcon);
        } else {
            int id = mContext.
                    getResources().
                    getIdentifier(imageName, "drawable", mContext.getPackageName());
            holder.imageViewSwitchIcon.setImageResource(id);
        }
        // - replace the contents of the view with that item -
        holder.textViewTitle.setText(mButtons.get(pos).getButtonName());
        // Every row gets the gray indicator and hides the serial and mode views, whatever the
        // button's state.
        holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);
        holder.textViewSerial.setVisibility(View.GONE);

        setOnOffSwitchEvents(holder);
        holder.imageViewSwitchMode.setVisibility(View.GONE);
    }

    /**
     * Runs on every bind, so each bind replaces the previous touch and click listeners on a
     * recycled holder with new instances that have fresh long-press state.
     */
    private void setOnOffSwitchEvents(final ViewHolder holder) {
        holder.imageViewSwitchIcon.setOnTouchListener(new View.OnTouchListener() {
            private Handler longClickHandler;
            private boolean longClicked = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true for down, up and cancel consumes them, so the icon's own click
                // handling never runs; a click happens only through the explicit performClick on
                // release.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.imageViewSwitchIcon.setColorFilter(Color.GRAY);
                        longClicked = false;
                        longClickHandler = new Handler();
                        // Long press fires 600 ms after the finger goes down unless up or cancel
                        // removes the callback first. The Handler is bound to the thread that
                        // delivers touch events.
                        longClickHandler.postDelayed(longClickPerformer, 600);
                        return true;
                    case MotionEvent.ACTION_UP:
                        holder.imageViewSwitchIcon.clearColorFilter();
                        // A release counts as a tap only if no long click was handled and the
                        // static isInsideView check on SwitchRemoteControlViewAdapter passes for
                        // this event.
                        if (!longClicked && SwitchRemoteControlViewAdapter.isInsideView(view, motionEvent)) {
                            holder.imageViewSwitchIcon.performClick();
                        }
                        if (longClickHandler != null)
                            longClickHandler.removeCallbacks(longClickPerformer);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        holder.imageViewSwitchIcon.clearColorFilter();
                        if (longClickHandler != null)
                            longClickHandler.removeCallbacks(longClickPerformer);
                        return true;
                }
                return false;
            }

            private Runnable longClickPerformer = new Runnable() {
                @Override
                public void run() {
                    // Records whether a long-click listener consumed the press, so the following
                    // release does not also fire a click.
                    longClicked = holder.imageViewSwitchIcon.performLongClick();
                }
            };
        });

        holder.imageViewSwitchIcon.setOnClickListener(view -> {
            // Uses the live adapter position rather than the bound one because removals and
            // inserts shift rows without rebinding them. NO_POSITION, for example while a removal
            // is pending, is ignored.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;
            IrButton irButton = mButtons.get(pos);
            if (mListener != null)
                mListener.onClick(irButton, holder.imageViewSwitchIcon, pos);
        });
    }

    @Override
    public int getItemCount() {
        return mButtons.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchIndicator;
        ImageView imageViewSwitchMode;
        TextView textViewTitle;
        TextView textViewSerial;
        LinearLayout parentLayout;

        public ViewHolder(View view) {
            super(view);
            imageViewSwitchIcon = (ImageView) view.findViewById(R.id.image_switch_icon);
            imageViewSwitchIndicator = (ImageView) view.findViewById(R.id.image_switch_indicator);
            imageViewSwitchMode = (ImageView) view.findViewById(R.id.image_switch_mode);
            textViewTitle = (TextView) view.findViewById(R.id.text_title);
            textViewSerial = (TextView) view.findViewById(R.id.text_view_device_serial);
            parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);
        }
    }

    /**
     * Rows from pos onward are also marked changed so shifted rows are rebound.
     */
    public void removeButton(int pos) {
        mButtons.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, getItemCount());
    }

    public void addButton(IrButton irButton) {
        mButtons.add(irButton);
        // Appends at the end, so the new index is size minus one; a list of 3 becomes 4 and index
        // 3 is announced.
        notifyItemInserted(getItemCount() - 1);
    }

    public void notifySwitch(IrButton irButton) {
        // The lookup uses IrButton equality; a button that is not in the list is a no-op.
        int pos = mButtons.indexOf(irButton);
        if (pos >= 0)
            notifyItemChanged(pos);
    }

    public interface ButtonManipulationListener {
        void onClick(IrButton irButton, ImageView imageViewSwitch, int position);

        void onLearn(IrButton irButton, int position);

        void onEdit(IrButton irButton, int position);

        void onRemove(IrButton irButton, int position);
    }
}
