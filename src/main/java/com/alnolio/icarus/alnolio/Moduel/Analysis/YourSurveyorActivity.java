/*
 * Shows the user's study analysis: on creation it shows the hud and fires two independent server
 * requests, one for accuracy records and one for per-day stats. Their callbacks fill the accuracys
 * list and the daystatMap counts, then refresh the progress and total-solved text views. Each of
 * the two fragments that can fill the shared container is handed the activity's own list or map
 * object, and the two tap views switch the container between them. The accuracy callback also
 * shows the chapter view, and nothing orders the two callbacks relative to each other.
 */
package com.alnolio.icarus.alnolio.Moduel.Analysis;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Base.DDDancingTextView;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBDayStat;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.AccuracyVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YourSurveyorActivity extends BaseActivity {
    private View dayStatTapView;
    private View chapterAnaTapView;
    public DDDancingTextView sumTV;
    public DDDancingTextView progressTV;

    /**
     * Filled only by the accuracy callback, which clears and refills this same list object, so any
     * chapter fragment already given it shares the new contents.
     */
    private ArrayList<AVObject> accuracys = new ArrayList<AVObject>();
    /**
     * Maps a date string to the number of solved questions for that day, summed over all records
     * sharing the date; the day-stat fragment is handed this map object directly.
     */
    private HashMap<String, Integer> daystatMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise_analysis_activity);

        dayStatTapView = findViewById(R.id.analysis_sum);
        chapterAnaTapView = findViewById(R.id.analysis_chapter);

        sumTV = (DDDancingTextView) findViewById(R.id.sum_dance_view);
        progressTV = (DDDancingTextView) findViewById(R.id.progress_dance_view);

        dayStatTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayStatView();
            }
        });
        chapterAnaTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChapterView();
            }
        });
        // Runs after the listeners are set, so a tap before the requests return shows fragments
        // built on the still-empty list and map.
        loadAccuracyAndDayStat();
    }

    //更新进度
    private void updateProgressView() {
        float scetionsCount = GlobalObject.getInstance().getScetionsCount();
        // Progress is records divided by section count, in percent. For example, 12 records over
        // 40 sections gives 30, which the format prints as "30.0%".
        float progress = (float) accuracys.size() / scetionsCount * 100;
        String progressString = String.format("%.1f%%", progress);

        if (progressTV != null) {
            if (progressString != null) {
                progressTV.setDuration(500);
                progressTV.setPrefixString("");
                progressTV.setNumberString(String.format("%s", progressString));
            } else {
                progressTV.setText("0%%");
            }
        }

    }

    //更新解题总数
    private void updateSumView() {
        Integer sum = 0;
        // Adds every day's count; for example, entries of 8 and 2 give 10, which is set as the
        // number string "10" with a duration of 500.
        for (String key : daystatMap.keySet()) {
            sum = sum + daystatMap.get(key);
        }

        if (sumTV != null) {
            if (sum != null) {
                sumTV.setDuration(500);
                sumTV.setPrefixString("");
                sumTV.setNumberString(String.format("%d", sum));

            } else {
                sumTV.setText("0%%");
            }
        }

    }

    private void loadAccuracyAndDayStat() {
        // The hud stays up until the accuracy callback returns; the day-stat request never touches
        // it.
        DDHudView.getInstance().show(this);
        AccuracyVO.requestMyAccuracys(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                DDHudView.getInstance().hide();

                // An empty or null result leaves the previous list and progress text unchanged,
                // but the chapter view below is still shown.
                if (objects != null && objects.size() > 0) {
                    accuracys.clear();
                    accuracys.addAll(objects);

                    updateProgressView();
                }
                //展示章节
                showChapterView();
            }
        });


        AccuracyVO.requestMyDayStats(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                if (objects != null && objects.size() > 0) {
                    for (int i = 0; i < objects.size(); i++) {
                        AVObject object = objects.get(i);
                        if (object != null) {

                            String dataStr = object.getString("dateStr");

                            // Today's Android record takes its count from the local DBDayStat row
                            // for this date and platform instead of the server's dCount, and is
                            // skipped when no local row exists; every other record uses its own
                            // dCount.
                            if (dataStr.equals(MyDateUtils.getDateStr(MyDateUtils.getNowDate(), "yyyy-MM-dd")) && object.getString("platform").equals("android")) {
                                DBDayStat dayStat = DBSurveyorManager.findDBDayStat(dataStr, "android");
                                if (dayStat != null) {
                                    if (daystatMap.get(dataStr) != null && daystatMap.get(dataStr) > 0) {
                                        Integer count = daystatMap.get(dataStr) + dayStat.dCount;
                                        daystatMap.put(object.getString("dateStr"), count);
                                    } else {
                                        daystatMap.put(dataStr, dayStat.dCount);
                                    }
                                }
                            } else {
                                // Records that share a date are added together, so counts of 3 and
                                // 5 for one date store 8; an absent or zero entry is simply
                                // overwritten.
                                if (daystatMap.get(dataStr) != null && daystatMap.get(dataStr) > 0) {
                                    Integer count = daystatMap.get(dataStr) + object.getInt("dCount");
                                    daystatMap.put(object.getString("dateStr"), count);
                                } else {
                                    daystatMap.put(dataStr, object.getInt("dCount"));
                                }
                            }

                        }
                    }
                    // Runs once after all records are folded in, and only when the server returned
                    // at least one.
                    updateSumView();

                }
            }
        });
    }

    //显示章节解析
    private void showChapterView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ChapterAnslysisFragment chapterAnslysisFragment = new ChapterAnslysisFragment();
        chapterAnslysisFragment.accuracys = accuracys;
        // Both fragment views replace whatever sits in the same container, which is how the two
        // tap views toggle between them; commitAllowingStateLoss lets this commit even if a
        // request callback arrives after the activity has saved its state.
        transaction.replace(R.id.fl_chapter_calendar, chapterAnslysisFragment, "YourSurveyorActivity");
        transaction.commitAllowingStateLoss();
    }

    //显示每日题数统计
    public void showDayStatView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DayStatFragment dayStatFragment = new DayStatFragment();
        dayStatFragment.daystatMap = daystatMap;
        transaction.replace(R.id.fl_chapter_calendar, dayStatFragment, "YourSurveyorActivity");
        transaction.commitAllowingStateLoss();
    }
}
