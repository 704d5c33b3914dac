/*
 * Breaks a finished exam down by chapter and section, showing how many questions were answered
 * wrongly in each. The host sets chapterMode, theSubject and questions before the fragment is
 * shown. onCreateView sets the tip text for the mode, wires two list adapters and groups the
 * wrongly answered questions into questionMap by section id; onResume then copies the subject's
 * chapters, and the first chapter's sections, into the lists. Picking a chapter on the left swaps
 * the section list on the right, and both adapters read questionMap to draw a count badge that is
 * hidden where the count is zero.
 */
package com.alnolio.icarus.alnolio.Moduel.Exam;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExamResultChapterFragment extends Fragment {

    private TextView tipsTV;
    private ListView title_lv;
    private ListView content_lv;
    /**
     * Host activity captured in onCreateView and used as the adapters' context.
     */
    Activity activity;

    private ExamChapterAdapter chapterAdapter;
    private ExamSectionAdapter sectionAdapter;

    /**
     * The result screen sets "5"; the mode otherwise only changes the tip text.
     */
    public String chapterMode = "1";
    /**
     * Subject map whose "chapters" entry is a list of chapter maps, each with a "title" and a
     * "sections" list of maps holding "title" and "sectionId"; it must be set before onResume.
     */
    public HashMap theSubject;

    /**
     * Backing list for the left list view, refilled from theSubject on each resume.
     */
    private List<HashMap> chapters= new ArrayList<HashMap>();
    /**
     * Sections of the currently selected chapter, the backing list for the right list view.
     */
    private List<HashMap> sections = new ArrayList<HashMap>();

    public List<AVObject> questions = new ArrayList<>();
    /**
     * Section id mapped to the wrongly answered questions in that section; a key exists only once
     * a question was added, so no list here is empty.
     */
    private HashMap<String, ArrayList<AVObject>> questionMap = new HashMap<>();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.exam_result_chapter_fragment, container, false);
        this.activity = getActivity();

        title_lv = (ListView)localView.findViewById(R.id.titlelistview);
        content_lv = (ListView)localView.findViewById(R.id.contentlistview);

        tipsTV = (TextView)localView.findViewById(R.id.chapter_textview_tips);
        // "5" explains the numbers as wrong-question counts, "6" as accuracy, and any other mode
        // gets a debug-mode label.
        if (this.chapterMode.equals("5"))
            tipsTV.setText("各章节数据为对应的错误题数量");
        else if (this.chapterMode.equals("6"))
            tipsTV.setText("各章节数据为对应的正确率");
        else
            tipsTV.setText("调试模式");

        // Adapters are built here so they already exist when onResume calls loadChapters.
        this.initUI();
        this.loadQuestions();
        return localView;
    }

    private void initUI() {
        this.chapterAdapter = new ExamChapterAdapter(this.activity);
        this.sectionAdapter = new ExamSectionAdapter(this.activity);
        this.title_lv.setAdapter(chapterAdapter);
        this.content_lv.setAdapter(sectionAdapter);
        this.title_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The selection is stored in the adapter so getView can highlight the tapped
                // chapter on redraw.
                ExamResultChapterFragment.this.chapterAdapter.setSelectedIndex(index);
                ExamResultChapterFragment.this.chapterAdapter.notifyDataSetChanged();

                ExamResultChapterFragment.this.sections.clear();
                // Replaces the right list with the tapped chapter's "sections", so only one
                // chapter's sections show at a time.
                ExamResultChapterFragment.this.sections.addAll((List)ExamResultChapterFragment.this.chapters.get(ExamResultChapterFragment.this.chapterAdapter.getSelectedIndex()).get("sections"));
                ExamResultChapterFragment.this.sectionAdapter.notifyDataSetChanged();
            }
        });
        this.content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                if (ExamResultChapterFragment.this.chapterMode.equals("6"))
                {

                }
                else if (ExamResultChapterFragment.this.chapterMode.equals("5"))
                {

                }
            }
        });
    }

    private void loadQuestions() {
        // Without a signed-in user a "please log in" toast shows and questionMap stays empty, so
        // no badges appear.
        if (AVUser.getCurrentUser()==null)
            Toast.makeText(this.getActivity(), "请登录", Toast.LENGTH_SHORT).show();
        else
            this.handleExamResultBySections();
    }

    // Groups the wrongly answered questions by their section id
    private void handleExamResultBySections() {
        // Cleared first so a second call rebuilds the map instead of adding questions twice.
        questionMap.clear();
        for (int i=0; i<questions.size(); i++) {
            QuestionAppendVO questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(questions.get(i).getObjectId());
            // Only results that are done and not right count; unanswered questions, ones with no
            // result entry and ones without a "section" string are skipped. E.g. three wrong
            // answers, two in section S1 and one in S2, give S1 → 2 and S2 → 1.
            if (questionAppendVO!=null && questionAppendVO.isDone && !questionAppendVO.isRight)
            {
                String sectionId = questions.get(i).getString("section");

                if (sectionId!=null) {
                    // Fetch or create the section's list; put stores a new list and simply
                    // re-stores an existing one.
                    ArrayList<AVObject> sectionQuestions = questionMap.get(sectionId);
                    if (sectionQuestions==null)
                        sectionQuestions = new ArrayList<>();
                    sectionQuestions.add(questions.get(i));
                    questionMap.put(sectionId, sectionQuestions);
                }
            }
        }
    }

    /**
     * The chapter badge sums the wrong counts of all the chapter's sections, e.g. sections with 2,
     * none and 1 wrong give "3"; a null section list or a total of 0 returns null so the badge
     * hides.
     */
    private String getChapterStr(List<HashMap> sections) {
        if (sections!=null) {
            Integer total = 0;
            for (int i=0; i<sections.size(); i++) {
                String secId = sections.get(i).get("sectionId").toString();
                if (secId!=null) {
                    ArrayList<AVObject> sectionQuestions = questionMap.get(secId);
                    if (sectionQuestions!=null)
                        total += sectionQuestions.size();
                }
            }

            if (total > 0)
                return String.format("%d", total);
            else
                return null;
        }
        return null;
    }

    /**
     * Gives the wrong-answer count of one section as text, or null when the id is null or the
     * section has none.
     */
    private String getSectionStr(String secId) {
        if (secId!=null) {
            ArrayList<AVObject> sectionQuestions = questionMap.get(secId);
            if (sectionQuestions!=null)
               return String.format("%d", sectionQuestions.size());
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadChapters();
    }

    /**
     * Needs theSubject set with at least one chapter, because it reads the sections at index 0
     * straight away.
     */
    private void loadChapters()
    {
        this.chapters.clear();
        this.chapters.addAll((List)this.theSubject.get("chapters"));
        this.chapterAdapter.setSelectedIndex(0);
        this.sections.clear();
        this.sections.addAll((List)this.chapters.get(this.chapterAdapter.selectedIndex).get("sections"));
        this.chapterAdapter.notifyDataSetChanged();
        this.sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Left-hand adapter over the fragment's chapters list; it also holds which row is selected.
     */
    public class ExamChapterAdapter extends BaseAdapter {

        private Context context;
        /**
         * Index into chapters of the highlighted row; it starts at 0 and loadChapters resets it to
         * 0.
         */
        private int selectedIndex = 0;
        private LayoutInflater mInflater;

        public ExamChapterAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row rather than reusing convertView, so each row's badge
            // and background are set from scratch.
            View localView = mInflater.inflate(R.layout.chapter_fragment_chapter_cell, null);

            TextView titleTV = localView.findViewById(R.id.title);
            titleTV.setText(chapters.get(position).get("title").toString());

            TextView tagTV = localView.findViewById(R.id.textView_tag);
            List<HashMap> sections = (List)chapters.get(position).get("sections");
            String tagstr = getChapterStr(sections);
            if (tagstr!=null) {
                tagTV.setText(tagstr);
                tagTV.setVisibility(View.VISIBLE);
            }
            else
            {
                tagTV.setText("");
                tagTV.setVisibility(View.GONE);
            }

            // The selected chapter gets the colorbg background and every other row is white.
            if (position == selectedIndex)
                localView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbg));
            else
                localView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));

            TextView textView = localView.findViewById(R.id.TextView_gotochapter);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ExamResultChapterFragment.this.chapterMode.equals("5"))
                    {

                    }
                    else if (ExamResultChapterFragment.this.chapterMode.equals("6"))
                    {

                    }
                }
            });

            return localView;
        }
    }

    /**
     * Right-hand adapter over the selected chapter's sections; getItem gives null, so rows are
     * reached only by position.
     */
    public class ExamSectionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ExamSectionAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return ExamResultChapterFragment.this.sections.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View localView = this.mInflater.inflate(R.layout.chapter_fragment_section_cell, null);

            TextView titleTV = localView.findViewById(R.id.title);
            titleTV.setText(ExamResultChapterFragment.this.sections.get(position).get("title").toString());

            TextView tagTV = localView.findViewById(R.id.textView_tag);
            // The badge uses this row's "sectionId" to look up its wrong count; rows with no wrong
            // answers have the badge hidden.
            String secId = ExamResultChapterFragment.this.sections.get(position).get("sectionId").toString();
            String tagstr = ExamResultChapterFragment.this.getSectionStr(secId);
            if (tagstr!=null) {
                tagTV.setText(tagstr);
                tagTV.setVisibility(View.VISIBLE);
            }
            else {
                tagTV.setText("");
                tagTV.setVisibility(View.GONE);
            }

            return localView;
        }
    }
}
