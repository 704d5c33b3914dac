/*
 * Shows the current user's points history and points total. onCreate binds the views, attaches
 * JfAdapter to the list and calls loadMyJF. loadMyJF starts two background requests through JFVO:
 * one fills jfVos and refreshes the adapter, the other writes the total into the sum label. The
 * adapter reads jfVos directly, so the list changes only when that shared field is refilled and
 * notifyDataSetChanged is called. Tapping the info label opens a web page whose address comes from
 * the global app config.
 */
package com.alnolio.icarus.alnolio.Moduel.Purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestIntInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;

import java.util.ArrayList;
import java.util.List;

public class MyJFActivity extends BaseActivity{
    private TextView jfInfoTV,jfSumTV;
    private ListView jfListView;
    private JfAdapter adapter;

    /**
     * Backing data for JfAdapter; each entry is a points record whose fields getView reads by
     * name.
     */
    private ArrayList<AVObject> jfVos = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_myjf_activity);

        jfInfoTV = (TextView) findViewById(R.id.textView_jfinfo);
        jfSumTV = (TextView) findViewById(R.id.textView_sum);
        jfListView = (ListView) findViewById(R.id.listview_jf);

        adapter = new JfAdapter(this);
        jfListView.setAdapter(adapter);

        jfInfoTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MyJFActivity.this, HomeWebActivity.class);
                // The instruction page address is read from the shared app config under the
                // "jfintructionurl" key and passed as the "url" extra.
                intent.putExtra("url", GlobalObject.getInstance().appConfig.get("jfintructionurl").toString());
                startActivity(intent);
            }
        });

        loadMyJF();
    }

    /**
     * The two requests start one after the other without waiting on each other. The progress hud
     * is shown here and hidden only by the list callback, so the total may arrive before or after
     * the list.
     */
    private void loadMyJF() {

        DDHudView.getInstance().show(this);

        JFVO.requestMyJFList(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> list) {

                DDHudView.getInstance().hide();

                // A null or empty result keeps whatever jfVos already holds, so an earlier list is
                // not cleared.
                if (list != null && list.size() > 0) {

                    jfVos.clear();
                    jfVos.addAll(list);

                    adapter.notifyDataSetChanged();
                }
            }
        });

        JFVO.requestMyAllJF(new RequestIntInterface() {
            @Override
            public void done_int(int count) {
                // Puts the count into the total label, e.g. a count of 120 gives "总积分:120".
                jfSumTV.setText(String.format("总积分:%d",count));
            }
        });
    }


    /**
     * Row adapter over the outer jfVos list: the row count follows its size, and each item id is
     * just its position.
     */
    public class JfAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public JfAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return jfVos.size();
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

            // A new row is inflated on every call, so convertView is not reused and no view holder
            // is kept.
            convertView = mInflater.inflate(R.layout.purchase_myjf_list_item, null);

            TextView titleTV = (TextView) convertView.findViewById(R.id.textView_title);
            TextView timeTV = (TextView) convertView.findViewById(R.id.textView_time);
            TextView jfCountTV = (TextView) convertView.findViewById(R.id.textView_jfcount);

            AVObject jfvo = jfVos.get(position);

            timeTV.setText(jfvo.getString("dateStr"));
            // The sign depends on whether "plusOrminus" ends with "minus": a record with "minus"
            // and a jCount of 5 shows "-5", and any other value with a jCount of 5 shows "+5".
            jfCountTV.setText(String.format("%s%d",jfvo.getString("plusOrminus").endsWith("minus") ? "-" : "+",jfvo.getInt("jCount")));

            // Each listed jfType maps to a fixed title; a type not listed here leaves the title as
            // the inflated layout set it.
            if (jfvo.getString("jfType").equals("jf_checkin")) {
                titleTV.setText("签到获得积分");
            }
            else if (jfvo.getString("jfType").equals("jf_share")) {
                titleTV.setText("分享获得积分");
            }
            else if (jfvo.getString("jfType").equals("jf_purchase")) {
                titleTV.setText("购买商品扣除积分");
            }
            else if (jfvo.getString("jfType").equals("jf_messagecreate")) {
                titleTV.setText("广场发表获得积分");
            }
            else if (jfvo.getString("jfType").equals("jf_messagereply")) {
                titleTV.setText("广场回复获得积分");
            }
            else if (jfvo.getString("jfType").equals("jf_jiucuo")) {
                titleTV.setText("试题纠错获得积分");
            }
            else if (jfvo.getString("jfType").equals("jf_extra")) {
                titleTV.setText("额外积分奖励");
            }

            return convertView;
        }
    }
}
