/*
 * Hosts a tabbed pager with one chapter-analysis page per subject from GlobalObject, all sharing
 * the accuracys list held here. Tab labels come from getSubjectnames, while page count and page
 * titles come from getSubjects, so the two lists are expected to line up by index. Selecting a tab
 * or swiping to a page makes that subject the current subject on GlobalObject.
 */
package com.alnolio.icarus.alnolio.Moduel.Analysis;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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

public class ChapterAnslysisFragment extends Fragment {

    /**
     * Passed by reference to every page; records should be in place before a page builds its view,
     * because that is when the page indexes them.
     */
    public ArrayList<AVObject> accuracys = new ArrayList<AVObject>();

    private ViewPager subjectViewPager;
    private SlidingTabLayout mSubjectSegmentLayout;
    private AnalysisSubjectAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.exercise_chapter_analysis_fragment, null);

        initUI(mainView);

        // With no subject names the pager gets no adapter and no listeners, so the view stays
        // empty.
        if (GlobalObject.getInstance().getSubjectnames().size() > 0){
            subjectViewPager.setAdapter(adapter);

            // Binds the tab strip to the pager with an explicit title array rather than the
            // adapter's page titles.
            this.mSubjectSegmentLayout.setViewPager(subjectViewPager, GlobalObject.getInstance().getSubjectnames().toArray(new String[GlobalObject.getInstance().getSubjectnames().size()]));
            subjectViewPager.setCurrentItem(0);
            handleSubjects();
        }

        return mainView;
    }

    private void initUI(View mainView){

        this.mSubjectSegmentLayout = (SlidingTabLayout) mainView.findViewById(R.id.analysis_segment_subject);
        this.subjectViewPager = (ViewPager)mainView.findViewById(R.id.viewpager_anslysis_chapter);
        adapter = new AnalysisSubjectAdapter(this.getChildFragmentManager(),this.getContext());
    }

    private void handleSubjects() {

        this.mSubjectSegmentLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {

                // Tab taps and page changes both set the current subject, keeping it in step with
                // the visible page either way.
                GlobalObject.getInstance().setCurrentSubject(GlobalObject.getInstance().getSubjects().get(position));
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

                GlobalObject.getInstance().setCurrentSubject(GlobalObject.getInstance().getSubjects().get(position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private class AnalysisSubjectAdapter extends FragmentStatePagerAdapter {

        private Context context;

        public AnalysisSubjectAdapter(FragmentManager fm) {
            super(fm);
        }

        public AnalysisSubjectAdapter(FragmentManager fm , Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Page titles, page count and page contents all index the same subjects list by
            // position.
            return GlobalObject.getInstance().getSubjects().get(position).get("title").toString();

        }

        @Override
        public int getCount() {
            return GlobalObject.getInstance().getSubjects().size();
        }

        @Override
        public ChapterAnalysisSubFragment getItem(int position) {
            // Builds a fresh page on every request, since the state adapter may destroy and
            // recreate pages as the user moves between them.
            return new ChapterAnalysisSubFragment(GlobalObject.getInstance().getSubjects().get(position),accuracys,this.context);
        }

        /**
         * POSITION_NONE makes every page count as gone, so notifyDataSetChanged rebuilds all of
         * them.
         */
        @Override
        public int getItemPosition(Object object) {
            // Causes adapter to reload all Fragments when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }

    }
}
