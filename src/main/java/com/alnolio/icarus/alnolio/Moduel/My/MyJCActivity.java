/*
 * Shows the signed-in user's question corrections, stored as "questionwrong" records, in a list
 * that also gives each one's status. onCreate wires the adapter to the shared jcObjs list and then
 * starts one background query. The query callback refills that list and tells the adapter to
 * redraw. Each row shows the decrypted question text, the correction text and a status built from
 * the record's "accept" and "reply" fields.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.List;

public class MyJCActivity extends BaseActivity {

    /**
     * Rows come from this list, which both the query callback and the adapter read. It is only
     * replaced when the query returns at least one record.
     */
    private ArrayList<AVObject> jcObjs = new ArrayList<>();

    private ListView jcListView;
    private JCListAdapter adpter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_jc_activity);

        jcListView = (ListView) findViewById(R.id.listview_jc);

        adpter = new JCListAdapter(this);

        jcListView.setAdapter(adpter);

        loadMyJcs();
    }

    private void loadMyJcs(){

        DDHudView.getInstance().show(this);

        // The query asks for up to 1000 of the current user's records, keeping only those with a
        // question pointer, newest first. include("question") fetches the pointed-to question with
        // each record, so getView can read its "content" field directly.
        AVQuery<AVObject> query = new AVQuery<>("questionwrong");
        query.limit(1000);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereExists("question");
        query.include("question");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // The HUD is hidden on every outcome, errors included. An empty or failed result
                // leaves the list as it was and shows no message.
                DDHudView.getInstance().hide();
                if (list != null && list.size() > 0){
                    jcObjs.clear();
                    jcObjs.addAll(list);
                    adpter.notifyDataSetChanged();
                }
            }
        });

    }

    public class JCListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public JCListAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return jcObjs.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from jcObjs by position, so nothing relies on getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View view = mInflater.inflate(R.layout.my_jc_list_item, null);
            TextView questionTextView = (TextView) view.findViewById(R.id.textView_jc_question);
            questionTextView.setText(GlobalObject.decryptContent(jcObjs.get(position).getAVObject("question").getString("content")));
            TextView contentTextView = (TextView) view.findViewById(R.id.textView_jc_content);
            contentTextView.setText(jcObjs.get(position).getString("content"));
            TextView replyTextView = (TextView) view.findViewById(R.id.textView_jc_reply);
            // A missing "accept" value means still being processed. true means accepted, and false
            // shows the rejection with the reply appended. For example, the reply "重复" gives
            // "纠错未采纳，重复".
            if (jcObjs.get(position).get("accept") != null){
                if (jcObjs.get(position).getBoolean("accept")){
                    replyTextView.setText("纠错被采纳");
                }else{
                    replyTextView.setText(String.format("纠错未采纳，%s",jcObjs.get(position).getString("reply")));
                }
            }else{
                replyTextView.setText("正在处理中");
            }
            return view;
        }
    }

}
