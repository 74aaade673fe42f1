/*
 * Backs the weekly totals grid. Each DisplayItem becomes one week_grid_item row showing its title
 * and description. setItems swaps in a whole new list and asks the attached grid to redraw.
 */
package com.welmetia.android.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmetia.android.R;
import com.welmetia.android.model.DisplayItem;

import java.util.ArrayList;

public class WeekAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Replaced by the constructor argument and later by setItems. The list is held by reference,
     * not copied.
     */
    private ArrayList<DisplayItem> items = new ArrayList<DisplayItem>();

    public WeekAdapter(Context context, ArrayList<DisplayItem> data) {
        items = data;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes the new list as is and calls notifyDataSetChanged, so the GridView asks again for
     * getCount and getView.
     */
    public void setItems(ArrayList<DisplayItem> items_) {
        items = items_;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // return true to leave enabled, or else return false to disable.
        return items.get(position).selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisplayItem item = items.get(position);

        // convertView is not used, so every call inflates a fresh row with no parent.
        View v = inflater.inflate(R.layout.week_grid_item, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(item.title);

        TextView description = (TextView) v.findViewById(R.id.value);
        description.setText(item.description);

        return v;
    }

}
