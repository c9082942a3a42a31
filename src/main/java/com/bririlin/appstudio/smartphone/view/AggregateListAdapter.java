/*
 * Joins child adapters into one list: adapterAt maps each position to a child adapter and a
 * position inside it, and view types are renumbered so that two children never share a type
 * number. getCount and getViewTypeCount are sums over the children. The item, view, type and
 * enabled calls each forward to the child found for the position.
 */
package com.bririlin.appstudio.smartphone.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of several adapters, shown one after the other in the order they were added.
 */
public class AggregateListAdapter extends BaseAdapter {

    private final List<ListAdapter> adapters = new ArrayList<ListAdapter>();

    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        notifyDataSetChanged();
    }

    /** The adapter holding this position; position is made relative to it in offset[0]. */
    private ListAdapter adapterAt(int position, int[] offset) {
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                offset[0] = position;
                return adapter;
            }
            // Each skipped adapter adds its view type count to offset[1], so it ends as the first
            // type number of the found adapter; callers must pass it zeroed. Example: counts 1 and
            // 5, type counts 1 and 2; position 3 skips the first adapter and gives the second,
            // with offset[0] 2 and offset[1] 1.
            position -= adapter.getCount();
            offset[1] += adapter.getViewTypeCount();
        }
        // Reached when position is at or past the total count.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = new int[2];
        return adapterAt(position, offset).getItem(offset[0]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = new int[2];
        return adapterAt(position, offset).getView(offset[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : adapters) {
            count += adapter.getViewTypeCount();
        }
        // ListView rejects a type count below one, so an aggregate with no children still reports
        // one.
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] offset = new int[2];
        ListAdapter adapter = adapterAt(position, offset);
        int type = adapter.getItemViewType(offset[0]);
        // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted so they keep their
        // meaning.
        return type < 0 ? type : offset[1] + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, so disabled child rows such as section
        // headers stay unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = new int[2];
        return adapterAt(position, offset).isEnabled(offset[0]);
    }
}
