/*
 * Shows a pull-to-refresh list of discussion messages. The list is fetched through
 * MessageVO.requestMessages. A button opens message creation, or the login screen when no user is
 * signed in, and tapping a row opens its detail screen. The messages list is shared: loadMessages
 * fills it, while the adapter and the row-click handler read it by position. The first fetch
 * starts in onCreate, onCreateView builds the views, and each pull repeats the same load, whose
 * callback replaces the list and notifies the adapter.
 */
package com.alnolio.icarus.alnolio.Moduel.Message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.MessageVO;
import com.alnolio.icarus.alnolio.Util.ContantUtil;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论fragment
 */
public class MessageListFragment extends Fragment {

    // message集合
    private ArrayList<AVObject> messages = new ArrayList<>();
    /**
     * Created in initUI and notified from the loadMessages callback each time messages is
     * refilled.
     */
    private MessageListAdapter adpter;
    // 创建
    private ImageView createIV;
    // 刷新控件
    private PtrClassicFrameLayout mPtrFrame;
    private ListView messageListView;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first fetch starts once per fragment creation. Later fetches come only from
        // pull-to-refresh.
        loadMessages();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent. initUI then binds the create button, the refresh frame and
        // the list from this view.
        View view = inflater.inflate(R.layout.message_list_fragment, null);
        initUI(view);
        return view;
    }


    private void initUI(View view) {
        // 创建
        createIV = (ImageView) view.findViewById(R.id.imageview_message_create);
        createIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 未登录时跳转登录
                if (AVUser.getCurrentUser() != null) {
                    Intent intent = new Intent(getActivity(), MessageCreateActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });

        // 刷新
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.header_list_view_frame_message);
        // Ties the last-updated time shown in the pull header to this fragment.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reruns the full load, including the HUD, through the same path as the
                // first load.
                loadMessages();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the list content is scrolled to its top, so pulling
                // down mid-list scrolls instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });
        // With resistance 1.7 the header moves slower than the finger. Refresh triggers once the
        // header is pulled to 1.2 times its height. The frame takes 200 ms to spring back and 1000
        // ms to close the header after refreshing.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts on release past the threshold rather than
        // as soon as the threshold is reached, and the header stays visible while loading.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        messageListView = (ListView) view.findViewById(R.id.listview_message);
        adpter = new MessageListAdapter(getActivity());
        messageListView.setAdapter(adpter);
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 跳到话题详情

                Intent intent = new Intent(getActivity(),
                        MessageDetailActivity.class);
                // Row i maps straight to messages.get(i) because the adapter has no header rows.
                // The tapped AVObject travels under the "data" extra.
                intent.putExtra("data", messages.get(i));
                getActivity().startActivity(intent);

            }
        });

    }

    private void loadMessages() {
        // The HUD is shown on every load and hidden at the top of the callback.
        DDHudView.getInstance().show(getActivity());
        // 加载列表
        MessageVO.requestMessages(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> list) {
                DDHudView.getInstance().hide();
                // 刷新完成
                mPtrFrame.refreshComplete();

                // A null or empty result leaves the previous messages on screen. Only a non-empty
                // result replaces the whole list.
                if ((list != null) && (list.size() > 0)) {
                    messages.clear();
                    messages.addAll(list);
                    adpter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * An inner class, so it reads the fragment's messages and getActivity() directly. The row
     * count always equals messages.size().
     */
    public class MessageListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MessageListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return messages.size();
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

            // Each call inflates a new row, so every field below is set from scratch for position
            // i.
            View itemView = mInflater.inflate(R.layout.message_list_item, null);

            // content
            TextView tv = (TextView) itemView.findViewById(R.id.textView_content);
            tv.setText(messages.get(i).getString("content"));

            // 用户名
            TextView usernameTV = (TextView) itemView.findViewById(R.id.textView_username);
            // When the message has no user, the name falls back to the unknown-user text and the
            // avatar to the default drawable below.
            final AVUser avUser=messages.get(i).getAVUser("user");
            if(avUser!=null){
                usernameTV.setText(GlobalObject.getNickName(avUser));
            }else{
                usernameTV.setText("未知用户");
            }

            // time
            tv = (TextView) itemView.findViewById(R.id.textView_time);
            // createdAt is formatted by MyDateUtils with the pattern yyyy-MM-dd HH:mm:ss.
            tv.setText(String.format("%s",
                    MyDateUtils.getDateStr(messages.get(i).getCreatedAt(),
                            "yyyy-MM-dd HH:mm:ss")));

            // 用户头像:
            ImageView iv = (ImageView) itemView.findViewById(R.id.imageView_avartar);
            // The avatar loads through Picasso from the user's avatarUrl field. Otherwise the
            // default drawable is set, and any exception there is swallowed so the row is still
            // returned.
            if(avUser!=null && avUser.get("avatarUrl")!=null){
                Picasso.with(getActivity())
                        .load(avUser.get("avatarUrl").toString())
                        .into(iv);
            }else {
                try {
                    ContantUtil.getBitmapForImgResourseToIV(getActivity(),R.drawable.my_header_avartar,iv);
                }catch (Exception e){};
            }

            // 图片
            LinearLayout imagesLayout = (LinearLayout) itemView.findViewById(R.id.view_images);

            // images
            if ((messages.get(i).getList("images") != null) && (messages.get(i).getList("images").size() > 0)) {
                // The strip is shown only when there is at least one image. LayoutParams sizes are
                // in pixels, so the strip is 160 px tall.
                imagesLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        160));
                List<AVFile> imageArray = messages.get(i).getList(
                        "images");
                // The index picks the slot: 0 to imageView_i1 through 3 to imageView_i4. The
                // default branch ignores the rest, so a message with 6 images shows only the first
                // 4.
                for (int j = 0; j < imageArray.size(); j++) {
                    switch (j) {
                        case 0: {
                            ImageView iiv = (ImageView) imagesLayout.findViewById(R.id.imageView_i1);
                            Picasso.with(getActivity())
                                    .load(imageArray.get(j).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(iiv);
                            break;
                        }

                        case 1: {
                            ImageView iiv = (ImageView) imagesLayout.findViewById(R.id.imageView_i2);
                            Picasso.with(getActivity())
                                    .load(imageArray.get(j).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(iiv);
                            break;
                        }

                        case 2: {
                            ImageView iiv = (ImageView) imagesLayout.findViewById(R.id.imageView_i3);
                            Picasso.with(getActivity())
                                    .load(imageArray.get(j).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(iiv);
                            break;
                        }

                        case 3: {
                            ImageView iiv = (ImageView) imagesLayout.findViewById(R.id.imageView_i4);
                            Picasso.with(getActivity())
                                    .load(imageArray.get(j).getUrl())
                                    .placeholder(getResources().getDrawable(R.drawable.image_default))
                                    .into(iiv);
                            break;
                        }

                        default:
                            break;
                    }
                }
            } else {
                // A height of 0 collapses the image strip for text-only messages.
                imagesLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0));
            }

            // 考点或题目名称
            TextView titleTV = (TextView) itemView.findViewById(R.id.textView_relevant);
            // The underline flag is added to the paint's own flags, so anti-aliasing and the rest
            // stay set.
            titleTV.getPaint().setFlags(titleTV.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // A linked question takes precedence over a linked point, so when both are set only
            // the question is shown. Its content passes through GlobalObject.decryptContent before
            // display.
            if (messages.get(i).getAVObject("question") != null) {
                // 题目
                titleTV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                titleTV.setText(String.format("关联题目:%s", GlobalObject
                        .decryptContent(messages.get(i).getAVObject("question")
                                .getString("content"))));


            } else if (messages.get(i).getAVObject("point") != null) {
                // 考点
                titleTV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                titleTV.setText(String.format("关联考点:%s",
                        messages.get(i).getAVObject("point").getString("title")));

            } else {
                // With neither link set, the relevance line is collapsed to zero height.
                titleTV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0));
            }

            return itemView;
        }
    }


}
