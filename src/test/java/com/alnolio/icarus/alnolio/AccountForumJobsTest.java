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
import com.alnolio.icarus.alnolio.Util.MyDateUtils;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 5-7 and 24-26: accounts, the forum, notices and feedback, run as a user runs them. */
public class AccountForumJobsTest extends AppTest {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("tappable", v.isEnabled());
        v.performClick();
        idle();
    }

    /**
     * Starts a screen without attaching its window: the pull-to-refresh animation that
     * MessageDetailActivity starts by itself re-posts itself until the clock moves, and
     * Robolectric's paused clock does not move while the main looper is idled.
     */
    static <T extends Activity> T startUnattached(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
        idle();
        return activity;
    }

    static void tab(HomeActivity home, int i) {
        ((ViewGroup) home.findViewById(R.id.tl_tab_home)).getChildAt(i).performClick();
        idle();
    }

    static final RequestBoolInterface IGNORE = new RequestBoolInterface() {
        @Override
        public void done_bool(boolean b) {
        }
    };

    /** The home screen fromMyTab started. */
    static HomeActivity home;

    /** Opens a row of the "我的" tab on a fresh home screen and returns the Intent it starts. */
    static Intent fromMyTab(int rowId) {
        home = startHome();
        tab(home, 3);
        home.findViewById(rowId).performClick();
        return nextStarted(home);
    }

    /** The code button's 60 s wait (kept in "usersms") has passed, as after an earlier visit. */
    static void smsWaitOver() {
        UserDefaults.saveDateStr("usersms", MyDateUtils.getDateAfterSeconds(-60));
    }

    static void device(String id) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(id);
    }

    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        View v = list.getAdapter().getView(position, null, list);
        list.performItemClick(v, position, position);
        idle();
        return v;
    }

    static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static AVObject byId(List<AVObject> objects, String id) {
        for (AVObject o : objects) {
            if (id.equals(o.getObjectId())) {
                return o;
            }
        }
        return null;
    }

    /** A post saved as MessageCreateActivity saves one with text only. */
    static AVObject post(AVUser user, String content) {
        AVObject post = new AVObject("message");
        post.put("user", user);
        post.put("content", content);
        post.saveInBackground();
        idle();
        return post;
    }

    /** A small PNG file, as a gallery would hand one over. */
    static File picture() throws Exception {
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static List<AVObject> where(String className, String key, Object value) throws AVException {
        List<AVObject> found = new ArrayList<>();
        for (AVObject o : stored(className)) {
            if (value.equals(o.get(key))) {
                found.add(o);
            }
        }
        return found;
    }

    static void logIn(String phone, String password) {
        AVUser.logInInBackground(phone, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
    }

    /** Job 5: 我的 -> 登录 -> 注册账号; phone, SMS code, password twice -> a new user. */
    @Test
    public void registerWithSmsCode() throws Exception {
        LoginActivity login = start(LoginActivity.class, fromMyTab(R.id.view_header));
        tap(login, R.id.textView_register);
        smsWaitOver();
        device("device-A");
        RegisterActivity reg = start(RegisterActivity.class, nextStarted(login));
        String phone = newPhone();
        type(reg, R.id.editText_phone, phone);
        tap(reg, R.id.button_code);
        assertEquals("还有60S", ((TextView) reg.findViewById(R.id.button_code)).getText().toString());
        type(reg, R.id.editText_code, smsCode(phone));
        type(reg, R.id.editText_pass1, PASSWORD);
        type(reg, R.id.editText_pass2, PASSWORD);
        tap(reg, R.id.button_register);
        assertEquals("注册成功", toast());
        assertTrue(reg.isFinishing());
        AVObject user = where("_User", "username", phone).get(0);
        assertEquals("android", user.get("platform"));
        assertEquals("device-A", user.get("deviceId"));
        assertEquals(1, UserDefaults.readPhoneSmsCount(phone));
        AVUser.logOut();
        logIn(phone, PASSWORD);
        assertEquals(phone, AVUser.getCurrentUser().getUsername());
    }

    /** Job 6: 我的 -> 登录; phone and password log the user in and bind this device. */
    @Test
    public void logInBindsDevice() throws Exception {
        String phone = signUp().getUsername();
        AVUser.logOut();
        device("device-B");
        LoginActivity login = start(LoginActivity.class, fromMyTab(R.id.view_header));
        type(login, R.id.editText_phone, phone);
        type(login, R.id.editText_pass, PASSWORD);
        tap(login, R.id.button_login);
        assertTrue(login.isFinishing());
        assertEquals(phone, AVUser.getCurrentUser().getUsername());
        assertEquals("device-B", where("_User", "username", phone).get(0).get("deviceId"));
    }

    /** Job 7: 登录 -> 忘记密码; an SMS code and a new password replace the old one. */
    @Test
    public void resetPasswordBySms() throws Exception {
        String phone = signUp().getUsername();
        AVUser.logOut();
        LoginActivity login = start(LoginActivity.class, fromMyTab(R.id.view_header));
        tap(login, R.id.button_forget);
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
        assertNull(AVUser.getCurrentUser());
        logIn(phone, "newpass9");
        assertEquals(phone, AVUser.getCurrentUser().getUsername());
    }

    /** Job 24: 考友广场 -> post text and a picked image; open it, comment, reply; points once a day. */
    @Test
    public void forumPostCommentAndReply() throws Exception {
        AVUser me = signUp();
        HomeActivity home = startHome();
        tab(home, 2);
        home.findViewById(R.id.imageview_message_create).performClick();
        MessageCreateActivity create = start(MessageCreateActivity.class, nextStarted(home));
        type(create, R.id.editText_content, "今天做了50题");
        GridView grid = create.findViewById(R.id.gridview_images);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView_content).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        assertEquals(2, grid.getAdapter().getCount());
        tap(create, R.id.textView_commit);
        assertTrue(ShadowToast.showedToast("提交成功"));
        assertTrue(create.isFinishing());
        AVObject post = where("message", "content", "今天做了50题").get(0);
        assertEquals(me.getObjectId(), post.getAVObject("user").getObjectId());
        assertEquals(1, post.getList("images").size());
        assertEquals(2, where("user_jf", "jfType", "jf_messagecreate").get(0).getInt("jCount"));

        home = startHome();
        tab(home, 2);
        View item = row(home.findViewById(R.id.listview_message), 0);
        assertEquals("今天做了50题", text(item, R.id.textView_content));
        assertEquals(me.getUsername(), text(item, R.id.textView_username));
        MessageDetailActivity detail = startUnattached(MessageDetailActivity.class, nextStarted(home));
        type(detail, R.id.editText_content, "加油");
        tap(detail, R.id.button_send);
        assertEquals("恭喜您获得积分奖励", toast());
        AVObject comment = where("message_comment", "content", "加油").get(0);
        assertEquals(post.getObjectId(), comment.getAVObject("message").getObjectId());
        assertEquals(me.getObjectId(), comment.getAVObject("tarUser").getObjectId());
        ListView comments = detail.findViewById(R.id.listview_message_comments);
        row(comments, 0);
        assertEquals("回复这条评论", ((EditText) detail.findViewById(R.id.editText_content)).getHint().toString());
        type(detail, R.id.editText_content, "明天继续");
        tap(detail, R.id.button_send);
        AVObject reply = where("message_comment", "content", "明天继续").get(0);
        assertEquals(comment.getObjectId(), reply.getAVObject("root").getObjectId());
        assertEquals(1, where("message_comment", "content", "加油").get(0).getList("comments").size());
        ViewGroup subs = comments.getAdapter().getView(0, null, comments).findViewById(R.id.view_subcomments);
        assertEquals(me.getUsername() + ":明天继续", ((TextView) subs.getChildAt(0)).getText().toString());
        assertEquals(1, where("user_jf", "jfType", "jf_messagereply").size());
    }

    /** Job 25: 我的 -> 我的通知 (replies to me, marked read when opened) and 我的消息 (my own posts). */
    @Test
    public void noticesAndMyActivity() throws Exception {
        AVUser me = signUp();
        AVObject post = post(me, "坐标系怎么换算");
        AVObject question = byId(stored("new_question"), "q_zh_single_1");
        QuestionCommentVO.replyQuestionComment("这题选A", question, me, me.getUsername(), null, null, null, IGNORE);
        idle();
        AVUser other = signUp();
        post(other, "别人的帖子");
        MessageCommentVO.replyMessageComment("用转换参数", post, other, other.getUsername(), null, null, null, IGNORE);
        QuestionCommentVO.replyQuestionComment("同意", question, other, other.getUsername(),
                where("question_comment", "content", "这题选A").get(0), null, null, IGNORE);
        idle();
        AVUser.logOut();
        logIn(me.getUsername(), PASSWORD);

        MyNoticeActivity notices = start(MyNoticeActivity.class, fromMyTab(R.id.view_notice));
        assertEquals("2", text(home, R.id.textView_notice_badge));
        ViewPager pager = notices.findViewById(R.id.viewpager_my_notice);
        View item = row((ListView) pager.getChildAt(0), 0);
        assertEquals("考题：" + question.getString("content"), text(item, R.id.textView_message_title));
        Intent open = nextStarted(notices);
        assertEquals("q_zh_single_1", open.getStringExtra("data"));
        assertEquals("notice", GlobalObject.getInstance().questionMode);
        assertTrue(where("question_comment", "content", "同意").get(0).getBoolean("hasRead"));
        pager.setCurrentItem(1);
        idle();
        item = row((ListView) pager.getChildAt(1), 0);
        assertEquals("广场发表：坐标系怎么换算", text(item, R.id.textView_message_title));
        assertEquals(post.getObjectId(), ((AVObject) nextStarted(notices).getParcelableExtra("data")).getObjectId());
        assertTrue(where("message_comment", "content", "用转换参数").get(0).getBoolean("hasRead"));

        MyMessageActivity mine = start(MyMessageActivity.class, fromMyTab(R.id.view_message));
        pager = mine.findViewById(R.id.viewpager_my_message);
        item = row((ListView) pager.getChildAt(0), 0);
        assertEquals("发表：这题选A", text(item, R.id.textView_message_subtitle));
        ListView posts = (ListView) pager.getChildAt(1);
        item = row(posts, 0);
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("广场发表：坐标系怎么换算", text(item, R.id.textView_message_title));
        assertEquals(post.getObjectId(), ((AVObject) nextStarted(mine).getParcelableExtra("data")).getObjectId());
    }

    /** Job 26: 我的 -> 意见反馈 -> 我要反馈; the team's reply is shown and marked read on a tap. */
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
        AVObject feedback = where("feedback", "content", "希望增加夜间模式").get(0);
        assertEquals("android", feedback.get("platform"));
        assertEquals(me.getObjectId(), feedback.getAVObject("user").getObjectId());
        feedback.put("reply", "已安排");
        feedback.saveInBackground();
        idle();

        list = start(MyFeedbackActivity.class, fromMyTab(R.id.view_feedback));
        assertEquals("1", text(home, R.id.textView_feedback_badge));
        View item = row(list.findViewById(R.id.listview_feedback), 0);
        assertEquals("回复:已安排", text(item, R.id.textView_reply));
        assertEquals("反馈在android设备", text(item, R.id.textView_username));
        assertEquals("标为已读", toast());
        assertTrue(where("feedback", "content", "希望增加夜间模式").get(0).getBoolean("hasRead"));
    }
}
