package ir.obrimex.radkituniversal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.model.appliances.Appliance;

import java.util.List;

/**
 * Spinner adapter that shows each appliance of the list it is given as its image (a drawable
 * looked up by the appliance's image name) and its name.
 */
public class ApplianceSpinnerViewAdapter extends ArrayAdapter<Appliance> {

    public ApplianceSpinnerViewAdapter(Context context, int textViewResourceId, List<Appliance> objects) {
        // The passed list stays the adapter's backing list; getView and getDropDownView are both
        // overridden, so the base adapter's own text binding is not used.
        super(context, textViewResourceId, 0, objects);
    }

    /**
     * Shared by the closed spinner and its drop-down list, so both show the same row.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        Appliance item = getItem(position);
        if (item == null)
            return convertView;

        if (convertView == null)
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_simple_image_text, parent, false);

        ImageView icon = convertView.findViewById(R.id.image_view);
        TextView textView = convertView.findViewById(R.id.text_view);

        // getIdentifier returns 0 when no drawable has that name, which clears the image.
        int drawableResourceId = getContext().getResources().getIdentifier(item.getImage(),
                "drawable", getContext().getPackageName());
        icon.setImageResource(drawableResourceId);
        textView.setText(item.getName());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
