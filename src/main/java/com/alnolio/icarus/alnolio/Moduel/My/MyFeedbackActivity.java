/*
 * Lists the feedback entries returned by MessageVO.requestFeedbacks, with pull-to-refresh, and
 * lets the user mark an entry as read by tapping it. The feedbacks list is the shared state:
 * loadFeedbacks replaces its contents, the inner adapter draws rows from it by position, and the
 * item click handler changes and saves entries in it. A button leads to the feedback form when a
 * user is signed in and to the login screen otherwise.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.MessageVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class MyFeedbackActivity extends BaseActivity {

    private ListView feedbackListView;
    private FeedbackListAdapter adpter;
    private Button createBtn;
    private PtrClassicFrameLayout mPtrFrame;

    /**
     * Backs the adapter; a list view position indexes straight into it.
     */
    private ArrayList<AVObject> feedbacks = new ArrayList<>();

    /**
     * Only calls the superclass, so coming back to this screen does not reload; new data comes
     * from onCreate or a pull-to-refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_feedback_activity);

        this.createBtn = (Button)findViewById(R.id.button_create_feedback);
        this.createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked at tap time, so after signing in on the login screen and coming back,
                // the next tap reaches the form.
                if (AVUser.getCurrentUser() != null) {
                    Intent rt = new Intent(MyFeedbackActivity.this, FeedbackCreateActivity.class);
                    startActivity(rt);
                } else {
                    Intent rt = new Intent(MyFeedbackActivity.this, LoginActivity.class);
                    startActivity(rt);
                }
            }
        });

        this.mPtrFrame = (PtrClassicFrameLayout)findViewById(R.id.header_list_view_frame_feedback);
        this.mPtrFrame.setLastUpdateTimeRelateObject(this);
        // A pull starts loadFeedbacks, and a pull is allowed only when the list content is
        // scrolled to its top.
        this.mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                loadFeedbacks();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Sets the drag resistance, the pull distance needed to refresh as a multiple of the
        // header height, and the close animation times in milliseconds. With pull-to-refresh off,
        // refresh starts on release; the header stays visible while loading.
        this.mPtrFrame.setResistance(1.7f);
        this.mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        this.mPtrFrame.setDurationToClose(200);
        this.mPtrFrame.setDurationToCloseHeader(1000);
        this.mPtrFrame.setPullToRefresh(false);
        this.mPtrFrame.setKeepHeaderWhenRefresh(true);

        this.feedbackListView = (ListView)findViewById(R.id.listview_feedback);
        this.adpter = new FeedbackListAdapter(this);
        this.feedbackListView.setAdapter(this.adpter);
        this.feedbackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only unread entries are changed; tapping an entry already read does nothing.
                if (!feedbacks.get(i).getBoolean("hasRead")) {
                    // The flag is set locally before saving, but the row is only redrawn after the
                    // save succeeds; a failed save clears it again so a later tap retries.
                    feedbacks.get(i).put("hasRead", true);
                    feedbacks.get(i).saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                Toast.makeText(MyFeedbackActivity.this, "标为已读", Toast.LENGTH_SHORT).show();
                                adpter.notifyDataSetChanged();
                            } else {
                                feedbacks.get(i).put("hasRead", false);
                            }
                        }
                    });
                }
            }
        });

        this.loadFeedbacks();
    }

    /**
     * Every callback hides the HUD and closes the refresh header. The list is replaced only when
     * the result is non-null and non-empty, so an empty or null result keeps the rows already
     * shown.
     */
    private void loadFeedbacks() {
        DDHudView.getInstance().show(this);
        MessageVO.requestFeedbacks(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                DDHudView.getInstance().hide();
                mPtrFrame.refreshComplete();

                if (objects != null && objects.size() > 0) {
                    feedbacks.clear();
                    feedbacks.addAll(objects);
                    adpter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Draws rows straight from feedbacks. getItem returns null, so rows are read from the list by
     * position.
     */
    public class FeedbackListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public FeedbackListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return feedbacks.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a fresh row, so nothing carries over from an earlier row, and
            // image slots not filled below keep the layout's defaults.
            View v = this.mInflater.inflate(R.layout.my_feedback_list_item, null);

            TextView contentTV = (TextView)v.findViewById(R.id.textView_content);
            contentTV.setText(feedbacks.get(i).getString("content"));

            TextView usernameTV = (TextView)v.findViewById(R.id.textView_username);
            // Without a platform value the row shows the unknown-device text.
            if (feedbacks.get(i).getString("platform") != null) {
                usernameTV.setText(String.format("反馈在%s设备", feedbacks.get(i).getString("platform")));
            } else {
                usernameTV.setText("反馈在未知用户设备");
            }

            TextView timeTV = (TextView)v.findViewById(R.id.textView_time);
            timeTV.setText(String.format("%s", MyDateUtils.getDateStr(feedbacks.get(i).getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));

            ImageView imgIV = (ImageView)v.findViewById(R.id.imageView_avartar);

            // 没有头像时只显示占位图
            Object avatarValue = AVUser.getCurrentUser() != null ? AVUser.getCurrentUser().get("avatarUrl") : null;
            String avatarUrl = avatarValue != null ? avatarValue.toString() : null;
            Picasso.with(MyFeedbackActivity.this).load(avatarUrl)
                    .placeholder(getResources().getDrawable(R.drawable.my_header_avartar))
                    .into(imgIV);

            LinearLayout lc = (LinearLayout)v.findViewById(R.id.view_images);
            // With images, the strip is 160 px high and the first four images go to their own
            // slots, in order; a fifth or later image matches no case and is not shown. Without
            // images the strip height is 0, which hides it.
            if (feedbacks.get(i).getList("images") != null && feedbacks.get(i).getList("images").size() > 0) {
                lc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 160));
                List<AVFile> imgs = feedbacks.get(i).getList("images");

                for (int h = 0; h < imgs.size(); h++) {
                    switch (h) {
                        case 0: {
                            ImageView im = (ImageView)lc.findViewById(R.id.imageView_i1);
                            Picasso.with(MyFeedbackActivity.this).load(imgs.get(h).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(im);
                            break;
                        }
                        case 1: {
                            ImageView im = (ImageView)lc.findViewById(R.id.imageView_i2);
                            Picasso.with(MyFeedbackActivity.this).load(imgs.get(h).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(im);
                            break;
                        }
                        case 2: {
                            ImageView im = (ImageView)lc.findViewById(R.id.imageView_i3);
                            Picasso.with(MyFeedbackActivity.this).load(imgs.get(h).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(im);
                            break;
                        }
                        case 3: {
                            ImageView im = (ImageView)lc.findViewById(R.id.imageView_i4);
                            Picasso.with(MyFeedbackActivity.this).load(imgs.get(h).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(im);
                            break;
                        }
                    }
                }
            } else {
                lc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0));
            }

            TextView replyTV = (TextView)v.findViewById(R.id.textView_reply);

            // Reply text appears only when a reply exists. Its background uses one color when
            // hasRead is true and another when it is false, which is how a tapped entry changes
            // after notifyDataSetChanged.
            if (feedbacks.get(i).getString("reply") != null) {
                replyTV.setText(String.format("回复:%s", feedbacks.get(i).getString("reply")));

                if (feedbacks.get(i).getBoolean("hasRead")) {
                    replyTV.setBackgroundColor(Color.parseColor("#e0e0e0"));
                } else {
                    replyTV.setBackgroundColor(Color.parseColor("#FB6900"));
                }
            } else {
                // Clears the text for entries without a reply, and the background keeps the layout
                // default.
                replyTV.setText("");
            }

            return v;
        }
    }
}
