/*
 * Pages through the subjects held in GlobalObject, with one tab and one
 * FollowPointChapterSubFragment per subject, and passes point lists picked on any page up to its
 * own callback. Each page receives this fragment's pointMap, so every page counts and hands out
 * points from one shared map. Selecting a tab or swiping to a page stores that subject as
 * GlobalObject's current subject. Index i in getSubjects() and in getSubjectnames() is taken to
 * describe the same subject: the names label the tabs, and the subjects build and title the pages.
 */
package com.alnolio.icarus.alnolio.Moduel.Point;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowPointChapterFragment extends Fragment {
    private SlidingTabLayout mSubjectSegmentLayout;
    private ViewPager subjectViewPager;
    /**
     * Maps a section id to the points in it. Pages receive this same object, so it has to be
     * filled or changed in place; assigning a new map here does not reach pages that already
     * exist.
     */
    public HashMap<String, ArrayList<AVObject>> pointMap = new HashMap<String, ArrayList<AVObject>>();
    private FollowSubjectAdapter adapter;
    private FollowPointChapterFragmentCallBack clickCallBack;

    public interface FollowPointChapterFragmentCallBack {
        void clickWithPoints(ArrayList<AVObject> points);
    }

    public void setClickCallBack(FollowPointChapterFragmentCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    public FollowPointChapterFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View analysisChapterFragmentView = inflater.inflate(R.layout.exercise_chapter_analysis_fragment, null);

        initUI(analysisChapterFragmentView);

        List<String> subjectNames = GlobalObject.getInstance().getSubjectnames();
        // With no subject names, no adapter is set and the pager stays empty.
        if (subjectNames.size() > 0) {
            subjectViewPager.setAdapter(adapter);
            mSubjectSegmentLayout.setViewPager(subjectViewPager, GlobalObject.getInstance().getSubjectnames().toArray(new String[GlobalObject.getInstance().getSubjectnames().size()]));
            // This runs before handleSubjects adds its listeners, so selecting page 0 here does
            // not set the current subject.
            subjectViewPager.setCurrentItem(0);

            handleSubjects();
        }

        return analysisChapterFragmentView;
    }

    private void initUI(View analysisChapterFragmentView) {
        mSubjectSegmentLayout = (SlidingTabLayout) analysisChapterFragmentView.findViewById(R.id.analysis_segment_subject);
        subjectViewPager = (ViewPager) analysisChapterFragmentView.findViewById(R.id.viewpager_anslysis_chapter);
        adapter = new FollowSubjectAdapter(getChildFragmentManager(), getContext());
    }

    private void handleSubjects() {
        mSubjectSegmentLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The tab listener and the page listener both store the subject at the selected
                // index, so a tap and a swipe leave GlobalObject in the same state.
                HashMap subject = GlobalObject.getInstance().getSubjects().get(position);
                GlobalObject.getInstance().setCurrentSubject(subject);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        subjectViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                HashMap subject = GlobalObject.getInstance().getSubjects().get(position);
                GlobalObject.getInstance().setCurrentSubject(subject);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private class FollowSubjectAdapter extends FragmentStatePagerAdapter {
        private Context context;

        public FollowSubjectAdapter(FragmentManager fm) {
            super(fm);
        }

        public FollowSubjectAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            HashMap eachSubject = GlobalObject.getInstance().getSubjects().get(position);

            return eachSubject.get("title").toString();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // existing ones, so changed subjects or counts show.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public FollowPointChapterSubFragment getItem(int position) {
            HashMap eachSubject = GlobalObject.getInstance().getSubjects().get(position);

            // Each call builds a fresh page from the subject at that index. The callback below
            // reads clickCallBack only when a click arrives, so a callback set after the pages
            // were made is still used.
            FollowPointChapterSubFragment eachSubjectInfoFragment = new FollowPointChapterSubFragment(eachSubject, pointMap, context);
            eachSubjectInfoFragment.setClickCallBack(new FollowPointChapterSubFragment.FollowPointChapterSubFragmentCallBack() {
                @Override
                public void clickWithPoints(ArrayList<AVObject> points) {
                    if (clickCallBack != null) {
                        clickCallBack.clickWithPoints(points);
                    }
                }
            });

            return eachSubjectInfoFragment;
        }

        @Override
        public int getCount() {
            // The page count follows getSubjects(), while onCreateView checks getSubjectnames();
            // the two lists are expected to have the same length.
            return GlobalObject.getInstance().getSubjects().size();
        }
    }
}
