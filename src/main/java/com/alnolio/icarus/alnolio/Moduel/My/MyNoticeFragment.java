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

/**
 * Lists unread reply notices for the current user. The title passed to the constructor picks the
 * kind of notice. The two title literals must match exactly in getView, the click handler and
 * loadMyMessages. Any other title, or the no-arg constructor without arguments, leaves the list
 * empty and makes clicks do nothing. A fragment the system restores reads its title back from its
 * arguments in onCreate.
 */
public class MyNoticeFragment extends Fragment{
    private Context context;
    private ListView listView;
    private MyNoticeAdapter adapter;
    private ArrayList<AVObject> objs = new ArrayList<>();
    private String title;
    public MyNoticeFragment() {
        super();
    }
    public MyNoticeFragment(String _title,Context _context) {
        super();
        this.title = _title;
        this.context = _context;
        Bundle args = new Bundle();
        args.putString("title", _title);
        setArguments(args);
    }

    /**
     * Rows are read straight from objs and the row count follows objs.size(), so objs must only
     * change on the main thread and be followed by notifyDataSetChanged.
     */
    public class MyNoticeAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public MyNoticeAdapter(Context context) {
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
            View view = mInflater.inflate(R.layout.my_messsage_fragment_list_item,null);
            TextView txt1 = (TextView) view.findViewById(R.id.textView_message_title);
            TextView txt2 = (TextView) view.findViewById(R.id.textView_message_subtitle);
            if(title != null) {
                if (title.equals("考题通知")) {
                    // Question notices need a "question" pointer carrying a "content" string,
                    // which is passed through GlobalObject.decryptContent before display.
                    txt1.setText(String.format("考题：%s", GlobalObject.decryptContent(objs.get(position).getAVObject("question").getString("content"))));
                    txt2.setText(String.format("收到回复"));
                } else if (title.equals("广场通知")) {
                    // Null content is shown with the fixed placeholder label instead of the text
                    // "null".
                    txt1.setText(String.format("广场发表：%s", objs.get(position).getAVObject("message").getString("content") == null ? "【附件】" : objs.get(position).getAVObject("message").getString("content")));
                    txt2.setText(String.format("收到回复"));
                }
            }
            return view;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (title == null && getArguments() != null) {
            title = getArguments().getString("title");
            context = getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_notice_fragment,null);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        adapter = new MyNoticeAdapter(context);
        listView = (ListView)view.findViewById(R.id.listview_my_notice);
        listView.setAdapter(adapter);

        // Runs on every onCreateView, so returning to the fragment fetches the notices again.
        loadMyMessages();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(title != null) {
                    if(title.equals("考题通知")) {
                        Intent intent = new Intent(context, QuestionActivity.class);
                        // Written to the shared GlobalObject before startActivity. The new
                        // activity is only created afterwards, so the value is already set when it
                        // starts.
                        GlobalObject.getInstance().questionMode = "notice";
                        intent.putExtra("data", objs.get(position).getAVObject("question").getObjectId());
                        context.startActivity(intent);
                        AVObject obj = objs.get(position);
                        // The local object is flagged at once, so a second tap does not save
                        // again. The outcome of the background save is not checked.
                        if (!obj.getBoolean("hasRead")) {
                            obj.put("hasRead", true);
                            obj.saveInBackground();
                        }
                    }else if(title.equals("广场通知")){
                        DDHudView.getInstance().show(getActivity());
                        // The notice only points at the message, so the full message is fetched by
                        // id. Only the first result is opened; an empty or null result, or a screen
                        // left meanwhile, just hides the HUD.
                        MessageVO.requestMessagesWithObjectId(objs.get(position).getAVObject("message").getObjectId(), new RequestArrayInterface() {
                            @Override
                            public void done_array(List<AVObject> array) {
                                DDHudView.getInstance().hide();
                                if(array != null && array.size() > 0 && getActivity() != null){
                                    Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                                    intent.putExtra("data",array.get(0));
                                    getActivity().startActivity(intent);
                                }
                            }
                        });
                        // Marked read as soon as the lookup is sent, whether or not the message is
                        // found.
                        AVObject obj = objs.get(position);
                        if (!obj.getBoolean("hasRead")) {
                            obj.put("hasRead", true);
                            obj.saveInBackground();
                        }
                    }
                }
            }
        });
    }

    private void loadMyMessages() {
        if(title != null){
            if(title.equals("考题通知")){
                DDHudView.getInstance().show(context);
                QuestionCommentVO.requestMyUnReadComments(new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> array) {
                        DDHudView.getInstance().hide();
                        // Only a non-empty result replaces objs. On an empty or failed fetch the
                        // earlier rows stay and a toast is shown.
                        if(array != null && array.size() > 0){
                            objs.clear();
                            objs.addAll(array);
                            adapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(context,"暂无考题通知",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else if(title.equals("广场通知")){
                DDHudView.getInstance().show(context);
                MessageCommentVO.requestMyUnReadComments(new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> array) {
                        DDHudView.getInstance().hide();
                        if(array != null && array.size() > 0){
                            objs.clear();
                            objs.addAll(array);
                            adapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(context,"暂无广场通知",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
