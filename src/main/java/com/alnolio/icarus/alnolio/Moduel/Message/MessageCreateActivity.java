/*
 * Composes a message from text and up to four gallery images and saves it as a "message" AVObject.
 * The message can be linked to a point or question object passed in the intent. The images list is
 * shared: onActivityResult adds compressed picks, the grid adapter shows and deletes them, and
 * readyCommit uploads them. On send, image files are uploaded before the message is saved. On
 * success a reward check-in is requested and the activity finishes; on failure a retry toast
 * appears and the screen stays open. The HUD is shown before saving and hidden on every completion
 * path.
 */
package com.alnolio.icarus.alnolio.Moduel.Message;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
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
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;

import java.io.File;
import java.util.ArrayList;

public class MessageCreateActivity extends BaseActivity {

    private TextView sendTV;
    private EditText contentEV;
    private GridView imageGridView;
    private GridImageAdapter adapter;
    /**
     * Optional link target; its class name chooses both the label text and the field it is stored
     * under. Any other class shows an empty visible label and is not attached.
     */
    private AVObject relevantObj;
    private TextView relevantTV;
    /**
     * Compressed image files, in grid order; adapter positions index straight into this list.
     */
    private ArrayList<File> images = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_create_activity);

        relevantObj = getIntent().getParcelableExtra("relevant");

        sendTV = (TextView) findViewById(R.id.textView_commit);
        contentEV = (EditText) findViewById(R.id.editText_content);
        imageGridView = (GridView) findViewById(R.id.gridview_images);
        relevantTV = (TextView) findViewById(R.id.textView_relevant);
        // OR-ing the underline flag into the current flags keeps the paint's other flags.
        relevantTV.getPaint().setFlags(relevantTV.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if(relevantObj == null) {
            relevantTV.setVisibility(View.GONE);
        } else {
            relevantTV.setVisibility(View.VISIBLE);
            if(relevantObj.getClassName().equals("new_point")) {
                relevantTV.setText(relevantObj.getString("title"));
            } else if(relevantObj.getClassName().equals("new_question")) {
                // Question content is stored encrypted and is decrypted only for display.
                relevantTV.setText(GlobalObject.decryptContent(relevantObj.getString("content")));
            }
        }

        adapter = new GridImageAdapter(this);
        imageGridView.setAdapter(adapter);

        sendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readyCommit();
            }
        });
    }

    private void readyCommit() {
        // At least text or one image is required; otherwise the tap does nothing and shows no
        // message.
        if(contentEV.getText().length()>0 || images.size()>0) {
            final AVObject tempVo = new AVObject("message");
            tempVo.put("user", AVUser.getCurrentUser());
            if(contentEV.getText().length()>0) {
                tempVo.put("content",contentEV.getText().toString());
            }
            if(relevantObj != null) {
                if(relevantObj.getClassName().equals("new_point")) {
                    tempVo.put("point",relevantObj);
                } else if(relevantObj.getClassName().equals("new_question")) {
                    tempVo.put("question",relevantObj);
                }
            }
            // Every upload is named "status.png". A file that cannot be wrapped is skipped
            // silently, so files can be shorter than images; if every file fails, the text-only
            // branch saves the message.
            final ArrayList<AVFile> files = new ArrayList<AVFile>();
            for(int i=0;i<images.size();i++){
                try {
                    AVFile avFile = AVFile.withAbsoluteLocalPath("status.png", images.get(i).getAbsolutePath());
                    files.add(avFile);
                }catch (Exception ex){}
            }
            DDHudView.getInstance().show(this);
            if(files.size()>0){
                try{
                    // The files are uploaded first, and only after a successful upload are they
                    // attached under "images" and the message saved.
                    AVObject.saveFileBeforeSave(files, false, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                tempVo.put("images", files);
                                tempVo.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e1) {
                                        DDHudView.getInstance().hide();
                                        if (e1 == null) {
                                            Toast.makeText(MessageCreateActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                            // The check-in runs asynchronously and finish() does
                                            // not wait for it, so the reward toast may appear
                                            // after the screen has closed.
                                            JFVO.updateCheckIn("jf_messagecreate", new RequestBoolInterface() {
                                                @Override
                                                public void done_bool(boolean success) {
                                                    if(success) {
                                                        Toast.makeText(MessageCreateActivity.this, "恭喜您获得积分奖励", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            MessageCreateActivity.this.finish();
                                        } else {
                                            Toast.makeText(MessageCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                DDHudView.getInstance().hide();
                                Toast.makeText(MessageCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception ex){
                    // Covers errors thrown synchronously by the upload call itself, as opposed to
                    // those reported to the callback.
                    DDHudView.getInstance().hide();
                    Toast.makeText(this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                }
            } else {
                // With no images the message is saved directly, with the same success and failure
                // handling as after an upload.
                tempVo.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        DDHudView.getInstance().hide();
                        if (e == null) {
                            JFVO.updateCheckIn("jf_messagecreate", new RequestBoolInterface() {
                                @Override
                                public void done_bool(boolean success) {
                                    if(success) {
                                        Toast.makeText(MessageCreateActivity.this, "恭喜您获得积分奖励", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            Toast.makeText(MessageCreateActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            MessageCreateActivity.this.finish();
                        } else {
                            Toast.makeText(MessageCreateActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    private static final int PHOTO_REQUEST_GALLERY = 2;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null result are checked. The picked URI is copied to a
        // temp file, compressed and appended, then the grid refreshes. Any exception drops the
        // pick without a message.
        if (requestCode == PHOTO_REQUEST_GALLERY && data != null) {
            try {
                File tempFile = FileUtil.getTempFile(this, data.getData());
                File thumb = CompressHelper.getDefault(getApplicationContext()).compressToFile(tempFile);
                images.add(thumb);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class GridImageAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        public GridImageAdapter(Context context){
            layoutInflater = LayoutInflater.from(context);
            myContext =context;
        }
        private Context myContext;

        @Override
        public int getCount() {
            // at most 4 images; otherwise one extra cell for the "add" button
            return images.size() == 4?images.size():images.size()+1;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated for every position, ignoring convertView.
            final View v = layoutInflater.inflate(R.layout.message_create_grid_item,null);
            ImageView imageView = (ImageView)v.findViewById(R.id.imageView_content);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the trailing add cell at index images.size() opens the picker; taps on
                    // image cells are ignored.
                    if(position == images.size()) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                    }
                }
            });
            ImageView deltBtn = (ImageView)v.findViewById(R.id.imageView_delete);
            deltBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button is visible only on image cells, so position is always a
                    // valid index here.
                    images.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });

            if(position<images.size() && images.get(position)!=null) {
                // Each image file is decoded to a bitmap every time its cell is drawn.
                imageView.setImageBitmap(BitmapFactory.decodeFile(images.get(position).getAbsolutePath()));
                deltBtn.setVisibility(View.VISIBLE);
            } else {
                // The add cell shows the add drawable and no delete button.
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.feedback_add));
                deltBtn.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
