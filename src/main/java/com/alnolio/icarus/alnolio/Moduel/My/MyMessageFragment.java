/*
 * Shows one of three lists of the user's content, chosen by the page title: question comments,
 * square posts or square comments. A tap opens the related screen. The title comes from the
 * constructor and is also put in the arguments, so onCreate can restore it after the system
 * recreates the fragment. onCreateView runs initUI, which builds the adapter, starts the matching
 * request and sets the tap listener. The request callback refills the shared objs list. getView
 * and gotoActivity then branch on the same title, so a row's position maps directly to the tapped
 * record.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageDetailActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.MessageCommentVO;
import com.alnolio.icarus.alnolio.Request.Request.MessageVO;
import com.alnolio.icarus.alnolio.Request.Request.QuestionCommentVO;

import java.util.ArrayList;
import java.util.List;

public class MyMessageFragment extends Fragment {

    /**
     * This is either the constructor's context or, after a restore, the hosting activity. The
     * adapter's inflater, the HUD and the toasts all use it.
     */
    private Context context;
    private ListView listView;
    private MyMessageAdapter adapter;
    /**
     * The request callbacks, the adapter and the tap handler all share this list, so a tapped
     * position indexes it directly.
     */
    private ArrayList<AVObject> objs = new ArrayList<>();
    private String title;

    /**
     * With this constructor and no arguments, title and context stay null, so loading, row text and
     * tap handling all skip their work. A fragment the system restores reads its title back from
     * its arguments in onCreate.
     */
    public MyMessageFragment(){

    }

    /**
     * The title is also written into the arguments so a restored instance can get it back in
     * onCreate.
     */
    public MyMessageFragment(String title , Context context){
        this.title = title;
        this.context = context;
        Bundle args = new Bundle();
        args.putString("title", title);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only runs when the title is missing, that is, after recreation through the
        // no-argument constructor. The context then comes from the hosting activity.
        if (title == null && getArguments() != null) {
            title = getArguments().getString("title");
            context = getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_message_fragment, null);
        initUI(view);
        return view;
    }

    private void initUI(View view){

        // The adapter exists before the request starts, so the callback's notifyDataSetChanged has
        // a target. Loading runs again each time the view is created, for instance when the pager
        // rebuilds this page.
        adapter = new MyMessageAdapter(context);
        listView = (ListView) view.findViewById(R.id.listview_my_message);
        listView.setAdapter(adapter);
        loadMyMessages();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoActivity(position);
            }
        });

    }

    private void gotoActivity(int position){

        // Without a title, taps do nothing.
        if (this.title != null){
            if (this.title.equals("考题评论")){
                // the comment's question may have been removed
                if (objs.get(position).getAVObject("question") == null){
                    return;
                }
                Intent intent = new Intent(getActivity(), QuestionActivity.class);
                // The shared questionMode is set before the question screen starts, and only the
                // question's objectId is passed to it.
                GlobalObject.getInstance().questionMode = "notice";
                intent.putExtra("data",objs.get(position).getAVObject("question").getObjectId());
                getActivity().startActivity(intent);
            }else if(this.title.equals("广场发表")){
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                // The tapped post record itself is passed as the "data" extra.
                intent.putExtra("data",objs.get(position));
                getActivity().startActivity(intent);
            }else if(this.title.equals("广场评论")){
                DDHudView.getInstance().show(getActivity());
                // For a comment row, the commented message is fetched again by the objectId of the
                // row's "message" pointer. The first result is what gets opened.
                MessageVO.requestMessagesWithObjectId(objs.get(position).getAVObject("message").getObjectId(), new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> avObjects) {
                        DDHudView.getInstance().hide();
                        // If nothing comes back, or the screen was left meanwhile, nothing opens. The
                        // HUD is still hidden.
                        if (avObjects != null && avObjects.size() > 0 && getActivity() != null){
                            Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                            intent.putExtra("data",avObjects.get(0));
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

    }

    private void loadMyMessages(){
        // Each branch shows the HUD, sends one request and hides the HUD in the callback. A
        // non-empty result replaces objs. A null or empty one shows a short toast saying there is
        // nothing yet and keeps the current rows.
        if (this.title != null){
            if (this.title.equals("考题评论")){
                DDHudView.getInstance().show(this.context);
                QuestionCommentVO.requestMyQuestionComments(new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> avObjects) {
                        DDHudView.getInstance().hide();
                        if (avObjects != null && avObjects.size() > 0){
                            objs.clear();
                            objs.addAll(avObjects);
                            adapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(context,"暂无考题评论",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else if(this.title.equals("广场发表")){
                DDHudView.getInstance().show(this.context);
                MessageVO.requestMyMessages(new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> avObjects) {
                        DDHudView.getInstance().hide();
                        if (avObjects != null && avObjects.size() > 0){
                            objs.clear();
                            objs.addAll(avObjects);
                            adapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(context,"暂无广场发表",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else if(this.title.equals("广场评论")){
                DDHudView.getInstance().show(this.context);
                MessageCommentVO.requestMyMessageComments(new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> avObjects) {
                        DDHudView.getInstance().hide();
                        if (avObjects != null && avObjects.size() > 0){
                            objs.clear();
                            objs.addAll(avObjects);
                            adapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(context,"暂无广场评论",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Only the superclass runs here, so coming back to the screen does not reload the list.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public class MyMessageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyMessageAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return objs.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused.
            View view = mInflater.inflate(R.layout.my_messsage_fragment_list_item, null);

            TextView title = (TextView) view.findViewById(R.id.textView_message_title);
            TextView subTitle = (TextView) view.findViewById(R.id.textView_message_subtitle);

            // In question comments, a row whose question is gone keeps both texts as the layout
            // leaves them. Square posts set only the main line, leaving the subtitle alone.
            if (MyMessageFragment.this.title != null){
                if (MyMessageFragment.this.title.equals("考题评论")){
                    if (objs.get(position).getAVObject("question") != null){
                        title.setText(String.format("考题：%s",GlobalObject.decryptContent(objs.get(position).getAVObject("question").getString("content"))));
                        subTitle.setText(String.format("发表：%s",objs.get(position).getString("content")));
                    }
                }else if(MyMessageFragment.this.title.equals("广场发表")){
                    // A post with no text shows a placeholder, so null content gives "广场发表：【附件】".
                    title.setText(String.format("广场发表：%s",objs.get(position).getString("content") == null ? "【附件】" : objs.get(position).getString("content")));
                }else if(MyMessageFragment.this.title.equals("广场评论")){
                    // Here the main line shows the parent message's text, with the same
                    // placeholder when that text is null, and the subtitle shows the comment
                    // itself.
                    title.setText(String.format("广场：%s",objs.get(position).getAVObject("message").getString("content") == null ? "【附件】" : objs.get(position).getAVObject("message").getString("content")));
                    subTitle.setText(String.format("评论：%s",objs.get(position).getString("content")));
                }
            }

            return view;
        }
    }

}
