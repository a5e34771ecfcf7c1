/*
 * Shows a list of switch scenarios as RecyclerView rows, each with an icon, a name, a device
 * serial and a colored status dot, and turns touches on the icon into listener callbacks. The
 * caller supplies the list and a SwitchScenarioManipulationListener. The adapter reads and changes
 * that same list in place, so removeSwitch, addSwitches and notifySwitch keep the rows in step
 * with it. A custom touch listener on each icon separates a short tap, which reaches onClick, from
 * a 600 ms hold. The hold opens an admin-only popup for remove, rename or icon change.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.content.res.Resources;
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
import ir.obrimex.radkituniversal.model.appliances.SwitchScenarioInstance;
import ir.obrimex.radkituniversal.utils.BitmapUtil;

import java.util.List;

public class SwitchScenarioControlViewAdapter extends RecyclerView.Adapter<SwitchScenarioControlViewAdapter.ViewHolder> {
    private static final String TAG = "SwitchControlAdapter";
    /**
     * Measured height of the parent at the moment the latest row view was created.
     */
    private int mContainerHeight;
    /**
     * Backing list shared with the caller. Rows index straight into it, so any change made
     * elsewhere must be followed by a notify call.
     */
    private List<SwitchScenarioInstance> mSwitches;
    private Context mContext;
    private SwitchScenarioManipulationListener mListener;

    /**
     * Callbacks for row actions. Each one gets the item and its adapter position at the moment of
     * the action.
     */
    public interface SwitchScenarioManipulationListener {
        void onClick(SwitchScenarioInstance switchScenarioInfo, int position);

        void onPickIcon(SwitchScenarioInstance switchScenarioInfo, int position);

        void onRemove(SwitchScenarioInstance switchScenarioInfo, int position);

        void onEdit(SwitchScenarioInstance switchScenarioInfo, int position);
    }


    public SwitchScenarioControlViewAdapter(Context context, List<SwitchScenarioInstance> items, SwitchScenarioManipulationListener listener) {
        this.mSwitches = items;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_switches_new, viewGroup, false);
        mContainerHeight = viewGroup.getMeasuredHeight();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        String iconName = mSwitches.get(i).getSwitchIcon();
        Resources resources = mContext.getResources();

        // A null or blank icon name falls back to a built-in drawable name, so every row gets an
        // icon name to show.
        if(iconName == null || iconName.trim().isEmpty())
            iconName = "switch_icon_21";

        // Names beginning with "custom" are handed to BitmapUtil to load asynchronously. Any other
        // name is looked up by name as a drawable resource in this package, so it must match a
        // drawable file name.
        if(iconName.startsWith("custom")) {
            BitmapUtil.loadToImageViewAsync(iconName, viewHolder.imageViewSwitchIcon);
        } else {
            final int resourceId = resources.getIdentifier(iconName, "drawable",
                    mContext.getPackageName());
            viewHolder.imageViewSwitchIcon.setImageResource(resourceId);
        }

        viewHolder.textViewTitle.setText(mSwitches.get(i).getSwitchName());
        viewHolder.textViewDeviceSerial.setVisibility(View.VISIBLE);
        viewHolder.textViewDeviceSerial.setText("S/" + mSwitches.get(i).getDeviceSerial());

        // Each of the four statuses picks its own indicator drawable. Handlers are attached again
        // on every bind because the holder may have served another row before.
        switch (mSwitches.get(i).getSwitchStatus()) {
            case ON:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_green);
                break;
            case OFF:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_red);
                break;
            case PENDING:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_blue);
                break;
            case UNKNOWN:
                viewHolder.imageViewSwitchIndicator.setImageResource(R.drawable.status_indicator_gray);
                break;
        }
        setOnOffSwitchEvents(viewHolder);

        // The mode icon is hidden on every bind, including for reused holders.
        viewHolder.imageViewSwitchMode.setVisibility(View.GONE);
    }

    /**
     * Wires the icon's touch, click and long-click handling. The touch listener consumes down, up
     * and cancel itself and calls performClick or performLongClick, so the click and long-click
     * listeners below are driven from it.
     */
    private void setOnOffSwitchEvents(final ViewHolder viewHolder) {
        viewHolder.imageViewSwitchIcon.setOnTouchListener(new View.OnTouchListener() {
            private Handler longClickHandler;
            private boolean longClicked;
            // Runs after the hold delay. longClicked stores the long-click listener's result, so
            // when that listener returns false (admin view off), releasing the finger still counts
            // as a tap.
            private Runnable longClickPerformer = new Runnable() {
                @Override
                public void run() {
                    longClicked = viewHolder.imageViewSwitchIcon.performLongClick();
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Grays the icon as press feedback and schedules the long click 600 ms later.
                    // Returning true keeps the following UP or CANCEL coming to this listener.
                    case MotionEvent.ACTION_DOWN:
                        viewHolder.imageViewSwitchIcon.setColorFilter(Color.GRAY);
                        longClicked = false;

                        // A new Handler tied to the current thread's Looper is made on each press,
                        // and only the latest one is kept for cancelling.
                        longClickHandler = new Handler();
                        longClickHandler.postDelayed(longClickPerformer, 600);
                        return true;
                    case MotionEvent.ACTION_UP:
                        viewHolder.imageViewSwitchIcon.clearColorFilter();

                        // A tap counts only if no long click fired and
                        // SwitchRemoteControlViewAdapter.isInsideView accepts the release. For
                        // example, a press released after 300 ms inside the icon clicks, while one
                        // held 700 ms with admin view on does not.
                        if(!longClicked && SwitchRemoteControlViewAdapter.isInsideView(v, event))
                            viewHolder.imageViewSwitchIcon.performClick();

                        // Cancels the pending long click, so a release before 600 ms never opens
                        // the menu afterwards.
                        if(longClickHandler != null)
                            longClickHandler.removeCallbacks(longClickPerformer);

                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        viewHolder.imageViewSwitchIcon.clearColorFilter();

                        if(longClickHandler != null)
                            longClickHandler.removeCallbacks(longClickPerformer);

                        return true;
                }

                return false;
            }
        });

        viewHolder.imageViewSwitchIcon.setOnClickListener(v -> {
            // The position is read at click time, not bind time, so it stays current after inserts
            // and removals. NO_POSITION is skipped because there is no list index to use.
            int pos = viewHolder.getAdapterPosition();
            if(pos == RecyclerView.NO_POSITION)
                return;

            SwitchScenarioInstance clickedScenarioSwitch = mSwitches.get(pos);

            if(mListener != null)
                mListener.onClick(clickedScenarioSwitch, pos);
        });
        viewHolder.imageViewSwitchIcon
                .setOnLongClickListener(v -> {
                    // Outside admin view the long click is declined. That false result also lets
                    // the following release act as a tap.
                    if(!Settings.isAdminViewEnabled(mContext))
                        return false;

                    int pos = viewHolder.getAdapterPosition();
                    if(pos == RecyclerView.NO_POSITION)
                        return true;

                    final SwitchScenarioInstance clickedSwitch = mSwitches.get(pos);

                    PopupMenu popup = new PopupMenu(mContext, viewHolder.imageViewSwitchIcon);
                    popup.inflate(R.menu.switch_menu);

                    // Menu callbacks pass the item and the position captured when the menu was
                    // opened.
                    popup.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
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
                            default:
                                break;
                        }
                        return false;
                    });

                    popup.show();
                    return true;
                });
    }

    @Override
    public int getItemCount() {
        return mSwitches.size();
    }

    /**
     * Removes the item from the shared list and animates the row away. It then rebinds the rows
     * from that position onward so they match the shifted list.
     */
    public void removeSwitch(int position) {
        mSwitches.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Appends to the end. After the add, the new row's index is size minus one, e.g. index 4 in a
     * list grown to 5.
     */
    public void addSwitches(SwitchScenarioInstance switchScenarioInfo) {
        mSwitches.add(switchScenarioInfo);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Finds the row with the list's indexOf, which compares using equals. An item not in the list
     * (index -1) is ignored.
     */
    public void notifySwitch(SwitchScenarioInstance switchScenarioInfo) {
        int pos = mSwitches.indexOf(switchScenarioInfo);

        if(pos >= 0)
            notifyItemChanged(pos);
    }

    /**
     * Holds the row's views, looked up once by id when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewSwitchMode;
        ImageView imageViewSwitchIcon;
        ImageView imageViewSwitchIndicator;
        TextView textViewTitle;
        TextView textViewDeviceSerial;
        LinearLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            imageViewSwitchIcon = (ImageView) itemView.findViewById(R.id.image_switch_icon);
            imageViewSwitchIndicator = (ImageView) itemView.findViewById(R.id.image_switch_indicator);
            imageViewSwitchMode = (ImageView) itemView.findViewById(R.id.image_switch_mode);
            textViewTitle = (TextView) itemView.findViewById(R.id.text_title);
            textViewDeviceSerial = (TextView) itemView.findViewById(R.id.text_view_device_serial);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parent_layout);
        }
    }


}
