/*
 * Shows how many points the user follows under each of four follow types and opens the list for
 * one type on tap. Each time the screen returns to the foreground, onResume reloads the counts
 * from the local database through DBSurveyorManager.findMyFollowGroupBy and writes them into four
 * labels. Those labels are the only place the counts are kept: each row's click handler parses its
 * label back into a number. It opens FollowPointListActivity with the type key only when that
 * number is above zero, and shows a toast otherwise.
 */
package com.alnolio.icarus.alnolio.Moduel.Point;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.R;

import java.util.List;

import org.xutils.db.table.DbModel;

public class MyPointFollowActivity extends BaseActivity {
    /**
     * Tappable rows, one per follow type; each is paired with the count label of the same suffix.
     */
    private View zdjyView;
    private View jqjyView;
    private View yzwView;
    private View byzkView;
    /**
     * Count labels filled by loadMyFollowPoints and read back by the click handlers, so their text
     * must stay a plain integer.
     */
    private TextView zdjyTV;
    private TextView jqjyTV;
    private TextView yzwTV;
    private TextView byzkTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_my_follow_activity);
        this.zdjyView = findViewById(R.id.view_zdjy);
        this.jqjyView = findViewById(R.id.view_jqjy);
        this.yzwView = findViewById(R.id.view_yzw);
        this.byzkView = findViewById(R.id.view_byzk);

        this.zdjyTV = (TextView) findViewById(R.id.textView_zdjy);
        this.jqjyTV = (TextView) findViewById(R.id.textView_jqjy);
        this.yzwTV = (TextView) findViewById(R.id.textView_yzw);
        this.byzkTV = (TextView) findViewById(R.id.textView_byzk);

        // The four handlers differ only in which label they read and which type key they send.
        this.zdjyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after a load that set the label to "3", the tap opens the list; a label
                // of "0" shows the toast instead.
                if (Integer.parseInt(MyPointFollowActivity.this.zdjyTV.getText().toString()) > 0) {
                    Intent nav = new Intent(MyPointFollowActivity.this, FollowPointListActivity.class);
                    // The "data" extra carries the same key that is stored as followType in the
                    // local follow records, so the list screen can filter by it.
                    nav.putExtra("data", "zdjy");
                    startActivity(nav);
                } else {
                    Toast.makeText(MyPointFollowActivity.this,"暂无考点", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.jqjyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(MyPointFollowActivity.this.jqjyTV.getText().toString()) > 0) {
                    Intent nav = new Intent(MyPointFollowActivity.this, FollowPointListActivity.class);
                    nav.putExtra("data", "jqjy");
                    startActivity(nav);
                } else {
                    Toast.makeText(MyPointFollowActivity.this,"暂无考点", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.yzwView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(MyPointFollowActivity.this.yzwTV.getText().toString()) > 0) {
                    Intent nav = new Intent(MyPointFollowActivity.this, FollowPointListActivity.class);
                    nav.putExtra("data", "yzw");
                    startActivity(nav);
                } else {
                    Toast.makeText(MyPointFollowActivity.this,"暂无考点", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.byzkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(MyPointFollowActivity.this.byzkTV.getText().toString()) > 0) {
                    Intent nav = new Intent(MyPointFollowActivity.this, FollowPointListActivity.class);
                    nav.putExtra("data", "byzk");
                    startActivity(nav);
                } else {
                    Toast.makeText(MyPointFollowActivity.this,"暂无考点", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means follows added or removed on other screens
        // show up when the user comes back.
        loadMyFollowPoints();
    }


    private void loadMyFollowPoints() {
        // With no signed-in user, or with a null query result below, the labels are left with
        // whatever text they already had.
        if (AVUser.getCurrentUser() == null) return;
        //遍历
        List<DbModel> result = DBSurveyorManager.findMyFollowGroupBy();
        if (result == null) {
            return;
        }

        // Each row holds one followType and its count. A label whose type has no row in the result
        // shows 0.
        zdjyTV.setText("0");
        jqjyTV.setText("0");
        yzwTV.setText("0");
        byzkTV.setText("0");
        // A row whose followType matches none of the four keys is ignored; if two rows share a
        // type, the later one wins.
        for (int i = 0; i < result.size(); i++) {
            DbModel model = result.get(i);
            if (model.getDataMap().get("followType").toString().equals("zdjy")) {
                // The count is copied as text; formatting with "%s" yields the same string.
                this.zdjyTV.setText(String.format("%s",model.getDataMap().get("count").toString()));
            } else if (model.getDataMap().get("followType").toString().equals("jqjy")) {
                this.jqjyTV.setText(String.format("%s",model.getDataMap().get("count").toString()));
            } else if (model.getDataMap().get("followType").toString().equals("yzw")) {
                this.yzwTV.setText(String.format("%s",model.getDataMap().get("count").toString()));
            } else if (model.getDataMap().get("followType").toString().equals("byzk")) {
                this.byzkTV.setText(String.format("%s",model.getDataMap().get("count").toString()));
            }
        }
    }
}
