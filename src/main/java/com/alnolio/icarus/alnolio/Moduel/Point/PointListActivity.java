/*
 * Loads a set of study points (server objects) chosen by the launching intent and shows them
 * either as a swipeable pager of detail pages or as a list of titles. Each load replaces the full
 * set in bakPoints. reloadData copies a set into points, which is the list shown, and the tab bar
 * uses it to switch between the full set and the important-only subset. The pager adapter and the
 * list adapter both read points directly, so every change to it must be followed by
 * notifyDataSetChanged on both. Bottom buttons and popup menus act on the point at the pager's
 * current index and open question, document, lecture, message and search screens. Debug users get
 * an extra menu that edits flags on that point and saves them to the server.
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
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.example.zhouwei.library.CustomPopWindow;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must finish wiring both adapters before loadPoints runs, because each load path ends in
 * reloadData, which notifies both adapters.
 */
public class PointListActivity extends BaseActivity {

    // 界面样式
    private boolean listMode = false;

    // 主要控件
    private SegmentTabLayout segmentTabLayout;
    /**
     * Serves as the debug-menu button for debug users and as the search button for everyone else;
     * onCreate picks its icon and listener.
     */
    private ImageButton searchBtn;
    /**
     * Container for the pager, visible when listMode is false; updateShowMode keeps exactly one of
     * it and the title list visible.
     */
    private View detail_view;
    private ListView points_listview;
    /**
     * The pager's current item index is the single "current point" index; every action reads
     * points.get(points_viewpager.getCurrentItem()).
     */
    private ViewPager points_viewpager;

    private Button sectionQuestionBtn;
    private Button refreshBtn;
    private Button exchangeBtn;
    private Button moreBtn;

    /**
     * Both adapters read the outer points list rather than holding a copy, so they see each
     * reloadData at once.
     */
    private PointListAdapter listAdapter;
    private PointPageAdapter adapter;

    // 数据
    private List<AVObject> points = new ArrayList<>();
    /**
     * Full set from the last successful load; the 全部 tab restores it and the 重要 tab filters it,
     * while points holds whichever subset is on screen.
     */
    private List<AVObject> bakPoints = new ArrayList<>();
    /**
     * Chooses the branch in loadPoints; taken from the "type" extra or, failing that, from the
     * "iData" key of the androidParams JSON.
     */
    private String listType = "";

    // Pop
    private CustomPopWindow morePopWindow;
    /**
     * Set to null after dismissal so a second menu tap does not dismiss a window that is already
     * gone.
     */
    private CustomPopWindow debugPopWindow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_list_activity);
        segmentTabLayout = findViewById(R.id.segment_point);
        searchBtn = findViewById(R.id.imagebutton_search);

        detail_view = findViewById(R.id.detailview_points);
        points_listview = findViewById(R.id.listview_points);
        points_viewpager = findViewById(R.id.viewpager_point);

        sectionQuestionBtn = findViewById(R.id.button_question);
        refreshBtn = findViewById(R.id.button_refresh);
        exchangeBtn = findViewById(R.id.button_exchange);
        moreBtn = findViewById(R.id.button_more);

        // 初始化
        String[] titles = {"全部","重要"};
        // Tab 0 shows every loaded point and tab 1 only those flagged important.
        segmentTabLayout.setTabData(titles);
        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                 // Tab 0 copies bakPoints back into points, undoing any earlier filter.
                 if (position == 0) {
                    reloadData(bakPoints);
                    return;
                }

                // Builds a new list from bakPoints; for example, 5 loaded points with 2 flagged
                // important leave the pager with 2 pages.
                List<AVObject> data = new ArrayList<>();
                for (int i = 0; i < bakPoints.size(); i++) {
                    if (bakPoints.get(i).getBoolean("important")) {
                        data.add(bakPoints.get(i));
                    }
                }
                reloadData(data);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // The context passed here reaches every PointDetailFragment the adapter creates.
        adapter=new PointPageAdapter(getSupportFragmentManager(), this);
        points_viewpager.setAdapter(adapter);

        listAdapter = new PointListAdapter(this);
        points_listview.setAdapter(listAdapter);
        points_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row is only tappable while the list is showing, so this flips listMode back to
                // false; the pager jumps to the tapped row, whose index is the same index into
                // points.
                listMode = !listMode;
                points_viewpager.setCurrentItem(i);
                updateShowMode();
            }
        });

        // The debug check decides once, at creation, which icon and which listener the top button
        // gets.
        if (GlobalObject.getInstance().isDebugUser()) {
            searchBtn.setBackground(getResources().getDrawable(R.drawable.nav_add_white));
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDebugPopWindow(view);
                }
            });
        } else {
            searchBtn.setBackground(getResources().getDrawable(R.drawable.nav_search));
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PointListActivity.this, SearchActivity.class);
                    startActivity(intent);
                }
            });
        }

        // 更新显示模式
        updateShowMode();

        // 事件
        handleBottomActions();

        // 读取数据
        loadPoints();
    }

    /**
     * Wires the four bottom buttons; each reads the current pager page when tapped, not when
     * wired.
     */
    private void handleBottomActions() {
        sectionQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 重要 tab can leave no page to read.
                if (points.isEmpty()) {
                    Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sets the global questionMode to "section" and passes only the section value as
                // text, while the more menu's question action sets "point" and passes the whole
                // object.
                Intent intent = new Intent(PointListActivity.this, QuestionActivity.class);
                // Needs a non-null "section" on the current page, or toString() throws.
                intent.putExtra("data", points.get(points_viewpager.getCurrentItem()).get("section").toString());
                GlobalObject.getInstance().questionMode = "section";
                startActivity(intent);
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reruns the full load from the same intent extras; success replaces bakPoints and
                // resets the tab filter's source, while an empty result finishes the activity.
                loadPoints();;
            }
        });

        exchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between pager and title list without touching the data.
                listMode = !listMode;
                updateShowMode();
            }
        });

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMorePopWindow(view);
            }
        });
    }

    /**
     * Builds the debug menu each time it is opened and anchors it below the top button with
     * showAsDropDown.
     */
    private void showDebugPopWindow(View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        View contentView = LayoutInflater.from(this).inflate(R.layout.point_pop_debug, null);
        // Measuring with UNSPECIFIED gives the content's natural size before the window exists.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        /**计算contentView的高宽**/
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu closes before the empty check, so a tap with no points still dismisses
                // it and shows the toast.
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                if (points.isEmpty()) {
                    Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (view.getId()) {
                    case R.id.menu1:
                        Intent intent = new Intent(PointListActivity.this, ChapterListActivity.class);
                        // Sends the current point to the chapter list along with a chapterMode of
                        // "12".
                        intent.putExtra("chapterMode", "12");
                        intent.putExtra("data", points.get(points_viewpager.getCurrentItem()));
                        startActivity(intent);
                        break;
                    case R.id.menu2:
                        Intent editIntent = new Intent(PointListActivity.this, PointEditActivity.class);
                        editIntent.putExtra("data", points.get(points_viewpager.getCurrentItem()));
                        startActivity(editIntent);
                        break;
                    case R.id.menu3:
                        // Sets "noshow" on the current point and saves it; only after the server
                        // confirms is the point dropped from points and the pager told to rebuild.
                        if (points.get(points_viewpager.getCurrentItem()) != null) {
                            points.get(points_viewpager.getCurrentItem()).put("noshow", true);
                            DDHudView.getInstance().show(PointListActivity.this);
                            // The save runs in the background with the HUD shown, and the callback
                            // hides the HUD whether it succeeds or fails.
                            points.get(points_viewpager.getCurrentItem()).saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    DDHudView.getInstance().hide();
                                    if (e == null) {
                                        points.remove(points_viewpager.getCurrentItem());
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(PointListActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(PointListActivity.this, "删除失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.menu4:
                        break;
                    case R.id.menu5:
                        if (points.get(points_viewpager.getCurrentItem()) != null) {
                            // Writes the negation of the point's current "important" value, so
                            // each tap flips it once per save.
                            points.get(points_viewpager.getCurrentItem()).put("important", !points.get(points_viewpager.getCurrentItem()).getBoolean("important"));
                            DDHudView.getInstance().show(PointListActivity.this);
                            points.get(points_viewpager.getCurrentItem()).saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    DDHudView.getInstance().hide();
                                    if (e == null) {
                                        // After a successful toggle the point is taken out of
                                        // points at the pager's current index at callback time.
                                        points.remove(points_viewpager.getCurrentItem());
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(PointListActivity.this, "切换成功！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(PointListActivity.this, "切换失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        };

        // 处理popWindow 显示内容
        contentView.findViewById(R.id.menu1).setOnClickListener(listener);
        contentView.findViewById(R.id.menu2).setOnClickListener(listener);
        contentView.findViewById(R.id.menu3).setOnClickListener(listener);
        contentView.findViewById(R.id.menu4).setOnClickListener(listener);
        contentView.findViewById(R.id.menu5).setOnClickListener(listener);

        // Outside-touchable plus focusable lets a tap outside the menu close it.
        debugPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .create();
        // 相对于 + 号正下面，同时可以设置偏移量
        debugPopWindow.showAsDropDown(anchorView);
    }

    /**
     * Builds the "more" menu each time it is opened; unlike the debug menu, it is placed by
     * absolute coordinates above the button.
     */
    private void showMorePopWindow(View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        View contentView = LayoutInflater.from(this).inflate(R.layout.point_pop_more, null);
        // The content is measured before it is shown because its width and height are needed to
        // compute its position.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        /**计算contentView的高宽**/
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        // 处理popWindow 显示内容
        handleLogic(contentView);

        morePopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .create();
        // 显示在按钮正上方，水平居中
        morePopWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] + (anchorView.getWidth() / 2) - width / 2, location[1] - height);
    }

    /**
     * Binds one shared listener to all six menu items and switches on the tapped view's id.
     */
    private void handleLogic(View contentView){
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (morePopWindow != null) {
                    morePopWindow.dissmiss();
                    morePopWindow = null;
                }
                // Every action but search reads the point on the current page.
                if (points.isEmpty() && v.getId() != R.id.menu5) {
                    Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (v.getId()) {
                    case R.id.menu1:
                        // Passes the whole current point, rather than its section, with
                        // questionMode set to "point".
                        Intent intent = new Intent(PointListActivity.this, QuestionActivity.class);
                        intent.putExtra("data", points.get(points_viewpager.getCurrentItem()));
                        GlobalObject.getInstance().questionMode = "point";
                        startActivity(intent);
                        break;
                    case R.id.menu2:
                        // Both of these start a server lookup keyed by the current point and open
                        // a list popup when results arrive.
                        readyShowDocs();
                        break;
                    case R.id.menu3:
                        readyShowMoives();
                        break;
                    case R.id.menu4:
                        Intent intent1 = new Intent(PointListActivity.this, MessageCreateActivity.class);
                        // The current point travels under the "relevant" key to the message
                        // editor.
                        intent1.putExtra("relevant", points.get(points_viewpager.getCurrentItem()));
                        startActivity(intent1);
                        break;
                    case R.id.menu5:
                        Intent intent2 = new Intent(PointListActivity.this, SearchActivity.class);
                        startActivity(intent2);
                        break;
                    case R.id.menu6:
                        // Passes the current point, which readySharePoint does not read.
                        readySharePoint(points.get(points_viewpager.getCurrentItem()));
                        break;
                }
            }
        };

        // 处理popWindow 显示内容
        contentView.findViewById(R.id.menu1).setOnClickListener(listener);
        contentView.findViewById(R.id.menu2).setOnClickListener(listener);
        contentView.findViewById(R.id.menu3).setOnClickListener(listener);
        contentView.findViewById(R.id.menu4).setOnClickListener(listener);
        contentView.findViewById(R.id.menu5).setOnClickListener(listener);
        contentView.findViewById(R.id.menu6).setOnClickListener(listener);
    }

    /**
     * Ignores the point and only shows a "not yet available" toast.
     */
    private void readySharePoint (AVObject point) {
        Toast.makeText(this, "暂未开放，敬请期待", Toast.LENGTH_SHORT).show();
    }

    /**
     * Switching to the list shows the list and hides the pager; switching back shows the pager and
     * refreshes the list, so its current-page marker follows the pager.
     */
    private void updateShowMode(){
        if (listMode) {
            detail_view.setVisibility(View.GONE);
            points_listview.setVisibility(View.VISIBLE);
        } else {
            detail_view.setVisibility(View.VISIBLE);
            points_listview.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the intent on every call, so refresh repeats the same request; each server branch
     * replaces bakPoints only on a non-empty result and otherwise toasts and finishes.
     */
    private void loadPoints() {
        Intent intent = getIntent();
        listType = intent.getStringExtra("type");
        // The data extra is tried as a Parcelable first and then as a String; for example,
        // "single" passes an object, while "section" and "chapter" pass an id string, so the first
        // read is null and the string is used.
        Object odata = intent.getParcelableExtra("data");
        if (odata == null) {
            odata = intent.getStringExtra("data");
        }
        if (listType == null) {
            // Fallback for launches that pass only androidParams JSON; any failure here, including
            // a missing androidParams extra or a missing "iData" key, falls into the empty catch
            // and leaves listType null.
            try {
                JSONObject object = new JSONObject(intent.getStringExtra("androidParams"));
                if (object != null) {
                    listType = object.getString("iData");
                }
                // For "webids" the JSON "ids" array replaces odata and is converted to id strings
                // further down.
                if (listType.equals("webids")) {
                    odata = object.getJSONArray("ids");
                }
            } catch (Exception e) {

            }
            // Without a type there is nothing to load, so the screen closes right away.
            if (listType == null) {
                Toast.makeText(this, "暂无考点", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        if (listType.equals("section")) {

            // This branch needs odata to hold a String id; any other type throws at the cast.
            String sectionId = (String) odata;
            DDHudView.getInstance().show(this);
            PointVO.requestPointsWithSection(sectionId, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> retList) {
                    DDHudView.getInstance().hide();
                    // A null or empty result is treated as "no points", so the activity closes
                    // instead of showing an empty pager.
                    if (retList != null && retList.size() > 0) {
                        bakPoints.clear();
                        bakPoints.addAll(retList);
                        reloadData(retList);

                    } else {
                        Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                        PointListActivity.this.finish();
                    }
                }
            });

        } else if (listType.equals("subject")){

        } else if (listType.equals("nosection")){
            DDHudView.getInstance().show(this);
            // Needs a current subject with a non-null "subjectId", or toString() throws before the
            // request is sent.
            PointVO.requestNoSectionPoints(GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString(), new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> retList) {
                    DDHudView.getInstance().hide();
                    if (retList != null && retList.size() > 0) {
                        bakPoints.clear();
                        bakPoints.addAll(retList);
                        reloadData(retList);
                    } else {
                        Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } else if (listType.equals("chapter")){
            String chapterId = (String) odata;
            DDHudView.getInstance().show(this);
            PointVO.requestPointsWithChapter(chapterId, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> retList) {
                    DDHudView.getInstance().hide();
                    if (retList != null && retList.size() > 0) {
                        bakPoints.clear();
                        bakPoints.addAll(retList);
                        reloadData(retList);
                    } else {
                        Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } else if (listType.equals("single")) {
            // One point passed in directly gives a single-page pager with no server call.
            AVObject object = (AVObject) odata;
            bakPoints.clear();
            bakPoints.add(object);
            reloadData(bakPoints);
        } else if (listType.equals("nochapter")) {
            DDHudView.getInstance().show(this);
            PointVO.requestPointsWithoutChapter(new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> retList) {
                    DDHudView.getInstance().hide();
                    if (retList != null && retList.size() > 0) {
                        bakPoints.clear();
                        bakPoints.addAll(retList);
                        reloadData(bakPoints);
                    } else {
                        Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } else if (listType.equals("random")) {
            DDHudView.getInstance().show(this);
            // Asks the server for a random batch of 30 points.
            PointVO.requestRandomPoints(30, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> retList) {
                    DDHudView.getInstance().hide();
                    if (retList != null && retList.size() > 0) {
                        bakPoints.clear();
                        bakPoints.addAll(retList);
                        reloadData(bakPoints);
                    } else {
                        Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } else if (listType.equals("my") || listType.equals("zp")) {

        } else if (listType.equals("list")) {
            // The caller supplies the whole list in the data extra, so no request is made.
            List<AVObject> list = (List<AVObject>) odata;
            bakPoints.clear();
            bakPoints.addAll(list);
            reloadData(bakPoints);
        } else if (listType.equals("ids")) {
            // Reads the ids straight from a String array extra rather than from odata; a null or
            // empty array closes the screen.
            String [] pids = intent.getStringArrayExtra("data");
            if (pids != null && pids.length > 0) {
                PointVO.requestPointsWithobjectIds(pids, new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> retList) {
                        DDHudView.getInstance().hide();
                        if (retList != null && retList.size() > 0) {
                            bakPoints.clear();
                            bakPoints.addAll(retList);
                            reloadData(bakPoints);
                        } else {
                            Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            } else {
                Toast.makeText(this, "暂无考点", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (listType.equals("webids")) {
            // Copies each JSON entry into a string list; an entry that throws is logged and left
            // out, so the id array can be shorter than the JSON array.
            JSONArray jsonArray = (JSONArray) odata;
            List<String> pids = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    try {
                        pids.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (pids != null && pids.size() > 0) {
                // The list is converted to a String array sized to its current length before the
                // id lookup.
                PointVO.requestPointsWithobjectIds(pids.toArray(new String[pids.size()]), new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> retList) {
                        DDHudView.getInstance().hide();
                        if (retList != null && retList.size() > 0) {
                            bakPoints.clear();
                            bakPoints.addAll(retList);
                            reloadData(bakPoints);
                        } else {
                            Toast.makeText(PointListActivity.this, "暂无考点", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            } else {
                Toast.makeText(this, "暂无考点", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Clears points before copying, so the argument must be a different list such as bakPoints or
     * a filter result; passing points itself would leave it empty.
     */
    private void reloadData(List<AVObject> retList) {
        points.clear();
        points.addAll(retList);

        // Because the pager adapter returns POSITION_NONE, this notification rebuilds every page
        // from the new points.
        adapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    // 相关信息
    private void readyShowDocs(){
        // Looks up documents by the current point's section first and falls back to its chapter
        // only when that returns nothing; both values must be non-null or toString() throws.
        DDHudView.getInstance().show(this);
        DocumentVO.requestDocumentWithSection(points.get(points_viewpager.getCurrentItem()).get("section").toString(), new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> retList) {
                DDHudView.getInstance().hide();
                if (retList != null && retList.size() > 0) {
                    showDocListForShow(retList);
                } else {
                    // The fallback reads the current page again when the first lookup returns, not
                    // when the menu was tapped.
                    DocumentVO.requestDocsWithChapter(points.get(points_viewpager.getCurrentItem()).get("chapter").toString(), new RequestArrayInterface() {
                        @Override
                        public void done_array(List<AVObject> retList) {
                            DDHudView.getInstance().hide();
                            if (retList != null && retList.size() > 0) {
                                showDocListForShow(retList);
                            } else {
                                Toast.makeText(PointListActivity.this, "暂无相关规范", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the documents in a screen-wide popup dropped below the "more" button.
     */
    private void showDocListForShow(List<AVObject> data) {
        final View popView = LayoutInflater.from(this).inflate(R.layout.pop_list_layout,null);
        ListView listView = popView.findViewById(R.id.listview_pop);
        DocPopAdapter adapter = new DocPopAdapter(this);
        adapter.setData(data);
        listView.setAdapter(adapter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // The height shows at most 7 rows of 40dp; for example, 3 documents give 120dp and 12 give
        // 280dp, with the rest reached by scrolling.
        int itemCount = 0;
        if (data.size() <= 7) {
            itemCount = data.size();
        } else {
            itemCount = 7;
        }
        final PopupWindow popupWindow = new PopupWindow(popView, screenWidth, itemCount * DensityUtil.dip2px(this, 40));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Adapter positions equal indexes into data, so the tapped row maps straight to
                // its document.
                gotoDoc(data.get(i));
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));

        //显示
        popupWindow.showAsDropDown(moreBtn, -(popupWindow.getWidth() - moreBtn.getWidth()) / 2, 0);
        popupWindow.update();
    }

    private void gotoDoc(AVObject doc) {
        Intent intent = new Intent(PointListActivity.this, DocumentDetailActivity.class);
        // The receiving screen must read the document under this exact "docment" key.
        intent.putExtra("docment", doc);
        startActivity(intent);
    }

    /**
     * Lectures are looked up by the current point's chapter only, with no section step first; the
     * chapter must be non-null.
     */
    private void readyShowMoives(){
        DDHudView.getInstance().show(this);
        LectureVO.requestLecturesWithChapter(points.get(points_viewpager.getCurrentItem()).get("chapter").toString(), new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> retList) {
                DDHudView.getInstance().hide();
                if (retList != null && retList.size() > 0) {
                    showLectureListForShow(retList);
                } else {
                    Toast.makeText(PointListActivity.this, "暂无相关视频", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same popup shape and sizing as the document list, with at most 7 rows of 40dp, below the
     * "more" button.
     */
    private void showLectureListForShow(List<AVObject> data){
        final View popView = LayoutInflater.from(this).inflate(R.layout.pop_list_layout,null);
        ListView listView = popView.findViewById(R.id.listview_pop);
        LecturePopAdapter adapter = new LecturePopAdapter(this);
        adapter.setData(data);
        listView.setAdapter(adapter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int itemCount = 0;
        if (data.size() <= 7) {
            itemCount = data.size();
        } else {
            itemCount = 7;
        }
        final PopupWindow popupWindow = new PopupWindow(popView, screenWidth, itemCount * DensityUtil.dip2px(this, 40));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped lecture opens first and the popup closes after.
                gotoLecture(data.get(i));
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));

        //显示
        popupWindow.showAsDropDown(moreBtn, -(popupWindow.getWidth() - moreBtn.getWidth()) / 2, 0);
        popupWindow.update();
    }

    private void gotoLecture(AVObject lecture) {
        Intent intent = new Intent(PointListActivity.this, LecturePlayerActivity.class);
        // The lecture object is passed under the "lecture" key.
        intent.putExtra("lecture", lecture);
        startActivity(intent);
    }

    /**
     * One title row per entry in points; each call inflates a new row, and getItem returns null,
     * so callers work by position only.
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
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = mInflater.inflate(R.layout.point_listview_item, null);
            TextView textView = view.findViewById(R.id.textView_title);
            // A point with no "title" keeps whatever text the row layout starts with.
            if (points.get(i).get("title") != null) {
                textView.setText(points.get(i).get("title").toString());
            }

            ImageView imageView = view.findViewById(R.id.imageView_cur);
            // The marker icon is shown only on the row whose index matches the pager's current
            // page.
            if (i == points_viewpager.getCurrentItem()) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Lists documents for the document popup; setData must run before the list asks for a count,
     * since getCount reads mData.
     */
    private class DocPopAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<AVObject> mData;

        public void setData(List<AVObject> data) {
            this.mData = data;
        }

        public DocPopAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = mInflater.inflate(R.layout.pop_list_item, null);
            TextView textView = view.findViewById(R.id.textView_title);
            if (mData.get(i).get("title") != null) {
                textView.setText(mData.get(i).get("title").toString());
            }

            ImageView imageView = view.findViewById(R.id.imageView_icon);
            // The icon shows whether each document is flagged important.
            if (mData.get(i).getBoolean("important")) {
                imageView.setBackground(getResources().getDrawable(R.drawable.doc_cell_important));
            } else {
                imageView.setBackground(getResources().getDrawable(R.drawable.doc_cell_doc));
            }

            return view;
        }
    }

    // 每次数据变化都重建页面
    private class PointPageAdapter extends FragmentStatePagerAdapter {

        /**
         * Passed to every page fragment; only the two-argument constructor fills it.
         */
        private Context context;

        /**
         * This file uses only the two-argument constructor; this one leaves context null.
         */
        public PointPageAdapter(FragmentManager fm) {
            super(fm);
        }

        public PointPageAdapter (FragmentManager fm , Context context){
            super(fm);
            this.context=context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles come from each point's "title" string, read at the same index as the
            // page.
            return points.get(position).getString("title");
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new detail fragment for the point at this index each time the pager asks.
            return new PointDetailFragment(points.get(position), context);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


    }

    /**
     * Lists lectures for the lecture popup, with the same setData-before-use rule as the document
     * adapter and a fixed lecture icon on every row.
     */
    private class LecturePopAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<AVObject> mData;

        public void setData(List<AVObject> data) {
            this.mData = data;
        }

        public LecturePopAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = mInflater.inflate(R.layout.pop_list_item, null);
            TextView textView = view.findViewById(R.id.textView_title);
            if (mData.get(i).get("title") != null) {
                textView.setText(mData.get(i).get("title").toString());
            }

            ImageView imageView = view.findViewById(R.id.imageView_icon);
            imageView.setBackground(getResources().getDrawable(R.drawable.point_more_lecture));
            return view;
        }
    }
}
