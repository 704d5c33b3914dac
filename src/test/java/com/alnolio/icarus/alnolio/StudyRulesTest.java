/*
 * Drives the study screens under Robolectric and checks what the user would see after each step:
 * point pages and their follow menu, the followed-points chooser, the important tab and list view,
 * search and chapter access by purchase, lecture progress, the document filter, and debug-only
 * tools. Each test signs up or logs in a user through the AppTest base, seeds or reads AVObjects
 * with save and fetch, starts activities from intents, and clicks views and popup entries. It then
 * asserts on shown text, toasts, the latest dialog, pager page counts, the next started intent,
 * DBSurveyorManager rows or GlobalObject fields. GlobalObject is a shared singleton whose
 * questionMode each question-opening action sets, so tests read it right after the action.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LectureListActivity;
import com.alnolio.icarus.alnolio.Moduel.My.Debug.DebugActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LecturePlayerActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.FollowPointListActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.MyPointFollowActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointEditActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules the study jobs rest on: follow types, tabs, gating by subject, lecture progress, filters, debug tools. */
public class StudyRulesTest extends AppTest {

    /**
     * Builds the intent PointListActivity reads: "type" is the scope ("section", "chapter" or
     * "single" here) and "data" is an id string, or for a single point the AVObject itself, which
     * travels as a Parcelable. Any non-AVObject value is cast to String, so only strings,
     * AVObjects or null may be passed.
     */
    private static Intent points(String type, Object data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointListActivity.class).putExtra("type", type);
        return data instanceof AVObject ? intent.putExtra("data", (AVObject) data) : intent.putExtra("data", (String) data);
    }

    /**
     * The pager's adapter is asked for the item at that position and its result is cast to
     * Fragment, so this works only while the adapter hands out fragments; the follow button and
     * other per-point views live in that fragment's view.
     */
    private static View page(PointListActivity points, int index) {
        ViewPager pager = points.findViewById(R.id.viewpager_point);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
    }

    /**
     * The menu entry id chooses the follow type; the tests learn what each entry did only from the
     * counters and DB rows checked afterwards.
     */
    private static void follow(View page, int menu) {
        page.findViewById(R.id.imageButton_follow).performClick();
        popup(menu).performClick();
    }

    /**
     * Takes a plain Activity so both PointListActivity and FollowPointListActivity can be passed,
     * as both use viewpager_point; the count is how many points the screen currently pages
     * through, 0 when the filter leaves none.
     */
    private static int pages(android.app.Activity points) {
        return ((ViewPager) points.findViewById(R.id.viewpager_point)).getAdapter().getCount();
    }

    /**
     * Adds a second, non-important point to section zh_c1_s1 with sort 2. The tests then expect
     * that section to page through two points, of which only the first (titled 2000国家大地坐标系) shows
     * under the important tab.
     */
    private static AVObject secondPoint() {
        return save("new_point", "title", "高程基准", "content", "<p>1985国家高程基准</p>", "subject", "zh",
                "chapter", "zh_c1", "section", "zh_c1_s1", "sort", 2, "important", false);
    }

    /**
     * A dismissed prompt or a dialog of another kind reads as null, which lets a test assert that
     * a tap raised no prompt; this is why each prompt is dismissed before the next tap.
     */
    private static String promptOrNull() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? latestDialogMessage() : null;
    }

    @Test
    public void followTypesAreCountedPerTypeReplacedAndRemoved() throws Exception {
        signUp();
        AVObject second = secondPoint();
        startHome();
        PointListActivity points = start(PointListActivity.class, points("section", "zh_c1_s1"));
        // Page 1 is followed twice; because MyPointFollowActivity then shows 2 under textView_zdjy
        // and 0 under textView_byzk, the second follow replaced the first type rather than adding
        // another.
        follow(page(points, 0), R.id.menu1);
        follow(page(points, 1), R.id.menu4);
        follow(page(points, 1), R.id.menu1);
        // Built directly so the test keeps the controller and can pause and resume this same
        // screen later.
        ActivityController<MyPointFollowActivity> mine = Robolectric.buildActivity(MyPointFollowActivity.class).setup();
        assertEquals("2", text(mine.get(), R.id.textView_zdjy));
        assertEquals("0", text(mine.get(), R.id.textView_byzk));

        // Afterwards nothing is under textView_zdjy, one point is under textView_yzw, and the
        // second point is gone from the local DB. So menu5 on page 1 drops that follow together
        // with its stored point, while menu3 moves page 0 to yzw.
        follow(page(points, 1), R.id.menu5);
        follow(page(points, 0), R.id.menu3);
        // The counters are re-read on resume, so the open screen is cycled to pick up the changes
        // made meanwhile.
        mine.pause().resume();
        assertEquals("0", text(mine.get(), R.id.textView_zdjy));
        assertEquals("1", text(mine.get(), R.id.textView_yzw));
        assertNull(DBSurveyorManager.findPoint(second.getObjectId()));
        assertEquals("yzw", DBSurveyorManager.findMyFollowWithType("yzw").get(0).followType);
    }

    @Test
    public void theFollowedListsChooserShowsOneSectionOrTheWholeSubject() throws Exception {
        signUp();
        // A point in another chapter, zh_c2; with the seeded p_zh_1 both are followed as yzw, one
        // in each of two chapters.
        AVObject c2 = save("new_point", "title", "控制网", "subject", "zh", "chapter", "zh_c2", "section", "zh_c2_s1");
        DBSurveyorManager.addFollow("p_zh_1", "yzw");
        DBSurveyorManager.addFollow(c2.getObjectId(), "yzw");
        startHome();
        FollowPointListActivity list = start(FollowPointListActivity.class, new Intent().putExtra("data", "yzw"));
        ListView chapters = rows(list, R.id.titlelistview);
        // Row 1 of the chapter list is zh_c2, and its tag 1 counts the one followed point there.
        assertEquals("1", text(chapters.getChildAt(1), R.id.textView_tag));
        shadowOf(chapters).performItemClick(1);
        ListView sections = rows(list, R.id.contentlistview);
        assertEquals("1", text(sections.getChildAt(0), R.id.textView_tag));
        // Picking the section narrows the screen to it: one page, the right-hand text changes, and
        // the source line gives the subject, chapter and section path.
        shadowOf(sections).performItemClick(0);
        assertEquals("显示章节", text(list, R.id.textView_right));
        assertEquals(1, pages(list));
        assertEquals("出处:/测绘综合能力/第二章 工程测量/第一节 工程控制网", text(list, R.id.textView_chapter));

        // Two more taps on the right-hand text leave the screen paging through both followed
        // points of the subject.
        list.findViewById(R.id.textView_right).performClick();
        list.findViewById(R.id.textView_right).performClick();
        assertEquals(2, pages(list));

        // With the chooser open, its own pager is moved to the second page before the right-hand
        // text is tapped again; that leaves no followed point to show.
        list.findViewById(R.id.textView_right).performClick();
        idle();
        ((ViewPager) list.findViewById(R.id.viewpager_anslysis_chapter)).setCurrentItem(1);
        list.findViewById(R.id.textView_right).performClick();
        assertEquals(0, pages(list));
        // With zero pages, the question button gives a toast and the more menu's first entry
        // starts nothing instead of failing on a missing point.
        list.findViewById(R.id.button_question).performClick();
        assertEquals("暂无考点", toast());
        list.findViewById(R.id.button_more).performClick();
        popup(R.id.menu1).performClick();
        assertNull(nextStarted(list));
    }

    @Test
    public void theImportantTabAndTheListShowTheSamePoints() throws Exception {
        signUp();
        AVObject second = secondPoint();
        startHome();
        PointListActivity points = start(PointListActivity.class, points("section", "zh_c1_s1"));
        // Secondpoint makes two points in the section; tab 1 keeps only the important one.
        assertEquals(2, pages(points));
        ViewGroup tabs = points.findViewById(R.id.segment_point);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pages(points));
        // The exchange button switches from pages to a list, and the list honours the same tab
        // filter as the pager.
        points.findViewById(R.id.button_exchange).performClick();
        ListView list = rows(points, R.id.listview_points);
        assertEquals(1, list.getCount());
        assertEquals("2000国家大地坐标系", text(list.getChildAt(0), R.id.textView_title));

        tabs.getChildAt(0).performClick();
        list = rows(points, R.id.listview_points);
        assertEquals(2, list.getCount());
        // Tapping list row 1 moves the pager to the same index and shows the detail view, so list
        // and pager share one order.
        shadowOf(list).performItemClick(1);
        assertEquals(1, ((ViewPager) points.findViewById(R.id.viewpager_point)).getCurrentItem());
        assertEquals(View.VISIBLE, points.findViewById(R.id.detailview_points).getVisibility());

        // A single non-important point opened under the important tab leaves no page, so the
        // question button has no point and gives a toast.
        points = start(PointListActivity.class, points("single", second));
        tapTab(points, R.id.segment_point, 1);
        points.findViewById(R.id.button_question).performClick();
        assertEquals("暂无考点", toast());
    }

    @Test
    public void pointActionsOpenItsQuestionsNormsAndVideos() throws Exception {
        signUp();
        startHome();
        AVObject point = fetch("new_point", "p_zh_1");
        PointListActivity points = start(PointListActivity.class, points("single", point));
        // From one point, the question button opens its whole section's questions (data zh_c1_s1,
        // mode "section"), while menu1 passes the point itself and sets mode "point".
        points.findViewById(R.id.button_question).performClick();
        assertEquals("zh_c1_s1", nextStarted(points).getStringExtra("data"));
        assertEquals("section", GlobalObject.getInstance().questionMode);
        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu1).performClick();
        assertEquals("p_zh_1", ((AVObject) nextStarted(points).getParcelableExtra("data")).getObjectId());
        assertEquals("point", GlobalObject.getInstance().questionMode);

        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu2).performClick();
        // The norms popup loads its list asynchronously, hence the idle; populateItems creates the
        // rows so the click can reach row 0 without a layout pass.
        idle();
        ListView norms = (ListView) popup(R.id.listview_pop);
        shadowOf(norms).populateItems();
        shadowOf(norms).performItemClick(0);
        Intent toDoc = nextStarted(points);
        assertEquals(DocumentDetailActivity.class.getName(), toDoc.getComponent().getClassName());
        assertEquals("d_zh_1", ((AVObject) toDoc.getParcelableExtra("docment")).getObjectId());
        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu3).performClick();
        idle();
        // The video popup likewise opens on the first lecture linked to the point, passed as the
        // "lecture" extra.
        shadowOf(rows((ListView) popup(R.id.listview_pop))).performItemClick(0);
        assertEquals("l_zh_1", ((AVObject) nextStarted(points).getParcelableExtra("lecture")).getObjectId());
        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu5).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(points).getComponent().getClassName());
        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu6).performClick();
        assertEquals("暂未开放，敬请期待", toast());

        // Once a document naming zh_c2 under chapter2 exists, the norms popup for a point in zh_c2
        // holds exactly one row.
        save("new_document", "title", "工程测量规范", "chapter2", "zh_c2", "url", "http://127.0.0.1/x.pdf");
        AVObject c2 = save("new_point", "title", "控制网", "subject", "zh", "chapter", "zh_c2", "section", "zh_c2_s1");
        points = start(PointListActivity.class, points("single", c2));
        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu2).performClick();
        idle();
        assertEquals(1, ((ListView) popup(R.id.listview_pop)).getAdapter().getCount());
        // A point in subject fg finds no norm at all, and the popup gives way to a toast.
        AVObject fg = save("new_point", "title", "测绘法", "subject", "fg", "chapter", "fg_c1", "section", "fg_c1_s1");
        points = start(PointListActivity.class, points("single", fg));
        points.findViewById(R.id.button_more).performClick();
        popup(R.id.menu2).performClick();
        idle();
        assertEquals("暂无相关规范", toast());

        // The same video action is checked from the followed-points screen, reached through a byzk
        // follow; the tap on the right-hand text comes before the more menu is used.
        DBSurveyorManager.addFollow("p_zh_1", "byzk");
        FollowPointListActivity followed = start(FollowPointListActivity.class, new Intent().putExtra("data", "byzk"));
        followed.findViewById(R.id.textView_right).performClick();
        followed.findViewById(R.id.button_more).performClick();
        popup(R.id.menu3).performClick();
        idle();
        ListView videos = (ListView) popup(R.id.listview_pop);
        shadowOf(videos).populateItems();
        shadowOf(videos).performItemClick(0);
        assertEquals("l_zh_1", ((AVObject) nextStarted(followed).getParcelableExtra("lecture")).getObjectId());
        followed.findViewById(R.id.button_more).performClick();
        popup(R.id.menu6).performClick();
        assertEquals("暂未开放，敬请期待", toast());
    }

    @Test
    public void searchTapsAreGatedByTheSubjectOfWhatWasFound() throws Exception {
        // The user logs in as of eight days ago and has not bought anything yet, which makes the
        // subject gate visible.
        logInUserOfDaysAgo(8);
        // A point with no subject, chapter or section; the search matches its title too.
        save("new_point", "title", "大地水准面", "content", "<p>未归类</p>");
        HomeActivity home = startHome();
        SearchActivity search = start(SearchActivity.class, null);
        ((SearchView) search.findViewById(R.id.searchview_all)).setQuery("大地", true);
        idle();
        ListView rows = rows(search, R.id.listview_search);
        int point = rowWithText(rows, R.id.textView_search_content, "2000国家大地坐标系");
        int lecture = rowWithText(rows, R.id.textView_search_content, "大地测量基准精讲");
        // Found points and lectures of a subject not bought raise the purchase prompt; it is
        // dismissed each time so promptOrNull reads the next tap's outcome only.
        tapRow(rows, point);
        assertEquals("您没有权限使用该功能，请前往购买。", promptOrNull());
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(rows, lecture);
        assertEquals("您没有权限使用该功能，请前往购买。", promptOrNull());
        ShadowDialog.getLatestDialog().dismiss();
        // The point without a subject raises no prompt and opens nothing, since there is no
        // subject to check or page it under.
        tapRow(rows, rowWithText(rows, R.id.textView_search_content, "大地水准面"));
        assertNull(promptOrNull());
        assertNull(nextStarted(search));
        // A found document opens without any purchase.
        shadowOf(rows).performItemClick(rowWithText(rows, R.id.textView_search_content, "国家大地测量基本技术规定"));
        assertEquals(DocumentDetailActivity.class.getName(), nextStarted(search).getComponent().getClassName());

        // After buying, the same rows open their screens, and a found question opens
        // QuestionActivity with questionMode "search".
        buy("all", 30);
        tapRow(rows, point);
        assertEquals(PointListActivity.class.getName(), nextStarted(search).getComponent().getClassName());
        tapRow(rows, lecture);
        assertEquals(LecturePlayerActivity.class.getName(), nextStarted(search).getComponent().getClassName());
        tapRow(rows, rowWithText(rows, R.id.textView_search_content, "<p>我国现行的大地坐标系统是（ ）。</p>"));
        assertEquals(QuestionActivity.class.getName(), nextStarted(search).getComponent().getClassName());
        assertEquals("search", GlobalObject.getInstance().questionMode);

        // Logged out, the tap is stopped at the login check with a toast before any screen starts.
        AVUser.logOut();
        shadowOf(rows).performItemClick(point);
        assertEquals("请登录", toast());
        assertNull(nextStarted(search));
    }

    @Test
    public void studyModeOpensPointsOnlyForTheSubjectsBuyer() throws Exception {
        logInUserOfDaysAgo(8);
        HomeActivity home = startHome();
        home.findViewById(R.id.view_study).performClick();
        ChapterListActivity chapters = start(ChapterListActivity.class, nextStarted(home));
        // Before buying, a chapter row raises the purchase prompt and starts nothing.
        tapRow(chapters, R.id.contentlistview, 0);
        assertEquals("您没有权限使用该功能，请前往购买。", promptOrNull());
        assertNull(nextStarted(chapters));

        ShadowDialog.getLatestDialog().dismiss();
        buy("all", 30);
        // After buying, the go-to-chapter text opens a chapter-wide PointListActivity; secondPoint
        // is not saved here, so chapter zh_c1 has the single seeded point.
        rows(chapters, R.id.titlelistview).getChildAt(0).findViewById(R.id.TextView_gotochapter).performClick();
        idle();
        Intent toPoints = nextStarted(chapters);
        assertEquals("chapter", toPoints.getStringExtra("type"));
        assertEquals("zh_c1", toPoints.getStringExtra("data"));
        PointListActivity points = start(PointListActivity.class, toPoints);
        assertEquals(1, pages(points));
    }

    @Test
    public void aLectureWatchedToTheEndStaysLearnt() throws Exception {
        signUp();
        startHome();
        Intent toList = new Intent(RuntimeEnvironment.getApplication(), LectureListActivity.class);
        ActivityController<LectureListActivity> list = startUnattached(LectureListActivity.class, toList);
        // The player intent is kept and the list destroyed, so the list reopened later rebuilds
        // its rows from the DB.
        shadowOf(rows(list.get(), R.id.listview_lecture)).performItemClick(0);
        Intent toPlayer = nextStarted(list.get());
        list.pause().stop().destroy();
        knowVideo(toPlayer);
        // Sixty-one seconds of playback mark the lecture finished in the local DB.
        ActivityController<LecturePlayerActivity> player = Robolectric.buildActivity(LecturePlayerActivity.class, toPlayer).setup();
        idleForSeconds(61);
        assertTrue(DBSurveyorManager.findLectureWithId("l_zh_1").finished);
        player.pause().stop().destroy();
        // A later short replay, closed after five seconds, leaves the finished flag set rather
        // than lowering it.
        player = Robolectric.buildActivity(LecturePlayerActivity.class, toPlayer).setup();
        idleForSeconds(5);
        player.pause().stop().destroy();
        assertTrue(DBSurveyorManager.findLectureWithId("l_zh_1").finished);

        list = startUnattached(LectureListActivity.class, toList);
        ListView rows = rows(list.get(), R.id.listview_lecture);
        // The reopened list shows the finished tip and the lecture length 45:00 for that row.
        assertEquals("已学完", text(rows.getChildAt(0), R.id.textView_lecture_cell_tips));
        assertEquals("45:00", text(rows.getChildAt(0), R.id.textView_lecture_cell_time));
        // Logging out blocks opening a lecture with a toast.
        AVUser.logOut();
        shadowOf(rows).performItemClick(0);
        assertEquals("请登录", toast());
        assertNull(nextStarted(list.get()));
    }

    @Test
    public void theDocumentSearchFiltersTitlesUntilItLosesFocus() throws Exception {
        signUp();
        // A second document whose title starts with upper-case GB.
        save("new_document", "title", "GB工程测量规范", "url", "http://127.0.0.1/gb.pdf");
        DocumentListActivity docs = startUnattached(DocumentListActivity.class, null).get();
        SearchView box = docs.findViewById(R.id.searchview_doc);
        box.setQuery("大地", true);
        ListView rows = rows(docs, R.id.listview_doc);
        assertEquals(1, rows.getCount());
        assertEquals("国家大地测量基本技术规定", text(rows.getChildAt(0), R.id.textView_doc_title));
        // Lower-case "gb" matches nothing while "GB" matches, so the title filter is case
        // sensitive.
        box.setQuery("gb", true);
        assertEquals(0, rows(docs, R.id.listview_doc).getCount());
        box.setQuery("GB", true);
        assertEquals(1, rows(docs, R.id.listview_doc).getCount());
        // The box must first take focus so clearFocus has focus to lose; losing it drops the
        // filter and shows both documents again.
        box.requestFocus();
        box.clearFocus();
        assertEquals(2, rows(docs, R.id.listview_doc).getCount());
    }

    @Test
    public void aRefreshThatFindsNoDocumentsStillCloses() throws Exception {
        System.setProperty("leancloud.data", "no-such-seed.json"); // a backend with nothing stored yet
        try {
            // Initializing again reloads the store with the seed property set; the finally clears
            // it even if this throws, so later tests load the normal seed.
            AVOSCloud.initialize(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_APP_KEY");
        } finally {
            System.clearProperty("leancloud.data");
        }
        ActivityController<DocumentListActivity> docs = startUnattached(DocumentListActivity.class, null);
        PtrFrameLayout frame = docs.get().findViewById(R.id.header_list_view_frame_doc);
        // No minimum loading time, so the refresh can finish within the same idle loop.
        frame.setLoadingMinTime(0);
        frame.autoRefresh(); // not yet laid out, the header does not move
        idle();
        docs.visible(); // the list's posted work runs once its window is attached
        idle();
        // With no documents found the refresh still ends instead of spinning.
        assertFalse(frame.isRefreshing());
    }

    @Test
    public void onlyDebugUsersToggleAndLinkContent_anEditNeedsAPoint() throws Exception {
        logInDebugUser();
        startHome();
        PointListActivity points = start(PointListActivity.class, points("section", "zh_c1_s1"));
        // For a debug user, the search button opens a menu, and its fifth entry toggles the shown
        // point's important flag; p_zh_1 was important, so it reads false after.
        points.findViewById(R.id.imagebutton_search).performClick();
        popup(R.id.menu5).performClick();
        idle();
        assertEquals("切换成功！", toast());
        assertFalse(fetch("new_point", "p_zh_1").getBoolean("important"));
        // PointEditActivity started with no point reports bad data by toast.
        start(PointEditActivity.class, new Intent());
        assertEquals("数据有误", toast());
        // The debug screen's fg question button sets questionMode "nochapter" and the current
        // subject to fg before opening questions.
        DebugActivity debug = start(DebugActivity.class, null);
        debug.findViewById(R.id.button_question_fg).performClick();
        assertEquals(QuestionActivity.class.getName(), nextStarted(debug).getComponent().getClassName());
        assertEquals("nochapter", GlobalObject.getInstance().questionMode);
        assertEquals("fg", GlobalObject.getInstance().getCurrentSubjectId());

        // QuestionActivity is started directly here, so the mode left as "nochapter" by the debug
        // step is replaced by hand.
        GlobalObject.getInstance().questionMode = "section";
        QuestionActivity question = start(QuestionActivity.class, new Intent().putExtra("data", "zh_c1_s1"));
        question.findViewById(R.id.imagebutton_debug).performClick();
        popup(R.id.menu2).performClick();
        idle();
        // Picking the first point in the debug link popup stores it as the question's point on the
        // server.
        tapRow((ListView) popup(R.id.listview_pop), 0);
        assertEquals("关联成功", toast());
        assertEquals("p_zh_1", fetch("new_question", "q_zh_single_1").getAVObject("point").getObjectId());

        AVUser.logOut();
        signUp();
        // For an ordinary user the same search button opens SearchActivity straight away, and the
        // question screen hides its debug button.
        points = start(PointListActivity.class, points("section", "zh_c1_s1"));
        points.findViewById(R.id.imagebutton_search).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(points).getComponent().getClassName());
        question = start(QuestionActivity.class, new Intent().putExtra("data", "zh_c1_s1"));
        assertEquals(View.GONE, question.findViewById(R.id.imagebutton_debug).getVisibility());
    }
}
