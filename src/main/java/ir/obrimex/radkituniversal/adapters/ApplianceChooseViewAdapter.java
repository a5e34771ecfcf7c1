/*
 * Shows appliances as a list of image-and-name tiles and reports which one the user taps. The
 * RecyclerView inflates each tile in onCreateViewHolder and fills it in onBindViewHolder from the
 * appliance at that index. A tap on the tile's action area looks the appliance up again by its
 * current position and passes it, with that position, to the listener set through
 * setOnChooseApplianceListener. The adapter keeps a reference to the list it is given and does not
 * change it.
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
import ir.obrimex.radkituniversal.model.appliances.Appliance;

import java.util.List;

public class ApplianceChooseViewAdapter extends RecyclerView.Adapter<ApplianceChooseViewAdapter.ViewHolder> {

    private List<Appliance> mAppliances;
    private Context mContext;
    private static final String TAG = "ApplianceChooseViewAdapter";
    /**
     * Optional; while it is null, taps are ignored.
     */
    private ChooseApplianceListener mListener;

    public ApplianceChooseViewAdapter(Context context, List<Appliance> appliances) {
        mAppliances = appliances;
        mContext = context;
    }

    public void setOnChooseApplianceListener(ChooseApplianceListener listener) {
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
        // The appliance's image string is used as a drawable resource name in the app's package,
        // and getIdentifier returns 0 when no drawable has that name.
        final int drawableResourceId = mContext.getResources().getIdentifier(mAppliances.get(i).getImage(),
                "drawable", mContext.getPackageName());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // setMargins takes pixels, so each tile gets 15 px on every side whatever the screen
        // density, and its size follows its content.
        layoutParams.setMargins(15, 15, 15, 15);
        viewHolder.parentLayout.setLayoutParams(layoutParams);

        viewHolder.imageViewAppliance.setImageResource(drawableResourceId);
        viewHolder.textViewTitle.setText(mAppliances.get(i).getName());
        viewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured from i, so a tile
                // moved since binding reports where it is now.
                int position = viewHolder.getLayoutPosition();
                Appliance appliance = mAppliances.get(position);

                if (mListener != null) {
                    mListener.onCLickListener(appliance, position);
                }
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

    public interface ChooseApplianceListener {
        void onCLickListener(Appliance appliance, int position);
    }
}
