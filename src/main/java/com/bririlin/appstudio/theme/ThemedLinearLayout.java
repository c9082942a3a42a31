/*
 * Adds nothing to LinearLayout: each of the three constructors only passes its arguments to the
 * matching super constructor, so it inflates from layout XML like LinearLayout.
 */
package com.bririlin.appstudio.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout of the app's theme.
 */
public class ThemedLinearLayout extends LinearLayout {

    public ThemedLinearLayout(Context context) {
        super(context);
    }

    public ThemedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
