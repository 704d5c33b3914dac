/*
 * Lists the exams for one mode and the currently chosen subject, and opens the exam screen when an
 * entry is tapped. onCreate reads the mode from the intent, then loadExams fetches every exam
 * asynchronously into allexams. updateviews filters that into curexams, which both the inner
 * adapter and the click handler index by position, so the two must stay in step. A subject
 * drop-down, built lazily in showPopupWindow, changes the current subject held in GlobalObject and
 * re-runs the same filter without reloading. Paid exams pass an asynchronous authorization check
 * before gotoExam resets shared question state and starts the exam.
 */
package com.alnolio.icarus.alnolio.Moduel.Exam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Chapter.PopupAdapter;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.ExamRecordVO;
import com.alnolio.icarus.alnolio.Util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExamListActivity extends BaseActivity {

    private TextView categoryTV, tipTV;
    private ListView examListView;
    private PopupWindow popupWindow;

    /**
     * Full unfiltered result of the last successful load; it is replaced only when the server
     * returns a non-empty list.
     */
    private ArrayList<AVObject> allexams = new ArrayList<>();
    /**
     * Subset of allexams currently on screen; adapter rows and click positions both index into
     * this list.
     */
    private ArrayList<AVObject> curexams = new ArrayList<>();
    private ExamAdapter examAdapter;
    /**
     * Mode string from the launching intent, compared as text against each exam's "type" field; it
     * becomes null when the intent carries no such extra.
     */
    private String examlistMode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_list_activity);

        examListView = (ListView)findViewById(R.id.listview_exam);
        categoryTV = (TextView)findViewById(R.id.textview_category);
        tipTV = (TextView)findViewById(R.id.textView_tips);

        categoryTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });

        examAdapter = new ExamAdapter(this);
        examListView.setAdapter(examAdapter);
        examListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // An exam counts as paid only when "price" exists and is above zero; a missing or
                // zero price opens it directly. The authorization answer arrives in a callback, so
                // the position is captured as final and curexams is read again when it returns.
                if(curexams.get(position).get("price") != null && curexams.get(position).getNumber("price").floatValue() > 0){
                    GlobalObject.getInstance().isAuthoredWithData(curexams.get(position).getObjectId(), new RequestBoolInterface() {
                        @Override
                        public void done_bool(boolean isAuthored) {
                            if(isAuthored){
                                gotoExam(position);
                            }
                            else{
                                showPurchaseAlert("exam", curexams.get(position).getObjectId());

                            }
                        }
                    });
                }
                else{
                    gotoExam(position);
                }
            }
        });

        // Only "1", "2" and "3" set a tip text; any other value leaves the layout's default text
        // but is still used as the filter in updateviews.
        examlistMode = getIntent().getStringExtra("examlistMode");
        if("1".equals(examlistMode)){
            tipTV.setText("历年真题");
        }
        else if("2".equals(examlistMode)){
            tipTV.setText("全真模拟");
        }
        else if("3".equals(examlistMode)){
            tipTV.setText("考前冲刺");
        }

        // The request is asynchronous, so updateCategory fills the header before any exams arrive.
        loadExams();
        updateCategory();
    }

    /**
     * The HUD is shown before the request and hidden in every callback branch. A null array is
     * treated as a failed request and an empty one as no data; in both cases allexams and the list
     * keep their previous contents.
     */
    private void loadExams(){
        DDHudView.getInstance().show(ExamListActivity.this);
        ExamRecordVO.requestExams(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> array) {
                DDHudView.getInstance().hide();
                if(array == null){
                    Toast.makeText(ExamListActivity.this, "加载失败，请检查网络并重试", Toast.LENGTH_SHORT).show();
                }
                else if(array.size() > 0){
                    allexams.clear();
                    allexams.addAll(array);
                    updateviews();
                }
                else{
                    Toast.makeText(ExamListActivity.this, "暂无数据，请稍后再试", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    private void updateviews(){
        // With no mode, curexams is never filled and the list stays empty.
        if(examlistMode != null){
            curexams.clear();
            for (int i=0; i<allexams.size(); i++){
                // An exam is kept when its "subject" equals the current subject's "subjectId" and
                // its "type", turned into text with toString, equals the mode; for example a
                // numeric type 2 becomes "2" and matches mode "2".
                if(allexams.get(i).get("subject").equals(GlobalObject.getInstance().getCurrentSubject().get("subjectId")) && allexams.get(i).get("type").toString().equals(examlistMode)){
                    curexams.add(allexams.get(i));
                }
            }
            // The adapter is still notified below even when nothing matched, so rows from a
            // previous subject are removed from the screen.
            if(curexams.size() == 0){
                //空数据
                Toast.makeText(ExamListActivity.this, "当前没有此类试题", Toast.LENGTH_SHORT).show();
            }
            examAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders rows straight from the outer activity's curexams, so the row count changes only
     * after updateviews refills that list and calls notifyDataSetChanged.
     */
    public class ExamAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public
        ExamAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return curexams.size();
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
            View contentView = mInflater.inflate(R.layout.exam_list_item, null);

            TextView titleText = (TextView) contentView.findViewById(R.id.textView_title);
            // "title" is expected on every exam; the description and counts below are optional and
            // leave the layout's default text when missing.
            titleText.setText(curexams.get(position).get("title").toString());

            TextView desText = (TextView) contentView.findViewById(R.id.textView_des);
            if(curexams.get(position).get("des") != null){
                desText.setText(curexams.get(position).get("des").toString());
            }

            TextView doneText = (TextView) contentView.findViewById(R.id.textView_done);
            if(curexams.get(position).get("doneCount") != null){
                // Counts are read as numbers and truncated to int before being formatted with %d.
                doneText.setText(String.format("完成数：%d", curexams.get(position).getNumber("doneCount").intValue()));
            }

            TextView clickText = (TextView) contentView.findViewById(R.id.textView_click);
            if(curexams.get(position).get("clickCount") != null){
                clickText.setText(String.format("点击量：%d", curexams.get(position).getNumber("clickCount").intValue()));
            }

            TextView priceText = (TextView) contentView.findViewById(R.id.textView_price);
            // The price label always shows the same fixed text, whatever the exam's price.
            priceText.setText("进入");

            return contentView;
        }
    }

    /**
     * Sets the shared question mode and empties the shared result collection before launching, so
     * the exam screen starts without answers from an earlier session; the chosen exam object
     * travels in the "data" extra.
     */
    private void gotoExam(int index){
        Intent intent = new Intent(ExamListActivity.this, ExamActivity.class);
        GlobalObject.getInstance().questionMode = "examing";
        GlobalObject.getInstance().getQuestionResult().clear();
        intent.putExtra("data", curexams.get(index));
        startActivity(intent);
    }

    /**
     * Header shows the current subject's "title" after a fixed glyph; nothing changes when no
     * subject is set.
     */
    private void updateCategory(){
        if(GlobalObject.getInstance().getCurrentSubject() != null){
            categoryTV.setText(String.format("☟%s", GlobalObject.getInstance().getCurrentSubject().get("title").toString()));
        }
    }

    /**
     * The popup and its subject list are built on the first tap only and reused afterwards; each
     * call reapplies the touch settings and background and shows it again below the tapped view.
     */
    private void showPopupWindow(View view){
        if(popupWindow == null){
            View contentView = LayoutInflater.from(this).inflate(R.layout.chapter_category_popup, null);
            final ListView popListView = (ListView)contentView.findViewById(R.id.listview_popup);
            PopupAdapter popupAdapter = new PopupAdapter(this, GlobalObject.getInstance().getSubjects(), "title");
            popListView.setAdapter(popupAdapter);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            // Width is the full screen width and height is one 40dp row per subject converted to
            // pixels; for example, if 40dp converts to 120 px, 5 subjects give a 600 px tall
            // popup.
            popupWindow = new PopupWindow(contentView, w,  GlobalObject.getInstance().getSubjects().size() * DensityUtil.dip2px(this, 40));
            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a subject stores it in GlobalObject, refreshes the header and
                    // re-filters the exams already loaded; no new request is made.
                    HashMap subject = ((PopupAdapter)popListView.getAdapter()).list.get(position);
                    GlobalObject.getInstance().setCurrentSubject(subject);
                    updateCategory();
                    updateviews();
                    if(popupWindow != null){
                        popupWindow.dismiss();
                    }
                }
            });
        }

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        //实例化一个ColorDrawable作为背景
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#F8F8F8"));
        popupWindow.setBackgroundDrawable(dw);
        //以下拉方式显示popupwindow
        popupWindow.showAsDropDown(view, -(popupWindow.getWidth() - view.getWidth())/2, 0);
        popupWindow.update();

    }
}
