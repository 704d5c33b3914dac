// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: the player view with a title bar (back
// button and title), a full-screen button, an exit button and lock button shown in full screen,
// and tap-to-pause on the picture.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.GSYVideoPlayer;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;

import java.io.File;

public class StandardGSYVideoPlayer extends GSYVideoPlayer {
    private final LinearLayout topBar;
    private final TextView backButton;
    private final TextView titleTextView;
    private final TextView fullscreenButton;
    private final TextView exitFullscreenButton;
    private final TextView lockButton;
    private boolean needLockFull;
    private boolean locked;
    private LockClickListener lockClickListener;
    private int titleVisibility;
    private int backVisibility;
    private CharSequence inlineTitle;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0x66000000);
        backButton = control(context, "\u2190");
        backButton.setOnClickListener(v -> backFromWindowFull(getContext()));
        titleTextView = control(context, "");
        topBar.addView(backButton);
        topBar.addView(titleTextView);
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        fullscreenButton = control(context, "全屏");
        fullscreenButton.setOnClickListener(v -> startWindowFullscreen(getContext(), true, true));
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        exitFullscreenButton = control(context, "退出全屏");
        exitFullscreenButton.setOnClickListener(v -> backFromWindowFull(getContext()));
        addView(exitFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        lockButton = control(context, "锁定");
        lockButton.setOnClickListener(v -> {
            locked = !locked;
            showControls();
            if (lockClickListener != null) {
                lockClickListener.onClick(v, locked);
            }
        });
        addView(lockButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT));

        // Here a tap on the picture pauses or resumes, whereas in StandardGSYVideoPlayer a tap
        // shows or hides the controls and play or pause goes through the start button;
        // onClickBlank is never sent here.
        setOnClickListener(v -> {
            MediaPlayer player = GSYVideoManager.instance().getMediaPlayer();
            if (locked || player == null || !prepared) {
                return;
            }
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        });
        showControls();
    }

    @Override
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        titleTextView.setText(title);
        return super.setUp(url, cacheWithPlay, cachePath, title);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getBackButton() {
        return backButton;
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    /** Kept for the callers; this stand-in has no touch gestures for seeking, volume or light. */
    public void setIsTouchWiget(boolean isTouchWiget) {
    }

    /** Kept for the callers; OrientationUtils turns the screen here. */
    public void setRotateViewAuto(boolean rotateViewAuto) {
    }

    /** Kept for the callers; OrientationUtils turns the screen here. */
    public void setLockLand(boolean lockLand) {
    }

    /** Kept for the callers; full screen is shown without animation. */
    public void setShowFullAnimation(boolean showFullAnimation) {
    }

    /** Whether the lock button is shown in full screen. */
    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
        showControls();
    }

    public void setLockClickListener(LockClickListener lockClickListener) {
        this.lockClickListener = lockClickListener;
    }

    @Override
    protected void onFullscreenChanged(boolean fullscreen) {
        if (fullscreen) {
            titleVisibility = titleTextView.getVisibility();
            backVisibility = backButton.getVisibility();
            inlineTitle = titleTextView.getText();
            titleTextView.setText(title); // full screen names the video given to setUp
            titleTextView.setVisibility(VISIBLE);
            backButton.setVisibility(VISIBLE);
        } else {
            titleTextView.setVisibility(titleVisibility);
            titleTextView.setText(inlineTitle);
            backButton.setVisibility(backVisibility);
            locked = false;
        }
        showControls();
    }

    /** Shows the buttons that fit the state; a lock hides all but the lock button. */
    private void showControls() {
        boolean full = isIfCurrentIsFullscreen();
        topBar.setVisibility(locked ? GONE : VISIBLE);
        fullscreenButton.setVisibility(full ? GONE : VISIBLE);
        exitFullscreenButton.setVisibility(full && !locked ? VISIBLE : GONE);
        lockButton.setVisibility(full && needLockFull ? VISIBLE : GONE);
        lockButton.setText(locked ? "解锁" : "锁定");
    }

    private TextView control(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        int pad = Math.round(10 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}
