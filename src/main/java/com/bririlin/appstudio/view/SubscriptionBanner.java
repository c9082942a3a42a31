/*
 * Builds a banner in code: a LinearLayout holding three padded TextViews for the title,
 * description and price, in that order. The type sets the orientation, and any value other than
 * HORIZONTAL gives a vertical stack.
 */
package com.bririlin.appstudio.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A banner offering a subscription: its title, description and price, side by side or stacked.
 */
public class SubscriptionBanner {

    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    private final int mType;

    public SubscriptionBanner(int type) {
        mType = type;
    }

    public ViewGroup getLayout(LayoutInflater inflater, String title, String description, String price) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(mType == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (String text : new String[] { title, description, price }) {
            TextView textView = new TextView(inflater.getContext());
            textView.setText(text);
            // The padding is in raw pixels, not scaled by screen density.
            textView.setPadding(8, 8, 8, 8);
            layout.addView(textView);
        }
        return layout;
    }
}
