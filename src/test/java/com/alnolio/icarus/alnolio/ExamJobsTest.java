/*
 * Tests the exam flow as a user drives it on the screens: opening the one listed exam from the
 * home tile, answering, leaving and resuming with the answers and time kept, handing in, and
 * checking the score, the stored new_examrecord and the review screen. Further tests cover the
 * exam-record list's purchase gate and the learning-analysis screen. The helpers choose, openExam
 * and handIn wrap the steps the tests repeat. Each test first makes its own user with signUp or
 * logInUserOfDaysAgo and then relies on AppTest's looper, screen and store helpers.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Analysis.YourSurveyorActivity;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamActivity;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamRecordActivity;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamResultActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Request.Request.AccuracyVO;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.roomorama.caldroid.CaldroidFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Taking an exam, its result, the exam records and the learning analysis. */
public class ExamJobsTest extends AppTest {

    /**
     * The exam's three question ids in page order; assertEquals on the list also checks that the
     * order is stored.
     */
    static final List<String> EXAM_IDS = Arrays.asList("q_zh_single_1", "q_zh_multi_1", "q_zh_analysis_1");

    /**
     * Parses a timer text "mm:ss" into seconds, e.g. "02:05" gives 2 * 60 + 5 = 125; any other
     * shape throws.
     */
    static int seconds(String mmss) {
        String[] parts = mmss.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Taps options (0 = A) of a question page, one after another. */
    static void choose(ExamActivity exam, String sort, int... options) {
        for (int option : options) {
            // Option views carry ids 1000 plus the option's index, so option 2 is id 1002 (C). The
            // page is looked up again before each tap because answering can move the pager to the
            // next page.
            tap(questionPage(exam, sort).findViewById(1000 + option));
        }
    }

    /** From the home screen's 历年真题 tile, the first exam of the list, as the user opens it. */
    static ActivityController<ExamActivity> openExam(HomeActivity home) {
        tap(home, R.id.view_real);
        ExamListActivity list = startNext(home, ExamListActivity.class);
        tapRow(list, R.id.listview_exam, 0);
        return startNextController(list, ExamActivity.class);
    }

    /** Hands the exam in (confirming the not-all-done question if asked) and opens the result; the exam stops after it, as on Android. */
    static ExamResultActivity handIn(ActivityController<ExamActivity> exam, boolean confirmUndone) {
        // handIn needs confirmUndone to match the exam: pass true only when some question is left
        // undone, since that is the case in which the tests expect the confirm alert.
        tap(exam.get(), R.id.textView_commit);
        if (confirmUndone) {
            assertEquals("还有题目未做完确定要交卷吗？", latestAlertText());
            answerLatestAlert(true);
        }
        // Pausing before the result screen is started and stopping after it follows the order a
        // leaving activity goes through.
        assertTrue(exam.get().isFinishing());
        exam.pause();
        ExamResultActivity result = startNext(exam.get(), ExamResultActivity.class);
        exam.stop().destroy();
        idle();
        return result;
    }

    @Test
    public void takeExam_answerTimerLeaveSaveResumeAndHandIn() throws Exception {
        signUp();
        HomeActivity home = startHome();
        tap(home, R.id.view_real);
        ExamListActivity list = startNext(home, ExamListActivity.class);
        assertEquals("历年真题", text(list, R.id.textView_tips));
        ListView exams = rows(list, R.id.listview_exam);
        // The shipped data holds exactly one exam.
        assertEquals(1, exams.getCount());
        assertEquals("2015年测绘综合能力真题", text(exams.getChildAt(0), R.id.textView_title));
        assertEquals("进入", text(exams.getChildAt(0), R.id.textView_price));
        tapRow(list, R.id.listview_exam, 0);
        ActivityController<ExamActivity> controller = startNextController(list, ExamActivity.class);
        ExamActivity exam = controller.get();

        assertEquals("单选题", text(questionPage(exam, "1/3"), R.id.TextView_head_category));
        choose(exam, "1/3", 0);
        ViewPager pager = exam.findViewById(R.id.viewpager_question);
        // Answering a single choice moves the pager on by itself, from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
        // Two options of the multiple choice; the third question stays undone, so the answer sheet
        // counts one undone.
        choose(exam, "2/3", 0, 1);
        tap(exam, R.id.button_sheet);
        assertEquals("共3题，还有1未做", text(exam, R.id.textView_sheet_stat));
        final ExamActivity first = exam;
        // The exam timer runs on the app's own thread; waiting until it shows at least a second
        // makes the saved duration positive.
        idleUntil(() -> seconds(text(first, R.id.textView_time)) > 0);

        tap(exam, R.id.textView_back);
        assertEquals("确定要退出当前考试吗", latestAlertText());
        answerLatestAlert(true);
        assertTrue(exam.isFinishing());
        // The exam's progress is written while the screen goes down, so it is read only after
        // destroy.
        controller.pause().stop().destroy();
        // The saved progress is read by the exam's id, e_zh_1.
        HashMap<String, Object> saved = QuestionVO.loadResultFromXml(exam, "e_zh_1");
        int duration = Integer.parseInt(saved.get("duration").toString());
        assertTrue(duration > 0);

        // Back in: the answers and the time come back and it opens on the question not done.
        tapRow(list, R.id.listview_exam, 0);
        controller = startNextController(list, ExamActivity.class);
        exam = controller.get();
        // Index 2 is the third question, the first one not done.
        assertEquals(2, ((ViewPager) exam.findViewById(R.id.viewpager_question)).getCurrentItem());
        final ExamActivity again = exam;
        idleUntil(() -> seconds(text(again, R.id.textView_time)) > 0);
        // The timer goes on from the saved duration instead of starting again at zero.
        assertTrue(seconds(text(exam, R.id.textView_time)) > duration);
        tap(exam, R.id.button_sheet);
        assertEquals("共3题，还有1未做", text(exam, R.id.textView_sheet_stat));

        // The result screen's intent carries the exam object and the total time spent.
        Intent result = handIn(controller, true).getIntent();
        assertEquals("e_zh_1", ((AVObject) result.getParcelableExtra("data")).getObjectId());
        assertTrue(result.getIntExtra("duration", -1) > duration);
    }

    @Test
    public void examResult_scoreStoredRecordAndReview() throws Exception {
        AVUser me = signUp();
        ActivityController<ExamActivity> exam = openExam(startHome());
        choose(exam.get(), "1/3", 0);
        // A, B and C together are the multiple choice's correct answer (the review below shows ABC
        // on both sides).
        choose(exam.get(), "2/3", 0, 1, 2);
        // Opening the analysis counts the analysis question as done and right: the status reads
        // three right and none undone.
        tap(questionPage(exam.get(), "3/3"), R.id.button_show_analysis);
        ExamResultActivity result = handIn(exam, false);

        // One point per right question here: 3 of 3 gives 3.0.
        assertEquals("3.0", text(result, R.id.textView_score));
        assertEquals("共3题，做对3道，做错0道，还有0未做", text(result, R.id.textView_status));
        List<AVObject> records = stored("new_examrecord", "examProduct");
        assertEquals(1, records.size());
        AVObject record = records.get(0);
        assertEquals(me.getObjectId(), record.getAVObject("user").getObjectId());
        assertEquals("e_zh_1", record.getAVObject("examProduct").getObjectId());
        assertEquals(3.0, record.getNumber("score").doubleValue(), 0.001);
        assertEquals(EXAM_IDS, record.getList("questionIds"));
        JSONObject multi = record.getJSONObject("resultDic").getJSONObject("q_zh_multi_1");
        assertTrue(multi.getBoolean("isDone") && multi.getBoolean("isRight"));
        assertTrue(multi.getJSONObject("answerResult").getJSONObject("C").getBoolean("isChoose"));
        // The saved progress file is gone after hand-in, so opening the exam again starts with all
        // three undone.
        assertFalse(new File(result.getFilesDir(), "exam/e_zh_1.xml").exists());

        tap(result, R.id.button_show_analysis);
        assertTrue(result.isFinishing());
        QuestionActivity review = startNext(result, QuestionActivity.class);
        assertEquals("examed", GlobalObject.getInstance().questionMode);
        assertEquals("ABC", text(questionPage(review, "2/3"), R.id.textView_result_my));
        assertEquals("ABC", text(questionPage(review, "2/3"), R.id.textView_result_correct));
        ExamActivity again = openExam(startHome()).get();
        tap(again, R.id.button_sheet);
        assertEquals("共3题，还有3未做", text(again, R.id.textView_sheet_stat));
    }

    @Test
    public void examScoring_singleWrongMultiplePartlyRightAnalysisUndone() throws Exception {
        signUp();
        ActivityController<ExamActivity> exam = openExam(startHome());
        choose(exam.get(), "1/3", 1);
        choose(exam.get(), "2/3", 0, 1);
        ExamResultActivity result = handIn(exam, true);

        // Single wrong 0, multiple with two of three correct options 2 x 0.5, analysis 0.
        assertEquals("1.0", text(result, R.id.textView_score));
        // The partly right multiple choice counts among the right ones in the status line.
        assertEquals("共3题，做对1道，做错1道，还有1未做", text(result, R.id.textView_status));
        // This first hand-in is the user's only record so far, so get(0) is it.
        assertEquals(1.0, stored("new_examrecord").get(0).getNumber("score").doubleValue(), 0.001);
        tapTab(result, R.id.segment_examresult, 1);
        View chapters = result.findViewById(R.id.fl_examresult);
        assertEquals("各章节数据为对应的错误题数量", text(chapters, R.id.chapter_textview_tips));
        // The first chapter's tag counts its wrong questions: the single choice answered B.
        assertEquals("1", text(rows(chapters, R.id.titlelistview).getChildAt(0), R.id.textView_tag));

        // A wrong option chosen makes the multiple choice wrong, whatever is tapped after it.
        exam = openExam(startHome());
        // Option 3 is D, a wrong one, tapped before A and B.
        choose(exam.get(), "2/3", 3, 0, 1);
        result = handIn(exam, true);
        assertEquals("0.0", text(result, R.id.textView_score));
        // The single choice and the analysis question are both untouched this time, so two are
        // undone.
        assertEquals("共3题，做对0道，做错1道，还有2未做", text(result, R.id.textView_status));
    }

    @Test
    public void examRecords_listGateAndReview() throws Exception {
        AVUser me = logInUserOfDaysAgo(30);
        AVObject record = new AVObject("new_examrecord");
        record.put("user", me);
        // 125 seconds shows as 02:05 on the row.
        record.put("duration", 125);
        // A whole float score shows without decimals.
        record.put("score", 3f);
        record.put("examProduct", fetch("new_examproduct", "e_zh_1"));
        record.put("doDate", new Date());
        record.put("questionIds", EXAM_IDS);
        record.put("resultDic", new JSONObject("{q_zh_single_1:{isDone:true,isRight:false,answerResult:{B:{isChoose:true,isRight:false}}}}"));
        save(record);

        HomeActivity home = startHome();
        tap(home, R.id.view_record);
        ExamRecordActivity records = startNext(home, ExamRecordActivity.class);
        View row = rows(records, R.id.listview_examrecord).getChildAt(0);
        assertEquals("2015年测绘综合能力真题", text(row, R.id.textView_title));
        // doDate is now, so the row shows today's date.
        assertEquals(today(), text(row, R.id.textView_time));
        assertEquals("用时：02:05", text(row, R.id.textView_usetime));
        assertEquals("3", text(row, R.id.textView_score));

        // Out of the trial and nothing bought: even a free exam's record asks to buy.
        tapRow(records, R.id.listview_examrecord, 0);
        assertEquals("您没有权限使用该功能，请前往购买。", latestDialogMessage());
        // A 30-day purchase of product "all" opens the gate for the same row.
        buy("all", 30);
        tapRow(records, R.id.listview_examrecord, 0);
        QuestionActivity review = startNext(records, QuestionActivity.class);
        // The review reads the answer chosen from the record's resultDic (B), against the correct
        // one (A).
        assertEquals("B", text(questionPage(review, "1/3"), R.id.textView_result_my));
        assertEquals("A", text(questionPage(review, "1/3"), R.id.textView_result_correct));
    }

    @Test
    public void learningAnalysis_progressChaptersGoAndDays() throws Exception {
        signUp();
        // An accuracy of 0.5 over 10 questions for the first chapter's first section.
        AccuracyVO.saveAccuracy(0.5f, 10, "zh_c1_s1", ok -> { });
        idle();
        AVObject day = new AVObject("daystat");
        day.put("user", AVUser.getCurrentUser());
        day.put("platform", "iOS");
        day.put("dateStr", today());
        // dCount 7 is the number the analysis shows as the sum and in today's calendar cell.
        day.put("dCount", 7);
        save(day);

        HomeActivity home = startHome();
        tap(home, R.id.v_analysis);
        ActivityController<YourSurveyorActivity> controller = startNextController(home, YourSurveyorActivity.class);
        YourSurveyorActivity analysis = controller.get();
        // Moves the paused clock by a second so the progress view's animation reaches its final
        // text.
        idleForSeconds(1);
        assertEquals("25.0%", text(analysis, R.id.progress_dance_view)); // 1 of the 4 sections
        assertEquals("7", text(analysis, R.id.sum_dance_view));

        View subject = analysis.findViewById(R.id.fl_chapter_calendar);
        ListView chapters = rows(subject, R.id.titlelistview);
        // Only the first chapter, which holds the section with an accuracy, shows a tag.
        assertEquals(View.VISIBLE, chapters.getChildAt(0).findViewById(R.id.textView_tag).getVisibility());
        assertEquals(View.GONE, chapters.getChildAt(1).findViewById(R.id.textView_tag).getVisibility());
        // The section's 0.5 accuracy shows as 50%.
        assertEquals("50%", text(rows(subject, R.id.contentlistview).getChildAt(0), R.id.textView_tag));

        // Tapping a section sets the question mode to "section" and passes the section's id.
        tapRow(subject, R.id.contentlistview, 0);
        Intent section = nextStarted(analysis);
        assertEquals("section", GlobalObject.getInstance().questionMode);
        assertEquals("zh_c1_s1", section.getStringExtra("data"));
        // nextStarted above already took the section's intent, so startNext below gets the
        // chapter's screen.
        tap(chapters.getChildAt(0), R.id.TextView_gotochapter);
        assertEquals("chapter", GlobalObject.getInstance().questionMode);
        QuestionActivity questions = startNext(analysis, QuestionActivity.class);
        assertFalse(questions.isFinishing());
        assertEquals("单选题", text(questionPage(questions, "1/3"), R.id.TextView_head_category));

        tap(analysis, R.id.analysis_sum);
        // The calendar sits in a child fragment of the analysis fragment, both found by the same
        // tag.
        CaldroidFragment calendar = (CaldroidFragment) analysis.getSupportFragmentManager()
                .findFragmentByTag("YourSurveyorActivity").getChildFragmentManager().findFragmentByTag("YourSurveyorActivity");
        // The cell for the daystat's date shows its dCount.
        assertEquals("7", text(dayCell(calendar, MyDateUtils.getDateFromStr(day.getString("dateStr"), "yyyy-MM-dd")), R.id.textView_count));

        // Turned, the system brings the subject pages back through their empty constructor.
        tap(analysis, R.id.analysis_chapter);
        idle();
        controller.recreate();
        idle();
        // After recreate the section's 50% must still load into the rebuilt page.
        assertEquals("50%", text(rows(controller.get().findViewById(R.id.fl_chapter_calendar), R.id.contentlistview).getChildAt(0), R.id.textView_tag));
    }
}
