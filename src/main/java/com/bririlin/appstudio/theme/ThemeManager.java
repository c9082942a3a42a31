package com.bririlin.appstudio.theme;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

/**
 * The app's theme colours, from the resources.
 */
public class ThemeManager {

    /**
     * @return the theme colour at index of the theme_colors array (8 left-menu pressed text, 9
     * left-menu active background), 0 when unset.
     */
    public static int getColorInt(int index) {
        TypedArray colors = AppStudioCore.getInstance().getResources().obtainTypedArray(R.array.theme_colors);
        try {
            return colors.getColor(index, 0);
        } finally {
            colors.recycle();
        }
    }

    public static int getIssueBackgroundColor() {
        Resources resources = AppStudioCore.getInstance().getResources();
        return resources.getColor(R.color.issue_background);
    }
}
