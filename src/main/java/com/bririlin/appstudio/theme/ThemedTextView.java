/*
 * Adds nothing to TextView: its three constructors each hand their arguments to the matching
 * TextView constructor, so it can be used in layout XML.
 */
package com.bririlin.appstudio.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView of the app's theme.
 */
public class ThemedTextView extends TextView {

    public ThemedTextView(Context context) {
        super(context);
    }

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
