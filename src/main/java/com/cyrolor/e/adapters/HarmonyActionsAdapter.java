/*
 * Shows a fixed array of action names as plain text rows, reusing recycled rows when given and
 * hiding the list-item layout's icon so only the label appears.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrolor.e.R;

public class HarmonyActionsAdapter extends ArrayAdapter<String>
{
    public HarmonyActionsAdapter(Context context, String[] actions)
    {
        // choose_element is only the base resource, because getView always inflates
        // widget_list_item.
        super(context, R.layout.choose_element, actions);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        String action = getItem(position);

        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_list_item, parent, false);

        convertView.findViewById(R.id.icon).setVisibility(View.GONE);
        TextView actionTextView = (TextView) convertView.findViewById(R.id.label);
        actionTextView.setText(action);

        return convertView;
    }
}
