/*
 * Authored page widths, each flagged as Android content or not; isAndroidContent looks a width up
 * among them.
 */
package com.bririlin.appstudio.constants;

/**
 * The page widths content is authored at.
 */
public enum ContentSize {
    IPAD_PORTRAIT(768, false), IPAD_LANDSCAPE(1024, false), ANDROID_PORTRAIT(800, true), ANDROID_LANDSCAPE(1280, true);

    private final int width;
    private final boolean android;

    ContentSize(int width, boolean android) {
        this.width = width;
        this.android = android;
    }

    public static boolean isAndroidContent(int width) {
        for (ContentSize size : values()) {
            if (size.width == width) {
                return size.android;
            }
        }
        // A width that matches no constant, such as 600, counts as not Android content.
        return false;
    }
}
