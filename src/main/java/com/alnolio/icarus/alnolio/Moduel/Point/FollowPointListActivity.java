/*
 * Shows the user's followed points for a type passed in the launching intent. The ids come from
 * the local database, the point objects are fetched by those ids and grouped by section, and one
 * shared list feeds both swipeable detail pages and a title list. A chapter fragment over the
 * content lets the user pick a subset. The top-right label either reopens that fragment or
 * rebuilds the list in the current subject's chapter and section order. Bottom buttons and a
 * pop-up menu act on the point of the current page: questions, related documents or lectures, a
 * message, search or sharing.
 */
package com.alnolio.icarus.alnolio.Moduel.Point;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.example.zhouwei.library.CustomPopWindow;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBPoint;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LecturePlayerActivity;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageCreateActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.DocumentVO;
import com.alnolio.icarus.alnolio.Request.Request.LectureVO;
import com.alnolio.icarus.alnolio.Request.Request.PointVO;
import com.alnolio.icarus.alnolio.Util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 被关注的考点列表页面
 */
public class FollowPointListActivity extends BaseActivity {

    /**
     * Detail pages, one per entry of points; its current item is the point that every
     * bottom-button and menu action reads.
     */
    private ViewPager points_viewpager;
    /**
     * Title list shown in place of the pages in list mode; tapping a row moves the pager to that
     * row.
     */
    private ListView points_listview;
    private View detail_view;
    /**
     * Container for the chapter fragment; its visibility decides the label text that updateRight
     * sets.
     */
    private View fragmentView;
    /**
     * Label whose text decides what a tap on it does: rebuild by subject, or show the chapter
     * fragment.
     */
    private TextView rightTV;
    private PointPageAdapter adapter;
    private PointListAdapter listAdapter;
    private Button sectionQuestionBtn;
    private Button refreshBtn;
    private Button exchangeBtn;
    private Button moreBtn;
    /**
     * The open "more" menu, kept so a tap on one of its entries can dismiss it; null once
     * dismissed.
     */
    private CustomPopWindow morePopWindow;
    /**
     * false shows the detail pages and hides the list, true does the reverse; flipped by the
     * exchange button and by a list tap.
     */
    private boolean listMode = false;
    //MARK: - data
    private List<AVObject> points = new ArrayList<AVObject>();
    /**
     * Every point fetched by the last load, in response order. The shown list is refilled from
     * this one, from one pointMap group or from a subject-ordered list.
     */
    private List<AVObject> bakPoints = new ArrayList<AVObject>();

    /**
     * Fetched points keyed by their "section" string, each group kept in response order; points
     * with no section stay out of the map. The chapter fragment gets this same map object, so a
     * reload that clears and refills it also changes what the fragment reads.
     */
    private HashMap<String,ArrayList<AVObject>> pointMap = new HashMap<String,ArrayList<AVObject>>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_follow_list_activity);
        rightTV = (TextView)this.findViewById(R.id.textView_right);
        fragmentView = this.findViewById(R.id.fl_content_chapter);
        detail_view = this.findViewById(R.id.detailview_points);
        points_listview = (ListView)this.findViewById(R.id.listview_points);
        points_viewpager = (ViewPager)this.findViewById(R.id.viewpager_point);
        sectionQuestionBtn = (Button)this.findViewById(R.id.button_question);
        refreshBtn = (Button)this.findViewById(R.id.button_refresh);
        exchangeBtn = (Button)this.findViewById(R.id.button_exchange);
        moreBtn = (Button)this.findViewById(R.id.button_more);

        // Both adapters read the points field directly, so reloadData only has to notify them
        // after changing it.
        adapter = new PointPageAdapter(getSupportFragmentManager(),this);
        points_viewpager.setAdapter(adapter);
        listAdapter = new PointListAdapter(this);
        points_listview.setAdapter(listAdapter);
        points_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is visible only in list mode, so flipping the flag here always returns
                // to the pages, now on the tapped row.
                listMode = !listMode;
                points_viewpager.setCurrentItem(position);
                updateShowMode();
            }
        });
        // Starts in page mode with nothing to show; loadPoints fills the list when its request
        // answers.
        updateShowMode();
        handleBottomActions();
        loadPoints();
        rightTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label reads "进入科目" while the chapter fragment is visible. A tap then
                // rebuilds the list in subject order and hides the fragment; otherwise it shows
                // the fragment.
                if (rightTV.getText().toString().equals("进入科目")) {
                    HashMap<String,Object> subjectMap = GlobalObject.getInstance().getCurrentSubject();
                    if (subjectMap != null) {
                        ArrayList<AVObject> showPoints = new ArrayList<AVObject>();
                        ArrayList<HashMap<String,Object>> chapters = (ArrayList<HashMap<String,Object>>)subjectMap.get("chapters");
                        if (chapters != null) {
                            // Walks the current subject's chapters, and each chapter's sections,
                            // in order, appending that section's followed points. For example,
                            // sections s2 then s1 with groups {s1:[A,C], s2:[B]} give B, A, C.
                            // Points from sections outside this subject, or with no section, are
                            // left out.
                            for (int i = 0; i < chapters.size(); i ++) {
                                HashMap<String,Object> chapterMap = chapters.get(i);
                                ArrayList<HashMap<String,Object>> sections = (ArrayList<HashMap<String,Object>>)chapterMap.get("sections");
                                if (sections != null) {
                                    //有小节
                                    for (int j = 0; j < sections.size(); j ++) {
                                        HashMap<String,Object> section = sections.get(j);
                                        if (pointMap.get(section.get("sectionId").toString()) != null) {
                                            showPoints.addAll(pointMap.get(section.get("sectionId").toString()));
                                        }
                                    }
                                }
                            }
                        }
                        // Can be empty when no section matches, leaving no page; the empty checks
                        // in the button and menu handlers cover that case.
                        reloadData(showPoints);
                        hidePointChapterFragment();
                    } else {
                        Toast.makeText(FollowPointListActivity.this,"暂无考点",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showPointChapterFragment();
                }
            }
        });
    }

    private void handleBottomActions() {
        sectionQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the point on the current page; a subject with none of the followed
                // points leaves no page to read.
                if (points.isEmpty()) {
                    Toast.makeText(FollowPointListActivity.this,"暂无考点",Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(FollowPointListActivity.this,QuestionActivity.class);
                // Sends only the section id string of the current point, and sets the shared
                // question mode to "section" before starting the screen.
                String sectionId = points.get(points_viewpager.getCurrentItem()).get("section").toString();
                intent.putExtra("data",sectionId);
                GlobalObject.getInstance().questionMode = "section";
                startActivity(intent);
            }
        });
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the whole load again, which also regroups pointMap and replaces the chapter
                // fragment.
                loadPoints();
            }
        });
        exchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listMode = !listMode;
                updateShowMode();
            }
        });
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMorePopWindow(v);
            }
        });
    }


    /**
     * Builds a fresh menu pop-up on each tap and places it centered above the anchor.
     */
    private void showMorePopWindow(View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        View contentView = LayoutInflater.from(this).inflate(R.layout.point_pop_more, null);
        // Measuring with no size limit gives the content's natural size before the window exists,
        // so the position can be worked out.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        // 处理弹窗内View的点击事件
        handleLogic(contentView);
        morePopWindow = new CustomPopWindow
                .PopupWindowBuilder(this) .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .create();

        // x centers the pop-up on the anchor and y puts its bottom at the anchor's top. For
        // example, an anchor at (300, 1700) that is 120 wide, with a 200 by 400 pop-up, gives x =
        // 300 + 60 - 100 = 260 and y = 1700 - 400 = 1300.
        morePopWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] + anchorView.getWidth() /2 - width/2, location[1]-height);
    }

    private void handleLogic(View contentView) {
        // One listener serves all six entries and branches on the tapped view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes on any tap first, including a tap that then stops at the empty
                // check.
                if (morePopWindow != null) {
                    morePopWindow.dissmiss();
                    morePopWindow = null;
                }
                // Every action but search reads the point on the current page.
                if (points.isEmpty() && v.getId() != R.id.menu5) {
                    Toast.makeText(FollowPointListActivity.this,"暂无考点",Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (v.getId()) {
                    case R.id.menu1: {
                        //答题
                        Intent intent = new Intent(FollowPointListActivity.this,QuestionActivity.class);
                        // Sends the whole point object with mode "point", unlike the section
                        // button, which sends only the section id.
                        intent.putExtra("data", points.get(points_viewpager.getCurrentItem()));
                        GlobalObject.getInstance().questionMode = "point";
                        startActivity(intent);
                    }
                    break;
                    case R.id.menu2: {
                        //规范
                        readyShowDocs();
                    }
                    break;
                    case R.id.menu3: {
                        //视频
                        readyShowMoives();
                    }
                    break;
                    case R.id.menu4: {
                        //留言
                        Intent intent = new Intent(FollowPointListActivity.this,MessageCreateActivity.class);
                        // The current point goes to the message screen under "relevant".
                        intent.putExtra("relevant", points.get(points_viewpager.getCurrentItem()));
                        startActivity(intent);
                    }
                    break;
                    case R.id.menu5: {
                        //搜索
                        Intent intent = new Intent(FollowPointListActivity.this,SearchActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.menu6: {
                        //分享
                        readySharePoint(points.get(points_viewpager.getCurrentItem()));
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        contentView.findViewById(R.id.menu1).setOnClickListener(listener);
        contentView.findViewById(R.id.menu2).setOnClickListener(listener);
        contentView.findViewById(R.id.menu3).setOnClickListener(listener);
        contentView.findViewById(R.id.menu4).setOnClickListener(listener);
        contentView.findViewById(R.id.menu5).setOnClickListener(listener);
        contentView.findViewById(R.id.menu6).setOnClickListener(listener);
    }

    /**
     * Ignores the given point and only shows a not-yet-available notice.
     */
    private void readySharePoint(AVObject point) {
        Toast.makeText(this,"暂未开放，敬请期待",Toast.LENGTH_SHORT).show();
    }

    private void updateShowMode() {
        if (listMode) {
            detail_view.setVisibility(View.GONE);
            points_listview.setVisibility(View.VISIBLE);
        } else {
            detail_view.setVisibility(View.VISIBLE);
            points_listview.setVisibility(View.GONE);
            // Redraws the title rows when returning to the pages; each row's marker depends on the
            // pager's current position.
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A hidden fragment gives "显示章节", so the next tap shows it; a visible fragment gives "进入科目".
     */
    private void updateRight() {
        if (fragmentView.getVisibility() == View.GONE) {
            rightTV.setText("显示章节");
        } else {
            rightTV.setText("进入科目");
        }
    }

    private void hidePointChapterFragment() {
        fragmentView.setVisibility(View.GONE);
        updateRight();
    }

    /**
     * Each call puts a new fragment into the container, sharing pointMap by reference. Picking a
     * group there hides the container and shows only that group's points.
     */
    private void showPointChapterFragment() {
        if (fragmentView.getVisibility() == View.GONE) {
            fragmentView.setVisibility(View.VISIBLE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String tag = "FollowPointListActivity";
        FollowPointChapterFragment chapterFragment = new FollowPointChapterFragment();
        chapterFragment.pointMap = this.pointMap;
        chapterFragment.setClickCallBack(new FollowPointChapterFragment.FollowPointChapterFragmentCallBack() {
            @Override
            public void clickWithPoints(ArrayList<AVObject> points) {
                hidePointChapterFragment();
                reloadData(points);
            }
        });
        fragmentTransaction.replace(R.id.fl_content_chapter,chapterFragment,tag);
        // This commit does not throw if the activity has already saved its state, which can happen
        // when it runs from a request callback; the change may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
        // Runs after the container is made visible, so the label becomes "进入科目".
        updateRight();
    }

    /**
     * The intent's "data" extra picks which followed records to read from the local database. No
     * records, or a request that returns nothing, shows a notice and finishes the activity.
     */
    private void loadPoints() {
        String type = this.getIntent().getStringExtra("data");
        List<DBPoint> dbpoints =  DBSurveyorManager.findMyFollowWithType(type);
        if (dbpoints != null && dbpoints.size() > 0) {
            ArrayList<String>pointIds = new ArrayList<String>();
            for (int i = 0; i < dbpoints.size(); i ++) {
                pointIds.add(dbpoints.get(i).getObjectId());
            }
            if (pointIds != null && pointIds.size() > 0) {
                // All ids go into one request; its callback runs later and fills every list.
                String[] ids = pointIds.toArray(new String[pointIds.size()]);
                PointVO.requestPointsWithobjectIds(ids, new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> objects) {
                        DDHudView.getInstance().hide();
                        if (objects != null && objects.size() > 0) {
                            // Replaced, not appended, so repeated refreshes do not duplicate
                            // points.
                            bakPoints.clear();
                            bakPoints.addAll(objects);
                            //按小节分组
                            pointMap.clear();
                            // Groups in response order; for example, A(s1), B(s2), C(s1) give
                            // {s1:[A,C], s2:[B]}.
                            for (int i = 0; i < bakPoints.size(); i ++) {
                                String sectionId = bakPoints.get(i).getString("section");
                                if (sectionId != null) {
                                    ArrayList<AVObject> savePoints = pointMap.get(sectionId);
                                    if (savePoints == null) {
                                        savePoints = new ArrayList<AVObject>();
                                    }
                                    savePoints.add(bakPoints.get(i));
                                    // The put matters only for a new group; for an existing group
                                    // it stores the same list again.
                                    pointMap.put(sectionId,savePoints);

                                }
                            }
                            // The first view after a load shows every fetched point, including
                            // those with no section.
                            reloadData(bakPoints);
                        } else {
                            Toast.makeText(FollowPointListActivity.this,"暂无考点",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        // Reached on both branches after the data is set, so the chapter fragment
                        // opens on the fresh grouping.
                        showPointChapterFragment();
                    }
                });
            } else {
                Toast.makeText(FollowPointListActivity.this,"暂无考点",Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(FollowPointListActivity.this,"暂无考点",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Copies into points instead of keeping the given list, so later clears of points leave
     * bakPoints and the pointMap groups intact. Passing points itself would empty it before the
     * copy.
     */
    private void reloadData(List<AVObject> newPoints) {
        points.clear();
        points.addAll(newPoints);
        // The pager adapter reports every page as gone, so this rebuilds all pages from the new
        // list.
        adapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up documents for the current point's section and, when none come back, for its
     * chapter. The first non-empty result opens the picker; if both are empty, a notice is shown.
     */
    private void readyShowDocs() {
        DDHudView.getInstance().show(this);
        DocumentVO.requestDocumentWithSection(points.get(points_viewpager.getCurrentItem()).get("section").toString(), new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {

                DDHudView.getInstance().hide();
                if (objects != null && objects.size() > 0) {
                    showDocListForShow(objects);
                } else {
                    //根据章节查找规范
                    DocumentVO.requestDocsWithChapter(points.get(points_viewpager.getCurrentItem()).get("chapter").toString(), new RequestArrayInterface() {
                        @Override
                        public void done_array(List<AVObject> objects) {
                            DDHudView.getInstance().hide();
                            if (objects != null && objects.size() > 0) {
                                showDocListForShow(objects);
                            } else {
                                Toast.makeText(FollowPointListActivity.this,"暂无相关规范", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }
                    });
                }

            }
        });

    }

    /**
     * Rows for the document picker. setData must run before the list is attached, since getCount
     * reads mData directly. getItem returns null, so click handlers index the caller's list.
     */
    private class DocPopAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<AVObject> mData;
        public void setData(List<AVObject> objects) {
            mData = objects;
        }
        public DocPopAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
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
            // Inflates a new row on every call instead of reusing convertView.
            convertView = mInflater.inflate(R.layout.pop_list_item, null);
            TextView tv = (TextView)convertView.findViewById(R.id.textView_title);
            if (mData.get(position).get("title") != null) {
                tv.setText(mData.get(position).get("title").toString());
            }

            ImageView imgView = (ImageView)convertView.findViewById(R.id.imageView_icon);
            // The "important" flag picks between the two document icons.
            if (mData.get(position).getBoolean("important")) {
                imgView.setBackground(getResources().getDrawable(R.drawable.doc_cell_important));
            } else {
                imgView.setBackground(getResources().getDrawable(R.drawable.doc_cell_doc));
            }
            return convertView;
        }

    }

    /**
     * Rows for the lecture picker, built like the document rows but always with the lecture icon;
     * setData must also come first.
     */
    private class LecturePopAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<AVObject> mData;

        public void setData(List<AVObject> objects) {
            mData = objects;
        }

        public LecturePopAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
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
            convertView = mInflater.inflate(R.layout.pop_list_item, null);
            TextView tv = (TextView)convertView.findViewById(R.id.textView_title);
            if (mData.get(position).get("title") != null) {
                tv.setText(mData.get(position).get("title").toString());
            }

            ImageView imgView = (ImageView)convertView.findViewById(R.id.imageView_icon);
            imgView.setBackground(getResources().getDrawable(R.drawable.point_more_lecture));

            return convertView;
        }

    }

    /**
     * Shows the documents in a full-width pop-up under the more button; a pick opens the document
     * and closes the pop-up.
     */
    private void showDocListForShow(final List<AVObject> objects) {
        View contents = LayoutInflater.from(this).inflate(R.layout.pop_list_layout, null);
        ListView listview = (ListView)contents.findViewById(R.id.listview_pop);
        DocPopAdapter adapter = new DocPopAdapter(this);
        adapter.setData(objects);
        listview.setAdapter(adapter);

        int widthPix = getResources().getDisplayMetrics().widthPixels;
        // Caps the height at seven 40dp rows: 3 documents give 120dp, 12 give 280dp and the list
        // scrolls.
        int number = (objects.size() <= 7)?objects.size():7;
        final PopupWindow popupWindow = new PopupWindow(contents,widthPix,number * DensityUtil.dip2px(this,40));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoDoc(objects.get(position));
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        // Shifts left by half the width difference so the pop-up's center lines up with the
        // button's center. For example, a 1080 pop-up and a 200 button give an offset of -440.
        popupWindow.showAsDropDown(moreBtn,-(popupWindow.getWidth()-moreBtn.getWidth())/2,0);
        popupWindow.update();
    }

    private void gotoDoc(AVObject doc) {
        Intent intent = new Intent(FollowPointListActivity.this,DocumentDetailActivity.class);
        intent.putExtra("docment", doc);
        startActivity(intent);
    }

    /**
     * Lectures are looked up only by the current point's chapter, with no section step; none found
     * shows a notice.
     */
    private void readyShowMoives() {
        DDHudView.getInstance().show(this);
        LectureVO.requestLecturesWithChapter(points.get(points_viewpager.getCurrentItem()).get("chapter").toString(), new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                DDHudView.getInstance().hide();
                if (objects != null && objects.size() > 0) {
                    showLectureListForShow(objects);
                } else {
                    Toast.makeText(FollowPointListActivity.this,"暂无相关视频",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
    }

    /**
     * Same layout, sizing and placement as the document picker, with lecture rows; a pick opens
     * the player.
     */
    private void showLectureListForShow(final List<AVObject> objects) {
        View contents = LayoutInflater.from(this).inflate(R.layout.pop_list_layout, null);
        ListView listview = (ListView)contents.findViewById(R.id.listview_pop);
        LecturePopAdapter adapter = new LecturePopAdapter(this);
        adapter.setData(objects);
        listview.setAdapter(adapter);

        int widthPix = getResources().getDisplayMetrics().widthPixels;
        int number = (objects.size() <= 7)?objects.size():7;
        final PopupWindow popupWindow = new PopupWindow(contents,widthPix,number * DensityUtil.dip2px(this,40));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoLecture(objects.get(position));
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        popupWindow.showAsDropDown(moreBtn,-(popupWindow.getWidth()-moreBtn.getWidth())/2,0);
        popupWindow.update();
    }

    private void gotoLecture(AVObject lecture) {
        Intent intent = new Intent(FollowPointListActivity.this, LecturePlayerActivity.class);
        intent.putExtra("lecture", lecture);
        startActivity(intent);
    }

    /**
     * One detail fragment per entry of points. The state pager adapter keeps only nearby pages
     * alive and saves the state of the rest.
     */
    private class PointPageAdapter extends FragmentStatePagerAdapter {
        private Context context;
        public PointPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Stores the context handed to each detail fragment; the one-argument constructor leaves
         * it null.
         */
        public PointPageAdapter(FragmentManager fragmentManager,Context context) {
           this(fragmentManager);
            this.context = context;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return points.get(position).getString("title");
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public Fragment getItem(int position) {
            return new PointDetailFragment(points.get(position),this.context);
        }

        @Override
        public int getItemPosition(Object object) {
            // Contents of points change in place, so every page is reported as gone and recreated
            // on notify; keeping old positions would show stale points.
            return POSITION_NONE;
        }

    }

    /**
     * Title rows for list mode, built from the same points list as the pages.
     */
    public class PointListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public PointListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return points.size();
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

            // Inflates a new row on every call, so a notify redraws each row's marker.
            convertView = mInflater.inflate(R.layout.point_listview_item, null);
            TextView tv = (TextView)convertView.findViewById(R.id.textView_title);

            if (points.get(position).get("title") != null) {
                tv.setText(points.get(position).get("title").toString());
            }

            ImageView imgView = (ImageView)convertView.findViewById(R.id.imageView_cur);
            // Only the row at the pager's current position shows the marker icon.
            if (position == points_viewpager.getCurrentItem()) {
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

}
