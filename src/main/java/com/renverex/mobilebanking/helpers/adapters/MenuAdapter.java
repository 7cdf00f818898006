/*
 * Adds a selected-row look to SimpleAdapter's binding. The adapter keeps the same list of maps it
 * binds from and reads each row's "active" value; only the exact string "true" counts, so a
 * missing key or any other value leaves the row plain.
 */
package com.renverex.mobilebanking.helpers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Side menu rows. Binds like a SimpleAdapter and marks the row whose "active" value is "true" as
 * activated, with a highlighted background.
 */
public class MenuAdapter extends SimpleAdapter {
    /**
     * ARGB gray at alpha 0x40 of 0xFF, about a quarter opacity over the row.
     */
    private static final int ACTIVE_BACKGROUND = 0x40808080;

    private List<HashMap<String, String>> mItems;

    public MenuAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        boolean active = "true".equals(mItems.get(position).get("active"));
        // Both states are set on every call, because a recycled convertView would otherwise keep
        // the highlight of the row it last showed.
        view.setActivated(active);
        view.setBackgroundColor(active ? ACTIVE_BACKGROUND : Color.TRANSPARENT);

        return view;
    }
}
