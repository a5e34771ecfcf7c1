/*
 * Shows IrPair entries as rows with a name, an "S/<serial>" label and two toggle images, and sends
 * taps to a SwitchRemoteManipulationListener. Each toggle's touch listener swaps between the
 * pushed and normal images and calls performClick only when the finger lifts inside the view,
 * allowing for touch slop. The click listeners then report the pair with switch index 1 for the on
 * toggle or 0 for the off toggle, along with that toggle's background view. A long press on the
 * info area opens a remove/rename menu when admin view is enabled. isInsideView is package-visible
 * and is also used by SwitchControlViewAdapter.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.IrPair;

import java.util.List;

/**
 * Adapter for SwitchRemote Controls
 */

public class SwitchRemoteControlViewAdapter extends RecyclerView.Adapter<SwitchRemoteControlViewAdapter.ViewHolder> {

    private static final String TAG = "SwitchRemoteControlViewAdapter";

    /**
     * Kept by reference; every listener fetches its pair by the holder's current adapter position.
     */
    private List<IrPair> mIrPairs;

    private Context mContext;
    private SwitchRemoteManipulationListener mListener;

    public interface SwitchRemoteManipulationListener {

        /**
         * switchPos is 1 for the on toggle and 0 for the off toggle; imageViewSwitchBackground is
         * the live background view of the toggle that was tapped.
         */
        void onClick(IrPair pair, int switchPos, ImageView imageViewSwitchBackground, int pos);
        void onRemove(IrPair pair, int pos);
        void onEdit(IrPair pair, int pos);


    }

    public SwitchRemoteControlViewAdapter(Context mContext, List<IrPair> mIrPairs, SwitchRemoteManipulationListener mListener) {
        this.mIrPairs = mIrPairs;
        this.mContext = mContext;
        this.mListener = mListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pair_switches, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Every bind resets both backgrounds and toggles to their default images, so anything a
        // listener changed on a recycled row's background is undone.
        holder.imageViewOffSwitchBack.setImageResource(R.drawable.switch_back_red);
        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
        holder.imageViewOnSwitchBack.setImageResource(R.drawable.switch_back_green);
        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);

        // Listeners are reinstalled on each bind but read the position when the event happens, so
        // they do not depend on the bind position.
        setSwitchEvents(holder);

        holder.textViewName.setText(mIrPairs.get(position).getPairName());
        holder.textViewSerial.setText("S/" + mIrPairs.get(position).getDeviceSerial());
        holder.textViewSerial.setVisibility(View.VISIBLE);

        holder.layoutInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Returning false leaves the long press unhandled, so no menu appears without
                // admin view.
                if (!Settings.isAdminViewEnabled(mContext))
                    return false;
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return true;
                }
                // The pair and pos are captured when the menu opens, so a menu choice reports that
                // position even if the list changes before it is made.
                IrPair clickedPair = mIrPairs.get(pos);
                PopupMenu popupMenu = new PopupMenu(mContext, holder.layoutInfo);
                popupMenu.inflate(R.menu.switch_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.item_remove_switch:
                                if (mListener != null)
                                    mListener.onRemove(clickedPair, pos);
                                break;
                            case R.id.item_rename_switch:
                                if (mListener != null)
                                    mListener.onEdit(clickedPair, pos);
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
                return true;

            }
        });

    }

    private void setSwitchEvents(final ViewHolder holder) {

        // Returning true from DOWN keeps the gesture on this view, so its UP and CANCEL arrive
        // here; the click itself goes through performClick.
        holder.imageViewOnSwitchToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_pushed);

                        return true;
                    case MotionEvent.ACTION_UP:

                        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        // Clicks only when the finger is lifted inside the view.
                        if (isInsideView(view, motionEvent))
                            holder.imageViewOnSwitchToggle.performClick();

                        return true;
                    case MotionEvent.ACTION_CANCEL:

                        holder.imageViewOnSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);

                        return true;

                }

                return false;

            }
        });

        // Same press handling as the on toggle, applied to the off toggle.
        holder.imageViewOffSwitchToggle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_pushed);

                        return true;
                    case MotionEvent.ACTION_UP:

                        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);
                        if (isInsideView(view, motionEvent))
                            holder.imageViewOffSwitchToggle.performClick();

                        return true;
                    case MotionEvent.ACTION_CANCEL:

                        holder.imageViewOffSwitchToggle.setImageResource(R.drawable.switch_toggle_normal);

                        return true;

                }

                return false;

            }
        });

        // Reports switch index 1 with the on background; the off toggle below reports 0 with the
        // off background.
        holder.imageViewOnSwitchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                IrPair clickedPair = mIrPairs.get(pos);
                if (mListener != null)
                    mListener.onClick(clickedPair, 1, holder.imageViewOnSwitchBack, pos);

            }
        });

        holder.imageViewOffSwitchToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                IrPair clickedPair = mIrPairs.get(pos);
                if (mListener != null)
                    mListener.onClick(clickedPair, 0, holder.imageViewOffSwitchBack, pos);

            }
        });

    }

    /**
     * Compares the event's view-local coordinates with the view bounds widened by the system touch
     * slop on each side. Example: with a 16 px slop and a 100 px wide view, x from -16 up to but
     * not including 116 counts as inside.
     */
    static boolean isInsideView(View view, MotionEvent motionEvent) {
        float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        return x >= -slop && y >= -slop && x < view.getWidth() + slop && y < view.getHeight() + slop;
    }

    @Override
    public int getItemCount() {
        return mIrPairs.size();
    }

    /**
     * Looks up each row's subviews once, when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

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

            // The on fields use the switch2 ids and the off fields use the switch1 ids.
            imageViewOnSwitchBack = itemView.findViewById(R.id.image_switch2_background);
            imageViewOnSwitchToggle = itemView.findViewById(R.id.image_switch2_toggle);
            imageViewOffSwitchBack = itemView.findViewById(R.id.image_switch1_background);
            imageViewOffSwitchToggle = itemView.findViewById(R.id.image_switch1_toggle);
            layoutInfo = itemView.findViewById(R.id.layout_info);
            textViewName = itemView.findViewById(R.id.text_view_pair_name);
            textViewSerial = itemView.findViewById(R.id.text_view_device_serial);


        }

    }

}
