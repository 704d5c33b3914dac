/*
 * End-to-end Robolectric tests that drive the account, forum, notice and feedback screens by taps
 * and typing. Each test then checks the toasts and the rows stored for each class through
 * AppTest's helpers. Most tests enter through fromMyTab, which leaves its HomeActivity in the
 * static home field, so badge checks can read it after the next screen opens. Background saves are
 * settled with idle() before their rows are read.
 */
package com.alnolio.icarus.alnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageCreateActivity;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.My.FeedbackCreateActivity;
import com.alnolio.icarus.alnolio.Moduel.My.ForgetActivity;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyFeedbackActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyMessageActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyNoticeActivity;
import com.alnolio.icarus.alnolio.Moduel.My.RegisterActivity;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.MessageCommentVO;
import com.alnolio.icarus.alnolio.Request.Request.QuestionCommentVO;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Accounts, the forum, notices and feedback, run as a user runs them. */
public class AccountForumJobsTest extends AppTest {

    /**
     * Drops the result for replies the tests make directly; they check those replies through the
     * stored rows instead.
     */
    static final RequestBoolInterface IGNORE = new RequestBoolInterface() {
        @Override
        public void done_bool(boolean b) {
        }
    };

    /** The home screen fromMyTab started. */
    static HomeActivity home;

    /** Opens a row of the "我的" tab on a fresh home screen and returns the Intent it starts. */
    static Intent fromMyTab(int rowId) {
        // A fresh home screen on each call keeps one test's taps out of the next, and home is
        // overwritten each time.
        home = startHome();
        myRow(home, rowId);
        return nextStarted(home);
    }

    static void device(String id) {
        // Sets the id the telephony shadow reports, which registration and log-in then store as
        // the user's deviceId.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(id);
    }

    /** A small PNG file, as a gallery would hand one over. */
    static File picture() throws Exception {
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        // A blank 40x30 RGB image is written as PNG in the app's cache dir, giving the picker
        // result a real file to read.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** 我的 -> 登录 -> 注册账号; phone, SMS code, password twice -> a new user. */
    @Test
    public void registerWithSmsCode() throws Exception {
        LoginActivity login = start(LoginActivity.class, fromMyTab(R.id.view_header));
        tap(login, R.id.textView_register);
        // Ends the code button's wait, so the code can be requested at once.
        smsWaitOver();
        device("device-A");
        // The register screen is built from the Intent the log-in screen started, as a real tap
        // would.
        RegisterActivity reg = start(RegisterActivity.class, nextStarted(login));
        String phone = newPhone();
        type(reg, R.id.editText_phone, phone);
        tap(reg, R.id.button_code);
        // Requesting a code turns the button into a 60-second countdown.
        assertEquals("还有60S", ((TextView) reg.findViewById(R.id.button_code)).getText().toString());
        // smsCode returns the code sent to this phone, so the right code is typed.
        type(reg, R.id.editText_code, smsCode(phone));
        type(reg, R.id.editText_pass1, PASSWORD);
        type(reg, R.id.editText_pass2, PASSWORD);
        tap(reg, R.id.button_register);
        assertEquals("注册成功", toast());
        assertTrue(reg.isFinishing());
        AVObject user = storedWhere("_User", "username", phone).get(0);
        assertEquals("android", user.get("platform"));
        assertEquals("device-A", user.get("deviceId"));
        // The first code of the day leaves the phone's daily count at 1.
        assertEquals(1, UserDefaults.readPhoneSmsCount(phone));
        // Logging out and in again shows the password was saved with the new user.
        AVUser.logOut();
        logIn(phone, PASSWORD);
        assertEquals(phone, AVUser.getCurrentUser().getUsername());
    }

    /** 我的 -> 登录; phone and password log the user in and bind this device. */
    @Test
    public void logInBindsDevice() throws Exception {
        String phone = signUp().getUsername();
        AVUser.logOut();
        // A different id than at sign-up, so the log-in must overwrite the stored deviceId.
        device("device-B");
        LoginActivity login = start(LoginActivity.class, fromMyTab(R.id.view_header));
        type(login, R.id.editText_phone, phone);
        type(login, R.id.editText_pass, PASSWORD);
        tap(login, R.id.button_login);
        assertTrue(login.isFinishing());
        assertEquals(phone, AVUser.getCurrentUser().getUsername());
        assertEquals("device-B", storedWhere("_User", "username", phone).get(0).get("deviceId"));
    }

    /** 登录 -> 忘记密码; an SMS code and a new password replace the old one. */
    @Test
    public void resetPasswordBySms() throws Exception {
        String phone = signUp().getUsername();
        AVUser.logOut();
        LoginActivity login = start(LoginActivity.class, fromMyTab(R.id.view_header));
        tap(login, R.id.button_forget);
        // The forget screen has the same code-button wait as registration.
        smsWaitOver();
        ForgetActivity forget = start(ForgetActivity.class, nextStarted(login));
        type(forget, R.id.editText_phone, phone);
        tap(forget, R.id.button_code);
        type(forget, R.id.editText_code, smsCode(phone));
        type(forget, R.id.editText_pass1, "newpass9");
        type(forget, R.id.editText_pass2, "newpass9");
        tap(forget, R.id.button_reset);
        assertEquals("修改成功", toast());
        assertTrue(forget.isFinishing());
        logIn(phone, PASSWORD);
        // The old password no longer logs in, so no user is set.
        assertNull(AVUser.getCurrentUser());
        logIn(phone, "newpass9");
        assertEquals(phone, AVUser.getCurrentUser().getUsername());
    }

    /** 考友广场 -> post text and a picked image; open it, comment, reply; points once a day. */
    @Test
    public void forumPostCommentAndReply() throws Exception {
        AVUser me = signUp();
        HomeActivity home = startHome();
        // Tab 2 of the bottom bar holds the forum list and its create button.
        tapTab(home, R.id.tl_tab_home, 2);
        home.findViewById(R.id.imageview_message_create).performClick();
        MessageCreateActivity create = start(MessageCreateActivity.class, nextStarted(home));
        type(create, R.id.editText_content, "今天做了50题");
        GridView grid = create.findViewById(R.id.gridview_images);
        // The first grid cell is the add-image slot. Tapping it asks for a picked image with
        // ACTION_PICK.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView_content).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // One picked image plus the add slot gives 2 cells.
        assertEquals(2, grid.getAdapter().getCount());
        tap(create, R.id.textView_commit);
        assertTrue(ShadowToast.showedToast("提交成功"));
        assertTrue(create.isFinishing());
        AVObject post = storedWhere("message", "content", "今天做了50题").get(0);
        assertEquals(me.getObjectId(), post.getAVObject("user").getObjectId());
        // Only the picked image is uploaded; the add slot is not.
        assertEquals(1, post.getList("images").size());
        // The day's first post writes a jf_messagecreate row worth 2 points.
        assertEquals(2, storedWhere("user_jf", "jfType", "jf_messagecreate").get(0).getInt("jCount"));

        // A new home screen reloads the forum, so the saved post is row 0.
        home = startHome();
        tapTab(home, R.id.tl_tab_home, 2);
        View item = tapRow(home.findViewById(R.id.listview_message), 0);
        assertEquals("今天做了50题", text(item, R.id.textView_content));
        assertEquals(me.getUsername(), text(item, R.id.textView_username));
        // The detail screen is built from the Intent the row tap started.
        MessageDetailActivity detail = startUnattached(MessageDetailActivity.class, nextStarted(home)).get();
        type(detail, R.id.editText_content, "加油");
        tap(detail, R.id.button_send);
        // The day's first comment earns points, and the toast announces it.
        assertEquals("恭喜您获得积分奖励", toast());
        AVObject comment = storedWhere("message_comment", "content", "加油").get(0);
        assertEquals(post.getObjectId(), comment.getAVObject("message").getObjectId());
        // tarUser holds me, who both wrote the post and comments on it.
        assertEquals(me.getObjectId(), comment.getAVObject("tarUser").getObjectId());
        ListView comments = detail.findViewById(R.id.listview_message_comments);
        // Tapping a comment switches the box to reply mode, as the hint shows.
        tapRow(comments, 0);
        assertEquals("回复这条评论", ((EditText) detail.findViewById(R.id.editText_content)).getHint().toString());
        type(detail, R.id.editText_content, "明天继续");
        tap(detail, R.id.button_send);
        AVObject reply = storedWhere("message_comment", "content", "明天继续").get(0);
        // The reply points at the tapped comment as its root, and the root lists it in comments.
        assertEquals(comment.getObjectId(), reply.getAVObject("root").getObjectId());
        assertEquals(1, storedWhere("message_comment", "content", "加油").get(0).getList("comments").size());
        ViewGroup subs = comments.getAdapter().getView(0, null, comments).findViewById(R.id.view_subcomments);
        // Sub-comments render as username:content under their root.
        assertEquals(me.getUsername() + ":明天继续", ((TextView) subs.getChildAt(0)).getText().toString());
        // The comment and the reply together leave a single jf_messagereply row.
        assertEquals(1, storedWhere("user_jf", "jfType", "jf_messagereply").size());
        // A reply saved from elsewhere meanwhile stays in the root's list when this screen replies again.
        MessageCommentVO.replyMessageComment("同意", post, me, me.getUsername(), fetch("message_comment", comment.getObjectId()), null, null, IGNORE);
        // Lets the background reply save, so the stored root holds two replies before this screen
        // replies again.
        idle();
        tapRow(comments, 0);
        type(detail, R.id.editText_content, "后天也来");
        tap(detail, R.id.button_send);
        // 明天继续, 同意 and 后天也来: the third reply was added to the stored list, not to the screen's
        // older copy of the root.
        assertEquals(3, fetch("message_comment", comment.getObjectId()).getList("comments").size());
    }

    /** 我的 -> 我的通知 (replies to me, marked read when opened) and 我的消息 (my own posts). */
    @Test
    public void noticesAndMyActivity() throws Exception {
        AVUser me = signUp();
        // Setup: my post and my comment on a question. Then another user posts, comments on my
        // post and replies to my question comment.
        AVObject post = save("message", "user", me, "content", "坐标系怎么换算");
        AVObject question = fetch("new_question", "q_zh_single_1");
        QuestionCommentVO.replyQuestionComment("这题选A", question, me, me.getUsername(), null, null, null, IGNORE);
        idle();
        AVUser other = signUp();
        save("message", "user", other, "content", "别人的帖子");
        MessageCommentVO.replyMessageComment("用转换参数", post, other, other.getUsername(), null, null, null, IGNORE);
        QuestionCommentVO.replyQuestionComment("同意", question, other, other.getUsername(),
                storedWhere("question_comment", "content", "这题选A").get(0), null, null, IGNORE);
        idle();
        AVUser.logOut();
        logIn(me.getUsername(), PASSWORD);

        MyNoticeActivity notices = start(MyNoticeActivity.class, fromMyTab(R.id.view_notice));
        // Two notices, one question reply and one post comment, summed on the home screen that
        // fromMyTab left.
        assertEquals("2", text(home, R.id.textView_notice_badge));
        ViewPager pager = notices.findViewById(R.id.viewpager_my_notice);
        // Page 0 lists replies to my question comments.
        View item = tapRow((ListView) pager.getChildAt(0), 0);
        assertEquals("考题：" + question.getString("content"), text(item, R.id.textView_message_title));
        Intent open = nextStarted(notices);
        assertEquals("q_zh_single_1", open.getStringExtra("data"));
        // A question opened from a notice gets its objectId as data and questionMode "notice".
        assertEquals("notice", GlobalObject.getInstance().questionMode);
        // Opening the notice marks the reply read.
        assertTrue(storedWhere("question_comment", "content", "同意").get(0).getBoolean("hasRead"));
        // Page 1 lists comments on my forum posts; idle lets it load.
        pager.setCurrentItem(1);
        idle();
        item = tapRow((ListView) pager.getChildAt(1), 0);
        assertEquals("广场发表：坐标系怎么换算", text(item, R.id.textView_message_title));
        assertEquals(post.getObjectId(), ((AVObject) nextStarted(notices).getParcelableExtra("data")).getObjectId());
        assertTrue(storedWhere("message_comment", "content", "用转换参数").get(0).getBoolean("hasRead"));

        MyMessageActivity mine = start(MyMessageActivity.class, fromMyTab(R.id.view_message));
        pager = mine.findViewById(R.id.viewpager_my_message);
        // Page 0 of my activity shows my own question comment with a 发表 label.
        item = tapRow((ListView) pager.getChildAt(0), 0);
        assertEquals("发表：这题选A", text(item, R.id.textView_message_subtitle));
        ListView posts = (ListView) pager.getChildAt(1);
        item = tapRow(posts, 0);
        // Page 1 shows only my post; the other user's post is not listed.
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("广场发表：坐标系怎么换算", text(item, R.id.textView_message_title));
        assertEquals(post.getObjectId(), ((AVObject) nextStarted(mine).getParcelableExtra("data")).getObjectId());

        // Restored after a turn, the tabs load again; leaving before a tapped post comes back is no crash.
        MessageCommentVO.replyMessageComment("还有别的办法", post, me, me.getUsername(), null, null, null, IGNORE);
        idle();
        // recreate acts like a rotation, so the restored pager must load its pages again.
        ActivityController<MyNoticeActivity> turned = Robolectric.buildActivity(MyNoticeActivity.class, fromMyTab(R.id.view_notice)).setup().recreate();
        idle();
        ListView squares = (ListView) ((ViewPager) turned.get().findViewById(R.id.viewpager_my_notice)).getChildAt(1);
        assertEquals("广场发表：坐标系怎么换算", text(rows(squares).getChildAt(0), R.id.textView_message_title));
        shadowOf(squares).performItemClick(0);
        leave(turned);
        ActivityController<MyMessageActivity> mineTurned = Robolectric.buildActivity(MyMessageActivity.class, fromMyTab(R.id.view_message)).setup();
        ((ViewPager) mineTurned.get().findViewById(R.id.viewpager_my_message)).setCurrentItem(2);
        idle();
        mineTurned.recreate();
        idle();
        ListView replies = (ListView) ((ViewPager) mineTurned.get().findViewById(R.id.viewpager_my_message)).getChildAt(2);
        // My latest reply heads the replies page.
        assertEquals("评论：还有别的办法", text(rows(replies).getChildAt(0), R.id.textView_message_subtitle));
        shadowOf(replies).performItemClick(0);
        leave(mineTurned);
    }

    /** 我的 -> 意见反馈 -> 我要反馈; the team's reply is shown and marked read on a tap. */
    @Test
    public void feedbackAndReply() throws Exception {
        AVUser me = signUp();
        MyFeedbackActivity list = start(MyFeedbackActivity.class, fromMyTab(R.id.view_feedback));
        tap(list, R.id.button_create_feedback);
        FeedbackCreateActivity create = start(FeedbackCreateActivity.class, nextStarted(list));
        type(create, R.id.editText_content, "希望增加夜间模式");
        tap(create, R.id.textView_commit);
        assertEquals("提交成功", toast());
        assertTrue(create.isFinishing());
        AVObject feedback = storedWhere("feedback", "content", "希望增加夜间模式").get(0);
        assertEquals("android", feedback.get("platform"));
        assertEquals(me.getObjectId(), feedback.getAVObject("user").getObjectId());
        // Writes a reply into the stored feedback, as the team would.
        feedback.put("reply", "已安排");
        save(feedback);

        list = start(MyFeedbackActivity.class, fromMyTab(R.id.view_feedback));
        // The unread reply lifts the feedback badge to 1.
        assertEquals("1", text(home, R.id.textView_feedback_badge));
        View item = tapRow(list.findViewById(R.id.listview_feedback), 0);
        assertEquals("回复:已安排", text(item, R.id.textView_reply));
        // This line shows the platform, not a name.
        assertEquals("反馈在android设备", text(item, R.id.textView_username));
        // Tapping an answered item marks it read and says so.
        assertEquals("标为已读", toast());
        assertTrue(storedWhere("feedback", "content", "希望增加夜间模式").get(0).getBoolean("hasRead"));
    }
}
