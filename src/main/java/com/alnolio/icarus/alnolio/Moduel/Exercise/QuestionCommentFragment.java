/*
 * Shows the comments on one question, lets the signed-in user post a top-level comment or a reply,
 * and refreshes the list from the server after each post. The question must be set on the public
 * field before the view is built, because initUI loads comments as soon as it runs. A tap on a
 * comment or sub-comment fills rootVO and replyVO and opens the keyboard. Send passes that pair to
 * QuestionCommentVO.replyQuestionComment. endEdit clears the pair and resets the hint, so the next
 * post is top-level unless another item is tapped. The host gets close taps through
 * QuestionCommentCallBack.
 */
package com.alnolio.icarus.alnolio.Moduel.Exercise;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.QuestionCommentVO;
import com.alnolio.icarus.alnolio.Util.ContantUtil;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class QuestionCommentFragment extends Fragment {

    private PtrClassicFrameLayout mPtrFrame;

    private ListView commentListView;
    private QuestionCommentAdapter adapter;
    /**
     * Backing list for the adapter. It is replaced only by a non-empty server result, so an empty
     * or failed load leaves the previous comments on screen.
     */
    private ArrayList<AVObject> comments = new ArrayList<>();

    private EditText commentET;
    private Button  sendBtn;

    /**
     * Read by loadComments and readyCommitComment. While it is null, no comments load and posting
     * shows the login/empty-data toast path instead.
     */
    public AVObject question;

    /**
     * rootVO is the top-level comment being answered, and replyVO is the sub-comment being
     * answered inside it. With both null, the post is a new top-level comment. With rootVO set and
     * replyVO null, it replies to the top-level comment itself.
     */
    private AVObject rootVO, replyVO;
    /**
     * Kept in step with replyVO. The send call reads the reply name from replyVO directly, not
     * from this field.
     */
    private String replyname;
    private String commentUsername;

    private QuestionCommentCallBack questionCommentCallBack;
    public void setQuestionCommentCallBack(QuestionCommentCallBack questionCommentCallBack){
        this.questionCommentCallBack = questionCommentCallBack;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_comment_fragment, null);
        initUI(view);
        return view;
    }

    private void initUI(View view){
        commentListView = view.findViewById(R.id.listview_question_comment);
        adapter = new QuestionCommentAdapter(getActivity());
        commentListView.setAdapter(adapter);
        commentET = view.findViewById(R.id.editText_content);
        sendBtn = view.findViewById(R.id.button_send);
        mPtrFrame = view.findViewById(R.id.header_list_view_frame_comment);
        Button closeBtn = view.findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(questionCommentCallBack != null){
                    questionCommentCallBack.closeClick();
                }
            }
        });
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while the input has focus only dismisses editing. The tap after that
                // selects the comment as reply target, so choosing a target takes an unfocused
                // input.
                if (commentET.hasFocus()) {
                    endEdit();
                } else {
                    // Sets the tapped row as reply target and drops any sub-comment target left
                    // from an earlier tap.
                    rootVO = comments.get(position);
                    replyname = null;
                    replyVO = null;
                    beginEdit();
                }
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readyCommitComment();
            }
        });
        // Keys the header's "last updated" time to this fragment.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadComments();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
                        header);
            }
        });
        // Needs a pull of 1.2 header heights, with 1.7 resistance, before a refresh starts. With
        // pull-to-refresh off, it fires on release rather than while dragging.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // Posted with a delay so the frame has been laid out before autoRefresh shows the header.
        // autoRefresh reaches loadComments through onRefreshBegin.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        // Starts a load straight away as well, so two requests can be in flight at first. Each
        // reply hides the HUD and ends the refresh.
        loadComments();
    }

    /**
     * Shows the HUD and asks for the question's comments. The callback always hides the HUD and
     * closes the refresh header, but it swaps the list only when objects is non-null and
     * non-empty.
     */
    private void loadComments(){
        if(question != null) {
            DDHudView.getInstance().show(getActivity());
            QuestionCommentVO.requestCommentsWithQuestion(question, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    mPtrFrame.refreshComplete();
                    if (objects != null && objects.size() > 0) {
                        comments.clear();
                        comments.addAll(objects);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Forces the input focusable before requesting focus, then toggles the soft keyboard. The hint
     * names the replied-to user when a sub-comment is the target.
     */
    private void beginEdit() {
        commentET.setFocusable(true);
        commentET.setFocusableInTouchMode(true);
        commentET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        if (replyVO != null) {
            commentET.setHint(String.format("回复%s", replyVO.getString("username")));
        } else {
            commentET.setHint("回复这条评论");
        }
    }

    /**
     * Hides the keyboard, drops all reply-target state and restores the default hint. Any post
     * after this is top-level until a new item is tapped.
     */
    private void endEdit() {
        commentET.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
        rootVO = null;
        replyVO = null;
        replyname = null;
        commentET.setHint("发表您的看法");
    }

    private void readyCommitComment(){
        // Posting needs a logged-in user and a question. Otherwise only the login toast appears.
        if(AVUser.getCurrentUser() != null && question != null){
            if(commentET.getText().length() > 0){
                DDHudView.getInstance().show(getActivity());
                // Taken before the async call and made final. The callback then uses the target as
                // it was at send time, even though rootVO may be changed or cleared by endEdit
                // while the request runs.
                final boolean topLevel = rootVO == null;
                // The reply name passed is the username stored on the replied-to sub-comment, or
                // null for a top-level comment or a reply to a top-level comment.
                QuestionCommentVO.replyQuestionComment(commentET.getText().toString(), question, AVUser.getCurrentUser(), GlobalObject.getNickName(AVUser.getCurrentUser()),
                        rootVO, replyVO, null == replyVO?null:replyVO.getString("username"), new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean done) {
                                DDHudView.getInstance().hide();
                                if(done){
                                    // Only top-level comments (rootVO null when sent) raise the
                                    // question's commentCount; replies leave it as it is. The count
                                    // is read from this client's copy of the question, incremented
                                    // and saved.
                                    if(topLevel){
                                        int count = question.getInt("commentCount");
                                        count++;
                                        question.put("commentCount", count);
                                        question.saveInBackground();
                                    }
                                    // On success the input is cleared and the list reloaded. On
                                    // failure the text and reply target stay, so the user can
                                    // press send again.
                                    endEdit();
                                    commentET.setText("");
                                    loadComments();
                                }else {
                                    Toast.makeText(getActivity(), "提交失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }else {
                Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows are read straight from the outer comments list. The adapter only renders positions and
     * holds no data of its own.
     */
    public class QuestionCommentAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        private LayoutInflater mInflater;
        public QuestionCommentAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call and fills name, time, avatar and nested replies
            // for comments[position].
            View viewItem = mInflater.inflate(R.layout.question_comment_list_item, null);
            TextView contentTV = (TextView)viewItem.findViewById(R.id.textView_content);
            contentTV.setText(comments.get(position).getString("content"));
            TextView usernameTV = (TextView)viewItem.findViewById(R.id.textView_username);
            // A missing user pointer shows the fallback name and the default avatar.
            AVUser commenter = comments.get(position).getAVUser("user");
            if(commenter != null){
                usernameTV.setText(GlobalObject.getNickName(commenter));
            }else {
                usernameTV.setText("未知用户");
            }
            TextView timeTV = (TextView)viewItem.findViewById(R.id.textView_time);
            timeTV.setText(String.format("%s", MyDateUtils.getDateStr(comments.get(position).getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));
            ImageView avatarIV = (ImageView)viewItem.findViewById(R.id.imageView_avartar);
            // Loads the remote avatar only when the commenter has an avatarUrl, with the default
            // image as placeholder. Otherwise it sets the bundled image directly.
            if(commenter != null && commenter.get("avatarUrl") != null) {
                Picasso.with(getActivity()).load(commenter.get("avatarUrl").toString()).placeholder(getResources().getDrawable(R.drawable.my_header_avartar)).into(avatarIV);
            }else {
                ContantUtil.getBitmapForImgResourseToIV(getActivity(), R.drawable.my_header_avartar, avatarIV);
            }
            LinearLayout subCommentLayout = (LinearLayout) viewItem.findViewById(R.id.view_subcomments);
            updateSubComments(position, subCommentLayout);
            return viewItem;
        }

        /**
         * Clears the container first, so a row never shows sub-comments twice. Then it adds one
         * TextView per entry in the comment's "comments" list, with the name(s) in the highlight
         * colour.
         */
        private void updateSubComments(final int position, LinearLayout subCommentLayout){
            subCommentLayout.removeAllViews();
            if(comments.get(position).getList("comments") != null){
                List<AVObject> subComments = comments.get(position).getList("comments");
                for(int i = 0; i < subComments.size(); i++){
                    final AVObject tempVO = subComments.get(i);
                    TextView remarkTV = new TextView(getActivity());
                    remarkTV.setTextColor(Color.parseColor("#212121"));
                    remarkTV.setBackgroundColor(Color.parseColor("#00e0e0e0"));
                    remarkTV.setTextSize(14);
                    ForegroundColorSpan colorSpanOrange = new ForegroundColorSpan(Color.parseColor("#FB6900"));
                    // Entries with a "reply" field render as "user回复target:content". Other entries
                    // render as "user:content".
                    if(tempVO.get("reply") != null){
                        String reply = String.format("%s回复%s:%s", tempVO.getString("username"), tempVO.getString("replyname"),tempVO.getString("content"));
                        SpannableStringBuilder styleFirstLine = new SpannableStringBuilder(reply);
                        // A new span object is used here because one span instance can sit on a
                        // Spannable only once; setting it again moves it. For username "ab" and
                        // replyname "cd", the spans cover 0–2 and 4–6 of "ab回复cd:…".
                        styleFirstLine.setSpan(new ForegroundColorSpan(Color.parseColor("#FB6900")),0,tempVO.getString("username").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // the two characters of "回复" separate the two names
                        styleFirstLine.setSpan(colorSpanOrange,2+tempVO.getString("username").length(),2+tempVO.getString("username").length() + tempVO.getString("replyname").length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        remarkTV.setText(styleFirstLine);
                    }else {
                        String reply = String.format("%s:%s", tempVO.getString("username"), tempVO.getString("content"));
                        SpannableStringBuilder styleFirstLine = new SpannableStringBuilder(reply);
                        styleFirstLine.setSpan(colorSpanOrange,0,tempVO.getString("username").length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        remarkTV.setText(styleFirstLine);
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(50, 10, 10, 10);
                    remarkTV.setLayoutParams(layoutParams);
                    // Same toggle as a row tap: the first tap ends editing if focused. Otherwise
                    // it targets this sub-comment inside the row's top-level comment.
                    remarkTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (commentET.hasFocus()) {
                                endEdit();
                            } else {
                                updateCommentInitData(position, tempVO);
                                beginEdit();
                            }
                        }
                    });
                    subCommentLayout.addView(remarkTV);
                }
            }
        }

        /**
         * Sets the top-level comment at position as root and the tapped sub-comment as reply
         * target, so beginEdit can show its username in the hint.
         */
        private void updateCommentInitData(int position, AVObject reply){
            rootVO = comments.get(position);
            replyVO = reply;
            replyname = replyVO.getString("username");
        }
    }

    interface QuestionCommentCallBack{
        void closeClick();
    }
}
