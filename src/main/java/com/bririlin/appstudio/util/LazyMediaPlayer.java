package com.bririlin.appstudio.util;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that remembers the path it plays, so a caller can tell whether a source is the
 * one already loaded.
 */
public class LazyMediaPlayer extends MediaPlayer {

    private String mPath;

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
