/*
 * Lists the current user's purchases that have not yet expired, and links to the points screen and
 * to a purchase screen. The list is loaded in onResume, so it is fetched on first display and
 * again each time the user comes back from either linked screen. loadMyPurchase queries the
 * "purchaserecord" class, stores the results in purchaseRecordVos and refreshes MypurchaseAdapter,
 * which builds its rows from that shared list.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPurchaseActivity extends BaseActivity {

    private TextView myJfTV;
    private Button purchaseBtn;
    private ListView mypurchaseListView;
    private MypurchaseAdapter adapter;

    /**
     * Backing data for MypurchaseAdapter; only the query callback in loadMyPurchase fills it.
     */
    private ArrayList<AVObject> purchaseRecordVos = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_my_activity);

        myJfTV = (TextView) findViewById(R.id.textView_myjf);
        mypurchaseListView = (ListView) findViewById(R.id.listview_my_purchase);
        purchaseBtn = (Button) findViewById(R.id.button_purchase);

        adapter = new MypurchaseAdapter(this);
        mypurchaseListView.setAdapter(adapter);

        myJfTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MyPurchaseActivity.this, MyJFActivity.class);
                MyPurchaseActivity.this.startActivity(intent);
            }
        });

        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyPurchaseActivity.this, SinglePurchaseActivity.class);
                // Both extras are set to "all" and passed to SinglePurchaseActivity under the keys
                // "type" and "productId".
                intent.putExtra("type","all");
                intent.putExtra("productId", "all");
                MyPurchaseActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here instead of in onCreate refreshes the list whenever the screen comes back
        // into view, e.g. after returning from the purchase screen.
        loadMyPurchase();
    }

    private void loadMyPurchase() {

        DDHudView.getInstance().show(this);

        // Matches records owned by the current user whose endDate is later than the current date,
        // so expired purchases are left out.
        AVQuery<AVObject> query = new AVQuery<AVObject>("purchaserecord");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereGreaterThan("endDate", MyDateUtils.getNowDate());
        // Including "product" fetches the linked product with each record; getView depends on this
        // when it reads the product title.
        query.include("product");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {

                // The hud is hidden whether or not the query succeeded, and the exception is not
                // inspected.
                DDHudView.getInstance().hide();

                // A null or empty result leaves the previously loaded list in place.
                if (list != null && list.size() > 0) {
                    purchaseRecordVos.clear();
                    purchaseRecordVos.addAll(list);

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    public class MypurchaseAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MypurchaseAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return purchaseRecordVos.size();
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

            // Each row is inflated anew, and the passed-in convertView is not reused.
            convertView = mInflater.inflate(R.layout.purchase_my_list_item, null);

            TextView titleTV = (TextView) convertView.findViewById(R.id.textView_title);
            TextView timeTV = (TextView) convertView.findViewById(R.id.textView_time);

            AVObject purchaseRecordVo = purchaseRecordVos.get(position);

            titleTV.setText(purchaseRecordVo.getAVObject("product").getString("title"));
            // endDate is formatted with the yyyy-MM-dd pattern and placed after the validity
            // label.
            timeTV.setText(String.format("有效期至:%s", MyDateUtils.getDateStr(purchaseRecordVo.getDate("endDate"), "yyyy-MM-dd")));

            return convertView;
        }
    }
}
