/*
 * Runs the check-in calendar, the points history and the purchase screens under Robolectric, and
 * checks both the text on screen and the rows saved to the user_jf, purchaserecord and orderInfo
 * tables. Each test first signs up or logs in a user and seeds point rows with points(). It then
 * starts the home screen and reaches the screen under test tap by tap, taking each started
 * activity with startNext. Seeded rows carry today's date string, so history lines and totals are
 * compared against today(). Point totals are the plus rows minus the minus rows, and the purchase
 * screen turns points into money at 100 points per unit of price.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.alnolio.icarus.alnolio.Moduel.Analysis.YourSurveyorActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.Moduel.My.checkin.CheckInCalFragment;
import com.alnolio.icarus.alnolio.Moduel.My.checkin.MyCheckInActivity;
import com.alnolio.icarus.alnolio.Moduel.Purchase.MyJFActivity;
import com.alnolio.icarus.alnolio.Moduel.Purchase.MyPurchaseActivity;
import com.alnolio.icarus.alnolio.Moduel.Purchase.SimplePurchaseActivity;
import com.alnolio.icarus.alnolio.Moduel.Purchase.SinglePurchaseActivity;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The daily check-in, the points and buying access. */
public class PointsPurchaseJobsTest extends AppTest {

    /**
     * Exactly one day (86,400,000 ms) after the class loads, used as a calendar day that is not
     * today.
     */
    static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L);

    /**
     * Saves one points row for the current user, dated today, and returns the saved object. count
     * is a magnitude and plusOrMinus gives its sign, so points("jf_purchase", 3, "minus") takes 3
     * off the total.
     */
    static AVObject points(String jfType, int count, String plusOrMinus) {
        AVObject jf = new AVObject("user_jf");
        // Must run after a sign-up or login, because the row belongs to whoever is current at that
        // moment.
        jf.put("user", AVUser.getCurrentUser());
        jf.put("dateStr", today());
        jf.put("jfType", jfType);
        jf.put("jCount", count);
        jf.put("plusOrminus", plusOrMinus);
        return save(jf);
    }

    static MyCheckInActivity openCheckIn(HomeActivity home) {
        // Taps the check-in row on the My tab; the activity that tap started is the one returned.
        myRow(home, R.id.view_checkin);
        return startNext(home, MyCheckInActivity.class);
    }

    static CheckInCalFragment calendar(MyCheckInActivity checkIn) {
        // The calendar is found by the tag "MyCheckInActivity" rather than by an id, and is cast
        // to the app's fragment type.
        return (CheckInCalFragment) checkIn.getSupportFragmentManager().findFragmentByTag("MyCheckInActivity");
    }

    static void tapDay(CaldroidFragment calendar, Date day) {
        // Clicks the grid item at the day's position as a finger would, and then idles so the
        // click's saving and its toast finish before any assertion.
        monthGrid(calendar).performItemClick(null, dayPosition(calendar, day), 0);
        idle();
    }

    @Test
    public void checkIn_firstTimeFromMyTab() throws Exception {
        signUp();
        HomeActivity home = startHome();
        MyCheckInActivity checkIn = openCheckIn(home);
        // Before any check-in, today's cell is labelled as today and tomorrow's check-in mark is
        // hidden.
        assertEquals("今天", text(dayCell(calendar(checkIn), new Date()), R.id.textView_day));
        assertEquals(View.GONE, dayCell(calendar(checkIn), TOMORROW).findViewById(R.id.imageView_checkin).getVisibility());

        // A first check-in today saves exactly one row (jf_checkin, 5, plus) and the cell then
        // shows +5.
        tapDay(calendar(checkIn), new Date());
        assertEquals("签到成功，获得积分奖励", toast());
        List<AVObject> rows = stored("user_jf");
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList(today(), "jf_checkin", 5, "plus"), Arrays.asList(rows.get(0).getString("dateStr"),
                rows.get(0).getString("jfType"), rows.get(0).getInt("jCount"), rows.get(0).getString("plusOrminus")));
        assertEquals("+5", text(dayCell(calendar(checkIn), new Date()), R.id.textView_jf));
    }

    @Test
    public void checkInDayRules_notTodayAlreadyCheckedInAndCheckedInElsewhere() throws Exception {
        signUp();
        HomeActivity home = startHome();
        CheckInCalFragment calendar = calendar(openCheckIn(home));
        // A day other than today only gets a toast and saves nothing.
        tapDay(calendar, TOMORROW);
        assertEquals("只能在当天签到", toast());

        // Checked in on another device after this calendar was drawn: no second row.
        points("jf_checkin", 5, "plus");
        // This calendar was drawn before the row existed, so it still offers today. The save is
        // refused with the retry toast, the progress dialog is closed and the table keeps its
        // single row.
        tapDay(calendar, new Date());
        assertEquals("签到失败，请重试", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, stored("user_jf").size());

        // A freshly opened calendar reads the existing row and answers that the user has already
        // checked in, without saving again.
        tapDay(calendar(openCheckIn(home)), new Date());
        assertEquals("您已签到", toast());
        assertEquals(1, stored("user_jf").size());
    }

    @Test
    public void points_historyAndTotal() throws Exception {
        signUp();
        // Seeds a total of 5 + 2 - 3 = 4.
        points("jf_checkin", 5, "plus");
        points("jf_messagecreate", 2, "plus");
        points("jf_purchase", 3, "minus");
        HomeActivity home = startHome();
        myRow(home, R.id.view_purchase);
        MyPurchaseActivity purchases = startNext(home, MyPurchaseActivity.class);
        tap(purchases, R.id.textView_myjf);
        MyJFActivity jf = startNext(purchases, MyJFActivity.class);

        // The label shows a bare "总积分:" until the fetch returns, so the test waits for the text to
        // change before reading it.
        idleUntil(() -> !text(jf, R.id.textView_sum).equals("总积分:"));
        assertEquals("总积分:4", text(jf, R.id.textView_sum));
        ListView list = rows(jf, R.id.listview_jf);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(text(row, R.id.textView_title) + text(row, R.id.textView_jfcount) + " " + text(row, R.id.textView_time));
        }
        // Row order is not part of the contract, so the lines are sorted by their natural String
        // order (the null comparator) before they are compared.
        shown.sort(null);
        assertEquals(Arrays.asList("广场发表获得积分+2 " + today(), "签到获得积分+5 " + today(), "购买商品扣除积分-3 " + today()), shown);
        // The info link opens HomeWebActivity with the url extra set to about:blank.
        tap(jf, R.id.textView_jfinfo);
        Intent web = nextStarted(jf);
        assertEquals(HomeWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("about:blank", web.getStringExtra("url"));
    }

    @Test
    public void pointsOnPurchase_totalUsableCapAndPricedPayDoesNothing() throws Exception {
        signUp();
        // Seeds 8000 - 1000 = 7000 points.
        points("jf_extra", 8000, "plus");
        points("jf_purchase", 1000, "minus");
        HomeActivity home = startHome();
        myRow(home, R.id.view_purchase);
        MyPurchaseActivity purchases = startNext(home, MyPurchaseActivity.class);
        tap(purchases, R.id.button_purchase);
        SinglePurchaseActivity buy = startNext(purchases, SinglePurchaseActivity.class);
        idleUntil(() -> text(buy, R.id.checkBox_jf).contains("可用积分"));

        // Year, 298: all 7000 points usable (at most 100 x price), they save 70.
        assertEquals("总积分:7000.00 可用积分:7000.00 省:70.00", text(buy, R.id.checkBox_jf));
        assertEquals("支付宝支付298.00", text(buy, R.id.button_pay));
        // Ticking the points box takes the saving off the price: 298.00 - 70.00 = 228.00.
        tap(buy, R.id.checkBox_jf);
        assertEquals("支付宝支付228.00", text(buy, R.id.button_pay));
        // With a non-zero price still to pay, confirming the alert saves no purchase record and
        // spends no points; user_jf still holds only the two seeded rows.
        tap(buy, R.id.button_pay);
        answerLatestAlert(true);
        assertEquals(0, stored("purchaserecord").size());
        assertEquals(2, stored("user_jf").size());

        // Month, 58: usable points are capped at 5800, which pays it all.
        tapTab(buy, R.id.segment_time, 2);
        // The cap is 100 × 58 = 5800, which is below the 7000 held, so 5800 is usable; that saves
        // 58.00 and leaves 0.00 to pay.
        assertEquals("总积分:7000.00 可用积分:5800.00 省:58.00", text(buy, R.id.checkBox_jf));
        assertEquals("支付宝支付0.00", text(buy, R.id.button_pay));
    }

    @Test
    public void buyAccess_promptThenPayWithPointsAndMyPurchases() throws Exception {
        // A user created 30 days ago, who has no access to the analysis subjects until a purchase.
        AVUser me = logInUserOfDaysAgo(30);
        points("jf_extra", 6000, "plus");
        HomeActivity home = startHome();
        tap(home, R.id.v_analysis);
        YourSurveyorActivity analysis = startNext(home, YourSurveyorActivity.class);
        View subject = analysis.findViewById(R.id.fl_chapter_calendar);
        // Tapping the first subject opens the no-access dialog. Its positive button leads to
        // SimplePurchaseActivity, whose pay button only shows a toast.
        tapRow(subject, R.id.contentlistview, 0);
        assertEquals("您没有权限使用该功能，请前往购买。", latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SimplePurchaseActivity simple = startNext(analysis, SimplePurchaseActivity.class);
        tap(simple, R.id.button_pay);
        assertEquals("请加群联系管理员购买", toast());

        myRow(home, R.id.view_purchase);
        ActivityController<MyPurchaseActivity> purchases = startNextController(home, MyPurchaseActivity.class);
        // Before the purchase, the My purchases list is empty.
        assertEquals(0, rows(purchases.get(), R.id.listview_my_purchase).getCount());
        tap(purchases.get(), R.id.button_purchase);
        SinglePurchaseActivity buy = startNext(purchases.get(), SinglePurchaseActivity.class);
        idleUntil(() -> text(buy, R.id.checkBox_jf).contains("可用积分"));
        // Month tab, points ticked, pay: the 6000 points held cover the 5800 cap, so nothing is
        // left to pay and the purchase goes through after the alert is confirmed.
        tapTab(buy, R.id.segment_time, 2);
        tap(buy, R.id.checkBox_jf);
        tap(buy, R.id.button_pay);
        assertEquals("请支付成功立即返回测绘师掌中考，有问题请联系我们。", latestAlertText());
        answerLatestAlert(true);
        assertEquals("购买成功", latestAlertText());

        List<AVObject> records = stored("purchaserecord", "product");
        assertEquals(1, records.size());
        assertEquals(me.getObjectId(), records.get(0).getAVObject("user").getObjectId());
        assertEquals("product_all", records.get(0).getAVObject("product").getObjectId());
        // The end date is expected 31 days from today. Both sides are formatted as yyyy-MM-dd, so
        // the time of day plays no part in the comparison.
        String until = MyDateUtils.getDateStr(MyDateUtils.getDateAfterDays(31), "yyyy-MM-dd");
        assertEquals(until, MyDateUtils.getDateStr(records.get(0).getDate("endDate"), "yyyy-MM-dd"));
        assertEquals(me.getUsername(), stored("orderInfo").get(0).getString("phone"));
        // Index 1 is the spend row, because the seeded 6000-point row was saved first.
        AVObject used = stored("user_jf").get(1);
        assertEquals(Arrays.asList("jf_purchase", 5800, "minus"),
                Arrays.asList(used.getString("jfType"), used.getInt("jCount"), used.getString("plusOrminus")));
        // Closing the success alert finishes the buying screen.
        answerLatestAlert(true);
        assertTrue(buy.isFinishing());

        // Pausing and resuming the purchases screen makes it reload its list, which now shows the
        // new membership with its end date.
        purchases.pause().resume();
        idle();
        View row = rows(purchases.get(), R.id.listview_my_purchase).getChildAt(0);
        assertEquals("全科会员", text(row, R.id.textView_title));
        assertEquals("有效期至:" + until, text(row, R.id.textView_time));
        // The same subject tap that was refused before now opens the question screen.
        tapRow(subject, R.id.contentlistview, 0);
        assertEquals(QuestionActivity.class.getName(), nextStarted(analysis).getComponent().getClassName());
    }
}
