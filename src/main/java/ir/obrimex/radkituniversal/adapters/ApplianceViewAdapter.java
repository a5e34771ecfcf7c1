/*
 * Lists appliances as image-and-name tiles and turns touches into calls on the
 * ApplianceManipulationListener given at construction. A tap reports onClick. A long press opens a
 * popup menu only while Settings reports the admin view enabled, and its remove and rename items
 * report onRemove and onEdit. The listener only reports; the caller then calls removeAppliance or
 * addAppliance, which edit the same list object passed to the constructor and tell the
 * RecyclerView which rows changed.
 */
package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.Settings;
import ir.obrimex.radkituniversal.model.appliances.Appliance;

import java.util.List;

public class ApplianceViewAdapter extends RecyclerView.Adapter<ApplianceViewAdapter.ViewHolder> {

    List<Appliance> mAppliances;
    Context mContext;
    private static final String TAG = "ApplianceViewAdapter";
    private ApplianceManipulationListener mListener;

    public ApplianceViewAdapter(Context context, List<Appliance> appliances, ApplianceManipulationListener listener) {
        mAppliances = appliances;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_appliance,
                viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        // The image string names a drawable in the app's package; getIdentifier yields 0 when none
        // matches.
        final int drawableResourceId = mContext.getResources().getIdentifier(mAppliances.get(i).getImage(),
                "drawable", mContext.getPackageName());
        viewHolder.imageViewAppliance.setImageResource(drawableResourceId);
        viewHolder.textViewTitle.setText(mAppliances.get(i).getName());
        viewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time and is NO_POSITION (-1) while the row is being
                // removed or awaits layout; List.get(-1) would throw.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Appliance appliance = mAppliances.get(position);

                if (mListener != null) {
                    mListener.onClick(appliance, position);
                }
            }
        });

        viewHolder.actionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true still consumes the long press, so with admin view off nothing
                // happens and the click listener does not fire as well.
                if (!Settings.isAdminViewEnabled(mContext)) {
                    return true;
                }
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return true;
                }
                final Appliance appliance = mAppliances.get(position);
                PopupMenu popup = new PopupMenu(mContext, viewHolder.actionLayout);
                popup.inflate(R.menu.appliance_menu);
                // The lambda captures position from when the menu opened, so the callback gets
                // that index even if the list changes while the menu is showing.
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.item_remove:
                            if (mListener != null) {
                                mListener.onRemove(appliance, position);
                            }
                            break;
                        case R.id.item_rename:
                            if (mListener != null) {
                                mListener.onEdit(appliance, position);
                            }
                            break;
                    }
                    return false;
                });
                popup.show();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAppliances.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewAppliance;
        TextView textViewTitle;
        RelativeLayout parentLayout;
        RelativeLayout actionLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewAppliance = itemView.findViewById(R.id.image_appliance);
            textViewTitle = itemView.findViewById(R.id.text_appliance_title);
            parentLayout = itemView.findViewById(R.id.parent_layout);
            actionLayout = itemView.findViewById(R.id.action_layout);
        }
    }

    public void removeAppliance(int pos) {
        // The item is removed from the caller's list first, then the RecyclerView is told.
        // notifyItemRangeChanged starts at pos and uses the new size as its count, so the rows
        // that shifted up rebind. Removing index 1 of 4 leaves 3 items and refreshes the rows from
        // index 1 on.
        mAppliances.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, getItemCount());
    }

    public void addAppliance(Appliance appliance) {
        mAppliances.add(appliance);
        // The new item is appended, so its index is the new size minus one: adding to 3 items
        // inserts at index 3.
        notifyItemInserted(getItemCount() - 1);
    }

    public interface ApplianceManipulationListener {
        void onClick(Appliance appliance, int position);

        void onEdit(Appliance appliance, int position);

        void onRemove(Appliance appliance, int position);
    }
}
