/*
 * Lists the records of the "lecture" class fetched with an AVQuery, and opens one when a row is
 * tapped. loadMylectures replaces the shared lectures list with the query result and notifies the
 * adapter. The adapter reads that same list through getListviewData to build its rows. Each row
 * combines the remote title, time and click count with viewing progress stored locally through
 * DBSurveyorManager. Both pull-to-refresh and an automatic refresh shortly after onCreate rerun
 * the query.
 */
package com.alnolio.icarus.alnolio.Moduel.Lecture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.DB.DBLecture;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.alnolio.icarus.alnolio.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class LectureListActivity extends BaseActivity {


    private LectureListAdapter adapter;
    private TextView searchTextView;
    private PtrClassicFrameLayout mPtrFrame;


    private ListView listview;

    private int currentIndex = 0;

    /**
     * Single backing list shared by the adapter and the click handler; ListView positions index
     * straight into it.
     */
    private List<AVObject> lectures = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lecture_list_activity);

        listview = (ListView) findViewById(R.id.listview_lecture);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.header_list_view_frame_lecture);
        adapter = new LectureListAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "debug" extra is checked before login. With it, the tapped record goes to
                // ChapterListActivity in chapterMode "10" under the "data" extra, even with no
                // logged-in user.
                if (getIntent().getBooleanExtra("debug", false)) {
                    Intent intent = new Intent(LectureListActivity.this, ChapterListActivity.class);
                    intent.putExtra("chapterMode", "10");
                    intent.putExtra("data", lectures.get(position));
                    startActivity(intent);
                } else if (AVUser.getCurrentUser() != null){
                    Intent intent = new Intent(LectureListActivity.this,LecturePlayerActivity.class);
                    intent.putExtra("lecture",lectures.get(position));
                    startActivity(intent);
                }else {
                    Toast.makeText(LectureListActivity.this,"请登录",Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchTextView = (TextView) findViewById(R.id.textview_search);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LectureListActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                loadMylectures();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list is scrolled to its top, so ordinary
                // scrolling inside the list is not taken as a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mPtrFrame.setResistance(1.7f);
        // A refresh starts once the pull passes 1.2 times the header height. With pull-to-refresh
        // turned off below, it starts on release rather than during the pull, and the header stays
        // shown until refreshComplete.
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // autoRefresh shows the header and fires onRefreshBegin. loadMylectures is therefore
        // reached both from here, 100 ms after onCreate, and from the direct call below.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        loadMylectures();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void loadMylectures() {
        // The progress HUD shown here is hidden in the callback, whatever the result.
        DDHudView.getInstance().show(this);

        AVQuery query = new AVQuery("lecture");
        // At most 1000 records, sorted ascending by their indexName field.
        query.limit(1000);
        query.orderByAscending("indexName");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                DDHudView.getInstance().hide();
                // Closes the pull-to-refresh header on success and on error alike.
                mPtrFrame.refreshComplete();

                // A null or empty result, as on error, keeps the previous rows. Only a non-empty
                // result replaces the whole list.
                if (list != null && list.size() > 0) {
                    lectures.clear();
                    lectures.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public class LectureListAdapter extends BaseAdapter {
        private Context context;

        public LectureListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return getListviewData().size();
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
            View item;
            item = LayoutInflater.from(context).inflate(R.layout.lecture_list_item, null);
            TextView title = (TextView) item.findViewById(R.id.textView_lecture_title);
            AVObject avObject = getListviewData().get(position);
            title.setText(avObject.getString("title") == null ? "" : avObject.getString("title"));

            TextView tips = (TextView) item.findViewById(R.id.textView_lecture_cell_tips);

            // The local progress record, looked up by the remote object id, decides the tip line.
            DBLecture dbLecture = DBSurveyorManager.findLectureWithId(avObject.getObjectId());
            if (dbLecture != null){
                if (!dbLecture.finished){
                    // seek is split as seconds into minutes and seconds with no zero padding: seek
                    // 125 gives 2 and 5, shown as "2:5".
                    int seek = dbLecture.seek;
                    int minite = seek /60;
                    int second = seek % 60;
                    String time = String.format("%d:%d",minite,second);
                    String tip = String.format("观看至：%s",time);
                    tips.setText(tip);
                }else{
                    tips.setText(String.format("已学完"));
                }
            }else{
                // Without a local record, the remote clickCount is shown instead.
                tips.setText(String.format("观看数：%d",avObject.getInt("clickCount")));
            }

            TextView linkTextView = (TextView) item.findViewById(R.id.textView_lecture_cell_time);
            // The time text is set only when the record has a "time" field; otherwise the layout's
            // own text stays.
            if (avObject.get("time")!= null)
                linkTextView.setText(avObject.getString("time"));

            return item;
        }
    }

    private List<AVObject> getListviewData() {
            return lectures;
    }
}
