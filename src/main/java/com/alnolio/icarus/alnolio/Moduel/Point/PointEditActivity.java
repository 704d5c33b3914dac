/*
 * Lets the user edit the content text of the point passed in the "data" extra and save it back to
 * the cloud. The save runs through saveInBackground. Its callback closes the screen on success and
 * shows a failure toast otherwise, leaving the user on the screen.
 */
package com.alnolio.icarus.alnolio.Moduel.Point;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.R;

public class PointEditActivity extends BaseActivity {
    private EditText contentEV;
    private TextView commitTV;
    private AVObject point;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_edit_activity);
        this.contentEV = (EditText) findViewById(R.id.editText_content);
        this.commitTV = (TextView) findViewById(R.id.textView_commit);
        this.point = (AVObject) getIntent().getParcelableExtra("data");
        // Without a point the screen cannot edit anything, so it shows an error toast and
        // finishes.
        if (this.point != null) {
            this.contentEV.setText(this.point.get("content").toString());
        } else {
            Toast.makeText(PointEditActivity.this, "数据有误", Toast.LENGTH_SHORT).show();
            finish();
        }
        commitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is still attached when the activity is finishing, so the handler
                // checks the point again.
                if (point != null) {
                    // The field is changed on the local object before the save, so it keeps the
                    // edited text even if the save fails.
                    point.put("content", contentEV.getText().toString());
                    point.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // A null exception signals that the save succeeded.
                            if (e == null) {
                                Toast.makeText(PointEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(PointEditActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
