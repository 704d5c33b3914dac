package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Jobs 9, 19, 20, 21, 22 and 33: knowledge points, lectures, documents, search, followed points, debug tools. */
public class StudyJobsTest extends AppTest {

    static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static ListView rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /** The row whose text views show the given text (search rows show a tag and a title). */
    static int row(ListView list, int id, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), id).equals(shown)) {
                return i;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    static void tapMyTab(HomeActivity home) {
        ((ViewGroup) home.findViewById(R.id.tl_tab_home)).getChildAt(3).performClick();
        idle();
    }

    /**
     * Starts a pull-to-refresh list without attaching its window: there its delayed autoRefresh
     * would scroll the header against Robolectric's still clock for ever; the list loads anyway.
     */
    static <T extends Activity> ActivityController<T> startList(Class<T> type, Intent intent) {
        ActivityController<T> list = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        idle();
        return list;
    }

    static AVObject save(String className, Object... keysAndValues) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        object.saveInBackground();
        idle();
        return object;
    }

    static AVObject fetch(String className, String objectId) throws AVException {
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.whereEqualTo("objectId", objectId);
        return query.find().get(0);
    }

    /** Lets the media stand-in know the lecture's video (60 s), so the player can open it. */
    static void knowVideo(Intent toPlayer) {
        AVObject lecture = toPlayer.getParcelableExtra("lecture");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(lecture.getString("url"))),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Like AppTest.logInUserOfDaysAgo(0), with the user also named in common's debugUsers list. */
    static AVUser logInDebugUser() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/leancloud-data.json").toPath()), StandardCharsets.UTF_8));
        String phone = newPhone();
        seed.put("_User", new JSONArray().put(new JSONObject().put("username", phone).put("mobilePhoneNumber", phone).put("password", PASSWORD)));
        JSONArray common = seed.getJSONArray("common");
        for (int i = 0; i < common.length(); i++) {
            if (common.getJSONObject(i).getString("type").equals("debugUsers")) {
                common.getJSONObject(i).put("list", new JSONArray().put(new JSONObject().put("__type", "Object").put("className", "_User").put("username", phone)));
            }
        }
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("leancloud.data", file.getPath());
        try {
            AVOSCloud.initialize(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_APP_KEY");
        } finally {
            System.clearProperty("leancloud.data");
        }
        AVUser.logInInBackground(phone, PASSWORD, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
        return AVUser.getCurrentUser();
    }

    @Test
    public void job09_studyASectionsPointsAndFollowOne() throws Exception {
        signUp();
        HomeActivity home = startHome();
        home.findViewById(R.id.view_study).performClick();
        ChapterListActivity chapters = start(ChapterListActivity.class, nextStarted(home));
        assertEquals("学习模式", text(chapters, R.id.chapter_textview_tips));
        shadowOf(rows(chapters, R.id.contentlistview)).performItemClick(0);
        idle();
        PointListActivity points = start(PointListActivity.class, nextStarted(chapters));
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(points, R.id.textView_chapter));
        assertTrue(shadowOf((WebView) points.findViewById(R.id.webview_point)).getLastLoadData().data.contains("整个地球的质量中心"));

        points.findViewById(R.id.imageButton_follow).performClick();
        popup(R.id.menu2).performClick();
        assertEquals("jqjy", DBSurveyorManager.findPoint("p_zh_1").followType);
    }

    @Test
    public void job19_watchALectureItsPlaceIsKeptAndResumed() throws Exception {
        signUp();
        HomeActivity home = startHome();
        home.findViewById(R.id.v_moive).performClick();
        Intent toList = nextStarted(home);
        ActivityController<LectureListActivity> list = startList(LectureListActivity.class, toList);
        ListView rows = rows(list.get(), R.id.listview_lecture);
        assertEquals("大地测量基准精讲", text(rows.getChildAt(0), R.id.textView_lecture_title));
        assertEquals("观看数：0", text(rows.getChildAt(0), R.id.textView_lecture_cell_tips));
        shadowOf(rows).performItemClick(0);
        Intent toPlayer = nextStarted(list.get());
        list.pause().stop().destroy();

        knowVideo(toPlayer);
        ActivityController<LecturePlayerActivity> player = Robolectric.buildActivity(LecturePlayerActivity.class, toPlayer).setup();
        play(20);
        player.pause().stop().destroy();
        DBLecture stored = DBSurveyorManager.findLectureWithId("l_zh_1");
        assertEquals(20, stored.seek.intValue());
        assertFalse(stored.finished);

        list = startList(LectureListActivity.class, toList);
        assertEquals("观看至：0:20", text(rows(list.get(), R.id.listview_lecture).getChildAt(0), R.id.textView_lecture_cell_tips));
        list.pause().stop().destroy();

        Robolectric.buildActivity(LecturePlayerActivity.class, toPlayer).setup();
        idle();
        assertEquals(20000, GSYVideoManager.instance().getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void job20_openADocumentItsPdfIsDownloaded() throws Exception {
        final byte[] pdf = "%PDF-1.4 job20".getBytes(StandardCharsets.UTF_8);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        try {
            signUp();
            save("new_document", "title", "工程测量规范", "important", false,
                    "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/job20.pdf");
            HomeActivity home = startHome();
            home.findViewById(R.id.v_doc).performClick();
            DocumentListActivity list = startList(DocumentListActivity.class, nextStarted(home)).get();
            ListView rows = rows(list, R.id.listview_doc);
            int mine = row(rows, R.id.textView_doc_title, "工程测量规范");
            shadowOf(rows).performItemClick(mine);
            assertEquals("请打开手机存储权限", toast());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(rows).performItemClick(mine);
            Intent toDetail = nextStarted(list);

            DocumentDetailActivity detail = start(DocumentDetailActivity.class, toDetail);
            File file = new File(Environment.getExternalStorageDirectory(), "job20.pdf");
            for (int i = 0; i < 100 && !"错误".equals(toast()); i++) {
                idle(); // the renderer has no native part here: PDFView ends in its onError
            }
            assertTrue(Arrays.equals(pdf, Files.readAllBytes(file.toPath())));
            detail.findViewById(R.id.button_doc).performClick();
            assertEquals(QuestionActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
            assertEquals("document", GlobalObject.getInstance().questionMode);

            start(DocumentDetailActivity.class, toDetail); // a second opening reads the stored file
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
        Intent toGone = new Intent().putExtra("docment", save("new_document", "title", "已下线规范",
                "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/gone.pdf"));
        start(DocumentDetailActivity.class, toGone);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            idle(); // a failed download hides the loading dialog
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job21_searchEverythingAndOpenAPoint() throws Exception {
        signUp();
        HomeActivity home = startHome();
        home.findViewById(R.id.imageButton_home_search).performClick();
        SearchActivity search = start(SearchActivity.class, nextStarted(home));
        ((SearchView) search.findViewById(R.id.searchview_all)).setQuery("大地", true);
        idle();
        ListView rows = rows(search, R.id.listview_search);
        assertEquals(6, rows.getCount());
        assertEquals("[标准规范]", text(rows.getChildAt(row(rows, R.id.textView_search_content, "国家大地测量基本技术规定")), R.id.textView_search_title));
        assertEquals("[视频]", text(rows.getChildAt(row(rows, R.id.textView_search_content, "大地测量基准精讲")), R.id.textView_search_title));
        int point = row(rows, R.id.textView_search_content, "2000国家大地坐标系");
        assertEquals("[考点]", text(rows.getChildAt(point), R.id.textView_search_title));

        shadowOf(rows).performItemClick(point);
        idle();
        Intent toPoint = nextStarted(search);
        assertEquals("single", toPoint.getStringExtra("type"));
        PointListActivity points = start(PointListActivity.class, toPoint);
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(points, R.id.textView_chapter));
    }

    @Test
    public void job22_followedPointsFromTheMyTab() throws Exception {
        signUp();
        DBSurveyorManager.addFollow("p_zh_1", "zdjy");
        HomeActivity home = startHome();
        tapMyTab(home);
        home.findViewById(R.id.view_follow).performClick();
        MyPointFollowActivity mine = start(MyPointFollowActivity.class, nextStarted(home));
        assertEquals("1", text(mine, R.id.textView_zdjy));
        assertEquals("0", text(mine, R.id.textView_jqjy));
        mine.findViewById(R.id.view_jqjy).performClick();
        assertEquals("暂无考点", toast());

        mine.findViewById(R.id.view_zdjy).performClick();
        Intent toList = nextStarted(mine);
        assertEquals("zdjy", toList.getStringExtra("data"));
        FollowPointListActivity list = start(FollowPointListActivity.class, toList);
        assertEquals("进入科目", text(list, R.id.textView_right));
        list.findViewById(R.id.textView_right).performClick();
        idle();
        assertEquals("显示章节", text(list, R.id.textView_right));
        assertEquals("出处:/测绘综合能力/第一章 大地测量/第一节 大地测量基准", text(list, R.id.textView_chapter));
    }

    @Test
    public void job33_aDebugUserLinksAPointThatHasNoSection() throws Exception {
        logInDebugUser();
        AVObject loose = save("new_point", "title", "新考点", "content", "<p>待关联</p>", "subject", "zh");
        HomeActivity home = startHome();
        tapMyTab(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_debug).getVisibility());
        home.findViewById(R.id.view_debug).performClick();
        DebugActivity debug = start(DebugActivity.class, nextStarted(home));
        debug.findViewById(R.id.button_point_zh).performClick();
        PointListActivity points = start(PointListActivity.class, nextStarted(debug));
        assertEquals("出处:/测绘综合能力", text(points, R.id.textView_chapter));

        points.findViewById(R.id.imagebutton_search).performClick();
        popup(R.id.menu1).performClick();
        Intent toChapters = nextStarted(points);
        assertEquals("12", toChapters.getStringExtra("chapterMode"));
        ChapterListActivity chapters = start(ChapterListActivity.class, toChapters);
        assertEquals("调试模式", text(chapters, R.id.chapter_textview_tips));
        shadowOf(rows(chapters, R.id.contentlistview)).performItemClick(0);
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要关联考点到节吗", ((TextView) confirm.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        AVObject linked = fetch("new_point", loose.getObjectId());
        assertEquals("zh_c1", linked.getString("chapter"));
        assertEquals("zh_c1_s1", linked.getString("section"));
        assertTrue(chapters.isFinishing());
    }
}
