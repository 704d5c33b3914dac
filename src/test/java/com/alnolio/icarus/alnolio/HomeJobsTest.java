/*
 * Robolectric tests that drive the home screen and the screens it opens, end to end. Each test
 * seeds server rows or the app's common lists through helpers from AppTest, starts HomeActivity,
 * taps views, and then checks the intents that come out, the text shown, and what changed in the
 * local database or stored settings. Process-wide state is shared through the GlobalObject
 * singleton, UserDefaults and DBSurveyorManager. The days helper builds dates relative to now for
 * ad windows and day stats. The confirm helper taps a settings row, finds the alert by its
 * question and presses its confirm button.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Ad.AdPageFragment;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeFragment;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.Moduel.Home.SubjectFragment;
import com.alnolio.icarus.alnolio.Moduel.My.AboutActivity;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyNoticeActivity;
import com.alnolio.icarus.alnolio.Moduel.My.SettingActivity;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The start, home, web pages, launch ads, tools, settings, about and "我的". */
public class HomeJobsTest extends AppTest {

    @Test
    public void homeShowsEachSubjectsProgressAndOpensItsTiles() throws Exception {
        AVUser me = signUp();
        // zh gets one section row and one exam record. fg gets none, so the two subject pages can
        // be told apart later.
        save("accuracy", "user", me, "section", "zh_c1_s1", "accuracy", 0.8, "qCount", 10);
        save("new_examrecord", "user", me, "examProduct", fetch("new_examproduct", "e_zh_1"), "score", 72.4);
        // Yesterday's count went up after the day's upload: the start corrects the server's row.
        String yesterday = MyDateUtils.getDateStr(days(-1), "yyyy-MM-dd");
        // The false flag marks the local row as not uploaded, so findNotUploadStats being empty
        // afterwards shows the start also cleared the pending upload.
        DBSurveyorManager.addStatToDB(yesterday, 5, "android", false);
        AVObject uploaded = save("daystat", "user", me, "platform", "android", "dateStr", yesterday, "dCount", 2);
        HomeActivity home = startHome();
        // The row is re-read by its own object id, so the check is on that existing row rather
        // than on any row for the day.
        assertEquals(5, fetch("daystat", uploaded.getObjectId()).getInt("dCount"));
        assertTrue(DBSurveyorManager.findNotUploadStats().isEmpty());
        ViewPager pager = home.findViewById(R.id.viewpager_subject);
        // Advances one second of scheduler time so the subject pages have set their figures before
        // they are read.
        idleForSeconds(1);
        SubjectFragment zh = (SubjectFragment) pager.getAdapter().instantiateItem(pager, 0);
        SubjectFragment fg = (SubjectFragment) pager.getAdapter().instantiateItem(pager, 1);
        // The exam score of 72.4 is shown with no decimals.
        assertEquals("50%", zh.exerciseDanceView.getText().toString()); // 1 of its 2 sections
        assertEquals("72", zh.examDanceView.getText().toString());
        assertEquals("现在开始", fg.exerciseDanceView.getText().toString());
        assertEquals("现在开始", fg.examDanceView.getText().toString());

        // The tab strip is the first child of the segment view. Tapping index 1 switches the
        // current subject to fg, which is read back from GlobalObject.
        ViewGroup subjectTabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_segment_subject)).getChildAt(0);
        subjectTabs.getChildAt(1).performClick();
        idle();
        assertEquals("fg", GlobalObject.getInstance().getCurrentSubjectId());
        // The extra examlistMode is checked as the string "1", not an int.
        fg.getView().findViewById(R.id.view_real).performClick();
        Intent exams = nextStarted(home);
        assertEquals(ExamListActivity.class.getName(), exams.getComponent().getClassName());
        assertEquals("1", exams.getStringExtra("examlistMode"));

        // A sideways swipe ended by a cancel; the next upward drag still scrolls the home screen.
        ScrollView scroll = (ScrollView) home.findViewById(R.id.home_banner).getParent().getParent();
        // The first gesture goes down at (100,300) and moves to (300,260): dx 200 against dy -40,
        // mostly sideways, so the scroll view must not intercept. After the cancel, a fresh
        // gesture moves from (300,400) to (300,300): dx 0, dy -100, so it must intercept. A
        // sideways state left over from the cancelled gesture would make the last assertion fail.
        long t = SystemClock.uptimeMillis();
        scroll.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        assertFalse(scroll.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 260, 0)));
        scroll.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 300, 260, 0));
        scroll.onInterceptTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 300, 400, 0));
        assertTrue(scroll.onInterceptTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_MOVE, 300, 300, 0)));
    }

    @Test
    public void bannerOpensItsWebPage() throws Exception {
        // A banner of type web carries its url. Clicking the first banner page must open
        // HomeWebActivity with that url loaded.
        setCommonList("banners", entry("banner", "image", "file:///banner.png", "type", "web", "url", "https://example.com/news"));
        HomeActivity home = startHome();
        ViewGroup bannerPager = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_banner)).getChildAt(0);
        bannerPager.getChildAt(0).performClick();
        HomeWebActivity web = start(HomeWebActivity.class, nextStarted(home));
        WebView page = web.findViewById(R.id.webview_home);
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());

        // A banner of type class that names a class not in the app must start nothing when
        // clicked.
        setCommonList("banners", entry("banner", "image", "file:///banner.png", "type", "class", "android", "com.example.NoSuchScreen"));
        home = startHome();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.home_banner)).getChildAt(0)).getChildAt(0).performClick();
        assertNull(nextStarted(home));
    }

    @Test
    public void launchAdsShowByTheirDisplayType() throws Exception {
        // Three live ads, one per display type, each running from yesterday to tomorrow. The
        // fourth ended yesterday, so only three pages are expected.
        save("ad", "displayType", "1", "isNative", false, "tar", "https://example.com/a1", "startDate", days(-1), "endDate", days(1));
        save("ad", "displayType", "2", "isNative", false, "tar", "https://example.com/a2", "startDate", days(-1), "endDate", days(1));
        save("ad", "displayType", "3", "isNative", false, "tar", "https://example.com/a3", "startDate", days(-1), "endDate", days(1));
        save("ad", "displayType", "1", "isNative", false, "tar", "https://example.com/old", "startDate", days(-9), "endDate", days(-1));
        HomeActivity home = startHome();
        View overlay = home.findViewById(R.id.fl_content_ad);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ViewPager pager = overlay.findViewById(R.id.viewpager_ad);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 1 is the display type 2 ad, as the a2 url in the started intent shows. Clicking it
        // both opens the url and hides the overlay.
        pager.setCurrentItem(1);
        idle();
        ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.imageView_ad).performClick();
        idle();
        assertEquals("https://example.com/a2", nextStarted(home).getStringExtra("url"));
        assertEquals(View.GONE, overlay.getVisibility());

        // Next launch: the clicked "2" and the once-shown "3" stay away; "1" shows on every launch.
        HomeActivity again = startHome();
        // On this launch only the type 1 ad is left, so the pager has a single page and its
        // imageView_right is hidden. Clicking imageview_ad then closes the overlay.
        pager = again.findViewById(R.id.viewpager_ad);
        assertEquals(View.VISIBLE, again.findViewById(R.id.fl_content_ad).getVisibility());
        assertEquals(1, pager.getAdapter().getCount());
        View only = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertEquals(View.GONE, only.findViewById(R.id.imageView_right).getVisibility());
        again.findViewById(R.id.imageview_ad).performClick();
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.fl_content_ad).getVisibility());

        // A native ad whose screen is not in this build opens nothing.
        save("ad", "displayType", "1", "isNative", true, "android", "com.example.NoSuchScreen", "startDate", days(-1), "endDate", days(1));
        HomeActivity third = startHome();
        pager = third.findViewById(R.id.viewpager_ad);
        pager.setCurrentItem(1);
        idle();
        ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.imageView_ad).performClick();
        idle();
        assertNull(nextStarted(third));
    }

    @Test
    public void homeAndAdsComeBackWhenTheSystemRecreatesTheScreen() throws Exception {
        save("ad", "displayType", "1", "isNative", false, "tar", "https://example.com/a1", "startDate", days(-1), "endDate", days(1));
        save("ad", "displayType", "1", "isNative", false, "tar", "https://example.com/a2", "startDate", days(-1), "endDate", days(1));
        // setup() runs the activity through create, start and resume before the first idle.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        GlobalObject.getInstance().getSubjects().clear(); // a restored process has not loaded them yet
        // recreate() tears the activity down and rebuilds it from its saved state, restoring
        // fragments along with it.
        controller.recreate();
        idle();
        HomeActivity home = controller.get();
        // Ad pages are counted at the top level and one level down in each child fragment manager.
        // A total of 2 means restored pages were not kept alongside freshly made ones.
        int pages = 0;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            pages += fragment instanceof AdPageFragment ? 1 : 0;
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                pages += child instanceof AdPageFragment ? 1 : 0;
            }
        }
        assertEquals(2, pages); // one page per ad, none left from before

        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) { // the restored one comes first
                Fragment restored = fragment.getChildFragmentManager().getFragments().get(0);
                // Nobody is signed in here, so tapping view_real on the restored subject page
                // leads to LoginActivity. This shows the restored page is still wired to its
                // actions.
                restored.getView().findViewById(R.id.view_real).performClick();
                assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
                break;
            }
        }
    }

    @Test
    public void toolCenterOpensNativeAndWebTools() throws Exception {
        // A LinkedHashMap keeps iData before ids. The started intent carries these params as a
        // JSON string, and its ids array must read back as ["q_zh_single_1"].
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("iData", "webids");
        params.put("ids", Arrays.asList("q_zh_single_1"));
        setCommonList("tools",
                entry("tool", "name", "每日一题", "isNative", true, "android", QuestionActivity.class.getName(), "androidParams", params),
                entry("tool", "name", "报名入口", "isNative", false, "tar", "https://example.com/signup"),
                entry("tool", "name", "旧工具", "isNative", true, "android", "com.example.NoSuchTool"));
        HomeActivity home = startHome();
        // Tab index 1 shows the tool grid. Its three cells keep the list order, so cell 1 carries
        // the second tool's name.
        tapTab(home, R.id.tl_tab_home, 1);
        GridView grid = home.findViewById(R.id.itemGV);
        assertEquals(3, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("报名入口", ((TextView) cell.findViewById(R.id.titleTV)).getText().toString());

        // performItemClick takes the view, the position and the id. The web tool passes its url as
        // an extra, the native tool starts the named activity, and the tool whose class is missing
        // starts nothing.
        grid.performItemClick(null, 1, 1);
        assertEquals("https://example.com/signup", nextStarted(home).getStringExtra("url"));
        grid.performItemClick(null, 0, 0);
        Intent tool = nextStarted(home);
        assertEquals(QuestionActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals("[\"q_zh_single_1\"]", new org.json.JSONObject(tool.getStringExtra("androidParams")).getJSONArray("ids").toString());
        grid.performItemClick(null, 2, 2);
        assertNull(nextStarted(home));
    }

    @Test
    public void settingsKeepOptionsClearDataAndLogOut() throws Exception {
        signUp();
        // One collected question, plus a question recorded as done with a result entry marked
        // isDone. Later the wrong-question query finds exactly one question.
        DBSurveyorManager.addCollectQuestion("q_zh_single_1");
        QuestionAppendVO wrong = new QuestionAppendVO();
        wrong.isDone = true;
        GlobalObject.getInstance().questionResult.put("q_zh_multi_1", wrong);
        DBSurveyorManager.addDoneQuestionToDB("q_zh_multi_1");
        HomeActivity home = startHome();
        // A cached exam file under files/exam, which clearing the exam cache must delete.
        File exam = new File(home.getFilesDir(), "exam/e_zh_1.xml");
        exam.getParentFile().mkdirs();
        assertTrue(exam.createNewFile());
        myRow(home, R.id.view_setting);
        Intent intent = nextStarted(home);
        SettingActivity settings = start(SettingActivity.class, intent);

        // boxes and keys are parallel arrays matched by index.
        int[] boxes = {R.id.checkBox_exercise_doneright, R.id.checkBox_exam_done, R.id.checkBox_collect_chapter,
                R.id.checkBox_wrong_chapter, R.id.checkBox_wrong_show};
        String[] keys = {UserDefaults.getExerciseDoneRightKey(), UserDefaults.getExamDoneKey(), UserDefaults.getCollectChapterKey(),
                UserDefaults.getWrongChapterKey(), UserDefaults.getWrongShowKey()};
        // Every box starts checked. Clicking box i must turn keys 0 through i false while later
        // keys still read the default true. For example, at i = 2, keys 0, 1 and 2 read false and
        // keys 3 and 4 read true, so each click writes only its own key.
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            assertTrue(box.isChecked());
            box.performClick();
            for (int j = 0; j < keys.length; j++) {
                assertEquals(keys[j], j > i, UserDefaults.readBool(keys[j], true));
            }
        }
        // A second SettingActivity built from the same intent shows the stored false, so the
        // choice outlives the screen.
        assertFalse(((CheckBox) start(SettingActivity.class, intent).findViewById(R.id.checkBox_wrong_show)).isChecked());

        assertEquals(1, DBSurveyorManager.findMyWrongDBQuestions().size());
        // Clearing wrong questions leaves collected ones alone; the collect count stays 1 until
        // its own clear.
        confirm(settings, R.id.view_tapClearWrong, "确定要清空错题吗");
        assertEquals(0, DBSurveyorManager.findMyWrongDBQuestions().size());
        assertEquals(1, DBSurveyorManager.findMyCollectQuestions().size());
        confirm(settings, R.id.view_tapClearCollect, "确定要清空收藏吗");
        assertEquals(0, DBSurveyorManager.findMyCollectQuestions().size());
        confirm(settings, R.id.view_tapClearExam, "确定要清空考试缓存吗");
        assertFalse(exam.exists());

        // Logging out drops the current user and finishes the settings screen.
        settings.findViewById(R.id.button_logout).performClick();
        assertNull(AVUser.getCurrentUser());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheStudyInfo() throws Exception {
        HomeActivity home = startHome();
        myRow(home, R.id.view_about);
        AboutActivity about = start(AboutActivity.class, nextStarted(home));
        // The version name is read from the package manager, so the expected label follows the
        // build.
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("版本号：" + versionName, ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
        about.findViewById(R.id.textView_studyinfo).performClick();
        Intent web = nextStarted(about);
        assertEquals(HomeWebActivity.class.getName(), web.getComponent().getClassName());
        // The study info url comes from the ksurl entry of appConfig.
        assertEquals(GlobalObject.getInstance().appConfig.get("ksurl"), web.getStringExtra("url"));
    }

    @Test
    public void myTabShowsTheUserBadgesAndRows() throws Exception {
        HomeActivity home = startHome();
        View my = myTab(home);
        // Signed out: the nickname shows the sign-in prompt, the notice row leads to login, and
        // the about row opens without a sign-in.
        assertEquals("登录/注册", ((TextView) my.findViewById(R.id.textView_nickname)).getText().toString());
        my.findViewById(R.id.view_notice).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        my.findViewById(R.id.view_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        AVUser me = signUp();
        me.put("nickname", "测量员小王");
        me.saveInBackground();
        // The unread question comment and the unread message comment make 2 notices; the read
        // message comment is left out. The replied feedback makes 1.
        save("question_comment", "content", "同问", "tarUser", me, "hasRead", false);
        save("message_comment", "content", "赞同", "tarUser", me, "hasRead", false);
        save("message_comment", "content", "已读", "tarUser", me, "hasRead", true);
        save("feedback", "user", me, "content", "闪退", "reply", "已修复");
        home = startHome();
        // Tab index 3 is the "my" tab. Its child 1 holds the badge, expected to read 3: the 2
        // unread notices plus the 1 feedback reply.
        View tab = ((ViewGroup) home.findViewById(R.id.tl_tab_home)).getChildAt(3);
        assertEquals("3", ((TextView) ((ViewGroup) tab).getChildAt(1)).getText().toString());
        my = myTab(home);
        assertEquals("测量员小王", ((TextView) my.findViewById(R.id.textView_nickname)).getText().toString());
        assertEquals("2", ((TextView) my.findViewById(R.id.textView_notice_badge)).getText().toString());
        assertEquals("1", ((TextView) my.findViewById(R.id.textView_feedback_badge)).getText().toString());
        // view_debug stays hidden for this user.
        assertEquals(View.GONE, my.findViewById(R.id.view_debug).getVisibility());
        my.findViewById(R.id.view_notice).performClick();
        assertEquals(MyNoticeActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        AVUser.logOut();
        // After logout a fresh home screen hides both badges.
        my = myTab(startHome());
        assertEquals(View.GONE, my.findViewById(R.id.textView_notice_badge).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.textView_feedback_badge).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    static Date days(int n) {
        // Multiplying n by a long keeps the product from overflowing an int. days(-1) is
        // 86,400,000 ms before now.
        return new Date(System.currentTimeMillis() + n * 86400000L);
    }

    private static void confirm(SettingActivity settings, int row, String question) {
        tap(settings, row);
        SweetAlertDialog dialog = alert(question);
        // Fails with the question as the message when no alert with that question is showing.
        assertNotNull(question, dialog);
        tap(dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
    }
}
