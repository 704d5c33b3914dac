/*
 * Robolectric tests of the checks the home jobs rest on. They cover purchase-based access answered
 * through GlobalObject callbacks; a blocking update dialog when the running version code is marked
 * unavailable on android; a warning when a server clock lead, set through a system property,
 * exceeds a day either way; and a forced logout when the user's device id changes on the server.
 * auth and authoredSubjects turn the callback calls into return values by running pending work
 * with idle() before reading. The @After hook clears the clock property so later tests run with no
 * lead.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.My.AboutActivity;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The rules the jobs rest on: access, the version block, the clock check, one device. */
public class HomeRulesTest extends AppTest {

    /**
     * LEAD is the system property holding the server clock lead in milliseconds, and HOUR is one
     * hour in milliseconds. The three strings are the exact dialog messages used to look up each
     * alert.
     */
    private static final String LEAD = "leancloud.serverClockLead";
    private static final long HOUR = 3600000L;
    private static final String CLOCK = "检测到你的手机时间与实际时间相差过大，请修改手机时间后再使用。";
    private static final String VERSION = "为了更好的用户体验，请下载最新版本!";
    private static final String DEVICE = "您的账号在另外一台设备登录过，为了确保您的账户安全，请重新登录!";

    @After
    public void serverClockBack() {
        System.clearProperty(LEAD);
    }

    @Test
    public void access_needsAUserAndHoldsInTheTrialOrWithoutPurchase() throws Exception {
        assertFalse(auth("zh"));
        // null here means the callback did run, with null, because the helper's sentinel would
        // otherwise be returned.
        assertNull(authoredSubjects());
        // A user made 6 days ago passes with no product given, while one made 8 days ago fails, so
        // the trial ends somewhere between those two ages.
        logInUserOfDaysAgo(6);
        assertTrue(auth(null));
        logInUserOfDaysAgo(8); // nothing is saved yet, so the stand-in restarts with this user
        assertFalse(auth(null));
        assertFalse(auth("zh"));
        // The withoutPurchase flag opens zh while the authored subject list stays empty.
        GlobalObject.getInstance().appConfig.put("withoutPurchase", true);
        assertTrue(auth("zh"));
        assertEquals(Collections.emptyList(), authoredSubjects());
    }

    @Test
    public void access_followsLivePurchaseRecordsAndTheirProducts() throws Exception {
        // The user is 10 days old, past the trial. An all record bought for -1 days grants
        // nothing.
        logInUserOfDaysAgo(10);
        startHome();
        assertFalse(auth("zh"));
        buy("all", -1);
        assertFalse(auth("zh"));
        assertEquals(Collections.emptyList(), authoredSubjects());

        // fg is a subject product and oneyuan is an all-type product. Buying oneyuan opens zh and
        // the exam e_zh_1, yet the subject list stays ["fg"]. Only buying "all" lists zh, fg and
        // al.
        save("appproducts", "type", "subject", "productId", "fg", "title", "法规");
        save("appproducts", "type", "all", "productId", "oneyuan", "title", "一元体验");
        purchase("fg", 31);
        assertTrue(auth("fg"));
        assertFalse(auth("zh"));
        assertEquals(Arrays.asList("fg"), authoredSubjects());
        purchase("oneyuan", 3);
        assertTrue(auth("zh"));
        assertTrue(auth("e_zh_1"));
        assertEquals(Arrays.asList("fg"), authoredSubjects());
        purchase("all", 366);
        assertEquals(Arrays.asList("zh", "fg", "al"), authoredSubjects());
    }

    @Test
    public void versionBlock_onlyForThisBuildMarkedUnavailableOnAndroid() throws Exception {
        // None of these three entries may block the build: one is for iOS, one is android but
        // available, and one has another code (for a code of 12 it would be "120").
        String code = Integer.toString(GlobalObject.getCurrentVersion(RuntimeEnvironment.getApplication()));
        setCommonList("versions",
                entry("version", "versionCode", code, "available", false, "platform", "iOS", "url", "https://example.com/ios"),
                entry("version", "versionCode", code, "available", true, "platform", "android"),
                entry("version", "versionCode", code + "0", "available", false, "platform", "android"));
        startHome();
        assertNull(alert(VERSION));

        // Once the current code is marked unavailable on android, the dialog cannot be cancelled.
        // Confirming opens the apk url with ACTION_VIEW and leaves the dialog showing.
        setCommonList("versions", entry("version", "versionCode", code, "available", false, "platform", "android", "url", "https://example.com/new.apk"));
        HomeActivity home = startHome();
        SweetAlertDialog dialog = alert(VERSION);
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent download = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/new.apk", download.getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void clockCheck_warnsWhenServerAndDeviceDifferByMoreThanADay() throws Exception {
        // A 23-hour lead is under a day, so no warning appears.
        System.setProperty(LEAD, Long.toString(23 * HOUR));
        startHome();
        assertNull(alert(CLOCK));

        // Back from the background, any screen checks again.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // The process is marked cached while the screen stops and foreground when it restarts. The
        // return from the background then runs the check on AboutActivity with a 25-hour lead.
        System.setProperty(LEAD, Long.toString(25 * HOUR));
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        about.pause().stop();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        about.restart().resume();
        idle();
        SweetAlertDialog dialog = alert(CLOCK);
        assertNotNull(dialog);
        assertEquals("告警", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.dismiss();

        // A lead of -25 hours warns as well, so the difference counts in both directions.
        System.setProperty(LEAD, Long.toString(-25 * HOUR));
        startHome();
        assertNotNull(alert(CLOCK));
    }

    @Test
    public void oneDevice_aLoginElsewhereLogsThisDeviceOut() throws Exception {
        AVUser me = signUp();
        startHome(); // no device recorded yet
        // The same device id, once recorded, raises no alert and keeps the same user object.
        me.put("deviceId", "device-A");
        me.saveInBackground();
        startHome();
        assertNull(alert(DEVICE));
        assertSame(me, AVUser.getCurrentUser());

        AVObject server = fetch("_User", me.getObjectId());
        // A record is put in purchaseRecords so the logout can be seen emptying it.
        server.put("deviceId", "device-B");
        server.saveInBackground();
        GlobalObject.getInstance().purchaseRecords.add(new AVObject("purchaserecord"));
        HomeActivity home = startHome();
        SweetAlertDialog dialog = alert(DEVICE);
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(AVUser.getCurrentUser());
        assertTrue(GlobalObject.getInstance().purchaseRecords.isEmpty());
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    private static Boolean auth(String productId) {
        // A one-element array lets the lambda store the answer. It stays null if the callback
        // never runs.
        final Boolean[] result = {null};
        GlobalObject.getInstance().isAuthoredWithData(productId, ok -> result[0] = ok);
        idle();
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private static List<String> authoredSubjects() {
        // The singletonList sentinel tells a callback that never ran apart from one that answered
        // null.
        final List<String>[] result = new List[] {Collections.singletonList("no answer")};
        GlobalObject.getInstance().getAuthoredSubjects(ids -> result[0] = ids);
        idle();
        return result[0];
    }

    /** A purchase, after which the app clears its purchase cache. */
    private static void purchase(String productId, int days) throws Exception {
        buy(productId, days);
        // Clearing the records makes the next check read them again instead of the cached list.
        GlobalObject.getInstance().purchaseRecords.clear();
    }

    private static void setImportance(int importance) {
        Context app = RuntimeEnvironment.getApplication();
        // Fakes a process list holding just this package, at the given importance, through the
        // ActivityManager shadow.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }
}
