/*
 * Checks the rules behind the practice screens, from plain QuestionVO classification up to full
 * screen flows. question() and answered() build fixtures without going through the question
 * screen: an unsaved question with chosen answers, or a result written both to GlobalObject's
 * in-memory map and to the local DB. The UI tests cover what makes an answer right, how answers
 * are kept, restored and reset, the single accuracy record kept for each section, and the purchase
 * prompt after the trial. They also cover the UserDefaults flags that group wrong and collected
 * questions by section, the custom-set filters, the statuses of error reports and how comment
 * replies pick their target. Several tests clear questionResult to act as a restart, so whatever
 * is shown afterwards must come from the local DB.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionChooseActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionJCActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyJCActivity;
import com.alnolio.icarus.alnolio.Request.Request.QuestionCommentVO;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** The rules the practice jobs rest on. */
public class PracticeRulesTest extends AppTest {

    /**
     * Builds an unsaved new_question with one answer per string, given ids a0, a1 and so on, and
     * isCorrect set to that string as given. year may be any object, null included.
     */
    static AVObject question(Object year, String... correct) {
        AVObject q = new AVObject("new_question");
        List<HashMap<String, Object>> answers = new ArrayList<>();
        for (String c : correct) {
            HashMap<String, Object> a = new HashMap<>();
            a.put("answerId", "a" + answers.size());
            a.put("isCorrect", c);
            answers.add(a);
        }
        q.put("answers", answers);
        q.put("year", year);
        return q;
    }

    /** Records an answer as the question screen does, in memory and in the local DB. */
    static void answered(String objectId, boolean right) {
        // The map entry is put before the DB call, which receives only the id, so the right or
        // wrong flag reaches the DB through that entry. Two wrong calls for one id give it two
        // wrong marks, as customSetFilters relies on.
        QuestionAppendVO vo = new QuestionAppendVO();
        vo.isDone = true;
        vo.isRight = right;
        GlobalObject.getInstance().getQuestionResult().put(objectId, vo);
        DBSurveyorManager.addDoneQuestionToDB(objectId);
    }

    @Test
    public void displayTypeComesFromTheCorrectCountAndRealFromTheYear() {
        // Exactly one "1" makes a single choice; two "1"s, or answers with no "1" at all, make a
        // multiple choice; no answers make an analysis question.
        assertEquals("单选题", QuestionVO.getQuestionType(question(null, "0", "1", "0")));
        assertEquals("多选题", QuestionVO.getQuestionType(question(null, "1", "1", "0")));
        assertEquals("多选题", QuestionVO.getQuestionType(question(null, "0", "0")));
        assertEquals("分析题", QuestionVO.getQuestionType(question(null)));
        // Real-exam years here lie after 2000 and before 3000: 2000, 3000 and 9999 are not real,
        // and neither is a missing year.
        assertTrue(QuestionVO.isReal(question(2015)));
        assertTrue(QuestionVO.isReal(question(2999)));
        assertFalse(QuestionVO.isReal(question(2000)));
        assertFalse(QuestionVO.isReal(question(3000)));
        assertFalse(QuestionVO.isReal(question(9999)));
        assertFalse(QuestionVO.isReal(question(null)));
    }

    @Test
    public void whatCountsAsRight() throws Exception {
        signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        QuestionActivity q = c.get();
        // A single choice is done with the first tap and then locked.
        View single = questionPage(q, "1/3");
        // A single choice is locked after the first tap, so the later A is ignored and B is kept
        // as the wrong answer.
        tap(single.findViewById(1001));
        tap(single.findViewById(1000));
        assertEquals("B", text(single, R.id.textView_result_my));
        assertFalse(dbQuestion("q_zh_single_1").isRight());

        // Multiple choice (A, B, C correct): no choice commits nothing.
        swipeToPage(q, 1);
        // Committing with nothing chosen shows no result and writes no DB row, so the lookup
        // returns null.
        tap(questionPage(q, "2/3").findViewById(R.id.button_commit));
        assertEquals(View.GONE, questionPage(q, "2/3").findViewById(R.id.linear_answer_result).getVisibility());
        assertNull(dbQuestion("q_zh_multi_1"));
        // Part of the correct options, with a wrong one tapped and taken back: right.
        tap(questionPage(q, "2/3").findViewById(1003));
        tap(questionPage(q, "2/3").findViewById(1003));
        tap(questionPage(q, "2/3").findViewById(1000));
        tap(questionPage(q, "2/3").findViewById(R.id.button_commit));
        assertEquals("A", text(questionPage(q, "2/3"), R.id.textView_result_my));
        assertTrue(dbQuestion("q_zh_multi_1").isRight());
        // Cleared from the more menu and answered again with a wrong option among them: wrong.
        swipeToPage(q, 1);
        // Clearing from the more menu marks the question as not done. Its earlier counts stay:
        // after A and D are sent it has one right and one wrong.
        tap(q.findViewById(R.id.button_more));
        tapText(popup(), "清除本题答案");
        assertFalse(dbQuestion("q_zh_multi_1").isDone());
        tap(questionPage(q, "2/3").findViewById(1000));
        tap(questionPage(q, "2/3").findViewById(1003));
        tap(questionPage(q, "2/3").findViewById(R.id.button_commit));
        assertFalse(dbQuestion("q_zh_multi_1").isRight());
        assertEquals(1, (int) dbQuestion("q_zh_multi_1").getRightCount());
        assertEquals(1, (int) dbQuestion("q_zh_multi_1").getWrongCount());
    }

    @Test
    public void answersAreKeptRestoredAndReset() throws Exception {
        signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        tap(questionPage(c.get(), "1/3").findViewById(1000));
        leave(c);
        // Clearing the in-memory results forces the reopened screen to rebuild from the local DB.
        GlobalObject.getInstance().questionResult.clear(); // as after a restart

        // Back in the section: the pager opens on the first question not done, the answer shown.
        c = practiceSection(home);
        QuestionActivity q = c.get();
        // The pager opens on the first question not done, index 1, while question 1 still shows
        // its saved answer A.
        assertEquals(1, currentPage(q));
        assertEquals("A", text(questionPage(q, "1/3"), R.id.textView_result_my));
        // Cleared and given the same answer again, it is restored with that answer.
        swipeToPage(q, 0);
        // Clearing and then giving the same answer again must still restore A after another
        // restart.
        tap(q.findViewById(R.id.button_more));
        tapText(popup(), "清除本题答案");
        tap(questionPage(q, "1/3").findViewById(1000));
        leave(c);
        GlobalObject.getInstance().questionResult.clear();
        c = practiceSection(home);
        q = c.get();
        assertEquals("A", text(questionPage(q, "1/3"), R.id.textView_result_my));

        // The sheet's reset un-does the shown questions.
        tap(q.findViewById(R.id.button_sheet));
        tap(q.findViewById(R.id.button_reset));
        assertFalse(dbQuestion("q_zh_single_1").isDone());
        tap(q.findViewById(R.id.button_sheet));
        assertEquals("共3题，做对0道，做错0道，还有3未做", text(q, R.id.textView_sheet_stat));
    }

    @Test
    public void accuracyIsOneRecordPerSectionFromSectionPractice() throws Exception {
        signUp();
        HomeActivity home = startHome();
        ActivityController<QuestionActivity> c = practiceSection(home);
        // Leaving without answering writes no accuracy record.
        leave(c);
        assertEquals(0, stored("accuracy").size()); // nothing done, nothing recorded

        c = practiceSection(home);
        // B is wrong on the first visit and A is right on the second. The one record is updated to
        // 1 of 2 = 0.5 instead of gaining a second row.
        tap(questionPage(c.get(), "1/3").findViewById(1001));
        leave(c);
        c = practiceSection(home);
        swipeToPage(c.get(), 1);
        tap(questionPage(c.get(), "2/3").findViewById(1000));
        tap(questionPage(c.get(), "2/3").findViewById(R.id.button_commit));
        leave(c);
        List<AVObject> accuracy = stored("accuracy");
        assertEquals(1, accuracy.size());
        assertEquals(0.5, accuracy.get(0).getNumber("accuracy").doubleValue(), 1e-6);
        assertEquals(2, accuracy.get(0).getInt("qCount"));

        // Practice by chapter records nothing.
        tap(home.findViewById(R.id.view_done));
        ChapterListActivity chapters = startNext(home, ChapterListActivity.class);
        tap(rows(chapters, R.id.titlelistview).getChildAt(0).findViewById(R.id.TextView_gotochapter));
        c = startNextController(chapters, QuestionActivity.class);
        tap(questionPage(c.get(), "3/3").findViewById(R.id.button_show_read));
        leave(c);
        assertEquals(0.5, stored("accuracy").get(0).getNumber("accuracy").doubleValue(), 1e-6);
    }

    @Test
    public void practiceNeedsTheSubjectAfterTheTrial() throws Exception {
        // A user created 10 days ago, who gets the purchase prompt instead of practice.
        logInUserOfDaysAgo(10);
        HomeActivity home = startHome();
        tap(home.findViewById(R.id.view_done));
        ChapterListActivity chapters = startNext(home, ChapterListActivity.class);
        tapRow(chapters, R.id.contentlistview, 0);
        // The section tap starts nothing and shows the no-access dialog; the custom-set commit
        // likewise starts nothing.
        assertNull(nextStarted(chapters));
        assertEquals("您没有权限使用该功能，请前往购买。", latestDialogMessage());
        tap(home.findViewById(R.id.v_questionchoose));
        QuestionChooseActivity choose = startNext(home, QuestionChooseActivity.class);
        tap(choose.findViewById(R.id.button_commit));
        assertNull(nextStarted(choose));

        // After buying "all" for 30 days, the same section tap opens the question screen.
        buy("all", 30);
        tapRow(chapters, R.id.contentlistview, 0);
        questionPage(startNext(chapters, QuestionActivity.class), "1/3");
    }

    @Test
    public void wrongAndCollectedAreGroupedBySection() throws Exception {
        signUp();
        HomeActivity home = startHome();
        // With grouping turned off and nothing wrong, the wrong entry only shows a toast and
        // starts nothing.
        UserDefaults.saveBool(UserDefaults.getWrongChapterKey(), false);
        tap(home.findViewById(R.id.view_wrong)); // nothing wrong yet: only a toast
        assertNull(nextStarted(home));
        UserDefaults.saveBool(UserDefaults.getCollectChapterKey(), false);
        tap(home.findViewById(R.id.view_collect));
        // With grouping off, the collect entry starts the question screen, which finds no
        // questions, toasts and finishes itself.
        ActivityController<QuestionActivity> empty = startNextController(home, QuestionActivity.class);
        assertEquals("暂无考题", toast());
        assertTrue(empty.get().isFinishing());

        AVObject loose = new AVObject("new_question"); // a question with no section yet
        loose.put("subject", "zh");
        loose.put("content", "<p>无节的题</p>");
        save(loose);
        // Two wrong answers (one on a question with no section) and one right answer.
        answered(loose.getObjectId(), false);
        answered("q_zh_multi_1", false);
        answered("q_zh_single_1", true);
        // Ungrouped, the wrong entry passes every wrong id and leaves out the right one. The lists
        // are sorted because their order is not part of the contract.
        tap(home.findViewById(R.id.view_wrong)); // still ungrouped: every wrong id
        List<String> all = questionIds(nextStarted(home));
        Collections.sort(all);
        List<String> expected = new ArrayList<>(Arrays.asList(loose.getObjectId(), "q_zh_multi_1"));
        Collections.sort(expected);
        assertEquals(expected, all);

        // With grouping on, only the seeded section shows a tag of 1. The second chapter has none,
        // and its chapter button and its first section both toast and start nothing.
        UserDefaults.saveBool(UserDefaults.getWrongChapterKey(), true);
        tap(home.findViewById(R.id.view_wrong));
        ChapterListActivity wrong = startNext(home, ChapterListActivity.class);
        assertEquals("1", text(rows(wrong, R.id.contentlistview).getChildAt(0), R.id.textView_tag));
        View second = rows(wrong, R.id.titlelistview).getChildAt(1);
        assertEquals(View.GONE, second.findViewById(R.id.textView_tag).getVisibility());
        tap(second.findViewById(R.id.TextView_gotochapter));
        assertEquals("暂无错题", toast());
        tapRow(wrong, R.id.titlelistview, 1);
        tapRow(wrong, R.id.contentlistview, 0);
        assertEquals("暂无错题", toast());
        assertNull(nextStarted(wrong));
        // "查看全部" opens every wrong id, including the one without a section.
        tap(wrong.findViewById(R.id.textview_search)); // 查看全部: the loose one too
        assertEquals("wrong", GlobalObject.getInstance().questionMode);
        assertEquals(2, questionIds(nextStarted(wrong)).size());
    }

    @Test
    public void customSetFilters() throws Exception {
        signUp();
        HomeActivity home = startHome();
        tap(home.findViewById(R.id.v_questionchoose));
        QuestionChooseActivity choose = startNext(home, QuestionChooseActivity.class);
        // Asking for 30 questions when the subject has 3 returns all three, each once.
        pick(choose, R.id.view_tapCount, "30");
        assertEquals(Arrays.asList("q_zh_analysis_1", "q_zh_multi_1", "q_zh_single_1"), commit(choose)); // fewer than asked: all, once
        for (int i = 0; i < 36; i++) {
            save("new_question", "subject", "fg", "content", "<p>法规题" + i + "</p>");
        }
        pick(choose, R.id.view_tapSubject, "测绘管理与法律法规");
        // With 36 questions in the fg subject, a request for 30 gives 30 distinct ids.
        assertEquals(30, new HashSet<>(commit(choose)).size()); // more than asked: that many, each once
        buy("all", 30);
        final HashSet<String> random = new HashSet<>();
        // The random request fills the set from its callback; idle() lets that callback run before
        // the size is checked.
        QuestionVO.requestRandomQuestions(30, list -> list.forEach(o -> random.add(o.getObjectId())));
        idle();
        assertEquals(30, random.size()); // the 30 random questions too
        pick(choose, R.id.view_tapSubject, "测绘综合能力");
        // Only the single question has a real-exam year, so "real only" keeps it and "no real"
        // keeps the other two.
        pick(choose, R.id.view_tapReal, "只选真题");
        assertEquals(Arrays.asList("q_zh_single_1"), commit(choose));
        pick(choose, R.id.view_tapReal, "不选真题");
        assertEquals(Arrays.asList("q_zh_analysis_1", "q_zh_multi_1"), commit(choose));
        pick(choose, R.id.view_tapType, "分析题");
        assertEquals(Arrays.asList("q_zh_analysis_1"), commit(choose));
        pick(choose, R.id.view_tapType, "不限");

        // The wrong filter matches the exact local wrong count: nothing at first; then the
        // multiple question after one wrong answer; then nothing again once it has 2, until the
        // filter is set to "错2次". The analysis question, answered right, never matches.
        pick(choose, R.id.view_tapWrong, "错1次");
        assertEquals(Collections.emptyList(), commit(choose)); // no local match: none
        answered("q_zh_multi_1", false);
        answered("q_zh_analysis_1", true);
        assertEquals(Arrays.asList("q_zh_multi_1"), commit(choose));
        answered("q_zh_multi_1", false);
        assertEquals(Collections.emptyList(), commit(choose)); // now 2 wrong: no match
        pick(choose, R.id.view_tapWrong, "错2次");
        assertEquals(Arrays.asList("q_zh_multi_1"), commit(choose));

        // Adding "real only" to the 2-wrong filter leaves nothing, and the empty result gets its
        // own toast.
        pick(choose, R.id.view_tapReal, "只选真题");
        assertEquals(Collections.emptyList(), commit(choose));
        assertEquals("未找到你想要的试题", toast());
        pick(choose, R.id.view_tapReal, "不限");
        // Still with the 2-wrong filter, the fg questions were never answered, so nothing matches.
        pick(choose, R.id.view_tapSubject, "测绘管理与法律法规");
        assertEquals("测绘管理与法律法规", text(choose, R.id.textView_subject));
        assertEquals(Collections.emptyList(), commit(choose));
    }

    /** Commits the custom set; the sorted ids it opens, or none. */
    static List<String> commit(QuestionChooseActivity choose) {
        // The ids are sorted so that the random order of a set does not affect the comparisons.
        tap(choose.findViewById(R.id.button_commit));
        Intent intent = nextStarted(choose);
        // No started intent means the screen refused or found nothing, so the result is an empty
        // list.
        if (intent == null) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>(questionIds(intent));
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void errorReportStatusesAndEmptyReports() throws Exception {
        AVUser me = signUp();
        // Without a question in the data extra, the report screen shows an error toast.
        start(QuestionJCActivity.class, new Intent());
        assertEquals("数据有误", toast());

        AVObject question = fetch("new_question", "q_zh_multi_1");
        QuestionJCActivity jc = start(QuestionJCActivity.class, new Intent().putExtra("data", question));
        // A report with no text is still sent and gets the success toast.
        tap(jc.findViewById(R.id.textView_commit)); // an empty report is sent as well
        assertEquals("提交成功", toast());
        // Each pair is an accept flag and a reply: one adopted with no reply, one not adopted with
        // a reply.
        String[][] handled = {{"true", null}, {"false", "已核实无误"}};
        for (String[] h : handled) {
            AVObject report = new AVObject("questionwrong"); // as the team answers one
            report.put("user", me);
            report.put("question", question);
            report.put("content", "报告" + h[0]);
            report.put("accept", Boolean.valueOf(h[0]));
            report.put("reply", h[1]);
            save(report);
        }
        AVObject noQuestion = new AVObject("questionwrong");
        noQuestion.put("user", me);
        noQuestion.put("content", "无题");
        save(noQuestion);
        // A second sign-up switches the current user, so the next report belongs to the other
        // user; logIn then switches back to the first.
        AVUser other = signUp();
        AVObject others = new AVObject("questionwrong");
        others.put("user", other);
        others.put("question", question);
        save(others);
        logIn(me.getUsername(), PASSWORD);

        MyJCActivity mine = start(MyJCActivity.class, new Intent());
        ViewGroup rows = rows(mine, R.id.listview_jc);
        // Only this user's reports that point to a question are listed, so the report without a
        // question and the other user's report are left out. The list runs newest first, which
        // puts the earlier empty report last.
        assertEquals(3, rows.getChildCount());
        // A rejected report shows its reply after the status; an adopted one shows only the
        // status.
        assertEquals("纠错未采纳，已核实无误", text(rows.getChildAt(0), R.id.textView_jc_reply));
        assertEquals("纠错被采纳", text(rows.getChildAt(1), R.id.textView_jc_reply));
        assertEquals("正在处理中", text(rows.getChildAt(2), R.id.textView_jc_reply));
        assertEquals("", text(rows.getChildAt(2), R.id.textView_jc_content));
    }

    @Test
    public void commentRepliesAndTheirChecks() throws Exception {
        AVUser first = signUp();
        HomeActivity home = startHome();
        QuestionActivity q = practiceSection(home).get();
        tapAndSettle(q.findViewById(R.id.button_comment));
        // Sending an empty comment only shows a toast.
        tapAndSettle(q.findViewById(R.id.button_send));
        assertEquals("内容不能为空", toast());
        type(q, R.id.editText_content, "第一");
        tapAndSettle(q.findViewById(R.id.button_send));

        AVUser second = signUp();
        // The second user has a nickname, so replies show it in place of the username.
        second.put("nickname", "乙");
        second.put("avatarUrl", "http://127.0.0.1/a.png");
        save(second);
        q = practiceSection(home).get();
        tapAndSettle(q.findViewById(R.id.button_comment));
        shadowOf(rows(q, R.id.listview_question_comment)).performItemClick(0);
        type(q, R.id.editText_content, "第二");
        tapAndSettle(q.findViewById(R.id.button_send));

        logIn(first.getUsername(), PASSWORD);
        q = practiceSection(home).get();
        tapAndSettle(q.findViewById(R.id.button_comment));
        View row = rows(q, R.id.listview_question_comment).getChildAt(0);
        ViewGroup subs = row.findViewById(R.id.view_subcomments);
        assertEquals("乙:第二", ((TextView) subs.getChildAt(0)).getText().toString());
        // Tapping a reply line targets its author, and the hint names that author by nickname.
        tap(subs.getChildAt(0));
        assertEquals("回复乙", ((TextView) q.findViewById(R.id.editText_content)).getHint().toString());
        AVObject root = stored("question_comment").get(0); // 乙 replies again from another device
        // A reply made outside this screen after it has loaded, so the screen's list is out of
        // date when the next reply is sent.
        QuestionCommentVO.replyQuestionComment("再说", root.getAVObject("question"), second, "乙", root, null, null, done -> { });
        idle();
        type(q, R.id.editText_content, "第三");
        tapAndSettle(q.findViewById(R.id.button_send));
        List<AVObject> comments = stored("question_comment");
        // Index 3 follows the first comment and the replies 第二 and 再说. The new reply targets the
        // tapped author and is filed under the first comment as its root.
        AVObject third = comments.get(3);
        assertEquals(second.getObjectId(), third.getAVObject("tarUser").getObjectId());
        assertEquals("乙", third.getString("replyname"));
        assertEquals(comments.get(0).getObjectId(), third.getAVObject("root").getObjectId());
        assertEquals(3, fetch("question_comment", comments.get(0).getObjectId()).getList("comments").size());
        // After sending, the row is read again and holds all three replies, so this one is third,
        // drawn as "name回复nickname:text".
        subs = rows(q, R.id.listview_question_comment).getChildAt(0).findViewById(R.id.view_subcomments);
        assertEquals(first.getUsername() + "回复乙:第三", ((TextView) subs.getChildAt(2)).getText().toString());
        // Replies leave the question's commentCount at 1.
        assertEquals(1, fetch("new_question", "q_zh_single_1").getInt("commentCount"));

        // Once logged out, sending is refused with a login toast.
        AVUser.logOut();
        type(q, R.id.editText_content, "第四");
        tapAndSettle(q.findViewById(R.id.button_send));
        assertEquals("请先登录", toast());
    }
}
