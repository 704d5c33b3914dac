/*
 * Shows the user's past exam attempts for the currently chosen subject and reopens a chosen
 * attempt in the question screen with its saved results. loadExamRecords fetches all records
 * asynchronously into allrecords. updateviews keeps those whose linked "examProduct" belongs to
 * the current subject in currecords, which the adapter and click handler both index. The subject
 * drop-down from showPopupWindow changes the subject in GlobalObject and re-filters without
 * reloading. Opening a record first asks GlobalObject whether the linked exam is authorized, then
 * gotoExam loads the stored answers into shared state and starts the question screen.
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
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.ExamRecordVO;
import com.alnolio.icarus.alnolio.Util.DensityUtil;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExamRecordActivity extends BaseActivity {

    private TextView categoryTV;
    private ListView recordListView;
    private PopupWindow popupWindow;

    /**
     * Every record from the last successful load; it is replaced only when the server returns a
     * non-empty list.
     */
    private ArrayList<AVObject> allrecords = new ArrayList<>();
    /**
     * Records for the current subject; list positions map directly to indexes here.
     */
    private ArrayList<AVObject> currecords = new ArrayList<>();
    private ExamRecordAdapter recordAdapter;
    private String examlistMode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_record_activity);

        recordListView = (ListView)findViewById(R.id.listview_examrecord);
        categoryTV = (TextView)findViewById(R.id.textview_category);

        categoryTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });

        recordAdapter = new ExamRecordAdapter(this);
        recordListView.setAdapter(recordAdapter);
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Every record goes through the authorization check for its linked exam, whatever
                // that exam's price; the callback reads currecords again by the captured position.
                GlobalObject.getInstance().isAuthoredWithData(currecords.get(position).getAVObject("examProduct").getObjectId(), new RequestBoolInterface() {
                    @Override
                    public void done_bool(boolean isAuthored) {
                        if(isAuthored){
                            gotoExam(position);
                        }
                        else{
                            // When not authorized, the purchase prompt is offered for the linked
                            // exam's id, not the record's own id.
                            showPurchaseAlert("exam", currecords.get(position).getAVObject("examProduct").getObjectId());

                        }
                    }
                });
            }
        });

        // The load is asynchronous, so the header is filled first from the subject already held in
        // GlobalObject.
        loadExamRecords();
        updateCategory();
    }

    /**
     * The HUD is shown before the request and hidden in every callback branch. A null array means
     * the request failed and an empty one means no records; in both cases the previous lists stay
     * as they were.
     */
    private void loadExamRecords(){
        DDHudView.getInstance().show(ExamRecordActivity.this);
        ExamRecordVO.requestExamRecords(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> array) {
                DDHudView.getInstance().hide();
                if(array == null){
                    Toast.makeText(ExamRecordActivity.this, "加载失败，请检查网络并重试", Toast.LENGTH_SHORT).show();
                }
                else if(array.size() > 0){
                    allrecords.clear();
                    allrecords.addAll(array);
                    updateviews();
                }
                else{
                    Toast.makeText(ExamRecordActivity.this, "暂无数据，请稍后再试", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    private void updateviews(){
        currecords.clear();
        for (int i=0; i<allrecords.size(); i++){
            // Each record must carry an "examProduct" object; the record is kept when that exam's
            // "subject" equals the current subject's "subjectId".
            if(allrecords.get(i).getAVObject("examProduct").get("subject").equals(GlobalObject.getInstance().getCurrentSubject().get("subjectId"))){
                currecords.add(allrecords.get(i));
            }
        }
        // When nothing matches, the hint depends on whether the current subject's title contains a
        // particular phrase; the adapter is notified either way, so rows from the previous subject
        // disappear.
        if(currecords.size() == 0){
            //空数据
            if(GlobalObject.getInstance().getCurrentSubject().get("title").toString().contains("案例分析")){
                Toast.makeText(ExamRecordActivity.this, "案例分析直接去看题哦", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(ExamRecordActivity.this, "当前没有记录，去测验下吧", Toast.LENGTH_SHORT).show();
            }
        }
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Rows come straight from the outer activity's currecords; the count changes only after
     * updateviews refills it and notifies.
     */
    public class ExamRecordAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        public
        ExamRecordAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return currecords.size();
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
            View contentView = mInflater.inflate(R.layout.exam_record_list_item, null);

            TextView titleText = (TextView) contentView.findViewById(R.id.textView_title);
            // The title comes from the linked exam, not from the record itself.
            titleText.setText(currecords.get(position).getAVObject("examProduct").get("title").toString());

            TextView timeText = (TextView) contentView.findViewById(R.id.textView_time);
            if(currecords.get(position).get("doDate") != null){
                timeText.setText(MyDateUtils.getDateStr(currecords.get(position).getDate("doDate"), "yyyy-MM-dd"));
            }

            TextView timeUsed = (TextView) contentView.findViewById(R.id.textView_usetime);
            if(currecords.get(position).get("duration") != null){
                // duration is split by 60 into two zero-padded parts; for example 125 gives
                // "02:05" and 6000 gives "100:00", since %02d sets only a minimum width.
                Integer duration = currecords.get(position).getInt("duration");
                timeUsed.setText(String.format("用时：%s", String.format("%02d:%02d", duration / 60, duration % 60)));
            }

            TextView scoreText = (TextView) contentView.findViewById(R.id.textView_score);
            if(currecords.get(position).get("score") != null){
                // Score is shown as a bare integer; a missing date, duration or score leaves the
                // layout's default text.
                scoreText.setText(String.format("%d", currecords.get(position).getInt("score")));
            }

            return contentView;
        }
    }

    /**
     * Reopens the attempt for review: the mode is set to the reviewed state, the linked exam's
     * "questionIds" are copied into a new list passed as the "data" extra, and the record's
     * "resultDic" is handed to GlobalObject before the question screen is launched.
     */
    private void gotoExam(int index){
        Intent intent = new Intent(ExamRecordActivity.this, QuestionActivity.class);
        GlobalObject.getInstance().questionMode = "examed";
        ArrayList questionarray = new ArrayList();
        questionarray.addAll(currecords.get(index).getAVObject("examProduct").getList("questionIds"));
        // putStringArrayListExtra expects string elements, so the ids in "questionIds" need to be
        // strings for the receiving screen to read them back.
        intent.putStringArrayListExtra("data", questionarray);
        GlobalObject.getInstance().loadQusetionFromWeb(currecords.get(index).getJSONObject("resultDic"));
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
     * The popup is built on the first tap only and reused; each call reapplies focus, touch and
     * background settings before showing it below the tapped view.
     */
    private void showPopupWindow(View view){
        if(popupWindow == null){
            View contentView = LayoutInflater.from(this).inflate(R.layout.chapter_category_popup, null);
            final ListView popListView = (ListView)contentView.findViewById(R.id.listview_popup);
            PopupAdapter popupAdapter = new PopupAdapter(this, GlobalObject.getInstance().getSubjects(), "title");
            popListView.setAdapter(popupAdapter);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            // Full screen width, and one 40dp row per subject in height; for example, if 40dp
            // converts to 120 px, 4 subjects give 480 px.
            popupWindow = new PopupWindow(contentView, w,  GlobalObject.getInstance().getSubjects().size() * DensityUtil.dip2px(this, 40));
            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a subject stores it in GlobalObject, refreshes the header and
                    // re-filters the records already loaded without a new request.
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
