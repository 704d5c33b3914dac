/*
 * Shows a set of exam questions one per page in a swipeable pager, loading them from the backend
 * in a way chosen by GlobalObject's questionMode and the launching intent. Loaded questions are
 * kept twice: bakquestions holds the full set and questions holds what the pager shows, which the
 * second tab narrows to wrongly answered questions. Answer results live in GlobalObject's result
 * map keyed by object id; they are read from the local database when a list loads and written back
 * in onStop. Bottom buttons open a sheet or comment overlay, toggle collection, search or open a
 * menu, and debug users get an extra menu that edits the current question on the server.
 */
package com.alnolio.icarus.alnolio.Moduel.Exercise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.alnolio.icarus.alnolio.DB.DBQuestion;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageCreateActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.AccuracyVO;
import com.alnolio.icarus.alnolio.Request.Request.DocumentVO;
import com.alnolio.icarus.alnolio.Request.Request.PointVO;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;
import com.alnolio.icarus.alnolio.Util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every page, button and popup reads the current question as
 * questions.get(questionViewPager.getCurrentItem()), so the pager position and the questions list
 * must stay in step; each change to questions is followed by adapter.notifyDataSetChanged().
 */
public class QuestionActivity extends BaseActivity{
    /**
     * Tag under which both the sheet and the comment fragment are added to the overlay container,
     * so each replaces the other.
     */
    protected static final String TAG = "HomeActivity";
    private SegmentTabLayout segmentTabLayout;
    private ViewPager questionViewPager;
    private QuestionPageAdapter adapter;
    private ImageButton debugBtn;
    private ImageButton collectBtn;
    private Button searchBtn;
    private Button commentBtn;
    private Button moreBtn;
    private Button sheetBtn;
    /**
     * Popup references are set back to null when one of their items dismisses them.
     */
    private CustomPopWindow debugPopWindow;
    private CustomPopWindow morePopWindow;
    private PopupWindow docPopWindow;
    private View fragmentView;
    /**
     * Request code that onActivityResult accepts; only a result with this code, RESULT_OK and a
     * non-null intent moves the pager.
     */
    private final int REQUEST_CODE_TO_ANSWERSHEET = 1;
    /**
     * Page to show next. updatePageView sets it to the first unanswered question, the sheet and
     * activity results set it to a picked index, and reloadData resets it to 0 when the shown list
     * shrinks below it.
     */
    private int currentIndex = 0;
    /**
     * Questions the pager shows; the adapter counts and builds its pages straight from this list.
     */
    private List<AVObject> questions = new ArrayList<AVObject>();
    /**
     * Full list from the last load, never filtered; the tab filter and onStop read from it so the
     * wrong-question tab can always be rebuilt from everything loaded.
     */
    private List<AVObject> bakquestions = new ArrayList<AVObject>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI, which looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_activity);
        initUI();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The debug button is visible only for debug users, who can leave for edit screens from
        // its menu; on return every page is rebuilt (the adapter returns POSITION_NONE) so edits
        // saved there show up.
        if (debugBtn.getVisibility()==View.VISIBLE){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Views are found and the adapter attached before receiveQuestions runs, because search mode
     * calls updatePageView synchronously from there and every other mode calls it from a request
     * callback, and both paths notify the adapter and move the pager.
     */
    private void initUI(){
        segmentTabLayout = (SegmentTabLayout)findViewById(R.id.segment_question);
        collectBtn = (ImageButton)findViewById(R.id.imagebutton_collect);
        debugBtn = (ImageButton)findViewById(R.id.imagebutton_debug);
        // debugBtn's visibility doubles as the debug-user check later, in onResume.
        if(GlobalObject.getInstance().isDebugUser())
        {
            debugBtn.setVisibility(View.VISIBLE);
        }else
        {
            debugBtn.setVisibility(View.GONE);
        }

        questionViewPager = (ViewPager)findViewById(R.id.viewpager_question);
        adapter = new QuestionPageAdapter(getSupportFragmentManager(), this);
        questionViewPager.setAdapter(adapter);
        searchBtn = (Button)findViewById(R.id.button_search);
        commentBtn = (Button)findViewById(R.id.button_comment);
        sheetBtn = (Button)findViewById(R.id.button_sheet);
        moreBtn = (Button)findViewById(R.id.button_more);
        fragmentView = (View)findViewById(R.id.question_fragment_content);
        // The overlay container for the sheet and comment fragments starts hidden and is shown
        // only while one of them is open.
        fragmentView.setVisibility(View.GONE);
        initActions();
        receiveQuestions();
        // Tab 0 is the practice tab with all loaded questions, tab 1 the wrong-question tab.
        String[] titles = new String[] { "练习模式", "错题模式"};
        segmentTabLayout.setTabData(titles);
        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Any open sheet or comment overlay is closed first, since it was built from the
                // list about to be replaced.
                if(fragmentView.getVisibility()==View.VISIBLE)
                {
                    fragmentView.setVisibility(View.GONE);
                }
                if(position==0)
                {
                    reloadData(bakquestions);
                }else
                {
                    // Tab 1 keeps only questions whose stored result is done and not right;
                    // unanswered questions are left out. For example, with A done and right, B
                    // done and wrong, and C not done, only B is shown.
                    List<AVObject> errorQuestions = new ArrayList<AVObject>();
                    for (int i=0;i<bakquestions.size();i++)
                    {
                        QuestionAppendVO appendVo = GlobalObject.getInstance().getQuestionResult().get(bakquestions.get(i).getObjectId());
                        if(appendVo!=null&& appendVo.isDone)
                        {
                            if(!appendVo.isRight)
                            {
                                errorQuestions.add((bakquestions.get(i)));
                            }
                        }
                    }
                    // reloadData leaves bakquestions alone, so choosing tab 0 again restores every
                    // loaded question.
                    reloadData(errorQuestions);

                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        // Only onPageScrolled does work; it keeps the collect button and comment label in step
        // with the page under the user's finger.
        questionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            // Runs repeatedly during a drag, with position as the leftmost visible page. The collect
            // state and comment label follow that position, read straight from questions by index.
            // An empty list (the wrong-answer tab with nothing wrong) still reports position 0.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                if(position>=questions.size())
                {
                    return;
                }
                // The collect flag lives in the local database, not on the AVObject, so it is
                // looked up by object id; no stored row counts as not collected.
                DBQuestion dbquestion = DBSurveyorManager.findQuestion(questions.get(position).getObjectId());
                if(dbquestion!=null&&dbquestion.isCollect())
                {
                    collectBtn.setSelected(true);
                }else
                {
                    collectBtn.setSelected(false);
                }
                AVObject question = questions.get(position);
                // The label caps the count at 99: a count of 5 gives 评论(5), 150 gives 评论(99), and
                // 0 leaves the plain label.
                if(question!=null&&question.getInt("commentCount")>0)
                {
                    commentBtn.setText(String.format("评论(%d)", (question.getInt("commentCount")<=99)?question.getInt("commentCount"):99));
                }else
                {
                    commentBtn.setText("评论");

                }
            }

            @Override
            public void onPageSelected(int position)
            {
            }
        });


    }
    /**
     * Buttons that act on the current question return early when questions is empty, because they
     * index it by the pager position; search and the sheet need no current question.
     */
    private void initActions(){
        debugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(questions.isEmpty())
                {
                    return;
                }
                showDebugPopWindow(view);
            }
        });
        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state mirrors the stored collect flag for the current
                // page. The database is written first and the button flipped after. With no page
                // shown there is nothing to collect.
                if(questions.isEmpty())
                {
                    return;
                }
                if(collectBtn.isSelected())
                {
                    DBSurveyorManager.removeCollectQuestion(questions.get(questionViewPager.getCurrentItem()).getObjectId());
                }else
                {
                    DBSurveyorManager.addCollectQuestion(questions.get(questionViewPager.getCurrentItem()).getObjectId());
                }
                collectBtn.setSelected(!collectBtn.isSelected());
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
        sheetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuestionSheetFragment();
            }
        });
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(questions.isEmpty())
                {
                    return;
                }
                showQuestionCommentFragment();
            }
        });
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(questions.isEmpty())
                {
                    return;
                }
                showMorePopWindow(view);
            }
        });
    }
    /**
     * Builds a new sheet over the pager on each tap, replacing whatever fragment the overlay held.
     * The sheet gets the ids of the shown list, so in the wrong-question tab it lists only those,
     * and the index it reports back indexes that same list.
     */
    private void showQuestionSheetFragment(){
        if(fragmentView.getVisibility()==View.GONE)
        {
            fragmentView.setVisibility(View.VISIBLE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        QuestionSheetFragment sheetFragment = new QuestionSheetFragment();
        ArrayList<String>questionIds = new ArrayList<String>();
        for(int i=0;i<questions.size();i++)
        {
            questionIds.add(questions.get(i).getObjectId());
        }
        // The ids are assigned straight into the fragment's field before the transaction is
        // committed.
        sheetFragment.questionIds = questionIds;
        sheetFragment.setQuestionSheetCallBack(new QuestionSheetFragment.QuestionSheetCallBack() {
            @Override
            public void closeClick() {
                fragmentView.setVisibility(View.GONE);
            }

            @Override
            public void resetClick() {
                fragmentView.setVisibility(View.GONE);
                // After a reset every page is rebuilt so the pages reflect whatever the sheet
                // changed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void clickAtPosition(Integer questionIndex) {
                fragmentView.setVisibility(View.GONE);
                // currentIndex is kept in step with the pager so a later reloadData can compare it
                // with the new list size.
                currentIndex = questionIndex;
                questionViewPager.setCurrentItem(currentIndex);
            }
        });
        fragmentTransaction.replace(R.id.question_fragment_content, sheetFragment, TAG);
        // commitAllowingStateLoss lets the replace go through even after the activity's state was
        // saved; in that case the change can be lost on restore instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Callers reach this only with a non-empty list, since the fragment is handed the question at
     * the pager position; it takes the same container and tag as the sheet.
     */
    private void showQuestionCommentFragment(){
        if(fragmentView.getVisibility()==View.GONE)
        {
            fragmentView.setVisibility(View.VISIBLE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        QuestionCommentFragment commentFragment = new QuestionCommentFragment();
        commentFragment.question = questions.get(questionViewPager.getCurrentItem());
        commentFragment.setQuestionCommentCallBack(new QuestionCommentFragment.QuestionCommentCallBack() {
            @Override
            public void closeClick() {
                fragmentView.setVisibility(View.GONE);
            }
        });
        fragmentTransaction.replace(R.id.question_fragment_content, commentFragment, TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Called once per load with a non-empty list. Both lists get the same content, so after any
     * load the pager shows every question, whatever tab filter was applied before.
     */
    private void updatePageView(List<AVObject> objects){
        bakquestions.clear();
        bakquestions.addAll(objects);
        questions.clear();
        questions.addAll(objects);
        // Outside examed mode, stored results for these questions are loaded into GlobalObject
        // first, then the pager starts at the first question with no result or an unfinished one.
        // For example, if questions 0 and 1 are done and 2 has no result, currentIndex becomes 2.
        // If every question is done, no break happens and currentIndex keeps its previous value.
        if(!GlobalObject.getInstance().questionMode.equals("examed"))
        {
            GlobalObject.getInstance().loadQuestionFromDB(bakquestions);
            for(int i=0;i<questions.size();i++)
            {
                QuestionAppendVO appendVo = GlobalObject.getInstance().getQuestionResult().get(questions.get(i).getObjectId());
                if(appendVo==null)
                {
                    currentIndex = i;
                    break;
                }
                if (!appendVo.isDone)
                {
                    currentIndex = i;
                    break;
                }
            }
        }else
        {
            // In examed mode the stored results are not loaded here and the pager always starts at
            // the first question.
            currentIndex = 0;
        }

        // Pages must exist before setCurrentItem can reach them, so the adapter is notified first.
        adapter.notifyDataSetChanged();
        // setCurrentItem and the collect lookup run only for an index inside the list, which
        // matters when currentIndex was kept from an earlier, longer list.
        if(currentIndex<questions.size()) {
            questionViewPager.setCurrentItem(currentIndex);
            // The collect button is set here for the starting page as well as from onPageScrolled.
            DBQuestion dbquestion = DBSurveyorManager.findQuestion(questions.get(currentIndex).getObjectId());
            if(dbquestion!=null&&dbquestion.isCollect())
            {
                collectBtn.setSelected(true);
            }else
            {
                collectBtn.setSelected(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A missing "index" extra means 0. An index outside the shown list leaves the pager where
        // it is, while currentIndex still takes the new value.
        if(requestCode==REQUEST_CODE_TO_ANSWERSHEET&&resultCode== Activity.RESULT_OK&&intent!=null)
        {
            currentIndex = intent.getIntExtra("index", 0);
            if (currentIndex<questions.size()) {
                questionViewPager.setCurrentItem(currentIndex);
            }
        }
    }
    /**
     * Picks how to load questions from GlobalObject's questionMode; only the androidParams path
     * below writes the mode here. Each branch either shows the loading HUD, sends one request and
     * passes a non-empty result to updatePageView, or shows the no-questions toast and finishes; a
     * null or empty result also finishes the activity.
     */
    private void receiveQuestions(){
        final Intent intent = getIntent();
        // The "data" extra is read as a Parcelable here; the id-based modes below read the same
        // key again as a String or a String list.
        Object object = intent.getParcelableExtra("data");
        // Without a Parcelable, the launch is read from the "androidParams" JSON: "iData" names
        // the mode, and for "webids" an "ids" array becomes the object used by that branch. Any
        // exception while parsing, including a missing extra or key, is swallowed and the mode
        // stays as it was.
        if(object==null)
        {
            try {
                JSONObject parasObj = new JSONObject(intent.getStringExtra("androidParams"));
                if(parasObj!=null)
                {
                    String mode = parasObj.getString("iData");
                    if(mode!=null&&mode.equals("random"))//全部题库练习
                    {
                        GlobalObject.getInstance().questionMode = "random";
                    }
                    if (mode.equals("webids"))
                    {
                        object = parasObj.getJSONArray("ids");
                        GlobalObject.getInstance().questionMode = "webids";
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
        if(GlobalObject.getInstance().questionMode=="nochapter")
        {
            DDHudView.getInstance().show(QuestionActivity.this);
            // Loads the current subject's questions that have no section; the subject id comes
            // from GlobalObject's current subject map.
            QuestionVO.requestNoSectionQuestions(GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString(), new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }
            });
        }else if(GlobalObject.getInstance().questionMode=="wrong")
        {
            // The wrong, collect, examed and customer modes all fetch by a String list of object
            // ids under "data"; they differ only in the mode left set, which updatePageView and
            // onStop read.
            ArrayList<String> ids = intent.getStringArrayListExtra("data");
            DDHudView.getInstance().show(QuestionActivity.this);
            QuestionVO.requestQuestionWithObjectIds(ids, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
        else if(GlobalObject.getInstance().questionMode=="collect")
        {
            ArrayList<String> ids = intent.getStringArrayListExtra("data");
            DDHudView.getInstance().show(QuestionActivity.this);
            QuestionVO.requestQuestionWithObjectIds(ids, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }else if(GlobalObject.getInstance().questionMode=="point")
        {
            // Point mode needs the parcelled point object; without it the activity closes at once.
            if(object!=null)
            {
                DDHudView.getInstance().show(QuestionActivity.this);
                QuestionVO.requestQuestionWithPoint((AVObject) object, new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> objects) {
                        DDHudView.getInstance().hide();
                        if(objects!=null&&objects.size()>0)
                        {
                            updatePageView(objects);
                        }else
                        {
                            Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }else
            {
                Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else if(GlobalObject.getInstance().questionMode=="section")
        {
            // The section id under "data" is also the id onStop sends with the section's accuracy,
            // so this one extra serves both places.
            String sectionId = intent.getStringExtra("data");
            if(sectionId!=null)
            {
                DDHudView.getInstance().show(QuestionActivity.this);
                QuestionVO.requestQuestionWithSection(sectionId, new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> objects) {
                        DDHudView.getInstance().hide();
                        if(objects!=null&&objects.size()>0)
                        {
                            updatePageView(objects);
                        }else
                        {
                            Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }else
            {
                Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else if(GlobalObject.getInstance().questionMode=="chapter")
        {
            String chapterId = intent.getStringExtra("data");
            if(chapterId!=null)
            {
                DDHudView.getInstance().show(QuestionActivity.this);
                QuestionVO.requestQuestionWithChapter(chapterId, new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> objects) {
                        DDHudView.getInstance().hide();
                        if(objects!=null&&objects.size()>0)
                        {
                            updatePageView(objects);
                        }else
                        {
                            Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }else
            {
                Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else if(GlobalObject.getInstance().questionMode=="random")
        {
            DDHudView.getInstance().show(QuestionActivity.this);
            // Asks the backend for 30 random questions.
            QuestionVO.requestRandomQuestions(30, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }else if(GlobalObject.getInstance().questionMode=="search")
        {
            // A searched question arrives whole, so no request is made; only an object of class
            // new_question is shown, and anything else closes the screen.
            if(object!=null)
            {
                AVObject question = (AVObject)object;
                if(question.getClassName().equals("new_question"))
                {
                    ArrayList<AVObject> questions = new ArrayList<AVObject>();
                    questions.add(question);
                    updatePageView(questions);
                    return;
                }
            }
            Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
            finish();

        }
        else if(GlobalObject.getInstance().questionMode=="notice")
        {
            String objectId = intent.getStringExtra("data");
            if(objectId!=null)
            {
                DDHudView.getInstance().show(QuestionActivity.this);
                QuestionVO.requestQuestionWithObjectId(objectId, new RequestArrayInterface() {
                    @Override
                    public void done_array(List<AVObject> objects) {
                        DDHudView.getInstance().hide();
                        if(objects!=null&&objects.size()>0)
                        {
                            updatePageView(objects);
                        }else
                        {
                            Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }else
            {
                Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else if(GlobalObject.getInstance().questionMode=="examed")
        {
            ArrayList<String> ids = intent.getStringArrayListExtra("data");
            DDHudView.getInstance().show(QuestionActivity.this);
            QuestionVO.requestQuestionWithObjectIds(ids, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }else if(GlobalObject.getInstance().questionMode=="customer")
        {
            ArrayList<String> ids = intent.getStringArrayListExtra("data");
            DDHudView.getInstance().show(QuestionActivity.this);
            QuestionVO.requestQuestionWithObjectIds(ids, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }else if(GlobalObject.getInstance().questionMode=="webids")
        {
            // The ids array was put into object by the androidParams parsing above; an entry that
            // cannot be read as a string is logged and skipped, and a null array leaves the id
            // list empty.
            JSONArray ids = (JSONArray)object;
            ArrayList<String> objectIds = new ArrayList<String>();
            if(ids!=null)
            {
                for (int i=0;i<ids.length();i++)
                {
                    try {
                        objectIds.add(ids.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            DDHudView.getInstance().show(QuestionActivity.this);
            QuestionVO.requestQuestionWithObjectIds(objectIds, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }else if(GlobalObject.getInstance().questionMode=="document")
        {
            // Loads the questions linked to the parcelled document object.
            DDHudView.getInstance().show(QuestionActivity.this);
            QuestionVO.requestQuestionWithDocument((AVObject) object, new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> objects) {
                    DDHudView.getInstance().hide();
                    if(objects!=null&&objects.size()>0)
                    {
                        updatePageView(objects);
                    }else
                    {
                        Toast.makeText(QuestionActivity.this,"暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
    }
    /**
     * Replaces only the shown list; bakquestions and stored results stay as they are. currentIndex
     * falls back to 0 only when it no longer fits, e.g. index 12 with 4 wrong questions becomes 0,
     * and the pager is not moved here.
     */
    private void reloadData(List<AVObject> objects){
        questions.clear();
        questions.addAll(objects);
        if(currentIndex>=questions.size())
        {
            currentIndex = 0;
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Saves results for the full loaded list, not the filtered one, each time the screen stops. A
     * section practice also saves the section's accuracy: right answers among its done questions.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(bakquestions!=null)
        {
            GlobalObject.getInstance().saveQuestionToDB(bakquestions);
            if (GlobalObject.getInstance().questionMode.equals("section")) {
                // Example: with 10 questions, 8 of them done and 6 of those right, it saves 0.75
                // with a count of 8. With none done nothing is sent, which also avoids dividing by
                // zero.
                int done = 0, right = 0;
                for (AVObject q : bakquestions) {
                    QuestionAppendVO vo = GlobalObject.getInstance().getQuestionResult().get(q.getObjectId());
                    if (vo != null && vo.isDone) {
                        done++;
                        if (vo.isRight) {
                            right++;
                        }
                    }
                }
                if (done > 0) {
                    AccuracyVO.saveAccuracy((float) right / done, done, getIntent().getStringExtra("data"), new RequestBoolInterface() {
                        @Override
                        public void done_bool(boolean b) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds pages on demand from questions. getItemPosition returns POSITION_NONE, so every
     * notifyDataSetChanged discards and recreates all pages; that is how list swaps, answer resets
     * and server edits reach the screen.
     */
    private class QuestionPageAdapter extends FragmentStatePagerAdapter {
        private Context context;

        /**
         * This constructor leaves context null, which each page then receives.
         */
        public QuestionPageAdapter(FragmentManager fm) {
            super(fm);
        }
        public QuestionPageAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the question's title field; position must lie inside questions.
            return questions.get(position).getString("title");
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its question, a position label such as 3/20 for position 2 of 20
            // questions, and the context. The label uses the shown list's size, so in the
            // wrong-question tab it counts only wrong questions.
            QuestionDetailFragment questionDetailfragment = new QuestionDetailFragment(questions.get(position),String.format("%d/%d", position+1,questions.size()), context);
            questionDetailfragment.setQuestionDetailCallBack(new QuestionDetailFragment.QuestionDetailCallBack() {
                @Override
                public void next() {
                    // Moves on only when a next page exists: with 20 questions, next() on position
                    // 19 does nothing.
                    if(questions.size()>questionViewPager.getCurrentItem()+1)
                    {
                        questionViewPager.setCurrentItem(questionViewPager.getCurrentItem() + 1);
                    }
                }
            });
            return questionDetailfragment;
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Builds the debug menu fresh on each tap and shows it under the button; every item first
     * dismisses the menu and clears debugPopWindow, then acts on the question at the current pager
     * position.
     */
    private void showDebugPopWindow(View view){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View contentView = LayoutInflater.from(this).inflate(R.layout.question_pop_debug, null);
        contentView.measure(0, 0);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        contentView.findViewById(R.id.menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                //修改相关章节
                Intent intent = new Intent(QuestionActivity.this, ChapterListActivity.class);
                intent.putExtra("chapterMode","9");
                intent.putExtra("data", questions.get(questionViewPager.getCurrentItem()));

                startActivity(intent);
            }
        });
        contentView.findViewById(R.id.menu2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                //关联考点
                showPointsForChoose();
            }
        });
        contentView.findViewById(R.id.menu3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                //修改题目细节
                Intent intent = new Intent(QuestionActivity.this, QuestionEditActivity.class);
                intent.putExtra("data", questions.get(questionViewPager.getCurrentItem()));
                startActivity(intent);
            }
        });
        contentView.findViewById(R.id.menu4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                // Hides the question by setting noshow to true on the server object. Only after
                // the save succeeds is the entry at the pager position taken out of questions and
                // the pages rebuilt; on failure the list is left unchanged and a toast asks to
                // retry. bakquestions is not changed.
                if(questions.get(questionViewPager.getCurrentItem())!=null)
                {
                    questions.get(questionViewPager.getCurrentItem()).put("noshow", true);
                    DDHudView.getInstance().show(QuestionActivity.this);
                    questions.get(questionViewPager.getCurrentItem()).saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            DDHudView.getInstance().hide();
                            if(e==null)
                            {
                                questions.remove(questionViewPager.getCurrentItem());
                                adapter.notifyDataSetChanged();
                                Toast.makeText(QuestionActivity.this,"删除成功！", Toast.LENGTH_SHORT).show();
                            }else
                            {
                                Toast.makeText(QuestionActivity.this,"删除失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        contentView.findViewById(R.id.menu5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                //从本章节规范中选择关联规范
                showChapterDocFroChoose();
            }
        });
        contentView.findViewById(R.id.menu6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugPopWindow != null) {
                    debugPopWindow.dissmiss();
                    debugPopWindow = null;
                }
                //从全部规范中选择关联规范
                showAllDocFroChoose();
            }
        });
        debugPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .create();
        debugPopWindow.showAsDropDown(view);
    }
    /**
     * Lists the points of the current question's section; toString() is called on the section
     * field directly, so that field must be set.
     */
    private void showPointsForChoose(){
        DDHudView.getInstance().show(QuestionActivity.this);
        PointVO.requestPointsWithSection(questions.get(questionViewPager.getCurrentItem()).get("section").toString(), new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                DDHudView.getInstance().hide();
                if(objects!=null&&objects.size()>0)
                {
                    //显示为考点
                    showPointsListFroShow(objects);
                }else
                {
                    Toast.makeText(QuestionActivity.this,"暂无相关考点", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    /**
     * Looks for documents of the current question's section first and, when none come back, for
     * documents of its chapter; the toast appears only when both lookups return nothing.
     */
    private void showChapterDocFroChoose(){
        DDHudView.getInstance().show(QuestionActivity.this);
        DocumentVO.requestDocumentWithSection(questions.get(questionViewPager.getCurrentItem()).get("section").toString(), new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                DDHudView.getInstance().hide();
                if(objects!=null&&objects.size()>0)
                {
                    showDocListForShow(objects);
                }else
                {
                    //本节无规范时按章查找
                    DocumentVO.requestDocsWithChapter(questions.get(questionViewPager.getCurrentItem()).get("chapter").toString(), new RequestArrayInterface() {
                        @Override
                        public void done_array(List<AVObject> objects) {
                            DDHudView.getInstance().hide();
                            if(objects!=null&&objects.size()>0)
                            {
                                showDocListForShow(objects);
                            }else
                            {
                                Toast.makeText(QuestionActivity.this,"暂无相关规范", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * Offers every document, for questions whose own section and chapter give no suitable match.
     */
    private void showAllDocFroChoose(){
        DDHudView.getInstance().show(QuestionActivity.this);
        DocumentVO.requestAllDoc(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> objects) {
                DDHudView.getInstance().hide();
                if(objects!=null&&objects.size()>0)
                {
                    showDocListForShow(objects);
                }else
                {
                    Toast.makeText(QuestionActivity.this,"暂无相关规范", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Shows the points in a full-width popup list under the debug button; picking one sets it as
     * the question's point and saves in the background. The popup is kept in docPopWindow so the
     * item click can dismiss and clear it.
     */
    private void showPointsListFroShow(final List<AVObject> objects){
        //listview里的条目
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_list_layout, null);
        ListView listView = (ListView) contentView.findViewById(R.id.listview_pop);
        // This local adapter hides the pager adapter field, which is why the save callback below
        // reaches the pager adapter as QuestionActivity.this.adapter.
        DocPopAdapter adapter = new DocPopAdapter(this);
        adapter.setData(objects);
        listView.setAdapter(adapter);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Height is 40dp per row for at most 7 rows, and longer lists scroll inside it: 3 points
        // give 120dp, 12 give 280dp.
        docPopWindow = new PopupWindow(contentView,
                width,DensityUtil.dip2px(this,40)*((objects.size()<=7)?objects.size():7));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (docPopWindow != null) {
                    docPopWindow.dismiss();
                    docPopWindow = null;
                }
                // The question is read at click time from the pager position, not from the moment
                // the popup opened.
                AVObject question = questions.get(questionViewPager.getCurrentItem());
                question.put("point",objects.get(i));
                question.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e==null)
                        {
                            QuestionActivity.this.adapter.notifyDataSetChanged();
                            Toast.makeText(QuestionActivity.this,"关联成功", Toast.LENGTH_SHORT).show();
                        }else
                        {
                            Toast.makeText(QuestionActivity.this,"关联失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        docPopWindow.setFocusable(true);
        docPopWindow.setTouchable(true);
        docPopWindow.setOutsideTouchable(true);
        docPopWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        // The x offset centers the popup on the debug button: a 1080px popup over a 120px button
        // shifts left by 480px; y drops 30px below the button.
        docPopWindow.showAsDropDown(debugBtn, -(docPopWindow.getWidth() - debugBtn.getWidth()) / 2, 30);
        docPopWindow.update();
    }
    /**
     * Same popup as the point list but for documents, saving the pick in the question's doc field;
     * the window is held in a local final so the click handler can dismiss it.
     */
    private void showDocListForShow(final List<AVObject> objects){
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_list_layout, null);
        ListView listView = (ListView) contentView.findViewById(R.id.listview_pop);
        DocPopAdapter adapter = new DocPopAdapter(this);
        adapter.setData(objects);
        listView.setAdapter(adapter);
        int width = getResources().getDisplayMetrics().widthPixels;
        final PopupWindow popupWindow = new PopupWindow(contentView,
                width,DensityUtil.dip2px(this,40)*((objects.size()<=7)?objects.size():7));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                AVObject question = questions.get(questionViewPager.getCurrentItem());
                question.put("doc",objects.get(i));
                question.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e==null)
                        {
                            QuestionActivity.this.adapter.notifyDataSetChanged();
                            Toast.makeText(QuestionActivity.this,"关联成功", Toast.LENGTH_SHORT).show();
                        }else
                        {
                            Toast.makeText(QuestionActivity.this,"关联失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        popupWindow.showAsDropDown(debugBtn, -(popupWindow.getWidth() - debugBtn.getWidth()) / 2, 30);
        popupWindow.update();
    }
    /**
     * The content is measured with unspecified sizes so its size is known before display, and the
     * popup is placed centered above the tapped button: a button at x 600 that is 100px wide with
     * a 300px popup gives x 500, and y is the button's top minus the popup height.
     */
    private void showMorePopWindow(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View contentView = LayoutInflater.from(this).inflate(R.layout.question_pop_more, null);
        contentView.measure(0, 0);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        // The item handlers read morePopWindow only when clicked, by which time the window below
        // has been assigned.
        handleLogic(contentView);
        morePopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .create();
        morePopWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - popupWidth / 2, location[1] - popupHeight);
    }
    /**
     * Wires three menu items, each closing the menu first and then acting on the question at the
     * current pager position.
     */
    private void handleLogic(View view) {
        view.findViewById(R.id.menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (morePopWindow != null) {
                    morePopWindow.dissmiss();
                    morePopWindow = null;
                }
                // Opens the message screen with the current question attached under "relevant".
                Intent intent = new Intent(QuestionActivity.this, MessageCreateActivity.class);
                intent.putExtra("relevant", questions.get(questionViewPager.getCurrentItem()));
                startActivity(intent);
            }
        });

        view.findViewById(R.id.menu3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (morePopWindow != null) {
                    morePopWindow.dissmiss();
                    morePopWindow = null;
                }
                // Clears this question's answer from both the in-memory result map and the local
                // database, then rebuilds the pages so it shows unanswered; both stores are
                // cleared so neither copy brings the answer back on the next load or save.
                String objectId = questions.get(questionViewPager.getCurrentItem()).getObjectId();
                //移除答案记录
                GlobalObject.getInstance().getQuestionResult().remove(objectId);
                //同时清除本地数据库相关记录
                ArrayList<String> questionIds = new ArrayList<String>();
                questionIds.add(objectId);
                DBSurveyorManager.removeQuestionListFromDB(questionIds);
                adapter.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.menu4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (morePopWindow != null) {
                    morePopWindow.dissmiss();
                    morePopWindow = null;
                }
                // Opens QuestionJCActivity with the current question as "data".
                Intent intent = new Intent(QuestionActivity.this,QuestionJCActivity.class);
                intent.putExtra("data", questions.get(questionViewPager.getCurrentItem()));
                startActivity(intent);
            }
        });
    }
    /**
     * List adapter that shows each object's title with a fixed lecture icon. setData must be
     * called before the list first asks for its count. getItem returns null, so click handlers
     * look items up in their own list by position.
     */
    public class LecturePopAdapter extends BaseAdapter{
        private List<AVObject> mData;
        public void setData(List<AVObject> data){
            this.mData = data;
        }
        private LayoutInflater mInflater;

        public LecturePopAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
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
            // A new row is inflated on every call, without reusing convertView; a missing title
            // leaves the text view as the layout defines it.
            convertView = mInflater.inflate(R.layout.pop_list_item, null);
            TextView textView = (TextView) convertView.findViewById(R.id.textView_title);
            if(mData.get(position).get("title")!=null)
            {
                textView.setText(mData.get(position).get("title").toString());
            }
            ImageView iconView = (ImageView)convertView.findViewById(R.id.imageView_icon);
            iconView.setBackground(getResources().getDrawable(R.drawable.point_more_lecture));
            return convertView;
        }
    }
    /**
     * Serves both the point and the document popups with the same contract as LecturePopAdapter,
     * except that the icon follows each object's important flag.
     */
    private class DocPopAdapter extends BaseAdapter{
        private List<AVObject> mData;
        public void setData(List<AVObject> data){
            this.mData = data;
        }
        private LayoutInflater mInflater;

        public DocPopAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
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
            TextView textView = (TextView) convertView.findViewById(R.id.textView_title);
            if(mData.get(position).get("title")!=null)
            {
                textView.setText(mData.get(position).get("title").toString());
            }
            ImageView iconView = (ImageView)convertView.findViewById(R.id.imageView_icon);
            if(mData.get(position).getBoolean("important"))
            {
                iconView.setBackground(getResources().getDrawable(R.drawable.doc_cell_important));
            }else
            {
                iconView.setBackground(getResources().getDrawable(R.drawable.doc_cell_doc));
            }

            return convertView;
        }
    }
}
