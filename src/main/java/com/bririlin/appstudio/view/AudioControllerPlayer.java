package com.bririlin.appstudio.view;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;

/**
 * Plays the audio of pages, one source at a time, on a player from AppStudioCore.getMediaPlayer().
 */
public class AudioControllerPlayer {

    private static final String TAG = "AudioControllerPlayer";

    private static LazyMediaPlayer sPlayer;

    /**
     * Plays the file from its start, in place of whatever played before.
     */
    public static synchronized void playAudio(String path, Issue issue, int pageIndex) {
        play(path, false);
    }

    /**
     * Plays the source unless it is the one playing already.
     */
    public static synchronized void playAudioIfNotAlreadyPlaying(String src, boolean loop, Issue issue, int pageIndex) {
        if (isPlaying() && src != null && src.equals(sPlayer.getPath())) {
            return;
        }
        // a paused source resumes where it stopped.
        if (sPlayer != null && src != null && src.equals(sPlayer.getPath())) {
            sPlayer.setLooping(loop);
            sPlayer.start();
            return;
        }
        play(src, loop);
    }

    private static void play(String path, boolean loop) {
        release();
        try {
            sPlayer = AppStudioCore.getInstance().getMediaPlayer();
            sPlayer.setDataSource(path);
            sPlayer.setLooping(loop);
            sPlayer.prepare();
            sPlayer.start();
        } catch (Exception e) {
            Log.w(TAG, "Could not play audio " + path, e);
            release();
        }
    }

    private static void release() {
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
        }
    }

    public static synchronized void pauseMediaPlayer() {
        if (isPlaying()) {
            sPlayer.pause();
        }
    }

    /**
     * Pauses the player only when it plays this source.
     */
    public static synchronized void pauseMediaPlayer(String src) {
        if (isPlaying() && src.equals(sPlayer.getPath())) {
            sPlayer.pause();
        }
    }

    public static synchronized boolean isPlaying() {
        try {
            return sPlayer != null && sPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
