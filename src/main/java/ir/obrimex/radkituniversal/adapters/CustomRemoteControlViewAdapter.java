/*
 * Adapts a list of IR buttons into a RecyclerView grid for a custom remote control. Each row shows
 * the button's icon, its name, a gray status indicator and its device serial. Taps and admin-only
 * long presses on the icon go to a ButtonManipulationListener together with the row's current
 * adapter position. The adapter changes the caller's list in place and notifies the RecyclerView
 * so that the rows stay in step with it.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.IrButton;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.List;

public class CustomRemoteControlViewAdapter extends RecyclerView.Adapter<CustomRemoteControlViewAdapter.ViewHolder> {

    private static final String TAG = "CustomRemoteControlViewAdapter";
    private Context mContext;
    private List<IrButton> mButtons;
    private int mContainerHeight;
    private ButtonManipulationListener mListener;

    public CustomRemoteControlViewAdapter(Context context, List<IrButton> items, ButtonManipulationListener l) {
        mButtons = items;
        mContext = context;
        mListener = l;
    }

    @NonNull
    @Override
    public CustomRemoteControlViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_switches_new, parent, false);
        mContainerHeight = parent.getMeasuredHeight();

        return new CustomRemoteControlViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomRemoteControlViewAdapter.ViewHolder holder, int position) {
        //load image to icon image view
        String iconUrl = mButtons.get(position).getButtonIcon();
        if (iconUrl == null || iconUrl.trim().isEmpty())
            iconUrl = "switch_icon_20";

        if (iconUrl.startsWith("custom")) {//custom icon, loaded asynchronously
            BitmapUtil.loadToImageViewAsync(iconUrl, holder.imageViewSwitchIcon);
        } else {
            int resourceId = mContext.getResources().
                    getIdentifier(iconUrl, "drawable", mContext.getPackageName());
            holder.imageViewSwitchIcon.setImageResource(resourceId);
        }
        //set button title
        holder.textViewTitle.setText(mButtons.get(position).getButtonName());
        // Holders are recycled, so the indicator is reset to gray on every bind and no earlier
        // row's state is left on it.
        holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);

        holder.textViewSerial.setVisibility(View.VISIBLE);
        // A serial of 1234, for example, is shown as "S/1234".
        holder.textViewSerial.setText("S/" + mButtons.get(position).getDeviceSerial());

        setOnOffSwitchEvents(holder);

        holder.imageViewSwitchMode.setVisibility(View.GONE);
    }

    /**
     * Adds press feedback and click and long-click detection by hand to the icon view. The touch
     * listener consumes the touch events it handles, so click and long click are fired from here
     * rather than by the view itself.
     */
    private void setOnOffSwitchEvents(ViewHolder holder) {
        //visual effect for on off buttons
        holder.imageViewSwitchIcon.setOnTouchListener(new View.OnTouchListener() {
            private Handler longClickHandler;
            private boolean longClicked;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.imageViewSwitchIcon.setColorFilter(Color.GRAY);
                        // A new press clears the previous long-click result and schedules the long
                        // press to fire after 600 ms.
                        longClicked = false;
                        longClickHandler = new Handler();
                        longClickHandler.postDelayed(longClickPerformer, 600);
                        return true;

                    case MotionEvent.ACTION_UP:
                        holder.imageViewSwitchIcon.clearColorFilter();
                        // A click fires on release only when no long click was consumed and the
                        // release point passes isInsideView. If the finger lifts early, the
                        // pending long click is cancelled.
                        if (!longClicked && SwitchRemoteControlViewAdapter.isInsideView(v, event))
                            holder.imageViewSwitchIcon.performClick();
                        //stop long click if exists
                        if (longClickHandler != null)
                            longClickHandler.removeCallbacks(longClickPerformer);
                        return true;
                    // A cancelled gesture, such as the list taking over a scroll, removes the tint
                    // and the pending long press without clicking.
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
                    // performLongClick runs the long-click listener below, and its return value is
                    // kept. If that listener declines the event (non-admin), longClicked stays
                    // false and the release still counts as a tap.
                    longClicked = holder.imageViewSwitchIcon.performLongClick();
                }
            };
        });
        //attach click listeners to action
        holder.imageViewSwitchIcon.setOnClickListener(v -> {
            // get the index in list
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;

            IrButton button = mButtons.get(pos);
            if (mListener != null)
                mListener.onClick(button, holder.imageViewSwitchIndicator, pos);
        });
        holder.imageViewSwitchIcon.setOnLongClickListener(v -> {

            // When admin view is off, the long click is not consumed, so the tap path still works.
            if (!Settings.isAdminViewEnabled(mContext)) //admin view only
                return false;

            // get the index in list
            int pos = holder.getAdapterPosition();
            // The long click is consumed but no menu is shown when the row no longer has a
            // position.
            if (pos == RecyclerView.NO_POSITION)
                return true;

            IrButton button = mButtons.get(pos);

            // create popup menu
            PopupMenu popupMenu = new PopupMenu(mContext, holder.imageViewSwitchIcon);
            popupMenu.inflate(R.menu.ir_switch_menu);
            popupMenu.setOnMenuItemClickListener(
                    item -> {
                        switch (item.getItemId()) {
                            case R.id.item_learning_switch:
                                if (mListener != null)
                                    mListener.onLearn(button, pos);
                                break;
                            case R.id.item_remove_switch:
                                if (mListener != null)
                                    mListener.onRemove(button, pos);
                                break;
                            case R.id.item_rename_switch:
                                if (mListener != null)
                                    mListener.onEdit(button, pos);
                                break;
                            case R.id.item_change_icon:
                                if (mListener != null)
                                    mListener.onPickIcon(button, pos);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
            );
            popupMenu.show();
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mButtons.size();
    }

    /**
     * Removes the item from the shared list first and then notifies, so the RecyclerView sees a
     * count that matches the list. The range update makes the rows from pos onward rebind.
     */
    public void removeButton(int pos) {
        mButtons.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, getItemCount());
    }

    public void addButton(IrButton button) {
        // The item is appended, so after the add its index is size minus one. For example, a
        // 3-item list becomes 4 items and index 3 is announced.
        mButtons.add(button);
        notifyItemInserted(getItemCount() - 1);
    }

    public void notifySwitch(IrButton switchData) {
        // indexOf matches through equals. A button that is not in the list gives -1 and is
        // ignored.
        int position = mButtons.indexOf(switchData);
        if (position >= 0)
            notifyItemChanged(position);
    }

    // Provide a reference to the views for each switch item
    // Complex data items may need more than one view per item
    // you provide access to all the views for a data item in ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewSwitchIndicator;
        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchMode;
        TextView textViewTitle;
        TextView textViewSerial;
        LinearLayout parentLayout;

        public ViewHolder(@NonNull View switchView) {
            super(switchView);
            imageViewSwitchIcon = switchView.findViewById(R.id.image_switch_icon);
            imageViewSwitchIndicator = switchView.findViewById(R.id.image_switch_indicator);
            imageViewSwitchMode = switchView.findViewById(R.id.image_switch_mode);
            textViewTitle = switchView.findViewById(R.id.text_title);
            textViewSerial = switchView.findViewById(R.id.text_view_device_serial);
            parentLayout = switchView.findViewById(R.id.parent_layout);
        }
    }

    /**
     * Callbacks for user actions on a button. Each one receives the button and its adapter
     * position when the action happened.
     */
    public interface ButtonManipulationListener {
        void onClick(IrButton button, ImageView indicatorImageView, int pos);

        void onLearn(IrButton button, int pos);

        void onRemove(IrButton button, int pos);

        void onEdit(IrButton button, int pos);

        void onPickIcon(IrButton button, int pos);
    }
}
