/*
 * Shows a grid or list of drawable icons whose resource names come from a list of strings, and
 * reports which one the user taps. Binding turns each name into a drawable id, shows it with its
 * title hidden, and wires the row's action area to PickIconListener. Rows reuse the appliance list
 * item layout.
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
import androidx.recyclerview.widget.RecyclerView;

import ir.obrimex.radkituniversal.R;

import java.util.List;

public class IconPickerViewAdapter extends RecyclerView.Adapter<IconPickerViewAdapter.ViewHolder> {
    private static final String TAG = "IconPickerViewAdapter";
    private List<String> mIcons;
    private Context mContext;
    private PickIconListener mListener;

    public IconPickerViewAdapter(Context mContext, List<String> mIcons, PickIconListener listener) {
        this.mIcons = mIcons;
        this.mContext = mContext;
        this.mListener = listener;
    }


    public interface PickIconListener {
        void onCLickListener(String icon, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imageViewAppliance;
        TextView textViewTitle;
        RelativeLayout parentLayout, actionLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            this.imageViewAppliance = (ImageView) itemView.findViewById(R.id.image_appliance);

            this.textViewTitle = (TextView) itemView.findViewById(R.id.text_appliance_title);

            this.parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);

            this.actionLayout = (RelativeLayout) itemView.findViewById(R.id.action_layout);

        }

    }

    @NonNull
    @Override
    public IconPickerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_appliance, viewGroup, false);

        IconPickerViewAdapter.ViewHolder holder = new IconPickerViewAdapter.ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final IconPickerViewAdapter.ViewHolder viewHolder, int i) {
        // Resolves the drawable by its resource name within this package. getIdentifier returns 0
        // when no drawable has that name.
        int id = mContext.getResources().getIdentifier(mIcons.get(i), "drawable", mContext.getPackageName());

        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // setMargins takes pixel values, so the gap around each icon is 15 px on every side
        // regardless of screen density.
        parentLayoutParams.setMargins(15,15, 15,15);

        viewHolder.parentLayout.setLayoutParams(parentLayoutParams);

        viewHolder.imageViewAppliance.setImageResource(id);

        // Hides the title because this picker shows icons only.
        viewHolder.textViewTitle.setVisibility(View.GONE);

        viewHolder.actionLayout.setOnClickListener(view -> {
            // Uses the row's layout position at tap time to read the icon name, and passes that
            // name together with the position to the listener.
            int pos = viewHolder.getLayoutPosition();
            String icon = mIcons.get(pos);

            if (mListener != null)
                mListener.onCLickListener(icon, pos);
        });
    }

    @Override
    public int getItemCount() {
        return mIcons.size();
    }

}
