/*
 * Shows one subject as two lists: chapters on the left and the sections of the selected chapter on
 * the right, with each row tagged by how many points pointMap holds for it. The subject map
 * supplies chapters with a title and sections, and each section has a title and a sectionId, which
 * is the key into pointMap. onResume reloads the chapters and selects the first one. Tapping a
 * chapter swaps the section list, tapping a section hands that section's points to the callback,
 * and a chapter's go-to view hands over the points of all its sections.
 */
package com.alnolio.icarus.alnolio.Moduel.Point;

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

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowPointChapterSubFragment extends Fragment {
    private TextView tipsTV;
    private ListView title_lv;
    private ListView content_lv;
    private PointFollowChapterAdapter chapterAdapter;
    private PointFollowSectionAdapter sectionAdapter;

    private HashMap subject;
    private HashMap<String, ArrayList<AVObject>> pointMap = new HashMap<String, ArrayList<AVObject>>();

    /**
     * Both lists are filled in place and read by index by the two adapters, so every change must
     * be followed by notifyDataSetChanged on the adapter that shows it.
     */
    private List<HashMap> chapters = new ArrayList<HashMap>();
    private List<HashMap> sections = new ArrayList<HashMap>();

    Activity activity;
    private Context context;

    private FollowPointChapterSubFragmentCallBack clickCallBack;

    public interface FollowPointChapterSubFragmentCallBack {
        void clickWithPoints(ArrayList<AVObject> points);
    }

    public void setClickCallBack(FollowPointChapterSubFragmentCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    public FollowPointChapterSubFragment() {

    }

    /**
     * Keeps the caller's pointMap rather than a copy, so counts reflect that shared map. The
     * subject is also kept in the arguments, so a page the system restores through the
     * no-argument constructor reads it back in onCreate.
     */
    public FollowPointChapterSubFragment(HashMap subject, HashMap<String, ArrayList<AVObject>> pointMap, Context context) {
        this.subject = subject;
        this.context = context;
        this.pointMap = pointMap;
        Bundle arguments = new Bundle();
        arguments.putSerializable("subject", subject);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (subject == null) {
            subject = (HashMap) getArguments().getSerializable("subject");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.exam_result_chapter_fragment, container, false);
        // Stored here because initUI builds both adapters from it; it comes from getActivity and
        // not from the constructor's context.
        activity = getActivity();

        title_lv = (ListView) v.findViewById(R.id.titlelistview);
        content_lv = (ListView) v.findViewById(R.id.contentlistview);

        tipsTV = (TextView) v.findViewById(R.id.chapter_textview_tips);
        tipsTV.setText("点击可查看对应章节的考点收录");

        initUI();

        return v;
    }

    private void initUI() {
        chapterAdapter = new PointFollowChapterAdapter(activity);
        sectionAdapter = new PointFollowSectionAdapter(activity);

        title_lv.setAdapter(chapterAdapter);
        content_lv.setAdapter(sectionAdapter);

        title_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored before the sections are refilled, because the refill
                // reads chapterAdapter.selectedIndex. The previously selected row loses its
                // highlight on the redraw.
                chapterAdapter.setSelectedIndex(position);
                chapterAdapter.notifyDataSetChanged();

                sections.clear();
                sections.addAll((List) chapters.get(chapterAdapter.selectedIndex).get("sections"));
                sectionAdapter.notifyDataSetChanged();
            }
        });

        content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Points go to the callback only when pointMap has an entry for the section, and
                // the list passed is pointMap's own list, not a copy.
                String sectionId = sections.get(position).get("sectionId").toString();

                if (sectionId != null) {
                    if (pointMap.get(sectionId) != null) {
                        if (clickCallBack != null) {
                            clickCallBack.clickWithPoints(pointMap.get(sectionId));
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds up the sizes of the point lists of all given sections; a section without an entry adds
     * nothing. For example, sections with 2, 3 and no points give "5". A total of zero or a null
     * list gives null, which hides the chapter's tag.
     */
    private String getChapterStr(List<HashMap> sections) {
        if (sections != null) {
            Integer charpterCount = 0;

            for (int i = 0; i < sections.size(); i++) {
                String sectionId = sections.get(i).get("sectionId").toString();

                if (sectionId != null) {
                    ArrayList<AVObject> points = pointMap.get(sectionId);

                    if (points != null) {
                        charpterCount = charpterCount + points.size();
                    }
                }
            }

            if (charpterCount > 0) {
                return String.format("%d", charpterCount);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Unlike getChapterStr, an entry that exists but holds no points gives "0", so the section tag
     * still shows; only a missing id or a missing entry gives null.
     */
    private String getSectionStr(String sectionId) {
        if (sectionId != null) {
            ArrayList<AVObject> points = pointMap.get(sectionId);

            if (points != null) {
                return String.format("%d", points.size());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Adapter for the chapter list that also keeps which chapter is selected, which the fragment
     * uses to pick the sections it shows.
     */
    public class PointFollowChapterAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * The row at this index is drawn on the colorbg background, and every other row on
         * colorWhite.
         */
        private int selectedIndex = 0;
        private Context context;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public PointFollowChapterAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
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
            // A new cell is inflated on every call, so the listener and colours are set fresh for
            // each row.
            View viewCell = mInflater.inflate(R.layout.chapter_fragment_chapter_cell, null);

            ((TextView) viewCell.findViewById(R.id.title)).setText(chapters.get(position).get("title").toString());

            TextView tagTV = (TextView) viewCell.findViewById(R.id.textView_tag);

            String tagStr = getChapterStr((List) chapters.get(position).get("sections"));

            if (tagStr != null) {
                tagTV.setText(tagStr);
                tagTV.setVisibility(View.VISIBLE);
            } else {
                tagTV.setText("");
                tagTV.setVisibility(View.GONE);
            }

            if (position == selectedIndex) {
                viewCell.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbg));
            } else {
                viewCell.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
            }

            TextView gotolistTV = (TextView) viewCell.findViewById(R.id.TextView_gotochapter);
            // position is final, so the listener keeps the row it was drawn for.
            gotolistTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collects the points of each section, in order, into a new list, so the
                    // callback gets one combined list. With sections of 2 and 3 points it receives
                    // 5, and an empty list still reaches the callback.
                    List sections = (List) chapters.get(position).get("sections");

                    if (sections != null) {
                        ArrayList<AVObject> points = new ArrayList<AVObject>();

                        for (int i = 0; i < sections.size(); i++) {
                            String sectionId = ((HashMap) sections.get(i)).get("sectionId").toString();

                            if (sectionId != null) {
                                if (pointMap.get(sectionId) != null) {
                                    points.addAll(pointMap.get(sectionId));
                                }
                            }
                        }

                        if (clickCallBack != null) {
                            clickCallBack.clickWithPoints(points);
                        }
                    }
                }
            });

            return viewCell;
        }
    }

    public class PointFollowSectionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PointFollowSectionAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Follows the sections of the chapter selected in chapterAdapter, which are refilled
            // by the chapter click and by loadChapters.
            return sections.size();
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
            View viewCell = mInflater.inflate(R.layout.chapter_fragment_section_cell, null);

            ((TextView) viewCell.findViewById(R.id.title)).setText(sections.get(position).get("title").toString());

            TextView tagTV = (TextView) viewCell.findViewById(R.id.textView_tag);

            String tagStr = getSectionStr(sections.get(position).get("sectionId").toString());

            if (tagStr != null) {
                tagTV.setText(tagStr);
                tagTV.setVisibility(View.VISIBLE);
            } else {
                tagTV.setText("");
                tagTV.setVisibility(View.GONE);
            }

            return viewCell;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume resets the selection, so returning to this page shows the first
        // chapter again.
        loadChapters();
    }

    /**
     * Requires the subject to have at least one chapter, since the sections are read from chapter
     * 0 right after selecting it.
     */
    private void loadChapters() {
        chapters.clear();

        chapters.addAll((List<HashMap>) subject.get("chapters"));
        chapterAdapter.setSelectedIndex(0);

        sections.clear();

        sections.addAll((List<HashMap>) chapters.get(chapterAdapter.selectedIndex).get("sections"));

        // Called after both lists are refilled; without these calls the ListViews keep showing the
        // rows from before the reload.
        chapterAdapter.notifyDataSetChanged();
        sectionAdapter.notifyDataSetChanged();
    }
}
