/*
 * Array adapter for strings that pads each row 30 pixels on the left and 20 on the other sides,
 * and gives drop-down rows an opaque white background. The casts expect the given layout's root to
 * be a TextView.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PaddedStringAdapter extends ArrayAdapter<String> {

    public PaddedStringAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);

        view.setPadding(30, 20, 20, 20);
        view.setBackgroundColor(0xffffffff);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setPadding(30, 20, 20, 20);
        return view;
    }
}
