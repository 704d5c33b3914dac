/*
 * Lets the user write feedback text, attach images picked from the gallery, and save it all as a
 * "feedback" AVObject. Each picked image is compressed in onActivityResult and appended to images.
 * The grid adapter renders that list with a trailing add cell and per-image delete buttons, and
 * offers no add cell once four are held. On send, readyCommit wraps each file as an AVFile and
 * uploads the files before saving the record. A HUD covers the upload, a toast reports the
 * outcome, and the screen closes only on success.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.nanchen.compresshelper.CompressHelper;
import com.nanchen.compresshelper.FileUtil;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 意见反馈创建
 */
public class FeedbackCreateActivity extends BaseActivity {

    private GridView imageGridView;
    private FeedbackImageAdapter adapter;
    private EditText contentEV;
    private TextView sendTV;
    /**
     * Compressed local copies of the picked images, in pick order. The grid adapter and
     * readyCommit both read this list.
     */
    private ArrayList<File> images = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_feedback_create_activity);

        sendTV = (TextView) findViewById(R.id.textView_commit);
        contentEV = (EditText) findViewById(R.id.editText_content);
        imageGridView = (GridView) findViewById(R.id.gridview_images);
        adapter = new FeedbackImageAdapter(this);
        imageGridView.setAdapter(adapter);

        sendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readyCommit();
            }
        });

    }


    /**
     * 提交反馈
     */
    private void readyCommit() {

        // If the text is empty and no image is attached, the tap does nothing and shows no
        // message.
        if ((contentEV.getText().length() > 0) || (images.size() > 0)) {
            final AVObject tempVo = new AVObject("feedback");
            // The record carries the current user, optional content, the platform "android", and
            // the images once they are uploaded.
            tempVo.put("user", AVUser.getCurrentUser());
            // content
            if (contentEV.getText().length() > 0) {
                tempVo.put("content", contentEV.getText().toString());
            }
            // platform
            tempVo.put("platform", "android");
            // images
            final ArrayList<AVFile> files = new ArrayList<>();
            // Every file is uploaded under the name "status.png" whatever its source. A file that
            // fails to wrap stops the send with the failure toast, so no feedback goes out with
            // fewer images than were picked.
            for (int i = 0; i < images.size(); i++) {
                try {
                    files.add(AVFile.withAbsoluteLocalPath("status.png", images.get(i).getAbsolutePath()));
                } catch (Exception e) {
                    Toast.makeText(FeedbackCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The HUD is shown only after every file has been wrapped, so the early return above
            // leaves no HUD to hide.
            DDHudView.getInstance().show(this);
            // 提交反馈
            if (files.size() > 0) {
                try {
                    // Files upload first, and "images" is put on the record only after the upload
                    // succeeds, so a saved record refers to uploaded files. Each failure path
                    // hides the HUD and shows the same retry toast, leaving the screen open.
                    AVObject.saveFileBeforeSave(files, false, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                tempVo.put("images", files);
                                tempVo.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        DDHudView.getInstance().hide();
                                        if (e == null) {
                                            Toast.makeText(FeedbackCreateActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                            // The activity closes only after the record has saved.
                                            finish();
                                        } else {
                                            Toast.makeText(FeedbackCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                DDHudView.getInstance().hide();
                                Toast.makeText(FeedbackCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {

                    DDHudView.getInstance().hide();
                    Toast.makeText(FeedbackCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Feedback with no images is saved in a single step.
                tempVo.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        DDHudView.getInstance().hide();
                        if (e == null) {
                            Toast.makeText(FeedbackCreateActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(FeedbackCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    public String getPath(Uri uri) {
        // Reads the "_data" column of the first row the content resolver returns for this Uri. The
        // cursor is closed in finally whether or not the read succeeds.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("_data"));
        } finally {
            cursor.close();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any gallery result that carries data is handled; resultCode itself is not checked. A
        // failure while copying or compressing drops that pick with a toast.
        if (requestCode == PHOTO_REQUEST_GALLERY && data != null) {
            try {
                /**
                 * 压缩图片
                 */
                // Uri => File;
                File oldFile = FileUtil.getTempFile(this, data.getData());
                File compressPhoto = CompressHelper.getDefault(getApplicationContext())
                        .compressToFile(oldFile);

                images.add(compressPhoto);
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                Toast.makeText(FeedbackCreateActivity.this, "图片读取失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }

        // Called for every result, so other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code that pairs the gallery launch in the adapter with the check in
     * onActivityResult.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;

    private class FeedbackImageAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private Context myContext;

        public FeedbackImageAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            myContext = context;
        }

        @Override
        public int getCount() {
            // One extra add cell follows the images until four are held. For example, 0 images
            // give 1 cell, 3 give 4 cells, and 4 give 4 cells with no add cell.
            return (images.size() == 4) ? images.size() : (images.size() + 1);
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
        public View getView(final int i, View view, ViewGroup viewGroup) {

            View itemView = layoutInflater.inflate(R.layout.message_create_grid_item, null);
            ImageView iv = (ImageView) itemView.findViewById(R.id.imageView_content);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the trailing add cell, where the position equals images.size(), opens
                    // the picker. Taps on filled cells do nothing.
                    if (i == images.size()) {
                        // 使用系统相册
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setType("image/*");
                        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                    }
                }
            });

            ImageView deleteIV = (ImageView) itemView.findViewById(R.id.imageView_delete);
            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured when this cell was built.
                    // notifyDataSetChanged rebuilds every cell, so positions line up with the list
                    // again.
                    images.remove(i);
                    adapter.notifyDataSetChanged();
                }
            });

            if ((i < images.size()) && (images.get(i) != null)) {
                // 实心
                iv.setImageBitmap(BitmapFactory.decodeFile(
                        (images.get(i)).getAbsolutePath()));
                deleteIV.setVisibility(View.VISIBLE);


            } else {
                // 空心
                iv.setImageDrawable(getResources().getDrawable(R.drawable.feedback_add));
                // Only filled cells show the delete button, so deletion never targets the add
                // cell.
                deleteIV.setVisibility(View.GONE);
            }

            return itemView;
        }
    }
}
