/*
 * Runs the practice flows end to end: from the home screen through the chapter list or the
 * custom-set screen into QuestionActivity, where the test answers, collects, reports and comments.
 * A list tap first sets GlobalObject.getInstance().questionMode, and only then is the question
 * screen started, so each test reads the mode right after the tap. Results go to the local DB
 * through DBSurveyorManager and to the accuracy, questionwrong and question_comment tables, and
 * the tests read them back after leave() closes the screen. The expectations rest on the seeded
 * section zh_c1_s1 holding q_zh_single_1, q_zh_multi_1 and q_zh_analysis_1, with single answer A
 * and multiple answers A, B and C. Option views have ids 1000, 1001 and so on for A, B and onward,
 * as the shown answer letters confirm.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionChooseActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionJCActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyJCActivity;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Practice by chapter, the question screen, reports, comments, wrong, collected, custom sets. */
public class PracticeJobsTest extends AppTest {

    /** The text of the view with its blank runs (the HTML's paragraphs) shown as one space. */
    static String shown(View v, int id) {
        // Collapses each run of whitespace to one space and trims both ends, so "<p>" line breaks
        // in the rendered HTML don't affect the comparison.
        return text(v, id).replaceAll("\\s+", " ").trim();
    }

    @Test
    public void practiceBySectionAndChapter() throws Exception {
        AVUser me = signUp();
        HomeActivity home = startHome();
        // view_done opens the chapter list in practice mode for the default subject.
        tap(home.findViewById(R.id.view_done));
        ChapterListActivity chapters = startNext(home, ChapterListActivity.class);
        assertEquals("练习模式", text(chapters, R.id.chapter_textview_tips));
        assertEquals("☟测绘综合能力", text(chapters, R.id.textview_category));
        ListView chapterRows = rows(chapters, R.id.titlelistview);
        assertEquals("第一章 大地测量", text(chapterRows.getChildAt(0), R.id.title));
        assertEquals("第一节 大地测量基准", text(rows(chapters, R.id.contentlistview).getChildAt(0), R.id.title));

        // The chapter's own button practises the whole chapter.
        tap(chapterRows.getChildAt(0).findViewById(R.id.TextView_gotochapter));
        // The chapter's own button sets the mode to "chapter" and passes the chapter id zh_c1 as
        // the data extra.
        assertEquals("chapter", GlobalObject.getInstance().questionMode);
        ActivityController<QuestionActivity> chapter = startNextController(chapters, QuestionActivity.class);
        assertEquals("zh_c1", chapter.get().getIntent().getStringExtra("data"));
        questionPage(chapter.get(), "1/3");
        // Closing this screen is needed before the section is opened from the same chapter list.
        leave(chapter);

        tapRow(chapters, R.id.contentlistview, 0);
        // A section row sets the mode to "section" and passes the section id zh_c1_s1.
        assertEquals("section", GlobalObject.getInstance().questionMode);
        ActivityController<QuestionActivity> c = startNextController(chapters, QuestionActivity.class);
        QuestionActivity q = c.get();
        assertEquals("zh_c1_s1", q.getIntent().getStringExtra("data"));
        View single = questionPage(q, "1/3");
        assertEquals("我国现行的大地坐标系统是（ ）。", shown(single, R.id.textView_question_content));
        tap(single.findViewById(1001)); // B, a wrong answer: it stays on this question
        assertEquals(0, currentPage(q));
        // A wrong single answer does not move the pager on, so the test swipes to the second page
        // by hand.
        swipeToPage(q, 1);
        tap(questionPage(q, "2/3").findViewById(1000));
        tap(questionPage(q, "2/3").findViewById(1001));
        tap(questionPage(q, "2/3").findViewById(1002));
        tap(questionPage(q, "2/3").findViewById(R.id.button_commit)); // A, B, C: right, and on to the next
        assertEquals(2, currentPage(q));
        leave(c);

        // The single question is done with one wrong answer and the multiple one is right. Today's
        // local day stat counts both of them: 2.
        assertTrue(dbQuestion("q_zh_single_1").isDone());
        assertEquals(1, (int) dbQuestion("q_zh_single_1").getWrongCount());
        assertTrue(dbQuestion("q_zh_multi_1").isRight());
        assertEquals(2, (int) DBSurveyorManager.findDBDayStat(today(), "android").dCount);
        // The section's accuracy, read by the home progress and the analysis screen.
        List<AVObject> accuracy = stored("accuracy");
        assertEquals(1, accuracy.size());
        assertEquals("zh_c1_s1", accuracy.get(0).getString("section"));
        // 1 right of 2 answered gives 0.5, with qCount 2.
        assertEquals(0.5, accuracy.get(0).getNumber("accuracy").doubleValue(), 1e-6);
        assertEquals(2, accuracy.get(0).getInt("qCount"));
        assertEquals(me.getObjectId(), accuracy.get(0).getAVObject("user").getObjectId());
    }

    @Test
    public void answerSingleMultipleAnalysis() throws Exception {
        signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        QuestionActivity q = c.get();
        View single = questionPage(q, "1/3");
        assertEquals("单选题", text(single, R.id.TextView_head_category));
        assertEquals("2015真题", text(single, R.id.TextView_head_real));
        assertEquals("评论", text(q, R.id.button_comment));
        tap(single.findViewById(1000));
        // The chosen and correct option is marked with a tick, and the correct answer and the
        // given answer are both A.
        assertEquals("✓ 2000国家大地坐标系", shown(single, 1000));
        assertEquals("A", text(single, R.id.textView_result_correct));
        assertEquals("A", text(single, R.id.textView_result_my));
        assertEquals(View.VISIBLE, single.findViewById(R.id.textView_analysis_content).getVisibility());
        assertEquals("第一节 大地测量基准", text(single, R.id.textView_analysis_chapter_content));
        assertEquals(1, currentPage(q)); // a right answer moves on
        // Nothing wrong yet: the wrong-answer tab has no pages, while the pager still scrolls on;
        // its next frame and the collect button do nothing.
        ViewPager pager = q.findViewById(R.id.viewpager_question);
        // Switching the segment to wrong mode swaps the adapter; with nothing wrong yet it has 0
        // pages. computeScroll then checks that an empty pager still runs a frame.
        tapText(q.findViewById(R.id.segment_question), "错题模式");
        assertEquals(0, pager.getAdapter().getCount());
        pager.computeScroll();
        tap(q.findViewById(R.id.imagebutton_collect));
        assertFalse(q.findViewById(R.id.imagebutton_collect).isSelected());
        tapText(q.findViewById(R.id.segment_question), "练习模式");

        View multi = questionPage(q, "2/3");
        assertEquals("多选题", text(multi, R.id.TextView_head_category));
        // A and D against the correct A, B and C: D is wrong, so the answer is wrong and the pager
        // stays on the second question (index 1).
        tap(multi.findViewById(1000));
        tap(multi.findViewById(1003));
        tap(multi.findViewById(R.id.button_commit));
        assertEquals("ABC", text(multi, R.id.textView_result_correct));
        assertEquals("AD", text(multi, R.id.textView_result_my));
        assertEquals("✗ 时间比例尺", shown(multi, 1003));
        assertEquals(1, currentPage(q));

        // Collect acts on the current page, the multiple question, and is saved to the local DB at
        // once.
        tap(q.findViewById(R.id.imagebutton_collect));
        assertTrue(q.findViewById(R.id.imagebutton_collect).isSelected());
        assertTrue(dbQuestion("q_zh_multi_1").isCollect());

        View analysis = questionPage(q, "3/3");
        assertEquals("分析题", text(analysis, R.id.TextView_head_category));
        // Showing the answer of an analysis question disables that button and reveals the analysis
        // text.
        tap(analysis.findViewById(R.id.button_show_read));
        assertFalse(analysis.findViewById(R.id.button_show_read).isEnabled());
        assertEquals(View.VISIBLE, analysis.findViewById(R.id.textView_analysis_content).getVisibility());
        // Recreated, as after a rotation: the restored pages show the answers given.
        c.recreate();
        idle();
        q = c.get();
        assertEquals("AD", text(questionPage(q, "2/3"), R.id.textView_result_my));

        tap(q.findViewById(R.id.button_sheet));
        // Three questions: the single one and the analysis question count as right, the multiple
        // one as wrong, and none are left undone.
        assertEquals("共3题，做对2道，做错1道，还有0未做", text(q, R.id.textView_sheet_stat));
        tap(q.findViewById(R.id.button_close));
        tapText(q.findViewById(R.id.segment_question), "错题模式");
        // Wrong mode now holds one page, the multiple question.
        assertEquals(1, ((ViewPager) q.findViewById(R.id.viewpager_question)).getAdapter().getCount());
        assertEquals("多选题", text(questionPage(q, "1/1"), R.id.TextView_head_category)); // only the wrong one
        leave(c);

        // All three answers reach the local DB, including the analysis question, which is only
        // saved when the screen is left.
        assertTrue(dbQuestion("q_zh_single_1").isRight());
        assertFalse(dbQuestion("q_zh_multi_1").isRight());
        assertTrue(dbQuestion("q_zh_analysis_1").isDone()); // saved on leaving
    }

    @Test
    public void reportAnErrorAndSeeIt() throws Exception {
        AVUser me = signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        // The more menu's report item opens QuestionJCActivity with the question's raw HTML
        // content.
        tap(c.get().findViewById(R.id.button_more));
        tapText(popup(), "试题纠错");
        QuestionJCActivity jc = startNext(c.get(), QuestionJCActivity.class);
        assertEquals("<p>我国现行的大地坐标系统是（ ）。</p>", text(jc, R.id.textView_question));
        type(jc, R.id.editText_jc, "应为2000坐标系");
        // Sending finishes the report screen and saves one questionwrong row that links the text,
        // the question and the user.
        tap(jc.findViewById(R.id.textView_commit));
        assertEquals("提交成功", toast());
        assertTrue(jc.isFinishing());
        List<AVObject> reports = stored("questionwrong");
        assertEquals(1, reports.size());
        assertEquals("应为2000坐标系", reports.get(0).getString("content"));
        assertEquals("q_zh_single_1", reports.get(0).getAVObject("question").getObjectId());
        assertEquals(me.getObjectId(), reports.get(0).getAVObject("user").getObjectId());

        myRow(home, R.id.view_jc);
        MyJCActivity mine = startNext(home, MyJCActivity.class);
        View row = rows(mine, R.id.listview_jc).getChildAt(0);
        assertEquals("<p>我国现行的大地坐标系统是（ ）。</p>", text(row, R.id.textView_jc_question));
        assertEquals("应为2000坐标系", text(row, R.id.textView_jc_content));
        // A report that nobody has handled yet shows the in-progress status on the My reports
        // list.
        assertEquals("正在处理中", text(row, R.id.textView_jc_reply));
    }

    @Test
    public void commentAndReply() throws Exception {
        AVUser me = signUp();
        HomeActivity home = startHome();
        QuestionActivity q = practiceSection(home).get();
        // tapAndSettle is used for the comment panel, so its load and send finish before the
        // checks.
        tapAndSettle(q.findViewById(R.id.button_comment));
        type(q, R.id.editText_content, "好题");
        tapAndSettle(q.findViewById(R.id.button_send));
        List<AVObject> comments = stored("question_comment");
        assertEquals(1, comments.size());
        AVObject top = comments.get(0);
        assertEquals("好题", top.getString("content"));
        assertEquals("q_zh_single_1", top.getAVObject("question").getObjectId());
        assertEquals(me.getUsername(), top.getString("username"));
        // A top-level comment starts unread and has no target user.
        assertFalse(top.getBoolean("hasRead"));
        assertNull(top.get("tarUser"));
        // The question's commentCount goes up by one for a top-level comment.
        assertEquals(1, commentCount());

        // The commenter has no avatar: the row still shows, with its name and text.
        View row = rows(q, R.id.listview_question_comment).getChildAt(0);
        assertEquals(me.getUsername(), text(row, R.id.textView_username));
        assertEquals("好题", text(row, R.id.textView_content));

        // Clicking a comment row turns the next send into a reply to it; the hint shows which
        // comment is meant.
        shadowOf(rows(q, R.id.listview_question_comment)).performItemClick(0);
        assertEquals("回复这条评论", ((EditText) q.findViewById(R.id.editText_content)).getHint().toString());
        type(q, R.id.editText_content, "同意");
        tapAndSettle(q.findViewById(R.id.button_send));
        comments = stored("question_comment", "comments");
        assertEquals(2, comments.size());
        AVObject reply = comments.get(1);
        // The reply points to the top comment as root and to its author as tarUser, here the same
        // user. It is also appended to the root's comments list.
        assertEquals(top.getObjectId(), reply.getAVObject("root").getObjectId());
        assertEquals(me.getObjectId(), reply.getAVObject("tarUser").getObjectId());
        assertEquals(reply.getObjectId(), ((AVObject) comments.get(0).getList("comments").get(0)).getObjectId());
        assertEquals(1, commentCount()); // replies leave the count as it is
        row = rows(q, R.id.listview_question_comment).getChildAt(0);
        // Replies are drawn under their root as "name:text" lines.
        assertEquals(me.getUsername() + ":同意", ((TextView) ((ViewGroup) row.findViewById(R.id.view_subcomments)).getChildAt(0)).getText().toString());
    }

    static int commentCount() throws Exception {
        // Fetched again from the server each time, so every call sees the current count.
        return fetch("new_question", "q_zh_single_1").getInt("commentCount");
    }

    @Test
    public void reviewWrongQuestions() throws Exception {
        signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        // C is wrong, so the single question gets one wrong mark.
        tap(questionPage(c.get(), "1/3").findViewById(1002)); // C: wrong
        leave(c);

        tap(home.findViewById(R.id.view_wrong));
        ChapterListActivity wrong = startNext(home, ChapterListActivity.class);
        assertEquals("错题模式", text(wrong, R.id.chapter_textview_tips));
        assertEquals("查看全部", text(wrong, R.id.textview_search));
        // The wrong-count tag shows 1 both on the chapter and on its section.
        assertEquals("1", text(rows(wrong, R.id.titlelistview).getChildAt(0), R.id.textView_tag));
        assertEquals("1", text(rows(wrong, R.id.contentlistview).getChildAt(0), R.id.textView_tag));
        tapRow(wrong, R.id.contentlistview, 0);
        assertEquals("wrong", GlobalObject.getInstance().questionMode);
        QuestionActivity q = startNext(wrong, QuestionActivity.class);
        // In wrong mode the intent carries only the wrong question's id.
        assertEquals(Arrays.asList("q_zh_single_1"), questionIds(q.getIntent()));
        View p = questionPage(q, "1/1");
        // The header shows the wrong count, and the page comes back with the earlier answer C
        // filled in.
        assertEquals("错1次", text(p, R.id.TextView_head_wrong));
        assertEquals("C", text(p, R.id.textView_result_my)); // the earlier answer is shown again
    }

    @Test
    public void reviewCollectedQuestions() throws Exception {
        signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        // Collects the first question, the one the screen opens on.
        tap(c.get().findViewById(R.id.imagebutton_collect));
        leave(c);
        assertTrue(dbQuestion("q_zh_single_1").isCollect());

        tap(home.findViewById(R.id.view_collect));
        ChapterListActivity collected = startNext(home, ChapterListActivity.class);
        assertEquals("收藏模式", text(collected, R.id.chapter_textview_tips));
        // In collect mode the chapter button opens only the collected questions.
        tap(rows(collected, R.id.titlelistview).getChildAt(0).findViewById(R.id.TextView_gotochapter));
        assertEquals("collect", GlobalObject.getInstance().questionMode);
        QuestionActivity q = startNext(collected, QuestionActivity.class);
        assertEquals(Arrays.asList("q_zh_single_1"), questionIds(q.getIntent()));
        questionPage(q, "1/1");
        assertTrue(q.findViewById(R.id.imagebutton_collect).isSelected());
        // Un-collecting here removes the mark from the local DB straight away.
        tap(q.findViewById(R.id.imagebutton_collect));
        assertFalse(dbQuestion("q_zh_single_1").isCollect());
    }

    @Test
    public void customQuestionSet() throws Exception {
        signUp();
        HomeActivity home = startHome();
        tap(home.findViewById(R.id.v_questionchoose));
        QuestionChooseActivity choose = startNext(home, QuestionChooseActivity.class);
        assertEquals("测绘综合能力", text(choose, R.id.textView_subject));
        // The custom-set screen starts with the default subject and a count of 50.
        assertEquals("50", text(choose, R.id.textView_count));
        pick(choose, R.id.view_tapType, "多选题");
        assertEquals("多选题", text(choose, R.id.textView_type));
        // The type filter set to multiple choice leaves only the one multiple question in the
        // seeded subject.
        tap(choose.findViewById(R.id.button_commit));
        assertEquals("customer", GlobalObject.getInstance().questionMode);
        QuestionActivity q = startNext(choose, QuestionActivity.class);
        assertEquals(Arrays.asList("q_zh_multi_1"), questionIds(q.getIntent()));
        assertEquals("多选题", text(questionPage(q, "1/1"), R.id.TextView_head_category));
    }
}
