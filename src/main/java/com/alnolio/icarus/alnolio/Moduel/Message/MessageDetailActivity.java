/*
 * Shows one message received in the intent under "data": its text, author, creation time, up to
 * four images and a link to a related question or point. Below it sits a pull-to-refresh list of
 * top-level comments, each with its nested replies, and an input box for posting. Tapping a
 * comment or a reply stores the reply target in rootVO, replyVO and replyname, and beginEdit opens
 * the keyboard. readyCommitComment sends the text with that target, then clears it through endEdit
 * and calls loadComments again. loadComments fills the shared comments list, which the inner
 * adapter reads by position.
 */
package com.alnolio.icarus.alnolio.Moduel.Message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;
import com.alnolio.icarus.alnolio.Request.Request.MessageCommentVO;
import com.alnolio.icarus.alnolio.Util.ContantUtil;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailActivity extends BaseActivity {

    /**
     * Shared with the adapter, which indexes it by row position. loadComments replaces its
     * contents only when a load returns at least one comment, so a null or empty result keeps the
     * previous rows.
     */
    private ArrayList<AVObject> comments = new ArrayList<>();
    /**
     * Taken from the intent. When it is null, onCreate returns early, so no view is bound and no
     * adapter or listener is attached. loadComments and readyCommitComment also check it before
     * doing anything.
     */
    private AVObject messageVo;
    private PtrClassicFrameLayout mPtrFrame;
    private ListView commentListView;
    private MessageCommentAdapter adapter;

    private EditText commentET;
    private Button sendBtn;
    /**
     * Top-level comment being answered. It is null when nothing is selected, and
     * readyCommitComment then passes null for it.
     */
    private AVObject rootVO;
    /**
     * Nested reply being answered. It is null when the top-level comment itself was tapped.
     * beginEdit's hint and the reply name sent with a comment both come from it.
     */
    private AVObject replyVO;
    private String commentUsername;
    /**
     * Holds replyVO's "username" and is set and cleared together with rootVO and replyVO.
     */
    private String replyname;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail_activity);
        // The message object must be passed as a Parcelable extra under the key "data".
        messageVo = getIntent().getParcelableExtra("data");
        if(messageVo == null){
            return;
        }

        TextView textView_content = (TextView) this.findViewById(R.id.textView_content);
        textView_content.setText(messageVo.getString("content"));

        TextView textView_username = (TextView) this.findViewById(R.id.textView_username);
        AVUser user = messageVo.getAVUser("user");
        if(user != null){
            // Falls back to the fixed "unknown user" label when the message has no user.
            textView_username.setText(GlobalObject.getNickName(user));
        }else{
            textView_username.setText("未知用户");
        }

        TextView textView_time = (TextView) this.findViewById(R.id.textView_time);
        textView_time.setText(String.format("%s", MyDateUtils.getDateStr(messageVo.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));

        ImageView imageView_avartar = (ImageView) this.findViewById(R.id.imageView_avartar);
        // The avatar is loaded only when the user has an "avatarUrl"; otherwise the image the
        // layout defines stays in place.
        if(user != null && user.get("avatarUrl") != null) {
            Picasso.with(this).load(user.get("avatarUrl").toString()).placeholder(getResources().getDrawable(R.drawable.my_header_avartar)).into(imageView_avartar);
        }


        LinearLayout view_images = (LinearLayout) findViewById(R.id.view_images);
        // A non-empty image list gives the strip a height of 160 pixels, and an empty or missing
        // list collapses it to height 0. Only indexes 0 to 3 map to the four image slots, so a
        // fifth image or later is ignored. Slots past the list's size keep their layout default.
        if(messageVo.getList("images") != null && messageVo.getList("images").size() > 0){
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,160);
            view_images.setLayoutParams(pm);
            List<AVFile> images = messageVo.getList("images");
            for (int i = 0; i < images.size(); i++) {
                switch (i){
                    case 0:{
                        ImageView imageView = (ImageView) view_images.findViewById(R.id.imageView_i1);
                        Picasso.with(this).load(images.get(i).getUrl()).placeholder(this.getResources().getDrawable(R.drawable.image_default)).into(imageView);
                        break;
                    }
                    case 1:{
                        ImageView imageView = (ImageView) view_images.findViewById(R.id.imageView_i2);
                        Picasso.with(this).load(images.get(i).getUrl()).placeholder(this.getResources().getDrawable(R.drawable.image_default)).into(imageView);
                        break;
                    }
                    case 2:{
                        ImageView imageView = (ImageView) view_images.findViewById(R.id.imageView_i3);
                        Picasso.with(this).load(images.get(i).getUrl()).placeholder(this.getResources().getDrawable(R.drawable.image_default)).into(imageView);
                        break;
                    }
                    case 3:{
                        ImageView imageView = (ImageView) view_images.findViewById(R.id.imageView_i4);
                        Picasso.with(this).load(images.get(i).getUrl()).placeholder(this.getResources().getDrawable(R.drawable.image_default)).into(imageView);
                        break;
                    }
                }
            }
        }else{
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
            view_images.setLayoutParams(pm);
        }

        // The link row gives a question priority over a point. When the message has neither, the
        // row gets height 0 so it takes no space.
        TextView textView_relevant = (TextView) findViewById(R.id.textView_relevant);
        // Underline is added to the paint's other flags.
        textView_relevant.getPaint().setFlags(textView_relevant.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if(messageVo.getAVObject("question") != null){
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            textView_relevant.setLayoutParams(pm);
            // The question's stored content is passed through GlobalObject.decryptContent before
            // it is shown.
            textView_relevant.setText(String.format("关联题目:%s",GlobalObject.decryptContent(messageVo.getAVObject("question").getString("content"))));
        }else if(messageVo.getAVObject("point") != null){
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            textView_relevant.setLayoutParams(pm);
            textView_relevant.setText(String.format("关联考点:%s",messageVo.getAVObject("point").getString("title")));
        }else{
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
            textView_relevant.setLayoutParams(pm);
        }
        // The click handler checks question before point, in the same order as the label, so a tap
        // opens the item the label names. A question is opened by its object id after the shared
        // questionMode is set to "notice". A point is passed as the whole object together with
        // type "single".
        textView_relevant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(messageVo.getAVObject("question") != null){
                    Intent intent = new Intent(MessageDetailActivity.this, QuestionActivity.class);
                    GlobalObject.getInstance().questionMode = "notice";
                    intent.putExtra("data", messageVo.getAVObject("question").getObjectId());
                    startActivity(intent);
                }else if(messageVo.getAVObject("point") != null){
                    Intent intent = new Intent(MessageDetailActivity.this, PointListActivity.class);
                    intent.putExtra("data", messageVo.getAVObject("point"));
                    intent.putExtra("type", "single");
                    MessageDetailActivity.this.startActivity(intent);
                }
            }
        });


        commentListView = (ListView) this.findViewById(R.id.listview_message_comments);
        adapter = new MessageCommentAdapter(this);
        commentListView.setAdapter(adapter);

        commentET = (EditText) this.findViewById(R.id.editText_content);
        sendBtn = (Button) this.findViewById(R.id.button_send);

        mPtrFrame = (PtrClassicFrameLayout) this.findViewById(R.id.header_list_view_frame_message_comments);

        // While the input has focus, tapping a row only ends editing and selects nothing.
        // Otherwise the row's comment becomes the root, with no nested reply, and editing starts.
        // The row index goes straight into comments because no header rows are added to this list.
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(commentET.hasFocus()){
                    endEdit();
                }else {
                    rootVO = comments.get(i);
                    replyVO = null;
                    //开始编辑
                    replyname = null;
                    beginEdit();
                }
            }
        });

        //发送
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readyCommitComment();
            }
        });

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // A pull calls loadComments, which calls refreshComplete when the request answers. A pull
        // is allowed only when the list content is scrolled to its top.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadComments();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The pull meets a resistance of 1.7. A refresh needs a pull of 1.2 times the header
        // height, and with setPullToRefresh(false) it starts on release. The header stays visible
        // during the refresh, and the two close animations last 200 ms and 1000 ms.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // After 100 ms, autoRefresh shows the header and fires onRefreshBegin, which calls
        // loadComments.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        // A direct load besides the delayed auto refresh. Each answer replaces the list when it
        // holds any comments.
        loadComments();

    }

    /**
     * Shows the HUD only when a request is sent. The callback hides it and ends the pull animation
     * even when the result is null or empty, so neither stays visible after an empty answer.
     */
    private void loadComments(){
        if(messageVo != null){
            DDHudView.getInstance().show(this);
            MessageCommentVO.requestCommentsWithMessage(messageVo, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    mPtrFrame.refreshComplete();
                    if(objects != null && objects.size() > 0){
                        comments.clear();
                        comments.addAll(objects);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Makes the input focusable, focuses it and toggles the soft keyboard. The keyboard is flipped
     * rather than forced, so it opens only when it is currently hidden. The hint names the reply's
     * author when replyVO is set, and otherwise reads "reply to this comment".
     */
    private void beginEdit(){
        commentET.setFocusable(true);
        commentET.setFocusableInTouchMode(true);
        commentET.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        if(replyVO != null) {
            commentET.setHint(String.format("回复%s", replyVO.getString("username")));
        }else{
            commentET.setHint("回复这条评论");
        }
    }

    /**
     * Clears focus, hides the keyboard, and resets all three reply fields and the default hint.
     * Until a row is tapped again, the next send passes null root and null reply.
     */
    private void endEdit(){
        commentET.clearFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
        rootVO = null;
        replyVO = null;
        replyname = null;
        commentET.setHint("发表您的看法");
    }

    //提交评论
    private void readyCommitComment(){
        // 提交评论
        if(AVUser.getCurrentUser() != null && messageVo != null) {
            // Only an empty box is rejected; text made only of spaces has a length above 0 and is
            // sent.
            if (commentET.getText().length() > 0) {
                DDHudView.getInstance().show(this);
                // Passes the text, the message, the current user and their nickname, rootVO and
                // replyVO. The reply's "username" is passed as well, or null when no nested reply
                // is selected.
                MessageCommentVO.replyMessageComment(commentET.getText().toString(), messageVo, AVUser.getCurrentUser(), GlobalObject.getNickName(AVUser.getCurrentUser()), rootVO, replyVO, replyVO == null ? null : replyVO.getString("username"),
                        new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean success) {
                                DDHudView.getInstance().hide();
                                if (success) {
                                    // Points for the reply are requested without waiting. A toast
                                    // appears only if that second call succeeds, and it has no
                                    // effect on the steps that follow.
                                    JFVO.updateCheckIn("jf_messagereply", new RequestBoolInterface() {
                                        @Override
                                        public void done_bool(boolean success) {
                                            if (success) {
                                                Toast.makeText(MessageDetailActivity.this, "恭喜您获得积分奖励", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    // On success, endEdit clears the reply target before the text
                                    // is emptied and the list is reloaded, so the new comment
                                    // appears in the list.
                                    endEdit();
                                    commentET.setText("");
                                    loadComments();
                                } else {
                                    // On failure, the text and the reply target are kept, so
                                    // tapping send again retries the same comment.
                                    Toast.makeText(MessageDetailActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                // The empty-text toast appears only for a logged-in user; without a current user,
                // the login toast is shown first.
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        }
    }


    //评论adapter
    public class MessageCommentAdapter extends BaseAdapter{

        /**
         * Inflates each row from the activity's context.
         */
        private LayoutInflater mInflater;

        public MessageCommentAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        /**
         * Counts the outer comments list directly, so the adapter needs notifyDataSetChanged after
         * the list changes, as loadComments calls it.
         */
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the recycled view passed in is not used.
            view = mInflater.inflate(R.layout.question_comment_list_item, null);
            TextView textView_content = (TextView) view.findViewById(R.id.textView_content);
            textView_content.setText(comments.get(position).getString("content"));

            TextView textView_username = (TextView) view.findViewById(R.id.textView_username);
            AVUser user = comments.get(position).getAVUser("user");
            if(user != null){
                textView_username.setText(GlobalObject.getNickName(user));
            }else{
                textView_username.setText("未知用户");
            }

            TextView textView_time = (TextView) view.findViewById(R.id.textView_time);
            textView_time.setText(String.format("%s",MyDateUtils.getDateStr(comments.get(position).getCreatedAt(),"yyyy-MM-dd HH:mm:ss")));

            ImageView imageView_avartar = (ImageView) view.findViewById(R.id.imageView_avartar);
            // Remote avatars load without a placeholder. Without a URL, the default drawable is
            // set through ContantUtil, and any exception there is swallowed, leaving the image
            // view unchanged.
            if(user != null && user.get("avatarUrl") != null) {
                Picasso.with(MessageDetailActivity.this).load(user.get("avatarUrl").toString()).into(imageView_avartar);
            }else{
                try {
                    ContantUtil.getBitmapForImgResourseToIV(MessageDetailActivity.this,R.drawable.my_header_avartar,imageView_avartar);
                } catch (Exception e) {
                }
            }

            LinearLayout view_subcomments = (LinearLayout) view.findViewById(R.id.view_subcomments);
            // The position is handed on so that tapping a nested reply can find its top-level
            // comment in comments.
            updateSubComments(position,view_subcomments);
            return view;
        }

        /**
         * Empties the container, then adds one text view for each entry in the comment's
         * "comments" list; a missing list leaves the container empty. An entry with a "reply"
         * value shows who it answers, and otherwise it shows only its author and content.
         */
        private void updateSubComments(final int position,LinearLayout view_subcomments){
            view_subcomments.removeAllViews();
            if(comments.get(position).getList("comments") != null){
                List<AVObject> subcomments = comments.get(position).getList("comments");
                for (int i = 0; i < subcomments.size(); i++) {
                    final AVObject tempVO = subcomments.get(i);
                    TextView textView_content = new TextView(MessageDetailActivity.this);
                    textView_content.setTextColor(Color.parseColor("#212121"));
                    // The alpha byte 00 makes the background fully transparent.
                    textView_content.setBackgroundColor(Color.parseColor("#00e0e0e0"));
                    textView_content.setTextSize(14);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FB6900"));
                    SpannableStringBuilder spannable;
                    if(tempVO.get("reply") != null){
                        String string = String.format("%s回复%s:%s",tempVO.getString("username"),tempVO.getString("replyname"),tempVO.getString("content"));
                        spannable = new SpannableStringBuilder(string);
                        // A fresh span object is needed here because setting the same span object
                        // a second time moves it instead of adding a copy. For example, username
                        // "Ann" and replyname "Bo" give "Ann回复Bo:hi". The spans then cover 0–3 and
                        // 3+2=5 to 5+2=7, since "回复" has length 2.
                        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FB6900")),0,tempVO.getString("username").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(colorSpan,tempVO.getString("username").length()+"回复".length(),tempVO.getString("username").length()+"回复".length()+tempVO.getString("replyname").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView_content.setText(spannable);
                    }else {
                        String string = String.format("%s:%s", tempVO.getString("username"), tempVO.getString("content"));
                        spannable = new SpannableStringBuilder(string);
                        // Only the author name, from 0 to its length, is colored; the ":" and the
                        // content keep the text color.
                        spannable.setSpan(colorSpan, 0, tempVO.getString("username").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView_content.setText(spannable);
                    }
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The 50-pixel left margin indents nested replies under their parent comment.
                    linearParams.setMargins(50,10,10,10);
                    textView_content.setLayoutParams(linearParams);
                    // As with rows, a tap while the input has focus only ends editing. Otherwise
                    // this reply becomes the target and its parent the root, so the hint shows
                    // this reply's author.
                    textView_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(commentET.hasFocus()){
                                endEdit();
                            }else {
                                updateCommentInitData(position, tempVO);
                                beginEdit();
                            }
                        }
                    });
                    view_subcomments.addView(textView_content);
                }
            }
        }

        /**
         * Uses the position saved from getView to look up the parent comment in comments, then
         * sets the nested reply and its username.
         */
        private void updateCommentInitData(int position,AVObject tempVO){
            rootVO = comments.get(position);
            replyVO = tempVO;
            replyname = replyVO.getString("username");
        }

    }

}
