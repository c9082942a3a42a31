/*
 * Supplies exactly one row, a bold padded TextView showing the title, which the list treats as
 * disabled; getItem returns the title for any position.
 */
package com.bririlin.appstudio.smartphone.view;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A single, not clickable header row showing a section title.
 */
public class SectionHeaderAdapter extends BaseAdapter {

    private final String title;

    public SectionHeaderAdapter(String title) {
        this.title = title;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return title;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused; any other view is replaced by a new one.
        TextView header = convertView instanceof TextView ? (TextView) convertView
                : new TextView(parent.getContext());
        // Converts eight density-independent pixels to pixels: at density 2.0 the padding is 16 on
        // each side.
        int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(title);
        return header;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Disabled so that clicks and selection skip the header.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
