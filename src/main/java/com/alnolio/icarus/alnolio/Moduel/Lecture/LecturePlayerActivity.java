/*
 * Plays one lecture video from the launching intent, resumes at the saved position and records how
 * far the viewer got. onCreate finds the lecture's stored progress record, sets up the player and
 * its callbacks, and starts playback. onPrepared seeks to the saved seconds. Completion and
 * onDestroy write the current second and the finished flag back through DBSurveyorManager.
 * OrientationUtils stays disabled until the video is prepared; after that, the lock listener and
 * onConfigurationChanged switch it on and off so that rotating the device enters or leaves
 * fullscreen.
 */
package com.alnolio.icarus.alnolio.Moduel.Lecture;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.GSYVideoPlayer;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.StandardVideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.DB.DBLecture;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.R;

/**
 * 视频播放Activity
 */

public class LecturePlayerActivity extends BaseActivity {
    StandardGSYVideoPlayer detailPlayer;
    private AVObject lecture;
    private boolean isPlay;
    private boolean isPause;
    private OrientationUtils orientationUtils;
    private int mSeekPosition;
    /**
     * Stored progress for this lecture, or null if none exists; onPrepared reads its seek,
     * onAutoComplete reloads it, and onDestroy reads its finished flag.
     */
    private DBLecture dbLecture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lecture_player_activity);

        detailPlayer = (StandardGSYVideoPlayer) findViewById(R.id.detail_player);
        // The lecture must arrive as the Parcelable extra "lecture"; the next line dereferences
        // it, so a missing extra fails here.
        lecture = getIntent().getParcelableExtra("lecture");
        dbLecture = DBSurveyorManager.findLectureWithId(lecture.getObjectId());

        detailPlayer.setUp(lecture.getString("url"), true, null, lecture.getString("title"));
        resolveNormalVideoUI();

        //外部辅助的旋转，帮助全屏
        orientationUtils = new OrientationUtils(this, detailPlayer);
        //初始化不打开外部的旋转
        orientationUtils.setEnable(false);

        detailPlayer.setIsTouchWiget(true);
        //关闭自动旋转
        detailPlayer.setRotateViewAuto(false);
        detailPlayer.setLockLand(false);
        detailPlayer.setShowFullAnimation(false);
        detailPlayer.setNeedLockFull(true);

        // The fullscreen button rotates through OrientationUtils first and then opens the player's
        // fullscreen window.
        detailPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //直接横屏
                orientationUtils.resolveByClick();

                //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
                detailPlayer.startWindowFullscreen(LecturePlayerActivity.this, true, true);
            }
        });
        detailPlayer.setStandardVideoAllCallBack(new StandardVideoAllCallBack() {
            @Override
            public void onPrepared(String url, Object... objects) {

                //开始播放了才能旋转和全屏
                orientationUtils.setEnable(true);
                isPlay = true;

                // The stored seek is in seconds and the player takes milliseconds, so a saved 90
                // becomes seekTo(90000); with no record playback starts at 0.
                int seconds = (dbLecture != null)?dbLecture.getSeek().intValue():0;
                GSYVideoManager.instance().getMediaPlayer().seekTo(seconds*1000);
                GSYVideoManager.instance().getMediaPlayer().start();
            }
            @Override
            public void onClickStartIcon(String url, Object... objects) { }
            @Override
            public void onClickStartError(String url, Object... objects) { }
            @Override
            public void onClickStop(String url, Object... objects) { }
            @Override
            public void onClickStopFullscreen(String url, Object... objects) { }
            @Override
            public void onClickResume(String url, Object... objects) { }
            @Override
            public void onClickResumeFullscreen(String url, Object... objects) { }
            @Override
            public void onClickSeekbar(String url, Object... objects) { }
            @Override
            public void onClickSeekbarFullscreen(String url, Object... objects) { }
            @Override
            public void onAutoComplete(String url, Object... objects) {
                // The position is in milliseconds and integer division truncates it, so 125400 ms
                // is saved as 125 seconds.
                int seconds = detailPlayer.getCurrentPositionWhenPlaying() / 1000;
                DBSurveyorManager.addLectureToDB(lecture.getObjectId(), seconds, true);
                // Reloading the record means onDestroy later reads finished as true and does not
                // overwrite it with false.
                dbLecture = DBSurveyorManager.findLectureWithId(lecture.getObjectId());
            }
            @Override
            public void onEnterFullscreen(String url, Object... objects) { }
            @Override
            public void onQuitFullscreen(String url, Object... objects) {
                // Leaving fullscreen puts the screen back to portrait.
                if (orientationUtils != null) {
                    orientationUtils.backToProtVideo();
                }
            }
            @Override
            public void onQuitSmallWidget(String url, Object... objects) { }
            @Override
            public void onEnterSmallWidget(String url, Object... objects) { }
            @Override
            public void onTouchScreenSeekVolume(String url, Object... objects) { }
            @Override
            public void onTouchScreenSeekPosition(String url, Object... objects) { }
            @Override
            public void onTouchScreenSeekLight(String url, Object... objects) { }
            @Override
            public void onPlayError(String url, Object... objects) { }
            @Override
            public void onClickStartThumb(String url, Object... objects) { }
            @Override
            public void onClickBlank(String url, Object... objects) { }
            @Override
            public void onClickBlankFullscreen(String url, Object... objects) { }
        });

        // While the screen is locked, rotation handling is off, so turning the device does not
        // switch fullscreen.
        detailPlayer.setLockClickListener(new LockClickListener() {
            @Override
            public void onClick(View view, boolean lock) {
                if (orientationUtils != null) {
                    //配合下方的onConfigurationChanged
                    orientationUtils.setEnable(!lock);
                }
            }
        });

        // This only starts preparation; the seek and the enabling of rotation wait for the
        // onPrepared callback.
        detailPlayer.startPlayLogic();
    }

    @Override
    public void onBackPressed() {
        // Back first resets the orientation; if a fullscreen window was open, closing it uses up
        // the press, otherwise the activity finishes.
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
        if (StandardGSYVideoPlayer.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Progress is saved on every destroy, not only on completion, and the position is read
        // before releaseAllVideos tears down the player.
        int seconds = detailPlayer.getCurrentPositionWhenPlaying() / 1000;
        // Passes on the finished flag as read in onCreate or set on completion.
        boolean isFinished = (dbLecture != null) ? dbLecture.finished : false;
        DBSurveyorManager.addLectureToDB(lecture.getObjectId(), seconds, isFinished);
        GSYVideoPlayer.releaseAllVideos();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //如果旋转了就全屏
        if (isPlay && !isPause) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!detailPlayer.isIfCurrentIsFullscreen()) {
                    detailPlayer.startWindowFullscreen(LecturePlayerActivity.this, true, true);
                }
            } else {
                if (detailPlayer.isIfCurrentIsFullscreen()) {
                    StandardGSYVideoPlayer.backFromWindowFull(this);
                }
                if (orientationUtils != null) {
                    orientationUtils.setEnable(true);
                }
            }
        }
    }

    /**
     * Hides the title and back button on the normal, non-fullscreen player.
     */
    private void resolveNormalVideoUI() {
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getTitleTextView().setText("测试视频");
        detailPlayer.getBackButton().setVisibility(View.GONE);
    }
}
