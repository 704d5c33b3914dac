// Stand-in for GSYVideoPlayer's GSYVideoManager: holds the one android.media.MediaPlayer in use.
package com.shuyu.gsyvideoplayer;

import android.media.MediaPlayer;

public class GSYVideoManager {
    private static GSYVideoManager instance;

    MediaPlayer mediaPlayer;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    /** The player of the video now open (seekTo, start, ...), or null when none is. */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
