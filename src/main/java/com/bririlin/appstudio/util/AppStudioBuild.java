/*
 * Finds git.properties through the application's class loader and writes each key and value to the
 * info log, sorted by key. A missing resource gives one info line, and a read failure gives one
 * warning.
 */
package com.bririlin.appstudio.util;

import android.app.Application;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Logs the build's git.properties resource (commit, branch, ...) when the build has one.
 */
public class AppStudioBuild {
    private static final String TAG = "AppStudioBuild";
    private static final String GIT_PROPERTIES = "git.properties";

    private final Application mApplication;

    public AppStudioBuild(Application application) {
        mApplication = application;
    }

    public void logGitProperties() {
        InputStream in = mApplication.getClassLoader().getResourceAsStream(GIT_PROPERTIES);
        if (in == null) {
            Log.i(TAG, "No " + GIT_PROPERTIES + " in this build");
            return;
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            in.close();
            // A TreeMap over the loaded properties sorts the entries by key, so the log order is
            // the same on every run.
            for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(properties).entrySet()) {
                Log.i(TAG, entry.getKey() + "=" + entry.getValue());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read " + GIT_PROPERTIES, e);
        }
    }
}
