/*
 * Drives the study features end to end under Robolectric. Each test signs up or logs in a debug
 * user and opens the home screen. It then follows each click by taking the intent that screen
 * fired and starting the target activity from it. Results are checked through view text, toasts,
 * the local DBSurveyorManager store or records read back with fetch. The document test runs a
 * local HttpServer whose paths answer in different ways, so a good download, a reply with no
 * length, a dropped connection and a 404 can be told apart by what is left in external storage.
 * The two linking helpers share the debug flow of picking a chapter row and confirming the alert,
 * and expect the chapter screen to finish afterwards.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBLecture;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LectureListActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LecturePlayerActivity;
import com.alnolio.icarus.alnolio.Moduel.My.Debug.DebugActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.FollowPointListActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.MyPointFollowActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointEditActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.avos.avoscloud.AVObject;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;


/** Knowledge points, lectures, documents, search, followed points, debug tools. */
public class StudyJobsTest extends AppTest {

    @Test
    public void studyASectionsPointsAndFollowOne() throws Exception {
        signUp();
        HomeActivity home = startHome();
        home.findViewById(R.id.view_study).performClick();
        ChapterListActivity chapters = start(ChapterListActivity.class, nextStarted(home));
        assertEquals("学习模式", text(chapters, R.id.chapter_textview_tips));
        // Tapping the first section row leads to its point pages; the source path and the
        // WebView's loaded HTML confirm this is the first section of chapter one.
        tapRow(chapters, R.id.contentlistview, 0);
        PointListActivity points = start(PointListActivity.class, nextStarted(chapters));
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(points, R.id.textView_chapter));
        assertTrue(shadowOf((WebView) points.findViewById(R.id.webview_point)).getLastLoadDataWithBaseURL().data.contains("整个地球的质量中心"));

        // The follow button opens a popup whose second item follows p_zh_1 with type jqjy; the
        // store is read straight after the click, so the write must already have happened by then.
        points.findViewById(R.id.imageButton_follow).performClick();
        popup(R.id.menu2).performClick();
        assertEquals("jqjy", DBSurveyorManager.findPoint("p_zh_1").followType);
    }

    @Test
    public void watchALectureItsPlaceIsKeptAndResumed() throws Exception {
        signUp();
        HomeActivity home = startHome();
        home.findViewById(R.id.v_moive).performClick();
        Intent toList = nextStarted(home);
        // The list is started unattached and its controller kept, so it can be torn down before
        // the player runs and rebuilt later from the same intent.
        ActivityController<LectureListActivity> list = startUnattached(LectureListActivity.class, toList);
        ListView rows = rows(list.get(), R.id.listview_lecture);
        assertEquals("大地测量基准精讲", text(rows.getChildAt(0), R.id.textView_lecture_title));
        assertEquals("观看数：0", text(rows.getChildAt(0), R.id.textView_lecture_cell_tips));
        shadowOf(rows).performItemClick(0);
        Intent toPlayer = nextStarted(list.get());
        // Tearing the list down here means the second startUnattached below builds a new list
        // whose row text must reflect what the player saved.
        list.pause().stop().destroy();

        knowVideo(toPlayer);
        ActivityController<LecturePlayerActivity> player = Robolectric.buildActivity(LecturePlayerActivity.class, toPlayer).setup();
        // After 20 idle seconds the stored seek is 20, and finished stays false. The same place
        // reappears below as 0:20 and as 20000 ms in the player, so seek is held in whole seconds.
        idleForSeconds(20);
        player.pause().stop().destroy();
        DBLecture stored = DBSurveyorManager.findLectureWithId("l_zh_1");
        assertEquals(20, stored.seek.intValue());
        assertFalse(stored.finished);

        // Reopened from the same intent, the row now shows the resume label in place of the view
        // count: seek 20 is formatted as minutes and seconds, 0:20.
        list = startUnattached(LectureListActivity.class, toList);
        assertEquals("观看至：0:20", text(rows(list.get(), R.id.listview_lecture).getChildAt(0), R.id.textView_lecture_cell_tips));
        list.pause().stop().destroy();

        // A second player built from the same intent must seek back to the stored place: 20
        // seconds becomes 20000 in the media player's millisecond position.
        Robolectric.buildActivity(LecturePlayerActivity.class, toPlayer).setup();
        idle();
        assertEquals(20000, GSYVideoManager.instance().getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void openADocumentItsPdfIsDownloaded() throws Exception {
        // These bytes are the only body any handler writes, and each file kept on storage is
        // compared byte for byte with them.
        final byte[] pdf = "%PDF-1.4 standard".getBytes(StandardCharsets.UTF_8);
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port; the real one is read back from getAddress
        // whenever a URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request under /docs/ is counted so the test can show that a second opening does not
        // download again.
        server.createContext("/docs/", exchange -> { // other paths get the server's 404 page
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.createContext("/chunked/", exchange -> { // no length given
            // A length of 0 makes HttpServer send the body chunked, so the client gets no
            // Content-Length to check against and must read to the end of the stream.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.createContext("/cut/", exchange -> { // the connection drops half way
            // The header promises twice the body length but only one copy is written before the
            // handler throws, so the client receives a short body on a broken connection.
            exchange.sendResponseHeaders(200, 2 * pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        try {
            signUp();
            save("new_document", "title", "工程测量规范", "important", false,
                    "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/standard.pdf");
            HomeActivity home = startHome();
            home.findViewById(R.id.v_doc).performClick();
            DocumentListActivity list = startUnattached(DocumentListActivity.class, nextStarted(home)).get();
            ListView rows = rows(list, R.id.listview_doc);
            int mine = rowWithText(rows, R.id.textView_doc_title, "工程测量规范");
            shadowOf(rows).performItemClick(mine);
            // The first tap is answered by the permission toast; only after WRITE_EXTERNAL_STORAGE
            // is granted does a second tap start the detail screen.
            assertEquals("请打开手机存储权限", toast());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(rows).performItemClick(mine);
            Intent toDetail = nextStarted(list);

            DocumentDetailActivity detail = start(DocumentDetailActivity.class, toDetail);
            // The file is expected under external storage, named after the last path segment of
            // the URL.
            File file = new File(Environment.getExternalStorageDirectory(), "standard.pdf");
            // the renderer has no native part here: PDFView ends in its onError
            idleUntil(() -> "错误".equals(toast()));
            assertTrue(Arrays.equals(pdf, Files.readAllBytes(file.toPath())));
            detail.findViewById(R.id.button_doc).performClick();
            // The detail button leads to the question screen and must set the global question mode
            // to document.
            assertEquals(QuestionActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
            assertEquals("document", GlobalObject.getInstance().questionMode);

            start(DocumentDetailActivity.class, toDetail); // a second opening reads the stored file
            assertEquals(1, requests.get());

            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            ShadowToast.reset();
            // Here the docment extra carries a bare URL string built from host; the last case
            // below passes what save returned instead.
            start(DocumentDetailActivity.class, new Intent().putExtra("docment", host + "/chunked/whole.pdf"));
            idleUntil(() -> "错误".equals(toast())); // shown once read to the end
            assertTrue(Arrays.equals(pdf, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "whole.pdf").toPath())));
            // a 404 page or a cut-off download is not kept as the document
            for (String path : new String[]{"/missing/lost.pdf", "/cut/half.pdf"}) {
                ShadowToast.reset();
                start(DocumentDetailActivity.class, new Intent().putExtra("docment", host + path));
                idleUntil(() -> "错误".equals(toast()));
                // The expected name is the text after the last slash, lost.pdf or half.pdf, and
                // neither may exist once the error toast has appeared.
                assertFalse(new File(Environment.getExternalStorageDirectory(), path.substring(path.lastIndexOf('/') + 1)).exists());
            }
        } finally {
            // Stopping with delay 0 closes the server at once, and the finally block does this
            // even when an assertion above has failed.
            server.stop(0);
        }
        // The server is already stopped, so this URL points at a port with nothing listening and
        // the download has to fail.
        Intent toGone = new Intent().putExtra("docment", save("new_document", "title", "已下线规范",
                "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/gone.pdf"));
        ShadowToast.reset();
        start(DocumentDetailActivity.class, toGone);
        // a failed download hides the loading dialog and says so
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("错误", toast());
    }

    @Test
    public void searchEverythingAndOpenAPoint() throws Exception {
        signUp();
        HomeActivity home = startHome();
        home.findViewById(R.id.imageButton_home_search).performClick();
        SearchActivity search = start(SearchActivity.class, nextStarted(home));
        ((SearchView) search.findViewById(R.id.searchview_all)).setQuery("大地", true);
        idle();
        ListView rows = rows(search, R.id.listview_search);
        // 大地 matches six rows of mixed kinds, and each row's title view names its kind in
        // brackets, so each row is found by its content text and its label is checked.
        assertEquals(6, rows.getCount());
        assertEquals("[标准规范]", text(rows.getChildAt(rowWithText(rows, R.id.textView_search_content, "国家大地测量基本技术规定")), R.id.textView_search_title));
        assertEquals("[视频]", text(rows.getChildAt(rowWithText(rows, R.id.textView_search_content, "大地测量基准精讲")), R.id.textView_search_title));
        int point = rowWithText(rows, R.id.textView_search_content, "2000国家大地坐标系");
        assertEquals("[考点]", text(rows.getChildAt(point), R.id.textView_search_title));

        tapRow(rows, point);
        Intent toPoint = nextStarted(search);
        // A point opened from search carries type single, and the point screen still shows that
        // point's full section path.
        assertEquals("single", toPoint.getStringExtra("type"));
        PointListActivity points = start(PointListActivity.class, toPoint);
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(points, R.id.textView_chapter));
    }

    @Test
    public void followedPointsFromTheMyTab() throws Exception {
        signUp();
        // One point is followed as zdjy straight in the local store before the home screen opens,
        // so the counts read 1 for zdjy and 0 for jqjy.
        DBSurveyorManager.addFollow("p_zh_1", "zdjy");
        HomeActivity home = startHome();
        myRow(home, R.id.view_follow);
        MyPointFollowActivity mine = start(MyPointFollowActivity.class, nextStarted(home));
        assertEquals("1", text(mine, R.id.textView_zdjy));
        assertEquals("0", text(mine, R.id.textView_jqjy));
        // The jqjy type has no follows, so tapping it only shows the empty toast.
        mine.findViewById(R.id.view_jqjy).performClick();
        assertEquals("暂无考点", toast());

        mine.findViewById(R.id.view_zdjy).performClick();
        Intent toList = nextStarted(mine);
        // The zdjy row passes its follow type to the list in the data extra.
        assertEquals("zdjy", toList.getStringExtra("data"));
        FollowPointListActivity list = start(FollowPointListActivity.class, toList);
        assertEquals("进入科目", text(list, R.id.textView_right));
        // The right-hand label toggles after one tap from 进入科目 to 显示章节, and the chapter text then
        // shows the followed point's section path.
        list.findViewById(R.id.textView_right).performClick();
        idle();
        assertEquals("显示章节", text(list, R.id.textView_right));
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(list, R.id.textView_chapter));
        // a turned screen builds its point pages and subject pages again
        list = Robolectric.buildActivity(FollowPointListActivity.class, toList).setup().recreate().get();
        idle();
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(list, R.id.textView_chapter));
    }

    @Test
    public void aDebugUserLinksAPointThatHasNoSection() throws Exception {
        logInDebugUser();
        // The new point has a subject but no chapter or section, so opening the zh points from the
        // debug screen shows only the subject in its path.
        AVObject loose = save("new_point", "title", "新考点", "content", "<p>待关联</p>", "subject", "zh");
        HomeActivity home = startHome();
        myTab(home);
        // The debug row must be visible for this logged-in user before it can be clicked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_debug).getVisibility());
        home.findViewById(R.id.view_debug).performClick();
        DebugActivity debug = start(DebugActivity.class, nextStarted(home));
        debug.findViewById(R.id.button_point_zh).performClick();
        PointListActivity points = start(PointListActivity.class, nextStarted(debug));
        assertEquals("出处:/测绘综合能力", text(points, R.id.textView_chapter));

        points.findViewById(R.id.imagebutton_search).performClick();
        // The first popup item of the search button opens the chapter list in mode 12, which the
        // chapter screen labels 调试模式.
        popup(R.id.menu1).performClick();
        Intent toChapters = nextStarted(points);
        assertEquals("12", toChapters.getStringExtra("chapterMode"));
        ChapterListActivity chapters = start(ChapterListActivity.class, toChapters);
        assertEquals("调试模式", text(chapters, R.id.chapter_textview_tips));
        // Tapping the first section raises a confirmation; answering yes writes chapter zh_c1 and
        // section zh_c1_s1 to the point and finishes the chapter screen.
        shadowOf(rows(chapters, R.id.contentlistview)).performItemClick(0);
        assertEquals("确定要关联考点到节吗", latestAlertText());
        answerLatestAlert(true);
        AVObject linked = fetch("new_point", loose.getObjectId());
        assertEquals("zh_c1", linked.getString("chapter"));
        assertEquals("zh_c1_s1", linked.getString("section"));
        assertTrue(chapters.isFinishing());
        // Linking to 第二章 itself then sets the chapter to zh_c2 and leaves the section null.
        linkToSecondChapterItself(toChapters);
        linked = fetch("new_point", loose.getObjectId());
        assertEquals(Arrays.asList("zh_c2", null), Arrays.asList(linked.getString("chapter"), linked.getString("section")));
    }

    /** Links the screen's tapped row to 第二章's first section, as a debug user confirms it. */
    private static void linkToSecondChapter(Intent toChapters, String mode) {
        // Callers pass 11 for documents and 10 for lectures, and the intent must carry that mode.
        assertEquals(mode, toChapters.getStringExtra("chapterMode"));
        ChapterListActivity chapters = start(ChapterListActivity.class, toChapters);
        // Title row 1 selects the second chapter and content row 0 its first section; the alert
        // has to be answered before the screen finishes.
        shadowOf(rows(chapters, R.id.titlelistview)).performItemClick(1);
        shadowOf(rows(chapters, R.id.contentlistview)).performItemClick(0);
        answerLatestAlert(true);
        assertTrue(chapters.isFinishing());
    }

    /** Links the screen's tapped row to 第二章 itself with that chapter's button, while 第一章 stays highlighted. */
    private static void linkToSecondChapterItself(Intent toChapters) {
        ChapterListActivity chapters = start(ChapterListActivity.class, toChapters);
        // Only the button inside title row 1 is tapped, never the row itself, so no section is
        // chosen. Callers then see the section come back null or, for documents, chapter2 set.
        tap(rows(chapters, R.id.titlelistview).getChildAt(1), R.id.TextView_gotochapter);
        answerLatestAlert(true);
        assertTrue(chapters.isFinishing());
    }

    @Test
    public void aDebugUserEditsAndHidesPointsAndLinksDocumentsAndLectures() throws Exception {
        logInDebugUser();
        // A second point with sort 2 is added to the same section, so that section still has a
        // page left once one point is hidden.
        save("new_point", "title", "高程基准", "content", "<p>1985国家高程基准</p>", "subject", "zh",
                "chapter", "zh_c1", "section", "zh_c1_s1", "sort", 2);
        AVObject doc = save("new_document", "title", "工程测量规范", "url", "http://127.0.0.1/x.pdf");
        HomeActivity home = startHome();
        home.findViewById(R.id.view_study).performClick();
        ChapterListActivity sections = start(ChapterListActivity.class, nextStarted(home));
        tapRow(sections, R.id.contentlistview, 0);
        Intent toPoints = nextStarted(sections);
        PointListActivity points = start(PointListActivity.class, toPoints);
        points.findViewById(R.id.imagebutton_search).performClick();
        // The second item of the search-button popup opens the edit screen for the point shown.
        popup(R.id.menu2).performClick();
        PointEditActivity edit = startNext(points, PointEditActivity.class);
        // The new content replaces the point's HTML, and a freshly started point list must load it
        // into the WebView.
        type(edit, R.id.editText_content, "<p>改过的内容，精度95%</p>");
        edit.findViewById(R.id.textView_commit).performClick();
        idle();
        assertEquals("修改成功", toast());
        points = start(PointListActivity.class, toPoints);
        assertTrue(shadowOf((WebView) points.findViewById(R.id.webview_point)).getLastLoadDataWithBaseURL().data.contains("改过的内容，精度95%"));
        points.findViewById(R.id.imagebutton_search).performClick();
        // The third popup item hides the shown point, and a freshly started list then has one page
        // in its pager.
        popup(R.id.menu3).performClick();
        idle();
        assertEquals("删除成功！", toast());
        ViewPager pager = start(PointListActivity.class, toPoints).findViewById(R.id.viewpager_point);
        assertEquals(1, pager.getAdapter().getCount());

        myTab(home);
        home.findViewById(R.id.view_debug).performClick();
        DebugActivity debug = start(DebugActivity.class, nextStarted(home));
        debug.findViewById(R.id.button_doc).performClick();
        DocumentListActivity docs = startUnattached(DocumentListActivity.class, nextStarted(debug)).get();
        ListView docRows = rows(docs, R.id.listview_doc);
        // The two documents may be listed in either order, so the first row's title decides which
        // row is the saved 工程测量规范.
        shadowOf(docRows).performItemClick(text(docRows.getChildAt(0), R.id.textView_doc_title).equals("工程测量规范") ? 0 : 1);
        Intent toDocChapters = nextStarted(docs);
        linkToSecondChapter(toDocChapters, "11");
        AVObject linked = fetch("new_document", doc.getObjectId());
        assertEquals(Arrays.asList("zh_c2", "zh_c2_s1"), Arrays.asList(linked.getString("chapter"), linked.getString("section")));
        linkToSecondChapterItself(toDocChapters);
        // For documents, the link to a chapter alone is read back from chapter2.
        assertEquals("zh_c2", fetch("new_document", doc.getObjectId()).getString("chapter2"));
        debug.findViewById(R.id.button_lecture).performClick();
        LectureListActivity lectures = startUnattached(LectureListActivity.class, nextStarted(debug)).get();
        shadowOf(rows(lectures, R.id.listview_lecture)).performItemClick(0);
        Intent toLectureChapters = nextStarted(lectures);
        linkToSecondChapter(toLectureChapters, "10");
        linked = fetch("lecture", "l_zh_1");
        // Linking a lecture also writes the subject zh next to chapter and section.
        assertEquals(Arrays.asList("zh", "zh_c2", "zh_c2_s1"), Arrays.asList(linked.getString("subject"), linked.getString("chapter"), linked.getString("section")));
        linkToSecondChapterItself(toLectureChapters);
        linked = fetch("lecture", "l_zh_1");
        // The chapter-only link leaves the lecture's chapter at zh_c2 and its section null.
        assertEquals(Arrays.asList("zh_c2", null), Arrays.asList(linked.getString("chapter"), linked.getString("section")));
    }
}
