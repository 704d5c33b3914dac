// Stand-in for GSYVideoPlayer's base player view: plays one URL with android.media.MediaPlayer
// on a SurfaceView, reports prepared/completion/error to the callback, and goes full screen by
// moving itself over the activity's content.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.listener.StandardVideoAllCallBack;

import java.io.File;

public class GSYVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
    private static GSYVideoPlayer fullPlayer;

    protected String url;
    protected String title;
    private StandardVideoAllCallBack callBack;
    private final SurfaceView surface;
    private SurfaceHolder holder;
    /** True once the open video is ready to play. */
    protected boolean prepared;
    private int videoWidth;
    private int videoHeight;

    private Activity fullActivity;
    private ViewGroup oldParent;
    private int oldIndex;
    private ViewGroup.LayoutParams oldParams;
    private boolean hidStatusBar;
    private boolean hidActionBar;

    public GSYVideoPlayer(Context context) {
        this(context, null);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Keeps the URL and title; caching is not done by this stand-in. */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        this.url = url;
        this.title = title;
        return true;
    }

    public void setStandardVideoAllCallBack(StandardVideoAllCallBack callBack) {
        this.callBack = callBack;
    }

    /** Opens the URL in a new MediaPlayer (closing any other) and starts it once prepared. */
    public void startPlayLogic() {
        GSYVideoManager manager = GSYVideoManager.instance();
        manager.release();
        prepared = false;
        // GSYVideoPlayer plays through IjkPlayer by default, while this stub uses the platform
        // MediaPlayer, so which formats play and which errors arise depend on the device's own
        // player.
        MediaPlayer player = new MediaPlayer();
        manager.mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            if (callBack != null) {
                callBack.onPrepared(url, title, this);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (callBack != null) {
                callBack.onAutoComplete(url, title, this);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            playError(what, extra);
            return true;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            fitSurface();
        });
        try {
            if (holder != null) {
                player.setDisplay(holder);
            }
            player.setDataSource(getContext(), Uri.parse(url));
            player.prepareAsync();
        } catch (Exception e) {
            playError(e);
        }
    }

    /** Position of the open video in ms, 0 when none is playing. */
    public int getCurrentPositionWhenPlaying() {
        MediaPlayer player = GSYVideoManager.instance().getMediaPlayer();
        if (!prepared || player == null) {
            return 0;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public static void releaseAllVideos() {
        GSYVideoManager.instance().release();
        fullPlayer = null;
    }

    /** Covers the activity's content with this view; the flags hide the action bar and status bar. */
    public void startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // Unlike GSYVideoPlayer, whose startWindowFullscreen builds a second player view for full
        // screen and returns it, this returns nothing and reuses this same view, so listeners and
        // state set on it carry over.
        if (fullPlayer == this || !(context instanceof Activity) || !(getParent() instanceof ViewGroup)) {
            return;
        }
        fullActivity = (Activity) context;
        ViewGroup content = fullActivity.findViewById(android.R.id.content);
        oldParent = (ViewGroup) getParent();
        oldIndex = oldParent.indexOfChild(this);
        oldParams = getLayoutParams();
        oldParent.removeView(this);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hidStatusBar = statusBar;
        if (statusBar) {
            fullActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ActionBar bar = fullActivity instanceof AppCompatActivity
                ? ((AppCompatActivity) fullActivity).getSupportActionBar() : null;
        hidActionBar = actionBar && bar != null && bar.isShowing();
        if (hidActionBar) {
            bar.hide();
        }
        fullPlayer = this;
        onFullscreenChanged(true);
        if (callBack != null) {
            callBack.onEnterFullscreen(url, title, this);
        }
    }

    /** Puts the full-screen player back in its place; false if none was full screen. */
    public static boolean backFromWindowFull(Context context) {
        GSYVideoPlayer player = fullPlayer;
        if (player == null) {
            return false;
        }
        fullPlayer = null;
        ((ViewGroup) player.getParent()).removeView(player);
        player.oldParent.addView(player, Math.min(player.oldIndex, player.oldParent.getChildCount()), player.oldParams);
        if (player.hidStatusBar) {
            player.fullActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (player.hidActionBar) {
            ((AppCompatActivity) player.fullActivity).getSupportActionBar().show();
        }
        player.fullActivity = null;
        player.onFullscreenChanged(false);
        if (player.callBack != null) {
            player.callBack.onQuitFullscreen(player.url, player.title, player);
        }
        return true;
    }

    public boolean isIfCurrentIsFullscreen() {
        return fullPlayer == this;
    }

    /** Called after the view has gone into or out of full screen. */
    protected void onFullscreenChanged(boolean fullscreen) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        MediaPlayer player = GSYVideoManager.instance().getMediaPlayer();
        if (player != null) {
            player.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        MediaPlayer player = GSYVideoManager.instance().getMediaPlayer();
        if (player != null) {
            player.setDisplay(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::fitSurface);
    }

    /** Sizes the surface to the video's aspect ratio inside the view. */
    private void fitSurface() {
        int width = getWidth();
        int height = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
        LayoutParams lp = (LayoutParams) surface.getLayoutParams();
        lp.width = Math.round(videoWidth * scale);
        lp.height = Math.round(videoHeight * scale);
        surface.setLayoutParams(lp);
    }

    private void playError(Object... details) {
        if (callBack != null) {
            callBack.onPlayError(url, details);
        }
    }
}
