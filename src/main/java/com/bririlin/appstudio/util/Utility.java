package com.bririlin.appstudio.util;

import android.content.Context;

import com.bririlin.appstudio.AppStudioCore;

public class Utility {

    /**
     * The app's files directory (external when available), the folder the file provider serves.
     */
    public static String getBaseFileDirString(Context context) {
        return AppStudioCore.getInstance().getAppStudioFilesDirectory(null).getAbsolutePath();
    }
}
