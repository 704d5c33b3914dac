package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.DB.DBQuestion;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyFragment;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * What the tests share: the app's start, the main looper, a user of each test's own, a purchase
 * record made as the app's own purchase makes one, and the steps a user takes on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String PASSWORD = "secret123";

    /** GlobalObject lives as long as the test JVM: each test starts from a fresh process's state. */
    @Before
    public void clearProcessState() {
        GlobalObject g = GlobalObject.getInstance();
        g.questionBadge = g.messageBadge = g.feedbackBadge = 0;
        g.purchaseRecords.clear();
        g.appConfig.clear();
        g.debugUsers.clear();
        g.tools.clear();
        g.questionResult.clear();
        g.questionExamResult.clear();
        g.questionMode = "chapter";
    }

    // ------------------------------------------------------------------ the main looper

    /** Lets the main looper run until the stand-in's and the app's background work has come back. */
    public static void idle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Idles until the condition holds, for work on threads of the app's own (the exam timer, the
     * points total, a download); fails the test after 10 s.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("the condition the test waits for did not hold within 10 s");
            }
            idle();
        }
    }

    /** Moves the paused clock on by these seconds, running what falls due (animations, timers, a video playing). */
    public static void idleForSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // ------------------------------------------------------------------ starting screens

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static HomeActivity startHome() {
        return start(HomeActivity.class, null);
    }

    /**
     * Starts a pull-to-refresh screen without attaching its window: its auto-refresh animation
     * re-posts itself until the clock moves, and Robolectric's paused clock does not move while
     * the main looper is idled. The screen loads its data anyway.
     */
    public static <T extends Activity> ActivityController<T> startUnattached(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        idle();
        return controller;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen the activity just asked for, checking it is this one; as a controller, so it can be paused or left. */
    public static <T extends Activity> ActivityController<T> startNextController(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Starts the screen the activity just asked for, checking it is this one. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        return startNextController(from, type).get();
    }

    /** Leaves the screen: finished, then paused, stopped and destroyed. */
    public static void leave(ActivityController<? extends Activity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
        idle();
    }

    // ------------------------------------------------------------------ views

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /** Taps the view as a user can, so only an enabled one, and lets the app answer. */
    public static void tap(View view) {
        assertTrue("tappable", view.isEnabled());
        view.performClick();
        idle();
    }

    public static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    public static void tap(Activity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    /** Taps the first view under root that shows exactly this text. */
    public static void tapText(View root, String label) {
        View view = viewWithText(root, label);
        assertNotNull("no view " + label, view);
        tap(view);
    }

    private static View viewWithText(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps, then runs the main looper over 3 s of the paused clock in 10 ms steps: the comment
     * list's pull-to-refresh header animates against the clock, and idle() alone never ends it.
     */
    public static void tapAndSettle(View view) {
        view.performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int t = 0; t < 3000; t += 10) {
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** Taps the tab at this position of a tab bar (the home screen's R.id.tl_tab_home, a segment control). */
    public static void tapTab(Activity activity, int tabsId, int position) {
        ((ViewGroup) activity.findViewById(tabsId)).getChildAt(position).performClick();
        idle();
    }

    /** Taps the home screen's "我的" tab; the tab's view. */
    public static View myTab(HomeActivity home) {
        tapTab(home, R.id.tl_tab_home, 3);
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Taps a row of the home screen's "我的" tab. */
    public static void myRow(HomeActivity home, int rowId) {
        tap(myTab(home), rowId);
    }

    /** The list with its rows made (Robolectric lays out none by itself). */
    public static ListView rows(ListView list) {
        shadowOf(list).populateItems();
        return list;
    }

    public static ListView rows(View root, int listId) {
        return rows((ListView) root.findViewById(listId));
    }

    public static ListView rows(Activity activity, int listId) {
        return rows(activity.getWindow().getDecorView(), listId);
    }

    /** Taps the row at this position; the row's view. */
    public static View tapRow(ListView list, int position) {
        View row = rows(list).getChildAt(position);
        shadowOf(list).performItemClick(position);
        idle();
        return row;
    }

    public static View tapRow(View root, int listId, int position) {
        return tapRow((ListView) root.findViewById(listId), position);
    }

    public static View tapRow(Activity activity, int listId, int position) {
        return tapRow(activity.getWindow().getDecorView(), listId, position);
    }

    /** The index of the row whose view of this id shows this text. */
    public static int rowWithText(ListView list, int id, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), id).equals(shown)) {
                return i;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    /** The content view of the latest popup window. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static View popup(int id) {
        return popup().findViewById(id);
    }

    /** Opens the picker behind the tapped view, picks the option and confirms it. */
    public static void pick(Activity activity, int tapId, String option) {
        tap(activity.findViewById(tapId));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tapText(dialog, option);
        tapText(dialog, "确定");
    }

    // ------------------------------------------------------------------ dialogs

    /** The showing SweetAlertDialog with this content text, or null. */
    public static SweetAlertDialog alert(String content) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text);
            if (dialog.isShowing() && text != null && content.equals(text.getText().toString())) {
                return (SweetAlertDialog) dialog;
            }
        }
        return null;
    }

    /** The content text of the latest SweetAlertDialog. */
    public static String latestAlertText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.content_text);
    }

    /** Taps the confirm (or cancel) button of the latest SweetAlertDialog. */
    public static void answerLatestAlert(boolean confirm) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(confirm ? cn.pedant.SweetAlert.R.id.confirm_button : cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        idle();
    }

    /** The message of the latest AlertDialog, such as the prompt to buy. */
    public static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ------------------------------------------------------------------ the question screen

    /** Home, the practice tile, the first section of the first chapter: its question screen. */
    public static ActivityController<QuestionActivity> practiceSection(HomeActivity home) {
        tap(home.findViewById(R.id.view_done));
        ChapterListActivity chapters = startNext(home, ChapterListActivity.class);
        tapRow(chapters, R.id.contentlistview, 0);
        return startNextController(chapters, QuestionActivity.class);
    }

    /** The view of the question page whose header reads sort, e.g. "2/3". */
    public static View questionPage(FragmentActivity activity, String sort) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view != null && view.findViewById(R.id.TextView_head_sort) != null && sort.equals(text(view, R.id.TextView_head_sort))) {
                return view;
            }
        }
        throw new AssertionError("no page " + sort);
    }

    /** The index of the question page shown. */
    public static int currentPage(QuestionActivity questions) {
        return ((ViewPager) questions.findViewById(R.id.viewpager_question)).getCurrentItem();
    }

    public static void swipeToPage(QuestionActivity questions, int index) {
        ((ViewPager) questions.findViewById(R.id.viewpager_question)).setCurrentItem(index);
        idle();
    }

    /** The local DB's record of the question, or null. */
    public static DBQuestion dbQuestion(String objectId) {
        return DBSurveyorManager.findQuestion(objectId);
    }

    /** The question ids an Intent to the question screen carries. */
    public static List<String> questionIds(Intent intent) {
        return intent.getStringArrayListExtra("data");
    }

    /** Lets the media stand-in know the lecture's video (60 s), so the player can open it. */
    public static void knowVideo(Intent toPlayer) {
        AVObject lecture = toPlayer.getParcelableExtra("lecture");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(lecture.getString("url"))),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    // ------------------------------------------------------------------ the calendar

    /** Today as the app writes dates. */
    public static String today() {
        return MyDateUtils.getDateStr(new Date(), "yyyy-MM-dd");
    }

    /** The calendar's grid of the month shown. */
    public static GridView monthGrid(CaldroidFragment calendar) {
        return calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
    }

    /** The day's position in the grid of the month shown. */
    public static int dayPosition(CaldroidFragment calendar, Date day) {
        int position = ((CaldroidGridAdapter) monthGrid(calendar).getAdapter()).getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(day));
        assertTrue(position >= 0);
        return position;
    }

    /** The calendar cell of the day, as the grid draws it. */
    public static View dayCell(CaldroidFragment calendar, Date day) {
        GridView grid = monthGrid(calendar);
        return grid.getAdapter().getView(dayPosition(calendar, day), null, grid);
    }

    // ------------------------------------------------------------------ the store

    /** Saves as the app does; a little apart, so that "newest first" has an order. */
    public static AVObject save(AVObject object) {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        object.saveInBackground();
        idle();
        return object;
    }

    /** A new object of the class with these keys and values, saved. */
    public static AVObject save(String className, Object... keyValues) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        return save(object);
    }

    /** The stored object of the class with this id. */
    public static AVObject fetch(String className, String objectId) throws AVException {
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.whereEqualTo("objectId", objectId);
        return query.find().get(0);
    }

    /** Every stored object of the class, with the given keys included. */
    public static List<AVObject> stored(String className, String... includes) throws AVException {
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.limit(1000);
        for (String key : includes) {
            query.include(key);
        }
        return query.find();
    }

    /** The stored objects of the class whose key holds this value. */
    public static List<AVObject> storedWhere(String className, String key, Object value) throws AVException {
        List<AVObject> found = new ArrayList<>();
        for (AVObject object : stored(className)) {
            if (value.equals(object.get(key))) {
                found.add(object);
            }
        }
        return found;
    }

    /** An entry of a common list as the server holds one: an embedded object. */
    public static Map<String, Object> entry(String className, Object... keyValues) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("__type", "Object");
        entry.put("className", className);
        for (int i = 0; i < keyValues.length; i += 2) {
            entry.put((String) keyValues[i], keyValues[i + 1]);
        }
        return entry;
    }

    /** Gives the common row of the type this list. */
    public static void setCommonList(String type, Object... entries) throws AVException {
        AVQuery<AVObject> query = new AVQuery<>("common");
        query.whereEqualTo("type", type);
        AVObject row = query.find().get(0);
        row.put("list", Arrays.asList(entries));
        row.saveInBackground();
        idle();
    }

    // ------------------------------------------------------------------ users

    /** The last SMS code the stand-in wrote to the log for this phone. */
    public static String smsCode(String phone) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVOSCloud")) {
            if (item.msg.startsWith("SMS code for " + phone + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** The code button's 60 s wait (kept in "usersms") has passed, as after an earlier visit. */
    public static void smsWaitOver() {
        UserDefaults.saveDateStr("usersms", MyDateUtils.getDateAfterSeconds(-60));
    }

    public static String newPhone() {
        return "139" + (10000000 + new Random().nextInt(89999999));
    }

    /** Signs a new phone number up by SMS code, gives it PASSWORD and leaves it logged in. */
    public static AVUser signUp() {
        final String phone = newPhone();
        AVOSCloud.requestSMSCodeInBackground(phone, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
            }
        });
        idle();
        AVUser.signUpOrLoginByMobilePhoneInBackground(phone, smsCode(phone), new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
        AVUser user = AVUser.getCurrentUser();
        user.setPassword(PASSWORD);
        user.saveInBackground();
        idle();
        return user;
    }

    public static void logIn(String username, String password) {
        AVUser.logInInBackground(username, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
    }

    /**
     * Restarts the stand-in on the shipped data plus a user who signed up daysAgo days ago, and
     * logs that user in. Call it first: once anything is saved, the stand-in keeps its store.
     */
    public static AVUser logInUserOfDaysAgo(int daysAgo) throws Exception {
        return logInSeededUser(daysAgo, false);
    }

    /** Like logInUserOfDaysAgo(0), with the user also named in common's debugUsers list. */
    public static AVUser logInDebugUser() throws Exception {
        return logInSeededUser(0, true);
    }

    private static AVUser logInSeededUser(int daysAgo, boolean debugUser) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/leancloud-data.json").toPath()), StandardCharsets.UTF_8));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String phone = newPhone();
        JSONObject user = new JSONObject().put("username", phone).put("mobilePhoneNumber", phone).put("password", PASSWORD)
                .put("createdAt", new JSONObject().put("__type", "Date").put("iso", iso.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L))));
        seed.put("_User", new JSONArray().put(user));
        if (debugUser) {
            JSONArray common = seed.getJSONArray("common");
            for (int i = 0; i < common.length(); i++) {
                if (common.getJSONObject(i).getString("type").equals("debugUsers")) {
                    common.getJSONObject(i).put("list", new JSONArray().put(new JSONObject().put("__type", "Object").put("className", "_User").put("username", phone)));
                }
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
        logIn(phone, PASSWORD);
        return AVUser.getCurrentUser();
    }

    /** The current user's purchase of the product, as SinglePurchaseActivity records one. */
    public static AVObject buy(String productId, int days) throws AVException {
        AVQuery<AVObject> query = new AVQuery<>("appproducts");
        query.whereEqualTo("productId", productId);
        AVObject record = new AVObject("purchaserecord");
        record.put("user", AVUser.getCurrentUser());
        record.put("product", query.find().get(0));
        record.put("startDate", new Date());
        record.put("endDate", new Date(System.currentTimeMillis() + days * 86400000L));
        record.saveInBackground();
        idle();
        return record;
    }
}
