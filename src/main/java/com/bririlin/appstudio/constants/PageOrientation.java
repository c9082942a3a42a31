/*
 * Page orientations with integer codes for storage, plus lookups from a code and from the device
 * configuration.
 */
package com.bririlin.appstudio.constants;

import android.content.res.Configuration;
import android.view.View;

public enum PageOrientation {
    PORTRAIT(0), LANDSCAPE(1);

    private final int code;

    PageOrientation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PageOrientation orientationForCode(Integer code) {
        // A null or unknown code, such as 2, gives null rather than a default.
        if (code != null) {
            for (PageOrientation orientation : values()) {
                if (orientation.code == code) {
                    return orientation;
                }
            }
        }
        return null;
    }

    public static PageOrientation getPageOrientation(int configurationOrientation) {
        // Only ORIENTATION_LANDSCAPE maps to LANDSCAPE; portrait and undefined (0) configurations
        // both give PORTRAIT.
        return configurationOrientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : PORTRAIT;
    }

    public static PageOrientation getPageOrientation(View view) {
        return getPageOrientation(view.getResources().getConfiguration().orientation);
    }
}
