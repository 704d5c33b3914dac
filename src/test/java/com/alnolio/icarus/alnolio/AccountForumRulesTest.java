/*
 * Robolectric tests of what accounts and the forum refuse. Each test drives a screen into one
 * rule, checks its toast, and checks that nothing was stored and the screen stayed open. codesSent
 * counts codes from AVOSCloud log lines, so a refused request adds none. The daily limit lives in
 * a per-phone SharedPreferences file, which dailySmsLimit seeds directly.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageCreateActivity;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.My.ForgetActivity;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.alnolio.icarus.alnolio.Moduel.My.RegisterActivity;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The checks behind accounts and the forum: field checks, the daily SMS limit, log-in and forum checks. */
public class AccountForumRulesTest extends AppTest {

    /**
     * Fills all four fields each time, so every check starts from a full form with one field
     * broken.
     */
    static void fill(Activity a, String phone, String code, String pass1, String pass2) {
        type(a, R.id.editText_phone, phone);
        type(a, R.id.editText_code, code);
        type(a, R.id.editText_pass1, pass1);
        type(a, R.id.editText_pass2, pass2);
    }

    /** Opens the screen once the code button's wait is over, types the phone and taps 获取验证码. */
    static Activity requestCode(Class<? extends Activity> screen, String phone) {
        smsWaitOver();
        Activity a = start(screen, null);
        type(a, R.id.editText_phone, phone);
        tap(a, R.id.button_code);
        return a;
    }

    /**
     * Each code sent logs one line starting "SMS code for <phone>: ". The count of such lines is
     * the number of codes sent to that phone.
     */
    static int codesSent(String phone) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVOSCloud")) {
            n += item.msg.startsWith("SMS code for " + phone + ": ") ? 1 : 0;
        }
        return n;
    }

    /** Each field check, in order, with its toast; a taken phone; a wrong code. */
    @Test
    public void registerAndForgetFieldChecks() throws Exception {
        String taken = signUp().getUsername();
        AVUser.logOut();
        for (Class<? extends Activity> screen : new Class[]{RegisterActivity.class, ForgetActivity.class}) {
            int submit = screen == RegisterActivity.class ? R.id.button_register : R.id.button_reset;
            Activity a = start(screen, null);
            // This phone is refused for its format before any other field is looked at.
            fill(a, "12012345678", "123456", PASSWORD, PASSWORD);
            tap(a, submit);
            assertEquals("手机号格式不对", toast());
            // With a valid phone, an empty code is the next thing refused.
            fill(a, taken, "", PASSWORD, PASSWORD);
            tap(a, submit);
            assertEquals("请输入正确的手机验证码", toast());
            // A five-character password fails the password format check.
            fill(a, taken, "123456", "abc12", "abc12");
            tap(a, submit);
            assertEquals("密码不符合格式要求", toast());
            fill(a, taken, "123456", PASSWORD, PASSWORD + "x");
            tap(a, submit);
            assertEquals("两次密码不一致", toast());
            // All fields are well formed. Register refuses the taken phone, and forget refuses the
            // wrong code.
            fill(a, taken, "123456", PASSWORD, PASSWORD);
            tap(a, submit);
            assertEquals(screen == RegisterActivity.class ? "该手机号已被他人注册，如有疑问请联系客服"
                    : "修改失败，请重试，如有疑问，请联系客服", toast());
            assertFalse(a.isFinishing());
        }
        // Register refuses a taken phone already at the code request, and the user table still
        // holds one row for it.
        requestCode(RegisterActivity.class, taken);
        assertEquals("该手机号已被他人注册，如有疑问请联系客服", toast());
        assertEquals(1, codesSent(taken));
        assertEquals(1, storedWhere("_User", "username", taken).size());
    }

    /** Codes a phone may get a day - register and forget refuse the 4th. */
    @Test
    public void dailySmsLimit() throws Exception {
        String phone = newPhone();
        // Seeds yesterday's date with a count of 3. The next three requests count 1, 2 and 3, so
        // an older day's count starts over.
        RuntimeEnvironment.getApplication().getSharedPreferences(phone + "phonecout", Context.MODE_PRIVATE).edit()
                .putString("dateStr", MyDateUtils.getDateStr(MyDateUtils.getDateAfterDays(-1), "yyyy-MM-dd")).putInt("count", 3).commit();
        for (int i = 1; i <= 3; i++) {
            requestCode(RegisterActivity.class, phone);
            assertEquals(i, UserDefaults.readPhoneSmsCount(phone));
        }
        // The fourth request is refused, no code is sent, and the button keeps its label instead
        // of counting down.
        Activity reg = requestCode(RegisterActivity.class, phone);
        assertEquals("每天最多使用3次短信验证码，请谨慎操作", toast());
        assertEquals(3, codesSent(phone));
        assertEquals("获取验证码", text(reg, R.id.button_code));

        String user = signUp().getUsername();
        AVUser.logOut();
        for (int i = 1; i <= 3; i++) {
            requestCode(ForgetActivity.class, user);
        }
        // Four lines after three requests, so one code for this phone was logged before them.
        assertEquals(4, codesSent(user));
        // Forget refuses a fourth code on the same day.
        requestCode(ForgetActivity.class, user);
        assertEquals("每天最多使用3次短信验证码，请谨慎操作", toast());
        assertEquals(4, codesSent(user));
    }

    /** Empty phone, empty password and a wrong password each keep the user out. */
    @Test
    public void logInChecks() throws Exception {
        String phone = signUp().getUsername();
        AVUser.logOut();
        LoginActivity login = start(LoginActivity.class, null);
        // An empty phone is checked first, then an empty password, then the credentials.
        tap(login, R.id.button_login);
        assertEquals("用户名不能为空", toast());
        type(login, R.id.editText_phone, phone);
        tap(login, R.id.button_login);
        assertEquals("密码不能为空", toast());
        type(login, R.id.editText_pass, PASSWORD + "x");
        tap(login, R.id.button_login);
        assertEquals("用户名或密码错误，请重试", toast());
        assertNull(AVUser.getCurrentUser());
        assertFalse(login.isFinishing());
    }

    /** Posting needs a user and some content; the post reward comes once a day; comment checks. */
    @Test
    public void forumChecks() throws Exception {
        // Logged out, the create button opens LoginActivity.
        HomeActivity home = startHome();
        tapTab(home, R.id.tl_tab_home, 2);
        home.findViewById(R.id.imageview_message_create).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        AVUser me = signUp();
        MessageCreateActivity create = start(MessageCreateActivity.class, null);
        // Empty content neither closes the screen nor saves a post.
        tap(create, R.id.textView_commit);
        assertFalse(create.isFinishing());
        assertTrue(stored("message").isEmpty());
        for (String text : new String[]{"第一帖", "第二帖"}) {
            create = start(MessageCreateActivity.class, null);
            type(create, R.id.editText_content, text);
            tap(create, R.id.textView_commit);
            assertTrue(create.isFinishing());
        }
        assertEquals(2, stored("message").size());
        // Two posts but one reward row, as the post reward comes once a day.
        assertEquals(1, storedWhere("user_jf", "jfType", "jf_messagecreate").size());

        // Saved directly, so the detail screen can start without the forum list.
        AVObject post = save("message", "user", me, "content", "第三帖");
        MessageDetailActivity detail = startUnattached(MessageDetailActivity.class, new Intent().putExtra("data", post)).get();
        // Empty content is refused first. After logOut, filled content is refused too, and no
        // comment is stored.
        tap(detail, R.id.button_send);
        assertEquals("内容不能为空", toast());
        AVUser.logOut();
        type(detail, R.id.editText_content, "评论");
        tap(detail, R.id.button_send);
        assertEquals("请先登录", toast());
        assertTrue(stored("message_comment").isEmpty());
    }
}
