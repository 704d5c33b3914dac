package com.alnolio.icarus.alnolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * What the tests share: the app's start, the main looper, a user of each test's own, and a
 * purchase record made as the app's own purchase makes one.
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

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static HomeActivity startHome() {
        return start(HomeActivity.class, null);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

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

    /**
     * Restarts the stand-in on the shipped data plus a user who signed up daysAgo days ago, and
     * logs that user in. Call it first: once anything is saved, the stand-in keeps its store.
     */
    public static AVUser logInUserOfDaysAgo(int daysAgo) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/leancloud-data.json").toPath()), StandardCharsets.UTF_8));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String phone = newPhone();
        JSONObject user = new JSONObject().put("username", phone).put("mobilePhoneNumber", phone).put("password", PASSWORD)
                .put("createdAt", new JSONObject().put("__type", "Date").put("iso", iso.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L))));
        seed.put("_User", new JSONArray().put(user));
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

    /** Every stored object of the class, with the given keys included. */
    public static List<AVObject> stored(String className, String... includes) throws AVException {
        AVQuery<AVObject> query = new AVQuery<>(className);
        query.limit(1000);
        for (String key : includes) {
            query.include(key);
        }
        return query.find();
    }
}
