package com.bririlin.appstudio.util;

import android.content.Context;

/**
 * Cache of downloaded files.
 */
public class FileCacheManager {

    public FileCacheManager(Context context) {
    }
}
