/*
 * Shows one subject's chapters in a left list and the selected chapter's sections in a right list.
 * Chapters with any section under 60% accuracy get a tag, and each section is labelled with its
 * accuracy percent. onCreateView indexes the accuracy records by section id into accuracyMap, and
 * onResume reloads the chapters from the subject map and selects the first one. Both adapters read
 * the shared chapters and sections lists, so those lists are refilled before notifyDataSetChanged.
 * Tapping a section, or a chapter's go button, checks authorization for the owning subject and
 * then opens the question screen or shows a purchase prompt.
 */
package com.alnolio.icarus.alnolio.Moduel.Analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Base.BaseFragment;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterAnalysisSubFragment extends BaseFragment {

    /**
     * Accuracy records, each read through its "section" and "accuracy" fields; after the empty
     * constructor this stays empty, so no tags or percentages appear.
     */
    private ArrayList<AVObject> accuracys = new ArrayList<AVObject>();
    private List<HashMap> chapters = new ArrayList<HashMap>();
    private List<HashMap> sections = new ArrayList<HashMap>();
    private AnalysisChapterAdapter chapterAdapter;
    private AnalysisSectionAdapter sectionAdapter;

    /**
     * Subject map with a "chapters" list; each chapter map holds "title", "chapterId" and a
     * "sections" list of maps with "title" and "sectionId".
     */
    private HashMap subject;
    private Context context;
    private TextView tipsTV;
    /**
     * Section id to accuracy record; a later record for the same section id replaces an earlier
     * one.
     */
    private HashMap<String,AVObject> accuracyMap = new HashMap<String,AVObject>();

    Activity activity;

    public ChapterAnalysisSubFragment() {
        super();
    }

    public ChapterAnalysisSubFragment(HashMap subject, ArrayList<AVObject> accuracys,Context context) {
        this.subject = subject;
        this.context = context;
        this.accuracys = accuracys;
        // Kept in the arguments too, so a page the system recreates through the empty constructor
        // still has its subject.
        Bundle arguments = new Bundle();
        arguments.putSerializable("subject", subject);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recovers the subject from the arguments when the fragment came through the empty
        // constructor.
        if (subject == null) {
            subject = (HashMap) getArguments().getSerializable("subject");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.exam_result_chapter_fragment,container,false);

        activity = this.getActivity();

        title_lv = (ListView)mainView.findViewById(R.id.titlelistview);
        content_lv = (ListView)mainView.findViewById(R.id.contentlistview);
        tipsTV = (TextView)mainView.findViewById(R.id.chapter_textview_tips);
        tipsTV.setText("各章节数据为对应的正确率");

        initUI();
        // Builds the accuracy index before the lists draw, since hasLow and getSectionStr read
        // from it.
        handleAccuracyBySections();

        return mainView;
    }

    private ListView title_lv;
    private ListView content_lv;

    private void initUI(){

        chapterAdapter = new AnalysisChapterAdapter(activity);
        sectionAdapter = new AnalysisSectionAdapter(activity);

        title_lv.setAdapter(chapterAdapter);
        content_lv.setAdapter(sectionAdapter);

        title_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Highlights the tapped chapter and swaps its sections into the shared list the
                // section adapter reads; the chapter must carry a "sections" list because it goes
                // straight into addAll.
                chapterAdapter.setSelectedIndex(position);
                chapterAdapter.notifyDataSetChanged();

                sections.clear();
                sections.addAll((List<HashMap>) chapters.get(chapterAdapter.selectedIndex).get("sections"));
                sectionAdapter.notifyDataSetChanged();
            }
        });

        content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Finds the subject that owns the tapped section and asks whether the user is
                // authorized for it; the answer arrives later through done_bool.
                GlobalObject.getInstance().isAuthoredWithData(
                        GlobalObject.getInstance().getSubjectWithSectionId(sections.get(position).get("sectionId").toString()).get("subjectId").toString(),
                        new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean authored) {
                                if (authored){
                                    Intent intent = new Intent(activity , QuestionActivity.class);
                                    // Section mode passes the section id string as "data",
                                    // chapter mode the chapter id string.
                                    intent.putExtra("data", sections.get(position).get("sectionId").toString());
                                    GlobalObject.getInstance().questionMode = "section";
                                    activity.startActivity(intent);
                                }else {
                                    showPurchaseAlert("subject",GlobalObject.getInstance().getCurrentSubjectId());
                                }
                            }
                        });
            }
        });
    }

    /**
     * Rebuilds the index from scratch, so repeated calls leave no stale entries.
     */
    private void handleAccuracyBySections(){
        accuracyMap.clear();
        for (int k = 0;k<accuracys.size();k++){
            accuracyMap.put(accuracys.get(k).get("section").toString(), accuracys.get(k));
        }
    }

    /**
     * True as soon as any section's accuracy is below 0.6; sections with no record, and a null
     * list, count as not low. For accuracies 0.8 then 0.55 the loop returns true at the second
     * section.
     */
    private boolean hasLow(List<HashMap> subSections){

        boolean has  = false;

        if (subSections != null ) {

            Integer count = 0;
            for (int k = 0; k < subSections.size(); k++) {
                String id = subSections.get(k).get("sectionId").toString();
                AVObject accuracy = accuracyMap.get(id);
                if (accuracy != null) {
                    if (accuracy.getNumber("accuracy").floatValue() < 0.6) {
                        has = true;
                        break;
                    }
                }
            }

        }
        return has;
    }

    /**
     * Gives the accuracy as a whole percent, or null when the id is null or has no record; 0.756
     * becomes 75.6 and prints as "76%".
     */
    private String getSectionStr(String sectionId){

        String number = null;

        if (sectionId != null ) {
            AVObject accuracy = accuracyMap.get(sectionId);

            if (accuracy != null){
                number = String.format("%.0f%%",accuracy.getNumber("accuracy").floatValue() * 100);
            }else {
                number = null;
            }
        }

        return number;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the selection goes back to the first chapter each time; the
        // adapters it uses come from onCreateView.
        loadChapters();

    }

    /**
     * The subject needs at least one chapter, since index 0 is read directly after the refill.
     */
    private void loadChapters(){
        chapters.clear();
        chapters.addAll((List<HashMap>) subject.get("chapters"));

        chapterAdapter.setSelectedIndex(0);
        sections.clear();
        sections.addAll((List<HashMap>) chapters.get(chapterAdapter.selectedIndex).get("sections"));

        chapterAdapter.notifyDataSetChanged();
        sectionAdapter.notifyDataSetChanged();

    }

    public class AnalysisChapterAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Position of the highlighted chapter; the enclosing fragment also reads this field
         * directly.
         */
        private int selectedIndex = 0;
        private Context context;

        public AnalysisChapterAdapter(Context context){

            mInflater = LayoutInflater.from(context);
            this.context = context;

        }

        public int getSelectedIndex() {
            return this.selectedIndex;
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new cell is inflated on each call rather than reusing convertView, so the go
            // button's listener is always bound to the current position.
            View cellView = mInflater.inflate(R.layout.chapter_fragment_chapter_cell, null);

            TextView title = (TextView)cellView.findViewById(R.id.title);
            title.setText(chapters.get(position).get("title").toString());

            TextView tagTextView = (TextView)cellView.findViewById(R.id.textView_tag);
            // The tag stays textless and works only as a visible marker for chapters that have a
            // low section.
            boolean has = hasLow((List<HashMap>) chapters.get(position).get("sections"));

            tagTextView.setText("");
            if (has){
                tagTextView.setVisibility(View.VISIBLE);
            }else {
                tagTextView.setVisibility(View.GONE);
            }

            if (position == selectedIndex){
                cellView.setBackgroundColor(ContextCompat.getColor(context,R.color.colorbg));
            }else {
                cellView.setBackgroundColor(ContextCompat.getColor(context,R.color.colorWhite));
            }

            TextView gotoBnt = (TextView)cellView.findViewById(R.id.TextView_gotochapter);

            // Same authorization flow as a section tap, but an authorized user starts questions in
            // "chapter" mode with the chapter id.
            gotoBnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalObject.getInstance().isAuthoredWithData(
                            GlobalObject.getInstance().getSubjectWithChapterId(chapters.get(position).get("chapterId").toString()).get("subjectId").toString(),
                            new RequestBoolInterface() {
                                @Override
                                public void done_bool(boolean authored) {
                                    if (authored){
                                        Intent intent = new Intent(activity , QuestionActivity.class);
                                        GlobalObject.getInstance().questionMode = "chapter";
                                        intent.putExtra("data", chapters.get(position).get("chapterId").toString());
                                        activity.startActivity(intent);
                                    }else {
                                        showPurchaseAlert("subject",GlobalObject.getInstance().getCurrentSubjectId());
                                    }
                                }
                            });

                }
            });

            return cellView;
        }
    }

    public class AnalysisSectionAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public AnalysisSectionAdapter(Context context){

            mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so section data is always taken from the shared list by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = mInflater.inflate(R.layout.chapter_fragment_section_cell, null);

            TextView title = (TextView)cellView.findViewById(R.id.title);
            title.setText(sections.get(position).get("title").toString());

            TextView textView_tag = (TextView)cellView.findViewById(R.id.textView_tag);

            // A section with no accuracy record hides its tag entirely instead of showing an empty
            // label.
            String sectionStr = getSectionStr(sections.get(position).get("sectionId").toString());

            if (sectionStr != null){
                textView_tag.setText(sectionStr);
                textView_tag.setVisibility(View.VISIBLE);
            }else {
                textView_tag.setText("");
                textView_tag.setVisibility(View.GONE);
            }

            return cellView;
        }
    }

}
