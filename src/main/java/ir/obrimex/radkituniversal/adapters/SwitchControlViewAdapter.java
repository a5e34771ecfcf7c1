/*
 * Shows a list of SwitchInfo entries as RecyclerView rows, each with an icon, a name, an "R<switch
 * number> - S/<serial>" label and a status indicator, and turns touches on the icon into
 * SwitchManipulationListener callbacks. onBindViewHolder chooses one of three wirings. In edit
 * mode only the mode icon responds, flipping the entry between ONOFF and MOMENTARY. Otherwise
 * ONOFF rows get a tap plus a 600 ms long press that opens a menu, and MOMENTARY rows repeat
 * onMomentaryPush while held and send onMomentaryRelease on lift. The list given to the
 * constructor is kept by reference, and removeSwitch, addSwitches and binding change it in place.
 */
package ir.obrimex.radkituniversal.adapters;

import android.annotation.SuppressLint;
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

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.SwitchInfo;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.List;

/**
 * Adapter for switch controls
 */

public class SwitchControlViewAdapter extends RecyclerView.Adapter<SwitchControlViewAdapter.ViewHolder> {

    private static final String TAG = "SwitchControlAdapter";

    /**
     * Shared with the caller and changed in place; every listener fetches its entry by the
     * holder's current adapter position, not the bind position.
     */
    private List<SwitchInfo> mSwitches;
    /**
     * Set only by the four-argument constructor; when it is null or blank, rows without their own
     * icon use "switch_icon_1".
     */
    private String mDefaultIcon;
    private Context mContext;
    private SwitchManipulationListener mListener;
    private int mContainerHeight;
    private boolean mEditMode;

    /**
     * Only stores the flag. Rows already bound keep their old listeners and indicator until the
     * caller causes a rebind.
     */
    public void setEditMode(boolean mEditMode) {
        this.mEditMode = mEditMode;
    }

    /**
     * Each callback receives the entry and its adapter position at the moment of the event. The
     * menu actions and onClick come from ONOFF rows; the push and release pair comes from
     * MOMENTARY rows.
     */
    public interface SwitchManipulationListener {

        void onClick(SwitchInfo switchInfo, int pos);

        void onRemove(SwitchInfo switchInfo, int pos);

        void onEdit(SwitchInfo switchInfo, int pos);

        void onPickIcon(SwitchInfo switchInfo, int pos);

        void onMomentaryPush(SwitchInfo switchInfo, int pos);

        void onMomentaryRelease(SwitchInfo switchInfo, int pos);

    }

    public SwitchControlViewAdapter(Context mContext, List<SwitchInfo> mSwitches, SwitchManipulationListener mListener) {
        this.mSwitches = mSwitches;
        this.mContext = mContext;
        this.mListener = mListener;
    }

    public SwitchControlViewAdapter(Context mContext, List<SwitchInfo> mSwitches, SwitchManipulationListener mListener, String mDefaultIcon) {
        this(mContext, mSwitches, mListener);
        this.mDefaultIcon = mDefaultIcon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_switches_new, parent, false);
        mContainerHeight = parent.getMeasuredHeight();
        return new ViewHolder(view);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        int resID = 0;

        // The icon falls back from the entry's own name to mDefaultIcon to "switch_icon_1"; a
        // whitespace-only name counts as missing.
        String iconName = mSwitches.get(position).getSwitchIcon();
        if (iconName == null || iconName.trim().isEmpty()) {
            if (mDefaultIcon != null && !mDefaultIcon.trim().isEmpty()) {
                iconName = mDefaultIcon;
            } else iconName = "switch_icon_1";
        }
        // Names starting with "custom" are loaded asynchronously by BitmapUtil. Any other name is
        // looked up as a drawable in this package, and getIdentifier returns 0 when there is no
        // such drawable.
        if(iconName.startsWith("custom")){
            BitmapUtil.loadToImageViewAsync(iconName,holder.imageViewSwitchIcon);
        }else{
            resID = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
            holder.imageViewSwitchIcon.setImageResource(resID);
        }

        holder.textViewTitle.setText(mSwitches.get(position).getSwitchName());
        holder.textViewDeviceSerial.setVisibility(View.VISIBLE);
        // Example: switch number 3 on device serial A12 shows "R3 - S/A12".
        holder.textViewDeviceSerial.setText("R" + mSwitches.get(position).getSwitchNo() + " - S/" + mSwitches.get(position).getDeviceSerial());

        if (mEditMode) {

            // Removes the icon click and touch listeners that a recycled holder may still carry
            // from a normal-mode bind.
            setEditModeSwitchEvents(holder);

            // Show mode icon
            holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);
            holder.imageViewSwitchMode.setVisibility(View.VISIBLE);

            // A missing mode is written back into the shared entry as ONOFF, because a switch on a
            // null enum throws and the mode-toggle click also switches on it.
            if (mSwitches.get(position).getSwitchMode() == null)
                mSwitches.get(position).setSwitchMode(SwitchInfo.SwitchMode.ONOFF);

            switch (mSwitches.get(position).getSwitchMode()) {

                case ONOFF:

                    holder.imageViewSwitchMode.setImageResource(R.drawable.ic_adjust_green_24dp);

                    break;
                case MOMENTARY:

                    holder.imageViewSwitchMode.setImageResource(R.drawable.ic_push_green_24dp);

                    break;

            }

        } else {

            // Clears the edit-mode toggle listener a recycled holder may still have, so tapping
            // the mode icon outside edit mode does not change the mode.
            holder.imageViewSwitchMode.setOnClickListener(null);

            // The status must not be null, since a switch on a null enum throws a
            // NullPointerException.
            switch (mSwitches.get(position).getSwitchStatus()) {

                case OFF:

                    holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_red);

                    break;
                case ON:

                    holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_green);

                    break;
                case PENDING:

                    holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_blue);

                    break;
                case UNKNOWN:

                    holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);

                    break;

            }

            if (mSwitches.get(position).getSwitchMode() == null)
                mSwitches.get(position).setSwitchMode(SwitchInfo.SwitchMode.ONOFF);

            // Each mode installs its own touch listener on the icon, replacing the one from an
            // earlier bind of this holder.
            switch (mSwitches.get(position).getSwitchMode()) {

                case ONOFF:

                    setOnOffSwitchEvents(holder);

                    holder.imageViewSwitchMode.setVisibility(View.GONE);

                    break;
                case MOMENTARY:

                    setMomentarySwitchEvents(holder);

                    holder.imageViewSwitchMode.setVisibility(View.VISIBLE);
                    holder.imageViewSwitchMode.setImageResource(R.drawable.ic_push_green_24dp);

                    break;

            }

        }


    }

    /**
     * The mode click changes the entry and its picture in place without notifying the adapter. The
     * new mode takes effect on the icon's touch handling only at the next bind.
     */
    private void setEditModeSwitchEvents(final ViewHolder holder) {

        holder.imageViewSwitchIcon.setOnClickListener(null);
        holder.imageViewSwitchIcon.setOnTouchListener(null);

        holder.imageViewSwitchMode.setOnClickListener(view -> {
            // The position is read at click time because rows shift after removals; NO_POSITION
            // means the holder currently has no adapter position.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            SwitchInfo clickedSwitch = mSwitches.get(pos);
            switch (clickedSwitch.getSwitchMode()) {

                case ONOFF:

                    holder.imageViewSwitchMode.setImageResource(R.drawable.ic_push_green_24dp);
                    clickedSwitch.setSwitchMode(SwitchInfo.SwitchMode.MOMENTARY);

                    break;

                case MOMENTARY:

                    holder.imageViewSwitchMode.setImageResource(R.drawable.ic_adjust_green_24dp);
                    clickedSwitch.setSwitchMode(SwitchInfo.SwitchMode.ONOFF);

                    break;

            }
        });

    }

    /**
     * The touch listener consumes the press and produces click and long click itself. DOWN greys
     * the icon and schedules a long click. UP fires performClick only if no long click ran and the
     * finger is still inside the view plus the touch slop. UP and CANCEL both cancel the pending
     * long click.
     */
    private void setOnOffSwitchEvents(final ViewHolder holder) {

        holder.imageViewSwitchIcon.setOnTouchListener(new View.OnTouchListener() {

            private Handler longClickHandler;
            private boolean longClicked;
            private Runnable longClickPerformer = new Runnable() {
                @Override
                public void run() {
                    // longClicked takes performLongClick's result, which is the long-click
                    // listener's return value. When that listener returns false because admin view
                    // is off, the later UP still counts as a tap.
                    longClicked = holder.imageViewSwitchIcon.performLongClick();
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        holder.imageViewSwitchIcon.setColorFilter(Color.GRAY);

                        longClicked = false;
                        // Example: a press held 700 ms runs the long click at 600 ms, so the UP
                        // skips performClick. A 300 ms press has its callback removed before it
                        // runs and becomes a click.
                        longClickHandler = new Handler();
                        longClickHandler.postDelayed(longClickPerformer, 600);

                        return true;


                    case MotionEvent.ACTION_UP:

                        holder.imageViewSwitchIcon.clearColorFilter();
                        if (!longClicked && SwitchRemoteControlViewAdapter.isInsideView(view, motionEvent))
                            holder.imageViewSwitchIcon.performClick();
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
        });

        // Reached through performClick from the touch listener above.
        holder.imageViewSwitchIcon.setOnClickListener(view -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            SwitchInfo clickedSwitch = mSwitches.get(pos);
            if (mListener != null)
                mListener.onClick(clickedSwitch, pos);
        });

        holder.imageViewSwitchIcon.setOnLongClickListener(view -> {

            if (!Settings.isAdminViewEnabled(mContext))
                return false;
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                // Returning true still marks the press as handled, so releasing it does not also
                // fire a click.
                return true;
            }
            // The entry and pos are captured when the menu opens, so a later menu choice reports
            // that position even if the list has changed since.
            SwitchInfo clickedSwitch = mSwitches.get(pos);
            PopupMenu popupMenu = new PopupMenu(mContext, holder.imageViewSwitchIcon);
            popupMenu.inflate(R.menu.switch_menu);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.item_remove_switch:
                        if (mListener != null)
                            mListener.onRemove(clickedSwitch, pos);
                        break;
                    case R.id.item_rename_switch:
                        if (mListener != null)
                            mListener.onEdit(clickedSwitch, pos);
                        break;
                    case R.id.item_change_icon:
                        if (mListener != null)
                            mListener.onPickIcon(clickedSwitch, pos);
                        break;
                }
                return false;
            });
            popupMenu.show();
            return true;

        });
    }

    /**
     * On DOWN, pushPerformer sends onMomentaryPush at once and then re-posts itself every pushGap
     * ms until UP or CANCEL removes it. The entry's pressed flag, the icon tint and the indicator
     * follow the press, and the indicator turns blue when the press ends.
     */
    private void setMomentarySwitchEvents(final ViewHolder holder) {

        holder.imageViewSwitchIcon.setOnTouchListener(new View.OnTouchListener() {

            // Example: holding for 1.2 s sends pushes at 0, 500 and 1000 ms, then one release on
            // lift.
            private int pushGap = 500;
            private Handler pushHandler;
            private Runnable pushPerformer = new Runnable() {
                @Override
                public void run() {

                    // The entry is looked up again on every repeat. If the holder loses its
                    // position mid-press, the chain stops because the method returns before
                    // re-posting.
                    SwitchInfo clickedSwitch = getClickedSwitch();
                    if (clickedSwitch == null)
                        return;

                    if (mListener != null)
                        mListener.onMomentaryPush(clickedSwitch, holder.getAdapterPosition());

                    // Recursive call for keep pushing it...
                    if (pushHandler != null)
                        pushHandler.postDelayed(pushPerformer, pushGap);

                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Without a position the event is consumed but does nothing, so no push chain
                // starts.
                SwitchInfo clickedSwitch = getClickedSwitch();
                if (clickedSwitch == null)
                    return true;

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        clickedSwitch.setPressed(true);

                        holder.imageViewSwitchIcon.setColorFilter(Color.GRAY);
                        holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);

                        pushHandler = new Handler();
                        // post rather than postDelayed, so the first push goes out on the next
                        // looper turn instead of after one gap.
                        pushHandler.post(pushPerformer);

                        return true;


                    case MotionEvent.ACTION_UP:

                        clickedSwitch.setPressed(false);

                        holder.imageViewSwitchIcon.clearColorFilter();
                        holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_blue);

                        if (mListener != null)
                            mListener.onMomentaryRelease(clickedSwitch, holder.getAdapterPosition());
                        if (pushHandler != null)
                            pushHandler.removeCallbacks(pushPerformer);

                        return true;
                    // Only UP reports onMomentaryRelease. A CANCEL, such as the parent taking over
                    // the gesture, stops the pushes without a release callback.
                    case MotionEvent.ACTION_CANCEL:

                        clickedSwitch.setPressed(false);

                        holder.imageViewSwitchIcon.clearColorFilter();
                        holder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_blue);

                        if (pushHandler != null)
                            pushHandler.removeCallbacks(pushPerformer);

                        return true;

                }

                return false;

            }

            // Returns null when the holder has no adapter position; both callers treat null as
            // "ignore this event".
            private SwitchInfo getClickedSwitch() {

                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return null;
                }

                return mSwitches.get(pos);

            }


        });

    }

    @Override
    public int getItemCount() {
        return mSwitches.size();
    }


    /**
     * Looks up the row's subviews once per inflated row, so binding needs no findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchIndicator;
        ImageView imageViewSwitchMode;
        TextView textViewTitle;
        TextView textViewDeviceSerial;
        LinearLayout parentLayout;

        public ViewHolder(View itemView) {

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
     * pos must be a valid index, or List.remove throws. After the removal notice, the range change
     * rebinds the rows from pos onward, because their positions and labels have shifted.
     */
    public void removeSwitch(int pos) {

        mSwitches.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, getItemCount());

    }

    /**
     * Appends and notifies the new last index; for example, a list of 5 grows to 6 and index 5 is
     * reported as inserted.
     */
    public void addSwitches(SwitchInfo switchInfo) {

        mSwitches.add(switchInfo);
        notifyItemInserted(getItemCount() - 1);

    }

    /**
     * indexOf matches by SwitchInfo.equals. An entry that is not in the list is ignored rather
     * than raising an error.
     */
    public void notifySwitch(SwitchInfo switchInfo) {

        int pos = mSwitches.indexOf(switchInfo);
        if (pos >= 0)
            notifyItemChanged(pos);

    }

}
