/*
 * Binds a list of Destination entries to rows inflated from the message_destination_items layout,
 * each row showing the entry's description and a check box set from its checked flag. Row views
 * are recycled, and the ViewHolder kept in each view's tag means the findViewById lookups run only
 * when a row is first inflated.
 */
package br.com.brilaria.smobileresponder.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.dataContracts.entities.Destination;

import java.util.ArrayList;

public class DestinationsAdapter extends ArrayAdapter {
    /**
     * getCount and getItem read from this list, and every element must be a Destination, or
     * getItem throws ClassCastException.
     */
    private ArrayList dataSet;
    Context mContext;


    private static class ViewHolder {
        TextView destinationName;
        CheckBox checkBox;
    }

    public DestinationsAdapter(ArrayList data, Context context) {
        super(context, R.layout.message_destination_items, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public int getCount() {
        return dataSet.size();
    }


    @Override
    public Destination getItem(int position) {
        return (Destination)dataSet.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder = null; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.message_destination_items, parent, false);
            viewHolder.destinationName = (TextView) convertView.findViewById(R.id.destinationName);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            // A recycled view was inflated by an earlier call here, so its tag holds the
            // ViewHolder stored then.
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        Destination item = getItem(position);

        // Both views are set on every call, because a recycled row would otherwise keep the text
        // and checked state of the item it showed before.
        viewHolder.destinationName.setText(item.getDescription());
        viewHolder.checkBox.setChecked(item.getChecked());

        return result;
    }
}
